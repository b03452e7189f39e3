/*
 * Defines the launch pad block, which turns clicks, redstone and removal into calls on its
 * LaunchPadBlockEntity, which holds one pad-launched missile and a satellite payload. Missile
 * loading is checked here: a missile is refused while a countdown runs or while another missile is
 * loaded, and each accepted click moves exactly one item. For a satellite, acceptance is left to
 * the boolean result of loadPayload. A plain click opens the pad screen on the client, a sneak
 * click unloads on the server, and separate client and server tickers are installed.
 */
package com.talvitia.advancedwar.block;

import com.talvitia.advancedwar.client.ClientHooksProxy;
import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.space.SatelliteItem;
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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The launch pad: a low steel deck whose block entity ({@link LaunchPadBlockEntity}) holds one
 * pad-launched missile and, for a space launcher, one satellite.
 *
 * <ul>
 *   <li>right-click with a pad-launched missile: load it (one item from the stack)</li>
 *   <li>right-click with a satellite: load it as the payload</li>
 *   <li>right-click with a designator: set the pad's target</li>
 *   <li>right-click: open the pad screen</li>
 *   <li>sneak-right-click: unload the missile and payload</li>
 *   <li>rising redstone edge: start the countdown</li>
 * </ul>
 */
public class LaunchPadBlock extends BaseEntityBlock {
    /**
     * The block has no fields of its own, so the codec carries only the block properties.
     */
    public static final MapCodec<LaunchPadBlock> CODEC = simpleCodec(LaunchPadBlock::new);

    /** 6 px high, the deck height {@link LaunchPadBlockEntity#DECK}. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 6, 16);

    public LaunchPadBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The deck is a block model; the renderer draws only the loaded missile and gantry.
        return RenderShape.MODEL;
    }

    // --- owner -----------------------------------------------------------
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // Only a player placer becomes the owner; any other placement leaves setOwner uncalled.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof LaunchPadBlockEntity be) {
            be.setOwner(player);
        }
    }

    // --- interaction -----------------------------------------------------
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without the expected block entity the click falls through to the default block
        // interaction.
        if (!(level.getBlockEntity(pos) instanceof LaunchPadBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // A missile that is not pad-launched skips this branch, matches neither of the later item
        // checks and ends as a pass to the default interaction.
        if (stack.getItem() instanceof MissileItem mi && mi.type.isPadLaunched()) {
            if (!level.isClientSide) {
                // The pad holds one missile; it is neither replaced nor touched mid-countdown.
                if (be.getCountdown() >= 0) {
                    // The true flag shows the message on the action bar instead of in chat.
                    player.displayClientMessage(Component.translatable("message.advancedwar.pad_counting")
                            .withStyle(ChatFormatting.RED), true);
                    return ItemInteractionResult.FAIL;
                }
                if (!be.getMissile().isEmpty()) {
                    player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                            .withStyle(ChatFormatting.YELLOW), true);
                    return ItemInteractionResult.FAIL;
                }
                // load keeps the stack it is given, so it gets its own single item.
                be.load(stack.copyWithCount(1), player);
                // Creative keeps the stack; survival pays one item per load.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof SatelliteItem) {
            // Short-circuit order means the satellite is spent only on the server, only when
            // loadPayload returned true, and never in creative.
            if (!level.isClientSide && be.loadPayload(stack.copyWithCount(1), player)
                    && !player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            // Success is reported even when loadPayload refused, unlike the missile branch, which
            // returns FAIL.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof DesignatorItem) {
            // A designator with no TARGET component still counts as handled but sets nothing.
            BlockPos t = stack.get(ModRegistry.TARGET.get());
            if (t != null && !level.isClientSide) {
                be.setTarget(t, player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Sneak-unload is server work and the screen is client work, so the server does nothing
        // for a plain click and the client does nothing for a sneak click.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof LaunchPadBlockEntity be) {
                be.unload(player);
            }
        } else if (level.isClientSide) {
            ClientHooksProxy.openLaunchPad(pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean moving) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof LaunchPadBlockEntity be) {
            // The level is passed on every neighbour update; detecting the rising edge that starts
            // the countdown is left to the block entity.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real replacement spills the missile and payload, not a state change.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof LaunchPadBlockEntity be) {
            // Each slot is checked separately, so an empty missile or payload slot drops nothing.
            if (!be.getMissile().isEmpty()) {
                popResource(level, pos, be.getMissile());
            }
            if (!be.getPayload().isEmpty()) {
                popResource(level, pos, be.getPayload());
            }
        }
        // super.onRemove comes last because it removes the block entity that the drops read from.
        super.onRemove(state, level, pos, newState, moving);
    }

    // --- block entity ----------------------------------------------------
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaunchPadBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Both sides get a ticker, chosen by isClientSide; createTickerHelper returns null unless
        // the type is LAUNCH_PAD_BE, so the casts in the lambdas hold.
        return createTickerHelper(type, ModRegistry.LAUNCH_PAD_BE.get(), level.isClientSide
                ? (l, p, s, be) -> LaunchPadBlockEntity.clientTick(l, p, s, (LaunchPadBlockEntity) be)
                : (l, p, s, be) -> LaunchPadBlockEntity.serverTick(l, p, s, (LaunchPadBlockEntity) be));
    }
}
