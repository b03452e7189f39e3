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

/**
 * Is there a usable lock, and what is the missile being aimed at?
 *
 * <p>Seekers need to "see" a target first. This runs a forward-cone scan from
 * the player's eye, weighted toward dead-ahead, with line-of-sight. State
 * (entity + dwell ticks) is tracked per player, per side.
 */
public final class LockOn {
    public static final class State {
        /**
         * -1 means no entity. lockedEntity() treats any negative id as none.
         */
        public int entityId = -1;
        @Nullable public Vec3 point;   // top-attack: a ground/structure point, not an entity
        public int ticks;
        /** Dwell long enough to launch. */
        public boolean locked(MissileType t) { return ticks >= lockTime(t); }
    }

    /**
     * Kept per side so that client and server in one JVM never share dwell counts. Entries leave
     * only through reset().
     */
    private static final Map<UUID, State> SERVER = new HashMap<>();
    private static final Map<UUID, State> CLIENT = new HashMap<>();

    /** Altitude ceiling for MANPADS seekers, in blocks above the eye. */
    public static final double MANPADS_CEILING = 110.0;

    private LockOn() {}

    /** Ticks needed before the tone. Top-attack takes longer. */
    public static int lockTime(MissileType t) {
        return switch (t.guidance) {
            case IR_HOMING -> 22;
            case TOP_ATTACK -> 36;
            // Zero dwell makes locked() always true for other guidance kinds.
            default -> 0;
        };
    }

    public static boolean needsLock(MissileType t) {
        return t.guidance == MissileType.Guidance.IR_HOMING
                || t.guidance == MissileType.Guidance.TOP_ATTACK;
    }

    public static State state(Player p) {
        return (p.level().isClientSide ? CLIENT : SERVER)
                .computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static void reset(Player p) {
        (p.level().isClientSide ? CLIENT : SERVER).remove(p.getUUID());
    }

    /**
     * Run one scan and fold it into the player's state.
     *
     * <p>An entity in the seeker cone takes priority; top-attack missiles fall back to
     * a terrain point under the crosshair. Dwell ticks keep counting while the same
     * entity (or a point within 3 blocks) stays acquired.
     */
    public static State update(Player p, MissileType t) {
        State s = state(p);
        // Types that need no lock leave the state untouched.
        if (!needsLock(t)) return s;
        Entity e = findEntity(p, t);
        if (e != null) {
            // Dwell counts consecutive scans on the same entity id; a switch restarts it at 1.
            if (e.getId() == s.entityId) s.ticks++;
            else { s.entityId = e.getId(); s.ticks = 1; }
            // Aim point follows the centre of the locked entity.
            s.point = e.getBoundingBox().getCenter();
            return s;
        }
        if (t.guidance == MissileType.Guidance.TOP_ATTACK) {
            Vec3 pt = findPoint(p, t);
            if (pt != null) {
                // 9 is 3 blocks squared. Moving from an entity lock to a point restarts at 1,
                // because entityId is not -1.
                if (s.entityId == -1 && s.point != null && s.point.distanceToSqr(pt) < 9) s.ticks++;
                else { s.entityId = -1; s.ticks = 1; }
                s.point = pt;
                return s;
            }
        }
        // Losing all contact clears every field, so the lock starts over.
        s.entityId = -1; s.point = null; s.ticks = 0;
        return s;
    }

    /** The entity a seeker is currently locked onto, if any. */
    @Nullable
    public static Entity lockedEntity(Player p, State s) {
        return s.entityId < 0 ? null : p.level().getEntity(s.entityId);
    }

    @Nullable
    private static Entity findEntity(Player p, MissileType t) {
        Level level = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double range = t.range;
        // Seeker cone half-angle: 5° for IR homing, 2.5° otherwise.
        double cone = Math.cos(Math.toRadians(
                t.guidance == MissileType.Guidance.IR_HOMING ? 5 : 2.5));
        // The box is inflated by 12% of range on every side. At range 400 that is 48 blocks, wider
        // than a 5° cone's radius (about 35) at full range.
        AABB box = p.getBoundingBox().expandTowards(look.scale(range)).inflate(range * 0.12);
        Entity best = null; double bestScore = -1;
        for (Entity e : level.getEntities(p, box, en -> en.isAlive()
                && (en instanceof LivingEntity || en instanceof MissileEntity || en instanceof AirTarget)
                && !(en instanceof SpentStageEntity) && !en.isSpectator())) {
            // The player's own missiles are never candidates.
            if (e instanceof MissileEntity m && m.getOwner() == p) continue;
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 to = c.subtract(eye);
            double d = to.length();
            if (d > range || d < 2) continue;
            // MANPADS seekers ignore targets above their altitude ceiling.
            if (t.category == MissileType.Category.MANPADS && to.y > MANPADS_CEILING) continue;
            double dot = to.normalize().dot(look);
            if (dot < cone) continue;                          // outside the seeker's field
            BlockHitResult bhr = level.clip(new ClipContext(eye, c,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (bhr.getType() != HitResult.Type.MISS) continue; // terrain in between
            // Inside the cone, dot*10 varies by at most about 0.04, which is 19 blocks of
            // distance. Nearer targets therefore usually win. The airborne bonus of +1 for IR
            // homing outweighs 500 blocks.
            double score = dot * 10 - d * 0.002;
            if (t.guidance == MissileType.Guidance.IR_HOMING && !e.onGround()) score += 1;
            // Strict > keeps the first-scanned entity on a tie.
            if (score > bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Top-attack fallback: the block point under the crosshair, within range. */
    @Nullable
    private static Vec3 findPoint(Player p, MissileType t) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(t.range));
        BlockHitResult bhr = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (bhr.getType() == HitResult.Type.MISS) return null;
        // Points too close to the shooter are not acquired.
        if (bhr.getLocation().distanceTo(eye) < 12) return null;
        return bhr.getLocation();
    }
}
