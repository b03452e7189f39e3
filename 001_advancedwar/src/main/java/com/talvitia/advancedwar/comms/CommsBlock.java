/*
 * A placeable comms device block whose CommsKind sets its hit shape, grid role and status text,
 * and whose horizontal FACING is chosen at placement. On the server, placing registers the
 * position in the level's CommsGrid and records a player placer as owner, and replacing the block
 * removes the node again. A bare-hand click checks the owner through Iff, then either sends an
 * OpenTerminal packet for terminals or puts the status line on the action bar. status builds that
 * line from CommsNet membership, the node's net, the satellite orbit wait and power. A server-side
 * ticker forwards to CommsBlockEntity.serverTick.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.space.Orbits;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A communications device. Right-clicking a terminal opens its screen;
 * other kinds show their status on the action bar.
 */
public class CommsBlock extends BaseEntityBlock {

    /**
     * This reuses the vanilla horizontal facing, so only the four horizontal directions are
     * possible.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * The kind is stored as its id string and rebuilt through CommsKind.byId, so each kind's id
     * must map back to that kind for decoding to work.
     */
    public static final MapCodec<CommsBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("kind").forGetter(b -> b.kind.id)
    ).apply(i, (p, k) -> new CommsBlock(p, CommsKind.byId(k))));

    private static final VoxelShape FULL = Block.box(0, 0, 0, 16, 16, 16);
    /**
     * The desk shape is 13/16 of a block tall and is used only by terminals, while every other
     * kind is a full cube.
     */
    private static final VoxelShape DESK = Block.box(0, 0, 0, 16, 13, 16);

    public final CommsKind kind;

    public CommsBlock(BlockBehaviour.Properties props, CommsKind kind) {
        super(props);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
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
        // Using the opposite of the placer's facing makes the block's front face back toward the
        // player who placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing, and rotate() then
        // turns FACING.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return kind == CommsKind.TERMINAL ? DESK : FULL;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With this render shape there is no baked block model, so the block entity renderer draws
        // it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Grid registration runs only on the server. A placer that is not a player leaves the
        // owner unset, and an ownerless node passes the ownership check in useWithoutItem for
        // anyone.
        if (level instanceof ServerLevel sl) {
            CommsGrid grid = CommsGrid.get(sl);
            grid.add(pos, kind);
            if (placer instanceof Player p) grid.setOwner(pos, p.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The node is removed only when the block becomes a different block, so state-only changes
        // such as a FACING update keep it. The super call still runs on every change.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            CommsGrid.get(sl).remove(sl, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // Holding field cable skips the block's own use, so the cable item
    // handles the click instead of the device opening.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Skipping the default interaction means useWithoutItem never runs for a cable click.
        if (stack.getItem() instanceof FieldCableItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            CommsGrid.Node n = CommsGrid.get(sl).node(pos);
            // A position missing from the grid gets registered with this block's kind on first
            // use, so the owner check and status below always have a node.
            if (n == null) n = CommsGrid.get(sl).add(pos, kind);   // register a node the grid doesn't know yet
            // Someone else's gear isn't yours to read or press.
            if (n.owner() != null && !Iff.friendly(sl, n.owner(), sp.getUUID())) {
                sp.displayClientMessage(Component
                        .translatable("message.advancedwar.comms.foreign")
                        .withStyle(ChatFormatting.RED), true);
                // A refusal still returns SUCCESS, so the click counts as used and is not passed
                // on.
                return InteractionResult.SUCCESS;
            }
            if (kind == CommsKind.TERMINAL) {
                PacketDistributor.sendToPlayer(sp,
                        new CommsPackets.OpenTerminal(pos));
            } else {
                sp.displayClientMessage(status(sl, n), true);
            }
        }
        // This result is reached on both sides; the server work above has already run by the time
        // it returns.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** One-line readout for the action bar. */
    public static MutableComponent status(ServerLevel level, CommsGrid.Node n) {
        // Both lookups may return null. A missing member counts as neither jammed nor powered.
        CommsNet.Member m = CommsNet.member(level, n.pos);
        CommsNet.Net net = CommsNet.netOf(level, n.pos);
        MutableComponent c = Component
                .translatable("block.advancedwar." + n.kind.id)
                .append(": ");
        if (m != null && m.jammed) {
            c.append(Component.translatable("message.advancedwar.comms.jammed")
                    .withStyle(ChatFormatting.RED));
        } else {
            c.append(Component.translatable(
                    "message.advancedwar.comms.range", n.kind.rangeAt(n.pos.getY())));
        }
        c.append(" · ");
        if (net == null) {
            c.append(Component.translatable("message.advancedwar.comms.alone")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // A net with an HQ shows in green and any other net in yellow, and both messages take
            // the member count.
            c.append(Component
                    .translatable(net.hq() ? "message.advancedwar.comms.net_hq"
                            : "message.advancedwar.comms.net", net.members().size())
                    .withStyle(net.hq() ? ChatFormatting.GREEN
                            : ChatFormatting.YELLOW));
        }
        // Whether the grid powers this device.
        boolean powered = m != null && m.powered;
        // A satellite link also shows its orbit wait.
        if (n.kind == CommsKind.SATCOM) {
            // The wait is in ticks: 0 shows the link up, a negative value shows no satellite, and
            // a positive value is printed as minutes and zero-padded seconds. For example, 2500
            // ticks gives 2500/1200 = 2 and (2500/20) % 60 = 5, so it shows 2 and "05".
            int wait = Orbits.commsWait(level, Iff.key(level, n.owner()));
            c.append(" · ").append(wait == 0
                    ? Component.translatable("message.advancedwar.satcom.up")
                            .withStyle(ChatFormatting.GREEN)
                    : wait < 0
                    ? Component.translatable("message.advancedwar.satcom.none")
                            .withStyle(ChatFormatting.RED)
                    : Component.translatable("message.advancedwar.satcom.wait",
                            wait / 1200, String.format(Locale.ROOT, "%02d",
                                    (wait / 20) % 60))
                            .withStyle(ChatFormatting.GOLD));
        }
        c.append(" · ").append(Power.status(powered, n.kind.power));
        // AQUA is the base colour for the parts without their own colour, and the coloured parts
        // keep theirs.
        return c.withStyle(ChatFormatting.AQUA);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CommsBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is created on the client. On the server the helper yields a ticker only when
        // the type matches NODE_BE.
        return level.isClientSide ? null
                : createTickerHelper(type, CommsRegistry.NODE_BE.get(),
                (l, p, s, be) -> CommsBlockEntity.serverTick(l, p, s, (CommsBlockEntity) be));
    }
}
