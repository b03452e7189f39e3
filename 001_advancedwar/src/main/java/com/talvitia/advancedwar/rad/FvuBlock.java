package com.talvitia.advancedwar.rad;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The filter-ventilation unit. Its block entity ({@link FvuBlockEntity}) draws power and, while
 * powered, makes the area around it a radiation shelter.
 */
public class FvuBlock extends BaseEntityBlock {
    public static final MapCodec<FvuBlock> CODEC = simpleCodec(FvuBlock::new);

    public FvuBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block-entity renderer: the unit is an ordinary block model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FvuBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The unit ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, RadRegistry.FVU_BE.get(),
                (l, p, s, be) -> FvuBlockEntity.serverTick(l, p, s, (FvuBlockEntity) be));
    }
}
