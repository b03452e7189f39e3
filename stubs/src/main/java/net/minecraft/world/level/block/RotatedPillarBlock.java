// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    /**
     * No placement override, unlike Minecraft's pillar, whose placed AXIS follows the clicked
     * face's axis.
     */
    public RotatedPillarBlock(Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected MapCodec<? extends RotatedPillarBlock> codec() { return simpleCodec(RotatedPillarBlock::new); }

    @Override
    protected BlockState rotate(BlockState s, Rotation r) {
        if (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90) {
            Direction.Axis a = s.getValue(AXIS);
            if (a == Direction.Axis.X) return s.setValue(AXIS, Direction.Axis.Z);
            if (a == Direction.Axis.Z) return s.setValue(AXIS, Direction.Axis.X);
        }
        return s;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AXIS); }
}
