// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block that gives full redstone power to every side (the redstone block). */
public class PoweredBlock extends Block {
    public PoweredBlock(Properties p) { super(p); }

    @Override
    protected MapCodec<? extends PoweredBlock> codec() { return simpleCodec(PoweredBlock::new); }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 15; }
}
