package com.talvitia.advancedwar.raid;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A camouflage net (green, winter and desert variants). It hides what lies under it from aerial
 * recon; see {@link #covered}.
 */
public class CamoNetBlock extends Block {
    public static final MapCodec<CamoNetBlock> CODEC = simpleCodec(CamoNetBlock::new);

    /** How far above a position a net still covers it. Bases hang their nets 5 to 7 blocks up. */
    public static final int REACH = 8;

    /** A thin sheet. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public CamoNetBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /** Whether any camo net hangs within {@link #REACH} blocks above {@code pos}. */
    public static boolean covered(ServerLevel level, BlockPos pos) {
        for (int dy = 1; dy <= REACH; dy++) {
            if (level.getBlockState(pos.above(dy)).getBlock() instanceof CamoNetBlock) {
                return true;
            }
        }
        return false;
    }
}
