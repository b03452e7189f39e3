// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    boolean hasChunk(int x, int z);
    ChunkAccess getChunk(int x, int z);
    int getHeight(Heightmap.Types type, int x, int z);
    RegistryAccess registryAccess();

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /** Open to the sky (full sky light): it and every block above it let sky light down. */
    default boolean canSeeSky(BlockPos pos) {
        int top = getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        for (BlockPos.MutableBlockPos p = pos.mutable(); p.getY() < top; p.move(0, 1, 0)) {
            if (!getBlockState(p).propagatesSkylightDown(this, p)) return false;
        }
        return true;
    }
}
