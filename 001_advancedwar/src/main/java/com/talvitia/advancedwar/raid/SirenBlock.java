/*
 * Siren post block: it keeps a horizontal facing and an active flag in its block state and hands
 * its behaviour to a SirenBlockEntity. On the server, placing it records the placing player as
 * owner. A server-side right-click goes to the entity as a status report or, while sneaking, an
 * arm toggle. Separate client and server tickers call into the same entity each tick and pass it
 * the current state.
 */
package com.talvitia.advancedwar.raid;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The air-raid siren post. Its block entity ({@link SirenBlockEntity}) watches the sky and sets
 * {@link #ACTIVE} while the alarm sounds.
 *
 * <ul>
 *   <li>right-click: show the status</li>
 *   <li>sneak-right-click: arm or disarm the post (owner or operator only)</li>
 * </ul>
 */
public class SirenBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** True while the alarm sounds. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * simpleCodec builds the block from its properties alone, so a codec-made siren carries
     * nothing beyond those properties.
     */
    public static final MapCodec<SirenBlock> CODEC = simpleCodec(SirenBlock::new);

    public SirenBlock(BlockBehaviour.Properties props) {
        super(props);
        // Every siren starts facing north and silent. Placement overrides only the facing, so a
        // freshly placed siren is never active.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the way the placing player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Rotation turns only FACING and carries ACTIVE over unchanged; for example, NORTH under
        // CLOCKWISE_90 becomes EAST.
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror implies for the current facing, so it
        // goes through rotate above.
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
        // Ownership is set only on the server and only for a player placer; a siren placed any
        // other way gets no owner here. The block entity is matched by type, so a missing or
        // different entity is skipped.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SirenBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // All the work runs on the server, and sneaking decides between toggling and reporting;
        // the client only returns a result.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SirenBlockEntity be) {
            if (player.isShiftKeyDown()) {
                be.toggleArmed(player);
            } else {
                be.status(player);
            }
        }
        // sidedSuccess gives SUCCESS on the client, which plays the arm swing, and CONSUME on the
        // server, for sneaking and plain clicks alike.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SirenBlockEntity(pos, state);
    }

    /**
     * createTickerHelper yields null for any type other than SIREN_BE, so only this block's entity
     * is ticked. The lambda is chosen once per side when the ticker is built.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The ticks are instance methods that read the current state.
        return createTickerHelper(type, RaidRegistry.SIREN_BE.get(), level.isClientSide
                ? (l, p, s, be) -> ((SirenBlockEntity) be).clientTick(s)
                : (l, p, s, be) -> ((SirenBlockEntity) be).serverTick(s));
    }
}
