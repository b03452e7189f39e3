/*
 * A horizontally facing block whose PowerKind picks its hit shape and its grid behaviour, backed
 * by a PowerNodeBlockEntity that ticks on both sides. On the server, placement registers the
 * position with the level's PowerGrid and records a placing player as owner. Removal drops the
 * position from the grid, except when only the state of the same block changes. Right-clicks also
 * go through the grid: diesel units take canisters, diesel and creative units toggle on
 * sneak-click, and every empty-hand click shows a status line built from the grid node.
 */
package com.talvitia.advancedwar.power;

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
import net.minecraft.world.InteractionResult;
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

public class PowerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * The kind is stored as its id string and rebuilt through byId, so an id that matches no kind
     * decodes as a pole rather than failing.
     */
    public static final MapCodec<PowerBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        propertiesCodec(), Codec.STRING.fieldOf("kind").forGetter(b -> b.kind.id)
    ).apply(i, (p, k) -> new PowerBlock(p, byId(k))));

    public final PowerKind kind;

    // Unknown ids fall back to a plain pole
    private static PowerKind byId(String id) {
        for (PowerKind k : PowerKind.values()) if (k.id.equals(id)) return k;
        return PowerKind.POLE;
    }

    public PowerBlock(BlockBehaviour.Properties props, PowerKind kind) {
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
        // The facing is the opposite of the placer's look direction, so the front faces the
        // player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it implies for the current facing, reusing rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // ---- shapes ----

    private static final VoxelShape FULL       = Block.box(0, 0, 0, 16, 16, 16);
    /**
     * Sizes are in sixteenths of a block. POST is a centred 6x6 full-height column, LOW is 10
     * high, and TOWER leaves a one-pixel margin on each side.
     */
    private static final VoxelShape POST       = Block.box(5, 0, 5, 11, 16, 11);
    private static final VoxelShape LOW        = Block.box(0, 0, 0, 16, 10, 16);
    private static final VoxelShape TOWER      = Block.box(1, 0, 1, 15, 16, 15);

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only POLE, TOWER and SOLAR get their own boxes. Every other kind, such as DIESEL or
        // BATTERY, is a full cube.
        return switch (kind) {
            case POLE  -> POST;
            case TOWER -> TOWER;
            case SOLAR -> LOW;
            default    -> FULL;
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With ENTITYBLOCK_ANIMATED the static block model is not drawn, so the block's look comes
        // from its block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    // ---- block entity plumbing ----

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerNodeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the type is NODE_BE. The client or server
        // tick is chosen once, from the level.
        return createTickerHelper(type, PowerRegistry.NODE_BE.get(),
            level.isClientSide
                ? (tickLevel, pos, tickState, blockEntity) -> PowerNodeBlockEntity.clientTick(tickLevel, pos, tickState, (PowerNodeBlockEntity) blockEntity)
                : (tickLevel, pos, tickState, blockEntity) -> PowerNodeBlockEntity.serverTick(tickLevel, pos, tickState, (PowerNodeBlockEntity) blockEntity)
        );
    }

    // ---- lifecycle ----

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Grid state lives only on the server. A non-player placer still registers the node but
        // sets no owner here.
        if (level instanceof ServerLevel sl) {
            PowerGrid grid = PowerGrid.get(sl);
            grid.add(pos, kind);
            if (placer instanceof net.minecraft.world.entity.player.Player p)
                grid.setOwner(pos, p.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean moved) {
        // The grid entry is dropped only when the block itself changes, so a FACING change keeps
        // the node and its links. super still runs in every case so the block entity is removed as
        // usual.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            PowerGrid.get(sl).remove(sl, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // ---- interaction ----

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
            Level level, BlockPos pos, Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        // Wire coils skip the block's handling so the coil item's own use runs.
        if (stack.getItem() instanceof WireCoilItem)
            return net.minecraft.world.ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        if (kind == PowerKind.DIESEL && stack.is(PowerRegistry.DIESEL_CANISTER.get())) {
            if (level instanceof ServerLevel sl) {
                PowerGrid grid = PowerGrid.get(sl);
                grid.add(pos, kind);
                // One canister offers 20 litres. A returned amount of zero or less is read as a
                // full tank. The message compares the tank against a 100-litre cap.
                float in = grid.refuel(pos, 20.0f);
                PowerGrid.Node n = grid.node(pos);
                if (in <= 0f) {
                    player.displayClientMessage(Component.translatable("message.advancedwar.power.tank_full")
                        .withStyle(ChatFormatting.YELLOW), true);
                    // A full tank still consumes the click but leaves the canister in hand.
                    return net.minecraft.world.ItemInteractionResult.CONSUME;
                }
                // Players in creative mode keep the canister. Otherwise one canister becomes an
                // empty one, which is dropped at the player's feet if the inventory is full.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                    ItemStack empty = new ItemStack(PowerRegistry.EMPTY_CANISTER.get());
                    if (!player.getInventory().add(empty)) player.drop(empty, false);
                }
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.8f);
                player.displayClientMessage(Component.translatable("message.advancedwar.power.refuel",
                    litres(in), litres(n == null ? 0f : n.fuel()), litres(100f))
                    .withStyle(ChatFormatting.AQUA), true);
                if (level.getBlockEntity(pos) instanceof PowerNodeBlockEntity be) be.refresh(false);
            }
            return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl) {
            PowerGrid grid = PowerGrid.get(sl);
            PowerGrid.Node n = grid.node(pos);
            // A block the grid does not know is registered on click, so status always has a node
            // to read.
            if (n == null) n = grid.add(pos, kind);
            // Only diesel and creative units toggle on a sneak-click. Other kinds just show their
            // status.
            if (player.isShiftKeyDown() && (kind == PowerKind.DIESEL || kind == PowerKind.CREATIVE)) {
                grid.setOn(pos, !n.on());
                level.playSound(null, pos,
                    n.on() ? net.minecraft.sounds.SoundEvents.PISTON_EXTEND : net.minecraft.sounds.SoundEvents.PISTON_CONTRACT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 0.6f);
                if (level.getBlockEntity(pos) instanceof PowerNodeBlockEntity be) be.refresh(false);
            }
            player.displayClientMessage(status(grid, n), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * For diesel, "stopped" takes precedence over "empty", and time left appears only while
     * running with fuel.
     */
    public static MutableComponent status(PowerGrid grid, PowerGrid.Node n) {
        return switch (n.kind) {
            case SOLAR -> Component.translatable("message.advancedwar.power.solar",
                Power.kw(n.output()), Power.kw(n.kind.output * n.sun()), Power.kw(n.kind.output))
                .withStyle(ChatFormatting.AQUA);
            case DIESEL -> {
                String state = !n.on() ? "stopped" : n.fuel() <= 0 ? "empty" : "running";
                // Idle burn is 15% of full burn. For example, with an output of 40 and a load of
                // 0.5, burn = (0.15 + 0.425) × 40 × 0.25 = 5.75. Then 50 litres / 5.75 ≈ 8.7,
                // which hours shows as 8 h 42 min.
                float burn = (0.15f + 0.85f * n.load()) * n.kind.output * 0.25f;
                MutableComponent c = Component.translatable("message.advancedwar.power.diesel",
                    Component.translatable("message.advancedwar.power.state." + state),
                    Power.kw(n.output()), Power.kw(n.kind.output), litres(n.fuel()), litres(100f));
                if (n.on() && n.fuel() > 0) c.append(Component.translatable("message.advancedwar.power.time_left", hours(n.fuel() / burn)));
                yield c.withStyle(n.on() && n.fuel() > 0 ? ChatFormatting.AQUA : ChatFormatting.GOLD);
            }
            case BATTERY -> {
                // A charge of 216000 counts as 100%. For example, a charge of 108000 shows 50 and
                // "30.0", the latter being charge / 3600.
                MutableComponent c = Component.translatable("message.advancedwar.power.battery",
                    Math.round(100f * n.charge() / 216000f), String.format(Locale.ROOT, "%.1f", n.charge() / 3600f), Power.kw(60f));
                // A ±0.5 deadband hides tiny flows. Positive output means discharging and negative
                // means charging.
                if (n.output() > 0.5f) c.append(Component.translatable("message.advancedwar.power.discharging", Power.kw(n.output())));
                else if (n.output() < -0.5f) c.append(Component.translatable("message.advancedwar.power.charging", Power.kw(-n.output())));
                yield c.withStyle(ChatFormatting.AQUA);
            }
            case FE -> Component.translatable("message.advancedwar.power.fe",
                Power.kw(n.output()), (int) n.charge(), 20000).withStyle(ChatFormatting.AQUA);
            case CREATIVE -> Component.translatable("message.advancedwar.power.creative",
                Component.translatable("message.advancedwar.power.state." + (n.on() ? "running" : "stopped")))
                .append(net(grid, n)).withStyle(ChatFormatting.LIGHT_PURPLE);
            // Every kind not listed above shows only its net summary.
            default -> net(grid, n).withStyle(ChatFormatting.AQUA);
        };
    }

    /**
     * A node with no summary, or alone in a net with no consumers, reads as standing alone. The
     * stored percentage is added only when the net can store something, which avoids dividing by
     * zero.
     */
    private static MutableComponent net(PowerGrid grid, PowerGrid.Node n) {
        PowerGrid.Summary s = grid.summaryOf(n.net());
        if (s == null || (s.nodes() <= 1 && s.consumers() == 0))
            return Component.translatable("message.advancedwar.power.alone");
        MutableComponent c = Component.translatable("message.advancedwar.power.net",
            Power.kw(s.delivered()), Power.kw(s.capacity()), s.consumers(), s.unpowered());
        if (s.storable() > 0) c.append(Component.translatable("message.advancedwar.power.net_stored",
            Math.round(100f * s.stored() / s.storable())));
        if (s.generators() == 0) c.append(Component.translatable("message.advancedwar.power.no_source"));
        return c;
    }

    private static String litres(float l) { return String.format(Locale.ROOT, "%.0f", l); }

    private static Component hours(float h) {
        // Hours are converted to whole minutes, e.g. 1.5 gives 90, shown as 1 h 30 min. Anything
        // under an hour shows at least 1 minute.
        int min = Math.round(h * 60);
        return min >= 60 ? Component.translatable("message.advancedwar.power.hours", min / 60, min % 60)
                         : Component.translatable("message.advancedwar.power.minutes", Math.max(1, min));
    }
}
