package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.aviation.client.AviationClient;
import com.talvitia.advancedwar.aviation.client.HeliClient;
import com.talvitia.advancedwar.aviation.client.UavClient;

import net.minecraft.core.BlockPos;

/**
 * Client-only hooks for the aviation module.  Kept apart from {@link AviationModule} so that
 * server classes never reference anything under {@code client.*}.
 */
public final class AviationClientHooks {
    /**
     * Static hooks only; never instantiated.
     */
    private AviationClientHooks() {
    }

    /** Starts the engine sound of a fixed-wing aircraft. */
    public static void engine(AircraftEntity a) {
        // Reaches client-only classes, so it may only be called on the client side.
        AviationClient.engine(a);
    }

    /** Starts the rotor sound of a helicopter. */
    public static void heliSound(HeliEntity h) {
        HeliClient.sound(h);
    }

    /** Starts the rotor sound of a UAV. */
    public static void uavSound(UavEntity u) {
        UavClient.sound(u);
    }

    /** Opens the ground control station screen for the block at {@code pos}. */
    public static void openGcs(BlockPos pos) {
        UavClient.openStation(pos);
    }
}
