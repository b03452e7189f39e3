/*
 * Counts how long each player has held aim on one target, keyed by UUID in separate client and
 * server maps chosen by the player's level side. update runs each held tick. It picks the best
 * visible entity in a narrow cone and counts ticks while the same entity id stays chosen. For
 * top-attack types it falls back to a block point, counting while that point stays within 3
 * blocks, and otherwise it clears the state. A State counts as locked once ticks reaches lockTime
 * for the type. Entries are created on demand by state and removed only by reset.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.entity.SpentStageEntity;
import com.talvitia.advancedwar.missile.MissileType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Per-player lock-on tracking, kept separately for the client and the server side. */
public final class LockOn {

    /**
     * entityId is -1 for a point lock or no lock. point holds the target's box center or the ray
     * hit. ticks counts consecutive ticks on the same target.
     */
    public static final class State {
        public int entityId = -1;
        @Nullable public Vec3 point;
        public int ticks;

        /**
         * For guidance types other than IR_HOMING and TOP_ATTACK, lockTime is 0, so this is true
         * even with zero ticks.
         */
        public boolean locked(MissileType t) { return ticks >= lockTime(t); }
    }

    private static final Map<UUID, State> SERVER = new HashMap<>();
    private static final Map<UUID, State> CLIENT = new HashMap<>();

    private LockOn() {}

    public static int lockTime(MissileType t) {
        return switch (t.guidance) {
            case IR_HOMING -> 22;   // ~1.1s of looking at them
            case TOP_ATTACK -> 36;  // ~1.8s on the coordinate
            default -> 0;
        };
    }

    public static boolean needsLock(MissileType t) {
        return t.guidance == MissileType.Guidance.IR_HOMING || t.guidance == MissileType.Guidance.TOP_ATTACK;
    }

    public static State state(Player p) {
        // computeIfAbsent creates an empty State on first access, so callers never receive null.
        return (p.level().isClientSide ? CLIENT : SERVER).computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static void reset(Player p) {
        (p.level().isClientSide ? CLIENT : SERVER).remove(p.getUUID());
    }

    /** Step the tracker: count up while the same target stays in view, restart or clear otherwise. */
    public static State update(Player p, MissileType t) {
        State s = state(p);
        if (!needsLock(t)) return s;

        Entity e = findEntity(p, t);
        if (e != null) {
            // The same entity id extends the count, and a different entity restarts it at 1. An IR
            // type locks after 22 consecutive ticks, and switching targets at tick 21 starts over.
            if (e.getId() == s.entityId) s.ticks++;
            else {
                s.entityId = e.getId();
                s.ticks = 1;
            }
            var box = e.getBoundingBox();
            s.point = box.getCenter();
            return s;
        }

        if (t.guidance == MissileType.Guidance.TOP_ATTACK) {
            Vec3 pt = findPoint(p, t);
            if (pt != null) {
                // A point lock continues only if the previous lock was also a point and the new
                // point lies within 3 blocks (squared distance below 9). Moving from an entity to
                // a point therefore restarts at 1.
                if (s.entityId == -1 && s.point != null && s.point.distanceToSqr(pt) < 9.0) s.ticks++;
                else {
                    s.entityId = -1;
                    s.ticks = 1;
                }
                s.point = pt;
                return s;
            }
        }

        // With neither an entity nor a point found, the state is wiped completely.
        s.entityId = -1;
        s.point = null;
        s.ticks = 0;
        return s;
    }

    @Nullable
    public static Entity lockedEntity(Player p, State s) {
        // The id is resolved in the player's level, so the result is null once that entity is
        // gone.
        return s.entityId < 0 ? null : p.level().getEntity(s.entityId);
    }

    /** Best entity in view: must be roughly centered AND in line of sight from the player's eye. */
    @Nullable
    private static Entity findEntity(Player p, MissileType t) {
        Level level = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double range = t.range;
        // The cone half-angle is 5 degrees for IR homing and 2.5 otherwise, stored as a cosine
        // (about 0.9962 for 5 degrees) for comparison against dot products.
        double cone = Math.cos(Math.toRadians(t.guidance == MissileType.Guidance.IR_HOMING ? 5.0 : 2.5));
        // A coarse search box: the player's box stretched along the look direction by the range,
        // then widened by 12% of the range; range 100 adds 12 blocks on each side. Exact distance
        // and angle checks follow below.
        AABB box = p.getBoundingBox().expandTowards(look.scale(range)).inflate(range * 0.12);

        Entity best = null;
        double bestScore = -1.0;
        for (Entity e : level.getEntities(p, box, en -> en.isAlive()
                && (en instanceof LivingEntity || en instanceof MissileEntity || en instanceof AirTarget)
                && !(en instanceof SpentStageEntity)
                && !en.isSpectator())) {
            // The player's own missiles are never chosen.
            if (e instanceof MissileEntity m && m.getOwner() == p) continue;
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 to = c.subtract(eye);
            double d = to.length();
            if (d > range || d < 2.0) continue;
            double dot = to.normalize().dot(look);
            if (dot < cone) continue;
            // never lock through terrain
            BlockHitResult bhr = level.clip(new ClipContext(eye, c,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            // Any block collider between the eye and the target's center rejects the target.
            // Fluids do not block.
            if (bhr.getType() != HitResult.Type.MISS) continue;
            // Alignment dominates the score, and distance only breaks near-ties. Two on-axis
            // targets at 10 and 100 blocks score 9.98 and 9.8. For IR homing, the +1 for being
            // airborne lifts the far target to 10.8.
            double score = dot * 10.0 - d * 0.002;
            if (t.guidance == MissileType.Guidance.IR_HOMING && !e.onGround()) score += 1.0; // heat
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    @Nullable
    private static Vec3 findPoint(Player p, MissileType t) {
        Vec3 eye = p.getEyePosition();
        // The top-attack point comes from a ray of the type's range that ignores fluids; hits
        // closer than 12 blocks are rejected.
        Vec3 end = eye.add(p.getLookAngle().scale(t.range));
        BlockHitResult bhr = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, p));
        if (bhr.getType() == HitResult.Type.MISS) return null;
        if (bhr.getLocation().distanceTo(eye) < 12.0) return null; // too close for a top attack
        return bhr.getLocation();
    }
}
