package com.talvitia.advancedwar.defense.door;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.LaunchCountdownEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Big doors that open when a launch is counting down from a pad
 * below them. Registry is keyed by dimension so a launch only
 * opens doors in its own dimension.
 */
public final class SiloHatches {
	/**
	 * Hatch positions per dimension, so a launch only ever checks doors in its own level.
	 */
	private static final Map<ResourceKey<Level>, Set<BlockPos>> HATCHES = new HashMap<>();
	private static final int MAX_DEPTH = 96;

	private SiloHatches() {
	}

	static void add(ServerLevel level, BlockPos pos) {
		// Stored as an immutable copy so a mutable position passed in can't change after it
		// becomes a set key.
		HATCHES.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(pos.immutable());
	}

	static void remove(ServerLevel level, BlockPos pos) {
		Set<BlockPos> s = HATCHES.get(level.dimension());
		if (s != null)
			s.remove(pos);
	}

	public static void onCountdown(LaunchCountdownEvent e) {
		Set<BlockPos> s = HATCHES.get(e.level().dimension());
		if (s == null)
			return;
		BlockPos pad = e.pad();
		// Loops over a snapshot, so the registry can change while doors open.
		for (BlockPos h : Set.copyOf(s)) {
			// Only doors strictly above the pad and at most 96 blocks higher.
			if (h.getY() <= pad.getY() || h.getY() - pad.getY() > MAX_DEPTH)
				continue;
			if (!(e.level().getBlockEntity(h) instanceof BigDoorBlockEntity be))
				continue;
			// is the pad under this door? (door spans width x width below it)
			DoorKind k = be.kind();
			double reach = k.width / 2.0;
			// Compares block centres. For a width 5 door, reach is 2.5, so pads up to 2 blocks off
			// the door's column on each axis pass.
			if (Math.abs(pad.getX() + 0.5 - (h.getX() + 0.5)) > reach
					|| Math.abs(pad.getZ() + 0.5 - (h.getZ() + 0.5)) > reach)
				continue;
			AdvancedWar.LOGGER.info("[silo] {} opens for a launch from {} in {} ticks", be,
					pad.toShortString(), e.ticksToLaunch());
			be.openForLaunch(e.ticksToLaunch());
		}
	}

	public static void clear() {
		HATCHES.clear();
	}
}
