/*
 * Static entry points through which drone code reaches the client classes FpvClient and
 * DroneSounds; each method forwards its argument in a single call.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;

import net.minecraft.world.entity.Entity;

/** Client-Einstiegspunkte fuer Aufrufe aus dem gemeinsamen Code. */
public final class DClientHooks {

    private DClientHooks() {}

    public static boolean isLocalPilot(FpvDroneEntity drone) {
        return FpvClient.isLocalPilot(drone);
    }

    public static void fpvFly(FpvDroneEntity drone) {
        FpvClient.fly(drone);
    }

    public static void droneSound(Entity entity) {
        DroneSounds.start(entity);
    }
}
