package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.AdNet;
import com.talvitia.advancedwar.ad.AdRegistry;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.comms.CommsNet;
import com.talvitia.advancedwar.defense.drone.DroneTracker;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A drivable 8-cell Kalibr launcher ship: loaded with missiles from a stack, aimed with a designator
 * target and fired in salvos. Its AK-630 CIWS automatically engages hostile sea drones and air targets.
 */
public class ShipEntity extends Entity {

    /** Model scale applied to hull-space offsets. */
    public static final float SCALE = 0.35f;
    public static final int CELLS = 8;
    /** Top speed in blocks/tick. */
    public static final float VMAX = 0.60f;
    public static final float TURN = 1.2f;   // deg/tick at the helm
    public static final float HEALTH = 300f;

    private static final EntityDataAccessor<Integer> DATA_LOADED = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_SINK = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_CIWS_YAW = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    // the salvo count lives on the server; clients (the ship screen's Fire/Cease buttons) see this flag
    private static final EntityDataAccessor<Boolean> DATA_FIRING = SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);

    private static final int CIWS_RANGE = 48;   // CIWS engagement radius in blocks

    // driving and launch state
    private float speed;              // blocks/tick along heading (signed: negative = astern)
    private float steer;              // current rudder, eased toward the commanded value
    private float deltaRotation;      // degrees turned this tick, so riders can be counter-rotated
    @Nullable private UUID owner;
    @Nullable private BlockPos target;
    private int salvo;                // requested cells per launch (0 = the whole load)
    private int toFire;               // missiles left in the current salvo
    private int fireTimer;
    private int ciwsBurst;
    private int ciwsCooldown;
    @Nullable private Entity ciwsTarget;

    // AI-crewed enemy ship: sails to station, fires its load, then sails away
    private boolean enemy;
    private Vec3 station = Vec3.ZERO;
    private Vec3 away = Vec3.ZERO;
    /** 0 steaming to station, 1 firing its load, 2 withdrawing to despawn. */
    private int aiPhase;
    /** consecutive ticks at (near) standstill while heading to station */
    private int aiStuck;
    /** Called with each missile this ship launches. */
    @Nullable public Consumer<MissileEntity> onLaunch;

    // client smoothing + sound
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot;
    public float shownSpeed, ciwsYawO, ciwsYaw;
    public int ciwsFlash;
    private boolean soundStarted;

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
    }

    public static ShipEntity create(Level level, Vec3 pos, float yRot) {
        ShipEntity s = new ShipEntity(NavalRegistry.SHIP.get(), level);
        s.moveTo(pos.x, pos.y, pos.z, yRot, 0);
        return s;
    }

    /** An AI enemy ship that sails from {@code from} to {@code station}, fires its {@code missiles}
     *  Kalibrs at {@code target}, then sails back to {@code from} and despawns. {@code side} owns it. */
    public static ShipEntity enemy(ServerLevel level, Vec3 from, Vec3 station,
                                   BlockPos target, int missiles, UUID side) {
        Vec3 dir = new Vec3(station.x - from.x, 0, station.z - from.z);
        // Minecraft yaw: 0 faces +Z and -90 faces +X. A station due east of from gives atan2(-1,
        // 0) = -90.
        ShipEntity s = create(level, from, (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        s.enemy = true;
        s.owner = side;
        s.station = station;
        s.away = from;            // it sails back where it came from after the salvo
        s.target = target;
        s.entityData.set(DATA_LOADED, missiles);
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_LOADED, 0);
        b.define(DATA_HEALTH, HEALTH);
        b.define(DATA_SINK, 0);
        b.define(DATA_CIWS_YAW, 0f);
        b.define(DATA_FIRING, false);
    }

    public int loaded() { return entityData.get(DATA_LOADED); }
    public float getHealth() { return entityData.get(DATA_HEALTH); }
    public int sinking() { return entityData.get(DATA_SINK); }
    public float ciwsYawSynced() { return entityData.get(DATA_CIWS_YAW); }
    public float speed() { return speed; }
    @Nullable public UUID owner() { return owner; }
    @Nullable public BlockPos getTarget() { return target; }
    public int salvo() { return salvo; }
    public boolean firing() { return level().isClientSide ? entityData.get(DATA_FIRING) : toFire > 0; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(4.0f, 3.2f);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide && enemy) {
            DroneTracker.track(this);
        }
    }

    // ---- riding ----

    @Nullable @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Single seat, players only, and no boarding while sinking.
        return getPassengers().isEmpty() && passenger instanceof Player && sinking() == 0;
    }

    // ---- driving ----

    @Override
    public void tick() {
        super.tick();
        tickLerp();
        // Cleared before steering so positionRider only adds this tick's turn. Otherwise a rider
        // would keep spinning after the hull stops.
        deltaRotation = 0;
        if (sinking() > 0) {
            sink();
            return;
        }
        // Physics runs only on the side that controls the ship: the rider's client, or the server
        // when no player drives. The other side zeroes motion and follows lerpTo.
        if (isControlledByLocalInstance()) {
            // enemy ships steer themselves on the server; otherwise the rider steers
            if (enemy && !level().isClientSide) steerAi((ServerLevel) level());
            else {
                LivingEntity driver = getControllingPassenger();
                control(driver == null ? 0 : driver.zza, driver == null ? 0 : driver.xxa);
            }
            sail();
        } else {
            setDeltaMovement(Vec3.ZERO);
        }

        if (level().isClientSide) {
            clientTick();
        } else {
            serverTick((ServerLevel) level());
            // ships with an owner report their position to the comms net once a second
            if (owner != null && (this.tickCount % 20) == 0) {
                CommsNet.report((ServerLevel) level(), this.getUUID(),
                        this.position().add(0, 6, 0), owner, 400);
            }
        }
    }

    private void control(float throttle, float strafe) {
        // The rudder eases by at most 0.08 a tick, so full rudder from centre takes 13 ticks.
        steer += Mth.clamp(strafe - steer, -0.08f, 0.08f);
        // At 0.006 a tick, reaching VMAX from rest takes 100 ticks. Astern tops out at 0.18.
        if (throttle > 0.1f) speed = Math.min(VMAX, speed + 0.006f);
        else if (throttle < -0.1f) speed = Math.max(-0.18f, speed - 0.008f);
        else speed *= 0.99f;                 // coast
        // Turn rate scales with speed up to 0.12 blocks/tick, floored at 15%. At full rudder, 0.06
        // gives 0.6 deg/tick, and standstill still gives 0.18.
        turnBy(steer * TURN * Mth.clamp(Math.abs(speed) / 0.12f, 0.15f, 1f));
    }

    private void turnBy(float deg) {
        setYRot(getYRot() - deg);
        // Stored for positionRider, which turns the rider's body and head by the same amount.
        deltaRotation = -deg;
    }

    private void sail() {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        // Probes 10 blocks along the direction of travel; at zero speed it probes the ship's own
        // spot. A missing surface there stops the ship. An unloaded chunk only requests a ticket
        // and does not stop it.
        Vec3 ahead = position().add(fwd.scale(Math.signum(speed) * 10F));
        int ax = Mth.floor(ahead.x), az = Mth.floor(ahead.z);
        if (!level().hasChunk(ax >> 4, az >> 4)) {
            // chunk ahead not loaded yet: request it
            if (level() instanceof ServerLevel sl) FlightManager.ticket(sl, new ChunkPos(ax >> 4, az >> 4));
        } else if (Double.isNaN(SeaDroneEntity.surface(level(), ahead)) && Math.abs(speed) > 0.001f) {
            speed = 0;
        }
        // float: settle to just below the surface under us
        double here = SeaDroneEntity.surface(level(), position());
        // With no surface under the hull it holds its height. Otherwise it closes 20% of the gap
        // to 0.75 below the surface each tick.
        double y = Double.isNaN(here) ? getY() : here - 0.75;
        Vec3 v = new Vec3(fwd.x * speed, (y - getY()) * 0.2, fwd.z * speed);
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        if (horizontalCollision) speed *= 0.3f;   // collisions kill most of the speed
    }

    /** Enemy AI: sail to station (or stop where it is after ~5 s without headway), fire the load there,
     *  then sail back and despawn. */
    private void steerAi(ServerLevel level) {
        // Phases 1 and 2 both steer toward away, so the ship already swings round while it fires.
        Vec3 goal = aiPhase == 0 ? station : away;
        Vec3 to = new Vec3(goal.x - getX(), 0, goal.z - getZ());
        float want = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        // turnBy subtracts its argument, so the negation moves yaw toward want by at most TURN
        // degrees a tick. wrapDegrees makes it take the short way round.
        turnBy(-Mth.clamp(Mth.wrapDegrees(want - getYRot()), -TURN, TURN));
        if (aiPhase == 0) {
            speed = Math.min(VMAX * 0.8f, speed + 0.006f);
            // Counts ticks below 0.05 blocks/tick of headway. After 100 such ticks (about 5 s) the
            // ship gives up on station and fires from where it is.
            aiStuck = getDeltaMovement().horizontalDistance() < 0.05 ? aiStuck + 1 : 0;
            if (to.length() < 12 || aiStuck > 100) {
                aiPhase = 1;
                speed = 0;
                // If startFire refuses (no target, empty, out of range), toFire stays 0. Phase 1
                // then moves straight to withdrawal without a launch.
                startFire(null);
                AdvancedWar.LOGGER.info("[ship] enemy on station at {}, firing {}", blockPosition().toShortString(), loaded());
            }
        } else if (aiPhase == 1) {
            speed *= 0.9f;
            if (toFire <= 0) aiPhase = 2;
        } else {
            speed = Math.min(VMAX, speed + 0.006f);
            if (to.length() < 20) {
                AdvancedWar.LOGGER.info("[ship] enemy leaves at {}", blockPosition().toShortString());
                discard();
            }
        }
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        passenger.setYRot(passenger.getYRot() + deltaRotation);
        passenger.setYHeadRot(passenger.getYHeadRot() + deltaRotation);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
        // helm seat
        return new Vec3(0, 11.0 * SCALE, 6.5 * SCALE).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return position().add(new Vec3(0, 5.0 * SCALE, -4.0 * SCALE).yRot(-getYRot() * Mth.DEG_TO_RAD));
    }

    // ---- launching + the CIWS ----

    private void serverTick(ServerLevel level) {
        // fireTimer only counts down while a salvo is pending.
        if (toFire > 0 && --fireTimer <= 0) {
            launchOne(level);
            fireTimer = 20;         // 1 s between salvo rounds
        }
        ciws(level);
        entityData.set(DATA_FIRING, toFire > 0);
    }

    /** Orders a salvo if a target is set, cells are loaded and the target is in range. */
    public void startFire(@Nullable Player p) {
        if (target == null) {
            if (p != null) p.displayClientMessage(Component.translatable("message.advancedwar.ship_no_target").withStyle(ChatFormatting.RED), true);
            return;
        }
        if (loaded() <= 0) {
            if (p != null) p.displayClientMessage(Component.translatable("message.advancedwar.ship_empty").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Measured in 3D from the ship's block position, so height difference counts too.
        double d = Math.sqrt(target.distSqr(blockPosition()));
        // the target must lie between 150 blocks and the Kalibr's range
        if (d < 150 || d > MissileTypes.KALIBR.range) {
            if (p != null) p.displayClientMessage(Component.translatable("message.advancedwar.ship_range",
                    150, MissileTypes.KALIBR.range).withStyle(ChatFormatting.RED), true);
            return;
        }
        // A salvo of 0 fires everything loaded. Salvo 3 with 5 loaded fires 3; salvo 6 with 2
        // loaded fires 2.
        toFire = salvo <= 0 ? loaded() : Math.min(salvo, loaded());
        // The first round leaves after 10 ticks; serverTick spaces the rest 20 apart.
        fireTimer = 10;
        if (p != null) {
            // An existing owner is kept; the first player to fire only claims an unowned ship.
            owner = owner == null ? p.getUUID() : owner;
            p.displayClientMessage(Component.translatable("message.advancedwar.ship_salvo", toFire).withStyle(ChatFormatting.GOLD), true);
        }
    }

    private void launchOne(ServerLevel level) {
        int n = loaded();
        // Also ends the salvo if cease() or an emptied load left nothing to fire.
        if (n <= 0 || target == null) { toFire = 0; return; }   // nothing left or no target: end the salvo
        // Cells count down from CELLS as the load drops, so this holds only while loaded() is
        // 1..CELLS. With 8 loaded it fires cell 0 at hull (-1.1, 1.5); with 1 left it fires cell 7
        // at (1.1, -3.3), before SCALE.
        int cell = CELLS - n;                       // cells fire in order, two per row
        float cx = ((cell % 2 == 0) ? -1 : 1) * 1.1f;
        float cz = 1.5f - (cell / 2) * 1.6f;
        Vec3 top = position().add(new Vec3(cx * SCALE, 5.2 * SCALE, cz * SCALE).yRot(-getYRot() * Mth.DEG_TO_RAD));
        // Null when the owner is not an online player, for example a side UUID given to an enemy
        // ship.
        Entity op = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        MissileEntity m = MissileEntity.launchFromPad(level, MissileTypes.KALIBR, top, Vec3.atCenterOf(target), op);
        m.setSide(owner); // the missile flies for the ship's side
        level.addFreshEntity(m);
        if (onLaunch != null) onLaunch.accept(m);
        // The synced count moves the next launch to the following cell.
        entityData.set(DATA_LOADED, n - 1);
        toFire--;
        level.playSound(null, top.x, top.y, top.z, ModRegistry.SND_LAUNCH_BIG.get(), SoundSource.NEUTRAL, 14F, 1.05F);
        level.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), top.x, top.y, top.z, 40, 0.6, 0.3, 0.6, 0.15);
        AdvancedWar.LOGGER.info("[ship] cell {} fires a kalibr at {}", cell, target.toShortString());
        if (owner != null && !enemy) Awards.grant(level, owner, "first_launch");
    }

    /** AK-630 CIWS: every 4 ticks picks the nearest hostile in range, then fires bursts with a per-tick
     *  kill chance that falls off with distance. */
    private void ciws(ServerLevel level) {
        if (ciwsCooldown > 0) ciwsCooldown--;
        // Retargeting runs only every 4 game ticks, and only when the current target died or left
        // range. A closer hostile does not steal a live target.
        if (level.getGameTime() % 4 == 0 && (ciwsTarget == null || !ciwsTarget.isAlive() || ciwsTarget.distanceTo(this) > CIWS_RANGE)) {
            ciwsTarget = null;
            // Starting at CIWS_RANGE keeps only entities strictly inside 48 blocks. The inflated
            // box is a cube, so its corners are dropped here.
            double best = CIWS_RANGE;
            for (Entity e : level.getEntities(this, getBoundingBox().inflate(CIWS_RANGE), en -> en.isAlive() && hostile(level, en))) {
                double d = e.distanceTo(this);
                if (d < best) { best = d; ciwsTarget = e; }
            }
        }
        if (ciwsTarget == null || ciwsCooldown > 0) return;
        // Gun mount 3.36 up and 3.5 along -Z in hull space.
        Vec3 gun = position().add(new Vec3(0, 9.6 * SCALE, -10 * SCALE).yRot(-getYRot() * Mth.DEG_TO_RAD));
        Vec3 aim = ciwsTarget.getBoundingBox().getCenter();
        Vec3 d = aim.subtract(gun);
        // Synced so clients can slew the turret model toward the target.
        entityData.set(DATA_CIWS_YAW, (float) Math.toDegrees(Math.atan2(d.x, d.z)));
        if (ciwsBurst <= 0) {   // start of a burst
            ciwsBurst = 12;
            level.playSound(null, gun.x, gun.y, gun.z, AdRegistry.SND_GEPARD_BURST.get(), SoundSource.NEUTRAL, 6F, 1.25F);
        }
        ciwsBurst--;
        // ciwsBurst runs 11 down to 0 after the decrement, so tracers go out at 9, 6, 3 and 0:
        // four volleys per 12-tick burst.
        if (ciwsBurst % 3 == 0) {   // tracers every third tick of the burst
            AdNet.tracers(level, gun, aim, 4, 9f, BlockPos.containing(gun), 0.02f);
        }
        // kill chance per tick: 0.14 up close, falling with distance to a floor of a fifth of that
        double dist = d.length();
        // With the 48-block range: 0.14 at the gun, 0.07 at 24 blocks, and the 0.028 floor from
        // 38.4 blocks out. A missile gets 0.6 of that, so 0.0168 at the floor.
        float p = (float) (0.14 * Math.max(0.2, 1.0 - dist / CIWS_RANGE))
                * (ciwsTarget instanceof MissileEntity ? 0.6f : 1f);   // missiles are harder to hit than drones
        if (random.nextFloat() < p) {
            Entity t = ciwsTarget;
            AdvancedWar.LOGGER.info("[ship] AK-630 shoots down {} at {}", t.getType().toShortString(), t.blockPosition().toShortString());
            if (t instanceof SeaDroneEntity sd) sd.destroyed(level);
            else if (t instanceof AirTarget at) at.destroyByInterceptor(level);
            if (owner != null && !enemy) Awards.intercept(level, owner, t);
            // Cleared so the next 4-tick scan picks a fresh target.
            ciwsTarget = null;
        }
        // The cooldown is counted down at the top of the next call, so the gun is silent for 5
        // ticks before the next burst starts.
        if (ciwsBurst <= 0) ciwsCooldown = 6;   // pause between bursts
    }

    // sea drones and valid air targets (decoys excluded) are hostile when unaligned or when
    // the owner's side engages theirs
    private boolean hostile(ServerLevel level, Entity e) {
        UUID s;
        if (e instanceof SeaDroneEntity sd) s = sd.side();
        else if (e instanceof AirTarget t && t.isValidAirTarget() && !(e instanceof MissileEntity m && m.isDecoy())) s = t.getSide();
        else return false;
        if (s == null) return true;                       // unaligned: always hostile
        if (owner == null) return false;                  // no owner: hold fire
        return Iff.engage(level, owner, s, true);
    }

    // ---- interaction: missiles load, designator sets the target, otherwise board or open the panel ----

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sinking ships refuse loading, targeting, boarding and the panel.
        if (sinking() > 0) return InteractionResult.PASS;
        if (stack.getItem() instanceof MissileItem mi) {
            if (!level().isClientSide) load(mi, stack, player);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (stack.getItem() instanceof DesignatorItem) {
            BlockPos t = stack.get(ModRegistry.TARGET.get());
            if (t != null && !level().isClientSide) setTarget(t, player);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // sneaking or already aboard: open the launch/target panel
        if (player.isSecondaryUseActive() || hasPassenger(player)) {
            if (level().isClientSide) NavalClientHooks.openShipPanel(this);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // otherwise board the single seat
        if (isVehicle()) return InteractionResult.PASS;     // already crewed
        if (!level().isClientSide) {
            // The owner is set before startRiding, so it stays set even if mounting fails.
            if (owner == null) owner = player.getUUID();    // first rider becomes the owner
            return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    /** Loads as many Kalibrs from the stack as there are free cells; other missile types are refused. */
    private void load(MissileItem mi, ItemStack stack, Player p) {
        if (mi.type != MissileTypes.KALIBR) {
            p.displayClientMessage(Component.translatable("message.advancedwar.ship_wrong").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Limited by free cells: 5 loaded and a stack of 16 takes 3.
        int n = Math.min(stack.getCount(), CELLS - loaded());
        if (n <= 0) { p.displayClientMessage(Component.translatable("message.advancedwar.mlrs_full").withStyle(ChatFormatting.RED), true); return; }
        entityData.set(DATA_LOADED, loaded() + n);
        stack.consume(n, p);
        if (owner == null) owner = p.getUUID();
        p.displayClientMessage(Component.translatable("message.advancedwar.ship_loaded", loaded(), CELLS).withStyle(ChatFormatting.GREEN), true);
    }

    public void setTarget(BlockPos t, @Nullable Player p) {
        target = t.immutable();   // keep a private immutable copy
        if (p != null) p.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
                t.getX(), t.getY(), t.getZ(), (int) Math.sqrt(t.distSqr(blockPosition()))).withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * 0 means the whole load; values above CELLS are cut to CELLS.
     */
    public void setSalvo(int n) { salvo = Mth.clamp(n, 0, CELLS); }
    public void cease() { toFire = 0; }

    @Override
    public boolean isPickable() { return !isRemoved(); }
    @Override
    public boolean canBeCollidedWith() { return true; }
    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Once sinking, further damage is ignored, so the sink sequence and its award run once.
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source) || sinking() > 0) return false;
        if (source.getDirectEntity() instanceof Player p && p.getAbilities().instabuild && source.getEntity() == p) {
            ejectPassengers();
            discard();      // creative players remove it outright
            return true;
        }
        // Health may go below zero; any value at or under zero starts sinking.
        float h = getHealth() - amount;
        entityData.set(DATA_HEALTH, h);
        if (h <= 0) {
            AdvancedWar.LOGGER.info("[ship] sinks at {}", blockPosition().toShortString());
            RaidHooks.downed(this);
            ejectPassengers();
            // A non-zero sink counter diverts tick() into sink() on both sides.
            entityData.set(DATA_SINK, 1);
            if (level() instanceof ServerLevel sl) {
                // NONE leaves blocks intact; the true flag lets the blast start fire.
                sl.explode(this, getX(), getY() + 2, getZ(), 4F, true, Level.ExplosionInteraction.NONE);
                if (source.getEntity() instanceof Player killer) Awards.grant(sl, killer.getUUID(), "ship_sunk");
            }
        }
        return true;
    }

    /** Sinks slowly with smoke and fire, then is removed after 240 ticks. */
    private void sink() {
        // Only the server advances the counter; clients read the synced value. At 0.035 a tick the
        // hull drops about 8.4 blocks over 240 ticks.
        int t = sinking() + 1;
        if (!level().isClientSide) entityData.set(DATA_SINK, t);
        setPos(getX(), getY() - 0.035, getZ());
        if (level().isClientSide) {
            if (random.nextInt(2) == 0)
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY() + 3, getZ(), 0, 0.12, 0);
            if (random.nextInt(3) == 0)
                level().addParticle(ParticleTypes.FLAME, getX() + random.nextGaussian(), getY() + 2, getZ() + random.nextGaussian(), 0, 0.03, 0);
        } else if (t > 240) {
            discard();
        }
    }

    // ---- client smoothing ----

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The requested step count is ignored; every update eases over 10 ticks.
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpSteps = 10;
    }

    private void tickLerp() {
        // When driven here, any pending lerp is dropped and the packet position base follows the
        // locally simulated position.
        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, getXRot());
            lerpSteps--;
        }
    }

    private void clientTick() {
        if (!soundStarted) {
            soundStarted = true;
            NavalClientHooks.ship(this);
        }
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        double dx = getX() - xo, dz = getZ() - zo;
        // Remote ships derive speed from last tick's displacement. It is signed by its projection
        // on the heading, so astern reads negative.
        shownSpeed = (float) (isControlledByLocalInstance() ? speed : Math.signum(dx * fwd.x + dz * fwd.z) * Math.sqrt(dx * dx + dz * dz));
        ciwsYawO = ciwsYaw;
        // Closes 30% of the remaining angle each tick. wrapDegrees keeps the slew short across
        // ±180.
        ciwsYaw += Mth.wrapDegrees(ciwsYawSynced() - ciwsYaw) * 0.3f;   // smooth the turret slew
        if (Math.abs(shownSpeed) > 0.1) {
            // bow spray and the wake cloud astern
            Vec3 bow = position().add(fwd.scale(11.829999256134034));
            for (int i = 0; i < 2; i++)
                level().addParticle(ParticleTypes.SPLASH, bow.x + random.nextGaussian() * 0.6, getY() + 0.8,
                        bow.z + random.nextGaussian() * 0.6, 0, 0.1, 0);
            Vec3 stern = position().subtract(fwd.scale(12.739999198913573));
            level().addParticle(ParticleTypes.CLOUD, stern.x, getY() + 0.7, stern.z, 0, 0.01, 0);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Compared squared: visible out to 384 blocks.
        return d < 384.0 * 384.0;
    }

    // ---- persistence ----

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_LOADED, tag.getInt("Loaded"));
        // Old saves without Health start at full; a missing Loaded reads as 0.
        entityData.set(DATA_HEALTH, tag.contains("Health") ? tag.getFloat("Health") : HEALTH);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        salvo = tag.getInt("Salvo");
        enemy = tag.getBoolean("Enemy");
        aiPhase = tag.getInt("AiPhase");
        // A missing station or away point reads as the origin.
        station = new Vec3(tag.getDouble("SX"), tag.getDouble("SY"), tag.getDouble("SZ"));
        away = new Vec3(tag.getDouble("AX"), tag.getDouble("AY"), tag.getDouble("AZ"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Loaded", loaded());
        tag.putFloat("Health", getHealth());
        if (owner != null) tag.putUUID("Owner", owner);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putInt("Salvo", salvo);
        tag.putBoolean("Enemy", enemy);
        tag.putInt("AiPhase", aiPhase);
        tag.putDouble("SX", station.x); tag.putDouble("SY", station.y); tag.putDouble("SZ", station.z);
        tag.putDouble("AX", away.x); tag.putDouble("AY", away.y); tag.putDouble("AZ", away.z);
    }
}
