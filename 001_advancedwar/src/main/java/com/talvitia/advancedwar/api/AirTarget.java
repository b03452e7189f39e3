package com.talvitia.advancedwar.api;

import com.talvitia.advancedwar.world.AirDefense;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * An object flying through the air that can be targeted and destroyed by point defense.
 */
public interface AirTarget {

    /**
     * Null: neutral
     */
    @Nullable
    UUID getSide();

    /**
     * @return Dodging ability of target
     */
    float getEvasion();

    /**
     * @return Class of this target
     */
    AirDefense.TargetClass getTargetClass();

    /**
     * Returns the most likely place where this AirTarget will end up at
     *
     * @return Predicted impact position
     */
    @Nullable
    Vec3 getPredictedImpact();

    /**
     * @return Is this target valid ?
     */
    boolean isValidAirTarget();

    /**
     * Defaults to a normal-size target. Implementations override this to report a small one.
     */
    default boolean isSmallTarget() {
        return false;
    }

    /**
     * Defaults to a real target. Decoy implementations override this to return true.
     */
    default boolean isDecoy() {
        return false;
    }

    /**
     * -1 = no parent
     *
     * @return Id of parent entity or -1
     */
    default int getParentTrackId() {
        // -1 means no parent, so a real parent track id must never be -1.
        return -1;
    }

    /**
     * Destroys this AirTarget after an interception.
     *
     * @param level Current server level
     */
    void destroyByInterceptor(ServerLevel level);
}
