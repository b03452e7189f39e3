/*
 * Strings wires between power nodes. The coil's durability stands for wire length, and the pending
 * first end is kept in the stack's custom data. Using the coil on a node either starts a line or
 * checks kinds, distance, duplicates and remaining wire before asking PowerGrid to link. A
 * successful link then makes the clicked node the next start. Sneaking on a node cuts all of its
 * links, and sneak-using in the air drops the pending end. The pending position is tagged with its
 * dimension, so it only counts in the world where it was set.
 */
package com.talvitia.advancedwar.power;

import com.talvitia.advancedwar.block.part.PartBlock;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.List;
import java.util.Locale;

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

public class WireCoilItem extends DroneItems.Described {
    /** 256 wire segments per reel; a line costs its block length, rounded up. */
    public static final int LENGTH = 256;

    public WireCoilItem(Item.Properties props) {
        // Remaining wire is max damage minus damage, so a new reel holds 256 blocks.
        super(props.durability(LENGTH), "wire_coil");
    }

    /** First end of the line being strung, if one is waiting and from this world. */
    @Nullable
    private static BlockPos start(ItemStack stack, Level level) {
        // A stack without custom data yields an empty tag, which has no "From" and so returns
        // null.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A start recorded in another dimension reads as no line waiting.
        if (!tag.contains("From") || !tag.getString("Dim").equals(level.dimension().location().toString())) {
            return null;
        }
        return BlockPos.of(tag.getLong("From"));
    }

    private static void setStart(ItemStack stack, Level level, @Nullable BlockPos pos) {
        if (pos == null) {
            // Clearing the component also removes the glint from isFoil.
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            CompoundTag tag = new CompoundTag();
            tag.putLong("From", pos.asLong());
            tag.putString("Dim", level.dimension().location().toString());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Checks and links use the position PartBlock.master returns for the clicked block, not
        // the clicked block itself.
        BlockPos pos = PartBlock.master(level, ctx.getClickedPos());
        Player player = ctx.getPlayer();

        // not a power node: only show a hint
        if (!(level.getBlockState(pos).getBlock() instanceof PowerBlock placed)) {
            if (player != null && !level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.advancedwar.wire.not_node")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // grid work happens on the server only
        if (!(level instanceof ServerLevel server) || player == null) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        ItemStack stack = ctx.getItemInHand();
        PowerGrid grid = PowerGrid.get(server);
        PowerGrid.Node node = grid.node(pos);
        // A PowerBlock the grid has no record of is added on first touch, using the block's kind.
        if (node == null) {
            // register the node with the grid if it isn't known yet
            node = grid.add(pos, placed.kind);
        }

        // Sneak-clicking cuts every link on this node and drops any pending start. The snap sound
        // plays only if at least one link was cut.
        if (player.isShiftKeyDown()) {
            int cut = grid.unlinkAll(server, pos);
            setStart(stack, level, null);
            say(player, Component.translatable("message.advancedwar.wire.cut", cut), ChatFormatting.YELLOW);
            if (cut > 0) {
                level.playSound(null, pos, PowerRegistry.SND_WIRE_SNAP.get(), SoundSource.BLOCKS, 0.8f, 1.3f);
            }
            return InteractionResult.SUCCESS;
        }

        BlockPos from = start(stack, level);
        // A pending start whose node has left the grid is treated as no start.
        PowerGrid.Node fromNode = from == null ? null : grid.node(from);

        // no line waiting, or the same post clicked twice: start one here
        if (fromNode == null || from.equals(pos)) {
            setStart(stack, level, pos);
            say(player, Component.translatable("message.advancedwar.wire.start",
                    Component.translatable("block.advancedwar." + node.kind.id)), ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }

        // A span of 0 means the two kinds cannot be joined; otherwise it is the longest allowed
        // line in blocks.
        int span = PowerKind.span(fromNode.kind, node.kind);
        if (span == 0) {
            say(player, Component.translatable("message.advancedwar.wire.voltage"), ChatFormatting.RED);
            return InteractionResult.SUCCESS;
        }
        // Length is the straight-line distance between the two nodes' attach points.
        double length = Math.sqrt(fromNode.attachPoint().distanceToSqr(node.attachPoint()));
        if (length > span) {
            say(player, Component.translatable("message.advancedwar.wire.too_far",
                    Math.round(length), span), ChatFormatting.RED);
            return InteractionResult.SUCCESS;
        }
        // When the link already exists, the start still moves here, so stringing can go on from
        // this node at no cost.
        if (fromNode.links().contains(pos)) {
            setStart(stack, level, pos);
            say(player, Component.translatable("message.advancedwar.wire.exists"), ChatFormatting.YELLOW);
            return InteractionResult.SUCCESS;
        }

        // Example: a 12.3-block line costs 13 segments. A reel at 250 damage has 6 left, so it is
        // refused.
        int cost = (int) Math.ceil(length);
        boolean creative = player.getAbilities().instabuild;
        if (!creative && stack.getMaxDamage() - stack.getDamageValue() < cost) {
            say(player, Component.translatable("message.advancedwar.wire.short", cost,
                    stack.getMaxDamage() - stack.getDamageValue()), ChatFormatting.RED);
            return InteractionResult.SUCCESS;
        }

        // Making the clicked node the new start lets a chain of poles be strung by clicking each
        // in turn.
        grid.link(server, from, pos);
        setStart(stack, level, pos);
        if (!creative) {
            // hurtAndBreak breaks the reel once its damage reaches the maximum, so a cost equal to
            // the wire left uses it up.
            stack.hurtAndBreak(cost, player, LivingEntity.getSlotForHand(ctx.getHand()));
        }
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1f, 0.8f);
        say(player, Component.translatable("message.advancedwar.wire.linked",
                String.format(Locale.ROOT, "%.0f", length),
                Component.translatable(fromNode.kind.hv && node.kind.hv
                        ? "message.advancedwar.wire.hv" : "message.advancedwar.wire.lv")), ChatFormatting.GREEN);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only a sneaking use with a pending start for this world is consumed. Any other use
        // passes.
        if (player.isShiftKeyDown() && start(stack, level) != null) {
            setStart(stack, level, null);
            if (!level.isClientSide) {
                say(player, Component.translatable("message.advancedwar.wire.dropped"), ChatFormatting.GRAY);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return InteractionResultHolder.pass(stack);
    }

    private static void say(Player player, Component message, ChatFormatting style) {
        player.displayClientMessage(message.copy().withStyle(style), true);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows whenever the stack carries custom data, which setStart writes while a
        // line is pending.
        return stack.has(DataComponents.CUSTOM_DATA);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, lines, flag);
        // Shows how many blocks of wire remain on the reel.
        lines.add(Component.translatable("tooltip.advancedwar.wire_coil.left",
                stack.getMaxDamage() - stack.getDamageValue()).withStyle(ChatFormatting.DARK_AQUA));
    }
}
