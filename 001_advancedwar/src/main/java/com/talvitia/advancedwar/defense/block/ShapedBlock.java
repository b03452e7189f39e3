/*
 * Block whose outline shape is one VoxelShape fixed at construction.
 */
package com.talvitia.advancedwar.defense.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Bauteil mit fester Form. */
public class ShapedBlock extends Block {

    /**
     * Returned unchanged for every state and position; nothing rotates it, so it must already suit
     * every placement of the block.
     */
    private final VoxelShape shape;

    public ShapedBlock(BlockBehaviour.Properties props, VoxelShape shape) {
        super(props);
        this.shape = shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }
}
