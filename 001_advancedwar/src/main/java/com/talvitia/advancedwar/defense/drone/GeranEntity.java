/*
 * Simulates a jet cruise drone on the server and animates it on clients. Each server tick picks a
 * velocity for the current flight phase, sweeps that move for entity and block hits, and then
 * moves, detonates, or on some crashes leaves a wreck. The launch builds a waypoint route that
 * cruise consumes while following the terrain, until the drone dives at the target. GNSS jamming
 * adds to a shared navError offset that shifts every waypoint and the dive aim point. The phase is
 * synced to clients for roll, propeller, sound and particles, and the route, target, speed and
 * phase are saved to NBT.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.defense.client.DClientHooks;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.raid.RaidRegistry;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.FlightManager;
import com.talvitia.advancedwar.world.Warheads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Geran — jet-powered cruise drone.
 * Profile:
 *  - BOOST: accelerates from the launch point at a shallow angle;
 *  - CLIMB: climb to +30 m above the ground on the route;
 *  - CRUISE: level flight along the waypoint route
 *    (terrain following, not a straight line to the target);
 *  - DIVE: near the final waypoint the dive begins toward the target
 *    (there is no automatic acquisition);
 *  - navigation — satellite — is subject to GNSS jamming, which pulls it off the route;
 *  - CRASH: after being shot down or running out of fuel it falls and spins.
 */
public class GeranEntity extends DroneEntity {
    /**
     * These values index the name array in setPhase, so their order and range 0..4 must stay in
     * step with it.
     */
    public static final int BOOST = 0, CLIMB = 1, CRUISE = 2, DIVE = 3, CRASH = 4;
    public static final float CRUISE_SPEED = 2.0f;
    public static final float DIVE_SPEED = 2.7f;
    public static final int CRUISE_AGL = 30;
    public static final int RANGE = 3000;
    public static final int BOOST_TICKS = 34;         // duration of the boost phase
    public static final float WARHEAD = 5.5f;         // explosion power of the warhead

    /**
     * Compared with age in tick; once age passes it, the drone switches to CRASH.
     */
    private static final int FUEL = 2600; // ~2.2 min of flight
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(GeranEntity.class, EntityDataSerializers.INT);

    /**
     * Aim point of the flight; cruise and dive always add navError to it before steering.
     */
    private Vec3 target = Vec3.ZERO;
    /**
     * Waypoints in flight order, with the head as the current one; after planning, the last entry
     * is the target.
     */
    private final List<Vec3> route = new ArrayList<>();
    /**
     * Scalar speed, eased each tick toward CRUISE_SPEED or DIVE_SPEED, depending on the phase.
     */
    private float speed;
    /**
     * Accumulated jamming offset, capped at length 70; it only grows or is capped and is never
     * reset.
     */
    private Vec3 navError = Vec3.ZERO;
    /**
     * Stays the Vec3.ZERO constant until the first strong jamming, when one random horizontal unit
     * direction is picked for good.
     */
    private Vec3 driftDir = Vec3.ZERO;

    /** Client: roll and propeller angle. */
    public float roll, rollO, prop;

    /**
     * Client yaw from the previous tick, used to turn the yaw rate into roll.
     */
    private float lastYaw;
    private boolean soundStarted;

    public GeranEntity(EntityType<? extends GeranEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Elevation is 18 degrees; for a north-facing launch, dir is about (0, 0.309, -0.951). Speed
     * 0.3 matches boost's value at age 0. The entity is returned without being added to the level.
     */
    public static GeranEntity launch(ServerLevel level, Vec3 at, Direction facing,
                                     Vec3 target, @Nullable Entity owner, @Nullable UUID side) {
        GeranEntity g = new GeranEntity(DRegistry.GERAN.get(), level);
        g.setPos(at);
        g.setOwner(owner);
        g.setSide(side);
        g.target = target;
        double el = Math.toRadians(18);
        Vec3 dir = new Vec3(facing.getStepX() * Math.cos(el), Math.sin(el),
                facing.getStepZ() * Math.cos(el));
        g.speed = 0.3f;
        g.setDeltaMovement(dir.scale(g.speed));
        g.faceVelocity(dir);
        g.planRoute(at);
        return g;
    }

    /** Long routes get an offset midpoint, so the path is not a straight line to the target. */
    private void planRoute(Vec3 from) {
        // Midpoint example: for 1000 blocks of horizontal distance, the midpoint lies 45 to 60
        // percent along the line, shifted sideways by up to 120 blocks. Routes of 400 blocks or
        // less hold only the target.
        route.clear();
        Vec3 d = target.subtract(from);
        double len = Math.sqrt(d.x * d.x + d.z * d.z);
        if (len > 400) {
            Vec3 across = new Vec3(-d.z, 0, d.x).normalize();
            double off = (random.nextDouble() * 2 - 1) * len * 0.12;
            route.add(from.add(d.scale(0.45 + random.nextDouble() * 0.15)).add(across.scale(off)));
        }
        route.add(target);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Every drone starts in BOOST.
        b.define(DATA_PHASE, BOOST);
    }

    @Override
    protected float maxHealth() { return 12; }

    public int phase() { return entityData.get(DATA_PHASE); }
    private void setPhase(int p) {
        // Logging happens only on the server and only on a real change; the name lookup throws for
        // p outside 0..4.
        if (p != phase() && !level().isClientSide) {
            AdvancedWar.LOGGER.info("[geran] {} -> {} at {}", id(),
                    new String[]{"boost", "climb", "cruise", "dive", "crash"}[p],
                    blockPosition().toShortString());
        }
        entityData.set(DATA_PHASE, p);
    }

    private String id() { return "#" + getId(); }


    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Only server-side instances are tracked.
        if (!level().isClientSide) DroneTracker.track(this);
    }

    public Vec3 getTarget() { return target; }
    @Override public float getEvasion() { return 0.1f; }

    @Override
    public boolean isValidAirTarget() { return isAlive() && phase() != CRASH && age > 20; }

    @Override
    public void tick() {
        super.tick();
        age++;

        // Clients only animate; their position comes from lerpTo.
        if (level().isClientSide) { clientTick(); return; }

        ServerLevel level = (ServerLevel) level();
        if (age > FUEL && phase() != CRASH) setPhase(CRASH);

        // GNSS jamming: navigation error accumulates and pulls the drone off its route.
        float jam = (phase() == CLIMB || phase() == CRUISE || phase() == DIVE)
                ? Jamming.strength(level, position(), side, Jamming.Band.GNSS) : 0f;
        // Below strength 0.25 the error stops growing but keeps its value. At jam 1, drift is 0.35
        // blocks per tick, so the cap of 70 is reached after about 200 ticks.
        if (jam > 0.25f) {
            if (driftDir == Vec3.ZERO) {
                double a = random.nextDouble() * Math.PI * 2;
                driftDir = new Vec3(Math.cos(a), 0, Math.sin(a));
                AdvancedWar.LOGGER.info("[geran] {} loses satellite navigation at {}", id(),
                        blockPosition().toShortString());
            }
            navError = navError.add(driftDir.scale(0.35 * jam))
                    .add(random.nextGaussian() * 0.1, 0, random.nextGaussian() * 0.1);
            if (navError.length() > 70) navError = navError.normalize().scale(70);
        }

        // In CRASH, the default branch keeps 98.5 percent of the velocity and adds 0.06 downward
        // each tick.
        Vec3 v = switch (phase()) {
            case BOOST -> boost();
            case CLIMB, CRUISE -> cruise();
            case DIVE -> dive();
            default -> getDeltaMovement().scale(0.985).add(0, -0.06, 0);
        };

        Vec3 from = position();
        Vec3 to = from.add(v);
        // When loadedAt rejects the destination, the position stays and only the velocity is
        // stored, so the move is retried next tick.
        if (!loadedAt(to)) { setDeltaMovement(v); return; }
        // Fluid.ANY makes water and lava stop the drone like blocks.
        BlockHitResult bhr = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, this));
        Vec3 end = bhr.getType() == HitResult.Type.MISS ? to : bhr.getLocation();
        // The entity sweep ends at the block hit point and skips other drones. An entity hit takes
        // priority over the block hit.
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level, this, from, end,
                getBoundingBox().expandTowards(v).inflate(0.8),
                e -> !(e instanceof DroneEntity) && canHitEntity(e));
        if (ehr != null) { impact(level, ehr.getLocation(), ehr.getEntity()); return; }
        if (bhr.getType() != HitResult.Type.MISS) { impact(level, bhr.getLocation(), null); return; }

        setPos(to);
        setDeltaMovement(v);
        // A crashing drone spins 9 degrees of yaw per tick instead of facing its motion.
        if (phase() == CRASH) setYRot(getYRot() + 9f);
        else faceVelocity(v);
        // A diving drone detonates within 1.8 blocks of its offset aim point, even without a
        // collision.
        if (phase() == DIVE && to.distanceTo(target.add(navError)) < 1.8) {
            impact(level, to, null);
        }
    }

    /** Launch: accelerates along the launch direction, then switches to climb. */
    private Vec3 boost() {
        Vec3 dir = getDeltaMovement().normalize();
        // Speed is 0.3 + 0.045 × age, capped at 1.75. At age 32 it is 1.74; by age 34, when CLIMB
        // begins, it is capped. The launch direction is kept throughout.
        speed = Math.min(1.75f, 0.3f + age * 0.045f);
        if (age >= BOOST_TICKS) setPhase(CLIMB);
        return dir.scale(speed);
    }

    /** CLIMB → CRUISE. Cruise: smooth following of the waypoints at a set height above the ground. */
    private Vec3 cruise() {
        Vec3 pos = position();
        // Only the horizontal parts of waypoints matter here; altitude comes from the terrain.
        Vec3 wp = route.isEmpty() ? target : route.get(0);
        wp = wp.add(navError);
        double hd = Math.hypot(wp.x - pos.x, wp.z - pos.z);
        // A waypoint is dropped only while another remains, so the final entry, the target, is
        // never removed.
        if (route.size() > 1 && hd < 40) {
            route.remove(0);
            wp = route.get(0).add(navError);
            hd = Math.hypot(wp.x - pos.x, wp.z - pos.z);
        }
        double toTarget = Math.hypot(target.x + navError.x - pos.x, target.z + navError.z - pos.z);
        // The dive starts within max(35, 1.25 × height above target) horizontally. At 30 blocks up
        // that is 37.5; at 60 up it is 75. dive() supplies the velocity in the same tick.
        if (route.size() <= 1 && toTarget < Math.max(35, (pos.y - target.y) * 1.25)) {
            setPhase(DIVE);
            return dive();
        }
        Vec3 h = new Vec3(wp.x - pos.x, 0, wp.z - pos.z).normalize();
        if (level() instanceof ServerLevel sl && tickCount % 10 == 0) {
            FlightManager.keepLoaded(sl, pos, h.scale(4)); // terrain following uses the heightmap
        }
        // Ground is sampled up to 75 blocks ahead along the heading, and the maximum is used, so
        // the drone climbs before a ridge. If every sample is MIN_VALUE, the drone holds its
        // altitude.
        int ground = Integer.MIN_VALUE;
        for (int k : new int[]{0, 12, 28, 50, 75}) {
            ground = Math.max(ground, groundAt(pos.x + h.x * k, pos.z + h.z * k));
        }
        double wantY = ground == Integer.MIN_VALUE ? pos.y
                : Math.min(ground + CRUISE_AGL, level().getMaxBuildHeight() - 8);
        // Climb is 5 percent of the height error, clamped. Twenty blocks low gives 1.0, clamped to
        // 0.6; four blocks high gives -0.2.
        double climb = Mth.clamp((wantY - pos.y) * 0.05, -0.35, 0.6);
        // CLIMB and CRUISE share this code; the phase changes only once the drone is within 6
        // blocks of the wanted height.
        if (phase() == CLIMB && Math.abs(wantY - pos.y) < 6) setPhase(CRUISE);

        Vec3 want = h.add(0, climb, 0).normalize();
        // This guard avoids normalizing a zero velocity.
        Vec3 cur = getDeltaMovement().lengthSqr() < 1.0e-6 ? want : getDeltaMovement().normalize();
        // Speed closes 5 percent of the gap to 2.0 each tick, starting from about 1.75 after
        // boost.
        speed += (CRUISE_SPEED - speed) * 0.05f;
        cur = turnTowards(cur, want, 3.0);
        return cur.scale(speed);
    }

    /** Dive onto the target: impact at the location point. */
    private Vec3 dive() {
        Vec3 want = target.add(navError).subtract(position()).normalize();
        Vec3 cur = getDeltaMovement().normalize();
        // Speed closes 10 percent of the gap to 2.7 each tick; turnTowards gets 7.0 here where
        // cruise passes 3.0.
        speed += (DIVE_SPEED - speed) * 0.1f;
        cur = turnTowards(cur, want, 7.0);
        return cur.scale(speed);
    }

    @Override
    protected void shotDown(DamageSource source) {
        // Damage after the drone is already down reports nothing again.
        if (phase() == CRASH) return;
        setPhase(CRASH);
        RaidHooks.downed(this);
        AdvancedWar.LOGGER.info("[geran] shot down at {} by {}", position(), source.getMsgId());
    }

    /** Detonation of the warhead. About half of the crashing drones only break up and leave a wreck item. */
    private void impact(ServerLevel level, Vec3 at, @Nullable Entity hit) {
        // Only crashing drones can break up, on a 50 percent roll. The breakup is a power-2
        // explosion that interacts with no blocks, plus a wreck item dropped 0.5 above the point.
        if (phase() == CRASH && random.nextFloat() < 0.5F) {
            level.explode(this, at.x, at.y, at.z, 2.0f, true, Level.ExplosionInteraction.NONE);
            AdvancedWar.LOGGER.info("[geran] wreck falls at {}", at);
            level.addFreshEntity(new ItemEntity(level, at.x, at.y + 0.5, at.z,
                    new ItemStack(RaidRegistry.GERAN_WRECK.get())));
        } else {
        if (hit != null) {
            // Resetting invulnerableTime lets the 30 damage land even if the entity was hurt
            // moments ago.
            hit.invulnerableTime = 0;
            hit.hurt(damageSources().explosion(this, getOwner()), 30.0f);
        }
        // Crashes never report a strike, even when the warhead detonates.
        if (phase() != CRASH) RaidHooks.struck(this, at); // an accurate hit, not a loss of control
        Warheads.conventional(level, this, getOwner(), at, WARHEAD);
        if (Config.BLOCK_DAMAGE.get()) setFires(level, at);
        AdvancedWar.LOGGER.info("[geran] detonates at {} (hit {})", at,
                hit == null ? "-" : hit.getType().toShortString());
        }
        // Both branches remove the drone.
        discard();
    }

    private void setFires(ServerLevel level, Vec3 at) {
        // Ten tries, scattered with sigma 5 around the impact. The shift by 4 turns block
        // coordinates into chunk coordinates, so unloaded chunks are skipped. Fire goes on the top
        // of the motion-blocking heightmap, and only into air.
        for (int i = 0; i < 10; i++) {
            int x = Mth.floor(at.x + random.nextGaussian() * 5);
            int z = Mth.floor(at.z + random.nextGaussian() * 5);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            BlockPos p = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            if (level.getBlockState(p).isAir()
                    && BaseFireBlock.canBePlacedAt(level, p, Direction.UP)) {
                level.setBlockAndUpdate(p, BaseFireBlock.getState(level, p));
            }
        }
    }

    private void clientTick() {
        rollO = roll;
        // The wrapped yaw change since last tick sets the wanted roll to -7 times it, clamped to
        // ±45. A 3 degree turn targets -21. Roll eases 20 percent toward that each tick; while
        // crashing it chases roll + 12, so it keeps rolling.
        float dy = Mth.wrapDegrees(getYRot() - lastYaw);
        lastYaw = getYRot();
        float wantRoll = phase() == CRASH ? roll + 12f : Mth.clamp(-dy * 7f, -45f, 45f);
        roll += (wantRoll - roll) * 0.2f;
        prop += 1.7f;
        // The sound is started once per client instance.
        if (!soundStarted) { soundStarted = true; DClientHooks.droneSound(this); }
        // Exhaust particles come from the tail, behind the look direction.
        Vec3 look = Vec3.directionFromRotation(getXRot(), getYRot());
        // The tail is 1.8 blocks behind the look direction and 0.25 up.
        Vec3 tail = position().add(0, 0.25, 0).subtract(look.scale(1.8));
        Level level = level();
        if (phase() == BOOST) {
            for (int i = 0; i < 3; i++) {
                level.addParticle(ParticleTypes.FLAME, tail.x, tail.y - 0.2, tail.z,
                        -look.x * 0.2 + random.nextGaussian() * 0.02, -look.y * 0.2,
                        -look.z * 0.2 + random.nextGaussian() * 0.02);
            }
            level.addParticle(ModRegistry.LAUNCH_SMOKE.get(), tail.x, tail.y - 0.2, tail.z,
                    -look.x * 0.05, 0.02, -look.z * 0.05);
        } else if (phase() == CRASH) {
            level.addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.3, getZ(),
                    0, 0.05, 0);
            if (random.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.FLAME, getX(), getY() + 0.2, getZ(), 0, 0.02, 0);
            }
        }
    }

    /**
     * Snaps straight to the server pose and ignores steps, so there is no interpolation.
     */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Phase", phase());
        tag.putFloat("Speed", speed);
        putVec(tag, "Target", target);
        // Each waypoint is stored as its own compound holding PX, PY and PZ.
        ListTag list = new ListTag();
        for (Vec3 w : route) {
            CompoundTag t = new CompoundTag();
            putVec(t, "P", w);
            list.add(t);
        }
        tag.put("Route", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // navError and driftDir are not saved, so a reloaded drone flies its undisturbed route
        // until jamming rebuilds the error.
        setPhase(tag.getInt("Phase"));
        speed = tag.getFloat("Speed");
        target = getVec(tag, "Target");
        route.clear();
        // 10 is the compound tag type id.
        for (Tag t : tag.getList("Route", 10)) route.add(getVec((CompoundTag) t, "P"));
        // An empty list falls back to the target, so cruise always has a waypoint.
        if (route.isEmpty()) route.add(target);
    }

    private static void putVec(CompoundTag t, String k, Vec3 v) {
        // Keys are the prefix plus X, Y or Z, so one tag can hold several vectors.
        t.putDouble(k + "X", v.x);
        t.putDouble(k + "Y", v.y);
        t.putDouble(k + "Z", v.z);
    }

    private static Vec3 getVec(CompoundTag t, String k) {
        // Missing keys read as 0, so an absent vector loads as the origin.
        return new Vec3(t.getDouble(k + "X"), t.getDouble(k + "Y"), t.getDouble(k + "Z"));
    }
}
