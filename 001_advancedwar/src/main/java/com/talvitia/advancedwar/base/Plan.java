/*
 * Builds a base from a list of queued ops and places it gradually, a few blocks per tick. Builder
 * methods turn plan-local coordinates into world positions with at(), and horizontal directions
 * with turn() or rotation. Each method appends an Op, and most also record an Asset. run() works
 * through the ops in order and spends a block budget on each. When an op's chunk is not loaded,
 * run() returns early, and a later call resumes the same op from the same place.
 */
package com.talvitia.advancedwar.base;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.comms.CommsBlock;
import com.talvitia.advancedwar.comms.CommsBlockEntity;
import com.talvitia.advancedwar.comms.CommsGrid;
import com.talvitia.advancedwar.comms.CommsKind;
import com.talvitia.advancedwar.comms.CommsRegistry;
import com.talvitia.advancedwar.defense.door.BigDoorBlock;
import com.talvitia.advancedwar.defense.door.DoorKind;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.power.PowerBlock;
import com.talvitia.advancedwar.power.PowerGrid;
import com.talvitia.advancedwar.power.PowerKind;
import com.talvitia.advancedwar.power.PowerRegistry;
import com.talvitia.advancedwar.side.Sides;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A base blueprint. A builder drops the origin, the local-to-world frame and a list of ops; the
 * budget runner then spends a per-tick block budget on them and waits on chunks that are not
 * loaded. Positions are written in the plan's own frame (x to the right of facing, z behind it)
 * and turned in one place.
 */
public final class Plan {
    /**
     * Asset type codes stored in Asset.type. power() picks DIESEL or POWER, and comms() picks HQ
     * or COMMS; be() takes its code from the caller.
     */
    public static final byte HQ = 0;
    public static final byte SAM = 1;
    public static final byte GUN = 2;
    public static final byte POST = 3;
    public static final byte EW = 4;
    public static final byte MLRS = 5;
    public static final byte PAD = 6;
    public static final byte GERAN = 7;
    public static final byte AIRFIELD = 8;
    public static final byte DIESEL = 9;
    public static final byte INTERCEPTOR = 10;
    public static final byte CATAPULT = 11;
    public static final byte FINDER = 12;
    public static final byte SILO = 13;
    public static final byte COMMS = 14;
    public static final byte POWER = 15;

    /**
     * pos is already a world position. refill holds the extra NBT given to be(); it is null for
     * assets from power() and comms().
     */
    public record Asset(BlockPos pos, byte type, @Nullable CompoundTag refill) {}

    /**
     * run() returning 0 while done() is false tells Plan.run that the op is waiting on an unloaded
     * chunk and that nothing was placed.
     */
    interface Op {
        /** Place whatever fits in {@code budget} blocks; return how much of the budget it used. */
        int run(ServerLevel level, Plan plan, int budget);
        /** True once everything it knows about is placed. */
        boolean done();
    }

    /**
     * ops run in the order they were added. next is the index of the first op that is not
     * finished, and it only ever increases.
     */
    private final List<Op> ops = new ArrayList<>();
    private int next;
    /**
     * Assets are recorded when the builder methods are called, not when blocks are placed, so the
     * list is complete before run() ever starts.
     */
    final List<Asset> assets = new ArrayList<>();

    final BlockPos origin;
    final Direction facing;
    final Direction right;
    final Direction back;
    final Rotation rotation;
    final RandomSource rnd;

    /**
     * Example: facing EAST gives right = SOUTH, back = WEST and rotation CLOCKWISE_90. NORTH, and
     * any vertical facing, falls to Rotation.NONE.
     */
    Plan(BlockPos origin, Direction facing, long seed) {
        this.origin = origin.immutable();
        this.facing = facing;
        this.right = facing.getClockWise();
        this.back = facing.getOpposite();
        this.rotation = switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        this.rnd = RandomSource.create(seed);
    }

    /**
     * Local x steps along right and z steps along back. Example, facing EAST: at(2,0,3) gives
     * origin.offset(-3, 0, 2), because back's x step is -1 and right's z step is +1.
     */
    BlockPos at(int x, int y, int z) {
        return origin.offset(
                right.getStepX() * x + back.getStepX() * z,
                y,
                right.getStepZ() * x + back.getStepZ() * z);
    }

    /** Plan-local horizontal direction to world. */
    Direction turn(Direction local) {
        // Local NORTH means forward. UP and DOWN pass through unchanged.
        return switch (local) {
            case EAST -> right;
            case SOUTH -> back;
            case WEST -> right.getOpposite();
            case NORTH -> facing;
            default -> local;
        };
    }

    /**
     * Uses the same rotation that at() implies, so a block facing local north ends up facing the
     * plan's facing.
     */
    BlockState turned(BlockState s) {
        return s.rotate(rotation);
    }

    static BlockState mod(String id) {
        return BuiltInRegistries.BLOCK.get(AdvancedWar.id(id)).defaultBlockState();
    }

    /**
     * Blocks without HORIZONTAL_FACING come back in their default state, unchanged.
     */
    BlockState mod(String id, Direction local) {
        BlockState s = mod(id);
        return s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? s.setValue(BlockStateProperties.HORIZONTAL_FACING, turn(local))
                : s;
    }

    /** Run up to budget blocks' worth of ops; true when every op is done. */
    boolean run(ServerLevel level, int budget) {
        // Each pass charges at least 1, even for an op that finished using 0, so the loop always
        // ends. An op may overspend, which leaves budget negative and stops the loop. A waiting op
        // returns false right away, and the next call retries that same op.
        while (budget > 0 && next < ops.size()) {
            Op op = ops.get(next);
            int used = op.run(level, this, budget);
            if (op.done()) next++;
            else if (used == 0) return false; // an op waiting on chunks, nothing was placed
            budget -= Math.max(1, used);
        }
        return next >= ops.size();
    }

    int progress() {
        // Counts finished ops, not blocks. Example: 3 of 8 ops done gives 3*100/8 = 37. An empty
        // plan reads as 100.
        return ops.isEmpty() ? 100 : next * 100 / ops.size();
    }

    // -- ops (plan-local units) --

    /** Grade a square pad; the margin ring blends from the site's natural ground. */
    void terrain(int half, int margin, BlockState ground) {
        ops.add(new TerrainOp(half, margin, ground));
    }

    /**
     * Corners may be given in any order, because FillOp sorts them. walls() differs only in that
     * it sets shell.
     */
    void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        ops.add(new FillOp(x0, y0, z0, x1, y1, z1, s, false));
    }

    void walls(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        ops.add(new FillOp(x0, y0, z0, x1, y1, z1, s, true));
    }

    /**
     * The state is rotated now, at build time. The op then waits until the target chunk is loaded.
     */
    void set(int x, int y, int z, BlockState s) {
        BlockPos p = at(x, y, z);
        BlockState state = turned(s);
        ops.add(new Single(p, level ->
                level.setBlock(p, state, Block.UPDATE_ALL)));
    }

    /** Place a block entity owned by the AI side, optionally loaded with extra NBT. */
    void be(int x, int y, int z, BlockState s, byte asset, @Nullable CompoundTag load) {
        BlockPos p = at(x, y, z);
        if (asset >= 0) assets.add(new Asset(p, asset, load));
        ops.add(new Single(p, level -> {
            level.setBlock(p, s, Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(p);
            if (be == null) return;
            // The entity's current NBT gets the AI owner stamped on it, and load is then merged on
            // top, so any Owner or OwnerName key in load wins.
            CompoundTag t = be.saveWithoutMetadata(level.registryAccess());
            t.putUUID("Owner", Sides.AI);
            t.putString("OwnerName", "enemy");
            if (load != null) t.merge(load.copy());
            // Reload the entity so its fields pick up the merged NBT.
            be.loadWithComponents(t, level.registryAccess());
            be.setChanged();
            // Re-sends the block to clients so they see the state the entity just reloaded.
            level.sendBlockUpdated(p, s, s, Block.UPDATE_ALL);
        }));
    }

    /**
     * The grid entry is added only after setBlock. Diesel units also start with 100f of fuel.
     */
    void power(int x, int y, int z, PowerKind kind, Direction local) {
        BlockPos p = at(x, y, z);
        BlockState s = PowerRegistry.BLOCK.get(kind).get().defaultBlockState();
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, turn(local));
        BlockState state = s;
        assets.add(new Asset(p, kind == PowerKind.DIESEL ? DIESEL : POWER, null));
        ops.add(new Single(p, level -> {
            level.setBlock(p, state, Block.UPDATE_ALL);
            PowerGrid grid = PowerGrid.get(level);
            grid.add(p, kind);
            grid.setOwner(p, Sides.AI);
            if (kind == PowerKind.DIESEL) grid.refuel(p, 100f);
        }));
    }

    /**
     * The op is anchored at a, so only a's chunk is checked before linking. A failed link only
     * logs a warning, and the op still counts as done.
     */
    void wire(int ax, int ay, int az, int bx, int by, int bz) {
        BlockPos a = at(ax, ay, az);
        BlockPos b = at(bx, by, bz);
        ops.add(new Single(a, level -> {
            if (!PowerGrid.get(level).link(level, a, b))
                AdvancedWar.LOGGER.warn("[base] no wire from {} to {}",
                        a.toShortString(), b.toShortString());
        }));
    }

    /**
     * HORIZONTAL_FACING is set without first checking that the block has it, unlike in power().
     */
    void comms(int x, int y, int z, CommsKind kind, Direction local) {
        BlockPos p = at(x, y, z);
        BlockState s = CommsRegistry.BLOCK.get(kind).get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, turn(local));
        assets.add(new Asset(p, kind == CommsKind.HQ ? HQ : COMMS, null));
        ops.add(new Single(p, level -> {
            level.setBlock(p, s, Block.UPDATE_ALL);
            CommsGrid grid = CommsGrid.get(level);
            grid.add(p, kind);
            grid.setOwner(p, Sides.AI);
            // Terminals run on their own, with no player at them.
            if (kind == CommsKind.TERMINAL
                    && level.getBlockEntity(p) instanceof CommsBlockEntity t)
                t.setAuto(true);
        }));
    }

    /**
     * Anchored at a like wire(), but the link result is not checked.
     */
    void cable(int ax, int ay, int az, int bx, int by, int bz) {
        BlockPos a = at(ax, ay, az);
        BlockPos b = at(bx, by, bz);
        ops.add(new Single(a, level -> CommsGrid.get(level).link(level, a, b)));
    }

    /**
     * The direction is turned now. placeAll receives the world position and the world facing.
     */
    void door(int x, int y, int z, DoorKind kind, Direction local) {
        BlockPos p = at(x, y, z);
        Direction f = turn(local);
        ops.add(new Single(p, level ->
                DRegistry.BIG_DOORS.get(kind).get().placeAll(level, p, f)));
    }

    /**
     * Runs arbitrary work once all earlier ops are done, gated only on the origin's chunk.
     */
    void then(Consumer<ServerLevel> work) {
        ops.add(new Single(origin, work));
    }

    /** 1 ready, 0 wait for the chunk, -1 out of the world (never place there). */
    static int ready(ServerLevel level, BlockPos p) {
        // Chunk coordinates come from an arithmetic shift, e.g. x = -17 >> 4 = -2. A -1 result is
        // treated as done, and nothing is placed there.
        if (level.isOutsideBuildHeight(p)) return -1;
        return level.hasChunk(p.getX() >> 4, p.getZ() >> 4) ? 1 : 0;
    }

    // -- ops --

    private static final class Single implements Op {
        final BlockPos pos;
        final Consumer<ServerLevel> work;
        boolean done;

        Single(BlockPos pos, Consumer<ServerLevel> work) {
            this.pos = pos;
            this.work = work;
        }

        @Override
        public int run(ServerLevel level, Plan plan, int budget) {
            int r = ready(level, pos);
            if (r == 0) return 0;
            if (r > 0) work.accept(level);
            done = true;
            return 1;
        }

        @Override
        public boolean done() {
            return done;
        }
    }

    private static final class FillOp implements Op {
        /**
         * sx, sy and sz are the box's inclusive sizes. i is a linear cursor over the box that can
         * pause and resume.
         */
        final int x0, y0, z0, x1, y1, z1, sx, sy, sz;
        final BlockState state;
        final boolean shell;
        int i;

        FillOp(int ax, int ay, int az, int bx, int by, int bz, BlockState state, boolean shell) {
            this.x0 = Math.min(ax, bx);
            this.y0 = Math.min(ay, by);
            this.z0 = Math.min(az, bz);
            this.x1 = Math.max(ax, bx);
            this.y1 = Math.max(ay, by);
            this.z1 = Math.max(az, bz);
            this.sx = x1 - x0 + 1;
            this.sy = y1 - y0 + 1;
            this.sz = z1 - z0 + 1;
            this.state = state;
            this.shell = shell;
        }

        @Override
        public int run(ServerLevel level, Plan plan, int budget) {
            int used = 0;
            int total = sx * sy * sz;
            BlockState s = plan.turned(state);
            while (used < budget && i < total) {
                // x varies fastest, then y, then z. Example with sx=3, sy=2: i=7 gives x0+1, y0+0,
                // z0+1.
                int x = x0 + i % sx;
                int y = y0 + i / sx % sy;
                int z = z0 + i / (sx * sy);
                // The top and bottom faces count as rim too, so walls() builds a closed box with a
                // floor and a ceiling.
                boolean rim = shell && (x == x0 || x == x1 || z == z0 || z == z1
                        || y == y0 || y == y1);
                if (shell && !rim) {
                    i++;
                    continue;
                }
                BlockPos p = plan.at(x, y, z);
                int r = ready(level, p);
                // Returns without moving i, so the next call restarts on this same block once its
                // chunk loads.
                if (r == 0) return used;
                // A block already in the target state costs nothing. UPDATE_CLIENTS skips
                // neighbour updates during bulk placement.
                if (r > 0 && level.getBlockState(p) != s) {
                    level.setBlock(p, s, Block.UPDATE_CLIENTS);
                    used++;
                }
                i++;
                // Every 64 cursor steps charges 1, so long stretches of skipped blocks still use
                // up budget.
                if ((i & 63) == 0) used++; // scanning costs a little too
            }
            // The result is at least 1 here. Only the early return above can report 0.
            return Math.max(used, 1);
        }

        @Override
        public boolean done() {
            return i >= sx * sy * sz;
        }
    }

    /**
     * Blend the site into the grade: the pad stands on its square, the margin ring slopes from
     * the real ground up to the pad, and everything above the work is cleared so sites built
     * into hills get cut instead of tunnelled through.
     */
    private static final class TerrainOp implements Op {
        final int half;
        final int margin;
        final int side;
        final BlockState ground;
        int i;

        TerrainOp(int half, int margin, BlockState ground) {
            this.half = half;
            this.margin = margin;
            // Example: half 5, margin 3 gives side 17, covering columns -8..8 on each axis.
            this.side = 2 * (half + margin) + 1;
            this.ground = ground;
        }

        @Override
        public int run(ServerLevel level, Plan plan, int budget) {
            int used = 0;
            while (used < budget && i < side * side) {
                // One cursor step per column, with x varying fastest.
                int x = i % side - half - margin;
                int z = i / side - half - margin;
                BlockPos col = plan.at(x, 0, z);
                if (ready(level, col) == 0) return used;
                // out is the Chebyshev distance minus half: 0 or less on the pad, and 1..margin in
                // the ring. A whole column is charged at once, so one step can go over the budget.
                used += column(level, plan, col, Math.max(Math.abs(x), Math.abs(z)) - half);
                i++;
            }
            return Math.max(used, 1);
        }

        private int column(ServerLevel level, Plan plan, BlockPos col, int out) {
            int wx = col.getX();
            int wz = col.getZ();
            int y0 = plan.origin.getY();
            int land = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz);
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
            // In the ring, grade slides toward the ground height. Example: margin 3, y0 64, land
            // 70, out 2 gives lerp(0.5) = 67. It never reaches land, because the divisor is
            // margin+1.
            int t = out <= 0 ? y0 : Math.round(Mth.lerp((float) out / (margin + 1), y0, land));
            // Starts at 1, so each column costs at least 1 even when nothing changes.
            int n = 1;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Clear up to the surface; over the pad also at least 40 above the grade.
            int clearTo = Math.max(top, out <= 0 ? t + 40 : t);
            for (int y = t; y <= clearTo; y++) {
                p.set(wx, y, wz);
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                n++;
            }
            int depth = 0;
            // Walks down at most 40 blocks, stopping at the minimum build height.
            for (int y = t - 1; y >= level.getMinBuildHeight() && depth < 40; y--, depth++) {
                p.set(wx, y, wz);
                BlockState s = level.getBlockState(p);
                // Air, fluids, replaceable blocks, leaves and logs do not count as ground, so they
                // are filled over.
                boolean solid = !s.isAir() && s.getFluidState().isEmpty()
                        && !s.canBeReplaced() && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS);
                if (depth == 0) {
                    // The top block is always set: the given ground on the pad, grass in the ring.
                    BlockState want = out <= 0 ? ground : Blocks.GRASS_BLOCK.defaultBlockState();
                    if (s != want) {
                        level.setBlock(p, want, Block.UPDATE_CLIENTS);
                        n++;
                    }
                } else if (solid) {
                    return n; // solid ground reached, stop filling
                } else {
                    // Three layers of dirt go under the top block, then stone, until solid ground
                    // is reached.
                    level.setBlock(p, depth < 4 ? Blocks.DIRT.defaultBlockState()
                            : Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    n++;
                }
            }
            return n;
        }

        @Override
        public boolean done() {
            return i >= side * side;
        }
    }
}
