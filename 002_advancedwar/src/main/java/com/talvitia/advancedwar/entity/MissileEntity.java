package com.talvitia.advancedwar.entity;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.LaserDesignator;
import com.talvitia.advancedwar.client.ClientHooksProxy;
import com.talvitia.advancedwar.item.LauncherItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;
import com.talvitia.advancedwar.world.Warheads;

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

/**
 * Missile / projectile entity. Flight parameters (guidance family, range,
 * turn rate, warhead) come from a MissileType id stored as synced data.
 * <p>
 * Behaviour is selected by the type's {@link MissileType.Guidance}:
 * <ul>
 *   <li>{@link MissileType.Guidance#IR_HOMING} - lead pursuit of a locked
 *       entity; flares near the target can steal the lock.</li>
 *   <li>{@link MissileType.Guidance#SACLOS} - beam riding: the missile stays
 *       on the owner's line of sight while they hold the launcher.</li>
 *   <li>{@link MissileType.Guidance#TOP_ATTACK} - loft to altitude, then
 *       dive onto the target.</li>
 *   <li>{@link MissileType.Guidance#CRUISE} - climb out, terrain-follow at
 *       altitude toward the target, then dive onto it.</li>
 *   <li>{@link MissileType.Guidance#BALLISTIC} - follows a planned Bezier
 *       arc to the commanded coordinate.</li>
 *   <li>{@link MissileType.Guidance#ROCKET} - follows a planned arc from the
 *       fired direction to the aim point.</li>
 *   <li>{@link MissileType.Guidance#TORPEDO} - runs underwater toward the
 *       target, keeping clear of the sea floor.</li>
 * </ul>
 */
public class MissileEntity extends Projectile implements AirTarget {
	private static final EntityDataAccessor<String> DATA_TYPE =
			SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> DATA_STAGE =
			SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_BURNING =
			SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_RV =
			SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_SUB =
			SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.BOOLEAN);

	public static final double SPACE_SPEED = 60.0;

	private MissileType type = MissileTypes.IGLA;
	/** Commanded coordinate: impact point, aim point or laser spot. */
	@Nullable private Vec3 target;
	@Nullable private UUID targetEntityId;
	@Nullable private UUID designatorId;
	@Nullable private UUID launcherId;
	@Nullable private Entity targetEntity;

	/** Launch position; used to gate the cruise climb and top-attack loft. */
	private Vec3 launchPos = Vec3.ZERO;
	/** Whether the laser spot has been lost to smoke. */
	private boolean laserLost;
	private int age;
	private float speed;
	/** Guidance phase (cruise, top attack). */
	private int phase;
	private boolean handLaunched;
	private int maxAge = 1200;

	/** Cubic Bezier control points P0..P3 and progress 0..1 along the curve. */
	private Vec3 ctrl0 = Vec3.ZERO;
	private Vec3 ctrl1 = Vec3.ZERO;
	private Vec3 ctrl2 = Vec3.ZERO;
	private Vec3 ctrl3 = Vec3.ZERO;
	private double bezierS;
	private boolean hasBezier;
	/** Cluster warhead already opened. */
	private boolean burst;
	/** Which side fired it. Everything this missile spawns shares it. */
	@Nullable private UUID side;
	/** Entity id of the missile this was released from, or -1.
	 *  An int because the parent usually no longer exists when they land. */
	private int parentId = -1;
	/** Best interceptor-to-target distance seen so far: a closing warhead
	 *  detonates once it starts opening again. */
	private double bestMiss = Double.MAX_VALUE;
	/** Decoy re-entry vehicle: breaks up low instead of detonating. */
	private boolean decoy;
	/** What this ascending missile carries, as a
	 * {@link com.talvitia.advancedwar.space.SatKind} index, or -1. */
	private byte payload = -1;
	/** Anti-satellite shot: {@link
	 * com.talvitia.advancedwar.space.Orbits} satellite to strike, or -1. */
	private int asat = -1;
	/** Client-side: previous tick's position, for the trail particles. */
	@Nullable public Vec3 trailPrev;
	/** Server-side: flares this seeker has already looked at, so each
	 *  one gets one roll. */
	@Nullable private java.util.Set<Integer> flaresSeen;

	public MissileEntity(EntityType<? extends MissileEntity> type, Level level) {
		super(type, level);
		// noCulling keeps the missile rendered even when its box is outside the view frustum.
		noCulling = true;
	}

	// ===================== factories =====================

	/** Bare constructor. Set pos/velocity afterwards, or use a launch helper below. */
	public static MissileEntity create(Level level, MissileType mt, Vec3 pos,
									   @Nullable Entity owner) {
		MissileEntity e = new MissileEntity(ModRegistry.MISSILE.get(), level);
		e.setMissileType(mt);
		e.setPos(pos);
		e.launchPos = pos;
		e.setOwner(owner);
		e.side = owner == null ? null : owner.getUUID();
		// For example, range 500 and speed 2.5 give 500 / 2 + 60 = 310 ticks. Every other type
		// gets 6000, which later launch helpers may overwrite.
		e.maxAge = (mt.isHandheld() || mt.category == MissileType.Category.INTERCEPTOR)
				? ((int) (mt.range / Math.max(1f, mt.speed * 0.8f)) + 60) : 6000;
		return e;
	}

	/** Man-portable launch from the shooter's shoulder. */
	public static MissileEntity fireFromShoulder(Level level, LivingEntity shooter,
												 MissileType mt, @Nullable Entity lockEntity,
												 @Nullable Vec3 lockPos) {
		Vec3 mid = shooter.getLookAngle();
		// Top-attack rounds leave pitched 0.6 upward before normalizing.
		Vec3 look = mt.guidance == MissileType.Guidance.TOP_ATTACK
				? mid.add(0, 0.6, 0).normalize() : mid;
		// The missile leaves 1 block ahead of the eye, 0.25 to the side and 0.15 down.
		Vec3 right = new Vec3(-mid.z, 0, mid.x).normalize();
		Vec3 pos = shooter.getEyePosition()
				.add(mid.scale(1.0))
				.add(right.scale(0.25))
				.add(0, -0.15, 0);
		MissileEntity e = create(level, mt, pos, shooter);
		e.handLaunched = true;
		e.targetEntity = lockEntity;
		e.targetEntityId = lockEntity == null ? null : lockEntity.getUUID();
		e.target = lockPos;
		e.speed = 0.7f;
		e.setDeltaMovement(look.scale(e.speed));
		e.orientTo(look);
		return e;
	}

	/** Pad launch: the missile rises vertically, then follows its arc. */
	public static MissileEntity launchFromPad(ServerLevel level, MissileType mt, Vec3 padTop,
											  Vec3 target, @Nullable Entity owner) {
		MissileEntity e = create(level, mt, padTop, owner);
		e.target = target;
		e.speed = 0.05f;
		e.setDeltaMovement(new Vec3(0, e.speed, 0));
		e.orientTo(new Vec3(0, 1, 0));
		if (mt.guidance == MissileType.Guidance.BALLISTIC
				|| mt.guidance == MissileType.Guidance.ICBM) e.planArc(padTop, target);
		return e;
	}

	/** Tube launch. Rockets and ballistic rounds get a planned arc. */
	public static MissileEntity launchFromTube(ServerLevel level, MissileType mt, Vec3 muzzle,
											   Vec3 dir, Vec3 aim, @Nullable Entity owner) {
		MissileEntity e = create(level, mt, muzzle, owner);
		Vec3 d = dir.normalize();
		e.target = aim;
		e.speed = Math.min(mt.speed, 1.2f);
		e.setDeltaMovement(d.scale(e.speed));
		e.orientTo(d);
		if (mt.guidance == MissileType.Guidance.ROCKET) e.planRocket(muzzle, d, aim);
		else if (mt.guidance == MissileType.Guidance.BALLISTIC) {
			e.planArc(muzzle, aim, d);
			// Starting at age 14 skips lift-off reporting, which happens only at age 2, and starts
			// throttle at about 0.45. It also makes the round hittable and an air target at once.
			e.age = 14;
		}
		return e;
	}

	/** Torpedo launch: no rocket burn, long endurance. */
	public static MissileEntity launchTorpedo(ServerLevel level, MissileType mt, Vec3 pos,
											  Vec3 dir, Vec3 target, @Nullable Entity sub) {
		MissileEntity e = create(level, mt, pos, sub);
		e.target = target;
		e.speed = 0.15f;
		e.setDeltaMovement(dir.normalize().scale(e.speed));
		e.orientTo(dir);
		e.entityData.set(DATA_BURNING, false); // a propeller, not a rocket
		e.maxAge = 24000;
		return e;
	}

	/** Stand-off glide weapon: released with the carrier's velocity, no burn. */
	public static MissileEntity launchGlide(ServerLevel level, MissileType mt, Vec3 pos,
											Vec3 vel, Vec3 target, @Nullable Entity source) {
		MissileEntity e = create(level, mt, pos, source);
		e.target = target;
		e.speed = (float) vel.length();
		e.setDeltaMovement(vel);
		e.orientTo(vel);
		e.entityData.set(DATA_BURNING, false);
		e.maxAge = 3600;
		return e;
	}

	/**
	 * Laser-guided delivery onto a designator's spot: an unpowered bomb, or a
	 * missile under its own motor.
	 */
	public static MissileEntity launchLaser(ServerLevel level, MissileType mt, Vec3 pos,
											Vec3 vel, Entity designator, Vec3 spot, @Nullable Entity source) {
		MissileEntity e = create(level, mt, pos, source);
		e.target = spot;
		e.designatorId = designator.getUUID();
		e.speed = (float) Math.max(0.4, vel.length());
		e.setDeltaMovement(vel);
		e.orientTo(vel);
		if (mt.isBomb()) e.entityData.set(DATA_BURNING, false);
		e.maxAge = mt.isBomb() ? 3600
				: ((int) (mt.range / Math.max(1f, mt.speed * 0.8f)) + 120);
		return e;
	}

	/** SAM launch along {@code dir} toward an aerial victim. Cold-launched
	 *  types leave faster and coast a few ticks before they steer. */
	public static MissileEntity launchInterceptor(ServerLevel level, MissileType mt, Vec3 pos,
												  Vec3 dir, Entity victim, @Nullable Entity owner) {
		MissileEntity e = create(level, mt, pos, owner);
		e.targetEntity = victim;
		e.targetEntityId = victim.getUUID();
		e.speed = coldLaunch(mt) ? 1.5f : 1.2f;
		e.setDeltaMovement(dir.normalize().scale(e.speed));
		e.orientTo(dir);
		return e;
	}

	/** Anti-satellite shot: climbs until high enough, then hands the strike
	 *  on satellite {@code slot} over to {@link
	 *  com.talvitia.advancedwar.space.Orbits}. */
	public static MissileEntity launchAsat(ServerLevel level, MissileType mt, Vec3 pos,
										   int slot) {
		MissileEntity e = create(level, mt, pos, null);
		e.asat = slot;
		e.speed = 1.5f;
		e.maxAge = 600; // thirty seconds cap
		e.setDeltaMovement(new Vec3(0, e.speed, 0));
		e.orientTo(new Vec3(0, 1, 0));
		return e;
	}

	private static boolean coldLaunch(MissileType mt) {
		return mt.id.equals("s400") || mt.id.equals("s500") || mt.id.equals("a235");
	}

	/**
	 * Plan a ballistic-style Bezier arc between ground points. Control points
	 * P1/P2 run roughly along the launch direction and the incoming leg, so
	 * the curve leaves near-vertically and comes down steeply.
	 */
	private void planArc(Vec3 from, Vec3 to) {
		planArc(from, to, new Vec3(0, 1, 0));
	}

	private void planArc(Vec3 from, Vec3 to, Vec3 launchDir) {
		double horiz = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
		double apex = type.guidance == MissileType.Guidance.ICBM
				? Math.max(900.0, horiz * 0.35) : Mth.clamp(horiz * 0.35, 60.0, type.altitude + horiz * 0.1);
		Vec3 up = new Vec3(0, 1, 0);
		ctrl0 = from;
		// A launcher that is tilted fires along its direction instead of straight up.
		ctrl1 = from.add(launchDir.scale(apex * 1.25 / Math.max(0.3, launchDir.y)));
		Vec3 toward = new Vec3(to.x - from.x, 0, to.z - from.z);
		// The slant pulls P2 back toward the launcher by up to 15% of the range, never more than
		// 200 blocks, so the descent comes in from the launch side. It is zero when the target is
		// within a block horizontally, so a near-zero vector is never normalized.
		Vec3 slant = toward.lengthSqr() > 1.0 ? toward.normalize().scale(-Math.min(horiz * 0.15, 200)) : Vec3.ZERO;
		ctrl2 = to.add(up.scale(apex * 1.1)).add(slant);
		ctrl3 = to;
		bezierS = 0.0;
		hasBezier = true;
	}

	/**
	 * Plan a rocket's arc: the midpoint rises along the fired pitch, and the
	 * curve comes down onto the aim point. Guided rockets lift the descent
	 * leg so they come down steeper onto the target.
	 */
	private void planRocket(Vec3 from, Vec3 dir, Vec3 goal) {
		double dx = goal.x - from.x, dz = goal.z - from.z;
		double horiz = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
		double h = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
		// h is floored at 0.05, so a near-vertical shot gives a tangent of at most dir.y × 20.
		double tan = dir.y / Math.max(0.05, h);
		// The midpoint sits halfway along and rises at the fired pitch. For example, a 45° shot at
		// a point 100 blocks away gives a midpoint 50 blocks above the muzzle.
		Vec3 mid = from.add(dx / 2, horiz / 2 * tan, dz / 2);
		ctrl0 = from;
		// P1 and P2 at two thirds of the way toward one peak make the cubic equal to a quadratic
		// curve with that peak as its control point.
		ctrl1 = from.add(mid.subtract(from).scale(2.0 / 3.0));
		Vec3 peak = type.guided
				? new Vec3(goal.x, Math.max(mid.y, goal.y + horiz * 0.3), goal.z) : mid;
		ctrl2 = goal.add(peak.subtract(goal).scale(2.0 / 3.0));
		ctrl3 = goal;
		bezierS = 0.0;
		hasBezier = true;
	}

	/** Plan a terminal leg: carry the current velocity, then come down onto
	 *  {@code to} from above. */
	private void planTerminal(Vec3 from, Vec3 vel, Vec3 to) {
		ctrl0 = from;
		// P1 lies along the current velocity, so the terminal leg starts tangent to the motion its
		// spawner gives it.
		ctrl1 = from.add(vel.normalize().scale(from.distanceTo(to) * 0.3));
		// P2 sits above the target by 30% of the height to lose, and at least 30 blocks.
		ctrl2 = to.add(0, Math.max(30.0, (from.y - to.y) * 0.3), 0);
		ctrl3 = to;
		bezierS = 0.0;
		hasBezier = true;
	}

	// ===================== synced + persisted data =====================

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		b.define(DATA_TYPE, "igla");
		b.define(DATA_STAGE, 0);
		b.define(DATA_BURNING, true);
		b.define(DATA_RV, false);
		b.define(DATA_SUB, false);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (DATA_TYPE.equals(key)) {
			// Clients learn the type only through this sync, and the hitbox is resized to match.
			this.type = MissileTypes.get(entityData.get(DATA_TYPE));
			refreshDimensions();
		}
	}

	public void setMissileType(MissileType type) {
		this.type = type;
		entityData.set(DATA_TYPE, type.id);
		refreshDimensions();
	}

	public MissileType getMissileType() { return type; }

	@Nullable
	public Entity getHomingTarget() { return targetEntity; }

	/**
	 * Flares diverting an IR seeker: each flare near the target gets one
	 * chance to steal the lock, better the farther the target still is.
	 */
	private void seduce(ServerLevel level) {
		Entity real = targetEntity;
		// A missile already chasing a flare is not diverted again.
		if (real == null || real instanceof com.talvitia.advancedwar.aviation.FlareEntity) return;
		java.util.List<com.talvitia.advancedwar.aviation.FlareEntity> flares =
				level.getEntitiesOfClass(com.talvitia.advancedwar.aviation.FlareEntity.class,
						real.getBoundingBox().inflate(30));
		if (flares.isEmpty()) return;
		if (flaresSeen == null) flaresSeen = new java.util.HashSet<>();
		double dist = real.distanceTo(this);
		for (com.talvitia.advancedwar.aviation.FlareEntity f : flares) {
			// Set.add returns false for a flare already rolled, so each flare gets exactly one
			// roll per missile.
			if (!flaresSeen.add(f.getId())) continue;
			// The lock-steal chance rises with the target's distance. For example, 40 blocks gives
			// 0.18, and 108 blocks or more gives the 0.35 cap.
			float p = (float) Mth.clamp(0.08 + dist / 400.0, 0.08, 0.35);
			if (random.nextFloat() < p) {
				AdvancedWar.LOGGER.info("[flight] {} seeker takes a flare {} blocks short of its target",
						type.id, (int) dist);
				targetEntity = f;
				targetEntityId = f.getUUID();
				return;
			}
		}
	}

	public int getDroppedStages() { return entityData.get(DATA_STAGE); }

	public boolean isBurning() { return entityData.get(DATA_BURNING); }

	public boolean isReentryVehicle() { return entityData.get(DATA_RV); }

	public boolean isSubmunition() { return entityData.get(DATA_SUB); }

	/** Side that fired it. */
	@Override
	@Nullable
	public UUID getSide() {
		return side;
	}

	public void setSide(@Nullable UUID side) { this.side = side; }

	public void setPayload(int kind) { this.payload = (byte) kind; }
	public int getPayload() { return payload; }

	public int getParentId() { return parentId; }

	// ----- AirTarget -----
	@Override public float getEvasion() { return type.evasion; }
	@Override public com.talvitia.advancedwar.world.AirDefense.TargetClass getTargetClass() {
		return AirDefense.classify(type);
	}
	@Override @Nullable
	public Vec3 getPredictedImpact() {
		// Only non-space ballistic flights report an impact point.
		return AirDefense.isBallistic(this) && !type.isSpace() ? target : null;
	}

	/**
	 * Interceptors, handheld rounds, torpedoes and missiles in their first
	 * ten ticks are not air targets; re-entry vehicles always are.
	 */
	@Override
	public boolean isValidAirTarget() {
		// Until age 10 a missile is not an air target, unless it is a re-entry vehicle.
		return isAlive() && !isInterceptor() && !type.isHandheld()
				&& type.guidance != MissileType.Guidance.TORPEDO
				&& (age >= 10 || isReentryVehicle());
	}

	@Override
	public int getParentTrackId() { return parentId; }

	@Override
	public boolean isDecoy() { return decoy; }

	@Override
	public void destroyByInterceptor(ServerLevel level) {
		destroyInAir();
	}

	@Nullable
	public Vec3 getTargetPos() { return target; }

	public Vec3 getLaunchPos() { return launchPos; }

	public boolean isInterceptor() {
		return type.category == MissileType.Category.INTERCEPTOR;
	}

	public int getAge() { return age; }

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Hitbox follows the rendered diameter, clamped to a sane range.
		float d = Math.max(0.3f, Math.min(3.0f, type.diameter * type.renderScale * 1.6f));
		return EntityDimensions.fixed(d, d);
	}

	// ===================== save / sync =====================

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
		if (designatorId != null) tag.putUUID("Designator", designatorId);
		if (hasBezier) {
			putVec(tag, "P0", ctrl0);
			putVec(tag, "P1", ctrl1);
			putVec(tag, "P2", ctrl2);
			putVec(tag, "P3", ctrl3);
			tag.putDouble("S", bezierS);
		}
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// The type is set first, so the synced id and the hitbox match the saved type.
		setMissileType(MissileTypes.get(tag.getString("Type")));
		age = tag.getInt("Age");
		speed = tag.getFloat("Speed");
		phase = tag.getInt("Phase");
		// Tags without MaxAge fall back to 6000.
		maxAge = tag.contains("MaxAge") ? tag.getInt("MaxAge") : 6000;
		entityData.set(DATA_STAGE, tag.getInt("Stage"));
		entityData.set(DATA_RV, tag.getBoolean("Rv"));
		entityData.set(DATA_SUB, tag.getBoolean("Sub"));
		// Bombs, torpedoes and re-entry vehicles fly unpowered; other motors that burned out are
		// marked again by throttle() or guideRocket() on their next tick.
		entityData.set(DATA_BURNING, !type.isBomb() && type.guidance != MissileType.Guidance.TORPEDO
				&& !isReentryVehicle());
		side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
		burst = tag.getBoolean("Burst");
		decoy = tag.getBoolean("Decoy");
		payload = tag.contains("Payload") ? tag.getByte("Payload") : -1;
		asat = tag.contains("Asat") ? tag.getInt("Asat") : -1;
		handLaunched = tag.getBoolean("Hand");
		launchPos = getVec(tag, "Launch");

		// Presence is checked through the X key that putVec writes.
		target = tag.contains("TargetX") ? getVec(tag, "Target") : null;
		targetEntityId = tag.hasUUID("TargetEntity") ? tag.getUUID("TargetEntity") : null;
		designatorId = tag.hasUUID("Designator") ? tag.getUUID("Designator") : null;
		hasBezier = tag.contains("P0X");
		if (hasBezier) {
			ctrl0 = getVec(tag, "P0");
			ctrl1 = getVec(tag, "P1");
			ctrl2 = getVec(tag, "P2");
			ctrl3 = getVec(tag, "P3");
			bezierS = tag.getDouble("S");
		}
	}

	private static void putVec(CompoundTag t, String k, Vec3 v) {
		t.putDouble(k + "X", v.x); t.putDouble(k + "Y", v.y); t.putDouble(k + "Z", v.z);
	}

	private static Vec3 getVec(CompoundTag t, String k) {
		return new Vec3(t.getDouble(k + "X"), t.getDouble(k + "Y"), t.getDouble(k + "Z"));
	}

	@Override
	public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
		// The client snaps straight to each server position without interpolation.
		setPos(x, y, z);
		setYRot(yaw);
		setXRot(pitch);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distSq) {
		return distSq < (double) 1024 * 1024;
	}

	/** Keep a long-range missile's chunks loaded while it flies. */
	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (level() instanceof ServerLevel sl && longFlight()) {
			FlightManager.keepLoaded(sl, position(), getDeltaMovement());
			FlightManager.track(this);
		}
	}

	@Override
	public boolean isPickable() { return false; }

	@Override
	public boolean isOnFire() { return false; }

	// ===================== tick =====================

	@Override
	public void tick() {
		super.tick();

		if (level().isClientSide) {
			clientTick();
			return;
		}

		ServerLevel level = (ServerLevel) level();

		age++;
		// Age 2 is reached only by missiles spawned at age 0, so lift-off is reported once.
		if (age == 2) liftOff(level);
		if (age > maxAge) {
			// Handheld rounds and interceptors self-destruct; everything else detonates where it is.
			if (type.isHandheld() || isInterceptor()) selfDestruct();
			else detonate(position(), getDeltaMovement(), null);
			return;
		}

		resolveTargetEntity(level);
		if (type.guidance == MissileType.Guidance.IR_HOMING && age % 4 == 0) seduce(level);

		Vec3 steering = switch (type.guidance) {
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
			case LASER -> guideLaser(level);
		};

		// Guidance may have ended this flight (split, burst, orbit, detonation).
		if (isRemoved()) return;

		Vec3 vel = steering;
		setDeltaMovement(vel);
		Vec3 from = position();
		Vec3 to = from.add(vel);

		// The velocity is already set but the position is not, so the missile waits in place. age
		// still advances toward maxAge.
		if (!level.hasChunkAt(BlockPos.containing(to))) {
			// Next position is in an unloaded chunk: hold this tick and keep
			// the chunks ahead loaded.
			FlightManager.keepLoaded(level, from, vel);
			return;
		}

		// Collision sweep: blocks + entities along this step.
		if (age > 2) {
			HitResult hit = findHit(level, from, to);
			if (hit != null) {
				Vec3 at = hit.getLocation();
				setPos(at);
				Entity struck = hit instanceof EntityHitResult ehr ? ehr.getEntity() : null;
				// Multipart entities: the hit goes to the parent.
				if (struck instanceof net.neoforged.neoforge.entity.PartEntity<?> part) struck = part.getParent();
				// A direct hit on an air target by an interceptor counts as full fuse quality.
				if (struck instanceof AirTarget other && isInterceptor()) {
					interceptHit(other, 1f);
				} else {
					detonate(at, vel, struck);
				}
				return;
			}
		}

		setPos(to);
		orientTo(vel);

		if (type.guidance == MissileType.Guidance.OVERFLY) checkOverfly(level);
		if (type.guidance == MissileType.Guidance.INTERCEPTOR) checkInterceptFuse(level);
		if (type.guidance == MissileType.Guidance.IR_HOMING) checkProximity();
		if (isRemoved()) return; // a fuse may have ended this flight

		checkStages();
		if (longFlight()) FlightManager.keepLoaded(level, position(), vel);

		if (age % 4 == 0 && isBurning() && !type.isHandheld()) {
			level.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 1, 0.1, 0.1, 0.1, 0.01);
		}
	}

	/** Ballistic and ICBM launches are reported to Orbits at lift-off. */
	private void liftOff(ServerLevel level) {
		// Re-entry vehicles, submunitions, decoys and anti-satellite shots are not launches.
		if (isReentryVehicle() || isSubmunition() || decoy || asat >= 0) return;
		if (type.guidance == MissileType.Guidance.BALLISTIC
				|| type.guidance == MissileType.Guidance.ICBM) {
			com.talvitia.advancedwar.space.Orbits.liftOff(level, this);
		}
	}

	/** Missiles that keep chunks loaded along their flight. */
	private boolean longFlight() {
		return type.isPadLaunched() || isInterceptor() || type.isRocket()
				|| type.guidance == MissileType.Guidance.TORPEDO || type.isBomb();
	}

	// ===================== client =====================

	private void clientTick() {
		age++;
		// Client-side effects (trails, smoke) are handled by the client hooks.
		ClientHooksProxy.missileTick(this);
	}

	private void resolveTargetEntity(ServerLevel level) {
		// The UUID is looked up again after loading or when the cached entity is gone. An id that
		// no longer resolves is dropped, so lookups stop.
		if (targetEntityId != null && (targetEntity == null || targetEntity.isRemoved())) {
			targetEntity = level.getEntity(targetEntityId);
			if (targetEntity == null) targetEntityId = null;
		}
	}

	/** Point the missile's nose along its velocity vector. */
	public void orientTo(Vec3 dir) {
		if (dir.lengthSqr() < 1.0E-8) return;
		double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
		// heading() inverts this: yaw is measured from +z toward +x, and positive pitch points up.
		float yaw = (float) Math.toDegrees(Math.atan2(dir.x, dir.z));
		float pitch = (float) Math.toDegrees(Math.atan2(dir.y, horiz));
		setYRot(yaw);
		setXRot(pitch);
	}

	public Vec3 heading() {
		double yaw = Math.toRadians(getYRot());
		double pitch = Math.toRadians(getXRot());
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	// ===================== shared dynamics =====================

	/** Speed for this tick: launched missiles accelerate steadily; handheld
	 *  rounds and interceptors boost, burn, then coast. */
	private void throttle() {
		if (type.isHandheld() || isInterceptor()) {
			// Handheld rounds and interceptors start at 0.7 at least, gain 12% of top speed per
			// tick during the burn, then lose 1.5% per tick down to 45% of top speed.
			if (age < 4) speed = Math.max(speed, 0.7f);
			else if (age < type.burnTicks) speed = Math.min(type.speed, speed + type.speed * 0.12f);
			// Out of fuel: coast with drag.
			else { speed = Math.max(type.speed * 0.45f, speed * 0.985f); entityData.set(DATA_BURNING, false); }
		} else {
			// For other types, age 10 gives 0.31 and age 50 gives 2.55, each capped at the type's
			// speed.
			speed = Math.min(type.speed, 0.05f + 0.02f * age + 0.0006f * age * age);
		}
	}

	/** Turn current heading toward a desired direction at up to maxTurnDeg/tick. */
	private Vec3 steer(Vec3 desired, float maxTurnDeg) {
		// A missile that is nearly stopped steers from its nose direction instead of its velocity.
		Vec3 cur = getDeltaMovement().lengthSqr() < 1.0E-6 ? heading() : getDeltaMovement().normalize();
		Vec3 want = desired.lengthSqr() < 1.0E-8 ? cur : desired.normalize();
		double dot = Mth.clamp(cur.dot(want), -1.0, 1.0);
		double ang = Math.acos(dot);
		double max = Math.toRadians(maxTurnDeg);
		Vec3 dir;
		// A turn within the limit, or a negligible one, snaps to the wanted direction.
		if (ang <= max || ang < 1.0E-4) dir = want;
		else {
			double t = max / ang;
			double sa = Math.sin(ang);
			// Near a full reversal sin(ang) approaches zero, so this uses a linear blend instead
			// of slerp.
			if (sa < 1.0E-4) dir = cur.add(want.subtract(cur).scale(t));
			else dir = cur.scale(Math.sin((1 - t) * ang) / sa).add(want.scale(Math.sin(t * ang) / sa));
		}
		// The result always has length speed, even when the desired direction is zero.
		return dir.normalize().scale(speed);
	}

	// ===================== guidance laws =====================

	/** Anti-satellite shot: climb, then hand the strike to Orbits above the build height. */
	private Vec3 guideAsat(ServerLevel level) {
		// Above build height + 220 the strike is handed to Orbits and the missile leaves the
		// world.
		if (getY() > level.getMaxBuildHeight() + 220) {
			com.talvitia.advancedwar.space.Orbits.asatArrives(level, asat, side, position());
			discard();
			return Vec3.ZERO;
		}
		// For the first 8 ticks the shot climbs straight, then steers toward a slightly tilted
		// vertical at a quarter of its turn rate.
		if (age < 8) return steer(getDeltaMovement(), 0f);
		return steer(new Vec3(0.15, 1, 0.08), type.turnRate * 0.25f);
	}

	/** Straight flight along the current velocity. */
	private Vec3 guideStraight() {
		throttle();
		return steer(getDeltaMovement(), 0); // already oriented, just propagate
	}

	/** Pursuit with lead on the target's motion. */
	private Vec3 guidePursuit() {
		throttle();
		// For missile targets the lead uses their actual last-tick displacement.
		if (isInterceptor() && age < 6) return steer(getDeltaMovement(), 0f); // no steering right after launch
		if (targetEntity == null || !targetEntity.isAlive()) return steer(getDeltaMovement(), 0);
		Vec3 tp = targetEntity.getBoundingBox().getCenter();
		double dist = tp.distanceTo(position());
		Vec3 tv = targetEntity.getDeltaMovement();
		if (targetEntity instanceof MissileEntity pm) tv = pm.position().subtract(pm.xo, pm.yo, pm.zo);
		// The time-to-go uses a speed of at least 0.5, and the lead is capped at 40 ticks.
		double tti = dist / Math.max(0.5, speed);
		Vec3 lead = tp.add(tv.scale(Math.min(tti, 40.0)));
		float turn = type.turnRate * (age < type.burnTicks ? 1.0f : 0.6f);
		return steer(lead.subtract(position()), turn);
	}

	/**
	 * Lead intercept against an aerial target, with terrain safeguards near
	 * the ground. Self-destructs shortly after losing its target.
	 */
	private Vec3 guideInterceptor(ServerLevel level) {
		throttle();
		if (asat >= 0) return guideAsat(level);
		// Cold-launched types coast 8 ticks before steering; others coast 2.
		int eject = coldLaunch(type) ? 8 : 2;
		if (age < eject) return steer(getDeltaMovement(), 0f);
		if (targetEntity == null || !targetEntity.isAlive()) {
			// Four ticks past ejection without a target, the interceptor self-destructs.
			if (age > eject + 4) selfDestruct();
			return steer(getDeltaMovement(), 0f);
		}
		Vec3 pos = position();
		Vec3 tp = targetEntity.getBoundingBox().getCenter();
		Vec3 tv = targetEntity.getDeltaMovement();
		// Intercept point: smallest positive t with |tp + tv*t - pos| = s*t.
		Vec3 r = tp.subtract(pos);
		// The speed is floored at 60% of the type's top speed, so a slow missile early in its burn
		// still finds an intercept solution.
		double s = Math.max(speed, type.speed * 0.6);
		double a = tv.lengthSqr() - s * s;
		double b = 2 * r.dot(tv);
		double c = r.lengthSqr();
		double t = -1;
		// When the target is as fast as the missile, a is zero and the equation is linear, so t =
		// −c/b.
		if (Math.abs(a) < 1.0E-6) {
			if (Math.abs(b) > 1.0E-6) t = -c / b;
		} else {
			double disc = b * b - 4 * a * c;
			if (disc >= 0) {
				double sq = Math.sqrt(disc);
				// The smallest positive root is taken; a negative or complex result means no
				// intercept, and the missile aims at the target's current centre.
				for (double cand : new double[]{(-b - sq) / (2 * a), (-b + sq) / (2 * a)}) {
					if (cand > 0 && (t < 0 || cand < t)) t = cand;
				}
			}
		}
		// The lead is capped at 60 ticks of target motion.
		Vec3 aim = t > 0 ? tp.add(tv.scale(Math.min(t, 60.0))) : tp;

		// Low target far away: aim above it so the approach stays off the ground.
		double dist = r.length();
		double targetH = AirDefense.heightAboveGround(level, tp);
		// For example, a target 60 blocks away gives an aim 6 blocks higher. At 100 blocks or more
		// the raise is capped at 14.
		if (targetH < 25 && dist > 30) {
			double climb = Math.min(14.0, (dist - 30) * 0.2);
			aim = aim.add(0, climb, 0);
		}

		Vec3 desired = aim.subtract(pos);
		// Never command a dive while skimming the ground.
		if (dist > 20) {
			// Ground height is checked 3 ticks ahead. A descent there becomes a climb of a quarter
			// of the horizontal distance.
			double ground = AirDefense.heightAboveGround(level, pos.add(getDeltaMovement().scale(3)));
			if (ground < 4 && desired.y < 0) {
				double h = Math.sqrt(desired.x * desired.x + desired.z * desired.z);
				desired = new Vec3(desired.x, h * 0.25, desired.z);
			}
		}
		float turn = type.turnRate * (age < type.burnTicks ? 1.0f : 0.6f);
		return steer(desired, turn);
	}

	/** The owner holds the track with the launcher in hand; the missile rides
	 * the line of sight while within range. */
	private Vec3 guideBeamRider() {
		throttle();
		Entity o = getOwner();
		if (o instanceof Player p && p.isAlive() && holdsOwnLauncher(p)
				&& p.distanceTo(this) < type.range) {
			Vec3 eye = p.getEyePosition();
			// Project onto the line of sight and aim a little ahead along it.
			double along = position().subtract(eye).dot(p.getLookAngle());
			Vec3 aim = eye.add(p.getLookAngle().scale(Math.max(4.0, along + 10.0)));
			return steer(aim.subtract(position()), type.turnRate);
		}
		return steer(getDeltaMovement(), 0f); // broken line: fly straight on
	}

	private boolean holdsOwnLauncher(Player p) {
		return (p.getMainHandItem().getItem() instanceof LauncherItem l && l.type == type)
				|| (p.getOffhandItem().getItem() instanceof LauncherItem l2 && l2.type == type);
	}

	/** Loft up above the target, then dive onto it. */
	private Vec3 guideTopAttack() {
		throttle();
		Vec3 tp = targetEntity != null && targetEntity.isAlive()
				? targetEntity.getBoundingBox().getCenter() : target;
		if (tp == null || age < 5) return steer(getDeltaMovement(), 0f);

		Vec3 pos = position();
		double hd = Math.sqrt((tp.x - pos.x) * (tp.x - pos.x) + (tp.z - pos.z) * (tp.z - pos.z));
		// For example, launch and target at y 64, altitude 60 and 40 blocks to go give min(60, 26)
		// = 26, so the cruise height is 90.
		double cruiseY = Math.max(launchPos.y, tp.y) + Math.min(type.altitude, hd * 0.5 + 6.0);

		// phase is never reset, so once the dive has started the missile keeps diving.
		if (phase == 0 && hd > type.altitude * 0.8) {
			Vec3 horiz = new Vec3(tp.x - pos.x, 0, tp.z - pos.z).normalize();
			// A 12-block height gap gives a climb of 1.0. The climb is clamped between −0.5 and
			// 1.4.
			double climb = Mth.clamp((cruiseY - pos.y) / 12.0, -0.5, 1.4);
			return steer(horiz.add(0, climb, 0), type.turnRate);
		}
		// Close enough: dive onto the target.
		phase = 1;
		return steer(tp.subtract(pos), type.turnRate * 1.5f);
	}

	/** Cruise missile: climb out, fly toward the target at altitude, then
	 *  dive close to the terminal point. */
	private Vec3 guideCruise(ServerLevel level) {
		throttle();
		if (target == null) return steer(getDeltaMovement(), 0f);
		Vec3 pos = position();

		if (phase == 0) {
			// The climb-out ends after rising 16 blocks or at age 60, whichever comes first.
			if (pos.y - launchPos.y >= 16.0 || age >= 60) phase = 1;
			else return steer(new Vec3(0, 1, 0), type.turnRate);
		}

		Vec3 goal = target;
		double hd = Math.sqrt((goal.x - pos.x) * (goal.x - pos.x) + (goal.z - pos.z) * (goal.z - pos.z));
		// For example, altitude 30 and speed 3 give a terminal radius of 75 + 18 = 93 blocks, and
		// never less than 45.
		if (phase == 1 && hd < Math.max(45.0, type.altitude * 2.5 + speed * 6f)) {
			phase = 2; // terminal dive
		}

		if (phase == 2) return steer(goal.subtract(pos), type.turnRate * 2.2f);

		// Cruise: terrain-following - climb over the highest terrain ahead,
		// so the cruise altitude is actually AGL. On unloaded terrain the
		// altitude to ride is unknown: hold it.
		Vec3 horiz = new Vec3(goal.x - pos.x, 0, goal.z - pos.z).normalize();
		double ground = Double.NEGATIVE_INFINITY;
		boolean known = false;
		for (int i = 0; i <= 6; i++) {
			// Seven probes are spaced max(6, 4 × speed) apart. For example, speed 3 looks 72
			// blocks ahead.
			Vec3 probe = pos.add(horiz.scale(i * Math.max(6.0f, speed * 4f)));
			int x = Mth.floor(probe.x), z = Mth.floor(probe.z);
			if (level.hasChunk(x >> 4, z >> 4)) {
				ground = Math.max(ground, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
				known = true;
			}
		}
		double wantY = known ? ground + type.altitude : pos.y;
		// The climb is a fifteenth of the height error, clamped between −0.35 and 0.8.
		double climb = Mth.clamp((wantY - pos.y) / 15.0, -0.35, 0.8);
		return steer(horiz.add(0, climb, 0), type.turnRate);
	}

	/** Follow the precomputed arc, advancing roughly constant arc length per tick. */
	private Vec3 guideArc(ServerLevel level) {
		throttle();
		if (!hasBezier) {
			if (target == null) return steer(getDeltaMovement(), 0f);
			planArc(position(), target);
		}

		float v = speed;
		// Re-entry vehicles fly at terminal speed.
		if (isReentryVehicle()) v = Math.max(type.terminalSpeed, 8f);
		if (isReentryVehicle() && getY() < level.getMaxBuildHeight()) {
			// Reentry drag: decoys slow down more.
			v *= decoy ? 0.55f : 0.8f;
		}
		// Decoys break up below 70 blocks above ground, before any impact.
		if (decoy && AirDefense.heightAboveGround(level, position()) < 70) {
			breakUp(level);
			return Vec3.ZERO;
		}

		Vec3 d = bezierD(bezierS);
		double dlen = d.length();
		// The parameter step is v / |B'(s)|, so each tick covers about v blocks of arc. For
		// example, |B'| = 2000 blocks per unit s and v = 8 give a step of 0.004, about 250 ticks
		// for the whole curve.
		double step = v / Math.max(0.001, dlen);
		double ns = Math.min(1.0, bezierS + step);
		Vec3 next = bezier(ns);
		// The velocity is the chord to the next curve point, so the missile lands exactly on the
		// arc every tick rather than drifting off it.
		Vec3 vel = next.subtract(position());
		bezierS = ns;

		if (type.guidance == MissileType.Guidance.ICBM && !isReentryVehicle()) {
			// An ICBM that climbs above build height + 180 on the rising half of its arc leaves
			// the world: a space type goes to orbit, and anything else is handed to FlightManager.
			if (getY() > level.getMaxBuildHeight() + 180 && bezierS < 0.5) {
				if (type.isSpace()) {
					reachOrbit(level);
					return vel;
				}
				FlightManager.get(level).goToSpace(level, this);
				return vel;
			}
			// On the falling half, below build height + 260, the bus releases its warheads and
			// this entity ends.
			if (!type.isSpace() && bezierS > 0.5 && getY() < level.getMaxBuildHeight() + 260) {
				releaseWarheads(level, vel);
				return vel;
			}
		}

		// Re-entry block splits into its elements near the target.
		if (isReentryVehicle() && !isSubmunition() && !decoy && type.submunitions > 0
				&& target != null && (getY() - target.y < 160 || bezierS > 0.8)) {
			splitIntoElements(level, vel);
			return vel;
		}
		// Cluster weapon: open above the target.
		if (type.warhead == MissileType.Warhead.CLUSTER && !burst && bezierS > 0.6
				&& target != null && position().distanceTo(target) < 55) {
			burstCluster(level, vel);
			return vel;
		}

		// End of the arc: keep going along the final tangent.
		if (bezierS >= 1.0) {
			Vec3 dir = bezierD(1.0).normalize().scale(v);
			return dir;
		}
		return vel;
	}

	/** Space launcher high enough: put the payload into orbit (if any) and
	 *  remove the rocket. */
	private void reachOrbit(ServerLevel level) {
		// A payload reaches orbit only when a side is known.
		if (payload >= 0 && side != null) {
			com.talvitia.advancedwar.space.Orbits.get(level).launch(level,
					com.talvitia.advancedwar.space.SatKind.byIndex(payload), side);
		} else {
			AdvancedWar.LOGGER.info("[space] {} reached orbit with nothing on it", type.id);
		}
		discard();
	}

	/**
	 * Rocket: ride the planned curve, advancing {@code speed / |bezier'(s)|}
	 * per tick. Speed builds during the burn; afterwards it settles toward a
	 * value that depends on how steep the curve is.
	 */
	private Vec3 guideRocket() {
		if (!hasBezier) {
			if (target == null) return steer(getDeltaMovement(), 0f);
			planRocket(position(), heading(), target);
		}
		Vec3 tangent = bezierD(bezierS); // blocks per unit of s
		double tl = Math.max(0.001, tangent.length());
		if (age < type.burnTicks) {
			float floor = 1.2f;
			// For example, top speed 4 and 20 burn ticks give (4 − 1.2) / 10 = 0.28 more speed per
			// tick.
			speed = Math.min(type.speed, speed + (type.speed - floor) / Math.max(4f, type.burnTicks * 0.5f));
		} else {
			if (isBurning()) entityData.set(DATA_BURNING, false);
			// Coast: faster on steep parts of the curve, slower on flat ones.
			float climb = (float) Math.abs(tangent.y / tl);
			// After burnout the speed settles toward 62% of top speed on flat parts of the curve
			// and 100% on vertical ones, closing 10% of the gap each tick.
			float want = type.speed * (0.62f + 0.38f * climb);
			speed += (want - speed) * 0.1f;
		}
		// Past the end of the curve the rocket flies straight along the final tangent.
		if (bezierS >= 1.0) return bezierD(1.0).normalize().scale(speed);
		double ns = Math.min(1.0, bezierS + speed / tl);
		Vec3 vel = bezier(ns).subtract(position());
		bezierS = ns;
		return vel;
	}

	// ----- stand-off glide weapon -----
	private net.minecraft.world.phys.Vec3 navError = net.minecraft.world.phys.Vec3.ZERO;
	private net.minecraft.world.phys.Vec3 driftDir = net.minecraft.world.phys.Vec3.ZERO;

	/** Glide ratio: horizontal distance per block of descent. */
	private static final double GLIDE_RATIO = 6.0;

	/**
	 * Glide toward the target at a fixed glide slope, then dive onto it once
	 * close or steep enough. Before 16 ticks, or without a target, it just
	 * falls. Under GNSS jamming a navigation error builds up in a random
	 * direction, capped at 60 blocks.
	 */
	private Vec3 guideGlide(ServerLevel level) {
		Vec3 v = getDeltaMovement();
		if (target == null || age < 16) {
			// No guidance yet: unpowered fall.
			return v.scale(0.99).add(0, -0.06, 0);
		}
		// GNSS denial: accrue a drift the longer the jammer covers us.
		float jam = Jamming.strength(level, position(), side, Jamming.Band.GNSS);
		if (jam > 0.25f) {
			// The reference comparison is true only until the first drift direction is picked, so
			// one direction is chosen per missile and kept.
			if (driftDir == Vec3.ZERO) {
				double a = random.nextDouble() * Math.PI * 2;
				driftDir = new Vec3(Math.cos(a), 0, Math.sin(a));
				AdvancedWar.LOGGER.info("[flight] {} loses satellite navigation at {}",
						type.id, blockPosition().toShortString());
			}
			// At full jamming the error grows 0.3 blocks per tick and reaches the 60-block cap
			// after 200 ticks.
			navError = navError.add(driftDir.scale(0.30 * jam));
			if (navError.length() > 60) navError = navError.normalize().scale(60);
		}

		Vec3 to = target.add(navError).subtract(position());
		double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
		double hs = type.speed;

		// Glide at the fixed slope until the target is close or steeply below, then dive onto it.
		double need = to.y / Math.max(1.0, horiz);
		boolean dive = horiz < 35 || need < -0.6;
		// The glide slope is −1/6, one block down for every six across. A dive takes the direct
		// slope to the target instead.
		double slope = dive ? need : -1.0 / GLIDE_RATIO;
		Vec3 dirH = horiz < 1e-3 ? net.minecraft.world.phys.Vec3.ZERO
				: new net.minecraft.world.phys.Vec3(to.x / horiz, 0, to.z / horiz);
		net.minecraft.world.phys.Vec3 want =
				new net.minecraft.world.phys.Vec3(dirH.x * hs, slope * hs, dirH.z * hs);
		// want has length hs·√(1 + slope²); for example, hs 2 on the glide slope gives about 2.03.
		// It is capped at 4.5.
		this.speed = (float) Math.min(4.5, want.length());
		// Steer gently while gliding, sharply in the dive.
		return steer(want, dive ? type.turnRate * 3f : type.turnRate);
	}

	/**
	 * Laser guidance: every tick the spot is read from the designator (the
	 * lased entity's centre when there is one) and becomes the target. Smoke
	 * between designator and spot, or between spot and missile, hides the
	 * spot; the missile then keeps heading for its last target, scattered.
	 */
	private net.minecraft.world.phys.Vec3 guideLaser(ServerLevel level) {
		if (designatorId != null && level.getEntity(designatorId) instanceof LaserDesignator d) {
			// Track the actual lased entity when there is one.
			Entity on = d.laserEntity();
			net.minecraft.world.phys.Vec3 spot =
					on != null && on.isAlive() ? on.getBoundingBox().getCenter() : d.laserSpot();
			// Smoke between the designator and the spot, or between the spot
			// and us, hides the spot; the last target gets a random error.
			net.minecraft.world.entity.Entity de =
					(net.minecraft.world.entity.Entity) d;
			if (spot != null && (com.talvitia.advancedwar.defense.SmokeEntity.blocks(level,
					de.getEyePosition(), spot)
					|| com.talvitia.advancedwar.defense.SmokeEntity.blocks(level, position(), spot))) {
				// The error is applied once per loss: a Gaussian offset with σ 6 blocks on x and
				// z. It is not reapplied until the spot has been seen again.
				if (!laserLost && target != null) {
					target = target.add(random.nextGaussian() * 6, 0, random.nextGaussian() * 6);
					AdvancedWar.LOGGER.info("[flight] {} #{} loses the laser spot in smoke",
							type.id, getId());
				}
				laserLost = true;
				spot = null; // smoke eats the dot
			} else if (spot != null) laserLost = false;
			if (spot != null) target = spot;
		}
		if (target == null) {
			// Never lased: a motor keeps flying straight (speed starts at 0, so without the
			// throttle the round would hang where it was launched).
			if (!type.isBomb()) throttle();
			return steer(getDeltaMovement(), 0f);
		}
		if (type.isBomb()) {
			// Bombs have no motor: they fall, steered onto the spot.
			net.minecraft.world.phys.Vec3 v = getDeltaMovement();
			// For the first 12 ticks a bomb falls unguided.
			if (age < 12) return v.scale(0.99).add(0, -0.08, 0);
			net.minecraft.world.phys.Vec3 to = target.subtract(position());
			double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
			double need = to.y / Math.max(1.0, horiz);
			boolean dive = horiz < 30 || need < -0.7;
			double slope = dive ? need : -0.25;
			net.minecraft.world.phys.Vec3 dirH = horiz < 1e-3 ? net.minecraft.world.phys.Vec3.ZERO
					: new net.minecraft.world.phys.Vec3(to.x / horiz, 0, to.z / horiz);
			net.minecraft.world.phys.Vec3 want =
					new net.minecraft.world.phys.Vec3(dirH.x, slope, dirH.z).normalize()
							.scale(Math.max(type.speed, Math.min(4.5, speed + 0.03)));
			this.speed = (float) want.length();
			return steer(want, dive ? type.turnRate * 3f : type.turnRate);
		}
		throttle();
		if (age < 4) return steer(getDeltaMovement(), 0f);
		net.minecraft.world.phys.Vec3 to = target.subtract(position());
		// Within 60 blocks of the spot the turn rate rises by 60%.
		float turn = type.turnRate * (to.length() < 60 ? 1.6f : 1.0f);
		return steer(to, turn);
	}

	/**
	 * Under water: head for the target, stay below the surface and above
	 * the sea floor scanned ahead, and detonate near the target or on
	 * reaching the shallows.
	 */
	private Vec3 guideTorpedo(ServerLevel level) {
		speed = Math.min(type.speed, speed + 0.02f);
		Vec3 pos = position();
		// Out of the water, a torpedo falls and detonates once it is older than 10 ticks.
		if (!inWater(level, pos)) {
			// Out of the water: fall for a few ticks, then detonate.
			if (age > 10) {
				detonate(pos, getDeltaMovement(), null);
				return Vec3.ZERO;
			}
			return getDeltaMovement().scale(0.9).add(0, -0.08, 0);
		}
		if (target == null) return steer(getDeltaMovement(), 0f);
		double hd = Math.hypot(target.x - pos.x, target.z - pos.z);
		// Within 8 blocks horizontally of the target, after 20 ticks, the torpedo detonates.
		if (hd < 8 && age > 20) {
			detonate(pos, getDeltaMovement(), null);
			return Vec3.ZERO;
		}
		Vec3 horiz = new Vec3(target.x - pos.x, 0, target.z - pos.z).normalize();
		// Scan the sea floor ahead; shallow water close ahead counts as shore.
		double floorMax = Double.NEGATIVE_INFINITY;
		boolean shore = false;
		for (int k = 1; k <= 6; k++) {
			// The probes sit 5 to 30 blocks ahead. Unloaded columns are skipped.
			Vec3 probe = pos.add(horiz.scale(k * 5));
			int x = Mth.floor(probe.x), z = Mth.floor(probe.z);
			if (!level.hasChunk(x >> 4, z >> 4)) continue;
			int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
			int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
			floorMax = Math.max(floorMax, floor);
			// Less than three blocks of water within the first two probes.
			if (k <= 2 && surface - floor < 3) shore = true;
		}
		// The shore check waits 40 ticks so the torpedo does not detonate in shallow water right
		// at launch.
		if (shore && age > 40) {
			AdvancedWar.LOGGER.info("[poseidon] #{} reaches the shallows at {}",
					getId(), blockPosition().toShortString());
			detonate(pos, getDeltaMovement(), null);
			return Vec3.ZERO;
		}
		double top = surfaceAbove(level, pos) - 4;
		// Keep 2.5 to 6 blocks above the highest floor ahead, and 4 below the surface.
		double wantY = pos.y;
		if (floorMax > Double.NEGATIVE_INFINITY) {
			// The torpedo aims between 2.5 and 6 blocks above the floor. For example, floor 40 and
			// top 58 give 46.
			wantY = Math.max(floorMax + 2.5, Math.min(top, floorMax + 6));
			// Floor rising close to our depth: slow down.
			if (floorMax > pos.y - 2) speed = Math.max(0.6f, speed * 0.9f);
		}
		// The surface limit wins over floor clearance.
		wantY = Math.min(wantY, top);
		// The climb is an eighth of the depth error, clamped to ±0.25.
		double climb = Mth.clamp((wantY - pos.y) / 8.0, -0.25, 0.25);
		if (age % 3 == 0) {
			level.sendParticles(ParticleTypes.BUBBLE, pos.x, pos.y, pos.z, 6, 0.6, 0.4, 0.6, 0.05);
		}
		return steer(horiz.add(0, climb, 0), type.turnRate);
	}

	private static boolean inWater(ServerLevel level, Vec3 p) {
		return level.getFluidState(BlockPos.containing(p)).is(FluidTags.WATER);
	}

	/** Y just above the top of the water column over a point (searches up to 64 blocks). */
	private static double surfaceAbove(ServerLevel level, Vec3 p) {
		net.minecraft.core.BlockPos.MutableBlockPos b = BlockPos.containing(p).mutable();
		// The loop walks up to the top water block within 64 blocks. The result is the Y just
		// above it.
		for (int i = 0; i < 64 && level.getFluidState(b.above()).is(FluidTags.WATER); i++) b.move(0, 1, 0);
		return b.getY() + 1;
	}

	private Vec3 bezier(double s) {
		double u = 1 - s;
		return ctrl0.scale(u * u * u)
				.add(ctrl1.scale(3 * u * u * s))
				.add(ctrl2.scale(3 * u * s * s))
				.add(ctrl3.scale(s * s * s));
	}

	private Vec3 bezierD(double s) {
		double u = 1 - s;
		return ctrl1.subtract(ctrl0).scale(3 * u * u)
				.add(ctrl2.subtract(ctrl1).scale(6 * u * s))
				.add(ctrl3.subtract(ctrl2).scale(3 * s * s));
	}

	/** Solve the arc for the parameter at altitude y on the descending leg. */
	public double findReentryS(double y) {
		// This bisects on the falling half and assumes y decreases there. Forty halvings leave an
		// interval of 0.5 / 2⁴⁰. lo is returned, so the point is at or above y.
		double lo = 0.5, hi = 1.0;
		for (int i = 0; i < 40; i++) {
			double mid = (lo + hi) / 2;
			if (bezier(mid).y > y) lo = mid; else hi = mid;
		}
		return lo;
	}

	/** Arc length in blocks between two parameters (numeric integration). */
	public double arcLength(double a, double b) {
		double len = 0;
		Vec3 prev = bezier(a);
		// The sum of 64 chords, which is never longer than the true arc.
		for (int i = 1; i <= 64; i++) {
			Vec3 p = bezier(a + (b - a) * i / 64.0);
			len += p.distanceTo(prev);
			prev = p;
		}
		return len;
	}

	public Vec3 pointAt(double s) { return bezier(s); }
	public double getBezierS() { return bezierS; }
	public Vec3 directionAt(double s) { return bezierD(s).normalize(); }

	/** Resume flying an existing arc at parameter s (ICBM coming down). */
	public void resumeAt(double s) {
		bezierS = s;
		speed = type.speed;
		Vec3 pos = bezier(s);
		setPos(pos);
		Vec3 dir = bezierD(s).normalize();
		setDeltaMovement(dir.scale(speed));
		orientTo(dir);
		// A resumed vehicle counts all but its last stage as dropped and flies unpowered.
		entityData.set(DATA_STAGE, Math.max(0, type.stages - 1));
		entityData.set(DATA_BURNING, false);
	}

	// ===================== MIRV bus =====================

	private void releaseWarheads(ServerLevel level, Vec3 vel) {
		int n = Math.max(1, type.mirv);
		AdvancedWar.LOGGER.info("[flight] {} releases {} warheads at {}", type.id, n, position());
		Vec3 center = target != null ? target : position().add(vel.scale(50.0));
		// A single warhead goes to the centre; several scatter around it.
		double spread = type.submunitions > 0 ? 28.0 : (n == 1 ? 0
				: 30 + 10 * n);
		for (int i = 0; i < n; i++) {
			Vec3 aim = center;
			if (n > 1) {
				// Warheads get evenly spaced bearings plus up to 0.5 rad of jitter, at 60% to 100%
				// of the spread.
				double a = (Math.PI * 2 * i / n) + random.nextDouble() * 0.5;
				double r = spread * (0.6 + random.nextDouble() * 0.4);
				aim = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
				int gx = Mth.floor(aim.x), gz = Mth.floor(aim.z);
				if (level.hasChunk(gx >> 4, gz >> 4)) {
					// The aim is dropped onto the terrain top only where its chunk is loaded.
					aim = new Vec3(aim.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz), aim.z);
				}
			}
			MissileEntity rv = create(level, type, position().add(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()), getOwner());
			rv.side = side;
			rv.parentId = getId();
			rv.entityData.set(DATA_RV, true);
			rv.entityData.set(DATA_BURNING, false);
			rv.entityData.set(DATA_STAGE, type.stages);
			rv.speed = type.terminalSpeed;
			rv.target = aim;
			// Each warhead flies its own terminal leg to its own point.
			rv.planTerminal(rv.position(), vel, aim);
			rv.setDeltaMovement(vel);
			rv.orientTo(vel);
			// Starting at 200 also skips lift-off reporting and makes the warhead hittable and an
			// air target at once. Its maxAge still counts from 200.
			rv.age = 200; // skip the post-launch immunity
			level.addFreshEntity(rv);
		}
		// Decoys land wider than the warheads.
		int decoys = n * type.decoys;
		for (int i = 0; i < decoys; i++) {
			double a = random.nextDouble() * Math.PI * 2;
			double r = 20 + random.nextDouble() * (spread + 30);
			Vec3 aim = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
			MissileEntity d = create(level, type,
					position().add(random.nextGaussian() * 2, random.nextGaussian() * 2, random.nextGaussian() * 2),
					getOwner());
			d.side = side;
			d.parentId = getId();
			d.decoy = true;
			d.entityData.set(DATA_RV, true); // same falling path as the warheads
			d.entityData.set(DATA_BURNING, false);
			d.entityData.set(DATA_STAGE, type.stages);
			d.speed = type.terminalSpeed;
			d.target = aim;
			d.planTerminal(d.position(), vel, aim);
			d.setDeltaMovement(vel);
			d.orientTo(vel);
			d.age = 200;
			level.addFreshEntity(d);
		}
		if (decoys > 0) AdvancedWar.LOGGER.info("[flight] {} releases {} decoys", type.id, decoys);
		if (n > 1) level.playSound(null, getX(), getY(), getZ(), ModRegistry.SND_LAUNCH_SMALL.get(), SoundSource.HOSTILE, 8f, 0.6f);
		// Re-entry sound above the target.
		Vec3 c = target != null ? target : position();
		level.playSound(null, c.x, c.y + 60, c.z, ModRegistry.SND_REENTRY.get(),
				SoundSource.HOSTILE, 30f, 1f);
		discard();
	}

	private void splitIntoElements(ServerLevel level, Vec3 vel) {
		int n = type.submunitions;
		AdvancedWar.LOGGER.info("[flight] {} block splits into {} elements at {}", type.id, n, position());
		for (int i = 0; i < n; i++) {
			double a = (Math.PI * 2 * i / n) + random.nextDouble() * 0.6;
			// Elements land 3 to 9 blocks from the block's target. The caller guarantees that
			// target is non-null.
			double r = 3 + random.nextDouble() * 6;
			Vec3 aim = target.add(Math.cos(a) * r, 0, Math.sin(a) * r);
			int gx = Mth.floor(aim.x), gz = Mth.floor(aim.z);
			if (level.hasChunk(gx >> 4, gz >> 4)) {
				aim = new Vec3(aim.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz), aim.z);
			}
			MissileEntity e = create(level, type,
					position().add(random.nextGaussian() * 0.6, random.nextGaussian() * 0.6, random.nextGaussian() * 0.6),
					getOwner());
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
			e.age = 200;
			level.addFreshEntity(e);
		}
		level.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
		discard();
	}

	private void burstCluster(ServerLevel level, Vec3 vel) {
		burst = true;
		AdvancedWar.LOGGER.info("[flight] {} opens its cluster warhead at {}", type.id, position());
		Vec3 pos = position();
		level.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 6, 1.5, 1.5, 1.5, 0);
		level.playSound(null, pos.x, pos.y, pos.z, ModRegistry.SND_EXPLOSION.get(),
				SoundSource.HOSTILE, 6f, 1.6f);

		Vec3 fwd = vel.normalize();
		for (int i = 0; i < 48; i++) {
			BombletEntity b = new BombletEntity(level, pos, getOwner());
			Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.4, random.nextGaussian()).scale(0.55);
			// Bomblets keep 35% of the carrier's forward speed, plus a Gaussian scatter flattened
			// vertically.
			b.setDeltaMovement(fwd.scale(speed * 0.35).add(spread));
			level.addFreshEntity(b);
		}
		discard();
	}

	/** Drop spent stages on a time-based schedule. Re-entry vehicles have none. */
	private void checkStages() {
		int dropped = getDroppedStages();
		int maxDrop = type.stages - 1; // last stage never drops before impact

		if (dropped >= maxDrop || isReentryVehicle()) return;

		int at;
		// For example, a generic 3-stage type drops stages at ages 60 and 90, and an ICBM at 55
		// and 77. A cruise threshold stays at 38, so its remaining stages drop on successive
		// ticks.
		if (type.guidance == MissileType.Guidance.CRUISE) at = 38;
		else if (type.isSpace()) at = 80 + dropped * 20;
		else if (type.guidance == MissileType.Guidance.ICBM) at = 55 + dropped * 22;
		else at = 60 + dropped * 30;
		if (age < at) return;

		entityData.set(DATA_STAGE, dropped + 1);
		AdvancedWar.LOGGER.info("[flight] {} drops stage {} at y {}", type.id, dropped,
				(int) getY());
		if (level() instanceof ServerLevel sl) {
			if (type.isSpace() && dropped == 0) {
				// Space launchers shed four boosters at the first separation.
				SpentStageEntity.spawnBoosters(sl, this, 4);
			} else {
				SpentStageEntity.spawnFrom(sl, this, dropped);
			}
			sl.playSound(null, getX(), getY(), getZ(), ModRegistry.SND_LAUNCH_SMALL.get(), SoundSource.HOSTILE, 4f, 0.7f);
		}
	}

	// ===================== collision / impact =====================

	/** Swept hit test: first entity along the segment, else first block, else null. */
	@Nullable
	private HitResult findHit(ServerLevel level, Vec3 from, Vec3 to) {
		// Water stops a missile coming from the air, but not a torpedo or
		// anything already under water.
		boolean wet = type.guidance == MissileType.Guidance.TORPEDO
				|| level.getFluidState(BlockPos.containing(from)).is(FluidTags.WATER);
		BlockHitResult bhr = level.clip(new ClipContext(from, to,
				ClipContext.Block.COLLIDER, wet ? ClipContext.Fluid.NONE : ClipContext.Fluid.WATER, this));
		Vec3 end = bhr.getType() != HitResult.Type.MISS ? bhr.getLocation() : to;
		AABB sweep = getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0);
		// The 0.3 margin widens each entity's box for the ray test.
		EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level, this, from, end, sweep,
				this::canHitEntity, 0.3f);
		if (ehr != null) return ehr;
		return bhr.getType() != HitResult.Type.MISS ? bhr : null;
	}

	@Override
	protected boolean canHitEntity(Entity e) {
		// Multipart entities: judge the parent.
		if (e instanceof net.neoforged.neoforge.entity.PartEntity<?> part) e = part.getParent();
		if (e == this || !e.isAlive()) return false;
		// For the first 40 ticks the launcher and designator cannot be hit. The launcher is known
		// only through firedFrom.
		if (age < 40 && (e.getUUID().equals(launcherId) || e.getUUID().equals(designatorId))) return false;
		if (e instanceof SpentStageEntity || e instanceof BombletEntity) return false;
		// Other missiles are hit only by an interceptor, and only when the missile is its own
		// target.
		if (e instanceof MissileEntity) return isInterceptor() && e == targetEntity;
		// Other air targets: interceptors only hit their own target.
		if (e instanceof AirTarget) return !isInterceptor() || e == targetEntity;
		Entity owner = getOwner();
		// For the first 30 ticks the owner and anyone riding with the owner are ignored.
		if (owner != null && age < 30 && (e == owner || e.isPassengerOfSameVehicle(owner))) return false;
		return e.isPickable() || e instanceof LivingEntity;
	}

	/**
	 * Interceptor proximity fuse: fires inside the fuse radius, or at the
	 * closest approach within 2.5 times of it with a quality from the miss
	 * distance. Self-destructs when sinking to the ground away from the target.
	 */
	private void checkInterceptFuse(ServerLevel level) {
		if (age < 6) return;
		boolean hasTarget = targetEntity != null && targetEntity.isAlive();
		double d = hasTarget ? targetEntity.getBoundingBox().getCenter().distanceTo(position()) : Double.MAX_VALUE;
		// An interceptor sinking within 1.5 blocks of the ground and more than 12 blocks from its
		// target, or with no target at all, self-destructs.
		if (d > 12 && getDeltaMovement().y < 0
				&& AirDefense.heightAboveGround(level, position()) < 1.5) {
			selfDestruct();
			return;
		}
		if (!hasTarget) return;
		// Fuse radius grows with the target's speed.
		double fuse = 3.0 + targetEntity.getDeltaMovement().length() * 0.35;
		if (d < fuse) {
			fuseOn(1f);
		} else if (d < fuse * 2.5) {
			// bestMiss records the closest approach inside 2.5 times the fuse radius. A 0.3-block
			// rise past it counts as opening and fires the fuse.
			if (d < bestMiss) {
				bestMiss = d;
			} else if (d > bestMiss + 0.3) {
				// Opening: this was the closest approach. Quality falls off
				// with how far outside the fuse radius it was.
				fuseOn((float) Mth.clamp(1.0 - (bestMiss - fuse) / (fuse * 1.5), 0, 1));
			}
		}
	}

	private void fuseOn(float quality) {
		if (targetEntity instanceof AirTarget t) {
			interceptHit(t, quality);
		} else {
			detonate(position(), getDeltaMovement(), targetEntity);
		}
	}

	/** Proximity fuse for IR homing missiles. */
	private void checkProximity() {
		if (targetEntity == null || !targetEntity.isAlive() || age < 6) return;
		double d = targetEntity.getBoundingBox().getCenter().distanceTo(position());
		double fuse = isInterceptor() ? 3.0 + targetEntity.getDeltaMovement().length() * 0.35 : 1.6;
		if (d < fuse) detonate(position(), getDeltaMovement(), targetEntity);
	}

	/** Overfly attack: detonate downward on the first hittable living entity below. */
	private void checkOverfly(ServerLevel level) {
		if (age < 4) return;
		// The box is 2.4 blocks wide and reaches 4 blocks below the missile.
		AABB below = new AABB(getX() - 1.2, getY() - 4, getZ() - 1.2, getX() + 1.2, getY(), getZ() + 1.2);
		for (Entity e : level.getEntities(this, below, en -> en instanceof LivingEntity && canHitEntity(en))) {
			detonate(e.getBoundingBox().getCenter().add(0, e.getBbHeight() * 0.5, 0), new Vec3(0, -1, 0), e);
			return;
		}
	}

	private void interceptHit(AirTarget victim, float quality) {
		ServerLevel level = (ServerLevel) level();
		// The kill chance is scaled by fuse quality. The blast itself never breaks blocks.
		float pk = AirDefense.killChance(type, victim) * quality;
		boolean kill = random.nextFloat() < pk;
		String what = victim instanceof MissileEntity vm ? vm.type.id : ((Entity) victim).getType().toShortString();
		AdvancedWar.LOGGER.info("[flight] {} intercepts {} at {} (pk {}) -> {}",
				type.id, what, position(), String.format(java.util.Locale.ROOT, "%.2f", pk), kill ? "KILL" : "miss");
		Vec3 at = position();
		level.explode(this, at.x, at.y, at.z, type.power, Level.ExplosionInteraction.NONE);
		if (kill) {
			victim.destroyByInterceptor(level);
			Warheads.airburstFx(level, at, 1.0f);
			Awards.intercept(level, side, victim);
		}
		if (type.id.equals("a235")) {
			// Nuclear interceptor: chance to kill other air targets nearby.
			Warheads.airburstFx(level, at, 3.0f);
			// The a235 rolls against every other valid air target within 28 blocks, at 60% of its
			// kill chance.
			for (Entity e : level.getEntities(this, new AABB(at, at).inflate(28),
					en -> en instanceof AirTarget t && en != victim && t.isValidAirTarget())) {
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

	private void breakUp(ServerLevel level) {
		level.sendParticles(ParticleTypes.CLOUD, getX(), getY(), getZ(), 12, 0.6, 0.6, 0.6, 0.05);
		level.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY(), getZ(), 6, 0.3, 0.3, 0.3, 0.02);
		discard();
	}

	public void destroyInAir() {
		if (!(level() instanceof ServerLevel level)) return;
		com.talvitia.advancedwar.api.RaidHooks.downed(this);
		Vec3 at = position();
		// For example, diameter 0.5 gives a blast of power 3, and the power never exceeds 5.
		level.explode(this, at.x, at.y, at.z, Math.min(5f, 2.0f + type.diameter * 2f), Level.ExplosionInteraction.NONE);
		Warheads.airburstFx(level, at, Math.min(3f, 1f + type.length * 0.08f));
		for (int i = 0; i < 3; i++) {
			SpentStageEntity.spawnDebris(level, this, getDeltaMovement().scale(0.3).add(random.nextGaussian() * 0.4, 0.3, random.nextGaussian() * 0.4));
		}
		discard();
	}

	private void selfDestruct() {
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
		// discard comes first, so any second detonate call in the same tick returns here and the
		// warhead fires only once.
		if (isRemoved()) return; // already detonated this tick
		discard();
		// Decoys only break up; they never reach RaidHooks or Warheads.
		if (decoy) {
			breakUp(level);
			return;
		}
		AdvancedWar.LOGGER.info("[flight] {} detonates at {} age {} hit {}",
				type.id, at, age, hit == null ? "-" : hit.getType().toShortString());
		com.talvitia.advancedwar.api.RaidHooks.struck(this, at);
		// Interceptors just explode; no warhead effects.
		if (type.category == com.talvitia.advancedwar.missile.MissileType.Category.INTERCEPTOR) {
			level.explode(this, at.x, at.y, at.z, type.power,
					Level.ExplosionInteraction.NONE);
			return;
		}
		Warheads.detonate(level, this, type, at, dir, hit, isReentryVehicle(), isSubmunition());
	}

	/** Block position of the target, or of the missile when it has none. */
	public BlockPos targetBlock() {
		return target == null ? blockPosition() : BlockPos.containing(target);
	}

	public int flightAge() { return age; }

	/**
	 * Returns this so the call can be chained onto a launch helper.
	 */
	public MissileEntity firedFrom(Entity carrier) {
		this.launcherId = carrier.getUUID();
		return this;
	}
}
