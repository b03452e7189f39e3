/*
 * Places and operates a drone ground station block whose weapons and flights live in
 * GcsBlockEntity; the UavKind is fixed per block instance and saved in the codec. On the server,
 * item clicks hand missiles or bombs to the block entity, which decides what it accepts, or hand
 * on a designator's stored target; the target area is not read here. Empty-handed clicks unload
 * when sneaking, or open the station screen on the client. Neighbor updates pass the redstone
 * level on, removal pops the contents, and ticking runs only on the server.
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
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
 * A ground control station for one {@link UavKind}. Its block entity ({@link GcsBlockEntity})
 * holds the drone's weapons and flies it; the strip runs along {@link #FACING}.
 *
 * <ul>
 *   <li>right-click with the drone's missile or bomb: load</li>
 *   <li>right-click with a designator: set the target</li>
 *   <li>right-click: open the station screen</li>
 *   <li>sneak-right-click: unload</li>
 *   <li>rising redstone edge: start a flight</li>
 * </ul>
 */
public class GcsBlock extends BaseEntityBlock {
    /**
     * Horizontal strip direction, one of four values, which is NORTH until placement sets it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The kind is stored by its id; an unknown id decodes as REAPER. */
    public static final MapCodec<GcsBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("kind").forGetter(b -> b.kind.id)
    ).apply(i, (p, k) -> new GcsBlock(p, byId(k))));

    /**
     * Fixed at construction, so each drone kind needs its own block instance; newBlockEntity
     * passes the block entity only pos and state.
     */
    public final UavKind kind;

    private static UavKind byId(String id) {
        // A linear scan by id; an unmatched id such as "foo" decodes as REAPER instead of failing.
        for (UavKind k : UavKind.values()) if (k.id.equals(id)) return k;
        return UavKind.REAPER;
    }

    public GcsBlock(BlockBehaviour.Properties props, UavKind kind) {
        super(props);
        this.kind = kind;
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
        // The strip runs the way the placing player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The shelter is a block model; the renderer draws only the parked drone.
        return RenderShape.MODEL;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // The owner is recorded only on the server and only for a player placer; other placements
        // set no owner here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GcsBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a station block entity, the click falls back to the empty-hand handler instead
        // of being consumed.
        if (!(level.getBlockEntity(pos) instanceof GcsBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof MissileItem mi) {
            // The client returns success without checking; loading and the stack change happen
            // only on the server.
            if (!level.isClientSide) {
                // The block entity refuses what this drone cannot carry, with its reason.
                boolean creative = player.getAbilities().instabuild;
                // A creative player asks for 64 whatever the stack holds, and keeps the stack.
                // Anyone else offers the whole stack and loses what load reports as taken, so 5
                // missiles with 2 taken leave 3.
                int taken = be.load(mi.type, creative ? 64 : stack.getCount(), player);
                // Zero or less means nothing was loaded; the click fails and the stack is
                // untouched.
                if (taken <= 0) {
                    return ItemInteractionResult.FAIL;
                }
                if (!creative) {
                    stack.shrink(taken);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof DesignatorItem) {
            // Only the target position is read, with no area. A designator without one does
            // nothing but still reports success, so the click does not open the screen.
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
        // Sneaking unloads on the server; a plain click opens the screen on the client and does
        // nothing on the server.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof GcsBlockEntity be) {
                be.unload(player);
            }
        } else if (level.isClientSide) {
            // The station screen is the status view.
            AviationClientHooks.openGcs(pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean moving) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GcsBlockEntity be) {
            // Called on every neighbor change, not only on changes in power, so the same signal
            // level can be passed many times in a row.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block itself is replaced, not on a facing change. The contents are
        // read before super.onRemove removes the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GcsBlockEntity be) {
            for (ItemStack s : be.contents()) {
                popResource(level, pos, s);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GcsBlockEntity(pos, state);
    }

    /**
     * On the server, createTickerHelper still returns null unless the type is GCS_BE. The
     * ServerLevel cast holds because a client level never receives this ticker.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The station ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, AviationRegistry.GCS_BE.get(),
                (l, p, s, be) -> GcsBlockEntity.serverTick((ServerLevel) l, p, s, (GcsBlockEntity) be));
    }
}
