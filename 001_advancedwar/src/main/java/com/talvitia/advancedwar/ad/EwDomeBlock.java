/*
 * Places and operates the jamming dome block, whose behaviour lives in EwDomeBlockEntity. The
 * server records the placing player as owner. It routes each empty-handed click to status or
 * toggle depending on whether the player sneaks. Both sides tick through the block entity's static
 * tick methods. The block has no block states of its own and draws no model.
 */
package com.talvitia.advancedwar.ad;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An electronic-warfare dome. Its block entity ({@link EwDomeBlockEntity}) jams while on and
 * powered.
 *
 * <ul>
 *   <li>right-click: switch on/off (the first use claims an unowned dome)</li>
 *   <li>sneak-right-click: show the status</li>
 * </ul>
 */
public class EwDomeBlock extends BaseEntityBlock {
    public static final MapCodec<EwDomeBlock> CODEC = simpleCodec(EwDomeBlock::new);

    public EwDomeBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block-entity renderer only.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // The owner is set only on the server and only when a player places the dome; any other
        // placement leaves ownership untouched here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof EwDomeBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // All the work is server-side; the client only returns SUCCESS for the hand swing. A
        // missing or mismatched block entity makes the click a no-op that still reports success.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof EwDomeBlockEntity be) {
            if (player.isShiftKeyDown()) {
                be.status(player);
            } else {
                be.toggle(player);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EwDomeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper yields null unless the type is EW_DOME_BE, so the casts in both
        // lambdas only ever receive an EwDomeBlockEntity.
        return createTickerHelper(type, AdRegistry.EW_DOME_BE.get(), level.isClientSide
                ? (l, p, s, be) -> EwDomeBlockEntity.clientTick(l, p, s, (EwDomeBlockEntity) be)
                : (l, p, s, be) -> EwDomeBlockEntity.serverTick(l, p, s, (EwDomeBlockEntity) be));
    }
}
