/*
 * Block item whose tooltip shows the block's explosion resistance rounded to a whole number. When
 * enabled, it adds a second grey line from a translation key built from the block's registry path.
 */
package com.talvitia.advancedwar.defense.block;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** Befestigungs-Item mit Widerstand + optionaler Uebersetzungs-Beschreibung im Tooltip. */
public class FortItem extends BlockItem {

    /**
     * Fixed per item at construction; when false, only the resistance line is shown.
     */
    private final boolean describe;

    public FortItem(Block block, Item.Properties props, boolean describe) {
        super(block, props);
        this.describe = describe;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // Math.round on the float resistance rounds half up to an int, for example 6.5 becomes 7
        // and 1200.0 becomes 1200.
        lines.add(Component.translatable("tooltip.advancedwar.resistance", Math.round(getBlock().getExplosionResistance()))
                .withStyle(ChatFormatting.GRAY));
        // The key is "tooltip.advancedwar." plus the block id's path, so a block with id path x
        // reads tooltip.advancedwar.x.
        if (describe)
            lines.add(Component.translatable("tooltip.advancedwar."
                    + BuiltInRegistries.BLOCK.getKey(getBlock()).getPath())
                    .withStyle(ChatFormatting.DARK_GRAY));
    }
}
