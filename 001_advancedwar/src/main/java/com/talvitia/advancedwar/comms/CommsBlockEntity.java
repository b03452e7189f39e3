/*
 * Holds what the renderer needs for one comms device: cable endpoints, the powered and HQ-linked
 * flags, an auto-mode flag and an optional target position. refresh copies these from CommsGrid,
 * PowerGrid and CommsNet. onLoad registers the node and refreshes once, serverTick refreshes every
 * 20 ticks, and refresh sends an update only when something changed or it is forced. Every sync
 * marks the entity dirty and sends a block update whose tag is the full saved data, so the client
 * sees the same fields that are written to disk.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.power.PowerGrid;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One comms device. The BE is the renderer's view of world state: which
 * cables reach it, whether it's up, its role. The network itself lives in
 * CommsGrid.
 */
public class CommsBlockEntity extends BlockEntity {

    /**
     * refresh and load replace this list as a whole instead of editing it, and cables() returns
     * the live list.
     */
    private List<BlockPos> cables = new ArrayList<>();
    private boolean powered;
    private boolean linked;
    /** Automatic mode flag, synced to the client. */
    private boolean auto;
    /** Designated target position, if any. */
    @Nullable private BlockPos target;

    public CommsBlockEntity(BlockPos pos, BlockState state) {
        super(CommsRegistry.NODE_BE.get(), pos, state);
    }

    public CommsKind kind() {
        // If the block here is not a CommsBlock, the kind defaults to TERMINAL.
        return getBlockState().getBlock() instanceof CommsBlock b ? b.kind : CommsKind.TERMINAL;
    }

    public Direction facing() {
        return getBlockState().hasProperty(CommsBlock.FACING)
                ? getBlockState().getValue(CommsBlock.FACING) : Direction.SOUTH;
    }

    public List<BlockPos> cables() { return cables; }
    public boolean powered() { return powered; }
    public boolean linked() { return linked; }
    @Nullable public BlockPos target() { return target; }

    public boolean auto() { return auto; }

    public void setAuto(boolean on) {
        this.auto = on;
        sync();
    }

    /** Set (or clear) the target mark and sync. */
    public void setTarget(@Nullable BlockPos t) {
        // Storing an immutable copy means a mutable position passed in cannot change the stored
        // target later.
        this.target = t == null ? null : t.immutable();
        sync();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            CommsGrid.get(sl).add(worldPosition, kind());
            // The non-forced refresh compares against the freshly loaded fields, so it sends an
            // update only if the grid differs from what was saved.
            refresh(false);
        }
    }

    /** Pull the grid's current view of this node into the render fields. */
    void refresh(boolean force) {
        if (!(level instanceof ServerLevel sl)) return;
        CommsGrid.Node n = CommsGrid.get(sl).node(worldPosition);
        if (n == null) return;
        List<BlockPos> c = new ArrayList<>(n.cables());
        boolean p = PowerGrid.get(sl).powered(worldPosition);
        CommsNet.Net net = CommsNet.netOf(sl, worldPosition);
        boolean l = net != null && net.hq();
        // List equality also checks order, so the same cables in a different order still trigger a
        // sync. force bypasses every comparison.
        if (force || p != powered || l != linked || !c.equals(cables)) {
            cables = c;
            powered = p;
            linked = l;
            sync();
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CommsBlockEntity be) {
        // Once a second, re-check power, links and cables.
        if (level.getGameTime() % 20 == 17) be.refresh(false);
    }

    private void sync() {
        setChanged();
        if (level != null) {
            // Old and new state are the same here, so this call only pushes the block entity data
            // to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** This device's demand on the grid. */
    public float load() {
        return kind().power;
    }

    /** One-line grid status for on-demand readouts. */
    public MutableComponent powerLine() {
        return Power.status(powered, load());
    }

    // ── persistence + client sync ───────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Each position is packed with asLong, and loadAdditional reverses this with BlockPos.of.
        long[] c = new long[cables.size()];
        for (int i = 0; i < c.length; i++) c[i] = cables.get(i).asLong();
        tag.put("Cables", new LongArrayTag(c));
        tag.putBoolean("Powered", powered);
        tag.putBoolean("Linked", linked);
        // The Target key is written only when a target is set, and load uses contains to restore
        // null when it is absent.
        if (target != null) tag.putLong("Target", target.asLong());
        tag.putBoolean("Auto", auto);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        List<BlockPos> c = new ArrayList<>();
        for (long l : tag.getLongArray("Cables")) c.add(BlockPos.of(l));
        cables = c;
        powered = tag.getBoolean("Powered");
        linked = tag.getBoolean("Linked");
        target = tag.contains("Target") ? BlockPos.of(tag.getLong("Target")) : null;
        auto = tag.getBoolean("Auto");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // The update tag reuses the full save, so the client receives cables, both flags, the
        // target and auto.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
