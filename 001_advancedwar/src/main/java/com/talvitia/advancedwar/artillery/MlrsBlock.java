/*
 * Places and drives a rocket launcher block whose rack and fire control live in MlrsBlockEntity.
 * One block class serves every MlrsKind; the kind is fixed per instance and saved in the codec. On
 * the server, item clicks either load rounds after checking them against the kind's rocket and
 * alternate round, or hand on the designator's stored target and area. Empty-handed clicks unload
 * when sneaking, or open the panel on the client. Neighbor updates feed the current redstone level
 * to the block entity, removal spills what dropContents returns, and both sides tick through the
 * block entity.
 */
package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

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
 * A deployed rocket launcher (one class for all four {@link MlrsKind}s). Its block entity
 * ({@link MlrsBlockEntity}) holds the rack.
 *
 * <ul>
 *   <li>right-click with the kind's rocket or alternate round: load</li>
 *   <li>right-click with a designator: set the target (and area)</li>
 *   <li>right-click: open the fire-control panel</li>
 *   <li>sneak-right-click: unload the rack</li>
 *   <li>rising redstone edge: start a salvo</li>
 * </ul>
 */
public class MlrsBlock extends BaseEntityBlock {
    /**
     * Horizontal facing, one of four values, which is NORTH until placement sets the player's
     * direction.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** The kind is stored by its id; an unknown id decodes as GRAD. */
    public static final MapCodec<MlrsBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("kind").forGetter(b -> b.kind.id)
    ).apply(i, (p, k) -> new MlrsBlock(p, byId(k))));

    /**
     * Fixed at construction, so each kind needs its own block instance; it decides which rounds
     * are accepted and how many a creative load asks for.
     */
    public final MlrsKind kind;

    private static MlrsKind byId(String id) {
        // A linear scan over the kinds by id; an id that matches none, such as "foo", falls
        // through to GRAD instead of failing the decode.
        for (MlrsKind k : MlrsKind.values()) if (k.id.equals(id)) return k;
        return MlrsKind.GRAD;
    }

    public MlrsBlock(BlockBehaviour.Properties props, MlrsKind kind) {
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
        // The truck faces the way the placing player looks.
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
        // Drawn by the block-entity renderer only.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof MlrsBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a launcher block entity, the click falls back to the empty-hand handler instead
        // of being consumed.
        if (!(level.getBlockEntity(pos) instanceof MlrsBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof MissileItem mi) {
            // The client skips every check and reports success; the round check, the load and the
            // stack change happen only on the server.
            if (!level.isClientSide) {
                MissileType type = mi.type;
                // The block entity takes any other type as the alternate load, so the round is
                // checked here, as the vehicle does.
                if (type != kind.rocket && type != kind.alt) {
                    player.displayClientMessage(Component.translatable("message.advancedwar.mlrs_wrong_round",
                            Component.translatable(kind.rocket.translationKey())).withStyle(ChatFormatting.RED), true);
                    return ItemInteractionResult.FAIL;
                }
                // Creative players ask for a full rack of the round's slot and keep their stack;
                // the slot is the alternate capacity when the type is not the main rocket. Others
                // offer the whole stack and lose only what load reports as taken, so 20 rockets
                // with 12 taken leave 8.
                boolean creative = player.getAbilities().instabuild;
                int taken = be.load(type, creative ? kind.capacity(type != kind.rocket) : stack.getCount(), player);
                // Zero or less means nothing was loaded, so the stack stays whole and the click
                // fails.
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
            // A designator with no stored target does nothing but still counts as a success, so
            // the click is not passed on to open the panel.
            BlockPos t = stack.get(ModRegistry.TARGET.get());
            if (t != null && !level.isClientSide) {
                // The area may be absent from the stack and is passed on exactly as read.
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
        // Sneaking unloads on the server; a plain click opens the panel on the client and does
        // nothing on the server.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof MlrsBlockEntity be) {
                be.unload(player);
            }
        } else if (level.isClientSide) {
            ArtyHooks.openPanel(pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean moving) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MlrsBlockEntity be) {
            // Called on every neighbor change, not only on changes in power, so the same signal
            // level can be passed many times in a row.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A packed-up truck has already taken its rounds, so nothing is spilled then.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof MlrsBlockEntity be) {
            // The contents are read before super.onRemove removes the block entity, and only when
            // the block itself is replaced, so a facing change spills nothing.
            for (ItemStack s : be.dropContents()) {
                popResource(level, pos, s);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MlrsBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Ticks on both sides; createTickerHelper returns null for any type other than MLRS_BE,
        // which keeps the casts valid.
        return createTickerHelper(type, ArtyRegistry.MLRS_BE.get(), level.isClientSide
                ? (l, p, s, be) -> MlrsBlockEntity.clientTick(l, p, s, (MlrsBlockEntity) be)
                : (l, p, s, be) -> MlrsBlockEntity.serverTick(l, p, s, (MlrsBlockEntity) be));
    }
}
