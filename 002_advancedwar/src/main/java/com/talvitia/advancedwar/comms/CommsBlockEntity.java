/*
 * Keeps one command-grid node's copy of its network state and its orders, and pushes both to
 * clients. On the server, onLoad adds the node to CommsGrid under its kind and then calls refresh.
 * After that, serverTick calls refresh once a second. refresh reads the cable list from CommsGrid,
 * the power state from PowerGrid and the HQ link from CommsNet, and syncs only when one of them
 * has changed. The setters for target, area and auto also sync, and every sync sends the whole
 * saved tag to clients through getUpdateTag.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.api.TargetArea;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every command-grid node carries its view of the network: which cables reach it, whether it is
 * powered and linked to an HQ, and its designated target or target area. Synced whole to clients.
 */
public class CommsBlockEntity extends BlockEntity {
    /**
     * Snapshot of the grid node's cable positions. refresh swaps in a new list instead of changing
     * this one, and the list order is the order they are saved in.
     */
    private List<BlockPos> cables = new ArrayList<>();
    private boolean powered;
    private boolean linked;
    private boolean auto;
    /**
     * Either a single aimed block or, when area is set, the area's centre: setTarget clears area
     * and setArea sets both fields.
     */
    @Nullable
    private BlockPos target;
    @Nullable
    private TargetArea area;

    public CommsBlockEntity(BlockPos pos, BlockState state) {
        super(CommsRegistry.NODE_BE.get(), pos, state);
    }

    public CommsKind kind() {
        // Falls back to TERMINAL whenever the current state's block is not a CommsBlock.
        return getBlockState().getBlock() instanceof CommsBlock b ? b.kind : CommsKind.TERMINAL;
    }

    public Direction facing() {
        // Gives SOUTH when the state has no FACING property, so callers never get null.
        return getBlockState().hasProperty(CommsBlock.FACING) ? getBlockState().getValue(CommsBlock.FACING)
                : Direction.SOUTH;
    }

    public List<BlockPos> cables() {
        // Returns the live field, not a copy. A caller holding it keeps the old list once refresh
        // swaps in a new one.
        return cables;
    }

    public boolean powered() {
        return powered;
    }

    public boolean linked() {
        return linked;
    }

    @Nullable
    public BlockPos target() {
        return target;
    }

    @Nullable
    public TargetArea area() {
        return area;
    }

    public boolean auto() {
        return auto;
    }

    public void setAuto(boolean on) {
        auto = on;
        sync();
    }

    public void setTarget(@Nullable BlockPos t) {
        // BlockPos.immutable() pins a mutable position, so the caller can reuse its cursor
        // afterwards without moving the stored target.
        target = t == null ? null : t.immutable();
        area = null;
        sync();
    }

    public void setArea(TargetArea a, BlockPos center) {
        target = center.immutable();
        area = a;
        sync();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Grid registration and refresh run only on the server. A client copy gets its fields only
        // from update packets.
        if (level instanceof ServerLevel sl) {
            CommsGrid.get(sl).add(worldPosition, kind());
            refresh(false);
        }
    }

    /** Pulls cable, power and HQ-link state from the grids; syncs when something changed or when forced. */
    void refresh(boolean force) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // A position CommsGrid does not know leaves every field unchanged.
        CommsGrid.Node n = CommsGrid.get(sl).node(worldPosition);
        if (n == null) {
            return;
        }
        // Copies the node's list so later grid edits can't reach the field, which would make the
        // equality check below always pass.
        List<BlockPos> c = new ArrayList<>(n.cables());
        boolean p = PowerGrid.get(sl).powered(worldPosition);
        CommsNet.Net net = CommsNet.netOf(sl, worldPosition);
        // No net, or a net without an HQ, counts as unlinked.
        boolean l = net != null && net.hq();
        // With force true, a sync is sent even when nothing differs.
        if (force || p != powered || l != linked || !c.equals(cables)) {
            cables = c;
            powered = p;
            linked = l;
            sync();
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CommsBlockEntity be) {
        // Refreshes once a second, on ticks where game time % 20 is 17 (for example 37 and 57).
        // Every node shares that tick.
        if (level.getGameTime() % 20L == 17L) {
            be.refresh(false);
        }
    }

    private void sync() {
        setChanged();
        if (level != null) {
            // Flag 3 combines neighbour updates with sending the change to clients, which makes
            // the client request getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** The node's flat power draw, taken from its kind. */
    public float load() {
        return kind().power;
    }

    public MutableComponent powerLine() {
        return Power.status(powered, load());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Cables are packed as longs in list order, and loadAdditional rebuilds them in the same
        // order.
        long[] c = new long[cables.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = cables.get(i).asLong();
        }
        tag.put("Cables", new LongArrayTag(c));
        tag.putBoolean("Powered", powered);
        tag.putBoolean("Linked", linked);
        if (target != null) {
            tag.putLong("Target", target.asLong());
        }
        if (area != null) {
            area.save(tag, "Area");
        }
        tag.putBoolean("Auto", auto);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        List<BlockPos> c = new ArrayList<>();
        for (long l : tag.getLongArray("Cables")) {
            c.add(BlockPos.of(l));
        }
        cables = c;
        powered = tag.getBoolean("Powered");
        linked = tag.getBoolean("Linked");
        // A missing Target key restores a null target.
        target = tag.contains("Target") ? BlockPos.of(tag.getLong("Target")) : null;
        // The area is read back through TargetArea.load on its own, separately from Target.
        area = TargetArea.load(tag, "Area");
        auto = tag.getBoolean("Auto");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // The client update carries the full saved state, including target, area and auto.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
