/*
 * Mirrors one power node's grid record into a block entity so clients can draw its wires, running
 * state and fill bar. On the server, onLoad registers the node with PowerGrid, and serverTick
 * re-reads it once a second through refresh. refresh builds a fresh wire list, rounds the fill to
 * 5% steps and sends a block update only when something differs from the cached fields.
 * saveAdditional and loadAdditional write and read those same three fields. getUpdateTag reuses
 * saveAdditional, so disk and network share one format. On the client, clientTick reads the synced
 * running flag to emit diesel smoke.
 */
package com.talvitia.advancedwar.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PowerNodeBlockEntity extends BlockEntity {
    /** One outgoing link as the client sees it. */
    public record Wire(BlockPos to, PowerKind kind) {
    }

    /**
     * Replaced as a whole by refresh and loadAdditional, never edited in place; wires() hands out
     * this live list.
     */
    private List<Wire> wires = new ArrayList<>();

    private boolean running;

    private float fill;

    public PowerNodeBlockEntity(BlockPos pos, BlockState state) {
        super(PowerRegistry.NODE_BE.get(), pos, state);
    }

    public PowerKind kind() {
        // Falls back to POLE when the block here is not a PowerBlock.
        return getBlockState().getBlock() instanceof PowerBlock b ? b.kind : PowerKind.POLE;
    }

    public Direction facing() {
        // Blocks without a FACING property are treated as facing south.
        return getBlockState().hasProperty(PowerBlock.FACING)
                ? getBlockState().getValue(PowerBlock.FACING) : Direction.SOUTH;
    }

    public List<Wire> wires() {
        return wires;
    }

    public boolean running() {
        return running;
    }

    /** Quantised 0..1 — only this crosses the wire, and only when it moves a notch. */
    public float fill() {
        return fill;
    }

    // ---- life in the grid -------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server touches the grid; the client relies on synced data from refresh.
        if (level instanceof ServerLevel server) {
            PowerGrid.get(server).add(worldPosition, kind());
            refresh(false);
        }
    }

    /**
     * Re-reads the grid record and pushes only real changes to the client:
     * a node starting or stopping, a fill bar crossing the next notch, a wire
     * being strung or cut. Everything else is silence.
     */
    void refresh(boolean force) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        PowerGrid grid = PowerGrid.get(server);
        PowerGrid.Node node = grid.node(worldPosition);
        // A node the grid does not know leaves every cached field as it was.
        if (node == null) {
            return;
        }

        List<Wire> view = new ArrayList<>();
        // Links to positions that no longer have a grid node are left out of the view.
        for (BlockPos link : node.links()) {
            PowerGrid.Node to = grid.node(link);
            if (to != null) {
                view.add(new Wire(link, to.kind));
            }
        }

        // Each kind has its own full-scale value: DIESEL fuel 100, BATTERY charge 216000, FE
        // charge 20000. Other kinds show an empty bar. Example: a battery holding 54000 gives
        // 0.25.
        float fuelIn = switch (node.kind) {
            case DIESEL -> node.fuel() / 100f;
            case BATTERY -> node.charge() / 216000f;
            case FE -> node.charge() / 20000f;
            default -> 0f;
        };
        // Example: fuel 37 gives 0.37 * 20 = 7.4, which rounds to 7 and then divides back to 0.35.
        float q = Math.round(fuelIn * 20) / 20f;  // 5% steps

        boolean run = node.running();
        // Wire is a record, so the list comparison checks each position and kind in order. force
        // skips every comparison. Sending the same state with UPDATE_ALL lets clients pull
        // getUpdatePacket.
        if (force || run != running || q != fill || !view.equals(wires)) {
            wires = view;
            running = run;
            fill = q;
            setChanged();
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PowerNodeBlockEntity node) {
        long time = level.getGameTime();
        // Runs every 20 ticks at phase 11, so cached state can trail the grid by up to a second.
        if (time % 20 == 11) {
            node.refresh(false);
        }
        if (!node.running) {
            return;
        }
        PowerKind kind = node.kind();
        // floorMod of the position hash staggers the loops of different generators, and keeps the
        // phase non-negative for negative hashes.
        if (kind == PowerKind.DIESEL && time % 40 == Math.floorMod(pos.hashCode(), 40)) {
            level.playSound(null, pos, PowerRegistry.SND_DIESEL.get(), SoundSource.BLOCKS, 1f, 1f);
        } else if (kind == PowerKind.SUBSTATION && time % 60 == Math.floorMod(pos.hashCode(), 60)) {
            level.playSound(null, pos, PowerRegistry.SND_HUM.get(), SoundSource.BLOCKS, 0.6f, 1f);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, PowerNodeBlockEntity node) {
        // When running, a diesel emits smoke on roughly one tick in three.
        if (!node.running || node.kind() != PowerKind.DIESEL || level.random.nextInt(3) != 0) {
            return;
        }
        // exhaust smoke, offset in node-local space
        Vec3 at = local(node.facing(), 0.28, 1.95, -0.72).add(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addParticle(ParticleTypes.SMOKE, at.x, at.y, at.z, 0, 0.05, 0);
    }

    /** Rotates a node-local offset by the block facing. */
    public static Vec3 local(Direction facing, double x, double y, double z) {
        // toYRot is 0 for south, so a south-facing node keeps the offset unchanged. For north, a =
        // -180°, so c = -1 and s ≈ 0, which maps (x, y, z) to (-x, y, -z).
        double a = Math.toRadians(-facing.toYRot());
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, -x * s + z * c);
    }

    // ---- sync -------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        ListTag list = new ListTag();
        for (Wire wire : wires) {
            CompoundTag entry = new CompoundTag();
            // The kind is stored by ordinal, so reordering PowerKind changes how saved and synced
            // wires decode.
            entry.putLong("To", wire.to().asLong());
            entry.putByte("Kind", (byte) wire.kind().ordinal());
            list.add(entry);
        }
        tag.put("Wires", list);
        tag.putBoolean("Running", running);
        tag.putFloat("Fill", fill);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        List<Wire> decoded = new ArrayList<>();
        // A missing "Wires" key yields an empty list, which means no wires.
        for (Tag element : tag.getList("Wires", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            decoded.add(new Wire(BlockPos.of(entry.getLong("To")),
                    PowerKind.byOrdinal(entry.getByte("Kind"))));
        }
        wires = decoded;
        running = tag.getBoolean("Running");
        fill = tag.getFloat("Fill");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // Using saveAdditional here lets the client's loadAdditional read the update without a
        // separate format.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the result of getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
