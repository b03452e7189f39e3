/*
 * Contract for a launcher that can be controlled remotely. Callers read its loaded ammunition,
 * state code and countdown, set a target quietly, then start or abort it. The optional target area
 * defaults to unsupported: its setter ignores the value and its getter returns null.
 */
package com.talvitia.advancedwar.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface RemoteLaunchable {

    /**
     * State codes returned by remoteState().
     */
    int READY = 0;
    int COUNTING = 1;
    int EMPTY = 2;
    int NO_TARGET = 3;
    int OUT_OF_RANGE = 4;
    int TOO_CLOSE = 5;

    String remoteLoadedKey();

    int remoteLoadedCount();

    int remoteState();

    int getCountdown();

    @Nullable
    BlockPos getTarget();

    void setTargetQuiet(BlockPos target);

    @Nullable
    Component tryStart(@Nullable Player user, int lockXz);

    boolean abortQuiet();

    @Nullable
    UUID owner();

    /**
     * Defaults to true; an implementation overrides this to report a non-lethal payload.
     */
    default boolean lethal() { return true; }

    default void setTargetArea(@Nullable TargetArea area) {
    }

    @Nullable
    default TargetArea getTargetArea() {
        return null;
    }
}
