/*
 * Orlan catapult block: it keeps only a horizontal facing in its state and stores its magazine in
 * an OrlanCatapultBlockEntity. Right-clicking with an Orlan item loads that item's payload on the
 * server. Other clicks show the status; while sneaking, the newest Orlan first goes back to the
 * player. When the block is replaced by a different block, each loaded mission byte is turned back
 * into an item and dropped. Static client and server tick methods on the entity drive it each
 * tick.
 */
package com.talvitia.advancedwar.recon;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Orlan catapult. Its block entity ({@link OrlanCatapultBlockEntity}) holds a magazine of
 * Orlans and launches them along {@link #FACING}.
 *
 * <ul>
 *   <li>right-click with an Orlan: load one</li>
 *   <li>right-click: show the status</li>
 *   <li>sneak-right-click: take the newest Orlan back</li>
 * </ul>
 */
public class OrlanCatapultBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<OrlanCatapultBlock> CODEC = simpleCodec(OrlanCatapultBlock::new);

    public OrlanCatapultBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default faces north, and getStateForPlacement replaces that with the placing
        // player's horizontal direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Launches the way the placing player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // For example, a catapult facing SOUTH under CLOCKWISE_180 launches NORTH afterwards.
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block-entity renderer only.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // The owner is set only on the server and only when a player placed the block.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof OrlanCatapultBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but an Orlan item, or a position without this entity, passes on to
        // useWithoutItem, so an empty hand or another item shows the status instead.
        if (!(level.getBlockEntity(pos) instanceof OrlanCatapultBlockEntity be)
                || !(stack.getItem() instanceof ReconItems.Orlan orlan)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // When load returns false the magazine refuses the payload: the player's stack is left
            // untouched and FAIL ends the interaction.
            if (!be.load(orlan.payload)) {
                player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                        .withStyle(ChatFormatting.YELLOW), true);
                return ItemInteractionResult.FAIL;
            }
            // Creative players keep the item; otherwise exactly one is taken, even from a larger
            // stack.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            be.status(player);
        }
        // Once an Orlan is accepted both sides report success, which stops the click from also
        // falling through to useWithoutItem.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof OrlanCatapultBlockEntity be) {
            if (player.isShiftKeyDown()) {
                // unload gives null when there is nothing to return. Otherwise the stack goes to
                // the inventory, and if add reports it did not fit, it is dropped at the player.
                ItemStack orlan = be.unload();
                if (orlan != null && !player.getInventory().add(orlan)) {
                    player.drop(orlan, false);
                }
            }
            // The status follows either branch, so a sneak-click also reports the magazine after
            // the removal.
            be.status(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Loaded Orlans spill back as their items.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof OrlanCatapultBlockEntity be) {
            // The block check above skips state changes that keep this block, such as a rotation,
            // which would otherwise drop the magazine while it stays loaded. Each stored mission
            // byte becomes its own item, so three loaded Orlans drop three items.
            for (byte mission : be.loaded()) {
                popResource(level, pos, OrlanEntity.itemFor(mission));
            }
        }
        // The parent call runs last because it removes the block entity that the loop above reads.
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OrlanCatapultBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Here the ticks are static methods given the level, position and state. Any block-entity
        // type other than CATAPULT_BE gets no ticker.
        return createTickerHelper(type, ReconRegistry.CATAPULT_BE.get(), level.isClientSide
                ? (l, p, s, be) -> OrlanCatapultBlockEntity.clientTick(l, p, s, (OrlanCatapultBlockEntity) be)
                : (l, p, s, be) -> OrlanCatapultBlockEntity.serverTick(l, p, s, (OrlanCatapultBlockEntity) be));
    }
}
