/*
 * Supplies item classes that add one gray translated tooltip line, and the FPV drone item built on
 * them. Described and DescribedBlock each keep a key and pass it to describe every time a tooltip
 * is built. Fpv picks its key from its warhead and fiber flag. On use, Fpv asks
 * FpvDroneEntity.spawn for a drone, adds it to the server level and spends one item.
 */
package com.talvitia.advancedwar.defense.drone;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Items that carry a description line, and the FPV drone launchers. */
public final class DroneItems {
    /**
     * The private constructor keeps outside code from instantiating this holder of nested types
     * and the shared helper.
     */
    private DroneItems() {}

    /** The description line under the name: {@code tooltip.advancedwar.<key>}. */
    static void describe(String key, List<Component> tip) {
        // Key "fpv_drone_frag" becomes the lookup tooltip.advancedwar.fpv_drone_frag, rendered
        // gray and appended after any lines the list already holds.
        tip.add(Component.translatable("tooltip.advancedwar." + key).withStyle(ChatFormatting.GRAY));
    }

    /** A plain item with a description line. */
    public static class Described extends Item {
        private final String key;

        public Described(Item.Properties props, String key) {
            super(props);
            this.key = key;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            // The tooltip flag is not consulted, so the line appears with and without advanced
            // tooltips.
            describe(key, tip);
        }
    }

    /** A block item with a description line. */
    public static class DescribedBlock extends BlockItem {
        private final String key;

        public DescribedBlock(Block block, Item.Properties props, String key) {
            super(block, props);
            this.key = key;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            describe(key, tip);
        }
    }

    /** An FPV drone: use puts it in the air in front of the pilot, who flies it from then on. */
    public static class Fpv extends Described {
        private final int warhead;
        private final boolean fiber;

        public Fpv(Item.Properties props, int warhead) {
            this(props, warhead, false);
        }

        public Fpv(Item.Properties props, int warhead, boolean fiber) {
            // Fiber wins over the warhead: fiber=true gives fpv_drone_fiber whatever the warhead,
            // otherwise FRAG gives fpv_drone_frag and every other warhead value falls to
            // fpv_drone_heat.
            super(props, fiber ? "fpv_drone_fiber" : warhead == FpvDroneEntity.FRAG ? "fpv_drone_frag" : "fpv_drone_heat");
            this.warhead = warhead;
            this.fiber = fiber;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Spawning happens on the server only and needs a ServerPlayer as pilot; the client
            // just reports success so the hand swings.
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                level.addFreshEntity(FpvDroneEntity.spawn((ServerLevel) level, sp, warhead, fiber));
                stack.consume(1, player);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }
}
