/*
 * Implements a durability-limited wire coil that links comms blocks in a CommsGrid by clicking
 * them in pairs. The first click stores the block's position and dimension in the stack's custom
 * data. A later click on another block within 64 blocks links the two, spends coil, and moves the
 * stored start to the new block so cables can be chained. Shift-clicking a block cuts all its
 * links, and shift-using in the air forgets the start. The remaining durability is the length of
 * coil left.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.block.part.PartBlock;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The field wire coil. Right-click a comms block to mark it, right-click another to run the cable
 * between them; shift-right-click a comms block cuts all its cables. 64-block reach, 500-block coil.
 */
public class FieldCableItem extends DroneItems.Described {

    /**
     * Coil length in blocks, used as the stack's durability.
     */
    public static final int LENGTH = 500;

    public FieldCableItem(Item.Properties props) {
        super(props.durability(LENGTH), "field_cable");
    }

    /** Marked block position stashed on the stack, if it belongs to this dimension. */
    @Nullable
    private static BlockPos start(ItemStack stack, Level level) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        // A start stored in another dimension counts as no start, so a coil carried between
        // dimensions begins afresh.
        if (!t.contains("From") || !t.getString("Dim").equals(level.dimension().location().toString())) return null;
        return BlockPos.of(t.getLong("From"));
    }

    private static void setStart(ItemStack stack, Level level, @Nullable BlockPos pos) {
        if (pos == null) {
            // Removing the whole component also ends the foil shimmer.
            stack.remove(DataComponents.CUSTOM_DATA);
            return;
        }
        CompoundTag t = new CompoundTag();
        t.putLong("From", pos.asLong());
        t.putString("Dim", level.dimension().location().toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // A click on any part is resolved through PartBlock.master before the type check.
        BlockPos pos = PartBlock.master(level, ctx.getClickedPos());
        Player p = ctx.getPlayer();
        if (!(level.getBlockState(pos).getBlock() instanceof CommsBlock block)) {
            if (p != null && !level.isClientSide)
                say(p, Component.translatable("message.advancedwar.cable.not_node"), ChatFormatting.GRAY);
            // Clicks on non-comms blocks still report success, with the message sent only on the
            // server side.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Everything below runs only on the server with a player present; the client just reports
        // success.
        if (!(level instanceof ServerLevel sl) || p == null) return InteractionResult.sidedSuccess(level.isClientSide);
        ItemStack stack = ctx.getItemInHand();
        CommsGrid grid = CommsGrid.get(sl);
        // A clicked comms block is added to the grid if it is missing, so it can serve as a start
        // or an end.
        if (grid.node(pos) == null) grid.add(pos, block.kind);

        if (p.isShiftKeyDown()) {
            // k is the number of cables unlinkAll reports cut, and the stored start is cleared as
            // well.
            int k = grid.unlinkAll(sl, pos);
            setStart(stack, level, null);
            say(p, Component.translatable("message.advancedwar.cable.cut", k), ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        BlockPos from = start(stack, level);
        CommsGrid.Node a = from == null ? null : grid.node(from);
        // A new start is set when none is stored, when the stored block is no longer in the grid,
        // or when the same block is clicked again.
        if (a == null || from.equals(pos)) {
            setStart(stack, level, pos);
            say(p, Component.translatable("message.advancedwar.cable.start",
                    Component.translatable("block.advancedwar." + block.kind.id)), ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }
        // Straight-line distance between the block positions: (0,0,0) to (15,0,20) gives 25.
        double len = Math.sqrt(from.distSqr(pos));
        if (len > 64) {
            say(p, Component.translatable("message.advancedwar.wire.too_far",
                    (long) Math.round(len), 64), ChatFormatting.RED);
            return InteractionResult.SUCCESS;
        }
        // For example, 25 blocks needs ceil(27.5) = 28 coil, and the 64-block maximum needs
        // ceil(70.4) = 71.
        int need = (int) Math.ceil(len * 1.1); // 10% slack
        boolean creative = p.getAbilities().instabuild;
        // Creative players skip both the coil check and the wear.
        if (!creative && stack.getMaxDamage() - stack.getDamageValue() < need) {
            say(p, Component.translatable("message.advancedwar.wire.short", need,
                    stack.getMaxDamage() - stack.getDamageValue()), ChatFormatting.RED);
            return InteractionResult.SUCCESS;
        }
        // If link refuses, the start still moves to the clicked block and the "exists" message is
        // shown.
        if (!grid.link(sl, from, pos)) {
            setStart(stack, level, pos);
            say(p, Component.translatable("message.advancedwar.wire.exists"), ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }
        // Moving the start to the just-linked block lets the next click continue the run from
        // here.
        setStart(stack, level, pos);
        // hurtAndBreak spends need durability and may break the coil. A full 500 covers seven
        // 64-block runs at 71 each.
        if (!creative) stack.hurtAndBreak(need, p, LivingEntity.getSlotForHand(ctx.getHand()));
        level.playSound(null, pos, SoundEvents.WOOL_PLACE,
                SoundSource.BLOCKS, 1f, 0.7f);
        say(p, Component.translatable("message.advancedwar.cable.linked", (long) Math.round(len)), ChatFormatting.GREEN);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        // Shift-using without a block target acts only when a start is stored; otherwise the use
        // passes.
        if (p.isShiftKeyDown() && start(stack, level) != null) {
            setStart(stack, level, null);
            if (!level.isClientSide) say(p, Component.translatable("message.advancedwar.wire.dropped"), ChatFormatting.GRAY);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return InteractionResultHolder.pass(stack);
    }

    private static void say(Player p, Component c, ChatFormatting style) {
        p.displayClientMessage(c.copy().withStyle(style), true);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_DATA); // shimmers while a start is marked
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, lines, flag);
        // Remaining coil is maximum damage minus current damage, that is, blocks of cable left.
        lines.add(Component.translatable("tooltip.advancedwar.wire_coil.left",
                stack.getMaxDamage() - stack.getDamageValue()).withStyle(ChatFormatting.DARK_AQUA));
    }
}
