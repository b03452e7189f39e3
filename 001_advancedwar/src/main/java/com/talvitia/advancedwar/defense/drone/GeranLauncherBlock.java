/*
 * Turns player clicks, redstone and block removal into calls on the launcher's
 * GeranLauncherBlockEntity, which holds the state. Placement fixes FACING and records the placing
 * player as owner. Loading, targeting, unloading and status all run on the server only, while the
 * client returns a success so the hand swings. neighborChanged hands the current redstone level to
 * the block entity on every neighbour update, and the server-side ticker drives the launch series.
 * Breaking the block returns every loaded drone as items before the block entity is removed.
 */
package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.registry.ModRegistry;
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
 * The Geran launcher rack. Its block entity ({@link GeranLauncherBlockEntity}) holds the drones
 * and launches them along {@link #FACING}, the way the placing player looked.
 *
 * <ul>
 *   <li>right-click with a Geran: load one</li>
 *   <li>right-click with a designator: set the target</li>
 *   <li>right-click: show the status</li>
 *   <li>sneak-right-click: take one Geran back</li>
 *   <li>rising redstone edge: start the series</li>
 * </ul>
 */
public class GeranLauncherBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<GeranLauncherBlock> CODEC = simpleCodec(GeranLauncherBlock::new);

    public GeranLauncherBlock(BlockBehaviour.Properties props) {
        super(props);
        // New states start facing NORTH until getStateForPlacement overrides it.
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
        // Fires the way the placing player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Structure rotation turns the stored facing, e.g. CLOCKWISE_90 turns NORTH into EAST, so
        // the launch direction follows the rotated structure.
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation gives a half turn when the mirror flips this facing's axis and none
        // otherwise, so a facing across the mirror reverses, EAST to WEST, and a facing along it
        // is unchanged.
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
        // The owner is recorded only on the server and only when a player placed the block; any
        // other placer leaves it unset.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GeranLauncherBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without the matching block entity the click falls through to vanilla handling.
        if (!(level.getBlockEntity(pos) instanceof GeranLauncherBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.is(DRegistry.GERAN_ITEM.get())) {
            if (!level.isClientSide) {
                // load returns false when the rack is full; the refusal is shown above the hotbar
                // and the held drone is kept.
                if (!be.load(player)) {
                    player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                            .withStyle(ChatFormatting.YELLOW), true);
                    return ItemInteractionResult.FAIL;
                }
                // The drone is spent only after a successful load, and creative players keep it.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                // Status follows each successful load so the player sees the updated state.
                be.status(player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof DesignatorItem) {
            // A designator with no stored TARGET still returns success but leaves the launcher's
            // target unchanged.
            BlockPos t = stack.get(ModRegistry.TARGET.get());
            if (t != null && !level.isClientSide) {
                be.setTarget(t, player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // From the main hand, vanilla then calls useWithoutItem, so any other item shows the
        // status as an empty hand does.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GeranLauncherBlockEntity be) {
            // Sneaking takes one drone back, unless the series is counting down.
            if (player.isShiftKeyDown() && be.unload()) {
                ItemStack drone = new ItemStack(DRegistry.GERAN_ITEM.get());
                // A full inventory drops the drone at the player instead of losing it.
                if (!player.getInventory().add(drone)) {
                    player.drop(drone, false);
                }
            }
            be.status(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean moving) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GeranLauncherBlockEntity be) {
            // The current signal, powered from any side, is passed on each neighbour update and
            // not just on changes, so detecting the rising edge falls to the block entity.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Loaded drones spill back as items.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GeranLauncherBlockEntity be
                && be.loaded() > 0) {
            // The block-identity test skips pure state changes such as a new facing. The drop must
            // come before super.onRemove, which removes the block entity holding the count, and
            // all drones come out as one stack of loaded() items.
            popResource(level, pos, new ItemStack(DRegistry.GERAN_ITEM.get(), be.loaded()));
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GeranLauncherBlockEntity(pos, state);
    }

    /**
     * createTickerHelper yields a ticker only when the requested type is the registered Geran
     * launcher type, and null otherwise.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The launcher ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, DRegistry.GERAN_LAUNCHER_BE.get(),
                (l, p, s, be) -> GeranLauncherBlockEntity.serverTick(l, p, s, (GeranLauncherBlockEntity) be));
    }
}
