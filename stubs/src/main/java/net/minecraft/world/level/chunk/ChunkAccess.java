// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);

    /** The y of the highest block matching the heightmap type in the column (minBuildHeight - 1 if none). */
    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
