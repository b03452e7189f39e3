/*
 * A recon drone entity that one player flies from their client while the server checks input,
 * drops grenades, marks targets and runs an autopilot once the pilot lets go. spawn or takeOver
 * binds a pilot and records the drone in the static per-player ACTIVE map; letGo, remove and
 * onPilotHurt undo or trigger that binding. Each server tick drains the battery, samples radio and
 * GNSS jamming, rescans the map every 40 ticks, then either checks the link while piloted or steps
 * the autopilot state machine, which ends in land or crash. Synced data carries pilot id, battery,
 * grenades, mode, jam and home to clients, whose tick only spins the rotor and calls client hooks.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.defense.drone.DroneEntity;
import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.talvitia.advancedwar.world.Warheads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A small recon drone: camera forward, two drop grenades.
 * One pilot at a time; radio jamming cuts the link, GNSS jamming
 * leaves it drifting.
 */
public class MavicEntity extends DroneEntity {

    /**
     * Battery life in ticks, drained by one each server tick: 20 * 60 * 4 = 4800, four minutes at
     * 20 ticks per second.
     */
    public static final int BATTERY    = 20 * 60 * 4;
    public static final int GRENADES   = 2;

    // --- autopilot ----------------------------------------------------
    public static final int PILOTED = 0, HOLD = 1, HOME = 2, LANDING = 3, LOST = 4;
    // --- control flags (pilot → server) --------------------------------
    public static final int FLAG_DROP  = 1;
    /**
     * Flags are single bits, so one frame can carry several; flags 5 (DROP | HOME) drops a
     * grenade, then hands the drone to the HOME autopilot.
     */
    public static final int FLAG_MARK  = 1 << 1;
    public static final int FLAG_HOME  = 1 << 2;
    public static final int FLAG_EXIT  = 1 << 3;
    public static final int FLAG_CRASH = 1 << 4;

    /**
     * The pilot's network entity id for clients, -1 when nobody flies; the server identifies the
     * pilot by the UUID field.
     */
    private static final EntityDataAccessor<Integer> DATA_PILOT     = SynchedEntityData.defineId(MavicEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BATTERY   = SynchedEntityData.defineId(MavicEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte>    DATA_GRENADES  = SynchedEntityData.defineId(MavicEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte>    DATA_MODE      = SynchedEntityData.defineId(MavicEntity.class, EntityDataSerializers.BYTE);
    /**
     * The larger of radio and GNSS jamming strength, rewritten only when it moves by more than
     * 0.02.
     */
    private static final EntityDataAccessor<Float>   DATA_JAM       = SynchedEntityData.defineId(MavicEntity.class, EntityDataSerializers.FLOAT);
    /** Autopilot home point. */
    private static final EntityDataAccessor<Vector3f> DATA_HOME =
            SynchedEntityData.defineId(MavicEntity.class, EntityDataSerializers.VECTOR3);

    /** The drone each pilot currently flies. */
    private static final Map<UUID, MavicEntity> ACTIVE = new HashMap<>();

    /**
     * Set only on the server; null means the autopilot flies the drone.
     */
    @Nullable private UUID pilot;
    /**
     * jammedFor counts consecutive ticks of strong radio jamming; holdTicks counts ticks spent in
     * HOLD and is reset by letGo.
     */
    private int jammedFor, holdTicks;
    /**
     * Heading for LOST drift; the identity check against Vec3.ZERO marks it as not yet chosen.
     */
    private Vec3 drift = Vec3.ZERO;
    /**
     * Client-side rotor angle, advanced 2.6 per tick.
     */
    public float prop;

    public MavicEntity(EntityType<? extends MavicEntity> type, Level level) {
        super(type, level);
    }

    /** Server: fly the drone the player carries out. */
    public static MavicEntity spawn(ServerLevel level, ServerPlayer player, int grenades) {
        MavicEntity d = new MavicEntity(ReconRegistry.MAVIC.get(), level);
        Vec3 look = player.getLookAngle();
        // Starts one block ahead of the player horizontally and 0.3 below eye level; home is the
        // player's feet.
        Vec3 p = player.getEyePosition().add(look.x * 1.0, -0.3, look.z * 1.0);
        d.setPos(p);
        d.setYRot(player.getYRot());
        d.setOwner(player);
        d.setSide(player.getUUID());
        d.entityData.set(DATA_GRENADES, (byte) grenades);
        d.entityData.set(DATA_HOME, player.position().toVector3f());
        d.pilot = player.getUUID();
        d.entityData.set(DATA_PILOT, player.getId());
        // A player keeps at most one drone in ACTIVE; a drone they were already flying is sent
        // home.
        MavicEntity old = ACTIVE.put(player.getUUID(), d);
        if (old != null && old != d) old.letGo(HOME);
        return d;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_PILOT, -1);
        // A fresh drone starts with a full battery and in PILOTED mode.
        b.define(DATA_BATTERY, BATTERY);
        b.define(DATA_GRENADES, (byte) 0);
        b.define(DATA_MODE, (byte) PILOTED);
        b.define(DATA_JAM, 0f);
        b.define(DATA_HOME, new Vector3f());
    }

    @Override protected float maxHealth() { return 3f; }
    @Override public float getEvasion() { return 0.30f; }
    @Override public boolean isSmallTarget() { return true; }

    // --- accessors -----------------------------------------------------

    public int getPilotId() { return entityData.get(DATA_PILOT); }
    public int battery() { return entityData.get(DATA_BATTERY); }
    public int grenades() { return entityData.get(DATA_GRENADES); }
    public int mode() { return entityData.get(DATA_MODE); }
    public float jam() { return entityData.get(DATA_JAM); }
    /**
     * Home is stored as a float vector, so it comes back with float precision.
     */
    public Vec3 home() { return new Vec3(entityData.get(DATA_HOME)); }

    /** Control range; on the server the FPV's range. */
    public int range() {
        // Clients have no server level and show a fixed range of 160.
        return level() instanceof ServerLevel sl ? FpvDroneEntity.range(sl) : 160;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return level().isClientSide && ReconClientHooks.isLocalPilot(this);
    }

    // --- flight --------------------------------------------------------

    /** Server: one input frame from the pilot. */
    public void applyControl(ServerPlayer from, Vec3 pos, float yaw, float pitch, int flags) {
        // Frames from anyone but the current pilot are ignored, including after letGo cleared the
        // pilot.
        if (pilot == null || !pilot.equals(from.getUUID())) return;
        // The client flies the drone; the server only takes the position
        // when it is a short step from where it was.
        if (pos.distanceTo(position()) < 3.5) {
            // Velocity becomes the step itself so it matches the client's motion; a jump of 4
            // blocks is refused, yet the flags below still apply.
            setDeltaMovement(pos.subtract(position()));
            setPos(pos); setYRot(yaw); setXRot(pitch);
        }
        ServerLevel level = (ServerLevel) level();
        // Crash returns at once, so no other flag acts on the discarded drone.
        if ((flags & FLAG_CRASH) != 0) { crash(level); return; }
        if ((flags & FLAG_DROP) != 0) drop(level);
        if ((flags & FLAG_MARK) != 0) markAhead(level, yaw, pitch);
        // HOME wins over EXIT when both bits are set.
        if ((flags & FLAG_HOME) != 0) letGo(HOME);
        else if ((flags & FLAG_EXIT) != 0) letGo(HOLD);
    }

    public void letGo(int next) {
        // The two-argument remove drops the entry only if it still maps to this drone, so a newer
        // drone of the same player stays registered.
        if (pilot != null) ACTIVE.remove(pilot, this);
        pilot = null;
        entityData.set(DATA_PILOT, -1);
        entityData.set(DATA_MODE, (byte) next);
        holdTicks = 0;
    }

    /** "Take control" on a drone nobody flies. */
    public boolean takeOver(ServerPlayer player) {
        if (pilot != null) return false;
        // Only the owning side may take over, never a LOST drone, and only from within control
        // range.
        if (mode() == LOST || !player.getUUID().equals(side)) return false;
        if (player.distanceTo(this) > range()) return false;
        pilot = player.getUUID();
        entityData.set(DATA_PILOT, player.getId());
        entityData.set(DATA_MODE, (byte) PILOTED);
        MavicEntity old = ACTIVE.put(player.getUUID(), this);
        if (old != null && old != this) old.letGo(HOME);
        return true;
    }

    private void drop(ServerLevel level) {
        int n = grenades();
        // With no grenades left nothing happens.
        if (n <= 0) return;
        entityData.set(DATA_GRENADES, (byte) (n - 1));
        VogEntity g = new VogEntity(level, this, getOwner());
        g.setPos(getX(), getY() - 0.25, getZ());
        // The grenade starts 0.25 below the drone with 80% of its velocity: 0.5 per tick forward
        // becomes 0.4.
        g.setDeltaMovement(getDeltaMovement().scale(0.8));
        level.addFreshEntity(g);
        level.playSound(null, blockPosition(), SoundEvents.DISPENSER_LAUNCH,
                SoundSource.NEUTRAL, 0.6f, 1.6f);
        AdvancedWar.LOGGER.info("[mavic] drops a grenade at {}", position());
    }

    /** Raycast from the camera and pin whatever sits in the crosshair. */
    private void markAhead(ServerLevel level, float yaw, float pitch) {
        Vec3 eye = position();
        Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
        // A block raycast up to 256 blocks along the camera direction, then an entity search along
        // the same segment, cut at the block hit.
        Vec3 end = eye.add(dir.scale(256));
        HitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, this));
        Vec3 to = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level, this, eye, to,
                new AABB(eye, to).inflate(1),
                e -> e.isAlive() && !(e instanceof DroneEntity) && e != getOwner(), 0.5f);
        BlockPos at;
        String label;
        // An entity hit wins over a block; a player is labelled by name, other entities by type.
        if (ehr != null) {
            at = ehr.getEntity().blockPosition();
            label = ehr.getEntity() instanceof Player p ? p.getGameProfile().getName()
                    : ehr.getEntity().getType().getDescription().getString();
        } else if (hit.getType() == HitResult.Type.MISS) {
            // Neither a block nor an entity in the crosshair: nothing is marked.
            return;
        } else {
            at = BlockPos.containing(hit.getLocation());
            // Block marks carry an empty label.
            label = "";
        }
        ReconMarks.mark(level, side, at, (byte) 4, label);
        level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.NEUTRAL, 0.5f, 1.8f);
    }

    /** A shot lands on the pilot → their drone flies home. */
    public static void onPilotHurt(Player p) {
        MavicEntity d = ACTIVE.get(p.getUUID());
        // A removed drone is left alone.
        if (d == null || d.isRemoved()) return;
        AdvancedWar.LOGGER.info("[mavic] pilot {} hit, the drone goes home",
                p.getGameProfile().getName());
        d.letGo(HOME);
    }

    // --- tick ----------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        age++;
        if (level().isClientSide) {
            prop += 2.6f;
            // Starts the rotor sound once, on the first client tick.
            if (age == 1) ReconClientHooks.droneSound(this);
            if (isControlledByLocalInstance()) ReconClientHooks.mavicFly(this);
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // The unclamped value feeds the battery check below, while the synced value never drops
        // under 0.
        int battery = battery() - 1;
        entityData.set(DATA_BATTERY, Math.max(0, battery));
        float radio = Jamming.strength(level, position(), side, Jamming.Band.RADIO);
        float gnss  = Jamming.strength(level, position(), side, Jamming.Band.GNSS);
        float worst = Math.max(radio, gnss);
        if (Math.abs(worst - jam()) > 0.02f) entityData.set(DATA_JAM, worst);

        // The map builds itself around it even by autopilot.
        if (age % 40 == 0)
            ReconMarks.scan(level, this, side, 28);

        if (pilot != null) {
            // Radio above 0.85 must last 13 consecutive ticks to cut the link; any weaker tick
            // resets the count.
            jammedFor = radio > 0.85f ? jammedFor + 1 : 0;
            Player p = level.getPlayerByUUID(pilot);
            String why = null;
            // The checks run in order and only the first reason is logged.
            if (jammedFor > 12) why = "jammed";
            else if (p == null || !p.isAlive() || p.level() != level) why = "no pilot";
            else if (p.distanceTo(this) > range()) why = "range";
            else if (battery < 20 * 15) why = "battery";
            if (why != null) {
                AdvancedWar.LOGGER.info("[mavic] link lost at {} ({})", position(), why);
                // Strong GNSS jamming leaves it LOST; otherwise it flies home.
                letGo(gnss > 0.5f ? LOST : HOME);
            }
            // A piloted drone skips the autopilot; its movement comes only from applyControl.
            return;
        }
        autopilot(level, gnss);
    }

    private void autopilot(ServerLevel level, float gnss) {
        int mode = mode();
        // GNSS jamming overrides every mode but LANDING, and runs first, so a LOST drone with an
        // empty battery keeps drifting instead of landing.
        if (gnss > 0.5f && mode != LANDING) { mode = LOST; entityData.set(DATA_MODE, (byte) LOST); }
        if (battery() <= 0 && mode != LOST) { mode = LANDING; entityData.set(DATA_MODE, (byte) LANDING); }

        Vec3 pos = position();
        Vec3 v = getDeltaMovement();
        Vec3 want;
        switch (mode) {
            case HOLD -> {
                want = Vec3.ZERO;
                // Hovers for 600 ticks (30 seconds), then turns for home.
                if (++holdTicks > 20 * 30) entityData.set(DATA_MODE, (byte) HOME);
            }
            case HOME -> {
                Vec3 h = home();
                Vec3 flat = new Vec3(h.x - pos.x, 0, h.z - pos.z);
                // Keep clearing whatever is between here and home.
                int g = groundAt(pos.x, pos.z);
                // Aims for 18 blocks above the ground, 0.05 per block off, clamped: ground 64 at y
                // 70 gives 0.6, clamped to 0.3; at y 90 gives -0.4, clamped to -0.2.
                // Integer.MIN_VALUE from groundAt means no climb correction.
                double up = g == Integer.MIN_VALUE ? 0
                        : Mth.clamp((g + 18 - pos.y) * 0.05, -0.2, 0.3);
                want = flat.length() < 1.5 ? new Vec3(0, -0.15, 0)
                        : flat.normalize().scale(0.6).add(0, up, 0);
                // Within 1.5 blocks horizontally it switches to LANDING and sinks at 0.15 per
                // tick.
                if (flat.length() < 1.5) entityData.set(DATA_MODE, (byte) LANDING);
                // Yaw is only turned when there is a direction to face.
                if (flat.lengthSqr() > 1e-4)
                    setYRot((float) (Mth.atan2(-flat.x, flat.z) * Mth.RAD_TO_DEG));
            }
            case LANDING -> want = new Vec3(0, -0.15, 0);
            // Any other mode, LOST and PILOTED included, drifts: a random heading at 0.08 per
            // tick, chosen once, plus a 0.06 sink.
            default -> {
                if (drift == Vec3.ZERO)
                    drift = new Vec3(random.nextGaussian(), 0, random.nextGaussian())
                            .normalize().scale(0.08);
                want = drift.add(0, -0.06, 0);
            }
        }
        // Velocity closes 12% of the gap to the target each tick: from rest toward 0.6 it reaches
        // 0.072 on the first tick.
        v = v.add(want.subtract(v).scale(0.12));
        setDeltaMovement(v);
        // If loadedAt rejects the next position the drone stays put, though the new velocity is
        // kept.
        if (!loadedAt(pos.add(v))) return;
        move(MoverType.SELF, v);

        // Touching down from above, or resting on ground, ends the flight.
        if ((verticalCollision && v.y < 0) || onGround()) land(level);
    }

    private void land(ServerLevel level) {
        ItemStack stack = new ItemStack(ReconRegistry.MAVIC_ITEM.get());
        Player owner = side == null ? null : level.getPlayerByUUID(side);
        // Goes back into the owner's inventory only within 5 blocks and if it fits; otherwise it
        // drops as an item. The stack is new, so battery and grenades are not written onto it.
        if (owner != null && owner.distanceTo(this) < 5
                && owner.getInventory().add(stack)) {
            AdvancedWar.LOGGER.info("[mavic] back in {}'s hands", owner.getGameProfile().getName());
        } else {
            level.addFreshEntity(new ItemEntity(level, getX(), getY() + 0.2, getZ(), stack));
            AdvancedWar.LOGGER.info("[mavic] lands at {}", blockPosition().toShortString());
        }
        discard();
    }

    private void crash(ServerLevel level) {
        Warheads.airburstFx(level, position(), 0.2f);
        // Unbinding before discard clears the pilot's ACTIVE entry.
        letGo(LOST);
        discard();
    }

    @Override
    protected void shotDown(DamageSource source) {
        // Only the server runs the crash.
        if (level() instanceof ServerLevel sl) {
            AdvancedWar.LOGGER.info("[mavic] shot down at {} by {}", position(), source.getMsgId());
            crash(sl);
        }
    }

    @Override
    public void destroyByInterceptor(ServerLevel level) {
        // The pilot is released before the drone is destroyed.
        letGo(LOST);
        super.destroyByInterceptor(level);
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The local pilot's drone ignores server updates so they don't fight client flight; other
        // drones snap to the position without interpolating.
        if (isControlledByLocalInstance()) return;
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Removal by any path also clears the pilot's ACTIVE entry on the server.
        if (!level().isClientSide && pilot != null) ACTIVE.remove(pilot, this);
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Pilot, mode and jam are not saved.
        tag.putInt("Battery", battery());
        tag.putByte("Grenades", (byte) grenades());
        Vec3 h = home();
        tag.putDouble("HomeX", h.x);
        tag.putDouble("HomeY", h.y);
        tag.putDouble("HomeZ", h.z);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_BATTERY, tag.getInt("Battery"));
        entityData.set(DATA_GRENADES, tag.getByte("Grenades"));
        entityData.set(DATA_HOME, new Vec3(
                tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ")).toVector3f());
        // A reloaded drone always flies home, whatever mode it was saved in.
        entityData.set(DATA_MODE, (byte) HOME);
    }
}
