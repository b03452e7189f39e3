/*
 * Tracks three kinds of jamming source per dimension and turns them into a jamming strength from 0
 * to 1 at a point. Dome positions come from addDome and removeDome and are checked against a live
 * EwDomeBlockEntity on each query. Cones come from gun and airborne points from airborne, and each
 * carries an expiry game time. strength takes the highest value from sources that are live, in the
 * same dimension and not friendly to the asking side. emitters lists live domes and airborne
 * points without that side check, and clear empties all three shared maps.
 */
package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.side.Iff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Jamming {
    public enum Band { RADIO, GNSS }

    /**
     * Cone reach in blocks: full strength up to GUN_FULL, then a linear falloff that reaches zero
     * at GUN_RANGE.
     */
    public static final double GUN_RANGE = 160, GUN_FULL = 80;
    /**
     * Cosine of a 16° half-angle; a point is inside a cone when its unit direction dotted with the
     * cone direction is at least this.
     */
    private static final double GUN_COS = Math.cos(Math.toRadians(16));

    /**
     * A position stays here until removeDome or clear, so every query rechecks that the block is
     * loaded and still jamming.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> DOMES = new HashMap<>();

    private record Cone(ResourceKey<Level> dim, Vec3 origin, Vec3 dir, long until, UUID owner) {}

    /**
     * Keyed by player UUID, so each player has at most one cone and a newer gun call replaces the
     * older one.
     */
    private static final Map<UUID, Cone> CONES = new HashMap<>();
    public static final double AIR_RADIUS = 160;

    private record Air(ResourceKey<Level> dim, Vec3 pos, @Nullable UUID owner, long until) {}

    private static final Map<UUID, Air> AIR = new HashMap<>();

    private Jamming() {
    }

    /**
     * Stores an immutable copy, so a mutable BlockPos the caller changes later cannot alter the
     * set entry.
     */
    static void addDome(ServerLevel level, BlockPos pos) {
        DOMES.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(pos.immutable());
    }

    static void removeDome(ServerLevel level, BlockPos pos) {
        Set<BlockPos> s = DOMES.get(level.dimension());
        if (s != null) s.remove(pos);
    }

    /**
     * Each call opens a cone from the eyes along the look direction that lasts until now + 3
     * ticks, so it must be called every few ticks to stay active. Cones that ended more than 40
     * ticks ago are pruned first, and this is the only place cones are pruned.
     */
    public static void gun(ServerPlayer player) {
        long now = player.level().getGameTime();
        CONES.values().removeIf(c -> c.until < now - 40);
        CONES.put(player.getUUID(), new Cone(player.level().dimension(), player.getEyePosition(),
                player.getLookAngle(), now + 3, player.getUUID()));
    }

    /**
     * key is the dome BlockPos for ground emitters or the jammer UUID for airborne ones.
     */
    public record Emitter(Object key, Vec3 pos, @Nullable UUID owner, boolean airborne) {
    }

    /**
     * Cones from gun are not listed. Domes must be loaded and jamming, and airborne entries must
     * not be past their expiry tick.
     */
    public static List<Emitter> emitters(ServerLevel level) {
        List<Emitter> out = new ArrayList<>();
        Set<BlockPos> domes = DOMES.get(level.dimension());
        if (domes != null) {
            for (BlockPos p : domes) {
                if (level.isLoaded(p) && level.getBlockEntity(p) instanceof EwDomeBlockEntity d && d.jamming()) {
                    out.add(new Emitter(p, Vec3.atCenterOf(p), d.owner(), false));
                }
            }
        }
        long now = level.getGameTime();
        AIR.forEach((id, a) -> {
            if (a.until >= now && a.dim == level.dimension())
                out.add(new Emitter(id, a.pos, a.owner, true));
        });
        return out;
    }

    /**
     * Each call keeps the source alive for 10 ticks at the entity's current position and replaces
     * any earlier entry for the same entity.
     */
    public static void airborne(ServerLevel level, Entity jammer, @Nullable UUID owner) {
        AIR.put(jammer.getUUID(), new Air(level.dimension(), jammer.position(), owner, level.getGameTime() + 10));
    }

    /**
     * Returns the strongest single source rather than a sum, so overlapping jammers never exceed
     * 1, and 0 means no jamming. Domes and cones count for both bands; airborne sources count only
     * for RADIO.
     */
    public static float strength(ServerLevel level, Vec3 pos, @Nullable UUID side, Band band) {
        float best = 0;
        Set<BlockPos> domes = DOMES.get(level.dimension());
        if (domes != null) {
            for (BlockPos p : domes) {
                if (!level.isLoaded(p) || !(level.getBlockEntity(p) instanceof EwDomeBlockEntity d)) continue;
                if (!d.jamming() || friendly(level, d.owner(), side)) continue;
                double r = d.radius();
                double dist = Math.sqrt(pos.distanceToSqr(Vec3.atCenterOf(p)));
                // Example with radius 100: distance 50 gives 1, and distance 80 gives 1 - (80 -
                // 60) / 40 = 0.5.
                if (dist >= r) continue;
                // full strength within 60% of the radius, linear falloff to the edge
                best = Math.max(best, dist < r * 0.6 ? 1f : (float) (1 - (dist - r * 0.6) / (r * 0.4)));
            }
        }
        long now = level.getGameTime();
        for (Cone c : CONES.values()) {
            if (c.until < now || c.dim != level.dimension() || friendly(level, c.owner, side)) continue;
            Vec3 v = pos.subtract(c.origin);
            double d = v.length();
            // Points almost at the origin are skipped, which also avoids dividing by zero when v
            // is normalised below.
            if (d < 1e-3 || d > GUN_RANGE) continue;
            // outside the gun's cone angle
            if (v.scale(1 / d).dot(c.dir) < GUN_COS) continue;
            // Example: d = 120 gives 1 - (120 - 80) / 80 = 0.5. The dot test relies on dir being
            // unit length, as getLookAngle returns it.
            best = Math.max(best, d < GUN_FULL ? 1f : (float) (1 - (d - GUN_FULL) / GUN_FULL));
        }
        if (band == Band.RADIO && !AIR.isEmpty()) {
            // Airborne entries that ended more than 40 ticks ago are pruned only here, and only on
            // a RADIO query.
            AIR.values().removeIf(a -> a.until < now - 40);
            for (Air a : AIR.values()) {
                if (a.until < now || a.dim != level.dimension() || friendly(level, a.owner, side)) continue;
                // Horizontal distance only, so the source's height is ignored. Example: d = 128
                // gives 1 - (128 - 96) / 64 = 0.5.
                double d = java.lang.Math.hypot(pos.x - a.pos.x, pos.z - a.pos.z);
                if (d >= AIR_RADIUS) continue;
                best = Math.max(best, d < AIR_RADIUS * 0.6 ? 1f : (float) (1 - (d - AIR_RADIUS * 0.6) / (AIR_RADIUS * 0.4)));
            }
        }
        return best;
    }

    /**
     * Delegates the side check to Iff; any source for which this returns true is ignored by
     * strength.
     */
    public static boolean friendly(ServerLevel level, @Nullable UUID owner, @Nullable UUID side) {
        return Iff.friendly(level, owner, side);
    }

    public static void clear() {
        DOMES.clear();
        CONES.clear();
        AIR.clear();
    }
}
