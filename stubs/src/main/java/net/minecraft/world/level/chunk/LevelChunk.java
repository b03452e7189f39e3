// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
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

    private BlockPos posOf(int index) {
        return new BlockPos(getPos().getMinBlockX() + (index & 15), (index >> 8) + getMinBuildHeight(), getPos().getMinBlockZ() + (index >> 4 & 15));
    }

    /** What the world folder keeps of this chunk: its changed blocks and its block entities (null when unchanged). */
    @Nullable
    public CompoundTag write(HolderLookup.Provider reg) {
        if (changed.isEmpty()) return null;
        ListTag blocks = new ListTag();
        for (Int2ObjectMap.Entry<BlockState> e : changed.int2ObjectEntrySet()) {
            BlockState s = e.getValue();
            CompoundTag t = new CompoundTag();
            t.putInt("I", e.getIntKey());
            t.putString("Name", BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
            t.putInt("S", s.getBlock().getStateDefinition().getPossibleStates().indexOf(s));
            blocks.add(t);
        }
        ListTag entities = new ListTag();
        for (BlockEntity be : blockEntities.values()) {
            if (be.isRemoved()) continue;
            CompoundTag t = be.saveWithoutMetadata(reg);
            t.putInt("I", index(be.getBlockPos()));
            entities.add(t);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Blocks", blocks);
        tag.put("BlockEntities", entities);
        return tag;
    }

    /** Puts back what {@link #write} kept, before the chunk load event: no block callbacks run. */
    public void read(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag blocks = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag t = blocks.getCompound(i);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t.getString("Name")));
            var states = block.getStateDefinition().getPossibleStates();
            BlockState s = states.get(Math.max(0, Math.min(states.size() - 1, t.getInt("S"))));
            changed.put(t.getInt("I"), s);
            if (!s.isAir()) topChanged = Math.max(topChanged, posOf(t.getInt("I")).getY());
        }
        ListTag entities = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag t = entities.getCompound(i);
            BlockPos pos = posOf(t.getInt("I"));
            BlockState s = getBlockState(pos);
            if (!(s.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntity be = eb.newBlockEntity(pos, s);
            if (be == null) continue;
            be.setLevel(level);
            be.loadWithComponents(t, reg);
            addAndRegisterBlockEntity(be);
        }
    }

    /**
     * Unlike Minecraft, no heightmap, light or unsaved flag is updated; getHeight scans the column
     * instead.
     */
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

    /**
     * Creates a missing block entity whenever the state has one; Minecraft's one-argument chunk
     * lookup only checks, and returns null for a missing or removed entity.
     */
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

    /**
     * Registers no ticker or game-event listener, unlike Minecraft, so nothing here ticks the
     * block entity.
     */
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

    /**
     * A read-only view here; Minecraft's chunk returns its live map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    /**
     * Scans down from the highest block ever placed, where Minecraft reads a stored heightmap;
     * both give one below the minimum height when nothing matches.
     */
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
