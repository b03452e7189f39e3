/*
 * Wires the defense module into the mod and game event buses. Content registration and network
 * payload registration go on the mod bus. Game-bus hooks forward server-side player damage to the
 * drone code and countdown events to the silo hatches. Server shutdown clears the static state
 * held by the hatches and the drone tracker. Every server level tick advances the drone tracker.
 */
package com.talvitia.advancedwar.defense;

import com.talvitia.advancedwar.defense.door.SiloHatches;
import com.talvitia.advancedwar.defense.drone.DroneTracker;
import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.talvitia.advancedwar.defense.network.DNet;
import com.talvitia.advancedwar.defense.registry.DRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class DefenseModule {
    private DefenseModule() {}

    public static void init(IEventBus modBus) {
        DRegistry.register(modBus);
        modBus.addListener(DNet::register);

        // This runs for every incoming living damage event, but only players on the logical server
        // reach onPilotHurt, so client copies and non-player entities are ignored.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            if (e.getEntity() instanceof Player p && !p.level().isClientSide)
                FpvDroneEntity.onPilotHurt(p);
        });
        NeoForge.EVENT_BUS.addListener(SiloHatches::onCountdown);
        // Serverweite Zustaende beim Stoppen des Servers verwerfen
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { SiloHatches.clear(); DroneTracker.clear(); });

        // Client levels fail the ServerLevel check, so the tracker ticks only server levels, once
        // per level after that level's tick.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel sl) DroneTracker.tick(sl);
        });
    }
}
