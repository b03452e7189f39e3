package com.talvitia.advancedwar.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * API: a remotely controlled launch site. A remote can select one of these, set its
 * target, and start the launch countdown.
 */
public interface RemoteLaunchable {

    /**
     * Values returned by remoteState(). Each state is a single int, so these codes must stay
     * distinct.
     */
    int READY = 0;
    int COUNTING = 1;
    int EMPTY = 2;
    int NO_TARGET = 3;
    int OUT_OF_RANGE = 4;
    int TOO_CLOSE = 5;

    /** The magazine's loaded missile item key. */
    String remoteLoadedKey();

    /** Loaded missiles (0 = empty magazine). */
    int remoteLoadedCount();

    /**
     * Returns one of the state constants declared above.
     */
    int remoteState();

    int getCountdown();

    @Nullable
    BlockPos getTarget();

    /** Set the target without a player check. */
    void setTargetQuiet(BlockPos target);

    /** Validation + start. Returns an error message or null on success. */
    @Nullable
    Component tryStart(@Nullable Player by, int radius);

    /** Abort the countdown without a player check. Returns whether it was counting previously. */
    boolean abortQuiet();

    /** Owner of this site, or null. */
    @Nullable
    UUID owner();

    /**
     * Whether a launch from this site carries a warhead. A site whose rocket is not a weapon
     * returns false.
     */
    default boolean lethal() {
        // Defaults to true, so a site whose rocket is not a weapon must override this to return
        // false.
        return true;
    }
}
