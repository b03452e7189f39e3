/*
 * Turns an item stack into a remote that holds a list of linked launcher positions in the PADS
 * data component. Shift-using it on a block whose entity implements RemoteLaunchable toggles that
 * block's link on the server. A plain use opens the remote screen on the client. The list is read
 * through pads and written through setPads, and it drives both the glint and the tooltip count.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.block.part.PartBlock;
import com.talvitia.advancedwar.client.ClientHooksProxy;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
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
import net.minecraft.world.level.Level;

/**
 * Linked remote control. Stores up to {@value #MAX_PADS} {@link GlobalPos}es. Right-click opens the
 * remote screen; Shift-right-click a remote-launchable block to link or unlink it.
 */
public class RemoteItem extends Item {
    /**
     * Checked only when adding, so a full remote can still unlink.
     */
    public static final int MAX_PADS = 16;

    public RemoteItem(Properties props) {
        super(props);
    }

    public static List<GlobalPos> pads(ItemStack stack) {
        // An unset component reads as an empty list, so a fresh remote counts as having no links.
        return stack.getOrDefault(ModRegistry.PADS.get(), List.of());
    }

    public static void setPads(ItemStack stack, List<GlobalPos> pads) {
        // An empty list removes the component rather than storing it, so an unlinked remote has no
        // glint. Otherwise an unmodifiable copy is stored, so later edits to the caller's list do
        // not reach the stack.
        if (pads.isEmpty()) {
            stack.remove(ModRegistry.PADS.get());
        } else {
            stack.set(ModRegistry.PADS.get(), List.copyOf(pads));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        // Links are keyed on the position PartBlock.master returns for the clicked block, and the
        // block entity check below uses that same position.
        BlockPos pos = PartBlock.master(level, ctx.getClickedPos());
        // Shift-click on a remote-launchable block toggles its link; the server updates the stored list.
        if (player != null && player.isShiftKeyDown()
                && level.getBlockEntity(pos) instanceof RemoteLaunchable) {
            // Only the server edits the stack and sends messages; the client returns success
            // without touching it.
            if (!level.isClientSide) {
                ItemStack stack = ctx.getItemInHand();
                GlobalPos gp = GlobalPos.of(level.dimension(), pos.immutable());
                List<GlobalPos> list = new ArrayList<>(pads(stack));
                BlockPos p = gp.pos();
                // Removing first makes the click a toggle: an already linked position is dropped
                // even when the list is full. GlobalPos equality compares dimension and position,
                // so the same coordinates in another dimension count as a separate link.
                if (list.remove(gp)) {
                    player.displayClientMessage(Component.translatable("message.advancedwar.remote_unbound",
                            p.getX(), p.getY(), p.getZ(), list.size(), MAX_PADS).withStyle(ChatFormatting.YELLOW), true);
                } else {
                    // With 16 links a 17th add fails here and returns before setPads, leaving the
                    // stack unchanged.
                    if (list.size() >= MAX_PADS) {
                        player.displayClientMessage(Component.translatable("message.advancedwar.remote_full", MAX_PADS)
                                .withStyle(ChatFormatting.RED), true);
                        return InteractionResult.FAIL;
                    }
                    list.add(gp);
                    player.displayClientMessage(Component.translatable("message.advancedwar.remote_bound",
                            p.getX(), p.getY(), p.getZ(), list.size(), MAX_PADS).withStyle(ChatFormatting.GREEN), true);
                }
                setPads(stack, list);
                // A null player sends the sound to every nearby player, the user included.
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.8f, 1.6f);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen is opened only on the client; the server just reports the use.
        if (level.isClientSide) ClientHooksProxy.openRemote(hand);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return !pads(stack).isEmpty();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.advancedwar.remote_pads", pads(stack).size(), MAX_PADS)
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.advancedwar.remote_help").withStyle(ChatFormatting.DARK_GRAY));
    }
}
