/*
 * Stores a designated target in an item stack's data components: a block point under TARGET and,
 * for area marks, a rectangle under TARGET_AREA. Unshifted clicks on a block within reach are
 * handled by useOn; Shift-clicks and clicks beyond reach go to use, which ray-casts up to RANGE
 * blocks and hands off to mark or corner. The stack itself carries the area-marking state: TARGET
 * present without TARGET_AREA means the next Shift-click closes a rectangle. Chat feedback and
 * sounds run only on the server side.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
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
 * Target designator with two modes:
 *
 *  • **Point mark** (default): right-click a block to set a single target point.
 *  • **Area mark**: **Shift**+right-click sets the first CORNER of a rectangle,
 *    then Shift+right-click again marks the opposite corner. The area is stored
 *    in the stack along with its centre as the target point. Shift+right-click
 *    empty space clears the active target/area.
 *
 * The target point is stored in {@link ModRegistry#TARGET}, the rectangle in
 * {@link ModRegistry#TARGET_AREA}.
 */
public class DesignatorItem extends Item {
    /**
     * Maximum ray length in blocks for use, well beyond normal reach, so far targets can be
     * marked.
     */
    public static final int RANGE = 1024;

    public DesignatorItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        // OUTLINE shapes and Fluid.ANY let the ray stop on blocks without collision, such as tall
        // grass, and on fluid surfaces, so those can be marked too.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.ANY, player));
        // A MISS means nothing was hit within RANGE; only Shift turns that into a clear, otherwise
        // the use fails.
        if (hit.getType() == HitResult.Type.MISS) {
            // Shift+right-click in empty space = clear target + area.
            if (player.isShiftKeyDown()) {
                stack.remove(ModRegistry.TARGET.get());
                stack.remove(ModRegistry.TARGET_AREA.get());
                // The stack edits above run on both sides, but the message is sent only from the
                // server.
                if (!level.isClientSide)
                    player.displayClientMessage(Component.translatable("message.advancedwar.target_cleared"), true);
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }
            if (!level.isClientSide)
                player.displayClientMessage(Component.translatable("message.advancedwar.no_target")
                        .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }
        // Shift leads to area marking; a plain click replaces any target with a single point.
        if (player.isShiftKeyDown()) corner(level, player, stack, hit.getBlockPos());
        else mark(level, player, stack, hit.getBlockPos());
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // A null player or a held Shift returns PASS, so use can run its long ray and the corner
        // logic instead.
        if (ctx.getPlayer() != null && !ctx.getPlayer().isShiftKeyDown()) {
            mark(ctx.getLevel(), ctx.getPlayer(), ctx.getItemInHand(), ctx.getClickedPos());
            return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /** Shift+click: either set the first corner or close the rectangle. */
    private static void corner(Level level, Player player, ItemStack stack, BlockPos pos) {
        // Any existing point target, including one set by a plain click, serves as the first
        // corner.
        BlockPos first = stack.get(ModRegistry.TARGET.get());
        // A complete area means TARGET already holds a centre, not a corner, so a new rectangle
        // starts instead of closing on it.
        if (first == null || stack.has(ModRegistry.TARGET_AREA.get())) {
            // No open corner yet (or an area is already complete): start a new area here.
            mark(level, player, stack, pos);
            if (!level.isClientSide)
                player.displayClientMessage(Component.translatable("message.advancedwar.area_corner",
                        pos.getX(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
            return;
        }
        TargetArea a = TargetArea.of(first.getX(), first.getZ(), pos.getX(), pos.getZ());
        // Integer division averages the two corner heights with truncation, e.g. Y 64 and 71 give
        // 67.
        BlockPos c = a.center(level, (first.getY() + pos.getY()) / 2);
        stack.set(ModRegistry.TARGET.get(), c);
        stack.set(ModRegistry.TARGET_AREA.get(), a);
        if (!level.isClientSide) {
            // Whole-block distance: the squared distance is rooted and truncated, e.g. 50 becomes
            // 7.
            int dist = (int) Math.sqrt(player.blockPosition().distSqr(c));
            player.displayClientMessage(Component.translatable("message.advancedwar.area_set",
                    a.width(), a.depth(), c.getX(), c.getZ(), dist).withStyle(ChatFormatting.GREEN), true);
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.8f, 1.4f);
        }
    }

    private static void mark(Level level, Player player, ItemStack stack, BlockPos pos) {
        // Dropping the area while keeping TARGET leaves exactly the open-corner state that corner
        // looks for.
        stack.remove(ModRegistry.TARGET_AREA.get());
        // immutable() stores a fixed position even when the caller passes a mutable one.
        stack.set(ModRegistry.TARGET.get(), pos.immutable());
        if (!level.isClientSide) {
            int dist = (int) Math.sqrt(player.blockPosition().distSqr(pos));
            player.displayClientMessage(Component.translatable("message.advancedwar.target_set",
                    pos.getX(), pos.getY(), pos.getZ(), dist).withStyle(ChatFormatting.GREEN), true);
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.8f, 1.8f);
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glint shows whenever a target point exists, including an open first corner.
        return stack.has(ModRegistry.TARGET.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        BlockPos t = stack.get(ModRegistry.TARGET.get());
        TargetArea a = stack.get(ModRegistry.TARGET_AREA.get());
        // Both are present only after a rectangle is closed, and t is then its centre; an open
        // corner shows as a plain target.
        if (a != null && t != null) {
            lines.add(Component.translatable("tooltip.advancedwar.area", a.width(), a.depth(),
                    t.getX(), t.getZ()).withStyle(ChatFormatting.GREEN));
        } else if (t != null) {
            lines.add(Component.translatable("tooltip.advancedwar.target", t.getX(), t.getY(), t.getZ())
                    .withStyle(ChatFormatting.GREEN));
        } else {
            lines.add(Component.translatable("tooltip.advancedwar.no_target").withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.translatable("tooltip.advancedwar.designator_help").withStyle(ChatFormatting.DARK_GRAY));
    }
}
