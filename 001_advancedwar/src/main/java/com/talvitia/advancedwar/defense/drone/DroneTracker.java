package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.world.FlightManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the chunks around fast drones loaded, using the flight
 * manager's chunk tickets.
 */
public final class DroneTracker {
	/**
	 * Weak keys: an entity no longer referenced elsewhere drops out without an explicit untrack.
	 */
	private static final Set<Entity> TRACKED = Collections.newSetFromMap(new WeakHashMap<>());

	private DroneTracker() {}

	public static void track(Entity e) {
		TRACKED.add(e);
		if (e.level() instanceof ServerLevel sl)
			keep(sl, e);
	}

	/** Server tick: refresh ticket lists for all drones in this level. */
	public static void tick(ServerLevel level) {
		// Runs every 5 ticks. The set is shared by all levels, so each level refreshes only its
		// own drones. Any level's tick prunes removed ones.
		if (TRACKED.isEmpty() || level.getGameTime() % 5 != 0)
			return;
		Iterator<Entity> it = TRACKED.iterator();
		while (it.hasNext()) {
			Entity e = it.next();
			if (e.isRemoved()) {
				it.remove();
				continue;
			}
			if (e.level() != level)
				continue;
			keep(level, e);
		}
	}

	private static void keep(ServerLevel level, Entity e) {
		// current chunk plus two seconds of flight ahead on the flat.
		Vec3 p = e.position();
		Vec3 v = e.getDeltaMovement();
		long last = Long.MIN_VALUE;
		// Samples every 2 ticks up to 40 ticks ahead, ignoring height. At 1.5 blocks/tick that
		// reaches 60 blocks, about 4 chunks.
		for (int k = 0; k <= 40; k += 2) {
			Vec3 q = p.add(v.scale(k));
			ChunkPos cp = new ChunkPos(Mth.floor(q.x) >> 4, Mth.floor(q.z) >> 4);
			// Skips only a repeat of the chunk just ticketed.
			if (cp.toLong() == last)
				continue;
			last = cp.toLong();
			FlightManager.ticket(level, cp);
		}
	}

	public static void clear() {
		TRACKED.clear();
	}
}
