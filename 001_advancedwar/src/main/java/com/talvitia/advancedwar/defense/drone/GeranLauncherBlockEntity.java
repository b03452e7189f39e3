/*
 * Holds up to five Geran charges on a block and fires them one at a time as GeranEntity launches
 * at a stored target. A single countdown field drives it: -1 means idle, and a start sets it to
 * the warmup plus any delay. Each server tick lowers it, and reaching zero fires one charge, then
 * rearms with the interval while charges and a target remain. Redstone rising edges and the
 * RemoteLaunchable callers both start through tryStart, which refuses according to remoteState.
 * Charge, target and countdown changes go through sync, which marks the block dirty and pushes the
 * full saved tag to clients.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Puskovaja ustanovka Geranej. Vmeshchaet 5 Geranov, puskaet ih serijej v
 * 2,5-sekundnyh intervalah. Smotrit na Facing, to est' streljaet v storonu
 * vzgljada.
 */
public class GeranLauncherBlockEntity extends BlockEntity implements RemoteLaunchable {
    /**
     * Also sets the rail layout: launchOne picks rail CAPACITY - loaded, so rails 0 to 4 are used
     * in order as the rack empties.
     */
    public static final int CAPACITY = 5;
    /** Otschet pered pervoj raketoj posle komandy. */
    public static final int WARMUP = 40;
    /** Interval mezhdu puskami serii. 2.5 secs. */
    public static final int INTERVAL = 50;
    /** Minimal'naja dal'nost' do celi. */
    public static final int MIN_RANGE = 120;

    /**
     * Charges on the rack, kept between 0 and CAPACITY by load, unload and launchOne.
     */
    private int loaded;
    @Nullable
    private BlockPos target;
    /**
     * Any value of 0 or more means a series is running: remoteState then reports 1, unload is
     * refused and serverTick counts it down.
     */
    private int countdown = -1;
    /** Otschet pered pervoj raketoj serii idet (ne interval). */
    private boolean warmup;
    /**
     * Last redstone level seen; it is saved, so a launcher reloaded while powered does not treat
     * the same signal as a new rising edge.
     */
    private boolean powered;
    @Nullable
    private UUID owner; // kto postavil
    /**
     * Cleared by a redstone start, in which case launched charges take the owner as their side.
     */
    @Nullable
    private UUID operator; // kto dal komandu na pusk

    public GeranLauncherBlockEntity(BlockPos pos, BlockState state) {
        super(DRegistry.GERAN_LAUNCHER_BE.get(), pos, state);
    }

    public int loaded() {
        return loaded;
    }

    @Override
    @Nullable
    public UUID owner() {
        return owner;
    }

    public net.minecraft.core.Direction facing() {
        return getBlockState().getValue(GeranLauncherBlock.FACING);
    }

    public void setOwner(net.minecraft.world.entity.player.Player p) {
        this.owner = p.getUUID();
        setChanged();
    }

    // ---------- zagruzka ----------
    public boolean load(net.minecraft.world.entity.player.Player player) {
        // Loading is not blocked during a running series, and an added charge extends it, because
        // serverTick rearms while loaded is above zero.
        if (loaded >= CAPACITY)
            return false;
        loaded++;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1f, 0.8f);
        return true;
    }

    public boolean unload() {
        // Refused while a countdown runs, that is during the warmup and between launches of a
        // series.
        if (loaded <= 0 || countdown >= 0)
            return false;
        loaded--;
        sync();
        return true;
    }

    // ---------- tseleukazanie ----------
    public void setTarget(BlockPos t, net.minecraft.world.entity.player.Player player) {
        setTargetQuiet(t);
        // Horizontal distance rounded down by the int cast: a target 30 east and 40 north shows 50
        // whatever its height.
        int d = (int) Math.sqrt(distSqr(t));
        player.displayClientMessage(
                Component.translatable("message.advancedwar.pad_target", t.getX(), t.getY(), t.getZ(), d)
                        .withStyle(ChatFormatting.GREEN),
                true);
    }

    public void status(net.minecraft.world.entity.player.Player p) {
        Component tgt = target == null
                ? Component.translatable("message.advancedwar.geran_no_target")
                : Component.literal(target.getX() + " " + target.getY() + " " + target.getZ() + " ("
                        + (int) Math.sqrt(distSqr(target)) + ")");
        p.displayClientMessage(
                Component.translatable("message.advancedwar.geran_status", loaded, CAPACITY, tgt)
                        .withStyle(ChatFormatting.AQUA),
                true);
    }

    /**
     * Y is ignored, so the range checks in remoteState treat a target high above the launcher as
     * level with it.
     */
    private double distSqr(BlockPos t) {
        double dx = t.getX() - worldPosition.getX(), dz = t.getZ() - worldPosition.getZ();
        return dx * dx + dz * dz;
    }

    // ---------- redstone: front startuet seriju, uroven' ignoriruetsja (bez avto-perezapuska) ----------
    public void onRedstone(boolean signal) {
        if (signal && !powered) {
            // A null player clears the operator, so charges from a redstone start fly for the
            // owner's side; with no player to tell, a refusal is only logged.
            Component err = tryStart(null, 0);
            if (err != null)
                AdvancedWar.LOGGER.info("[geran] launcher {} refuses redstone start: {}",
                        worldPosition.toShortString(), err.getString());
        }
        powered = signal;
        setChanged();
    }

    // ---------- RemoteLaunchable ----------
    @Override
    public String remoteLoadedKey() {
        // An empty string tells callers that nothing is loaded.
        return loaded > 0 ? "item.advancedwar.geran" : "";
    }

    @Override
    public int remoteLoadedCount() {
        return loaded;
    }

    // 0 gotov, 1 otschet, 2 pusto, 3 net celi, 4 daleko, 5 blizko
    @Override
    public int remoteState() {
        // The fixed order reports one state when several apply: an empty rack shows 2 even
        // mid-countdown, and a running countdown hides a missing or out-of-range target. Example:
        // five charges, idle, target 100 blocks away gives 5; at 2000 blocks gives 0.
        if (loaded <= 0)
            return 2;
        if (countdown >= 0)
            return 1;
        if (target == null)
            return 3;
        double d = Math.sqrt(distSqr(target));
        if (d < MIN_RANGE)
            return 5;
        if (d > 3000.0)
            return 4;
        return 0;
    }

    @Override
    public int getCountdown() {
        return countdown;
    }

    @Nullable
    @Override
    public BlockPos getTarget() {
        return target;
    }

    @Override
    public void setTargetQuiet(BlockPos t) {
        // Stored as an immutable copy because a mutable BlockPos passed in could change after the
        // call.
        target = t.immutable();
        sync();
    }

    @Nullable
    @Override
    public Component tryStart(@Nullable net.minecraft.world.entity.player.Player player, int delay) {
        // Only state 0 reaches the default and starts; every other code returns its refusal
        // message to the caller.
        Component err = switch (remoteState()) {
            case 2 -> Component.translatable("message.advancedwar.geran_empty");
            case 3 -> Component.translatable("message.advancedwar.pad_no_target");
            case 5 -> Component.translatable("message.advancedwar.too_close");
            case 4 -> Component.translatable("message.advancedwar.too_far", 3000);
            case 1 -> Component.translatable("message.advancedwar.pad_counting");
            default -> null;
        };
        if (err != null)
            return err;
        operator = player == null ? null : player.getUUID();
        // Negative delays count as 0, so the first launch never comes before the warmup; with
        // delay 20 the countdown starts at 60 and the first charge leaves 61 ticks later.
        countdown = WARMUP + Math.max(0, delay);
        warmup = true;
        sync();
        if (level instanceof ServerLevel sl)
            FlightManager.ticket(sl, new ChunkPos(worldPosition));
        return null;
    }

    @Override
    public boolean abortQuiet() {
        // Returns false when nothing is running; charges and target stay, so a later start
        // continues from the next rail.
        if (countdown < 0)
            return false;
        countdown = -1;
        sync();
        return true;
    }

    // ---------- tik ----------
    public static void serverTick(Level level, BlockPos pos, BlockState state, GeranLauncherBlockEntity be) {
        // Reported on every tick, idle or not, before any countdown logic.
        FireControl.report(level, pos, be);

        if (be.countdown < 0)
            return;
        // For a plain warmup this renews at 40, 20 and 0; each interval of 50 renews at 40, 20 and
        // 0 as well.
        if (be.countdown % 20 == 0)
            FlightManager.ticket((ServerLevel) level, new ChunkPos(pos));
        // Matches the value 40 only during the warmup, so the countdown sound plays 41 ticks before
        // the first launch whatever delay was added.
        if (be.warmup && be.countdown == WARMUP) // zvuk otscheta pered pervoj
            level.playSound(null, pos, ModRegistry.SND_COUNTDOWN.get(), SoundSource.BLOCKS, 3f, 0.8f);
        // Post-decrement: the launch happens on the tick that reads 0, leaving -1 until reassigned
        // below, so a countdown of n fires on the n+1st tick.
        if (be.countdown-- > 0)
            return;

        be.launchOne((ServerLevel) level);
        // Cleared so that an interval countdown passing through 40 does not replay the countdown
        // sound.
        be.warmup = false;
        // sledujushchij pusk serii, poka est' zarjady i cel'
        be.countdown = (be.loaded > 0 && be.target != null) ? INTERVAL : -1;
        be.sync();
    }

    // ---------- vystrel ----------
    /** Smeshchenie rel'sa poperek stellazha otnositel'no orientacii. */
    public static float railOffset(int rail) {
        // Rails 0 to 4 give offsets of -1.44, -0.72, 0, 0.72 and 1.44 blocks, symmetric about the
        // centre.
        return (rail - 2) * 0.72f; // pjat' rel'sov, poperek storony vzgljada
    }

    public static float railLift(int rail) {
        // Rail 4 sits 0.64 blocks above rail 0.
        return rail * 0.16f; // kazhdyj sledujushchij rel's vyshe
    }

    private void launchOne(ServerLevel level) {
        // Without a charge or target nothing is launched, and serverTick then sets the countdown
        // to -1.
        if (loaded <= 0 || target == null)
            return;
        // With a full rack the first charge uses rail 0; a rack holding only 2 starts on rail 3.
        int rail = CAPACITY - loaded; // rel'sy po porjadku, ot 0 do 4
        net.minecraft.core.Direction f = facing();
        net.minecraft.core.Direction right = f.getCounterClockWise(); // poperek vzgljada
        // Spawn point: 1.95 blocks above the block's base plus the rail lift, moved sideways along
        // the counter-clockwise neighbour of facing by the rail offset, and 0.05 forward.
        Vec3 p = Vec3.atBottomCenterOf(worldPosition).add(0, 1.95 + railLift(rail), 0)
                .add(right.getStepX() * railOffset(rail), 0, right.getStepZ() * railOffset(rail))
                .add(f.getStepX() * 0.05, 0, f.getStepZ() * 0.05);
        // Aims at the target block's centre with Gaussian scatter of standard deviation 2.5 blocks
        // in X and Z; Y is not scattered.
        Vec3 aim = Vec3.atCenterOf(target)
                .add(level.random.nextGaussian() * 2.5, 0, level.random.nextGaussian() * 2.5);
        // Null when no operator is set or that player is not in this level.
        var op = operator == null ? null : level.getPlayerByUUID(operator);
        var side = operator != null ? operator : owner; // operator, inache vladelec
        GeranEntity g = GeranEntity.launch(level, p, f, aim, op, side);
        level.addFreshEntity(g);
        loaded--;
        level.playSound(null, worldPosition, ModRegistry.SND_LAUNCH_SMALL.get(), SoundSource.BLOCKS, 6f, 0.75f);
        level.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), p.x, p.y, p.z, 25, 0.6, 0.3, 0.6, 0.08);
        AdvancedWar.LOGGER.info("[geran] launch from {} rail {} at {}", worldPosition.toShortString(), rail,
                target.toShortString());
    }

    // ---------- NBT ----------
    private void sync() {
        setChanged();
        // Flag 3 both notifies neighbours and sends the change to clients, which receive the tag
        // built by getUpdateTag.
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putInt("Loaded", loaded);
        if (target != null)
            tag.put("Target", NbtUtils.writeBlockPos(target));
        // Written even when -1, so a running series survives a save and continues counting after
        // loading.
        tag.putInt("Countdown", countdown);
        tag.putBoolean("Powered", powered);
        if (owner != null)
            tag.putUUID("Owner", owner);
        if (operator != null)
            tag.putUUID("Operator", operator);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        loaded = tag.getInt("Loaded");
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        // A missing key reads as idle rather than 0, which would fire a launch on the next tick.
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        powered = tag.getBoolean("Powered");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        // Reuses the save format, so the client copy holds every field saveAdditional writes.
        saveAdditional(t, reg);
        return t;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload is taken from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
