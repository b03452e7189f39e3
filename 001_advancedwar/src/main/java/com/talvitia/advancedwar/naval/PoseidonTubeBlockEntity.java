/*
 * Holds the state of a missile tube that fires the POSEIDON type sideways, and runs its launch
 * sequence. A slug is loaded and a target is set first. tryStart then checks the tube's state and
 * the water in front of it, and starts a countdown; it is reached from remote control or from a
 * rising redstone edge in onRedstone. serverTick counts that down, makes bubbles and calls launch,
 * which spawns the MissileEntity and empties the tube. clientTick animates the hatch from the
 * synced countdown. Every state change goes through sync, which ships the full saved tag to
 * clients.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Poseidon missile tube: a side-launch tube that fires the {@code POSEIDON}
 * torpedo as a {@code MissileEntity}. It holds one slug, a target, a countdown,
 * an owner and a redstone trigger, can be driven remotely, and won't fire unless
 * there is water in front of it.
 */
public class PoseidonTubeBlockEntity extends BlockEntity implements RemoteLaunchable {
    /** Ticks from trigger to launch. */
    public static final int FLOOD = 60;

    /** Minimum horizontal distance to the target, in blocks. */
    public static final int MIN_RANGE = 200;

    /**
     * Cleared only by unload, which is refused during a countdown, or by a completed launch.
     */
    private boolean loaded;
    @Nullable private BlockPos target;
    /** ≥0 while counting down. */
    private int countdown = -1;
    /**
     * Last redstone level seen, so only a low-to-high change tries to start a launch.
     */
    private boolean powered;
    @Nullable private UUID owner;
    /**
     * Player who started the countdown; null when redstone started it. launch credits this player
     * first and falls back to owner.
     */
    @Nullable private UUID operator;

    /** Client-side: 0 sealed → 1 hatch fully open. */
    public float hatch;
    /**
     * Copy of hatch taken at the start of each client tick, so the previous and current openings
     * are both available.
     */
    public float hatchO;

    public PoseidonTubeBlockEntity(BlockPos pos, BlockState state) {
        super(NavalRegistry.POSEIDON_TUBE_BE.get(), pos, state);
    }

    public boolean loaded() { return loaded; }
    public int countdown() { return countdown; }
    @Override @Nullable public UUID owner() { return owner; }
    public Direction facing() { return getBlockState().getValue(PoseidonTubeBlock.FACING); }

    public void setOwner(Player player) {
        owner = player.getUUID();
        setChanged();
    }

    /** Loads a Poseidon slug; false if one is already loaded. */
    public boolean load(Player player) {
        // A second load returns false with no sound and no sync.
        if (loaded) return false;
        loaded = true;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1f, 0.5f);
        return true;
    }

    /** Takes the slug back out, unless a countdown is running. */
    public boolean unload() {
        if (!loaded || countdown >= 0) return false;
        loaded = false;
        sync();
        return true;
    }

    public void setTarget(BlockPos pos, Player player) {
        setTargetQuiet(pos);
        // The distance shown is horizontal only and truncated to whole blocks.
        player.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
                pos.getX(), pos.getY(), pos.getZ(), (int) Math.sqrt(distSqr(pos)))
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Y is ignored on purpose, so range checks are flat: dx=120, dz=160 gives 40000, whose root is
     * 200, exactly MIN_RANGE.
     */
    private double distSqr(BlockPos pos) {
        double dx = pos.getX() - worldPosition.getX();
        double dz = pos.getZ() - worldPosition.getZ();
        return dx * dx + dz * dz;
    }

    /** The hatch opens onto water, or nothing happens. */
    public boolean submerged() {
        BlockPos front = worldPosition.relative(facing());
        // Guarded for a tube that is not yet in a level; the block checked is the one the tube
        // faces.
        return level != null && level.getFluidState(front).is(FluidTags.WATER);
    }

    public void onRedstone(boolean signal) {
        // Only a rising edge acts, and a refusal is only logged because there is no player to
        // tell.
        if (signal && !powered) {
            Component err = tryStart(null, 0);
            if (err != null) {
                AdvancedWar.LOGGER.info("[poseidon] tube {} refuses: {}",
                        worldPosition.toShortString(), err.getString());
            }
        }
        // Stored even when the start was refused, so the signal must drop and rise again to retry.
        powered = signal;
        setChanged();
    }

    // ==== RemoteLaunchable ===========================================================

    @Override public String remoteLoadedKey() {
        // Empty string when nothing is loaded.
        return loaded ? MissileTypes.POSEIDON.translationKey() : "";
    }

    @Override public int remoteLoadedCount() { return loaded ? 1 : 0; }

    /** 0 ready, 1 counting down, 2 empty, 3 no target, 4 out of range, 5 too close. */
    @Override public int remoteState() {
        // The order sets precedence: an empty tube reports 2 even with no target, and a running
        // countdown reports 1 before the target is rechecked.
        if (!loaded) return 2;
        if (countdown >= 0) return 1;
        if (target == null) return 3;
        // With the 200 example this gives 200.0, which is not below MIN_RANGE, so it passes; 199.9
        // would give 5.
        double d = Math.sqrt(distSqr(target));
        if (d < MIN_RANGE) return 5;
        if (d > MissileTypes.POSEIDON.range) return 4;
        return 0;
    }

    @Override public int getCountdown() { return countdown; }
    @Nullable @Override public BlockPos getTarget() { return target; }

    @Override public void setTargetQuiet(BlockPos pos) {
        target = pos.immutable();
        sync();
    }

    @Override
    @Nullable
    public Component tryStart(@Nullable Player player, int delay) {
        int state = remoteState();
        Component err = switch (state) {
            case 1 -> Component.translatable("message.advancedwar.pad_counting");
            case 2 -> Component.translatable("message.advancedwar.pad_empty");
            case 3 -> Component.translatable("message.advancedwar.pad_no_target");
            case 4 -> Component.translatable("message.advancedwar.too_far", MissileTypes.POSEIDON.range);
            case 5 -> Component.translatable("message.advancedwar.too_close");
            default -> null;
        };
        // No launch unless there is water in front of the hatch.
        if (err == null && !submerged()) {
            err = Component.translatable("message.advancedwar.poseidon_dry");
        }
        if (err != null) return err;

        operator = player == null ? null : player.getUUID();
        // A negative delay is clamped to zero; a delay of 40 gives a countdown of 100.
        countdown = FLOOD + Math.max(0, delay);
        sync();
        if (level instanceof ServerLevel sl) {
            // Asks FlightManager for a ticket on the tube's chunk at the start of the countdown;
            // serverTick renews it.
            FlightManager.ticket(sl, new ChunkPos(worldPosition));
            Component msg = Component.translatable("message.advancedwar.strategic_launch",
                    Component.translatable(MissileTypes.POSEIDON.translationKey()),
                    worldPosition.getX(), worldPosition.getZ())
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            // Every player in this level gets the launch notice, not only the operator.
            for (ServerPlayer sp : sl.players()) {
                sp.displayClientMessage(msg, false);
            }
        }
        return null;
    }

    @Override
    public boolean abortQuiet() {
        // Returns false when no countdown is running, so callers can tell whether anything was
        // aborted.
        if (countdown < 0) return false;
        countdown = -1;
        sync();
        return true;
    }

    // ==== ticks ======================================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state, PoseidonTubeBlockEntity tube) {
        // Reports to FireControl on every tick, idle or not, before the countdown check.
        FireControl.report(level, pos, tube);
        if (tube.countdown < 0) return;
        ServerLevel sl = (ServerLevel) level;
        // Renews the chunk ticket once every 20 ticks while counting.
        if (tube.countdown % 20 == 0) {
            FlightManager.ticket(sl, new ChunkPos(pos));
        }
        // bubbles at the mouth of the tube
        Vec3 mouth = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(tube.facing().getNormal()).scale(1.2));
        sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, mouth.x, mouth.y, mouth.z,
                4, 0.4, 0.4, 0.4, 0.05);
        // Post-decrement: a countdown of 60 ticks down to 0, and the tick that sees 0 launches, 61
        // server ticks after tryStart.
        if (tube.countdown-- > 0) return;
        // Set to idle before launch, so a launch that bails out early still ends the sequence.
        tube.countdown = -1;
        tube.launch(sl);
    }

    private void launch(ServerLevel level) {
        // If the slug or target is gone, the countdown has already been spent and nothing fires.
        if (!loaded || target == null) return;
        Direction dir = facing();
        Vec3 axis = Vec3.atLowerCornerOf(dir.getNormal());
        // Spawns three blocks out from the tube's centre along its facing.
        Vec3 from = Vec3.atCenterOf(worldPosition).add(axis.scale(3));
        Player op = operator == null ? null : level.getPlayerByUUID(operator);
        MissileEntity slug = MissileEntity.launchTorpedo(level, MissileTypes.POSEIDON,
                from, axis, Vec3.atCenterOf(target), op);
        // The side is the operator, else the owner; it can be null if neither was set.
        slug.setSide(operator != null ? operator : owner);
        level.addFreshEntity(slug);
        Awards.grant(level, operator != null ? operator : owner, "poseidon");
        // Emptied only after the entity is added, then synced so clients see the empty tube.
        loaded = false;
        sync();
        level.playSound(null, worldPosition, SoundEvents.TRIDENT_RIPTIDE_3.value(),
                SoundSource.BLOCKS, 4f, 0.5f);
        AdvancedWar.LOGGER.info("[poseidon] leaves the tube at {} for {}",
                worldPosition.toShortString(), target.toShortString());
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, PoseidonTubeBlockEntity tube) {
        tube.hatchO = tube.hatch;
        // Open only in the last FLOOD ticks, so with an extra remote delay the hatch stays shut
        // until 60 ticks remain.
        boolean open = tube.countdown >= 0 && tube.countdown < FLOOD;
        // Eases 8% of the gap per tick: from 0 it reaches 0.08, then 0.1536.
        tube.hatch += ((open ? 1f : 0f) - tube.hatch) * 0.08f;
        // The client copy counts down on its own between syncs and stops at 0; the next server
        // sync replaces it.
        if (tube.countdown > 0) tube.countdown--;
    }

    // ==== sync & NBT =================================================================

    private void sync() {
        setChanged();
        // Level-less tubes skip the update; otherwise the client receives getUpdatePacket's data.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Loaded", loaded);
        // Left out when null, and loadAdditional then reads it back as null.
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putInt("Countdown", countdown);
        tag.putBoolean("Powered", powered);
        if (owner != null) tag.putUUID("Owner", owner);
        if (operator != null) tag.putUUID("Operator", operator);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loaded = tag.getBoolean("Loaded");
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        // A missing key means idle (-1); getInt's default of 0 would fire on the next tick.
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        powered = tag.getBoolean("Powered");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reuses the full save, so clients get the countdown and loaded state that clientTick and
        // the remote view read.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public static boolean isPoseidon(ItemStack stack) {
        // True only for the item registered for the POSEIDON type.
        return stack.is(ModRegistry.missileItem(MissileTypes.POSEIDON));
    }
}
