/*
 * Flies a drone at an AirTarget, steering each server tick toward a predicted intercept point and
 * detonating when close. Each tick resolves the target by entity id; failing that it takes the
 * nearest valid AirTarget of another side within 60 blocks through retarget, or else glides and
 * finally self-destructs. Detonation goes through intercept, which rolls a kill chance from the
 * target's class, size and evasion and from how close the pass was. Burst then plays the effects
 * and removes the drone. On the client the drone only spins its propeller, starts its sound and
 * emits smoke.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.defense.client.DClientHooks;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.Warheads;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Perehvatnyj bespilot: podletaet k celi v vozduhe i vzryvaetsja vblizi nee s
 * verojatnost'ju, zavisjaschej ot celi. Cel'ju mozhet byt' ljuboj
 * {@link com.talvitia.advancedwar.api.AirTarget}.
 */
public class InterceptorDroneEntity extends Projectile {
    /** Maksimal'naja skorost', blokov za tik. */
    public static final float MAX_SPEED = 4.2f;
    /** Distancija vzryva. */
    public static final double FUSE = 2.4;
    /**
     * Checked against age in tick; past it the drone bursts without rolling for a kill.
     */
    private static final int LIFE = 600; // 30 secs i v musor

    /**
     * Not saved, so a reloaded drone starts at -1 and must pick a target through retarget.
     */
    private int targetId = -1;
    @Nullable
    private UUID side;
    /**
     * Distance to the target on the previous tick, used to notice that the drone has begun moving
     * away; reset to the maximum whenever the target changes.
     */
    private double prevDist = Double.MAX_VALUE;
    private int age;
    /** Skol'ko tikov podrjad net celi. */
    private int lostFor;
    private boolean soundStarted;
    public float prop; // ugol vinta dlja render'a

    public InterceptorDroneEntity(EntityType<? extends InterceptorDroneEntity> type, Level level) {
        super(type, level);
    }

    /** Zapusk: dron startuet vverh i v storonu celi. */
    public static InterceptorDroneEntity launch(ServerLevel level, Vec3 pos, Entity target, @Nullable UUID side) {
        InterceptorDroneEntity d = new InterceptorDroneEntity(DRegistry.INTERCEPTOR_DRONE.get(), level);
        d.setPos(pos);
        // Only the numeric id is kept; tick looks the entity up again every tick.
        d.targetId = target.getId();
        d.side = side;
        Vec3 to = target.position().subtract(pos).normalize();
        // Horizontal speed is 0.3 times the unit direction against 0.7 upward, so the climb is
        // steep at first.
        d.setDeltaMovement(new Vec3(to.x * 0.3, 0.7, to.z * 0.3)); // sperva vverh
        return d;
    }

    /** Masterstvo protiv klassa celi. */
    public static float skill(AirTarget t) {
        // Example: a normal DRONE target gives 0.82, a small one 0.615; any class other than DRONE
        // or CRUISE gives 0.05.
        float s = switch (t.getTargetClass()) {
            case DRONE -> 0.82f;
            case CRUISE -> 0.45f;
            default -> 0.05f;
        };
        // melkuju cel' trudnee porazit'
        return t.isSmallTarget() ? s * 0.75f : s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        age++;

        // Propeller angle grows 2.6 per tick, the sound starts once per client instance, and smoke
        // spawns every second tick.
        if (level().isClientSide) {
            prop += 2.6f;
            if (!soundStarted) {
                soundStarted = true;
                DClientHooks.droneSound(this);
            }
            if (age % 2 == 0)
                level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0, 0);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        if (age > LIFE) {
            burst(level, false, 0);
            return;
        }

        // esli cel' propala, iskat' blizhajshuju
        Entity target = level.getEntity(targetId);
        // The target is lost when the id no longer resolves, or the entity is not an AirTarget,
        // has died or reports itself invalid.
        if (!(target instanceof AirTarget at) || !target.isAlive() || !at.isValidAirTarget()) {
            target = retarget(level);
            if (target == null) {
                // celi net: planirovat', posle 40 tikov podorvat'sja
                if (++lostFor > 40)
                    burst(level, false, 0);
                coast(level);
                return;
            }
        }
        lostFor = 0;
        AirTarget at = (AirTarget) target;

        Vec3 pos = position();
        var tp = target.getBoundingBox().getCenter(); // v vozduhe bej v seredinu, a ne v nogi
        // Target velocity per tick, used below to lead the aim.
        Vec3 tv = target.getDeltaMovement();
        double dist = tp.distanceTo(pos);

        // kontakt: min distancija, libo dron uzhe udaljaetsja ot celi
        if (dist < FUSE) {
            intercept(level, at, 1f);
            return;
        }
        // proleteli mimo: podryv s kachestvom po minimal'noj distancii
        if (prevDist < FUSE * 2.5 && dist > prevDist) {
            // Quality falls linearly with the closest distance seen: prevDist 2.4 gives 1, 4.4
            // gives 0.5, and anything past 5.6 clamps to 0.2; the check fires only when that
            // distance was under 6.
            float q = (float) Mth.clamp(1.0 - (prevDist - FUSE) / 4.0, 0.2, 1.0);
            intercept(level, at, q);
            return;
        }
        prevDist = dist;

        // upravlenie: nacelivat'sja na tochku perehvata, a ne na tekushchuju poziciju celi
        Vec3 v = getDeltaMovement();
        // Recomputed each tick from the current velocity length; from rest it would take 12 ticks
        // to reach 4.2.
        double speed = Math.min(MAX_SPEED, v.length() + 0.35); // nabiraem gaz
        var aim = tp;
        // Time to go is distance over speed (at least 1), capped at 40 ticks of target motion.
        // Example: target 40 blocks off moving 1 block per tick at speed 4: the first pass aims 10
        // ticks ahead, the second repeats with the distance to that point.
        for (int i = 0; i < 2; i++) { // dvazhdy podpravit' rasschet vremeni dogona
            double tgo = aim.distanceTo(pos) / Math.max(1.0, speed);
            aim = tp.add(tv.scale(Math.min(tgo, 40.0)));
        }
        Vec3 want = aim.subtract(pos).normalize();
        // u zemli ne pikirovat', nabrat' vysotu
        if (AirDefense.heightAboveGround(level, pos) < 3 && want.y < 0.1)
            want = new Vec3(want.x, 0.3, want.z).normalize();

        // A near-zero velocity has no direction to turn from, so the wanted direction is used
        // directly.
        Vec3 cur = v.lengthSqr() < 1e-6 ? want : v.normalize();
        // At most 16 degrees of heading change per tick, then scaled to the new speed.
        Vec3 nv = turn(cur, want, 16).scale(speed);
        moveOrHit(level, nv);
    }

    // ---------- dvizhenie ----------

    @Nullable
    private Entity retarget(ServerLevel level) {
        Entity best = null;
        // Starting at the search radius means only targets closer than 60 blocks can win; on equal
        // distance the first found stays.
        double bestD = 60;
        for (Entity e : level.getEntities((Entity) null,
                new AABB(position(), position()).inflate(60),
                en -> en instanceof AirTarget a && en.isAlive() && a.isValidAirTarget())) {
            AirTarget a = (AirTarget) e;
            // svoih ne atakovat'
            if (side != null && side.equals(a.getSide()))
                continue;
            double d = e.distanceTo(this);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        if (best != null) {
            targetId = best.getId();
            // Reset so the fly-by check does not compare the new target's distance with the old
            // one's.
            prevDist = Double.MAX_VALUE;
        }
        return best;
    }

    private void coast(ServerLevel level) {
        // Glide: 4% drag per tick plus 0.02 blocks per tick of extra downward speed.
        moveOrHit(level, getDeltaMovement().scale(0.96).add(0, -0.02, 0));
    }

    private void moveOrHit(ServerLevel level, Vec3 v) {
        Vec3 to = position().add(v);
        // If the destination is in an unloaded chunk the drone keeps its velocity but does not
        // move this tick.
        if (!level.isLoaded(BlockPos.containing(to))) {
            setDeltaMovement(v);
            return;
        }
        // Ray from the current to the next position against block collision shapes, ignoring
        // fluids; hitting any block detonates without a kill.
        if (level.clip(new ClipContext(position(), to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
            burst(level, false, 0);
            return;
        }
        setPos(to);
        setDeltaMovement(v);
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // Yaw and pitch in degrees taken from the velocity, so the model points along its path.
        setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(v.y, h) * Mth.RAD_TO_DEG));
    }

    // ---------- perehvat ----------

    /** Podryv u celi: porazhenie s verojatnost'ju pk. */
    private void intercept(ServerLevel level, AirTarget t, float quality) {
        // Example: normal DRONE target, evasion 0.5, quality 1: 0.93 times 0.725 times 0.82 gives
        // a kill chance of about 0.55.
        float pk = 0.93f * (1f - t.getEvasion() * 0.55f) * skill(t) * quality;
        boolean kill = random.nextFloat() < pk;
        Entity e = (Entity) t;
        AdvancedWar.LOGGER.info(
                "[interceptor] reaches {} at {} (pk {}) -> {}",
                e.getType().toShortString(), position(),
                String.format(Locale.ROOT, "%.2f", pk), kill ? "KILL" : "miss");
        if (kill) {
            t.destroyByInterceptor(level);
            // The drone's side is passed to Awards.intercept only on a kill.
            Awards.intercept(level, side, t);
        }
        burst(level, kill, quality);
    }

    private void burst(ServerLevel level, boolean kill, float quality) {
        // Each detonation path in tick, whether kill, miss, block hit, timeout or lost target,
        // ends here, so the effect and sound play before the entity is discarded.
        Warheads.airburstFx(level, position(), 0.35f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2f, 1.4f);
        discard();
    }

    private static Vec3 turn(Vec3 from, Vec3 to, double maxDeg) {
        // Clamping keeps acos defined when rounding pushes the dot product of unit vectors
        // slightly past plus or minus 1.
        double dot = Mth.clamp(from.dot(to), -1.0, 1.0);
        double ang = Math.acos(dot);
        double max = Math.toRadians(maxDeg);
        if (ang <= max || ang < 1e-6)
            return to;
        // Blends the unit vectors by max/ang and renormalises, which turns less than maxDeg for
        // wide angles: 90 degrees apart with 16 allowed gives t of about 0.178 and a turn of about
        // 12 degrees.
        double t = max / ang;
        Vec3 v = from.scale(1 - t).add(to.scale(t));
        // If the blend nearly cancels out, the target direction is used instead.
        return v.lengthSqr() < 1e-8 ? to : v.normalize();
    }

    // ---------- prochee ----------

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Only server-side instances are registered with DroneTracker.
        if (!level().isClientSide)
            DroneTracker.track(this);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is ignored in every case.
        return false; // urona ne poluchaet
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // Snaps straight to the position sent by the server instead of interpolating over the
        // given steps.
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // Renders up to 384 blocks away.
        return dist < 384 * 384;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only age and side persist; targetId, prevDist and lostFor start fresh after loading,
        // while the drone still expires at its saved age.
        tag.putInt("Age", age);
        if (side != null)
            tag.putUUID("Side", side);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
        side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
    }
}
