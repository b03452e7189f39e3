/*
 * Connects the side system to both event buses. On the mod bus it registers the SideNet network
 * setup. On the game bus it hands each logging-in server player to Sides.login, calls Sides.tick
 * after every server tick, and calls Sides.clear once the server has stopped.
 */
package com.talvitia.advancedwar.side;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SideModule {
	private SideModule() {
	}

	public static void init(IEventBus modBus) {
		modBus.addListener(SideNet::register);
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer p)
				Sides.get(p.server).login(p);
		});
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> Sides.tick(e.getServer()));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Sides.clear());
	}
}
