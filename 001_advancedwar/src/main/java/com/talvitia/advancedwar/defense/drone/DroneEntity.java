package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.flight.FlightSync;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Warheads;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Base for the small drones: air targets with their own health that
 * can be shot down or destroyed by interceptors.
 */
public abstract class DroneEntity extends Projectile implements AirTarget {
	/**
	 * Health is synced data so clients see the same value as the server.
	 */
	private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(DroneEntity.class,
			EntityDataSerializers.FLOAT);
	/**
	 * Yaw, pitch and roll as the server flies them; clients take the attitude from this rather than
	 * from movement packets (see {@link #followServer}).
	 */
	private static final EntityDataAccessor<Vector3f> DATA_ATT = SynchedEntityData.defineId(DroneEntity.class,
			EntityDataSerializers.VECTOR3);
	private final FlightSync sync = new FlightSync();
	/** Bank angle on the client, smoothed from the synced attitude. */
	public float roll, rollO;

	@Nullable
	protected UUID side;
	public int age;

	protected DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
		super(type, level);
		this.noPhysics = false;
	}

	protected abstract float maxHealth();

	/** Called once health runs out. Server side. */
	protected abstract void shotDown(DamageSource source);

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// This runs from the Entity constructor before subclass fields are set, so maxHealth()
		// must return a constant.
		builder.define(DATA_HEALTH, maxHealth());
		builder.define(DATA_ATT, new Vector3f());
	}

	/** Server: face this way and publish the attitude, roll included, to clients. */
	protected void setAttitude(float yaw, float pitch, float roll) {
		setYRot(yaw);
		setXRot(pitch);
		entityData.set(DATA_ATT, new Vector3f(yaw, pitch, roll));
	}

	/** Client: ease the drawn position and attitude toward what the server reports. */
	protected void followServer() {
		rollO = roll;
		sync.tick(this);
		sync.attitude(this, entityData.get(DATA_ATT));
		roll = sync.roll();
	}

	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
		sync.packet(this, x, y, z); // rotation comes from the synced attitude
	}

	public float getHealth() {
		return entityData.get(DATA_HEALTH);
	}

	protected void setHealth(float h) {
		entityData.set(DATA_HEALTH, h);
	}

	public void setSide(@Nullable UUID side) {
		this.side = side;
	}

	@Nullable
	@Override
	public UUID getSide() {
		return side;
	}

	@Override
	public AirDefense.TargetClass getTargetClass() {
		return AirDefense.TargetClass.DRONE;
	}

	@Override
	@Nullable
	public Vec3 getPredictedImpact() {
		return null;
	}

	@Override
	public boolean isValidAirTarget() {
		return isAlive();
	}

	@Override
	public void destroyByInterceptor(ServerLevel level) {
		RaidHooks.downed(this);
		Warheads.airburstFx(level, position(), 0.5f);
		discard();
	}

	@Override
	public boolean isPickable() {
		return !isRemoved();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage only counts on the server and only while the drone exists. False tells the caller
		// nothing was applied.
		if (level().isClientSide || isRemoved() || isInvulnerableTo(source))
			return false;
		float h = getHealth() - amount;
		setHealth(h);
		// Health may go below zero. Once shotDown removes the drone, the isRemoved check blocks
		// later hits.
		if (h <= 0)
			shotDown(source);
		return true;
	}

	/** Terrain height under (x,z), or Integer.MIN_VALUE if that chunk isn't loaded. */
	protected int groundAt(double x, double z) {
		int bx = Mth.floor(x), bz = Mth.floor(z);
		// Floor before shifting so negative coordinates land in the right chunk. For example, x =
		// -0.5 gives block -1 and chunk -1.
		if (!level().hasChunk(bx >> 4, bz >> 4))
			return Integer.MIN_VALUE;
		return level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
	}

	/** Whether the block at that point is loaded. */
	protected boolean loadedAt(Vec3 p) {
		return level().isLoaded(BlockPos.containing(p));
	}

	/** Steers {@code from} toward {@code to} by at most {@code maxDeg}, returns unit vector. */
	protected static Vec3 turnTowards(Vec3 from, Vec3 to, double maxDeg) {
		// Both vectors must be unit length. The clamp keeps rounding just past ±1 from making acos
		// return NaN.
		double dot = Mth.clamp(from.dot(to), -1, 1);
		double ang = Math.acos(dot);
		double max = Math.toRadians(maxDeg);
		if (ang <= max || ang < 1.0e-6)
			return to;
		// This is a linear blend and not a true rotation, so the turn is a little under maxDeg.
		// For 90° with a 30° cap, t is 1/3 and the result turns about 26.6°.
		double t = max / ang;
		Vec3 v = from.scale(1 - t).add(to.scale(t));
		// Nearly opposite vectors can cancel out in the blend. In that case it returns the target
		// as is.
		return v.lengthSqr() < 1.0e-8 ? to : v.normalize();
	}

	/** Yaw/pitch to face a velocity vector. */
	protected void faceVelocity(Vec3 v) {
		double h = Math.sqrt(v.x * v.x + v.z * v.z);
		// A near-zero velocity keeps the current facing instead of snapping to the atan2(0,0)
		// angle.
		if (v.lengthSqr() < 1.0e-6)
			return;
		setYRot((float) (Mth.atan2(-v.x, v.z) * (180F / (float) Math.PI)));
		setXRot((float) (-Mth.atan2(v.y, h) * (180F / (float) Math.PI)));
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double dist) {
		// Rendered out to 512 blocks; the argument is a squared distance.
		return dist < 512 * 512;
	}

	@Override
	public boolean isOnFire() {
		return false;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (side != null)
			tag.putUUID("Side", side);
		tag.putFloat("Health", getHealth());
		tag.putInt("Age", age);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Side is cleared when the tag lacks it, not left at its previous value.
		side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
		// Without a saved value, health stays at the maxHealth() default.
		if (tag.contains("Health"))
			setHealth(tag.getFloat("Health"));
		age = tag.getInt("Age");
	}
}
