/*
 * Registers the naval content and its game-event hooks, and builds the /advancedwar ship commands,
 * which need operator level 2. init takes the mod event bus: it hooks up the registries and the
 * packet registration there, and it adds damage, level-tick and server-stop listeners on the
 * NeoForge game bus. The target and fire commands act on the ship nearest the command source and
 * return 0 when there is none, or 1 otherwise.
 */
package com.talvitia.advancedwar.naval;

import com.mojang.brigadier.CommandDispatcher;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Wires the naval vehicles into the mod. */
public final class NavalModule {
	private NavalModule() {}

	public static void commands(CommandDispatcher<CommandSourceStack> d) {
		d.register(Commands.literal("advancedwar").requires(s -> s.hasPermission(2))
				.then(Commands.literal("ship")
						.then(Commands.literal("target")
								.then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> {
									ShipEntity s = nearestShip(c.getSource());
									if (s == null) return 0;
									// getPlayer gives null when a non-player source runs the
									// command, so setTarget and startFire then receive null as the
									// acting player.
									s.setTarget(BlockPosArgument.getBlockPos(c, "pos"), c.getSource().getPlayer());
									return 1;
								})))
						.then(Commands.literal("fire").executes(c -> {
							ShipEntity s = nearestShip(c.getSource());
							if (s == null) return 0;
							s.startFire(c.getSource().getPlayer());
							return 1;
						}))));
	}

	@Nullable
	private static ShipEntity nearestShip(CommandSourceStack src) {
		var pos = src.getPosition();
		ShipEntity best = null;
		// The search box reaches 32 blocks along each axis from the source, so a corner of it is
		// farther than 32 blocks in straight-line distance. The ship with the smallest squared
		// distance wins, and on a tie the first one found is kept.
		for (ShipEntity s : src.getLevel().getEntitiesOfClass(ShipEntity.class, new AABB(pos, pos).inflate(32.0D))) {
			if (best == null || s.position().distanceToSqr(pos) < best.position().distanceToSqr(pos)) best = s;
		}
		// The failure message is sent here, so both commands report a missing ship the same way.
		if (best == null) src.sendFailure(Component.translatable("command.advancedwar.vehicle_none"));
		return best;
	}

	public static void init(IEventBus modBus) {
		NavalRegistry.register(modBus);
		modBus.addListener(NavalNet::register);
		// a player taking damage is passed on to the sea drone logic
		NeoForge.EVENT_BUS
				.addListener((LivingIncomingDamageEvent e) -> {
					// Only server-side damage to players is forwarded, and the event itself is
					// left unchanged.
					if (e.getEntity() instanceof Player p && !p.level().isClientSide)
						SeaDroneEntity.onPilotHurt(p);
				});
		// step the tsunami wave each server level tick
		NeoForge.EVENT_BUS
				.addListener((LevelTickEvent.Post e) -> {
					if (e.getLevel() instanceof ServerLevel sl) Tsunami.tick(sl);
				});
		// Tsunami.clear runs once the server has stopped, after its last level tick.
		NeoForge.EVENT_BUS
				.addListener((ServerStoppedEvent e) -> Tsunami.clear());
	}
}
