/*
 * Target designator item that stores one block position on its stack in the TARGET data component.
 * use casts a ray from the player's eye up to RANGE blocks along the look direction, while useOn
 * takes the clicked block directly. Both paths go through mark, which writes the position and, on
 * the server only, reports the coordinates and rounded distance and plays a sound. Sneaking clears
 * the target in use, and useOn passes while sneaking so the clear happens there. The glint and
 * tooltip reflect whether a target is stored.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Target designator. Right-click a block (or aim at one within range) to set the strike target;
 * sneak-use clears it.
 *
 * <p>The target is stored on the item as {@link ModRegistry#TARGET}.</p>
 */
public class DesignatorItem extends Item {

    /**
     * Length in blocks of the aiming ray in use.
     */
    public static final int RANGE = 1024;

    public DesignatorItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            // The component is removed on both sides so the client's copy of the stack updates
            // immediately. The message is sent from the server only, so it appears once.
            stack.remove(ModRegistry.TARGET.get());
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.advancedwar.target_cleared"), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        // OUTLINE stops the ray at a block's outline shape, and Fluid.ANY also stops it at any
        // fluid, so a water or lava surface can be marked.
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));

        // A miss means no block or fluid lies within RANGE blocks of the eye.
        if (hit.getType() == HitResult.Type.MISS) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.advancedwar.no_target").withStyle(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        mark(level, player, stack, hit.getBlockPos());
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Passing without a player or while sneaking lets use run instead, which clears the target
        // when sneaking.
        if (ctx.getPlayer() == null || ctx.getPlayer().isShiftKeyDown()) return InteractionResult.PASS;
        mark(ctx.getLevel(), ctx.getPlayer(), ctx.getItemInHand(), ctx.getClickedPos());
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
    }

    private static void mark(Level level, Player player, ItemStack stack, BlockPos pos) {
        // An immutable copy keeps the stored target from changing if the caller later mutates a
        // mutable position.
        stack.set(ModRegistry.TARGET.get(), pos.immutable());
        if (!level.isClientSide) {
            // The distance is truncated to whole blocks from the player's block position. An
            // offset of (3, 0, 4) shows 5, and (1, 1, 1) gives 1.73, shown as 1.
            int dist = (int) Math.sqrt(player.blockPosition().distSqr(pos));
            player.displayClientMessage(Component.translatable("message.advancedwar.target_set",
                    pos.getX(), pos.getY(), pos.getZ(), dist).withStyle(ChatFormatting.GREEN), true);
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.8f, 1.8f);
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) { return stack.has(ModRegistry.TARGET.get()); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // Shows the stored coordinates in green, or a gray no-target line, followed by the usage
        // hint.
        var t = stack.get(ModRegistry.TARGET.get());
        if (t != null) {
            lines.add(Component.translatable("tooltip.advancedwar.target", t.getX(), t.getY(), t.getZ())
                    .withStyle(ChatFormatting.GREEN));
        } else {
            lines.add(Component.translatable("tooltip.advancedwar.no_target").withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.translatable("tooltip.advancedwar.designator_help").withStyle(ChatFormatting.DARK_GRAY));
    }
}
