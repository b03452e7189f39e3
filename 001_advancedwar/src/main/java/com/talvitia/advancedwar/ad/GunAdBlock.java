/*
 * Places a gun air-defense unit whose block entity holds its rounds, missiles, mode and owner, and
 * routes player actions into that entity. Ammo boxes matching the kind load roundsPerBox rounds
 * each. Pantsir missiles load only into kinds with a missile capacity, and creative players load
 * without losing items. Using the block empty-handed cycles the mode, or with sneak claims an
 * unowned unit. When the block is replaced by another block, whole boxes of stored rounds and all
 * stored missiles drop before the entity goes away.
 */
package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
 * A placed gun air-defense unit. A low gun emplacement (10px) whose block
 * entity ({@link GunAdBlockEntity}) stores rounds and missiles itself —
 * right-click it with ammo or a missile and it loads. Stored ammo and missiles
 * spill back out when the unit is broken.
 *
 * <ul>
 *   <li>right-click with ammo / missile: load (the item is consumed)</li>
 *   <li>right-click: cycle mode</li>
 *   <li>sneak-right-click: claim the unit if it has no owner</li>
 * </ul>
 * Every interaction reports the unit's status.
 */
public class GunAdBlock extends BaseEntityBlock {
    /**
     * The codec passes PANTSIR as the kind for every block it builds.
     */
    public static final MapCodec<GunAdBlock> CODEC =
            simpleCodec(props -> new GunAdBlock(props, GunAdKind.PANTSIR));

    /**
     * Full 16x16 footprint but only 10 of 16 pixels tall, since Block.box works in pixel units.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 10, 16);

    public final GunAdKind kind;

    public GunAdBlock(BlockBehaviour.Properties props, GunAdKind kind) {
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
        // Drawn by the block-entity renderer only; no static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    public Item ammoItem() {
        // PANTSIR takes AMMO_30; every other kind takes AMMO_35.
        return kind == GunAdKind.PANTSIR ? AdRegistry.AMMO_30.get() : AdRegistry.AMMO_35.get();
    }

    // --- owner -----------------------------------------------------------
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // Runs only on the server and only for a player placer; any other placer leaves the unit
        // unowned.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GunAdBlockEntity be) {
            be.setOwner(player);
        }
    }

    // --- interaction -----------------------------------------------------
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof GunAdBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        boolean rounds = stack.is(ammoItem());
        // Missiles count only for kinds with missileCap above zero and only for PANTSIR-type
        // missile items.
        boolean missile = kind.missileCap > 0 && stack.getItem() instanceof MissileItem mi
                && mi.type == MissileTypes.PANTSIR;
        if (!rounds && !missile) {
            // Any other item falls through, so the empty-hand action (mode cycle or claim) can
            // run.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client changes nothing and only reports success; the server does the loading.
        if (!level.isClientSide) {
            boolean creative = player.getAbilities().instabuild;
            int used = 0;
            if (rounds) {
                // Each held box is offered in turn; creative players offer 64 boxes without
                // holding them.
                int items = creative ? 64 : stack.getCount();
                for (; used < items; used++) {
                    // Stops at the first box for which addRounds returns zero or less, so used
                    // counts only the boxes before it; e.g. if the fourth call returns 0, used is
                    // 3 and a 10-box stack keeps 7.
                    if (be.addRounds(kind.roundsPerBox) <= 0) {
                        break;
                    }
                }
            } else {
                // The return value becomes used, the count shrunk from the stack; creative offers
                // a full missileCap.
                used = be.addMissiles(creative ? kind.missileCap : stack.getCount());
            }
            // Nothing was taken, so the player gets a warning, the interaction fails and the stack
            // stays untouched.
            if (used == 0) {
                player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                        .withStyle(ChatFormatting.YELLOW), true);
                return ItemInteractionResult.FAIL;
            }
            if (!creative) {
                stack.shrink(used);
            }
            be.status(player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GunAdBlockEntity be) {
            // Sneaking claims only an unowned unit; on an owned one it just shows the status.
            if (player.isShiftKeyDown()) {
                if (be.owner() == null) {
                    be.setOwner(player);
                }
            } else {
                be.cycleMode();
            }
            be.status(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Spills only when the block changes to another block, not on a state change of the same
        // block, and does so before super.onRemove drops the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GunAdBlockEntity be) {
            // Spill stored rounds back as full ammo boxes.
            int boxes = be.ammo() / kind.roundsPerBox;
            while (boxes > 0) {
                // Boxes leave in stacks of at most 64, e.g. 150 boxes drop as 64, 64 and 22.
                int count = Math.min(boxes, 64);
                popResource(level, pos, new ItemStack(ammoItem(), count));
                boxes -= count;
            }
            // Stored missiles spill back as missile items.
            if (be.missiles() > 0) {
                popResource(level, pos, new ItemStack(
                        ModRegistry.missileItem(MissileTypes.PANTSIR),
                        be.missiles()));
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    // --- block entity ----------------------------------------------------
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GunAdBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when type matches GUN_AD_BE; the side picks
        // clientTick or serverTick.
        return createTickerHelper(type, AdRegistry.GUN_AD_BE.get(), level.isClientSide
                ? (l, p, s, be) -> GunAdBlockEntity.clientTick(l, p, s, (GunAdBlockEntity) be)
                : (l, p, s, be) -> GunAdBlockEntity.serverTick(l, p, s, (GunAdBlockEntity) be));
    }

    // --- tooltip ---------------------------------------------------------
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines,
            TooltipFlag flag) {
        // Both tooltip keys are built from kind.id, so each kind needs its own translation
        // entries.
        lines.add(Component.translatable("tooltip.advancedwar." + kind.id)
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.advancedwar." + kind.id + ".specs")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
