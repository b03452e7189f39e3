// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * A 16x16 column. Blocks not yet changed come from the flat generator: bedrock at the bottom,
 * stone, three dirt, grass on top at y = 63, air above. Changes are kept by position.
 */
public class LevelChunk extends ChunkAccess {
    public static final int GRASS_Y = 63;
    private final Level level;
    /** Changed blocks by their index in the column (a small int key: no hash collisions). */
    private final Int2ObjectOpenHashMap<BlockState> changed = new Int2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentSkipListMap<>();
    private int topChanged = Integer.MIN_VALUE;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    /** The flat world's block at this height. */
    public static BlockState generated(int y, int minY) {
        if (y == minY) return Blocks.BEDROCK.defaultBlockState();
        if (y < GRASS_Y - 3) return Blocks.STONE.defaultBlockState();
        if (y < GRASS_Y) return Blocks.DIRT.defaultBlockState();
        if (y == GRASS_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState s = changed.get(index(pos));
        return s != null ? s : generated(pos.getY(), getMinBuildHeight());
    }

    private int index(BlockPos pos) {
        return (pos.getY() - getMinBuildHeight()) << 8 | (pos.getZ() & 15) << 4 | (pos.getX() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        BlockPos at = pos.immutable();
        changed.put(index(at), state);
        if (!state.isAir()) topChanged = Math.max(topChanged, at.getY());
        Block block = state.getBlock();
        if (!level.isClientSide) {
            old.onRemove(level, at, state, moved);
        } else if (!old.is(block) && old.hasBlockEntity()) {
            removeBlockEntity(at);
        }
        if (!getBlockState(at).is(block)) return null;
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(at);
            if (be == null || !be.getType().isValid(state)) {
                if (be != null) removeBlockEntity(at);
                be = ((EntityBlock) block).newBlockEntity(at, state);
                if (be != null) addAndRegisterBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!level.isClientSide) state.onPlace(level, at, old, moved);
        return old;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be != null && be.isRemoved()) {
            blockEntities.remove(pos);
            be = null;
        }
        if (be == null) {
            BlockState s = getBlockState(pos);
            if (s.hasBlockEntity()) {
                be = ((EntityBlock) s.getBlock()).newBlockEntity(pos.immutable(), s);
                if (be != null) addAndRegisterBlockEntity(be);
            }
        }
        return be;
    }

    public void addAndRegisterBlockEntity(BlockEntity be) {
        setBlockEntity(be);
        be.onLoad();
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int min = getMinBuildHeight();
        int top = Math.max(GRASS_Y, topChanged);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, level.getMaxBuildHeight() - 1); y >= min; y--) {
            p.set(x, y, z);
            if (type.isOpaque().test(getBlockState(p))) return y;
        }
        return min - 1;
    }
}
