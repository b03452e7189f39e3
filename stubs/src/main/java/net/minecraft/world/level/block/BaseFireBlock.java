// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseFireBlock extends Block {
    private static final VoxelShape DOWN_AABB = box(0, 0, 0, 16, 1, 16);

    public BaseFireBlock(Properties p) { super(p); }

    @Override
    protected abstract MapCodec<? extends BaseFireBlock> codec();

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) { return DOWN_AABB; }

    /**
     * Always gives plain fire; Minecraft picks soul fire over soul-fire base blocks.
     */
    public static BlockState getState(BlockGetter level, BlockPos pos) { return Blocks.FIRE.defaultBlockState(); }

    /** Fire fits in air with a sturdy block below it. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction dir) {
        // Minecraft also accepts flammable neighbours and portal frames here; the direction
        // argument is ignored in this stub.
        if (!level.getBlockState(pos).isAir()) return false;
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }
}
