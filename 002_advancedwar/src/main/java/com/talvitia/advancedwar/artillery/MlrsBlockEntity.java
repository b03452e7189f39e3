package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.api.TargetArea;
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
 * Launch pad for an MLRS kind.
 *
 * The launcher pose slews toward the firing solution at a fixed rate and
 * the salvo starts once it is aligned.
 */
public class MlrsBlockEntity extends BlockEntity implements RemoteLaunchable {

    public static final int IDLE = 0, AIMING = 1, FIRING = 2;

    // --- server-authoritative ---------------------------------------------

    private int loaded;
    private boolean alt;

    @Nullable private BlockPos target;
    /** Saturation mission area. Null = single point target. */
    @Nullable private TargetArea area;
    /** Rounds in the current salvo; sizes the area pattern. */
    private int salvoSize;
    private int salvo;
    private int fired;
    private int phase = IDLE;
    private int delay;
    private int left;
    private int timer;
    private boolean powered;
    @Nullable private UUID owner;
    /** Player who started the current salvo; null when started without one. */
    @Nullable private UUID operator;

    /** Server pose. NaN until the first tick sets the stowed pose. */
    private float yaw = Float.NaN;
    private float elev;

    // --- client-only ------------------------------------------------------

    /** Smoothed slew for the render. Starts unset; clientTick sets the
     *  stowed pose on its first tick. */
    public float cYaw = Float.NaN, cYawO, cElev, cElevO;
    /** Ticks since a round last left the pod; reset to 0 by the sync. */
    public int clientShot = 100;

    public MlrsBlockEntity(BlockPos pos, BlockState state) {
        super(ArtyRegistry.MLRS_BE.get(), pos, state);
    }

    public MlrsKind kind() {
        return ((MlrsBlock) getBlockState().getBlock()).kind;
    }

    /** Hull heading implied by the block facing. */
    public float truckHeading() {
        Direction f = getBlockState().getValue(MlrsBlock.FACING);
        return MlrsKind.heading(f.getStepX(), f.getStepZ());
    }

    public int loaded() { return loaded; }
    @Override public @Nullable UUID owner() { return owner; }
    public boolean altLoad() { return alt; }
    public int salvo() { return salvo; }
    public int phase() { return phase; }
    @Override public @Nullable BlockPos getTarget() { return target; }
    @Override public @Nullable TargetArea getTargetArea() { return area; }

    public int capacity() { return kind().capacity(alt); }
    public MissileType round() { return kind().round(alt); }

    public void setOwner(Player p) {
        owner = p.getUUID();
        setChanged();
    }

    // --- loading ----------------------------------------------------------

    /**
     * @return how many rounds were taken from the stack
     */
    public int load(MissileType type, int available, Player player) {
        MlrsKind k = kind();
        // Any type other than the kind's own rocket counts as the alternate load.
        boolean altReq = type != k.rocket;
        if (phase != IDLE) {
            player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_busy")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        // An empty pad may switch load type. A part-filled one only takes more of the same type.
        if (loaded > 0 && altReq != alt) {
            player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_mixed")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        // Set before the room is computed, because capacity depends on the load type.
        alt = altReq;
        int n = Math.min(available, k.capacity(alt) - loaded);
        if (n <= 0) {
            player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_full")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        loaded += n;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1f, 0.7f);
        player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_loaded",
                        Component.translatable(round().translationKey()), loaded, capacity())
                .withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    /** Hands the loaded rounds back to the player, dropping what does not fit. */
    public void unload(Player player) {
        if (phase != IDLE || loaded <= 0) return;
        List<ItemStack> out = dropContents();
        for (ItemStack s : out) {
            if (!player.getInventory().add(s)) player.drop(s, false);
        }
        player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_unloaded")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    /** The loaded rounds as item stacks. Resets to empty. */
    public List<ItemStack> dropContents() {
        List<ItemStack> out = new ArrayList<>();
        int n = loaded;
        Item item = ModRegistry.missileItem(round());
        while (n > 0) {
            // For example, 40 rounds with a stack size of 16 give stacks of 16, 16 and 8.
            int k = Math.min(n, item.getDefaultMaxStackSize());
            out.add(new ItemStack(item, k));
            n -= k;
        }
        // The pad is emptied here, so the caller must place the returned stacks or the rounds are
        // gone.
        loaded = 0;
        alt = false;
        sync();
        return out;
    }

    /**
     * Restores the state carried over from a vehicle.
     */
    public void fromVehicle(@Nullable UUID owner, int loaded, boolean alt, @Nullable BlockPos target, int salvo) {
        this.owner = owner;
        this.loaded = loaded;
        this.alt = alt;
        this.target = target;
        this.salvo = salvo;
        sync();
    }

    /**
     * Turns the pad back into a vehicle carrying its loadout. Refused while a
     * salvo runs; if the vehicle has no room, the block is put back.
     *
     * @return whether the truck came out
     */
    public boolean pack(@Nullable Player player) {
        if (!(level instanceof ServerLevel sl)) return false;
        if (phase != IDLE) {
            if (player != null) player.displayClientMessage(Component.translatable(
                    "message.advancedwar.mlrs_busy").withStyle(ChatFormatting.RED), true);
            return false;
        }
        VehicleEntity v = VehicleEntity.create(sl, kind(),
                Vec3.atBottomCenterOf(worldPosition), -truckHeading());
        v.takeOver(owner, loaded, alt, target, salvo);
        BlockState state = getBlockState();
        // Copied to locals because removing the block discards this block entity. A restored pad
        // is a new instance.
        UUID own = owner;
        BlockPos pos = worldPosition;
        BlockPos tgt = target;
        int n = loaded, sv = salvo;
        boolean altAtPack = alt;
        // Cleared before the block is removed, so the rounds handed to the vehicle are no longer
        // held by this pad.
        loaded = 0; // the rounds now belong to the vehicle
        sl.removeBlock(pos, false);
        // Checked after the pad block is gone, so the block itself does not count as an obstacle.
        if (sl.noCollision(v)) {
            sl.addFreshEntity(v);
            sl.playSound(null, pos, VehicleRegistry.SND_DEPLOY.get(), SoundSource.BLOCKS, 1.5f, 0.85f);
            AdvancedWar.LOGGER.info("[vehicle] {} packs up at {} with {} aboard",
                    v.kind().id, pos.toShortString(), n);
            if (player != null) player.displayClientMessage(Component.translatable(
                    "message.advancedwar.vehicle_packed").withStyle(ChatFormatting.GREEN), true);
            return true;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        sl.setBlock(pos, state, 3); // no room for the vehicle: restore the pad
        if (sl.getBlockEntity(pos) instanceof MlrsBlockEntity be) {
            be.fromVehicle(own, n, altAtPack, tgt, sv);
        }
        if (player != null) player.displayClientMessage(Component.translatable(
                "message.advancedwar.vehicle_no_room").withStyle(ChatFormatting.RED), true);
        return false;
    }

    // --- targeting --------------------------------------------------------

    public void setTarget(BlockPos t, @Nullable TargetArea a, Player player) {
        // Order matters: setting a point clears the area, so the area is applied afterwards.
        setTargetQuiet(t);
        setTargetArea(a);
        Component msg = a == null
                ? Component.translatable("message.advancedwar.pad_target",
                        t.getX(), t.getY(), t.getZ(), (int) Math.sqrt(distSqr(t)))
                : Component.translatable("message.advancedwar.area_target",
                        a.width(), a.depth(), t.getX(), t.getZ(), (int) Math.sqrt(distSqr(t)));
        player.displayClientMessage(msg.copy().withStyle(ChatFormatting.GREEN), true);
    }

    public void setSalvo(int n) {
        // Capacity depends on the load type, so a later type change can leave salvo above it.
        // tryStart caps it by loaded anyway.
        salvo = Mth.clamp(n, 0, capacity());
        sync();
    }

    private double distSqr(BlockPos t) {
        double dx = t.getX() + 0.5 - (worldPosition.getX() + 0.5);
        double dz = t.getZ() + 0.5 - (worldPosition.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    // --- firing -----------------------------------------------------------

    /** Rising edge of the redstone signal starts a salvo. */
    public void onRedstone(boolean signal) {
        // Only a rising edge starts a salvo. powered is saved, so a held signal does not fire
        // again after a reload.
        if (signal && !powered) {
            Component err = tryStart(null, 0);
            if (err != null) {
                // No player to tell, so log the refusal.
                AdvancedWar.LOGGER.info("[mlrs] {} refuses redstone start: {}",
                        worldPosition.toShortString(), err.getString());
            }
        }
        powered = signal;
        setChanged();
    }

    /**
     * Starts a salvo, telling the player why when it is refused.
     */
    public void fire(Player player) {
        Component err = tryStart(player, 0);
        if (err != null) {
            player.displayClientMessage(err.copy().withStyle(ChatFormatting.RED), true);
        }
    }

    /** Stops a running salvo. */
    public void abort(Player player) {
        if (abortQuiet()) {
            player.displayClientMessage(Component.translatable("message.advancedwar.aborted")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    // --- RemoteLaunchable -------------------------------------------------

    @Override public String remoteLoadedKey() {
        return loaded > 0 ? round().translationKey() : "";
    }

    @Override public int remoteLoadedCount() { return loaded; }

    @Override public int remoteState() {
        // Checks run in this order: busy 1, empty 2, no target 3, too close 5, too far 4. tryStart
        // maps these codes to its messages.
        if (phase != IDLE) return 1;
        if (loaded <= 0) return 2;
        if (target == null) return 3;
        double d = Math.sqrt(distSqr(target));
        if (d < kind().minRange) return 5;
        if (d > round().range) return 4;
        return 0;
    }

    @Override public int getCountdown() {
        // -1 means idle. A running salvo never reports below 0.
        return phase == IDLE ? -1 : Math.max(0, delay);
    }

    @Override
    public void setTargetQuiet(BlockPos t) {
        // Stored immutable so later changes to the caller's position cannot move the target.
        target = t.immutable();
        area = null;
        sync();
    }

    @Override
    public void setTargetArea(@Nullable TargetArea a) {
        area = a;
        sync();
    }

    /**
     * Start a salvo. Returns null on success, otherwise the reason it was refused.
     *
     * @param startDelay ticks before the first round; 0 fires as soon as the
     *                   pod is aligned with the solution
     */
    @Override
    @Nullable
    public Component tryStart(@Nullable Player player, int startDelay) {
        Component err = switch (remoteState()) {
            case 0 -> null;
            case 1 -> Component.translatable("message.advancedwar.mlrs_busy");
            case 2 -> Component.translatable("message.advancedwar.mlrs_empty");
            case 3 -> Component.translatable("message.advancedwar.pad_no_target");
            case 4 -> Component.translatable("message.advancedwar.too_far", round().range);
            case 5 -> Component.translatable("message.advancedwar.too_close");
            default -> null;
        };
        if (err != null) return err;
        // When set, the operator decides the missiles' side and who gets the award. Otherwise the
        // owner does.
        operator = player == null ? null : player.getUUID();
        phase = AIMING;
        delay = Math.max(0, startDelay);
        // A salvo size of 0 means the whole load. For example, salvo 4 with 12 loaded fires 4, and
        // salvo 8 with 3 loaded fires 3.
        left = salvo <= 0 ? loaded : Math.min(salvo, loaded);
        // Fixed at start, so the area pattern keeps the same number of points while fired moves
        // through it.
        salvoSize = left;
        fired = 0;
        timer = 0;
        sync();
        if (level instanceof ServerLevel sl) FlightManager.ticket(sl, new ChunkPos(worldPosition));
        AdvancedWar.LOGGER.info("[mlrs] {} at {} starts a salvo of {} at {}{}",
                kind().id, worldPosition.toShortString(), left, target.toShortString(),
                area == null ? "" : " over a square of " + area.width() + "x" + area.depth());
        return null;
    }

    /** Stop a salvo without messaging anyone. @return whether one was running */
    @Override
    public boolean abortQuiet() {
        // Rounds not yet fired stay aboard.
        if (phase == IDLE) return false;
        phase = IDLE;
        left = 0;
        sync();
        return true;
    }

    /** Pose the launchers towards the current mission, or stow to the truck. */
    private float[] wantedPose() {
        MlrsKind k = kind();
        // The pod points at the mission's centre point, not at each area point.
        if (phase != IDLE && target != null) {
            double dx = target.getX() + 0.5 - (worldPosition.getX() + 0.5);
            double dz = target.getZ() + 0.5 - (worldPosition.getZ() + 0.5);
            return new float[]{
                    MlrsKind.heading(dx, dz),
                    MlrsKind.elevationFor(Math.sqrt(dx * dx + dz * dz), round().range)
            };
        }
        return new float[]{truckHeading(), k.layout(alt).stowElev()};
    }

    /** Rate-limited move towards a pose. @return whether we are there */
    private boolean slew(float[] pose, float[] want) {
        MlrsKind k = kind();
        // wrapDegrees picks the shorter way round, in the range -180 to 180.
        float dy = Mth.wrapDegrees(want[0] - pose[0]);
        pose[0] += Mth.clamp(dy, -k.slewYaw, k.slewYaw);
        float targetElev = Math.abs(dy) > 20
                // During a wide turn, keep the elevation no higher than 30
                // degrees unless the wanted elevation is higher.
                ? Math.max(want[1], Math.min(pose[1], 30f))
                : want[1];
        pose[1] += Mth.clamp(targetElev - pose[1], -k.slewElev, k.slewElev);
        // Aligned means within half a degree on both axes.
        return Math.abs(Mth.wrapDegrees(want[0] - pose[0])) < 0.5f
                && Math.abs(want[1] - pose[1]) < 0.5f;
    }

    // --- server tick ------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, MlrsBlockEntity be) {
        // Reported every tick, idle or not.
        FireControl.report(level, pos, be);

        // The pose always slews; with no salvo running it returns to the stowed pose.
        if (Float.isNaN(be.yaw)) {
            be.yaw = be.truckHeading();
            be.elev = be.kind().layout(be.alt).stowElev();
        }
        float[] pose = {be.yaw, be.elev};
        boolean aligned = be.slew(pose, be.wantedPose());
        be.yaw = pose[0];
        be.elev = pose[1];

        // Returning here only after the slew lets an idle pod keep stowing.
        if (be.phase == IDLE) return;
        ServerLevel sl = (ServerLevel) level;
        // The chunk ticket is refreshed once a second for the whole salvo. tryStart takes the
        // first one at once.
        if (level.getGameTime() % 20 == 0) FlightManager.ticket(sl, new ChunkPos(pos));
        // The countdown runs down while the pod is still slewing. Alignment and delay overlap
        // rather than add up.
        if (be.delay > 0) be.delay--;
        // A running salvo ends quietly if the target is cleared or the rounds are gone.
        if (be.target == null || be.loaded <= 0) {
            be.abortQuiet();
            return;
        }

        if (be.phase == AIMING) {
            // Wait until aligned and the countdown has run out.
            if (!aligned || be.delay > 0) return;
            be.phase = FIRING;
            be.timer = 0;
            be.sync();
        }
        // Post-decrement: with timer = interval = 5, the ticks that see 5, 4, 3, 2 and 1 return,
        // and the tick that sees 0 fires. Shots are therefore interval + 1 ticks apart. Entering
        // FIRING sets timer to 0, so the first round leaves on the tick alignment completes.
        if (be.timer-- > 0) return;

        be.fireOne(sl);
        be.timer = be.kind().interval;
        // The salvo ends when its own count is spent or the pod is empty, whichever comes first.
        if (be.left <= 0 || be.loaded <= 0) {
            be.phase = IDLE;
            // Awarded only for emptying a full load in one salvo.
            if (be.loaded <= 0 && be.fired >= be.capacity()) {
                Awards.grant(sl,
                        be.operator != null ? be.operator : be.owner, "mlrs_salvo");
            }
            AdvancedWar.LOGGER.info("[mlrs] {} at {} salvo done, {} left aboard",
                    be.kind().id, pos.toShortString(), be.loaded);
        }
        be.sync();
    }

    private void fireOne(ServerLevel level) {
        MlrsKind k = kind();
        MissileType t = round();
        // Tubes empty from the highest index down, because loaded drops after each shot.
        int tube = loaded - 1;

        Vec3 muzzle = k.muzzle(worldPosition, truckHeading(), alt, tube, yaw, elev);
        Vec3 dir = MlrsKind.direction(yaw, elev);
        if (!t.guided) {
            // Unguided rounds leave the tube with a small random deviation.
            dir = dir.add(level.random.nextGaussian() * 0.006,
                    level.random.nextGaussian() * 0.006,
                    level.random.nextGaussian() * 0.006).normalize();
        }

        Vec3 aim = aimPoint(level, t);
        UUID side = operator != null ? operator : owner;
        Player op = operator == null ? null : level.getPlayerByUUID(operator);
        MissileEntity m = MissileEntity.launchFromTube(level, t, muzzle, dir, aim, op);
        m.setSide(side);
        level.addFreshEntity(m);
        loaded--;
        left--;
        fired++;

        // The smoke point sits behind the muzzle, one pod length times the kind's scale back along
        // the firing direction.
        Vec3 back = muzzle.subtract(dir.scale(k.layout(alt).length() * k.scale));
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                ArtyRegistry.launchSound(k), SoundSource.BLOCKS,
                k == MlrsKind.GRAD ? 10f : 14f, 0.92f + level.random.nextFloat() * 0.16f);
        level.sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z,
                6, 0.15, 0.15, 0.15, 0.05);
        level.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), back.x, back.y, back.z,
                10, 0.3, 0.3, 0.3, 0.06);
        Vec3 c = Vec3.atBottomCenterOf(worldPosition);
        level.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), c.x, c.y + 0.4, c.z,
                6, 2.5, 0.2, 2.5, 0.04);

        AdvancedWar.LOGGER.info("[mlrs] {} tube {} fires {} at {}", k.id, tube, t.id, aim);
    }

    /**
     * Impact point for the next round: the target scattered by a dispersion
     * that grows with distance (at least 0.4 for guided rounds), put on the
     * ground when the chunk is loaded.
     *
     * Inside a mission area each round takes the next point of the area's
     * pattern, with half the dispersion.
     */
    private Vec3 aimPoint(ServerLevel level, MissileType t) {
        Vec3 from = Vec3.atBottomCenterOf(worldPosition);
        Vec3 c = Vec3.atBottomCenterOf(target).add(0, 0.5, 0);
        double spread = 1.0;
        if (area != null) {
            // The pattern is built again for each round from the fixed salvo size. Math.max guards
            // a size of 0, such as one read back from a tag without it.
            List<Vec3> pts = area.pattern(Math.max(1, salvoSize), from, level);
            // The clamp keeps the index inside the list if the pattern returns fewer points than
            // rounds.
            c = pts.get(Mth.clamp(fired, 0, pts.size() - 1)).add(0, 0.5, 0);
            spread = 0.5;
        }
        Vec3 fwd = new Vec3(c.x - from.x, 0, c.z - from.z);
        // Floored at 1 so the unit vector stays finite when the aim point lies on the pad's own
        // column.
        double dist = Math.max(1, fwd.length());
        fwd = fwd.scale(1 / dist);
        Vec3 right = new Vec3(fwd.z, 0, -fwd.x);

        // For example, dispersion 0.01 at 200 blocks gives sigma 2. A guided round never goes
        // below 0.4. Inside an area the spread is halved, so 2 becomes 1. Lateral scatter is 0.6
        // of this.
        double sigma = (t.guided ? Math.max(0.4, t.dispersion * dist) : t.dispersion * dist) * spread;
        Vec3 aim = c.add(fwd.scale(level.random.nextGaussian() * sigma))
                .add(right.scale(level.random.nextGaussian() * sigma * 0.6));

        int x = Mth.floor(aim.x), z = Mth.floor(aim.z);
        // The ground height is only read where the chunk is already loaded. Otherwise the aim
        // stays half a block above the target.
        if (level.hasChunk(x >> 4, z >> 4)) {
            aim = new Vec3(aim.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), aim.z);
        }
        return aim;
    }

    // --- client tick ------------------------------------------------------

    public static void clientTick(Level level, BlockPos pos, BlockState state, MlrsBlockEntity be) {
        if (Float.isNaN(be.cYaw)) {
            be.cYaw = be.truckHeading();
            be.cElev = be.kind().layout(be.alt).stowElev();
        }
        be.cYawO = be.cYaw;
        be.cElevO = be.cElev;
        float[] pose = {be.cYaw, be.cElev};
        be.slew(pose, be.wantedPose());
        be.cYaw = pose[0];
        be.cElev = pose[1];
        be.clientShot++;
    }

    // --- sync -------------------------------------------------------------

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putInt("Loaded", loaded);
        tag.putBoolean("Alt", alt);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        if (area != null) area.save(tag, "Area");
        tag.putInt("SalvoSize", salvoSize);
        tag.putInt("Fired", fired);
        tag.putInt("Salvo", salvo);
        tag.putInt("Phase", phase);
        tag.putInt("Delay", delay);
        tag.putInt("Left", left);
        tag.putBoolean("Powered", powered);
        if (owner != null) tag.putUUID("Owner", owner);
        if (operator != null) tag.putUUID("Operator", operator);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        int before = loaded;
        int wasPhase = phase;
        loaded = tag.getInt("Loaded");
        alt = tag.getBoolean("Alt");
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        area = TargetArea.load(tag, "Area");
        salvoSize = tag.getInt("SalvoSize");
        fired = tag.getInt("Fired");
        salvo = tag.getInt("Salvo");
        phase = tag.getInt("Phase");
        delay = tag.getInt("Delay");
        left = tag.getInt("Left");
        powered = tag.getBoolean("Powered");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
        // The client treats a drop of exactly one round between two updates of a launcher that was
        // not idle as a shot and restarts the muzzle flash timer; an unload is done idle. Each fired
        // round is followed by its own sync, so this normally matches one round per update.
        if (level != null && level.isClientSide && loaded == before - 1 && wasPhase != IDLE) clientShot = 0;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // The update tag is the full save, so clients get phase, pose inputs and load for the
        // render.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
