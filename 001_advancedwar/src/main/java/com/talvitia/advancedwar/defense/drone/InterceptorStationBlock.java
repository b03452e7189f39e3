/*
 * Routes player clicks and block removal to InterceptorStationBlockEntity, which keeps the ammo
 * and the on/off state. Placement records the placing player as owner. Loading, toggling and
 * status run on the server, while the client only returns a success. The block has no facing
 * property and does not react to redstone, and its block entity ticks on both sides, through
 * clientTick and serverTick.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
 * The interceptor-drone station. Its block entity ({@link InterceptorStationBlockEntity}) holds
 * the interceptor drones and launches them at hostile drones.
 *
 * <ul>
 *   <li>right-click with an interceptor drone: load one</li>
 *   <li>right-click: switch on/off</li>
 *   <li>sneak-right-click: show the status</li>
 * </ul>
 */
public class InterceptorStationBlock extends BaseEntityBlock {
    public static final MapCodec<InterceptorStationBlock> CODEC = simpleCodec(InterceptorStationBlock::new);

    public InterceptorStationBlock(BlockBehaviour.Properties props) {
        // No extra state properties are registered, so the default state is the only one.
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
        // The owner is set on the server only and only for a player placer.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof InterceptorStationBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Both a station block entity and an interceptor drone are required; anything else falls
        // through, and from the main hand vanilla then calls useWithoutItem, which toggles the
        // station.
        if (!(level.getBlockEntity(pos) instanceof InterceptorStationBlockEntity be)
                || !stack.is(DRegistry.INTERCEPTOR_ITEM.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // addAmmo returns false when the station is full; the refusal appears above the hotbar
            // and the item is kept.
            if (!be.addAmmo()) {
                player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                        .withStyle(ChatFormatting.YELLOW), true);
                return ItemInteractionResult.FAIL;
            }
            // Only a successful load spends the drone, and creative players keep it.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            be.status(player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof InterceptorStationBlockEntity be) {
            // Status needs a sneak, and vanilla skips block use for a sneaking player holding
            // anything, so that works only with both hands empty.
            if (player.isShiftKeyDown()) {
                be.status(player);
            } else {
                // toggle reports the new status itself.
                be.toggle(player);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Stored drones spill back as items.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof InterceptorStationBlockEntity be
                && be.ammo() > 0) {
            // The block-identity test ignores state-only replacements, and the drop must come
            // before super.onRemove, which removes the block entity holding the count.
            popResource(level, pos, new ItemStack(DRegistry.INTERCEPTOR_ITEM.get(), be.ammo()));
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InterceptorStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client lambda or the server lambda is chosen once, when the ticker is created, and
        // createTickerHelper returns null for any other block-entity type.
        return createTickerHelper(type, DRegistry.INTERCEPTOR_STATION_BE.get(), level.isClientSide
                ? (l, p, s, be) -> InterceptorStationBlockEntity.clientTick(l, p, s, (InterceptorStationBlockEntity) be)
                : (l, p, s, be) -> InterceptorStationBlockEntity.serverTick(l, p, s, (InterceptorStationBlockEntity) be));
    }
}
