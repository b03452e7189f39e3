/*
 * Drives a player-piloted kamikaze drone. spawn registers each drone in ACTIVE under its pilot's
 * UUID. While piloted, the pilot's client moves it and sends input to applyControl, and the server
 * tick only drains the battery and checks jamming, pilot state and range. Any failure calls
 * loseLink, which clears the pilot so later server ticks fly it ballistically until a block hit
 * triggers detonate. loseLink and remove drop the ACTIVE entry only while it still maps to this
 * drone.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.defense.client.DClientHooks;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.world.Warheads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An FPV kamikaze drone. Flown by a player over a radio or fiber link with
 * a finite range and battery; the link drops when the pilot is hurt, gone,
 * out of range, or jammed, and the drone then falls until it hits something.
 */
public class FpvDroneEntity extends DroneEntity {
	/**
	 * Warhead codes stored in DATA_WARHEAD; detonate runs the frag branch for any value other than
	 * HEAT.
	 */
	public static final int HEAT = 0, FRAG = 1;
	/**
	 * Server ticks drain one unit per tick, so a full charge lasts 150 seconds at 20 ticks per
	 * second before the link drops.
	 */
	public static final int BATTERY = 3000; // ticks
	/** Control flags in the pilot's input packet. */
	public static final int FLAG_DETONATE = 1, FLAG_EXIT = 2;
	/** Maximum range over a fiber link. */
	public static final int SPOOL = 450;

	/**
	 * Entity id of the pilot, or -1 with no link; clients read it to find the pilot and to draw
	 * smoke once unpiloted.
	 */
	private static final EntityDataAccessor<Integer> DATA_PILOT = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_BATTERY = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Byte> DATA_WARHEAD = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.BYTE);
	/**
	 * Link range in blocks, fixed at spawn and compared against pilot distance every server tick.
	 */
	private static final EntityDataAccessor<Integer> DATA_RANGE = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_FIBER = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.BOOLEAN);
	/** 0..1 jamming strength at the drone. */
	private static final EntityDataAccessor<Float> DATA_JAM = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.FLOAT);
	/**
	 * Launch point, written once at spawn and read back only through getOrigin.
	 */
	private static final EntityDataAccessor<Vector3f> DATA_ORIGIN = SynchedEntityData.defineId(FpvDroneEntity.class,
			EntityDataSerializers.VECTOR3);

	/** One drone per pilot at a time; newest wins. */
	private static final Map<UUID, FpvDroneEntity> ACTIVE = new HashMap<>();

	/**
	 * Server-side link owner; null means no link. It is not saved, so a drone loaded from disk has
	 * no pilot and falls.
	 */
	@Nullable
	private UUID pilot;
	/**
	 * Consecutive server ticks with jamming above 0.85; any weaker tick resets it to zero.
	 */
	private int jammedFor;
	/**
	 * Makes each client instance start the drone sound once.
	 */
	private boolean soundStarted;

	/** Prop spin accumulator, client side. */
	public float prop;

	public FpvDroneEntity(EntityType<? extends FpvDroneEntity> type, Level level) {
		super(type, level);
	}

	public static FpvDroneEntity spawn(ServerLevel level, ServerPlayer player, int warhead) {
		return spawn(level, player, warhead, false);
	}

	/**
	 * Spawns 1.2 blocks ahead of the eye along the horizontal look and 0.2 below it. A fiber link
	 * caps range at SPOOL. Registering replaces any earlier drone of the same pilot, which loses
	 * its link and falls.
	 */
	public static FpvDroneEntity spawn(ServerLevel level, ServerPlayer player, int warhead, boolean fiber) {
		FpvDroneEntity d = new FpvDroneEntity((EntityType<FpvDroneEntity>) DRegistry.FPV_DRONE.get(), level);
		Vec3 look = player.getLookAngle();
		Vec3 p = player.getEyePosition().add(look.x * 1.2, -0.2, look.z * 1.2);
		d.setPos(p);
		d.setYRot(player.getYRot());
		d.setOwner(player);
		d.setSide(player.getUUID());
		d.entityData.set(DATA_WARHEAD, (byte) warhead);
		d.entityData.set(DATA_RANGE, fiber ? Math.min(SPOOL, range(level)) : range(level));
		d.entityData.set(DATA_FIBER, fiber);
		d.entityData.set(DATA_ORIGIN, p.toVector3f());
		d.pilot = player.getUUID();
		d.entityData.set(DATA_PILOT, player.getId());
		FpvDroneEntity old = ACTIVE.put(player.getUUID(), d);
		if (old != null && old != d)
			old.loseLink();
		return d;
	}

	/** Range tracks server view distance. */
	public static int range(ServerLevel level) {
		int view = level.getServer().getPlayerList().getViewDistance();
		// For example, view distance 10 gives 160 - 24 = 136 blocks; view 4 gives 40, raised to
		// 96; view 40 gives 616, cut to 600.
		return Math.max(96, Math.min(600, view * 16 - 24));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_PILOT, -1);
		builder.define(DATA_BATTERY, BATTERY);
		builder.define(DATA_WARHEAD, (byte) 0);
		// This default holds until spawn sets the range, and again after a reload because range is
		// not saved.
		builder.define(DATA_RANGE, 160);
		builder.define(DATA_FIBER, false);
		builder.define(DATA_JAM, 0f);
		builder.define(DATA_ORIGIN, new Vector3f());
	}

	@Override
	protected float maxHealth() {
		return 4;
	}

	public int getPilotId() {
		return entityData.get(DATA_PILOT);
	}

	public int getBattery() {
		return entityData.get(DATA_BATTERY);
	}

	public int getWarhead() {
		return entityData.get(DATA_WARHEAD);
	}

	public int getRange() {
		return entityData.get(DATA_RANGE);
	}

	public boolean isFiber() {
		return entityData.get(DATA_FIBER);
	}

	public float getJam() {
		return entityData.get(DATA_JAM);
	}

	public Vec3 getOrigin() {
		return new Vec3(entityData.get(DATA_ORIGIN));
	}

	@Nullable
	public Player pilotEntity() {
		return level().getEntity(getPilotId()) instanceof Player p ? p : null;
	}

	@Override
	public float getEvasion() {
		return 0.35f;
	}

	@Override
	public boolean isSmallTarget() {
		return true;
	}

	/** The pilot's own instance owns this entity's physics. */
	@Override
	public boolean isControlledByLocalInstance() {
		// True only on the piloting player's client, so that client runs the physics while others
		// follow server updates.
		return level().isClientSide && DClientHooks.isLocalPilot(this);
	}

	/** Pilot's input, applied here: position chosen client-side, state validated server-side. */
	public void applyControl(ServerPlayer from, Vec3 pos, float yaw, float pitch, int flags) {
		// Ignores input from anyone but the current pilot, including every packet after loseLink.
		if (pilot == null || !pilot.equals(from.getUUID()))
			return;
		// Don't trust the client for big jumps.
		if (pos.distanceTo(position()) < 4.5) {
			// Moves of 4.5 blocks or more are dropped, but flags are still handled. Delta movement
			// is set to the step, so detonation direction and the later fall carry on from the
			// last move.
			setDeltaMovement(pos.subtract(position()));
			setPos(pos);
			setYRot(yaw);
			setXRot(pitch);
		}
		// When both flags are set, detonation wins over exit.
		if ((flags & FLAG_DETONATE) != 0)
			detonate((ServerLevel) level(), null);
		else if ((flags & FLAG_EXIT) != 0)
			loseLink();
	}

	/** Control gone: the drone falls ballistically from here on. */
	public void loseLink() {
		// The two-argument remove leaves ACTIVE alone if the pilot has already launched a newer
		// drone.
		if (pilot != null)
			ACTIVE.remove(pilot, this);
		pilot = null;
		// Setting -1 stops the client flying the drone and switches on its smoke trail.
		entityData.set(DATA_PILOT, -1);
	}

	/** Cuts the link of a pilot who got hurt. */
	public static void onPilotHurt(Player p) {
		// Only the pilot's current drone loses its link; older drones have already been cut.
		FpvDroneEntity d = ACTIVE.get(p.getUUID());
		if (d != null && !d.isRemoved()) {
			AdvancedWar.LOGGER.info("[fpv] pilot {} hit, link lost", p.getGameProfile().getName());
			d.loseLink();
		}
	}

	@Override
	public void tick() {
		super.tick();
		age++;
		if (level().isClientSide) {
			prop += 2.3f;
			if (!soundStarted) {
				soundStarted = true;
				DClientHooks.droneSound(this);
			}
			// While piloted, the local client flies the drone.
			if (isControlledByLocalInstance())
				DClientHooks.fpvFly(this);
			else if (getPilotId() < 0 && age % 2 == 0)
				level().addParticle(ParticleTypes.SMOKE, getX(), getY() + 0.1, getZ(), 0, 0.02, 0);
			return;
		}
		ServerLevel level = (ServerLevel) level();
		int battery = getBattery() - 1;
		// The synced value stays at zero or above, while the local battery can reach zero and end
		// the link below.
		entityData.set(DATA_BATTERY, Math.max(0, battery));
		if (pilot != null) {
			// Fiber ignores jammers entirely.
			float jam = isFiber() ? 0f : Jamming.strength(level, position(), side, Jamming.Band.RADIO);
			// Jam strength is re-synced only when it shifts by more than 0.02, which keeps data
			// updates rare.
			if (Math.abs(jam - getJam()) > 0.02f)
				entityData.set(DATA_JAM, jam);
			// At 0.9 strength the counter passes 12 on the 13th straight tick and the link drops.
			jammedFor = jam > 0.85f ? jammedFor + 1 : 0;
			if (jammedFor > 12) {
				AdvancedWar.LOGGER.info("[fpv] link jammed at {}", position());
				loseLink();
				return;
			}
			Player p = level.getPlayerByUUID(pilot);
			// Checks run in order, so the logged reason names the first cause: no pilot, then
			// battery, then range, else pilot dead or in another level.
			if (p == null || !p.isAlive() || p.level() != level || battery <= 0
					|| p.distanceTo(this) > getRange()) {
				AdvancedWar.LOGGER.info("[fpv] link lost at {} ({})", position(),
						p == null ? "no pilot" : battery <= 0 ? "battery"
								: p.distanceTo(this) > getRange() ? "range" : "pilot");
				loseLink();
			}
			// A piloted drone gets no server movement; its position comes only from applyControl.
			return;
		}
		// Ballistic decay: fall, and hit whatever is in the way.
		Vec3 v = getDeltaMovement().scale(0.97).add(0, -0.06, 0);
		// In unloaded terrain the drone holds still for this tick instead of moving blind.
		if (!loadedAt(position().add(v)))
			return;
		// Only blocks and fluids are traced here; entities in the path do not stop the fall.
		HitResult hit = level.clip(new ClipContext(position(), position().add(v),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
		if (hit.getType() != HitResult.Type.MISS) {
			setPos(hit.getLocation());
			detonate(level, null);
			return;
		}
		setDeltaMovement(v);
		move(MoverType.SELF, v);
		// 4200 ticks cap how long an unpiloted drone can keep falling.
		if (age > 4200) // 3.5 minutes
			discard();
	}

	@Override
	protected void shotDown(DamageSource source) {
		// Health is only reduced on the server by hurt, so this branch covers the real shoot-down.
		if (level() instanceof ServerLevel sl) {
			AdvancedWar.LOGGER.info("[fpv] shot down at {} by {}", position(), source.getMsgId());
			Warheads.airburstFx(sl, position(), 0.25f);
			loseLink();
			discard();
		}
	}

	@Override
	public void destroyByInterceptor(ServerLevel level) {
		// The link is cut first so ACTIVE no longer holds this drone once the base class discards
		// it.
		loseLink();
		super.destroyByInterceptor(level);
	}

	// ────────────────────────── Detonation ──────────────────────────

	public void detonate(ServerLevel level, @Nullable Entity hit) {
		// Stops a second detonation from the same drone, for example a late control packet.
		if (isRemoved())
			return;
		Vec3 at = position();
		// Uses velocity for the blast direction, falling back to facing when nearly still.
		Vec3 dir = getDeltaMovement().lengthSqr() > 1.0e-4 ? getDeltaMovement().normalize()
				: Vec3.directionFromRotation(getXRot(), getYRot());
		Entity owner = getOwner();
		boolean blocks = Config.BLOCK_DAMAGE.get();
		Level.ExplosionInteraction mode = blocks ? Level.ExplosionInteraction.TNT
				: Level.ExplosionInteraction.NONE;
		if (getWarhead() == HEAT) {
			// HEAT: deep narrow jet. Direct-hit entity takes the lot.
			if (hit != null) {
				// Resetting invulnerability makes sure the 40 damage lands even if the target was
				// just hurt.
				hit.invulnerableTime = 0;
				hit.hurt(damageSources().explosion(this, owner), 40f);
			}
			level.explode(this, at.x, at.y, at.z, 2.0f, mode);
			if (blocks)
				Warheads.bore(level, at, dir, 4, 1, 1000f);
			// Secondary blast slightly past the surface.
			Vec3 in = at.add(dir.scale(1.5));
			// Second blast 1.5 blocks along the direction of travel, past the first surface.
			level.explode(this, in.x, in.y, in.z, 2.4f, mode);
		} else {
			// Frag: broader blast plus fragment damage to living entities in line of sight.
			level.explode(this, at.x, at.y, at.z, 3.0f, mode);
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
					getBoundingBox().inflate(9))) {
				// Damage falls off linearly: 16 at the blast, 8 at 4.5 blocks, 0 at 9. A block
				// between the blast and the target's eyes shields it fully.
				double d = e.position().distanceTo(at);
				if (d > 9 || level.clip(new ClipContext(at, e.getEyePosition(),
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
						!= HitResult.Type.MISS)
					continue;
				e.hurt(damageSources().explosion(this, owner), (float) (16 * (1 - d / 9)));
			}
		}
		Warheads.fx(level, at, 0, 2.5f);
		AdvancedWar.LOGGER.info("[fpv] {} detonates at {}", getWarhead() == HEAT ? "HEAT" : "FRAG", at);
		loseLink();
		discard();
	}

	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
		// The piloting client sets the position itself; ignore server updates there.
		if (isControlledByLocalInstance())
			return;
		// Non-piloting clients snap straight to server updates, replacing the smoothing in
		// DroneEntity.
		setPos(x, y, z);
		setYRot(yRot);
		setXRot(xRot);
	}

	@Override
	public void remove(RemovalReason reason) {
		// Clients never touch ACTIVE, which only the server fills.
		if (!level().isClientSide && pilot != null)
			ACTIVE.remove(pilot, this);
		super.remove(reason);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Battery, warhead and link type are saved here; health, side and age are saved by
		// DroneEntity.
		tag.putInt("Battery", getBattery());
		tag.putByte("Warhead", (byte) getWarhead());
		tag.putBoolean("Fiber", isFiber());
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		entityData.set(DATA_BATTERY, tag.getInt("Battery"));
		entityData.set(DATA_WARHEAD, tag.getByte("Warhead"));
		entityData.set(DATA_FIBER, tag.getBoolean("Fiber"));
	}
}
