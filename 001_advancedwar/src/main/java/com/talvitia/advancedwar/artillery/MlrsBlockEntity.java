package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.vehicle.VehicleEntity;
import com.talvitia.advancedwar.vehicle.VehicleRegistry;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A deployed launcher truck. It holds one kind of round at a time (the kind's
 * standard rocket or its alternate round), slews its rack toward the target
 * and fires a salvo on a player's command, a redstone rising edge or a
 * fire-control request. It can pack up into a driveable vehicle.
 */
public class MlrsBlockEntity extends BlockEntity implements RemoteLaunchable {

    /** Idle, aiming (slewing/counting down), firing (rockets leaving the rack). */
    public static final int IDLE = 0, AIMING = 1, FIRING = 2;

    /** Rockets in the rack. */
    private int loaded;
    /** True when the rack holds the kind's alternate round. */
    private boolean alt;
    @Nullable private BlockPos target;
    private int salvo;                      // salvo size; 0 = the whole load
    private int fired;                       // rounds out on the current salvo (for the salvo award)
    private int phase = IDLE;
    private int delay;
    private int left;                        // rockets left in this salvo
    private int timer;                       // ticks until the next rocket
    private boolean powered;                 // redstone edge detection
    @Nullable private UUID owner;
    @Nullable private UUID operator;         // player who started the salvo (side + award)

    /** Slew pose. NaN until initialised on the first tick (from the truck heading). */
    private float yaw = Float.NaN, elev;

    /** Client smoothing. */
    public float cYaw = Float.NaN, cYawO, cElev, cElevO;
    /** Ticks since a rocket left the rack (client particle burst trigger). */
    public int clientShot = 100;

    public MlrsBlockEntity(BlockPos pos, BlockState state) {
        super(ArtyRegistry.MLRS_BE.get(), pos, state);
    }

    public MlrsKind kind() {
        return ((MlrsBlock) getBlockState().getBlock()).kind;
    }

    /** The truck's heading from its block facing: the default rack azimuth. */
    public float truckHeading() {
        Direction facing = getBlockState().getValue(MlrsBlock.FACING);
        return MlrsKind.heading(facing.getStepX(), facing.getStepZ());
    }

    public int loaded() { return loaded; }
    @Override @Nullable public UUID owner() { return owner; }
    public boolean altLoad() { return alt; }
    public int salvo() { return salvo; }
    public int phase() { return phase; }
    @Override @Nullable public BlockPos getTarget() { return target; }

    /** Rack capacity for the round currently loaded (or the kind's default round). */
    public int capacity() { return kind().capacity(alt); }
    public MissileType round() { return kind().round(alt); }

    public void setOwner(Player p) {
        this.owner = p.getUUID();
        setChanged();
    }

    // ---- loading ---------------------------------------------------------

    /**
     * Feed rounds of {@code round} into the rack, up to {@code available}.
     * Mixed loads aren't allowed; an empty rack takes either round.
     * Returns how many were actually taken.
     */
    public int load(MissileType round, int available, Player who) {
        MlrsKind kind = kind();
        boolean wantAlt = round != kind.rocket;          // anything but the standard rocket = alternate loadout
        if (phase != IDLE) {
            who.displayClientMessage(Component.translatable("message.advancedwar.mlrs_busy")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        if (loaded > 0 && wantAlt != alt) {
            who.displayClientMessage(Component.translatable("message.advancedwar.mlrs_mixed")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        alt = wantAlt;
        // For example, with capacity 12, 8 aboard and 10 offered, 4 are taken.
        int room = kind.capacity(alt) - loaded;
        int take = Math.min(available, room);
        if (take <= 0) {
            who.displayClientMessage(Component.translatable("message.advancedwar.mlrs_full")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        loaded += take;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1f, 0.7f);
        who.displayClientMessage(Component.translatable("message.advancedwar.mlrs_loaded",
                Component.translatable(round().translationKey()), loaded, capacity())
                .withStyle(ChatFormatting.GREEN), true);
        return take;
    }

    /** Strip the rack back out into the player's inventory. */
    public void unload(Player who) {
        if (phase != IDLE || loaded <= 0) return;
        for (ItemStack stack : dropContents()) {
            if (!who.getInventory().add(stack)) who.drop(stack, false);
        }
        who.displayClientMessage(Component.translatable("message.advancedwar.mlrs_unloaded")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    /** Dump the rack as item stacks and clear out. */
    public List<ItemStack> dropContents() {
        List<ItemStack> out = new ArrayList<>();
        int n = loaded;
        Item roundItem = ModRegistry.missileItem(round());
        while (n > 0) {
            // round() is read before alt is reset below, so the items match the round that was in
            // the rack. For example, 40 rounds with a stack size of 16 come out as 16, 16 and 8.
            int stack = Math.min(n, roundItem.getDefaultMaxStackSize());
            out.add(new ItemStack(roundItem, stack));
            n -= stack;
        }
        loaded = 0;
        alt = false;
        sync();
        return out;
    }

    // ---- move and shoot --------------------------------------------------

    /** Take over the state of a vehicle (owner, staged rack, target + salvo). */
    public void fromVehicle(@Nullable UUID owner, int loaded, boolean alt,
                            @Nullable BlockPos target, int salvo) {
        this.owner = owner;
        this.loaded = loaded;
        this.alt = alt;
        this.target = target;
        this.salvo = salvo;
        sync();
    }

    /**
     * Pack the rack up into the driveable vehicle — staged rounds, target and
     * salvo all come along. Fails (loudly to {@code who}) if a salvo is in
     * progress, or if the truck can't fit where the block stands.
     */
    public boolean pack(@Nullable Player who) {
        if (!(level instanceof ServerLevel server)) return false;
        if (phase != IDLE) {
            if (who != null) {
                who.displayClientMessage(Component.translatable("message.advancedwar.mlrs_busy")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        VehicleEntity v = VehicleEntity.create(server, kind(),
                Vec3.atBottomCenterOf(worldPosition), -truckHeading());
        v.takeOver(owner, loaded, alt, target, salvo);
        // Snapshot and remove the block first so the collision check doesn't
        // count the block itself; it is put back if the vehicle doesn't fit.
        BlockState keep = getBlockState();
        // Removing the block discards this block entity, so its state is copied first. On failure,
        // the new block entity gets it back through fromVehicle; powered and delay are not carried
        // over.
        UUID keepOwner = owner; BlockPos pos = worldPosition; BlockPos keepTarget = target;
        int keepLoaded = loaded, keepSalvo = salvo; boolean keepAlt = alt;
        // The removed block entity holds no rounds; they already sit in the vehicle and in
        // keepLoaded.
        loaded = 0;
        server.removeBlock(pos, false);
        if (!server.noCollision(v)) {
            server.setBlock(pos, keep, 3);
            if (server.getBlockEntity(pos) instanceof MlrsBlockEntity be) {
                be.fromVehicle(keepOwner, keepLoaded, keepAlt, keepTarget, keepSalvo);
            }
            if (who != null) {
                who.displayClientMessage(Component.translatable("message.advancedwar.vehicle_no_room")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        server.addFreshEntity(v);
        server.playSound(null, pos, VehicleRegistry.SND_DEPLOY.get(),
                SoundSource.BLOCKS, 1.5f, 0.85f);
        AdvancedWar.LOGGER.info("[vehicle] {} packs up at {} with {} aboard",
                v.kind().id, pos.toShortString(), keepLoaded);
        if (who != null) {
            who.displayClientMessage(Component.translatable("message.advancedwar.vehicle_packed")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return true;
    }

    /** Set the target and report it with its distance. */
    public void setTarget(BlockPos t, Player who) {
        setTargetQuiet(t);
        // The reported distance is horizontal and truncated to whole blocks.
        who.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
                t.getX(), t.getY(), t.getZ(), (int) Math.sqrt(distSqr(t)))
                .withStyle(ChatFormatting.GREEN), true);
    }

    public void setSalvo(int n) {
        // The upper bound is the capacity of the round now loaded; 0 means the whole load.
        salvo = Mth.clamp(n, 0, capacity());
        sync();
    }

    /**
     * Horizontal distance only; Y is ignored.
     */
    private double distSqr(BlockPos t) {
        double dx = t.getX() + 0.5 - (worldPosition.getX() + 0.5);
        double dz = t.getZ() + 0.5 - (worldPosition.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    /** Redstone input: a rising edge starts a salvo; a refusal is only logged. */
    public void onRedstone(boolean on) {
        // Only a rising edge starts a salvo; powered tracks the level whatever the result.
        if (on && !powered) {
            Component err = tryStart(null, 0);
            if (err != null) {
                AdvancedWar.LOGGER.info("[mlrs] {} refuses redstone start: {}",
                        worldPosition.toShortString(), err.getString());
            }
        }
        powered = on;
        setChanged();
    }

    /** Starts the salvo at the target, reporting a refusal to the player. */
    public void fire(Player who) {
        Component err = tryStart(who, 0);
        if (err != null) who.displayClientMessage(err.copy().withStyle(ChatFormatting.RED), true);
    }

    /** Cancel a running salvo. */
    public void abort(Player who) {
        if (abortQuiet()) {
            who.displayClientMessage(Component.translatable("message.advancedwar.aborted")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    // ---- fire-control API (RemoteLaunchable) -----------------------------

    @Override public String remoteLoadedKey() {
        // Returns an empty key when the rack is empty.
        return loaded > 0 ? round().translationKey() : "";
    }

    @Override public int remoteLoadedCount() { return loaded; }

    /** 0 ready, 1 busy, 2 empty, 3 no target, 4 out of range, 5 too close. */
    @Override public int remoteState() {
        // Checks run in this order, so a busy launcher reports 1 even when empty. The minimum
        // range comes from the kind, the maximum from the loaded round.
        if (phase != IDLE) return 1;
        if (loaded <= 0) return 2;
        if (target == null) return 3;
        double dist = Math.sqrt(distSqr(target));
        if (dist < kind().minRange) return 5;
        if (dist > round().range) return 4;
        return 0;
    }

    @Override public int getCountdown() {
        // Returns -1 when idle, otherwise the remaining countdown, which is 0 while firing.
        return phase == IDLE ? -1 : Math.max(0, delay);
    }

    @Override public void setTargetQuiet(BlockPos t) {
        // Stored as an immutable copy so a mutable position passed in can't move the target later.
        target = t.immutable();
        sync();
    }

    @Override @Nullable public Component tryStart(@Nullable Player who, int delayTicks) {
        Component err = switch (remoteState()) {
            case 1 -> Component.translatable("message.advancedwar.mlrs_busy");
            case 2 -> Component.translatable("message.advancedwar.mlrs_empty");
            case 3 -> Component.translatable("message.advancedwar.pad_no_target");
            case 4 -> Component.translatable("message.advancedwar.too_far", round().range);
            case 5 -> Component.translatable("message.advancedwar.too_close");
            default -> null;
        };
        if (err != null) return err;
        // A null player (redstone or remote start) leaves operator null. Side and award then fall
        // back to owner.
        operator = who == null ? null : who.getUUID();
        phase = AIMING;
        delay = Math.max(0, delayTicks);
        // A salvo of 0 empties the rack. For example, salvo 0 with 12 aboard fires 12, and salvo 4
        // with 3 aboard fires 3.
        left = salvo <= 0 ? loaded : Math.min(salvo, loaded);
        fired = 0;
        timer = 0;
        sync();
        if (level instanceof ServerLevel server) {
            // The ticket is taken at once rather than waiting for the next 20-tick renewal.
            FlightManager.ticket(server, new ChunkPos(worldPosition));
        }
        AdvancedWar.LOGGER.info("[mlrs] {} at {} starts a salvo of {} at {}",
                kind().id, worldPosition.toShortString(), left, target.toShortString());
        return null;
    }

    @Override public boolean abortQuiet() {
        if (phase == IDLE) return false;
        // Aborting keeps the unfired rounds aboard.
        phase = IDLE;
        left = 0;
        sync();
        return true;
    }

    private float[] wantedPose() {
        MlrsKind kind = kind();
        if (phase == IDLE || target == null) {
            return new float[]{truckHeading(), kind.layout(alt).stowElev()};
        }
        double dx = target.getX() + 0.5 - (worldPosition.getX() + 0.5);
        double dz = target.getZ() + 0.5 - (worldPosition.getZ() + 0.5);
        double dist = Math.sqrt(dx * dx + dz * dz);
        return new float[]{MlrsKind.heading(dx, dz), MlrsKind.elevationFor(dist, round().range)};
    }

    /** Step the rack toward a wanted pose; true once it is aligned. */
    private boolean slew(float[] pose, float[] want) {
        MlrsKind kind = kind();
        float dYaw = Mth.wrapDegrees(want[0] - pose[0]);
        // wrapDegrees takes the short way round, so going from -170 to 170 is a 20 degree turn,
        // not 340. The step is capped at slewYaw per tick.
        pose[0] += Mth.clamp(dYaw, -kind.slewYaw, kind.slewYaw);
        // During a wide traverse, hold the rack at up to 30 degrees (or the
        // wanted elevation if higher) instead of going straight to the wanted one.
        float pass = Math.abs(dYaw) > 20 ? Math.max(want[1], Math.min(pose[1], 30f)) : want[1];
        pose[1] += Mth.clamp(pass - pose[1], -kind.slewElev, kind.slewElev);
        // Alignment is checked after this tick's step, within half a degree on both axes.
        return Math.abs(Mth.wrapDegrees(want[0] - pose[0])) < 0.5f
                && Math.abs(want[1] - pose[1]) < 0.5f;
    }

    // ---- ticking ---------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, MlrsBlockEntity be) {
        FireControl.report(level, pos, be);
        if (Float.isNaN(be.yaw)) {
            be.yaw = be.truckHeading();
            be.elev = be.kind().layout(be.alt).stowElev();
        }
        float[] pose = {be.yaw, be.elev};
        boolean onTarget = be.slew(pose, be.wantedPose());
        be.yaw = pose[0];
        be.elev = pose[1];

        // Slewing above runs even when idle, which brings the rack back to its stow pose.
        if (be.phase == IDLE) return;
        ServerLevel server = (ServerLevel) level;
        // The FlightManager ticket on this chunk is renewed once a second while a salvo is active.
        if (level.getGameTime() % 20 == 0) {
            FlightManager.ticket(server, new ChunkPos(pos));
        }
        // The countdown runs while the rack is still slewing, so the two overlap.
        if (be.delay > 0) be.delay--;
        // The salvo is cancelled if the target was cleared or the rack emptied some other way.
        // Rounds already fired stay spent.
        if (be.target == null || be.loaded <= 0) {        // rack emptied mid-salvo
            be.abortQuiet();
            return;
        }
        if (be.phase == AIMING) {
            if (!onTarget || be.delay > 0) return;        // still slewing or counting down
            be.phase = FIRING;
            be.timer = 0;
            be.sync();
        }
        // Post-decrement: timer is set to 0 on entering FIRING, so the first rocket leaves on that
        // same tick, and later rockets come interval + 1 ticks apart. For example, with interval 2
        // the rockets fire on ticks 0, 3, 6.
        if (be.timer-- > 0) return;                       // waiting for the next rocket
        be.fireOne(server);
        be.timer = be.kind().interval;
        if (be.left <= 0 || be.loaded <= 0) {
            be.phase = IDLE;
            // fired restarts at 0 in tryStart. The award therefore needs one salvo to empty a rack
            // that started full.
            if (be.loaded <= 0 && be.fired >= be.capacity()) {
                Awards.grant(server,
                        be.operator != null ? be.operator : be.owner, "mlrs_salvo");
            }
            AdvancedWar.LOGGER.info("[mlrs] {} at {} salvo done, {} left aboard",
                    be.kind().id, pos.toShortString(), be.loaded);
        }
        // Sent after every rocket so clients see the count drop by one, which triggers the burst.
        be.sync();   // every rocket fired updates the rack count on clients
    }

    /** Fire one rocket: consume the round, spawn it along the rack, sound and smoke. */
    private void fireOne(ServerLevel server) {
        MlrsKind kind = kind();
        MissileType type = round();
        int tube = loaded - 1;                            // last loaded tube fires next
        Vec3 muzzle = kind.muzzle(worldPosition, truckHeading(), alt, tube, yaw, elev);
        Vec3 dir = MlrsKind.direction(yaw, elev);
        if (!type.guided) {
            // Unguided rockets get a small random scatter in direction.
            Vec3 spread = new Vec3(server.random.nextGaussian(), server.random.nextGaussian(),
                    server.random.nextGaussian()).scale(0.006);
            dir = dir.add(spread).normalize();
        }
        Vec3 aim = aimPoint(server, type);
        UUID side = operator != null ? operator : owner;
        // shooter is null when the operator is offline.
        Player shooter = operator == null ? null : server.getPlayerByUUID(operator);
        MissileEntity rocket = MissileEntity.launchFromTube(server, type, muzzle, dir, aim, shooter);
        rocket.setSide(side);
        server.addFreshEntity(rocket);

        loaded--;
        left--;
        fired++;

        // Backblast smoke at the rear end of the tube.
        Vec3 under = muzzle.subtract(dir.scale(kind.layout(alt).length() * kind.scale));
        server.playSound(null, muzzle.x, muzzle.y, muzzle.z, ArtyRegistry.launchSound(kind),
                SoundSource.BLOCKS, kind == MlrsKind.GRAD ? 10f : 14f, 0.92f + server.random.nextFloat() * 0.16f);
        server.sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, 6, 0.15, 0.15, 0.15, 0.05);
        server.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), under.x, under.y, under.z, 10,
                0.3, 0.3, 0.3, 0.06);
        Vec3 centre = Vec3.atBottomCenterOf(worldPosition);
        server.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), centre.x, centre.y + 0.4, centre.z,
                6, 2.5, 0.2, 2.5, 0.04);                  // the truck's own cloud

        AdvancedWar.LOGGER.info("[mlrs] {} tube {} fires {} at {}",
                kind.id, tube, type.id, aim);
    }

    /**
     * The aimpoint for one rocket: the target scattered along and across the
     * line of fire in proportion to range, then dropped onto the terrain if
     * that chunk is loaded. Guided rounds scatter at least 0.4 blocks.
     */
    private Vec3 aimPoint(ServerLevel server, MissileType type) {
        // The extra 0.5 puts the point at the middle of the target block's height.
        Vec3 centre = Vec3.atBottomCenterOf(target).add(0, 0.5, 0);
        Vec3 shooter = Vec3.atBottomCenterOf(worldPosition);
        Vec3 toward = new Vec3(centre.x - shooter.x, 0, centre.z - shooter.z);
        // Range is floored at 1 to avoid dividing by zero. If the target is in the launcher's own
        // column, toward stays zero and no scatter is applied, even for guided rounds.
        double range = Math.max(1, toward.length());
        toward = toward.scale(1 / range);
        Vec3 cross = new Vec3(toward.z, 0, -toward.x);

        // For example, with dispersion 0.01 at 200 blocks, sigma is 2 blocks along the line of
        // fire and 1.2 across it.
        double sigma = type.guided
                ? Math.max(0.4, type.dispersion * range)
                : type.dispersion * range;
        Vec3 aim = centre
                .add(toward.scale(server.random.nextGaussian() * sigma))
                .add(cross.scale(server.random.nextGaussian() * sigma * 0.6));

        int x = Mth.floor(aim.x), z = Mth.floor(aim.z);
        // x >> 4 and z >> 4 are chunk coordinates. If that chunk isn't loaded, the aimpoint keeps
        // the target's height rather than the terrain top.
        if (server.hasChunk(x >> 4, z >> 4)) {
            aim = new Vec3(aim.x, server.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), aim.z);
        }
        return aim;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, MlrsBlockEntity be) {
        if (Float.isNaN(be.cYaw)) {
            be.cYaw = be.truckHeading();
            be.cElev = be.kind().layout(be.alt).stowElev();
        }
        be.cYawO = be.cYaw;
        be.cElevO = be.cElev;
        float[] pose = {be.cYaw, be.cElev};
        be.slew(pose, be.wantedPose());                   // same law as the server
        be.cYaw = pose[0];
        be.cElev = pose[1];
        be.clientShot++;
    }

    // ---- plumbing --------------------------------------------------------

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        tag.putInt("Loaded", loaded);
        // timer, fired and the rack pose are not written. A freshly loaded entity starts them at
        // their defaults, and the pose is re-set from the truck heading on its first tick.
        tag.putBoolean("Alt", alt);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putInt("Salvo", salvo);
        tag.putInt("Phase", phase);
        tag.putInt("Delay", delay);
        tag.putInt("Left", left);
        tag.putBoolean("Powered", powered);
        if (owner != null) tag.putUUID("Owner", owner);
        if (operator != null) tag.putUUID("Operator", operator);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        int before = loaded;
        loaded = tag.getInt("Loaded");
        alt = tag.getBoolean("Alt");
        // A missing tag gives a null target.
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        salvo = tag.getInt("Salvo");
        phase = tag.getInt("Phase");
        delay = tag.getInt("Delay");
        left = tag.getInt("Left");
        powered = tag.getBoolean("Powered");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
        // Only a drop of exactly one round since the last update restarts the client's particle
        // burst. Loading, or a larger drop, leaves clientShot running.
        if (level != null && level.isClientSide && loaded == before - 1) clientShot = 0;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The client gets the full saved state, including owner and operator.
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
