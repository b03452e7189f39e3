/*
 * Keeps the state of a placed catapult: a magazine of up to three mission bytes, a target, an
 * owner and a launch countdown. Remote callers read remoteState and start a launch with tryStart,
 * which only sets the countdown. serverTick counts it down and, on reaching zero, removes the
 * oldest mission and spawns an OrlanEntity along the block's facing toward the ground at the
 * target. Every change goes through sync, which marks the entity dirty and sends the full saved
 * state to clients. On the client, loadAdditional uses that data to detect a launch and restart
 * the animation timer that clientTick advances.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.comms.FireControl;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * State for a placed {@link OrlanCatapultBlock}: a small magazine of Orlans, an acquired target and a
 * launch countdown. Launches upward along the block's facing. The countdown, loaded list and target
 * sync to clients via {@link #getUpdateTag}.
 */
public class OrlanCatapultBlockEntity extends BlockEntity implements RemoteLaunchable {
    /** Ticks from "go" to lift-off. */
    private static final int COUNTDOWN = 30;
    /** Magazine size. */
    public static final int CAPACITY = 3;
    /** Allowed launch range band, in blocks. */
    public static final int MIN_RANGE = 60;
    /**
     * Checked in remoteState against the straight-line distance, which includes the height
     * difference, not just horizontal distance.
     */
    public static final int MAX_RANGE = 1500;
    /** Launch elevation in degrees. */
    public static final float ELEVATION = 15f;

    /** Loaded Orlans, each a mission byte, oldest first. */
    private final List<Byte> loaded = new ArrayList<>();

    /**
     * Stays null until setTargetQuiet is called, and no launch can start or complete without it.
     */
    @Nullable private BlockPos target;
    @Nullable private UUID owner;
    @Nullable private String ownerName;
    /**
     * -1 means idle, and any value of 0 or more means a launch is pending, which remoteState
     * reports as busy.
     */
    private int countdown = -1;

    /** Client-only render timer driving the launch animation; not persisted. */
    public int fired = 100;

    public OrlanCatapultBlockEntity(BlockPos pos, BlockState state) {
        super(ReconRegistry.CATAPULT_BE.get(), pos, state);
    }

    public Direction facing() { return getBlockState().getValue(OrlanCatapultBlock.FACING); }
    public List<Byte> loaded() { return loaded; }

    /**
     * The UUID is handed to each launched Orlan, while the name is kept only for the status
     * message.
     */
    public void setOwner(Player p) { this.owner = p.getUUID(); this.ownerName = p.getGameProfile().getName(); sync(); }

    /** The owner's UUID — {@link RemoteLaunchable#owner}. */
    @Override @Nullable public UUID owner() { return owner; }

    /** Feed one Orlan (mission byte) into the magazine. @return true if accepted. */
    public boolean load(byte mission) {
        // A full magazine rejects the item and sends no sync; with three loaded, a fourth load
        // returns false.
        if (loaded.size() >= CAPACITY) return false;
        loaded.add(mission);
        sync();
        return true;
    }

    /** Puts an Orlan (mission byte) back into the magazine. @return true if accepted. */
    boolean takeBack(byte mission) { return load(mission); }

    /**
     * Removes the newest loaded Orlan and returns it as the matching item. Returns {@code null} if the
     * magazine is empty.
     */
    @Nullable
    public ItemStack unload() {
        if (loaded.isEmpty()) return null;
        // Unloading takes the newest entry from the end, while launching takes the oldest from
        // index 0.
        byte mission = loaded.remove(loaded.size() - 1);
        sync();
        return OrlanEntity.itemFor(mission);
    }

    public void status(Player p) {
        Component owner = ownerName == null ? Component.translatable("message.advancedwar.sam_no_owner")
            : Component.literal(ownerName);
        Component tgt = target == null ? Component.translatable("message.advancedwar.catapult.no_target")
            : Component.literal(target.getX() + " " + target.getZ());
        p.displayClientMessage(Component.translatable("message.advancedwar.catapult.status",
            loaded.size(), CAPACITY, tgt, owner).withStyle(ChatFormatting.AQUA), true);
    }

    /** The Orlan item key a loaded mission byte flies as. */
    private static String key(byte mission) {
        // Bytes 1 and 2 select the variant keys, and every other value, including 0, falls back to
        // the base Orlan key.
        return switch (mission) { case 1 -> "item.advancedwar.orlan10_relay"; case 2 -> "item.advancedwar.orlan10_ew";
                                   default -> "item.advancedwar.orlan10"; };
    }

    @Override public boolean lethal() { return false; } // an Orlan is a recon drone

    /**
     * Reports the oldest entry because that is the one serverTick launches next.
     */
    @Override public String remoteLoadedKey() { return loaded.isEmpty() ? "" : key(loaded.get(0)); }
    @Override public int remoteLoadedCount() { return loaded.size(); }

    /**
     * Codes are checked in priority order: 1 counting, 2 empty, 3 no target, 4 too far, 5 too
     * close, 0 ready. For example, an empty magazine with a target 1600 blocks away returns 2, not
     * 4.
     */
    @Override public int remoteState() {
        if (countdown >= 0) return 1;
        if (loaded.isEmpty()) return 2;
        if (target == null) return 3;
        // A target 30 blocks east and 40 north at the same height gives 50, which is below
        // MIN_RANGE and returns 5.
        double d = Math.sqrt(target.distSqr(worldPosition));
        if (d > MAX_RANGE) return 4;
        if (d < MIN_RANGE) return 5;
        return 0;
    }

    @Override public int getCountdown() { return countdown; }
    @Override @Nullable public BlockPos getTarget() { return target; }
    @Override public void setTargetQuiet(BlockPos pos) { this.target = pos.immutable(); sync(); }

    /**
     * Returns null only when the countdown was started, and otherwise returns the refusal message
     * for the current state.
     */
    @Override @Nullable public Component tryStart(@Nullable Player player, int remoteDelayTicks) {
        int state = remoteState();
        return switch (state) {
            case 4 -> Component.translatable("message.advancedwar.too_far", MAX_RANGE);
            case 5 -> Component.translatable("message.advancedwar.too_close");
            case 2 -> Component.translatable("message.advancedwar.catapult.empty");
            case 3 -> Component.translatable("message.advancedwar.pad_no_target");
            case 1 -> Component.translatable("message.advancedwar.mlrs_busy");
            default -> {
                // requested delay plus the lift-off countdown
                countdown = Math.max(0, remoteDelayTicks) + COUNTDOWN;
                sync();
                yield null;
            }
        };
    }

    @Override public boolean abortQuiet() {
        // Returns false without syncing when no countdown is pending.
        if (countdown < 0) return false; countdown = -1; sync(); return true;
    }

    // ── tick ─────────────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos,
                                  BlockState state, OrlanCatapultBlockEntity be) {
        // Runs every tick, before the early return, so idle catapults are reported as well.
        FireControl.report(level, pos, be);
        if (be.countdown < 0 || !(level instanceof ServerLevel sl)) return;
        // Plays the sound once, when 20 ticks remain.
        if (be.countdown == 20) sl.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.0f, 0.5f);
        // Post-decrement means the launch runs on the tick the countdown reads 0, so a countdown
        // of 30 launches on the 31st tick.
        if (be.countdown-- > 0) return;
        be.countdown = -1;
        // The magazine may have been emptied or the target cleared during the countdown. In that
        // case the countdown just ends, with no launch.
        if (be.loaded.isEmpty() || be.target == null) { be.sync(); return; }

        byte mission = be.loaded.remove(0);
        // Launch along the block's facing at the fixed elevation.
        double heading = Math.toRadians(MlrsKind.heading(be.facing().getStepX(), be.facing().getStepZ()));
        double elev = Math.toRadians(ELEVATION);
        // With a 15° elevation, the horizontal part is cos 15° ≈ 0.966 and the vertical part is
        // sin 15° ≈ 0.259, which gives a unit vector.
        Vec3 dir = new Vec3(Math.sin(heading) * Math.cos(elev), Math.sin(elev), Math.cos(heading) * Math.cos(elev));
        // The Orlan spawns 2.7 blocks out along the heading and 2 blocks above the bottom center
        // of the block.
        Vec3 spawn = Vec3.atBottomCenterOf(pos).add(Math.sin(heading) * 2.7, 2.0, Math.cos(heading) * 2.7);
        // Aim point: the ground surface of the target column.
        int gy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING,
            be.target.getX(), be.target.getZ());
        // Clamped so the aim point never falls below the world's minimum build height.
        Vec3 area = new Vec3(be.target.getX() + 0.5, Math.max(gy, sl.getMinBuildHeight()), be.target.getZ() + 0.5);
        sl.addFreshEntity(OrlanEntity.launchFrom(sl, spawn, dir, area, be.owner, mission, pos));
        sl.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 2.0f, 1.4f);
        sl.sendParticles(ParticleTypes.CLOUD, spawn.x, spawn.y, spawn.z, 8, 0.3, 0.2, 0.3, 0.05);
        AdvancedWar.LOGGER.info("[orlan] catapult at {} launches payload {} toward {}",
            pos.toShortString(), mission, be.target.toShortString());
        // This sync sends a shorter magazine together with countdown -1, which is the exact
        // pattern loadAdditional reads as a launch.
        be.sync();
    }

    public static void clientTick(Level level, BlockPos pos,
                                  BlockState state, OrlanCatapultBlockEntity be) {
        // Counts up to 100 and then holds, so resetting it to 0 replays the animation once.
        if (be.fired < 100) be.fired++;
    }

    // ── sync ─────────────────────────────────────────────────────────────

    private void sync() {
        setChanged();
        // Before the entity is placed in a level, only setChanged applies and no update is sent.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        byte[] loadedArr = new byte[loaded.size()];
        // Copies in list order, so the oldest-first order survives a save.
        for (int i = 0; i < loadedArr.length; i++) loadedArr[i] = loaded.get(i);
        tag.putByteArray("Loaded", loadedArr);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        if (owner != null) tag.putUUID("Owner", owner);
        if (ownerName != null) tag.putString("OwnerName", ownerName);
        // Always written, including -1, so a reload restores an idle state exactly.
        tag.putInt("Countdown", countdown);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Captured before the fields are overwritten so the old and new state can be compared
        // below.
        int before = loaded.size();
        boolean wasCounting = countdown >= 0;
        loaded.clear();
        for (byte b : tag.getByteArray("Loaded")) loaded.add(b);
        // A missing Target tag restores a null target.
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        // On the client, an Orlan leaving the magazine as a running countdown ends means it just
        // launched: restart the launch animation timer.
        if (level != null && level.isClientSide && loaded.size() < before && countdown < 0 && wasCounting) fired = 0;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // The update tag is the full save data, so clients also receive the owner UUID and name.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
