package com.talvitia.advancedwar.recon;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Registration seam for reconnaissance: registry, network and event listeners. */
public final class ReconModule {

    private ReconModule() {
    }

    public static void init(IEventBus modBus) {
        ReconRegistry.register(modBus);
        // ReconNet::register listens on the mod bus, not the game bus.
        modBus.addListener(ReconNet::register);
        // Let a flying Mavic react when its pilot takes damage.
        NeoForge.EVENT_BUS.addListener(
                (LivingIncomingDamageEvent e) -> {
                    // Only the server side is passed on to the Mavic.
                    if (e.getEntity() instanceof Player p
                            && !p.level().isClientSide) MavicEntity.onPilotHurt(p);
                });
        // Drops the cached store so a later server start does not reuse the previous world's
        // marks.
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppedEvent e) -> ReconMarks.clear());
    }
}
