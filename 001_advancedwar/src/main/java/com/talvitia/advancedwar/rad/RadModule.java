/*
 * Connects the radiation subsystem to both event buses. The mod bus gets the registries and the
 * payload listener, and the game bus gets a per-level dose tick and a reset when the server stops.
 */
package com.talvitia.advancedwar.rad;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Wires the radiation subsystem: registries, network, per-level tick and server-stop cleanup.
 */
public final class RadModule {
    private RadModule() {
    }

    /** Registrations + bus listeners. */
    public static void init(IEventBus modBus) {
        RadRegistry.register(modBus);
        modBus.addListener(RadNet::register);

        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Client levels fire the same tick event, so the pattern match limits dose updates to
            // server levels.
            if (e.getLevel() instanceof ServerLevel sl) {
                Radiation.tick(sl);
            }
        });
        // The FVU set is static, so clearing it here stops shelter positions from one server run
        // carrying into the next.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Radiation.clear());
    }
}
