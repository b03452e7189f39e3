/*
 * Flies a one-way attack drone on the server and draws it on the client. Each server tick burns
 * fuel, builds up navigation error while GNSS jamming is strong, and steers the shared FixedWing
 * by phase: boost, climb and cruise, dive, or crash. It then sweeps the wing's velocity against
 * blocks and entities and calls impact on a hit. navError is added to every waypoint and to the
 * dive aim, so jamming moves the point where it strikes. Only drones made through launch get a
 * real target and route. Phase is synced to clients, and phase, wing, target and route are saved
 * to NBT.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.defense.client.DClientHooks;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.flight.FixedWing;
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
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One-way attack drone.
 *
 * <p>Boosts off its launch rail, climbs to cruise height above the terrain,
 * follows a route to its target and then dives on its own estimate of the
 * target position. GNSS jamming makes that estimate drift away from the real
 * target.</p>
 */
public class GeranEntity extends DroneEntity {

    /**
     * Phase codes stored in DATA_PHASE; they also index the name array in setPhase, so their order
     * and the range 0–4 must stay.
     */
    public static final int BOOST = 0, CLIMB = 1, CRUISE = 2, DIVE = 3, CRASH = 4;

    /** Cruise speed (blocks/tick). */
    public static final float CRUISE_SPEED = 2.0f;
    public static final float DIVE_SPEED = 2.7f;
    /** Cruise altitude above the local ground. */
    public static final int CRUISE_AGL = 30;
    public static final int RANGE = 3000;
    /**
     * Age in ticks at which boost hands over to the climb.
     */
    public static final int BOOST_TICKS = 34;
    /**
     * Warhead strength passed to Warheads.conventional on detonation.
     */
    public static final float WARHEAD = 5.5f;

    /** Flight time in ticks before the drone falls out of the sky. */
    private static final int FUEL = 2600;
    /**
     * Flight model for every drone of this type; FixedWing.Params defines what each value means.
     */
    private static final FixedWing.Params PARAMS = new FixedWing.Params(
            2.0, 1.0, 3.2, 40, 4, 15, 70, 1.2, 0.04, 1.5);
    private static final double RAIL = 18.0;

    /**
     * Phase is synced so the client can pick particles and isValidAirTarget reads the same value
     * on both sides.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(GeranEntity.class, EntityDataSerializers.INT);

    /**
     * Stays at zero unless launch or loading sets it.
     */
    private Vec3 target = Vec3.ZERO;
    /**
     * Waypoints in order, ending at the target; cruise drops the front one as it is reached.
     */
    private final List<Vec3> route = new ArrayList<>();

    /**
     * Holds heading, speed and velocity; phase methods steer it and tick moves the entity by
     * wing.velocity().
     */
    private final FixedWing wing = new FixedWing(PARAMS);
    /** Error in its own position estimate, built up while jammed. */
    private Vec3 navError = Vec3.ZERO;

    /** Direction the estimate drifts in once satellite navigation is lost. */
    private Vec3 driftDir = Vec3.ZERO;

    /**
     * Client-only counter, advanced 1.7 per client tick.
     */
    public float prop;
    /**
     * Makes droneSound start only once per client instance.
     */
    private boolean soundStarted;

    public GeranEntity(EntityType<? extends GeranEntity> type, Level level) {
        super(type, level);
    }

    /** Creates a drone launched from pos towards facing at an 18° climb. */
    public static GeranEntity launch(ServerLevel level, Vec3 pos, Direction facing,
                                     Vec3 target, @Nullable Entity owner, @Nullable UUID side) {
        GeranEntity g = new GeranEntity(DRegistry.GERAN.get(), level);
        g.setPos(pos);
        g.setOwner(owner);
        g.setSide(side);
        g.target = target;
        // For facing east, dir is (cos18°, sin18°, 0) ≈ (0.951, 0.309, 0); scaled to 0.3 it
        // matches the boost ramp's speed at age 0.
        double el = Math.toRadians(18);
        Vec3 dir = new Vec3(facing.getStepX() * Math.cos(el), Math.sin(el),
                facing.getStepZ() * Math.cos(el));
        g.wing.from(dir.scale(0.3));
        g.setDeltaMovement(dir.scale(0.3));
        // Sets the starting orientation so the drone faces along the rail before its first tick.
        g.attitude();
        // Must run after target is set, because the route is built from it.
        g.planRoute(pos);
        return g;
    }

    /** On long routes adds a sideways-offset waypoint around the middle, then the target. */
    private void planRoute(Vec3 from) {
        route.clear();
        Vec3 d = target.subtract(from);
        double len = Math.sqrt(d.x * d.x + d.z * d.z);
        // Routes of 400 horizontal blocks or less hold only the target. For a 1000-block leg, the
        // extra waypoint lies 450–600 blocks along the leg and up to ±120 blocks to the side.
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
        b.define(DATA_PHASE, BOOST);
    }

    @Override
    protected float maxHealth() {
        return 12.0f;
    }

    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    private void setPhase(int p) {
        // Logs only on the server and only on a real change. The name lookup throws for any p
        // outside 0–4.
        if (p != phase() && !level().isClientSide) {
            AdvancedWar.LOGGER.info("[geran] {} -> {} at {}", id(),
                    (new String[]{"boost", "climb", "cruise", "dive", "crash"})[p],
                    blockPosition().toShortString());
        }
        entityData.set(DATA_PHASE, p);
    }

    private String id() {
        return "#" + getId();
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide) {
            DroneTracker.track(this);
        }
    }

    public Vec3 getTarget() {
        return target;
    }

    @Override
    public float getEvasion() {
        return 0.10f;
    }

    @Override
    public boolean isValidAirTarget() {
        // Drones younger than 20 ticks, or crashing, are not offered as air targets.
        return isAlive() && phase() != CRASH && age > 20;
    }

    // --- movement ---------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        age++;
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // After 2600 ticks the drone is forced into CRASH and spirals down.
        if (age > FUEL && phase() != CRASH) {
            setPhase(CRASH);
        }
        // GNSS jamming while airborne builds up a drift in the position estimate.
        int ph = phase();
        // Jamming is sampled only in the airborne phases, so navError stays frozen during boost
        // and crash.
        float jam = (ph == CLIMB || ph == CRUISE || ph == DIVE)
                ? Jamming.strength(level, position(), side, Jamming.Band.GNSS) : 0;
        if (jam > 0.25f) {
            // The drift direction is picked once, on the first tick jamming exceeds 0.25, and kept
            // afterwards.
            if (driftDir == Vec3.ZERO) {
                double a = random.nextDouble() * Math.PI * 2;
                driftDir = new Vec3(Math.cos(a), 0, Math.sin(a));
                AdvancedWar.LOGGER.info("[geran] {} loses satellite navigation at {}",
                        id(), blockPosition().toShortString());
            }
            // At full jamming (1.0), the error grows about 0.35 blocks per tick along driftDir,
            // plus Gaussian noise with σ 0.1. It reaches the 70-block cap after about 200 ticks.
            navError = navError.add(driftDir.scale(0.35 * jam))
                    .add(random.nextGaussian() * 0.1, 0, random.nextGaussian() * 0.1);
            if (navError.length() > 70) navError = navError.normalize().scale(70);
        }

        switch (phase()) {
            case BOOST -> boost();
            case CLIMB, CRUISE -> cruise();
            case DIVE -> dive();
            // CRASH spirals with even entity ids turning one way and odd ids the other.
            default -> wing.spiral(getId() % 2 == 0 ? 1 : -1);
        }

        Vec3 v = wing.velocity();
        Vec3 from = position();
        Vec3 to = from.add(v);
        // If the next position is in an unloaded chunk, the drone keeps its velocity but neither
        // moves nor collides this tick.
        if (!loadedAt(to)) {
            setDeltaMovement(v);
            return;
        }
        // The entity sweep stops at the block hit, so entities beyond a wall are not struck; other
        // drones are skipped.
        BlockHitResult bhr = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        Vec3 end = bhr.getType() == HitResult.Type.MISS ? to : bhr.getLocation();
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level, this, from, end,
                getBoundingBox().expandTowards(v).inflate(0.8),
                e -> !(e instanceof DroneEntity) && canHitEntity(e));
        // An entity hit wins over a block hit on the same tick.
        if (ehr != null) {
            impact(level, ehr.getLocation(), ehr.getEntity());
            return;
        }
        if (bhr.getType() != HitResult.Type.MISS) {
            impact(level, bhr.getLocation(), null);
            return;
        }
        setPos(to);
        setDeltaMovement(v);
        attitude();

        // A dive ends within 1.8 blocks of the estimated target even without contact, so jamming
        // error moves the blast.
        if (phase() == DIVE && to.distanceTo(target.add(navError)) < 1.8) {
            impact(level, to, null);
        }
    }

    /** Accelerates off the rail, then hands over to the climb. */
    private void boost() {
        // Speed ramps 0.045 per tick from 0.3 and caps at 1.75 from age 33, one tick before boost
        // ends at 34.
        wing.speed = Math.min(CRUISE_SPEED - 0.25, 0.3 + age * 0.045);
        if (age >= BOOST_TICKS) {
            setPhase(CLIMB);
            if (level() instanceof ServerLevel sl) {
                // Smoke is placed 1.5 blocks behind the drone along its velocity.
                Vec3 p = position().subtract(wing.velocity().normalize().scale(1.5));
                sl.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), p.x, p.y, p.z,
                        6, 0.3, 0.3, 0.3, 0.02);
            }
        }
    }

    /** Cruise phase: track the route until its own estimate says it should dive. */
    private void cruise() {
        Vec3 pos = position();
        Vec3 wp = (route.isEmpty() ? target : route.get(0)).add(navError);
        double hd = Math.hypot(wp.x - pos.x, wp.z - pos.z);
        // A waypoint counts as reached within 40 horizontal blocks; the last entry, the target, is
        // never removed.
        if (route.size() > 1 && hd < 40) {
            route.remove(0);
            wp = route.get(0).add(navError);
            hd = Math.hypot(wp.x - pos.x, wp.z - pos.z);
        }
        double toTarget = Math.hypot(target.x + navError.x - pos.x, target.z + navError.z - pos.z);
        // The dive starts inside max(35, height above target + 8 × speed). For example, 30 blocks
        // above the target at speed 2 gives 30 + 16 = 46 blocks. This check also applies during
        // CLIMB.
        if (route.size() <= 1 && toTarget < Math.max(35, pos.y - target.y + wing.speed * 8)) {
            setPhase(DIVE);
            dive();
            return;
        }
        Vec3 h = FixedWing.dirOf(wing.heading);
        double wantHeading = FixedWing.headingOf(new Vec3(wp.x - pos.x, 0, wp.z - pos.z));

        // Holds cruise height over the highest ground along the path ahead.
        if (level() instanceof ServerLevel sl && tickCount % 10 == 0) {
            FlightManager.keepLoaded(sl, pos, h.scale(4));
        }
        int ground = Integer.MIN_VALUE;
        // Samples the ground 0, 12, 28, 50 and 75 blocks ahead along the current heading and keeps
        // the highest.
        for (int k : new int[]{0, 12, 28, 50, 75}) {
            ground = Math.max(ground, groundAt(pos.x + h.x * k, pos.z + h.z * k));
        }
        // If every sample returned Integer.MIN_VALUE, the drone holds its altitude. The target
        // height is capped 8 below the build limit.
        double wantY = ground == Integer.MIN_VALUE ? pos.y
                : Math.min(ground + CRUISE_AGL, level().getMaxBuildHeight() - 8);
        // The climb counts as done once within 6 blocks of the wanted height.
        if (phase() == CLIMB && Math.abs(wantY - pos.y) < 6) setPhase(CRUISE);
        wing.fly(pos.y, wantHeading, wantY, CRUISE_SPEED);
    }

    /** Committed dive at its own estimate of where the target is. */
    private void dive() {
        wing.pursue(position(), target.add(navError), 4.0, DIVE_SPEED);
    }

    /** Copies the wing's heading, pitch and bank onto the entity. */
    private void attitude() {
        // Pitch is negated when copied to the entity rotation.
        setAttitude((float) wing.heading, -wing.pitch(false), (float) wing.bank);
    }

    // --- hit / kill -------------------------------------------------------

    @Override
    protected void shotDown(DamageSource source) {
        // Ensures RaidHooks.downed and the log fire only once per drone.
        if (phase() == CRASH) return;
        setPhase(CRASH);
        RaidHooks.downed(this);
        AdvancedWar.LOGGER.info("[geran] shot down at {} by {}", position(), source.getMsgId());
    }

    private void impact(ServerLevel level, Vec3 at, @Nullable Entity hit) {
        // Any CRASH impact, from being shot down or running out of fuel, leaves a wreck half the
        // time. Otherwise it detonates with the full warhead, but without the struck hook.
        if (phase() == CRASH && random.nextFloat() < 0.5f) {
            // Half of the downed drones come down as a recoverable wreck with a small blast.
            level.explode(this, at.x, at.y, at.z, 2.0f, true, Level.ExplosionInteraction.NONE);
            AdvancedWar.LOGGER.info("[geran] wreck falls at {}", at);
            level.addFreshEntity(new ItemEntity(level, at.x, at.y + 0.5, at.z,
                    new ItemStack(RaidRegistry.GERAN_WRECK.get())));
        } else {
            if (hit != null) {
                // Clearing the hurt cooldown keeps the 30 damage from being ignored after a recent
                // hit.
                hit.invulnerableTime = 0;
                hit.hurt(damageSources().explosion(this, getOwner()), 30.0f);
            }
            if (phase() != CRASH) RaidHooks.struck(this, at);
            Warheads.conventional(level, this, getOwner(), at, WARHEAD);
            if (Config.BLOCK_DAMAGE.get()) setFires(level, at);
            AdvancedWar.LOGGER.info("[geran] detonates at {} (hit {})", at,
                    hit == null ? "-" : hit.getType().toShortString());
        }
        discard();
    }

    private void setFires(ServerLevel level, Vec3 at) {
        // Ten tries at points scattered with σ 5 blocks around the impact. Each lights the top
        // motion-blocking surface if it is air and fire can go there; tries in unloaded chunks are
        // skipped.
        for (int i = 0; i < 10; i++) {
            int x = Mth.floor(at.x + random.nextGaussian() * 5);
            int z = Mth.floor(at.z + random.nextGaussian() * 5);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            BlockPos p = new BlockPos(x, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING, x, z), z);
            if (level.getBlockState(p).isAir() && BaseFireBlock.canBePlacedAt(level, p, Direction.UP)) {
                level.setBlockAndUpdate(p, BaseFireBlock.getState(level, p));
            }
        }
    }

    // --- client -----------------------------------------------------------

    private void clientTick() {
        followServer();
        prop += 1.7f;
        if (!soundStarted) {
            soundStarted = true;
            DClientHooks.droneSound(this);
        }
        // The exhaust point sits 1.8 blocks behind along the look vector and 0.25 up.
        Vec3 look = Vec3.directionFromRotation(getXRot(), getYRot());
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

    // --- persistence ------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Phase", phase());
        wing.save(tag);
        putVec(tag, "Target", target);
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
        // On the server a restored phase other than BOOST is logged as a transition.
        setPhase(tag.getInt("Phase"));
        // Without stored flight state, rebuild it from the current motion or the saved speed.
        if (!this.wing.load(tag)) {
            this.wing.from(getDeltaMovement().lengthSqr() > 1e-6 ? getDeltaMovement()
                    : new Vec3(0, 0, tag.getFloat("Speed")));
        }
        target = getVec(tag, "Target");
        route.clear();
        // 10 is the NBT compound tag type, so each entry is read as a compound.
        for (Tag t : tag.getList("Route", 10)) {
            route.add(getVec((CompoundTag) t, "P"));
        }
        // Guarantees a non-empty route so cruise always has a waypoint.
        if (route.isEmpty()) route.add(target);
    }

    /**
     * Writes three doubles under keys k+"X", k+"Y" and k+"Z".
     */
    private static void putVec(CompoundTag t, String k, Vec3 v) {
        t.putDouble(k + "X", v.x);
        t.putDouble(k + "Y", v.y);
        t.putDouble(k + "Z", v.z);
    }

    /**
     * Missing keys read as 0, so an absent vector loads as the origin.
     */
    private static Vec3 getVec(CompoundTag t, String k) {
        return new Vec3(t.getDouble(k + "X"), t.getDouble(k + "Y"), t.getDouble(k + "Z"));
    }
}
