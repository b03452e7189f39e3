/*
 * Connects the comms subsystem to the mod and game event buses. It registers content and packets,
 * starts FireControl, and hooks level ticks, explosions and server stop.
 */
package com.talvitia.advancedwar.comms;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Comms wiring: registry, packets, network ticking, and explosions tearing the cables. */
public final class CommsModule {
    private CommsModule() {}

    public static void init(IEventBus modBus) {
        CommsRegistry.register(modBus);
        modBus.addListener(CommsPackets::register);
        FireControl.init();
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // CommsNet.tick rebuilds only when game time mod 40 equals 13, so each server level
            // refreshes its nets every 40 ticks.
            if (e.getLevel() instanceof ServerLevel level) CommsNet.tick(level);
        });
        // An explosion tears the cables in its radius.
        NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) -> {
            // Cuts every cable whose segment passes within the explosion radius of its centre.
            if (e.getLevel() instanceof ServerLevel level)
                CommsGrid.get(level).blast(level, e.getExplosion().center(), e.getExplosion().radius());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // These per-dimension maps are static, so clearing them on stop keeps old reports and
            // nets out of the next server run in the same JVM.
            CommsNet.clear();
            DirectionFinderBlockEntity.clear();
        });
    }
}
