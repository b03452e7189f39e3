// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class WaterFluid extends FlowingFluid {
    @Override public Fluid getFlowing() { return Fluids.FLOWING_WATER; }
    @Override public Fluid getSource() { return Fluids.WATER; }
    @Override public boolean isSame(Fluid f) { return f == Fluids.WATER || f == Fluids.FLOWING_WATER; }

    @Override protected BlockState createLegacyBlock(FluidState s) {
        // A falling flow gives level 8 here; Minecraft gives 8 plus 8 - amount, so amount 3 gives
        // 13.
        int level = isSource(s) ? 0 : (s.isFalling() ? 8 : 8 - Math.min(s.getAmount(), 8));
        return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, Math.max(0, Math.min(15, level)));
    }

    public static class Source extends WaterFluid {
        @Override protected boolean isSource(FluidState s) { return true; }
    }

    public static class Flowing extends WaterFluid {
        @Override protected boolean isSource(FluidState s) { return false; }
    }
}
