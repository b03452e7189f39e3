/*
 * Places and operates an aircraft stand block whose bombs and sorties live in AirfieldBlockEntity;
 * the Airframe is fixed per block instance and saved in the codec. On the server, item clicks hand
 * bombs to the block entity, which decides what it accepts, or hand on a designator's stored
 * target and area. Empty-handed clicks unload when sneaking and report status otherwise. Neighbor
 * updates pass the redstone level on, and removal pops the block entity's contents. Ticking runs
 * on the server only, and the stand draws its own low block model with a 2 px outline.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.api.TargetArea;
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
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An aircraft stand for one {@link Airframe}. Its block entity ({@link AirfieldBlockEntity}) holds
 * the bombs and flies the sorties; {@link #FACING} is the take-off direction.
 *
 * <ul>
 *   <li>right-click with a bomb: load</li>
 *   <li>right-click with a designator: set the target (and area)</li>
 *   <li>right-click: show the status</li>
 *   <li>sneak-right-click: unload the bombs</li>
 *   <li>rising redstone edge: start a sortie</li>
 * </ul>
 */
public class AirfieldBlock extends BaseEntityBlock {
    /**
     * The horizontal take-off direction, one of four values, which is NORTH until placement sets
     * it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The airframe is stored by its id; an unknown id decodes as SU34. */
    public static final MapCodec<AirfieldBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("airframe").forGetter(b -> b.airframe.id)
    ).apply(i, (p, a) -> new AirfieldBlock(p, byId(a))));

    /** The stand is 2 px high; the aircraft is drawn standing on it. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    /**
     * Chosen at construction, so each airframe needs its own block instance; newBlockEntity passes
     * the block entity only pos and state.
     */
    public final Airframe airframe;

    private static Airframe byId(String id) {
        // A linear scan by id; an unmatched id such as "foo" decodes as SU34 instead of failing.
        for (Airframe a : Airframe.values()) if (a.id.equals(id)) return a;
        return Airframe.SU34;
    }

    public AirfieldBlock(BlockBehaviour.Properties props, Airframe airframe) {
        super(props);
        this.airframe = airframe;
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
        // The runway runs the way the placing player looks.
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Box coordinates are in pixels, so the shape covers the full 16 by 16 footprint but only
        // 2 of the 16 pixels of height, the same for every facing.
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The stand is a block model; the renderer draws only the parked aircraft.
        return RenderShape.MODEL;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // The owner is recorded only on the server and only for a player placer; other placements
        // set no owner here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof AirfieldBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a stand block entity, the click falls back to the empty-hand handler instead of
        // being consumed.
        if (!(level.getBlockEntity(pos) instanceof AirfieldBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof MissileItem mi) {
            // The client returns success without checking; loading and the stack change happen
            // only on the server.
            if (!level.isClientSide) {
                // The block entity refuses what this airframe cannot carry, with its reason.
                boolean creative = player.getAbilities().instabuild;
                // A creative player asks for 64 whatever the stack holds, and keeps the stack.
                // Anyone else offers the whole stack and loses what load reports as taken, so 16
                // bombs with 6 taken leave 10.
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
            // With no stored target nothing happens, yet the click still reports success and is
            // not passed on to the status handler.
            BlockPos t = stack.get(ModRegistry.TARGET.get());
            if (t != null && !level.isClientSide) {
                // The area component may be absent and is handed on exactly as read.
                TargetArea area = stack.get(ModRegistry.TARGET_AREA.get());
                be.setTarget(t, area, player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Everything happens on the server: sneaking unloads and a plain click reports status; the
        // client only returns SUCCESS.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AirfieldBlockEntity be) {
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
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AirfieldBlockEntity be) {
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
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AirfieldBlockEntity be) {
            for (ItemStack s : be.contents()) {
                popResource(level, pos, s);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirfieldBlockEntity(pos, state);
    }

    /**
     * On the server, createTickerHelper still returns null unless the type is AIRFIELD_BE. The
     * ServerLevel cast holds because a client level never receives this ticker.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The stand ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, AviationRegistry.AIRFIELD_BE.get(),
                (l, p, s, be) -> AirfieldBlockEntity.serverTick((ServerLevel) l, p, s, (AirfieldBlockEntity) be));
    }
}
