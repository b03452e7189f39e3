/*
 * Defines the block for a helicopter pad of one HeliKind, which turns player clicks, redstone
 * changes and removal into calls on its HelipadBlockEntity and leaves loading, flight and messages
 * to it. Each handler first checks that the block entity at the position really is a
 * HelipadBlockEntity. The handlers that change the pad do their work only on the server, while the
 * client just reports the click as handled. The kind is fixed per block instance and written and
 * read through CODEC by its id string, and a server-only ticker drives the block entity.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
 * A helicopter pad for one {@link HeliKind}. Its block entity ({@link HelipadBlockEntity}) holds
 * the missiles and rockets and flies the helicopter; take-off is vertical, so the pad has no facing.
 *
 * <ul>
 *   <li>right-click with a missile or rocket the helicopter carries: load</li>
 *   <li>right-click with a designator: set the target</li>
 *   <li>right-click: show the status</li>
 *   <li>sneak-right-click: unload</li>
 *   <li>rising redstone edge: start a flight</li>
 * </ul>
 */
public class HelipadBlock extends BaseEntityBlock {
    /** The kind is stored by its id; an unknown id decodes as KA52. */
    public static final MapCodec<HelipadBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("kind").forGetter(b -> b.kind.id)
    ).apply(i, (p, k) -> new HelipadBlock(p, byId(k))));

    /** The pad is 2 px high; the helicopter is drawn standing on it. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    /**
     * The helicopter kind this pad serves; it is set once in the constructor and encoded by its id
     * in CODEC.
     */
    public final HeliKind kind;

    /**
     * A linear search over HeliKind.values() comparing ids; any id with no match falls back to
     * KA52 instead of failing the decode.
     */
    private static HeliKind byId(String id) {
        for (HeliKind k : HeliKind.values()) if (k.id.equals(id)) return k;
        return HeliKind.KA52;
    }

    public HelipadBlock(BlockBehaviour.Properties props, HeliKind kind) {
        super(props);
        this.kind = kind;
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
        // The pad is a block model; the renderer draws only the parked helicopter.
        return RenderShape.MODEL;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // Only a player placer becomes the owner; a placement with no placer, or a non-player
        // placer, never calls setOwner.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof HelipadBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without the expected block entity the click falls through to the normal block
        // interaction.
        if (!(level.getBlockEntity(pos) instanceof HelipadBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof MissileItem mi) {
            if (!level.isClientSide) {
                // The block entity refuses what this helicopter does not carry, with its reason.
                boolean creative = player.getAbilities().instabuild;
                // In creative a fixed 64 is offered whatever the held count, and load returns how
                // many it accepted; for example, holding 10 with 4 taken leaves a stack of 6.
                int taken = be.load(mi.type, creative ? 64 : stack.getCount(), player);
                // A result of zero or less means nothing was accepted, so the stack is left
                // untouched and the click fails.
                if (taken <= 0) {
                    return ItemInteractionResult.FAIL;
                }
                // Creative players keep their stack; only survival pays for the items taken.
                if (!creative) {
                    stack.shrink(taken);
                }
            }
            // The result is SUCCESS on the client and CONSUME on the server, so the client reports
            // success even for a load the server later refuses.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof DesignatorItem) {
            // The designator carries its target as a data component; one with no target still
            // counts as handled but sets nothing.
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
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HelipadBlockEntity be) {
            // Sneaking unloads, and a plain click only reports status, so an empty hand changes
            // the pad only when sneaking.
            if (player.isShiftKeyDown()) {
                be.unload(player);
            } else {
                be.status(player);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean moving) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HelipadBlockEntity be) {
            // The current signal level is passed on every neighbour update, not just on changes,
            // so turning a rising edge into a flight is the block entity's job.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // state.is(newState.getBlock()) is true when only the state changes within the same block,
        // so contents drop only when the pad is broken or replaced by another block.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof HelipadBlockEntity be) {
            for (ItemStack s : be.contents()) {
                popResource(level, pos, s);
            }
        }
        // super.onRemove runs after the drops because it removes the block entity that contents()
        // reads from.
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HelipadBlockEntity(pos, state);
    }

    /**
     * On the client no ticker exists at all, which is why the cast to ServerLevel is valid;
     * createTickerHelper also yields null when the type is not HELIPAD_BE.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The pad ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, AviationRegistry.HELIPAD_BE.get(),
                (l, p, s, be) -> HelipadBlockEntity.serverTick((ServerLevel) l, p, s, (HelipadBlockEntity) be));
    }
}
