/*
 * Contract for a source of laser designation: a spot in the world and an optional designated
 * entity, both nullable, with no entity by default.
 */
package com.talvitia.advancedwar.api;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface LaserDesignator {

    @Nullable
    Vec3 laserSpot();

    @Nullable
    default Entity laserEntity() { return null; }
}
