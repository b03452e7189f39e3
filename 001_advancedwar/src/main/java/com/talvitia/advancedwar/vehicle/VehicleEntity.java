/*
 * Runs a drivable rocket-launcher truck whose size, speed, steering, health and armour come from
 * its kind's Spec. Each tick, whichever side controls the vehicle turns the driver's forward and
 * strafe input into speed and yaw in control, then moves the hull in drive; the other side zeroes
 * its velocity and steps toward positions received through lerpTo. The server then does crush
 * damage and void removal, and the client works out hull pitch, roll, shown speed and exhaust
 * smoke. Kind, health, round count and alternate-round flag are synced to clients; owner, target
 * and salvo are kept only in fields and saved data. They arrive through takeOver and go to the
 * launcher block entity on deploy.
 */
package com.talvitia.advancedwar.vehicle;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.artillery.ArtyRegistry;
import com.talvitia.advancedwar.artillery.MlrsBlock;
import com.talvitia.advancedwar.artillery.MlrsBlockEntity;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A vehicle-mounted launcher, the drivable carrier form of the fixed {@link MlrsBlock}.
 *
 * <p>The controlling side applies throttle, steering and gravity itself; other sides interpolate
 * toward the last received position. Crouch-using it deploys it back into its launcher block.
 */
public class VehicleEntity extends Entity {

    /**
     * Holds the kind's ordinal as a byte; kind() clamps it back into range before using it as an
     * index.
     */
    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Number of rounds aboard; load raises it and deploy hands it to the block entity, but nothing
     * in this class lowers it.
     */
    private static final EntityDataAccessor<Integer> DATA_LOADED = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);
    /**
     * True when the rounds aboard are the kind's alternate round rather than its primary one; it
     * only changes while the count is zero.
     */
    private static final EntityDataAccessor<Boolean> DATA_ALT = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);

    /** Physical numbers of a kind. {@code seat} is the driver's seat offset in the vehicle's own space. */
    public record Spec(float vmax, float accel, float turn, float health, float armour, Vec3 seat, float width, float height, float length) {}

    /**
     * Per-tick numbers: vmax and accel are blocks per tick, turn is degrees per tick at full lock
     * and grip. Armour multiplies incoming damage, so a 20-point hit costs a TOS 9 health. Width
     * is the box's x and z size, and length is used only by the obstacle probe, dismount search
     * and ground sampling.
     */
    public static Spec spec(MlrsKind k) {
        return switch (k) {
            case GRAD -> new Spec(0.62F, 0.011F, 3.0F, 90F, 1.0F, new Vec3(0.41, 0.56, 1.24), 2.0F, 2.0F, 5.5F);
            case TORNADO -> new Spec(0.55F, 0.008F, 2.4F, 120F, 1.0F, new Vec3(0.60, 0.41, 3.10), 2.1F, 1.9F, 7.6F);
            case HIMARS -> new Spec(0.70F, 0.012F, 3.2F, 80F, 1.0F, new Vec3(0.41, 0.82, 2.00), 2.0F, 2.2F, 5.4F);
            // The cage soaks blast, so most of a strike's power is eaten.
            case TOS -> new Spec(0.50F, 0.010F, 3.6F, 160F, 0.45F, new Vec3(0, 0.03, 1.90), 2.6F, 1.9F, 5.4F);
        };
    }

    /** Owner handed on to the launcher block on deploy. */
    @Nullable private UUID owner;

    /** Fire target handed on to the launcher block on deploy. */
    @Nullable private BlockPos target;
    /**
     * Only stored, saved and handed on; nothing in this class reads it to decide anything.
     */
    private int salvo;

    /** Throttle state, forward blocks per tick; negative is reverse. */
    private float speed;

    /** Wheel angle, -1..1 of lock. */
    private float steer;

    /** Yaw change this tick, fed to riders so the camera turns with the hull. */
    private float deltaRotation;

    // Interpolation toward the last position received from the server.
    private int lerpSteps;
    /**
     * Target of the pending interpolation, set by lerpTo and reached by tickLerp over lerpSteps
     * ticks.
     */
    private double lerpX, lerpY, lerpZ, lerpYRot;

    /** Server-side crush tracking. */
    @Nullable
    private Vec3 lastServerPos;

    // client-interpolated presentation
    public float steerO, pitch, pitchO, roll, rollO;
    /**
     * Signed horizontal distance moved last tick as seen on the client, with positive meaning
     * forward. It drives the exhaust smoke and is exposed for other client code.
     */
    public double shownSpeed;

    public VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
        // Marks the entity as occupying its space, so block placement into it is refused.
        this.blocksBuilding = true;
    }

    /**
     * Kind is set first so that the box is resized before moveTo builds it at the new position.
     * The caller still has to add the returned entity to the level.
     */
    public static VehicleEntity create(Level level, MlrsKind kind, Vec3 pos, float yRot) {
        VehicleEntity v = new VehicleEntity(VehicleRegistry.VEHICLE.get(), level);
        v.setKind(kind);
        v.setHealth(spec(kind).health);
        v.moveTo(pos.x, pos.y, pos.z, yRot, 0);
        return v;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // These are placeholders: kind 0 is the first MlrsKind, and create or
        // readAdditionalSaveData overwrite health with the spec value.
        b.define(DATA_KIND, (byte) 0);
        b.define(DATA_HEALTH, 100f);
        b.define(DATA_LOADED, 0);
        b.define(DATA_ALT, false);
    }

    public MlrsKind kind() {
        MlrsKind[] all = MlrsKind.values();
        // Clamping keeps a bad synced byte from throwing: with four kinds, a 7 gives the last kind
        // and a negative value gives the first.
        return all[Mth.clamp(entityData.get(DATA_KIND), 0, all.length - 1)];
    }

    public void setKind(MlrsKind k) {
        entityData.set(DATA_KIND, (byte) k.ordinal());
        // The box depends on the kind's width and height, so it is rebuilt whenever the kind
        // changes.
        refreshDimensions();
    }

    public Spec spec() {
        return spec(kind());
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH);
    }

    /**
     * Only create, hurt and save loading write health, and hurt is the only path that can bring it
     * to zero and trigger destroy.
     */
    private void setHealth(float h) {
        entityData.set(DATA_HEALTH, h);
    }

    public int loaded() {
        return entityData.get(DATA_LOADED);
    }

    public boolean altLoad() {
        return entityData.get(DATA_ALT);
    }

    public float speed() {
        return speed;
    }

    public float steer() {
        return steer;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /** Takes over a launcher's owner, load and fire settings. */
    public void takeOver(@Nullable UUID owner, int loaded, boolean alt, @Nullable BlockPos target, int salvo) {
        // Loaded and alt go through entity data so clients see the takeover, and the count is
        // taken as given without a capacity check.
        this.owner = owner;
        entityData.set(DATA_LOADED, loaded);
        entityData.set(DATA_ALT, alt);
        this.target = target;
        this.salvo = salvo;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients learn of a kind change only through this sync, so they rebuild their box here as
        // well.
        if (DATA_KIND.equals(key)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        Spec s = spec();
        return EntityDimensions.fixed(s.width(), s.height());
    }

    @Override
    public Component getTypeName() {
        return ArtyRegistry.block(kind()).getName();
    }

    // --- passenger --------------------------------------------------------

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // Only a player sitting first can steer; any other first passenger leaves the vehicle
        // uncontrolled.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One rider at most, and only a player.
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    public float maxUpStep() {
        // Just over a block, so drive can roll up one-block steps that the blockedAt probe, set
        // 1.3 up, deliberately ignores.
        return 1.05F;
    }

    // --- tick -------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Interpolation runs before driving so that a side which has just become the controller
        // starts from the position it was lerping toward.
        tickLerp();
        // Cleared every tick so riders stop turning on ticks where control does not rotate the
        // hull.
        deltaRotation = 0F;

        // With no player driving, the server is the controller, so throttle and steer are zero and
        // speed coasts down through control.
        if (isControlledByLocalInstance()) {
            LivingEntity driver = getControllingPassenger();
            float throttle = driver == null ? 0 : driver.zza;
            float steerIn = driver == null ? 0 : driver.xxa;
            control(throttle, steerIn);
            drive();
        } else {
            // The non-controlling side moves only by interpolation; leftover velocity would
            // otherwise add its own drift.
            setDeltaMovement(Vec3.ZERO);
        }

        if (level().isClientSide) clientTick();
        else serverTick((ServerLevel) level());
    }

    private void control(float throttle, float steerIn) {
        Spec s = spec();
        steerO = steer;
        // Steer slews at most 0.15 per tick, so going from straight to full lock takes seven ticks
        // (six steps reach 0.9, and the seventh reaches 1.0).
        steer += Mth.clamp(steerIn - steer, -0.15F, 0.15F);

        // Used when the input opposes the current motion, for example 0.03 per tick off a
        // reversing speed before forward drive can build.
        float brake = 0.03F;
        if (throttle > 0.1F) {
            // Accelerate, tapering as it approaches top speed — the tail of the climb is gentle.
            speed = speed < -0.01F
                    ? Math.min(0F, speed + brake)
                    : Math.min(s.vmax(), speed + s.accel() * (1F - 0.6F * Math.max(0F, speed) / s.vmax()));
        } else if (throttle < -0.1F) {
            // Reverse: brake first, then back up slowly.
            speed = speed > 0.01F ? Math.max(0F, speed - brake) : Math.max(-s.vmax() * 0.3F, speed - s.accel() * 0.7F);
        } else {
            // Coasting loses 0.012 per tick, so a GRAD at 0.62 stops after 52 ticks.
            speed = approach(speed, 0F, 0.012F); // coast to a stop
        }

        // Wading takes 10% off each tick on top of the throttle result, and full submersion stops
        // the truck outright.
        if (isInWater()) speed *= 0.90F;
        if (isUnderWater()) speed = 0F;

        // Steer only works while the wheels are turning; a stationary truck does not pivot.
        if (Math.abs(speed) > 0.003F) {
            // Grip: below a crawl the steering answers less, which keeps very slow work from spinning the hull.
            float grip = Mth.clamp(Math.abs(speed) / 0.10F, kind() == MlrsKind.TOS ? 0.35F : 0F, 1F);
            // Reversing flips which way the nose goes.
            float turn = steer * s.turn() * grip * Math.signum(speed);
            setYRot(getYRot() - turn);
            // Kept so positionRider can turn the rider's body and head by the same amount this
            // tick.
            deltaRotation = -turn;
        } else if (kind() == MlrsKind.TOS && Math.abs(steer) > 0.05F) {
            // TOS on tracks: a small in-place pivot is allowed, slower than rolling.
            setYRot(getYRot() - steer * s.turn() * 0.35F);
            // At full lock a TOS pivots 3.6 × 0.35 = 1.26 degrees per tick in place.
            deltaRotation = -steer * s.turn() * 0.35F;
        }
    }

    private void drive() {
        // Pitch is zero, so this is a horizontal unit vector along the facing, with +z forward at
        // yaw 0.
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        double vy = getDeltaMovement().y;
        // On the ground a constant −0.1 keeps the hull pressed down so onGround stays true over
        // small dips. In the air it falls with gravity 0.08 and drag 0.98, capped at 3 blocks per
        // tick.
        vy = onGround() ? -0.1 : Math.max(-3.0, (vy - 0.08) * 0.98);
        // In water the fall is held to at most 0.06 per tick.
        if (isInWater()) vy = Math.max(vy, -0.06);
        // The probe runs before the move so a wall ahead, or behind when reversing, stops the hull
        // dead instead of grinding into it.
        if (Math.abs(speed) > 0.001F && blockedAt(fwd, Math.signum(speed))) speed = 0F;
        setDeltaMovement(fwd.x * speed, vy, fwd.z * speed);
        move(MoverType.SELF, getDeltaMovement());
        // Collisions the probe missed, such as low blocks the step could not climb, keep 40% of
        // the speed each tick.
        if (horizontalCollision) speed *= 0.4F; // a wall wins, but not instantly
    }

    /**
     * Looks along the direction of travel, half a hull length plus this tick's speed ahead, for a
     * solid block 1.3 above the base at the left edge, the centre and the right edge.
     */
    private boolean blockedAt(Vec3 fwd, float dir) {
        Spec s = spec();
        // The facing turned a quarter turn in the horizontal plane, used to spread the probe
        // points across the hull.
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        // For a GRAD at top speed the probes sit 2.75 + 0.62 = 3.37 blocks from the centre.
        double reach = s.length / 2 + Math.abs(speed);
        // Edge probes sit 0.25 inside each side; a 2.0-wide hull probes at −0.75, 0 and 0.75.
        for (double off : new double[]{-s.width / 2 + 0.25, 0, s.width / 2 - 0.25}) {
            // The probe point is 1.3 up, in the second layer above the base, so one-high steps are
            // left to the 1.05 step-up and only taller obstacles count.
            Vec3 p = position().add(fwd.scale(dir * reach)).add(side.scale(off)).add(0, 1.3, 0);
            BlockPos bp = BlockPos.containing(p);
            BlockState st = level().getBlockState(bp);
            if (!st.getCollisionShape(level(), bp).isEmpty()) return true;
        }
        return false;
    }

    private static float approach(float v, float to, float step) {
        // Moves by at most step without passing the target; 0.005 approached toward 0 with a step
        // of 0.012 lands exactly on 0.
        return v < to ? Math.min(to, v + step) : Math.max(to, v - step);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Adding the hull's yaw change keeps the rider looking the same way relative to the truck
        // as it turns.
        passenger.setYRot(passenger.getYRot() + deltaRotation);
        passenger.setYHeadRot(passenger.getYHeadRot() + deltaRotation);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
        // The seat's z is along the facing, so rotating by minus the yaw in radians turns the
        // local offset into world space.
        return spec().seat().yRot(-getYRot() * ((float) Math.PI / 180F));
    }

    /**
     * Searches around the whole hull: both sides level with the seat, then behind and ahead,
     * each tried up to two blocks up.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Spec s = spec();
        // Uses the same rotation as the seat. For a GRAD, the side spots are 1.8 out, level with
        // the seat at z 1.24, and the end spots are 3.75 behind and ahead of the centre.
        float a = -getYRot() * ((float) Math.PI / 180F);
        for (Vec3 off : new Vec3[]{
                new Vec3(s.width / 2 + 0.8, 0, s.seat().z), new Vec3(-s.width / 2 - 0.8, 0, s.seat().z),
                new Vec3(0, 0, -s.length / 2 - 1.0), new Vec3(0, 0, s.length / 2 + 1.0)}) {
            BlockPos p = BlockPos.containing(position().add(off.yRot(a)));
            // Each spot is tried at its own level first and then up to two blocks higher, so the
            // first safe spot in that order wins.
            for (int dy = 0; dy <= 2; dy++) {
                Vec3 safe = DismountHelper
                        .findSafeDismountLocation(passenger.getType(), level(), p.above(dy), true);
                if (safe != null) return safe;
            }
        }
        // Falls back to the default placement only when all twelve candidates fail.
        return super.getDismountLocationForPassenger(passenger);
    }

    // --- network interpolation --------------------------------------------

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        // The packet's step count and pitch are ignored; every update is reached over 10 ticks,
        // and pitch stays whatever it already is.
        lerpSteps = 10;
    }

    private void tickLerp() {
        // The controlling side owns the position, so it drops any pending interpolation and resets
        // the packet position codec to where it computed itself to be.
        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            // lerpSteps counts down, so each call moves a growing share of the remaining gap and
            // the last step lands on the target.
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, getXRot());
            lerpSteps--;
        }
    }

    /**
     * Where the entity is heading while an interpolation is pending, or where it is when none is
     * pending.
     */
    public double lerpTargetX() { return lerpSteps > 0 ? lerpX : getX(); }
    public double lerpTargetY() { return lerpSteps > 0 ? lerpY : getY(); }
    public double lerpTargetZ() { return lerpSteps > 0 ? lerpZ : getZ(); }
    public float lerpTargetYRot() { return lerpSteps > 0 ? (float) lerpYRot : getYRot(); }

    // --- server -----------------------------------------------------------

    private void serverTick(ServerLevel level) {
        Vec3 pos = position();
        // Horizontal distance covered since the previous server tick; it is zero on the first tick
        // after load.
        double moved = lastServerPos == null ? 0 : Math.sqrt(pos.subtract(lastServerPos).horizontalDistanceSqr());
        lastServerPos = pos;

        // Running into living things at speed hurts them and shoves them aside.
        if (moved > 0.22) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.35),
                    en -> en.isAlive() && !hasPassenger(en))) {
                // The truck is the direct cause and the driver, who may be null, is the attacker.
                e.hurt(damageSources().source(DamageTypes.FLY_INTO_WALL, this, getControllingPassenger()),
                        (float) (moved * 30));
                // The shove is flattened to the horizontal and points away from the truck's
                // centre, 0.6 blocks out with a 0.25 upward lift.
                Vec3 push = e.position().subtract(pos).multiply(1, 0, 1).normalize().scale(0.6);
                e.push(push.x, 0.25, push.z);
            }
        }
        // A truck that has fallen 32 blocks below the world floor is removed without exploding.
        if (getY() < level.getMinBuildHeight() - 32) discard();
    }

    // --- interaction ------------------------------------------------------

    @Override
    public boolean isPickable() {
        // Lets the crosshair target it, which interact and melee hits need.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        // Other entities treat the hull as solid to stand on and bump into.
        return true;
    }

    @Override
    public boolean isPushable() {
        return false; // you do not shove the truck
    }

    /**
     * Crouch-use deploys. Using it with a missile in hand loads that round. Otherwise an empty
     * vehicle is boarded.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Crouching is checked first, so crouch-using with a missile in hand deploys instead of
        // loading.
        if (player.isSecondaryUseActive()) {
            if (!level().isClientSide) deploy(player);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (stack.getItem() instanceof MissileItem mi) {
            if (!level().isClientSide) load(mi.type, stack, player);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // An occupied vehicle cannot be boarded, because canAddPassenger allows only one rider.
        if (isVehicle()) return InteractionResult.PASS;
        if (!level().isClientSide) {
            boolean ok = player.startRiding(this);
            return ok ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        // The client reports success so the hand swings, while the server decides whether riding
        // starts.
        return InteractionResult.SUCCESS;
    }

    /** Accepts only the kind's primary or alternate round, and never mixes the two in one load. */
    private void load(MissileType type, ItemStack stack, Player player) {
        MlrsKind k = kind();
        // The wrong-round message names only the primary round, even for kinds that also take an
        // alternate.
        if (type != k.rocket && type != k.alt) {
            player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_wrong_round",
                    Component.translatable(k.rocket.translationKey())).withStyle(ChatFormatting.RED), true);
            return;
        }
        boolean wantAlt = type != k.rocket;
        // The type can change only when the vehicle is empty; with zero rounds, the alt flag
        // simply follows the new round.
        if (loaded() > 0 && wantAlt != altLoad()) {
            player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_mixed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Only the free room is taken from the stack: with capacity 12, 10 loaded and a stack of
        // 5, two rounds move over.
        int n = Math.min(stack.getCount(), k.capacity(wantAlt) - loaded());
        if (n <= 0) {
            player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_full")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        entityData.set(DATA_ALT, wantAlt);
        entityData.set(DATA_LOADED, loaded() + n);
        stack.consume(n, player);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 1F, 0.7F);
        player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_loaded",
                        Component.translatable(k.round(wantAlt).translationKey()), loaded(), k.capacity(wantAlt))
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Sets the launcher down: places its block where the vehicle stands, hands over the load and
     * removes the entity. Refuses while moving, airborne or with a player aboard.
     */
    public boolean deploy(@Nullable Player player) {
        if (isVehicle()) return refuse(player, "message.advancedwar.vehicle_occupied");
        if (Math.abs(speed) > 0.05F || !onGround()) return refuse(player, "message.advancedwar.vehicle_moving");

        // Raising by 0.3 keeps a hull sitting on or slightly into the ground inside its own layer;
        // both y 64.0 and y 63.9 give block layer 64.
        BlockPos pos = BlockPos.containing(getX(), getY() + 0.3, getZ());
        BlockState here = level().getBlockState(pos);
        BlockPos below = pos.below();
        // The spot must be replaceable, like air or grass, and the block under it must have a
        // solid top face.
        if (!here.canBeReplaced() || !level().getBlockState(below).isFaceSturdy(level(), below, Direction.UP)) {
            return refuse(player, "message.advancedwar.vehicle_ground");
        }
        MlrsKind k = kind();
        Direction facing = Direction.fromYRot(getYRot());
        // Facing is the nearest horizontal direction to the yaw. Flag 3 updates neighbours and
        // sends the change to clients.
        level().setBlock(pos, ArtyRegistry.block(k).defaultBlockState().setValue(MlrsBlock.FACING, facing), 3);
        if (level().getBlockEntity(pos) instanceof MlrsBlockEntity be) {
            // The load and fire settings pass to the new block entity before the entity is
            // discarded.
            be.fromVehicle(owner, loaded(), altLoad(), target, salvo);
        }
        level().playSound(null, pos, VehicleRegistry.SND_DEPLOY.get(), SoundSource.BLOCKS, 1.5F, 1.0F);
        AdvancedWar.LOGGER.info("[vehicle] {} deploys at {} facing {}", k.id, pos.toShortString(), facing);
        if (player != null) player.displayClientMessage(
                Component.translatable("message.advancedwar.vehicle_deployed").withStyle(ChatFormatting.GREEN), true);
        discard();
        return true;
    }

    private static boolean refuse(@Nullable Player p, String key) {
        // With no player, the refusal is silent and only the false return reports it.
        if (p != null) p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return false;
    }

    // --- damage -----------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        // A creative player's own direct hit removes the truck outright, with no explosion and no
        // cook-off.
        if (source.getDirectEntity() instanceof Player p && p.getAbilities().instabuild && source.getEntity() == p) {
            ejectPassengers();
            discard();
            return true;
        }
        // Damage is scaled by armour before being subtracted, and health may go negative.
        float h = getHealth() - amount * spec().armour();
        setHealth(h);
        if (h <= 0F) destroy((ServerLevel) level());
        return true;
    }

    /** Explodes, and the loaded rounds cook off in extra blasts around the wreck. */
    private void destroy(ServerLevel level) {
        Vec3 c = position().add(0, 1, 0);
        AdvancedWar.LOGGER.info("[vehicle] {} destroyed at {} with {} rounds aboard",
                kind().id, blockPosition().toShortString(), loaded());
        ejectPassengers();
        discard();

        level.explode(this, c.x, c.y, c.z, 3F, true, Level.ExplosionInteraction.NONE);
        // One extra blast per four rounds, rounded up, capped at 8: 12 rounds give 3, 1 round
        // gives 1, 0 rounds give none, and 40 give 8.
        int cook = Math.min(8, (loaded() + 3) / 4);
        for (int i = 0; i < cook; i++) {
            // Blasts scatter around the wreck with a Gaussian spread of 2.5 sideways and up to 2
            // blocks up. They set fires but, through ExplosionInteraction.NONE, break no blocks.
            level.explode(null, c.x + random.nextGaussian() * 2.5, c.y + random.nextDouble() * 2.0,
                    c.z + random.nextGaussian() * 2.5,
                    kind() == MlrsKind.TOS ? 3f : 1.6f, true, Level.ExplosionInteraction.NONE);
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 1, c.z, 40, 1.5, 1.0, 1.5, 0.05);
        level.sendParticles(ModRegistry.BLAST_DUST.get(),
                c.x, c.y, c.z, 20, 1.5, 0.5, 1.5, 0.05);
    }

    // --- client -----------------------------------------------------------

    private void clientTick() {
        // Fires on ticks 1, 11, 21 and so on, passing the vehicle to the client-only hook without
        // loading client classes here.
        if (tickCount % 10 == 1) VehicleClientHooks.started(this);

        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        double dx = getX() - xo, dz = getZ() - zo;
        // Other sides take the signed distance along the facing; moving 0.3 and 0.4 straight
        // backwards gives −0.5.
        shownSpeed = isControlledByLocalInstance()
                ? speed
                : Math.signum(dx * fwd.x + dz * fwd.z) * Math.sqrt(dx * dx + dz * dz);

        pitchO = pitch;
        rollO = roll;
        Spec s = spec();

        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        // For a GRAD, the ground is sampled 1.925 ahead and behind and 0.9 to each side of the
        // centre.
        double half = s.length * 0.35, wide = s.width * 0.45;
        int hf = ground(position().add(fwd.scale(half)));
        int hb = ground(position().add(fwd.scale(-half)));
        int hl = ground(position().add(side.scale(wide)));
        int hr = ground(position().add(side.scale(-wide)));
        float wantPitch = 0, wantRoll = 0;
        if (hf != Integer.MIN_VALUE && hb != Integer.MIN_VALUE && onGround()) {
            // A one-block rise across a GRAD's 3.85-block span gives about 14.6 degrees of pitch.
            wantPitch = (float) Math.toDegrees(Math.atan2(hf - hb, half * 2));
        }
        if (hl != Integer.MIN_VALUE && hr != Integer.MIN_VALUE && onGround()) {
            // Across 1.8 blocks a one-block difference is about 29 degrees, so the 15-degree roll
            // limit applies.
            wantRoll = (float) Math.toDegrees(Math.atan2(hl - hr, wide * 2));
        }
        // The hull eases a quarter of the way toward its target each tick, and goes back to level
        // in the air because the targets stay zero there.
        pitch += (Mth.clamp(wantPitch, -22, 22) - pitch) * 0.25F;
        roll += (Mth.clamp(wantRoll, -15, 15) - roll) * 0.25F;

        // Smoke appears on about one tick in three while moving faster than 0.05, a little behind
        // the centre near roof height.
        if (Math.abs(shownSpeed) > 0.05 && random.nextInt(3) == 0) {
            Vec3 ex = position().add(fwd.scale(-s.length * 0.1)).add(0, s.height * 0.9, 0);
            level().addParticle(ParticleTypes.SMOKE, ex.x, ex.y, ex.z, 0, 0.05, 0);
        }
    }

    private int ground(Vec3 p) {
        int x = Mth.floor(p.x), z = Mth.floor(p.z);
        // The sentinel means the chunk is not loaded, so that sample leaves its axis level.
        if (!level().hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        int h = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Heights more than 3 blocks off, such as a cliff top or a pit, are replaced by the hull's
        // own rounded y; at y 64, a column topping out at 70 counts as 64.
        return Math.abs(h - getY()) > 3 ? (int) Math.round(getY()) : h;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Renders out to 256 blocks.
        return d < 256 * 256;
    }

    // --- persistence ------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // An unknown or missing id leaves kind 0. Kind is read before health so that a missing
        // health falls back to the right spec.
        for (MlrsKind k : MlrsKind.values())
            if (k.id.equals(tag.getString("Kind"))) setKind(k);
        setHealth(tag.contains("Health") ? tag.getFloat("Health") : spec().health());
        entityData.set(DATA_LOADED, tag.getInt("Loaded"));
        entityData.set(DATA_ALT, tag.getBoolean("Alt"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        salvo = tag.getInt("Salvo");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saved by id rather than by ordinal; the ordinal is used only for the synced byte.
        tag.putString("Kind", kind().id);
        tag.putFloat("Health", getHealth());
        tag.putInt("Loaded", loaded());
        tag.putBoolean("Alt", altLoad());
        if (owner != null) tag.putUUID("Owner", owner);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putInt("Salvo", salvo);
    }
}
