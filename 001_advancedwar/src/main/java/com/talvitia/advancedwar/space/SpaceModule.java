package com.talvitia.advancedwar.space;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Satellite layer: registries and orbit ticking. */
public final class SpaceModule {
    private SpaceModule() {}

    /**
     * Items and the tab go on the mod bus. Ticking and shutdown hooks go on the game event bus.
     */
    public static void init(IEventBus modBus) {
        SpaceRegistry.register(modBus);

        // Runs after every level tick, but only for server levels. Client levels never tick
        // orbits.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) Orbits.tick(level);
        });
        // drop the cached orbit data when the server stops
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Orbits.clear());
    }
}
