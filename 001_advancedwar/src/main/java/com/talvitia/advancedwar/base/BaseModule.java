package com.talvitia.advancedwar.base;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Enemy bases: ticks the per-level base state on every server level tick and clears it when the
 * server stops.
 */
public final class BaseModule {
    private BaseModule() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Only server levels tick bases; client levels are skipped.
            if (e.getLevel() instanceof ServerLevel level) EnemyBases.tick(level);
        });
        // Clearing on stop keeps one server's base state out of the next one started in the same
        // process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> EnemyBases.clear());
    }
}
