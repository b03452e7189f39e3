/*
 * Turns player clicks, redstone and removal into calls on PoseidonTubeBlockEntity, which holds the
 * slug and the countdown state. Placement fixes FACING and the owner. Loading, targeting and
 * unloading happen on the server, while the client only reports success. neighborChanged passes
 * the current redstone level on every neighbour update, and both sides tick. Breaking the block
 * returns a loaded slug as an item before the block entity goes.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.missile.MissileTypes;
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
 * The Poseidon launch tube. Its block entity ({@link PoseidonTubeBlockEntity}) holds one slug;
 * the mouth opens along {@link #FACING} and must face water.
 *
 * <ul>
 *   <li>right-click with a Poseidon: load it</li>
 *   <li>right-click with a designator: set the target</li>
 *   <li>sneak-right-click: take the slug back out</li>
 *   <li>rising redstone edge: start the launch</li>
 * </ul>
 */
public class PoseidonTubeBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<PoseidonTubeBlock> CODEC = simpleCodec(PoseidonTubeBlock::new);

    public PoseidonTubeBlock(BlockBehaviour.Properties props) {
        super(props);
        // New states face NORTH until getStateForPlacement sets the player's direction.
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
        // The mouth opens the way the placing player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Rotation turns the mouth with the structure, e.g. CLOCKWISE_180 turns NORTH into SOUTH.
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a half turn only when it flips the facing's axis, so an EAST mouth
        // reverses to WEST while a facing along the mirror is kept.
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
        // The owner is recorded on the server only and only for a player placer.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof PoseidonTubeBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without the tube's block entity the click goes to vanilla handling.
        if (!(level.getBlockEntity(pos) instanceof PoseidonTubeBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Which stacks load is decided by PoseidonTubeBlockEntity.isPoseidon, not by an item
        // comparison here.
        if (PoseidonTubeBlockEntity.isPoseidon(stack)) {
            if (!level.isClientSide) {
                // load returns false when the tube cannot take the slug; the refusal shows above
                // the hotbar and the slug stays in hand.
                if (!be.load(player)) {
                    player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                            .withStyle(ChatFormatting.YELLOW), true);
                    return ItemInteractionResult.FAIL;
                }
                // Only a successful load spends the slug, and creative players keep theirs; no
                // status is shown afterwards.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof DesignatorItem) {
            // A designator with no stored TARGET still reports success and leaves the target
            // alone.
            BlockPos t = stack.get(ModRegistry.TARGET.get());
            if (t != null && !level.isClientSide) {
                be.setTarget(t, player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Other items fall through; from the main hand vanilla then calls useWithoutItem, which
        // passes unless the player is sneaking.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // A plain right-click returns PASS, so the tube has no status readout; vanilla also skips
        // block use for a sneaking player holding anything, so unloading needs both hands empty.
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Refused while counting down.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PoseidonTubeBlockEntity be && be.unload()) {
            // The item handed back is a fresh stack of the POSEIDON missile item.
            ItemStack slug = new ItemStack(ModRegistry.missileItem(MissileTypes.POSEIDON));
            // With a full inventory the slug is dropped at the player.
            if (!player.getInventory().add(slug)) {
                player.drop(slug, false);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean moving) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PoseidonTubeBlockEntity be) {
            // The current signal, powered from any side, arrives on each neighbour update; turning
            // it into a rising edge is up to the block entity.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A loaded slug spills back as an item.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PoseidonTubeBlockEntity be
                && be.loaded()) {
            // The drop is skipped when only the state changes, and it must run before
            // super.onRemove removes the block entity; since loaded() is a flag, exactly one slug
            // comes back.
            popResource(level, pos, new ItemStack(ModRegistry.missileItem(MissileTypes.POSEIDON)));
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PoseidonTubeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The side is fixed when the ticker is built, and createTickerHelper returns null for any
        // type other than the tube's.
        return createTickerHelper(type, NavalRegistry.POSEIDON_TUBE_BE.get(), level.isClientSide
                ? (l, p, s, be) -> PoseidonTubeBlockEntity.clientTick(l, p, s, (PoseidonTubeBlockEntity) be)
                : (l, p, s, be) -> PoseidonTubeBlockEntity.serverTick(l, p, s, (PoseidonTubeBlockEntity) be));
    }
}
