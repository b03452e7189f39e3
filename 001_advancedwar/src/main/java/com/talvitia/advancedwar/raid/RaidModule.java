package com.talvitia.advancedwar.raid;

import com.talvitia.advancedwar.world.Awards;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Bootstrap for the raid module: registry, manager, server level ticks and cleanup when the server stops. */
public final class RaidModule {

    private RaidModule() {}

    public static void init(IEventBus modBus) {
        RaidRegistry.register(modBus);
        RaidManager.init();

        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Only server levels run raids. Client level ticks are ignored.
            if (e.getLevel() instanceof ServerLevel s) RaidManager.tick(s);
        });
        // RaidManager, Awards and the sirens' warning times are cleared on stop so that nothing
        // carries into the next server started in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { RaidManager.clear(); Awards.clear(); SirenBlockEntity.WARNED.clear(); });
    }
}
