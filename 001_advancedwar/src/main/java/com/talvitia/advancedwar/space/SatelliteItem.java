/*
 * Stores a satellite kind on an item and extends the parent's tooltip: after the parent's lines it
 * adds one orbit line picked by whether the kind is high, then a fixed how-to line.
 */
package com.talvitia.advancedwar.space;

import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A satellite awaiting launch; the tooltip tells its orbit. */
public class SatelliteItem extends DroneItems.Described {

    public final SatKind kind;

    public SatelliteItem(Item.Properties props, SatKind kind) {
        // The name given to the parent is built from the kind id, so RADAR yields
        // "satellite_radar".
        super(props, "satellite_" + kind.id);
        this.kind = kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, lines, flag);
        // COMMS and WARNING are high, so they get the high-orbit line; OPTICAL and RADAR get the
        // low-orbit one.
        lines.add(Component.translatable(kind.high
                ? "tooltip.advancedwar.satellite.high" : "tooltip.advancedwar.satellite.low")
                .withStyle(ChatFormatting.DARK_AQUA));
        lines.add(Component.translatable("tooltip.advancedwar.satellite.howto").withStyle(ChatFormatting.DARK_GRAY));
    }
}
