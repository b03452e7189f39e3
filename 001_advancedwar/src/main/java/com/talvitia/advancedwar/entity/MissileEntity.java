package com.talvitia.advancedwar.entity;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.client.ClientHooksProxy;
import com.talvitia.advancedwar.item.LauncherItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.space.Orbits;
import com.talvitia.advancedwar.space.SatKind;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;
import com.talvitia.advancedwar.world.Warheads;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Missiles, rockets, torpedoes and glide bombs: launch, guidance, staging, warhead release and detonation. */
public class MissileEntity extends Projectile implements AirTarget {
    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_BURNING =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.BOOLEAN);
    /** Set on reentry vehicles (warheads and decoys) released from a bus. */
    private static final EntityDataAccessor<Boolean> DATA_RV =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.BOOLEAN);
    /** Set on submunition elements split off a reentry vehicle. */
    private static final EntityDataAccessor<Boolean> DATA_SUB =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.BOOLEAN);
    public static final double SPACE_SPEED = 60.0;

    private MissileType type = MissileTypes.IGLA;

    @Nullable private Vec3 target; // block/point target
    @Nullable private UUID targetEntityId;
    @Nullable private Entity targetEntity;
    private Vec3 launchPos = Vec3.ZERO;
    private int age;
    private float speed; // blocks/tick
    private int phase; // cruise: 0 climb, 1 cruise, 2 terminal
    private boolean handLaunched;
    private int maxAge = 1200;

    // Bezier control points P0..P3 of the planned flight path.
    private Vec3 startPoint = Vec3.ZERO;
    private Vec3 controlA = Vec3.ZERO;
    private Vec3 controlB = Vec3.ZERO;
    private Vec3 endPoint = Vec3.ZERO;
    private double bezierS;
    private boolean hasBezier;

    private boolean burst; // cluster warhead already opened
    @Nullable private UUID side; // owning side
    private int parentId = -1; // entity id of the body it was released from
    private double bestMiss = Double.MAX_VALUE; // interceptor fuse: closest approach so far
    private boolean decoy; // breaks up instead of detonating
    private byte payload = -1;
    private int asat = -1; // -1 = not an orbital kill vehicle; else satellite id

    @Nullable public Vec3 trailPrev;

    public MissileEntity(EntityType<? extends MissileEntity> type, Level level) {
        super(type, level);
        this.noCulling = true;
    }

    // ---- spawning ----

    public static MissileEntity create(Level level, MissileType type, Vec3 pos, @Nullable Entity owner) {
        MissileEntity m = new MissileEntity(ModRegistry.MISSILE.get(), level);
        m.setMissileType(type);
        m.setPos(pos);
        m.launchPos = pos;
        m.setOwner(owner);
        m.side = owner == null ? null : owner.getUUID();
        // Handheld rounds and interceptors live as long as their range allows; everything else gets a long fixed lifetime.
        m.maxAge = type.isHandheld() || type.category == MissileType.Category.INTERCEPTOR
                ? (int) (type.range / Math.max(1f, type.speed * 0.8f)) + 60 : 6000;
        return m;
    }

    /** Shoulder launch: flies from the eye along the look vector (top attack lofts it). */
    public static MissileEntity fireFromShoulder(Level level, LivingEntity shooter, MissileType type,
                                                 @Nullable Entity lockEntity, @Nullable Vec3 lockPos) {
        Vec3 look = shooter.getLookAngle();
        Vec3 dir = type.guidance == MissileType.Guidance.TOP_ATTACK
                ? look.add(0, 0.6, 0).normalize() : look;
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        // Leaves 1 block ahead of the eye, 0.25 to the side and 0.15 below it.
        Vec3 origin = shooter.getEyePosition().add(look.scale(1.0)).add(side.scale(0.25)).add(0, -0.15, 0);
        MissileEntity m = create(level, type, origin, shooter);
        m.handLaunched = true;
        m.targetEntity = lockEntity;
        m.targetEntityId = lockEntity == null ? null : lockEntity.getUUID();
        m.target = lockPos;
        m.speed = 0.7f;
        m.setDeltaMovement(dir.scale(m.speed));
        m.orientTo(dir);
        return m;
    }

    /** Pad launch: rises vertically out of the pad; ballistic types plan their arc right away. */
    public static MissileEntity launchFromPad(ServerLevel level, MissileType type, Vec3 padTop,
                                              Vec3 targetPos, @Nullable Entity owner) {
        MissileEntity m = create(level, type, padTop, owner);
        m.target = targetPos;
        m.speed = 0.05f; // slow start; throttle ramps quickly
        m.setDeltaMovement(new Vec3(0, m.speed, 0));
        m.orientTo(new Vec3(0, 1, 0));
        if (type.guidance == MissileType.Guidance.BALLISTIC || type.guidance == MissileType.Guidance.ICBM) {
            m.planArc(padTop, targetPos); // vertical rail; apex scales with range
        }
        return m;
    }

    /** Tube/rail launch: muzzle velocity start, optional arc. */
    public static MissileEntity launchFromTube(ServerLevel level, MissileType type, Vec3 muzzle, Vec3 dir,
                                               Vec3 targetPos, @Nullable Entity owner) {
        MissileEntity m = create(level, type, muzzle, owner);
        Vec3 d = dir.normalize();
        m.target = targetPos;
        m.speed = Math.min(type.speed, 1.2f);
        m.setDeltaMovement(d.scale(m.speed));
        m.orientTo(d);
        if (type.guidance == MissileType.Guidance.ROCKET) {
            // Rockets fly their own arc onto the target.
            m.planRocket(muzzle, d, targetPos);
        } else if (type.guidance == MissileType.Guidance.BALLISTIC) {
            m.planArc(muzzle, targetPos, d);
            m.age = 14; // already above the climb
        }
        return m;
    }

    /** Torpedo launch: swims toward the target point. */
    public static MissileEntity launchTorpedo(ServerLevel level, MissileType type, Vec3 muzzle, Vec3 dir,
                                               Vec3 targetPos, @Nullable Entity owner) {
        MissileEntity m = create(level, type, muzzle, owner);
        m.target = targetPos;
        m.speed = 0.4f;
        m.setDeltaMovement(dir.normalize().scale(m.speed));
        m.orientTo(dir);
        m.maxAge = 24000;
        return m;
    }

    /** Glide bomb release: starts at the given velocity with the motor off. */
    public static MissileEntity launchGlide(ServerLevel level, MissileType type, Vec3 pos, Vec3 vel,
                                            Vec3 targetPos, @Nullable Entity owner) {
        MissileEntity m = create(level, type, pos, owner);
        m.target = targetPos;
        m.speed = (float) vel.length();
        m.setDeltaMovement(vel);
        m.orientTo(vel);
        m.entityData.set(DATA_BURNING, false); // silent glide
        m.maxAge = 3600; // 3 min on the glide
        return m;
    }

    /** SAM battery launch: pursuit from the cell, fuses on the victim. */
    public static MissileEntity launchInterceptor(ServerLevel level, MissileType type, Vec3 pos,
                                                  Vec3 dir, Entity victim, @Nullable Entity owner) {
        MissileEntity m = create(level, type, pos, owner);
        m.targetEntity = victim;
        m.targetEntityId = victim.getUUID();
        // Cold-launched types leave the cell faster.
        m.speed = coldLaunch(type) ? 1.5f : 1.2f;
        m.setDeltaMovement(dir.normalize().scale(m.speed));
        m.orientTo(dir);
        return m;
    }

    /** ASAT vehicle: climbs almost vertically until it leaves the top of the world, then reports to Orbits. */
    public static MissileEntity launchAsat(ServerLevel level, MissileType type, Vec3 pos, int targetUid) {
        MissileEntity m = create(level, type, pos, null);
        m.asat = targetUid;
        m.speed = 1.5f;
        m.maxAge = 600;
        m.setDeltaMovement(new Vec3(0, m.speed, 0));
        m.orientTo(new Vec3(0, 1, 0));
        return m;
    }

    /** Types that eject from the cell and fly straight for a few ticks before steering. */
    private static boolean coldLaunch(MissileType t) {
        return t.id.equals("s400") || t.id.equals("s500") || t.id.equals("a235");
    }

    private void planArc(Vec3 from, Vec3 to) { planArc(from, to, new Vec3(0, 1, 0)); }

    /** Cubic Bezier arc from {@code from} to {@code to} that leaves along {@code dir};
     *  the apex height scales with the downrange distance. */
    private void planArc(Vec3 from, Vec3 to, Vec3 dir) {
        double dist = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
        double apex;
        if (type.guidance == MissileType.Guidance.ICBM) {
            // ICBMs always peak at least 900 blocks up. Other types take 35% of range, held
            // between 60 and altitude + 10% of range.
            apex = Math.max(900, dist * 0.35);
        } else {
            apex = Mth.clamp(dist * 0.35, 60, type.altitude + dist * 0.1);
        }
        Vec3 up = new Vec3(0, 1, 0);
        startPoint = from;
        // This places the first control point so its vertical reach is about 1.25 times the apex.
        // A vertical launch puts it 1.25 × apex straight up. Shallower directions push it further
        // out, with dir.y floored at 0.3, so at most about 4.2 × apex along dir. Example: an ICBM
        // flying 2000 blocks gets apex 900 and controlA 1125 above the pad.
        controlA = from.add(dir.scale(apex * 1.25 / Math.max(0.3, dir.y)));
        Vec3 reentry = new Vec3(to.x - from.x, 0, to.z - from.z);
        // This vector points from the target back toward the launch site, at most 200 blocks long
        // (dist 2000 gives 200). It is zero when launch and target are within a block
        // horizontally, so a zero vector is never normalised.
        Vec3 reentryOut = reentry.lengthSqr() > 1 ? reentry.normalize().scale(-Math.min(dist * 0.15, 200)) : Vec3.ZERO;
        controlB = to.add(up.scale(apex * 1.1)).add(reentryOut); // pulled back so warheads come down steeply
        endPoint = to;
        bezierS = 0;
        hasBezier = true;
    }

    /** Rocket arc: a cubic Bezier that leaves along {@code dir}, peaks midway and descends
     *  onto {@code to}; guided rounds come down more steeply. */
    private void planRocket(Vec3 from, Vec3 dir, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double dist = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        double h = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // The horizontal part is floored at 0.05, so a vertical tube gives a slope of at most 20
        // instead of dividing by zero.
        double tan = dir.y / Math.max(0.05, h);
        // c is the apex control point of a quadratic arc. It sits halfway across, raised by half
        // the distance times the launch slope. Example: 300 blocks at 45 degrees gives c 150
        // blocks above the muzzle.
        Vec3 c = from.add(dx / 2, (dist / 2) * tan, dz / 2);
        startPoint = from;
        // The 2/3 factors raise the quadratic to an equal cubic. Unguided rockets therefore trace
        // exactly the parabola through c.
        controlA = from.add(c.subtract(from).scale(2.0 / 3.0));
        // Guided rounds pull the second control point directly over the target, at least 30% of
        // the distance above it. This gives a steeper final dive.
        Vec3 c2 = type.guided ? new Vec3(to.x, Math.max(c.y, to.y + dist * 0.3), to.z) : c;
        controlB = to.add(c2.subtract(to).scale(2.0 / 3.0));
        endPoint = to;
        bezierS = 0;
        hasBezier = true;
    }

    /** Short terminal coast: out of {@code from} along {@code vel}, then down onto {@code to}. */
    private void planTerminal(Vec3 from, Vec3 vel, Vec3 to) {
        startPoint = from;
        controlA = from.add(vel.normalize().scale(from.distanceTo(to) * 0.3));
        controlB = to.add(0, Math.max(30, (from.y - to.y) * 0.3), 0);
        endPoint = to;
        bezierS = 0;
        hasBezier = true;
    }

    // ---- Entity plumbing ----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TYPE, "igla");
        builder.define(DATA_STAGE, 0);
        builder.define(DATA_BURNING, true);
        builder.define(DATA_RV, false);
        builder.define(DATA_SUB, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_TYPE.equals(key)) {
            // The client only learns the type through this synced id. Dimensions depend on the
            // type, so they are refreshed here.
            type = MissileTypes.get(entityData.get(DATA_TYPE));
            refreshDimensions();
        }
    }

    public void setMissileType(MissileType t) {
        this.type = t;
        this.entityData.set(DATA_TYPE, t.id);
        refreshDimensions();
    }

    public MissileType getMissileType() {
        return type;
    }

    public int getDroppedStages() {
        return entityData.get(DATA_STAGE);
    }

    public boolean isBurning() {
        return entityData.get(DATA_BURNING);
    }

    public boolean isReentryVehicle() {
        return entityData.get(DATA_RV);
    }

    public boolean isSubmunition() {
        return entityData.get(DATA_SUB);
    }

    @Override
    @Nullable
    public UUID getSide() {
        return side;
    }

    public void setSide(@Nullable UUID side) {
        this.side = side;
    }

    public void setPayload(int kind) {
        this.payload = (byte) kind;
    }

    public int getPayload() {
        return payload;
    }

    // ---- AirTarget: how other missiles see this ----

    public int getParentId() {
        return parentId;
    }

    @Override
    public float getEvasion() {
        return type.evasion;
    }

    @Override
    public AirDefense.TargetClass getTargetClass() {
        return AirDefense.classify(type);
    }

    @Override
    @Nullable
    public Vec3 getPredictedImpact() {
        // Only ballistic, non-space rounds reveal their aim point.
        return AirDefense.isBallistic(this) && !type.isSpace() ? target : null;
    }

    @Override
    public boolean isValidAirTarget() {
        // Interceptors, handheld rounds and torpedoes are never air targets; the rest count
        // after their first ten ticks, reentry vehicles at once.
        return isAlive() && !isInterceptor()
                && !type.isHandheld() && type.guidance != MissileType.Guidance.TORPEDO
                && (age >= 10 || isReentryVehicle());
    }

    @Override
    public int getParentTrackId() {
        return parentId;
    }

    @Override
    public boolean isDecoy() {
        return decoy;
    }

    @Override
    public void destroyByInterceptor(ServerLevel level) {
        destroyInAir();
    }

    @Nullable
    public Vec3 getTargetPos() {
        return target;
    }

    public boolean isInterceptor() {
        return type.category == MissileType.Category.INTERCEPTOR;
    }

    public int getAge() {
        return age;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Hitbox edge is 1.6 × diameter × renderScale, held between 0.3 and 3. A diameter of 0.5
        // at scale 1 gives 0.8.
        float d = Math.max(0.3f, Math.min(3.0f, type.diameter * type.renderScale * 1.6f));
        return EntityDimensions.fixed(d, d);
    }

    // ---- save/load ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Type", type.id);
        tag.putInt("Age", age);
        tag.putFloat("Speed", speed);
        tag.putInt("Phase", phase);
        tag.putInt("MaxAge", maxAge);
        tag.putInt("Stage", getDroppedStages());
        tag.putBoolean("Rv", isReentryVehicle());
        tag.putBoolean("Sub", isSubmunition());
        if (side != null) tag.putUUID("Side", side);
        tag.putBoolean("Burst", burst);
        if (decoy) tag.putBoolean("Decoy", true);
        if (payload >= 0) tag.putByte("Payload", payload);
        if (asat >= 0) tag.putInt("Asat", asat);
        tag.putBoolean("Hand", handLaunched);
        putVec(tag, "Launch", launchPos);
        if (target != null) putVec(tag, "Target", target);
        if (targetEntityId != null) tag.putUUID("TargetEntity", targetEntityId);
        if (hasBezier) {
            putVec(tag, "P0", startPoint);
            putVec(tag, "P1", controlA);
            putVec(tag, "P2", controlB);
            putVec(tag, "P3", endPoint);
            tag.putDouble("S", bezierS);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setMissileType(MissileTypes.get(tag.getString("Type")));
        age = tag.getInt("Age");
        speed = tag.getFloat("Speed");
        phase = tag.getInt("Phase");
        // Tags without MaxAge get the generic 6000-tick lifetime.
        maxAge = tag.contains("MaxAge") ? tag.getInt("MaxAge") : 6000;
        entityData.set(DATA_STAGE, tag.getInt("Stage"));
        entityData.set(DATA_RV, tag.getBoolean("Rv"));
        entityData.set(DATA_SUB, tag.getBoolean("Sub"));
        side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
        burst = tag.getBoolean("Burst");
        decoy = tag.getBoolean("Decoy");
        // -1 means no payload, and the key is only written for values of 0 or more.
        payload = tag.contains("Payload") ? tag.getByte("Payload") : (byte) -1;
        asat = tag.contains("Asat") ? tag.getInt("Asat") : -1;
        handLaunched = tag.getBoolean("Hand");
        launchPos = getVec(tag, "Launch");
        // putVec writes X/Y/Z-suffixed keys, so presence is tested on the X key.
        target = tag.contains("TargetX") ? getVec(tag, "Target") : null;
        targetEntityId = tag.hasUUID("TargetEntity") ? tag.getUUID("TargetEntity") : null;
        hasBezier = tag.contains("P0X");
        if (hasBezier) {
            startPoint = getVec(tag, "P0");
            controlA = getVec(tag, "P1");
            controlB = getVec(tag, "P2");
            endPoint = getVec(tag, "P3");
            bezierS = tag.getDouble("S");
        }
    }

    private static void putVec(CompoundTag t, String k, Vec3 v) {
        t.putDouble(k + "X", v.x);
        t.putDouble(k + "Y", v.y);
        t.putDouble(k + "Z", v.z);
    }

    private static Vec3 getVec(CompoundTag t, String k) {
        return new Vec3(t.getDouble(k + "X"), t.getDouble(k + "Y"), t.getDouble(k + "Z"));
    }

    // ---- vanilla protocol hooks ----

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Snaps to the server position at once instead of interpolating over steps. This keeps
        // fast rounds from trailing behind on the client.
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        return dist < 1024 * 1024; // visible out to 1024 blocks
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel sl && longFlight()) {
            FlightManager.keepLoaded(sl, position(), getDeltaMovement());
            FlightManager.track(this);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isOnFire() {
        return false; // rocket flame is our own particle trail, not a fire texture over the model
    }

    // ---- tick ----

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        age++;

        // Runs once, on the second server tick. Rounds spawned with age 200 skip it.
        if (age == 2) liftOff(level);

        // Handheld rounds and interceptors only make a small blast when they expire. Everything
        // else sets off its warhead where it is.
        if (age > maxAge) {
            if (type.isHandheld() || isInterceptor()) {
                selfDestruct();
            } else {
                detonate(position(), getDeltaMovement(), null);
            }
            return;
        }

        // Resolved before guidance so a target reloaded since the last tick is seen this tick.
        resolveTargetEntity(level);

        Vec3 vel = switch (type.guidance) {
            case IR_HOMING -> guidePursuit();
            case INTERCEPTOR -> guideInterceptor(level);
            case SACLOS -> guideBeamRider();
            case TOP_ATTACK -> guideTopAttack();
            case OVERFLY -> guideStraight();
            case CRUISE -> guideCruise(level);
            case BALLISTIC, ICBM -> guideArc(level);
            case ROCKET -> guideRocket();
            case TORPEDO -> guideTorpedo(level);
            case GLIDE -> guideGlide(level);
        };
        // Guidance may remove the round: airburst, warhead release, cluster burst, orbit or space
        // hand-off, or self-destruct. Nothing after that point may move or re-add it.
        if (isRemoved()) return; // airburst/broke up mid-guidance

        setDeltaMovement(vel);
        Vec3 from = position();
        Vec3 to = from.add(vel);

        // Don't move into an unloaded chunk: have FlightManager load ahead and wait.
        if (!level.hasChunkAt(BlockPos.containing(to))) {
            FlightManager.keepLoaded(level, from, vel);
            return;
        }
        // No hit test for the first two ticks, so the round clears its launcher or pad.
        if (age > 2) {
            HitResult hit = findHit(level, from, to);
            if (hit != null) {
                Vec3 at = hit.getLocation();
                setPos(at);
                if (hit instanceof EntityHitResult ehr && ehr.getEntity() instanceof AirTarget at2 && isInterceptor()) {
                    interceptHit(at2, 1f);
                } else {
                    detonate(at, vel, hit instanceof EntityHitResult ehr2 ? ehr2.getEntity() : null);
                }
                return;
            }
        }
        setPos(to);
        orientTo(vel);

        if (type.guidance == MissileType.Guidance.OVERFLY) checkOverfly(level);
        if (type.guidance == MissileType.Guidance.INTERCEPTOR) checkInterceptFuse(level); // may fuse-kill
        if (type.guidance == MissileType.Guidance.IR_HOMING) checkProximity(); // proximity fuse
        if (isRemoved()) return;
        checkStages();
        if (longFlight()) FlightManager.keepLoaded(level, position(), vel);

        if (age % 4 == 0 && isBurning() && !type.isHandheld()) {
            level.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 1, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /** Reports the lift-off of a freshly launched ballistic or ICBM round to Orbits. */
    private void liftOff(ServerLevel level) {
        if (isReentryVehicle() || isSubmunition() || decoy || asat >= 0) return;
        if (type.guidance == MissileType.Guidance.BALLISTIC || type.guidance == MissileType.Guidance.ICBM) {
            Orbits.liftOff(level, this);
        }
    }

    /** Rounds that fly far enough to need chunks kept loaded ahead of them. */
    private boolean longFlight() {
        return type.isPadLaunched() || isInterceptor() || type.isRocket()
                || type.guidance == MissileType.Guidance.TORPEDO || type.isBomb();
    }

    private void clientTick() {
        age++;
        ClientHooksProxy.missileTick(this);
    }

    private void resolveTargetEntity(ServerLevel level) {
        if (targetEntityId != null && (targetEntity == null || targetEntity.isRemoved())) {
            targetEntity = level.getEntity(targetEntityId);
            // An id that no longer resolves is cleared, so the lock is lost for good.
            if (targetEntity == null) targetEntityId = null;
        }
    }

    // ---- motion helpers ----

    /** Points yaw and pitch along {@code dir}. */
    public void orientTo(Vec3 dir) {
        // A near-zero direction leaves the orientation unchanged.
        if (dir.lengthSqr() < 1e-8) return;
        double h = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Yaw is atan2(x, z). heading() inverts this convention, so the two must change together.
        float yaw = (float) Math.toDegrees(Math.atan2(dir.x, dir.z));
        float pitch = (float) Math.toDegrees(Math.atan2(dir.y, h));
        setYRot(yaw);
        setXRot(pitch);
    }

    public Vec3 heading() {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    private void throttle() {
        if (type.isHandheld() || isInterceptor()) {
            // Boost while the motor burns, then coast and slowly lose speed.
            if (age < 4) {
                speed = Math.max(speed, 0.7f);
            } else if (age < type.burnTicks) {
                // While the motor burns, speed grows by 12% of top speed per tick.
                speed = Math.min(type.speed, speed + type.speed * 0.12f);
            } else {
                // After burnout the round loses 1.5% per tick but never drops below 45% of top
                // speed.
                speed = Math.max(type.speed * 0.45f, speed * 0.985f);
                entityData.set(DATA_BURNING, false);
            }
        } else {
            // Pad and tube rounds follow a fixed quadratic ramp capped at type.speed. Age 10 gives
            // 0.31 and age 50 gives 2.55 blocks per tick.
            speed = Math.min(type.speed, 0.05f + 0.02f * age + 0.0006f * age * age);
        }
    }

    /** Turn the velocity toward {@code desired} by at most {@code turnDeg}. */
    private Vec3 steer(Vec3 desired, float turnDeg) {
        // A near-zero velocity has no usable direction, so the rotation-derived heading stands in
        // for it.
        Vec3 cur = getDeltaMovement().lengthSqr() < 1e-6 ? heading() : getDeltaMovement().normalize();
        Vec3 want = desired.lengthSqr() < 1e-8 ? cur : desired.normalize();
        double dot = Mth.clamp(cur.dot(want), -1, 1);
        double ang = Math.acos(dot);
        double max = Math.toRadians(turnDeg);
        Vec3 dir;
        // This is a spherical interpolation. Within the turn limit the desired direction is taken
        // as is. Otherwise it turns by exactly turnDeg: a 90 degree error with a 10 degree limit
        // gives t = 1/9. With turnDeg 0 the current heading is kept and only the speed is
        // reapplied.
        if (ang <= max || ang < 1e-4) {
            dir = want;
        } else {
            double t = max / ang;
            double sa = Math.sin(ang);
            // Near a 180 degree reversal sin(ang) is almost zero and the slerp weights would blow
            // up. A plain linear blend is used instead.
            if (sa < 1e-4) {
                dir = cur.add(want.subtract(cur).scale(t)).normalize();
            } else {
                dir = cur.scale(Math.sin((1 - t) * ang) / sa)
                        .add(want.scale(Math.sin(t * ang) / sa)).normalize();
            }
        }
        return dir.scale(speed);
    }

    // ---- guidance modes ----

    /** Kill vehicle: climbs steeply and hands over to Orbits once well above the world. */
    private Vec3 guideAsat(ServerLevel level) {
        // Hands over 220 blocks above the build limit. The discard is caught right after guidance.
        if (getY() > level.getMaxBuildHeight() + 220) {
            Orbits.asatArrives(level, asat, side, position());
            discard();
            return Vec3.ZERO;
        }
        if (age < 8) return steer(getDeltaMovement(), 0);
        // After 8 straight ticks it steers toward a slightly tilted vertical at a quarter of its
        // turn rate.
        return steer(new Vec3(0.15, 1, 0.08), type.turnRate * 0.25f);
    }

    private Vec3 guideStraight() {
        throttle();
        return steer(getDeltaMovement(), 0);
    }

    private Vec3 guidePursuit() {
        throttle();
        // Interceptors leave the rail straight before they start steering.
        if (isInterceptor() && age < 6) return steer(getDeltaMovement(), 0);
        if (targetEntity != null && targetEntity.isAlive()) {
            Vec3 tp = targetEntity.getBoundingBox().getCenter();
            double dist = tp.distanceTo(position());
            Vec3 tv = targetEntity.getDeltaMovement();
            // Other missiles: use their actual last-tick displacement.
            if (targetEntity instanceof MissileEntity) {
                tv = targetEntity.position().subtract(targetEntity.xo, targetEntity.yo, targetEntity.zo);
            }
            // Time to target uses a speed floor of 0.5, and the lead is capped at 40 ticks. At 100
            // blocks and speed 2 the estimate would be 50 ticks, so 40 is used.
            double tti = dist / Math.max(0.5, speed);
            Vec3 lead = tp.add(tv.scale(Math.min(tti, 40)));
            // Turn rate drops to 60% once the motor has burnt out.
            float turn = type.turnRate * (age < type.burnTicks ? 1f : 0.6f);
            return steer(lead.subtract(position()), turn);
        }
        return steer(getDeltaMovement(), 0);
    }

    /** Interceptor guidance: solves for the intercept time against the target's own velocity
     *  and leads the aim accordingly. */
    private Vec3 guideInterceptor(ServerLevel level) {
        throttle();
        // Throttle has already run for this tick before the kill vehicle takes over.
        if (asat >= 0) return guideAsat(level);
        // Cold-launched types fly straight for 8 ticks, others for 2.
        int eject = coldLaunch(type) ? 8 : 2;
        if (age < eject) return steer(getDeltaMovement(), 0);
        if (targetEntity != null && targetEntity.isAlive()) {
            Vec3 pos = position();
            Vec3 tp = targetEntity.getBoundingBox().getCenter();
            Vec3 tv = targetEntity.getDeltaMovement();
            Vec3 r = tp.subtract(pos);
            double s = Math.max(speed, type.speed * 0.6);
            // Solve |r + tv·t| = s·t for the earliest positive t.
            double a = tv.lengthSqr() - s * s;
            double b = 2 * r.dot(tv);
            double cc = r.lengthSqr();
            double t = -1;
            // When the target is about as fast as the interceptor, a is near zero and the equation
            // is linear: t = -c/b. That is positive only while the two are closing (b < 0).
            if (Math.abs(a) < 1e-6) {
                if (Math.abs(b) > 1e-6) t = -cc / b;
            } else {
                double disc = b * b - 4 * a * cc;
                if (disc >= 0) {
                    double sq = Math.sqrt(disc);
                    for (double cand : new double[]{(-b - sq) / (2 * a), (-b + sq) / (2 * a)}) {
                        if (cand > 0 && (t < 0 || cand < t)) t = cand;
                    }
                }
            }
            // With no positive root (out of reach), t stays -1 and the aim falls back to the
            // target's current centre. The lead is capped at 60 ticks of target motion.
            Vec3 aim = t > 0 ? tp.add(tv.scale(Math.min(t, 60))) : tp;
            double dist = r.length();
            // Targets close to the ground: aim a little higher while still far away.
            if (AirDefense.heightAboveGround(level, tp) < 25 && dist > 30) {
                // Raises the aim for low targets, up to 14 blocks. At 60 blocks out the offset is
                // 6; from 100 blocks on it is 14.
                aim = aim.add(0, Math.min(14, (dist - 30) * 0.2), 0);
            }
            Vec3 desired = aim.subtract(position());
            // Still far off and about to skim the ground: don't keep descending.
            if (dist > 20 && AirDefense.heightAboveGround(level, position().add(getDeltaMovement().scale(3))) < 4
                    && desired.y < 0) {
                double hl = Math.sqrt(desired.x * desired.x + desired.z * desired.z);
                // Replaces the descent with a 1 in 4 climb over the same horizontal heading.
                desired = new Vec3(desired.x, hl * 0.25, desired.z);
            }
            float turn = type.turnRate * (age < type.burnTicks ? 1f : 0.6f);
            return steer(desired, turn);
        }
        // Lost the lock and still flying: self-destruct rather than cruise off forever.
        if (age > eject + 4) selfDestruct();
        return steer(getDeltaMovement(), 0);
    }

    private Vec3 guideBeamRider() {
        throttle();
        // Steers along the owner's look ray while they hold the launcher and stay in range.
        Entity o = getOwner();
        if (o instanceof Player p && p.isAlive() && holdsOwnLauncher(p) && p.distanceTo(this) < type.range) {
            Vec3 eye = p.getEyePosition();
            double along = position().subtract(eye).dot(p.getLookAngle());
            // Aims 10 blocks further down the look ray than the missile's own projection on it,
            // never closer than 4 blocks to the eye.
            Vec3 aim = eye.add(p.getLookAngle().scale(Math.max(4, along + 10)));
            return steer(aim.subtract(position()), type.turnRate);
        }
        return steer(getDeltaMovement(), 0);
    }

    private boolean holdsOwnLauncher(Player p) {
        return p.getMainHandItem().getItem() instanceof LauncherItem l && l.type == type
                || p.getOffhandItem().getItem() instanceof LauncherItem l2 && l2.type == type;
    }

    private Vec3 guideTopAttack() {
        throttle();
        Vec3 tp = targetEntity != null && targetEntity.isAlive() ? targetEntity.getBoundingBox().getCenter() : target;
        if (tp == null || age < 5) return steer(getDeltaMovement(), 0);
        Vec3 pos = position();
        double hd = Math.sqrt((tp.x - pos.x) * (tp.x - pos.x) + (tp.z - pos.z) * (tp.z - pos.z));
        // Climb above target, then dive
        double cruiseY = Math.max(launchPos.y, tp.y) + Math.min(type.altitude, hd * 0.5 + 6);
        // Once the dive starts, phase stays 1 and the round never climbs again.
        if (phase == 0 && hd > type.altitude * 0.8) {
            Vec3 horiz = new Vec3(tp.x - pos.x, 0, tp.z - pos.z).normalize();
            double climb = Mth.clamp((cruiseY - pos.y) / 12.0, -0.5, 1.4);
            return steer(horiz.add(0, climb, 0), type.turnRate);
        }
        phase = 1;
        return steer(tp.subtract(pos), type.turnRate * 1.5f); // terminal dive
    }

    // Cruise: climb out, follow the terrain at cruise altitude, then dive on the target.
    private Vec3 guideCruise(ServerLevel level) {
        throttle();
        if (target == null) return steer(getDeltaMovement(), 0);
        Vec3 pos = position();
        if (phase == 0) {
            // The climb-out ends 16 blocks above the launch point, or at age 60 at the latest.
            if (pos.y - launchPos.y < 16 && age < 60) return steer(new Vec3(0, 1, 0), type.turnRate);
            phase = 1;
        }
        double hd = Math.sqrt((target.x - pos.x) * (target.x - pos.x) + (target.z - pos.z) * (target.z - pos.z));
        // Switch to the terminal dive once close enough.
        if (phase == 1 && hd < Math.max(45, type.altitude * 2.5 + speed * 6)) phase = 2;
        if (phase == 2) return steer(target.subtract(pos), type.turnRate * 2.2f); // dive onto the target
        Vec3 horiz = new Vec3(target.x - pos.x, 0, target.z - pos.z).normalize();
        double ground = Double.NEGATIVE_INFINITY;
        boolean known = false;
        // Seven samples spaced max(6, 4 × speed) apart. At speed 3 that looks 72 blocks ahead and
        // keeps the highest ground.
        for (int i = 0; i <= 6; i++) {
            Vec3 p = pos.add(horiz.scale(i * Math.max(6f, speed * 4f)));
            int x = Mth.floor(p.x), z = Mth.floor(p.z);
            if (level.hasChunk(x >> 4, z >> 4)) {
                ground = Math.max(ground, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                known = true;
            }
        }
        // With no loaded chunk ahead the round holds its current height.
        double wantY = known ? ground + type.altitude : pos.y;
        double climb = Mth.clamp((wantY - pos.y) / 15.0, -0.35, 0.8);
        return steer(horiz.add(0, climb, 0), type.turnRate);
    }

    /** Ballistic: follows the planned Bezier arc, stepping about {@code v} blocks per tick. */
    private Vec3 guideArc(ServerLevel level) {
        throttle();
        if (!hasBezier) {
            if (target == null) return steer(getDeltaMovement(), 0);
            planArc(position(), target);
        }
        // Reentry vehicles fly at least 8 blocks per tick.
        float v = isReentryVehicle() ? Math.max(type.terminalSpeed, 8f) : speed;
        // Reentry vehicles slow down inside the world's height range; decoys more so.
        if (isReentryVehicle() && getY() < level.getMaxBuildHeight()) v *= decoy ? 0.55f : 0.8f;
        // Decoys break up low over the ground.
        if (decoy && AirDefense.heightAboveGround(level, position()) < 70) {
            breakUp(level);
            return Vec3.ZERO;
        }
        Vec3 d = bezierD(bezierS);
        // Converts blocks per tick into a step of the curve parameter, because |B'(s)| is blocks
        // per unit of s. Example: |B'| = 4000 and v = 8 give a step of 0.002.
        double step = v / Math.max(1e-3, d.length());
        double ns = Math.min(1.0, bezierS + step);
        Vec3 next = bezier(ns);
        Vec3 vel = next.subtract(position());
        bezierS = ns;
        if (type.guidance == MissileType.Guidance.ICBM && !isReentryVehicle()) {
            // The space hand-off is only checked on the first half of the parameter range and the
            // warhead release only on the second. This check runs first, so a bus above the
            // hand-off height never releases.
            if (getY() > level.getMaxBuildHeight() + 180 && bezierS < 0.5) {
                // High above the world: space launchers reach orbit, others go to FlightManager's space leg.
                if (type.isSpace()) reachOrbit(level);
                else FlightManager.get(level).goToSpace(level, this);
                return vel;
            }
            // Release warheads on the descent, below the space hand-off height.
            if (!type.isSpace() && bezierS > 0.5 && getY() < level.getMaxBuildHeight() + 260) {
                releaseWarheads(level, vel);
                return vel;
            }
        }
        // Reentry vehicles carrying submunitions split up near the target.
        if (isReentryVehicle() && !isSubmunition() && !decoy && type.submunitions > 0 && target != null
                && (getY() - target.y < 160 || bezierS > 0.8)) {
            splitIntoElements(level, vel);
            return vel;
        }
        // Cluster warheads open within 55 blocks of the target.
        if (type.warhead == MissileType.Warhead.CLUSTER && !burst && bezierS > 0.6 && target != null
                && position().distanceTo(target) < 55) {
            burstCluster(level, vel);
            return vel;
        }
        // Past s = 1 the round keeps flying along the end tangent until it hits something or
        // maxAge runs out.
        if (bezierS >= 1.0) {
            // Arc exhausted: keep going along the final tangent.
            Vec3 dir = bezierD(1).normalize().scale(v);
            return dir;
        }
        return vel;
    }

    /** Space launcher in orbit: deploys its satellite payload, if any. */
    private void reachOrbit(ServerLevel level) {
        if (payload >= 0 && side != null) {
            Orbits.get(level).launch(level, SatKind.byIndex(payload), side);
        } else {
            AdvancedWar.LOGGER.info("[space] {} reached orbit with nothing on it", type.id);
        }
        discard();
    }

    /** Rocket: rides its planned arc, speeding up while the motor burns and easing to a
     *  slope-dependent speed afterwards. */
    private Vec3 guideRocket() {
        if (!hasBezier) {
            if (target == null) return steer(getDeltaMovement(), 0);
            planRocket(position(), heading(), target);
        }
        Vec3 tangent = bezierD(bezierS);
        double tl = Math.max(1e-3, tangent.length());
        if (age < type.burnTicks) {
            // Speed starts from the 1.2 tube exit and reaches top speed in about half the burn.
            // Top speed 3.2 with burnTicks 20 adds 0.2 per tick, 10 ticks.
            speed = Math.min(type.speed, speed + (type.speed - 1.2f) / Math.max(4, type.burnTicks * 0.5f));
        } else {
            if (isBurning()) entityData.set(DATA_BURNING, false);
            // After burnout speed eases 10% per tick toward 62% of top speed on level flight and
            // 100% straight up or down.
            float want = type.speed * (0.62f + 0.38f * (float) Math.abs(tangent.y / tl));
            speed += (want - speed) * 0.1f;
        }
        if (bezierS >= 1.0) return bezierD(1).normalize().scale(speed);
        // Same parameter stepping as the ballistic arc: speed divided by |B'(s)|.
        double ns = Math.min(1, bezierS + speed / tl);
        Vec3 vel = bezier(ns).subtract(position());
        bezierS = ns;
        return vel;
    }

    private Vec3 navError = Vec3.ZERO;
    private Vec3 driftDir = Vec3.ZERO;
    private static final double GLIDE_RATIO = 6.0;

    /** Glide bomb: descends on a fixed glide slope toward the target and dives steeply at the end.
     *  Strong GNSS jamming adds a growing navigation error in a random direction. */
    private Vec3 guideGlide(ServerLevel level) {
        Vec3 v = getDeltaMovement();
        if (target != null && age >= 16) {
            float jam = Jamming.strength(level, position(), side, Jamming.Band.GNSS);
            if (jam > 0.25f) {
                // The drift direction is picked once, on the first strongly jammed tick, and kept
                // after that. Until then the field still holds the Vec3.ZERO constant itself.
                if (driftDir == Vec3.ZERO) {
                    double a = random.nextDouble() * Math.PI * 2;
                    driftDir = new Vec3(Math.cos(a), 0, Math.sin(a));
                    AdvancedWar.LOGGER.info("[flight] {} loses satellite navigation at {}", type.id,
                            blockPosition().toShortString());
                }
                // The error grows by 0.3 × jam per tick up to 60 blocks. At jam 0.5 that takes 400
                // ticks.
                navError = navError.add(driftDir.scale(0.3 * jam));
                if (navError.length() > 60) navError = navError.normalize().scale(60);
            }
            Vec3 to = target.add(navError).subtract(position());
            double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
            double hs = type.speed;
            double need = to.y / Math.max(1, horiz);
            // The round dives within 35 blocks horizontally, or when the target needs a steeper
            // slope than -0.6. Otherwise it holds the 1 in 6 glide slope.
            boolean dive = horiz < 35 || need < -0.6;
            double slope = dive ? need : -1.0 / GLIDE_RATIO;
            Vec3 dirH = horiz < 0.001 ? Vec3.ZERO : new Vec3(to.x / horiz, 0, to.z / horiz);
            Vec3 want = new Vec3(dirH.x * hs, slope * hs, dirH.z * hs);
            // Speed is capped at 4.5 blocks per tick. Dives get three times the turn rate.
            speed = (float) Math.min(4.5, want.length());
            return steer(want, dive ? type.turnRate * 3f : type.turnRate);
        }
        // Early in the drop or without a target: fall with light drag.
        return v.scale(0.99).add(0, -0.06, 0);
    }

    /** Torpedo: runs toward the target point, holding a few blocks above the sea floor ahead. */
    private Vec3 guideTorpedo(ServerLevel level) {
        speed = Math.min(type.speed, speed + 0.05f);
        if (target == null) return steer(getDeltaMovement(), 0);
        Vec3 pos = position();
        double hd = Math.hypot(target.x - pos.x, target.z - pos.z);
        // Detonates within 8 blocks horizontally, but only after 20 ticks.
        if (hd < 8 && age > 20) {
            detonate(pos, getDeltaMovement(), null);
            return Vec3.ZERO;
        }
        Vec3 horiz = new Vec3(target.x - pos.x, 0, target.z - pos.z).normalize();
        double floorMax = Double.NEGATIVE_INFINITY;
        for (int k = 1; k <= 6; k++) {
            Vec3 probe = pos.add(horiz.scale(k * 5));
            int x = Mth.floor(probe.x), z = Mth.floor(probe.z);
            if (level.hasChunk(x >> 4, z >> 4)) {
                floorMax = Math.max(floorMax, level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z));
            }
        }
        double wantY = pos.y;
        if (floorMax > Double.NEGATIVE_INFINITY) {
            // Example: floor at 40 and sea level 63 give a depth of 46. Over a shallow floor at 60
            // it runs at 62.5, 2.5 above the floor, even above sea level - 6.
            wantY = Math.max(floorMax + 2.5, Math.min(level.getSeaLevel() - 6, floorMax + 6));
            // Floor rising ahead: slow down.
            if (floorMax > pos.y - 2) speed = Math.max(0.8f, speed * 0.85f);
        }
        double climb = Mth.clamp((wantY - pos.y) / 5.0, -0.3, 0.9);
        if (age % 3 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE, pos.x, pos.y, pos.z, 4, 0.4, 0.4, 0.4, 0.05);
        }
        return steer(horiz.add(0, climb, 0), type.turnRate);
    }

    private Vec3 bezier(double s) {
        double u = 1 - s;
        return startPoint.scale(u * u * u).add(controlA.scale(3 * u * u * s)).add(controlB.scale(3 * u * s * s))
                .add(endPoint.scale(s * s * s));
    }

    private Vec3 bezierD(double s) {
        double u = 1 - s;
        return controlA.subtract(startPoint).scale(3 * u * u).add(controlB.subtract(controlA).scale(6 * u * s))
                .add(endPoint.subtract(controlB).scale(3 * s * s));
    }

    /** Arc parameter on the descending half where the path drops to height {@code y} (bisection). */
    public double findReentryS(double y) {
        double lo = 0.5, hi = 1.0;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (bezier(mid).y > y) lo = mid; else hi = mid;
        }
        return lo;
    }

    /** Arc distance travelled along the bezier between two parameters. */
    public double arcLength(double s0, double s1) {
        // Sums a 64-segment polyline, which slightly undershoots the true curve length.
        double len = 0;
        Vec3 prev = bezier(s0);
        for (int i = 1; i <= 64; i++) {
            Vec3 p = bezier(s0 + (s1 - s0) * i / 64);
            len += p.distanceTo(prev);
            prev = p;
        }
        return len;
    }

    public Vec3 pointAt(double s) {
        return bezier(s);
    }

    public double getBezierS() {
        return bezierS;
    }

    public Vec3 directionAt(double s) {
        return bezierD(s).normalize();
    }

    /** Puts the round back on its arc at parameter {@code s}, coasting on its last stage. */
    public void resumeAt(double s) {
        bezierS = s;
        speed = type.speed;
        Vec3 pos = bezier(s);
        setPos(pos);
        Vec3 dir = bezierD(s).normalize();
        setDeltaMovement(dir.scale(speed));
        orientTo(dir);
        // Puts the round on its last stage with the motor off.
        entityData.set(DATA_STAGE, Math.max(0, type.stages - 1));
        entityData.set(DATA_BURNING, false);
    }

    /** Post-boost release: spawns the reentry vehicles spread around the target, plus decoys,
     *  each on its own terminal arc, then removes the bus. */
    private void releaseWarheads(ServerLevel level, Vec3 vel) {
        int n = Math.max(1, type.mirv);
        AdvancedWar.LOGGER.info("[flight] {} releases {} warheads at {}", type.id, n, position());
        Vec3 center = target != null ? target : position().add(vel.scale(50));
        // Submunition carriers spread 28 blocks, a single warhead 0, otherwise 30 + 10n (3
        // warheads give 60). Each point lands at 60 to 100% of that radius. Points are evenly
        // spaced in angle, with up to 0.5 rad of jitter.
        double spread = type.submunitions > 0 ? 28 : (n == 1 ? 0 : 30 + 10 * n);
        for (int i = 0; i < n; i++) {
            Vec3 aim = center;
            if (n > 1) {
                double a = Math.PI * 2 * i / n + random.nextDouble() * 0.5;
                double r = spread * (0.6 + random.nextDouble() * 0.4);
                aim = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                int gx = Mth.floor(aim.x), gz = Mth.floor(aim.z);
                if (level.hasChunk(gx >> 4, gz >> 4)) {
                    // Aim points snap to ground height only where the chunk is loaded.
                    aim = new Vec3(aim.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz), aim.z);
                }
            }
            MissileEntity rv = create(level, type, position().add(random.nextGaussian(), random.nextGaussian(),
                    random.nextGaussian()), getOwner());
            rv.side = side;
            rv.parentId = getId();
            rv.entityData.set(DATA_RV, true);
            rv.entityData.set(DATA_BURNING, false);
            rv.entityData.set(DATA_STAGE, type.stages); // all stages spent
            rv.speed = type.terminalSpeed;
            rv.target = aim;
            rv.planTerminal(rv.position(), vel, aim);
            rv.setDeltaMovement(vel);
            rv.orientTo(vel);
            rv.age = 200; // past the launch-age checks
            level.addFreshEntity(rv);
        }
        // Decoys: fly like reentry vehicles toward scattered aim points.
        int decoys = n * type.decoys;
        for (int i = 0; i < decoys; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 20 + random.nextDouble() * (spread + 30);
            Vec3 aim = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            MissileEntity d = create(level, type, position().add(random.nextGaussian() * 2,
                    random.nextGaussian() * 2, random.nextGaussian() * 2), getOwner());
            d.side = side;
            d.parentId = getId();
            d.decoy = true;
            d.entityData.set(DATA_RV, true); // looks like a reentry vehicle
            d.entityData.set(DATA_BURNING, false);
            d.entityData.set(DATA_STAGE, type.stages);
            d.speed = type.terminalSpeed;
            d.target = aim;
            d.planTerminal(d.position(), vel, aim);
            d.setDeltaMovement(vel);
            d.orientTo(vel);
            d.age = 200; // past the launch-age checks
            level.addFreshEntity(d);
        }
        if (decoys > 0) AdvancedWar.LOGGER.info("[flight] {} releases {} decoys", type.id, decoys);
        if (n > 1) {
            level.playSound(null, getX(), getY(), getZ(),
                    ModRegistry.SND_LAUNCH_SMALL.get(), SoundSource.HOSTILE, 8, 0.6f);
        }
        // Reentry sound high above the aim point.
        Vec3 c = target != null ? target : position();
        level.playSound(null, c.x, c.y + 60, c.z,
                ModRegistry.SND_REENTRY.get(), SoundSource.HOSTILE, 30, 1f);
        // The bus is removed after release, and guidance returns before moving it.
        discard();
    }

    /** Reentry vehicle splits into its submunition elements, each aimed a few blocks around the target. */
    private void splitIntoElements(ServerLevel level, Vec3 vel) {
        int n = type.submunitions;
        AdvancedWar.LOGGER.info("[flight] {} block splits into {} elements at {}", type.id, n, position());
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n + random.nextDouble() * 0.6;
            // Elements land 3 to 9 blocks around the target.
            double r = 3 + random.nextDouble() * 6;
            Vec3 aim = target.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            int gx = Mth.floor(aim.x), gz = Mth.floor(aim.z);
            if (level.hasChunk(gx >> 4, gz >> 4)) {
                aim = new Vec3(aim.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz), aim.z);
            }
            MissileEntity e = create(level, type, position().add(random.nextGaussian() * 0.6,
                    random.nextGaussian() * 0.6, random.nextGaussian() * 0.6), getOwner());
            e.side = side;
            e.parentId = getId();
            e.entityData.set(DATA_RV, true);
            e.entityData.set(DATA_SUB, true);
            e.entityData.set(DATA_BURNING, false);
            e.entityData.set(DATA_STAGE, type.stages);
            e.target = aim;
            e.speed = type.terminalSpeed;
            e.planTerminal(e.position(), vel, aim);
            e.setDeltaMovement(vel);
            e.orientTo(vel);
            e.age = 200; // past the launch-age checks
            level.addFreshEntity(e);
        }
        level.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        discard();
    }

    /** Cluster warhead: the carrier opens and scatters 48 {@link BombletEntity} bomblets forward. */
    private void burstCluster(ServerLevel level, Vec3 vel) {
        burst = true;
        AdvancedWar.LOGGER.info("[flight] {} opens its cluster warhead at {}", type.id, position());
        Vec3 pos = position();
        level.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 6, 1.5, 1.5, 1.5, 0);
        level.playSound(null, pos.x, pos.y, pos.z,
                ModRegistry.SND_EXPLOSION.get(), SoundSource.HOSTILE, 6, 1.6f);
        Vec3 fwd = vel.normalize();
        for (int i = 0; i < 48; i++) {
            BombletEntity b = new BombletEntity(level, pos, getOwner());
            Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.4, random.nextGaussian()).scale(0.55);
            // Bomblets leave forward at 35% of carrier speed plus random spread. The vertical
            // spread is 40% of the horizontal.
            b.setDeltaMovement(fwd.scale(speed * 0.35).add(spread));
            level.addFreshEntity(b);
        }
        discard();
    }

    /** Drops spent stages on a fixed schedule by flight age. */
    private void checkStages() {
        int dropped = getDroppedStages();
        // The last stage is never dropped by this schedule.
        int maxDrop = type.stages - 1;
        if (dropped >= maxDrop || isReentryVehicle()) return;
        int at;
        if (type.guidance == MissileType.Guidance.CRUISE) {
            // Cruise rounds use a fixed age. With more than one spare stage, each one drops on the
            // next tick from age 38.
            at = 38;
        } else if (type.isSpace()) {
            at = 80 + dropped * 20;
        } else if (type.guidance == MissileType.Guidance.ICBM) {
            // Example: a three-stage ICBM drops at ages 55 and 77.
            at = 55 + dropped * 22;
        } else {
            at = 60 + dropped * 30;
        }
        if (age < at) return;
        entityData.set(DATA_STAGE, dropped + 1);
        AdvancedWar.LOGGER.info("[flight] {} drops stage {} at y {}", type.id, dropped, (int) getY());
        if (level() instanceof ServerLevel sl) {
            // Space launchers shed four strap-on boosters first.
            if (type.isSpace() && dropped == 0) SpentStageEntity.spawnBoosters(sl, this, 4);
            else SpentStageEntity.spawnFrom(sl, this, dropped);
            sl.playSound(null, getX(), getY(), getZ(),
                    ModRegistry.SND_LAUNCH_SMALL.get(),
                    SoundSource.HOSTILE, 4, 0.7f);
        }
    }

    // ---- hit detection ----

    @Nullable
    private HitResult findHit(ServerLevel level, Vec3 from, Vec3 to) {
        // Torpedoes, and anything starting in water, ignore fluids so they can run submerged.
        // Rounds in air stop at the water surface.
        boolean wet = type.guidance == MissileType.Guidance.TORPEDO
                || level.getFluidState(BlockPos.containing(from)).is(FluidTags.WATER);
        BlockHitResult bhr = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                wet ? ClipContext.Fluid.NONE : ClipContext.Fluid.WATER, this));
        // The entity sweep ends at the block hit, so nothing behind a wall is struck. An entity
        // hit always wins over the block.
        Vec3 end = bhr.getType() != HitResult.Type.MISS ? bhr.getLocation() : to;
        AABB sweep = getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0);
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level, this, from, end, sweep, this::canHitEntity, 0.3f);
        if (ehr != null) return ehr;
        return bhr.getType() != HitResult.Type.MISS ? bhr : null;
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        if (e == this || !e.isAlive()) return false;
        if (e instanceof SpentStageEntity || e instanceof BombletEntity) return false;
        if (e instanceof MissileEntity) {
            // Missiles only collide with an interceptor aimed at them.
            return isInterceptor() && e == targetEntity;
        }
        if (e instanceof AirTarget) {
            // Interceptors only hit their own target.
            return !isInterceptor() || e == targetEntity;
        }
        Entity owner = getOwner();
        // For the first 30 ticks the owner and anyone riding the same vehicle are ignored. This
        // keeps a vehicle launch from hitting its own launcher.
        if (owner != null && age < 30 && (e == owner || e.isPassengerOfSameVehicle(owner))) return false;
        // Any living entity can be hit even if it is not pickable. This missile itself is never
        // pickable.
        return e.isPickable() || e instanceof LivingEntity;
    }

    private void checkInterceptFuse(ServerLevel level) {
        // Interceptors do not fuse in their first 6 ticks.
        if (age < 6) return; // arming delay
        boolean hasTarget = targetEntity != null && targetEntity.isAlive();
        double d = hasTarget ? targetEntity.getBoundingBox().getCenter().distanceTo(position()) : Double.MAX_VALUE;
        // Far from the target, falling and nearly at the ground: give up.
        if (d > 12 && getDeltaMovement().y < 0 && AirDefense.heightAboveGround(level, position()) < 1.5) {
            selfDestruct();
            return;
        }
        if (!hasTarget) return;
        // Proximity fuse: fire inside the fuse radius, or once the range opens again after the
        // closest approach, with quality falling off with the miss distance.
        double fuse = 3 + targetEntity.getDeltaMovement().length() * 0.35;
        if (d < fuse) fuseOn(1f);
        else if (d < fuse * 2.5) {
            if (d < bestMiss) bestMiss = d;
            else if (d > bestMiss + 0.3) fuseOn((float) Mth.clamp(1 - (bestMiss - fuse) / (fuse * 1.5), 0, 1));
        }
    }

    private void fuseOn(float quality) {
        if (targetEntity instanceof AirTarget at) {
            interceptHit(at, quality);
        } else {
            detonate(position(), getDeltaMovement(), targetEntity);
        }
    }

    // Proximity fuse against the locked target; interceptors get a radius that grows with target speed.
    private void checkProximity() {
        if (targetEntity == null || !targetEntity.isAlive() || age < 6) return;
        double d = targetEntity.getBoundingBox().getCenter().distanceTo(position());
        double fuse = isInterceptor()
                ? 3 + targetEntity.getDeltaMovement().length() * 0.35
                : 1.6;
        // Non-interceptors fuse at 1.6 blocks.
        if (d < fuse) detonate(position(), getDeltaMovement(), targetEntity);
    }

    private void checkOverfly(ServerLevel level) {
        if (age < 4) return; // clear the launcher before arming
        // Checks a 2.4-wide box reaching 4 blocks below the round. Only the first living entity
        // found counts.
        AABB below = new AABB(getX() - 1.2, getY() - 4.0, getZ() - 1.2, getX() + 1.2, getY(), getZ() + 1.2);
        for (Entity e : level.getEntities(this, below, en -> en instanceof LivingEntity && canHitEntity(en))) {
            detonate(e.getBoundingBox().getCenter().add(0, e.getBbHeight() * 0.5, 0), new Vec3(0, -1, 0), e);
            return;
        }
    }

    /** Interceptor reaches its target: rolls the kill chance and explodes. */
    private void interceptHit(AirTarget victim, float quality) {
        ServerLevel level = (ServerLevel) level();
        // Fuse quality scales the kill chance. The blast goes off whether or not it kills.
        float pk = AirDefense.killChance(type, victim) * quality;
        boolean kill = random.nextFloat() < pk;
        String what = victim instanceof MissileEntity vm ? vm.type.id : ((Entity) victim).getType().toShortString();
        AdvancedWar.LOGGER.info("[flight] {} intercepts {} at {} (pk {}) -> {}", type.id, what, position(),
                String.format(Locale.ROOT, "%.2f", pk), kill ? "KILL" : "miss");
        Vec3 at = position();
        level.explode(this, at.x, at.y, at.z, type.power, Level.ExplosionInteraction.NONE);
        if (kill) {
            victim.destroyByInterceptor(level);
            Warheads.airburstFx(level, at, 1f);
            Awards.intercept(level, side, victim);
        }
        // The a235 blast can also take out other air targets nearby.
        if (type.id.equals("a235")) {
            Warheads.airburstFx(level, at, 3f);
            // Other valid air targets within 28 blocks each die with 60% of their own kill chance.
            for (Entity e : level.getEntities(this, new AABB(at, at).inflate(28),
                    en -> en instanceof AirTarget at2 && en != victim && at2.isValidAirTarget())) {
                AirTarget t = (AirTarget) e;
                if (random.nextFloat() < 0.6f * AirDefense.killChance(type, t)) {
                    AdvancedWar.LOGGER.info("[flight] a235 blast also kills {}",
                            t.isDecoy() ? "a decoy" : e.getType().toShortString());
                    t.destroyByInterceptor(level);
                }
            }
        }
        discard();
    }

    /** Decoy break-up: a puff of smoke and flame, no damage. */
    private void breakUp(ServerLevel level) {
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY(), getZ(), 12, 0.6, 0.6, 0.6, 0.05);
        level.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY(), getZ(), 6, 0.3, 0.3, 0.3, 0.02);
        discard();
    }

    /** Destroyed in mid-air: small blast, airburst effect and falling debris. */
    public void destroyInAir() {
        if (level() instanceof ServerLevel level) {
            RaidHooks.downed(this);
            Vec3 at = position();
            // Blast size follows the body diameter.
            float p = Math.min(5f, 2f + type.diameter * 2f);
            level.explode(this, at.x, at.y, at.z, p, Level.ExplosionInteraction.NONE);
            // Airburst effect scaled by the body length.
            Warheads.airburstFx(level, at, Math.min(3f, 1f + type.length * 0.08f));
            for (int i = 0; i < 3; i++) {
                SpentStageEntity.spawnDebris(level, this, getDeltaMovement().scale(0.3)
                        .add(random.nextGaussian() * 0.4, 0.3, random.nextGaussian() * 0.4));
            }
            discard();
        }
    }

    private void selfDestruct() {
        // Already removed rounds do nothing, so a second call makes no second blast.
        if (isRemoved()) return;
        if (isInterceptor()) {
            AdvancedWar.LOGGER.info("[flight] {} self-destructs at {} age {}", type.id, position(), age);
        }
        if (level() instanceof ServerLevel level) {
            level.explode(this, getX(), getY(), getZ(), 1.5f, Level.ExplosionInteraction.NONE);
        }
        discard();
    }

    private void detonate(Vec3 at, Vec3 dir, @Nullable Entity hit) {
        if (!(level() instanceof ServerLevel level)) return;
        if (isRemoved()) return;
        discard(); // removed first, so a second call does nothing
        if (decoy) {
            breakUp(level); // decoys only break up
            return;
        }
        AdvancedWar.LOGGER.info("[flight] {} detonates at {} age {} hit {}",
                type.id, at, age, hit == null ? "-" : hit.getType().toShortString());
        RaidHooks.struck(this, at);
        // Interceptors make a plain blast and never go through Warheads.
        if (type.category == MissileType.Category.INTERCEPTOR) {
            // Interceptors just explode.
            level.explode(this, at.x, at.y, at.z, type.power, Level.ExplosionInteraction.NONE);
            return;
        }
        Warheads.detonate(level, this, type, at, dir, hit, isReentryVehicle(), isSubmunition());
    }

    /** Block position of the intended target, or of the missile itself without one. */
    public BlockPos targetBlock() {
        return target == null ? blockPosition() : BlockPos.containing(target);
    }

    /** Flight age in ticks. */
    public int flightAge() {
        return age;
    }
}
