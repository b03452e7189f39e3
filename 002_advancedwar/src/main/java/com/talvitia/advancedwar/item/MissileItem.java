/*
 * Wraps one MissileType in an inventory item, taking its display name from the type's translation
 * key and building its tooltip from the type's fields. The tooltip lists country, category and
 * size, then either ends with a space-payload note or goes on to range, warhead, MIRV and
 * submunition counts, and closes with one hint naming where the missile is fired from.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.aviation.HeliKind;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class MissileItem extends Item {
    /**
     * Set once in the constructor; every stack of this item shares it.
     */
    public final MissileType type;

    public MissileItem(Properties props, MissileType type) {
        super(props);
        this.type = type;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name ignores the stack and comes only from the type.
        return Component.translatable(type.translationKey());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.advancedwar.country." + type.country.key)
                .withStyle(ChatFormatting.GRAY));
        // Locale.ROOT keeps the lower-cased enum name independent of the default locale, so the
        // key matches on every system.
        lines.add(Component.translatable("tooltip.advancedwar.category." + type.category.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.AQUA));
        // Sizes print with two decimals, e.g. 1.5 becomes 1.50.
        lines.add(Component.translatable("tooltip.advancedwar.size", fmt(type.length), fmt(type.diameter))
                .withStyle(ChatFormatting.GRAY));
        // Space payloads skip range, warhead and launch hints and end the tooltip here.
        if (type.isSpace()) {
            lines.add(Component.translatable("tooltip.advancedwar.space_payload").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("tooltip.advancedwar.use_pad_space").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        lines.add(Component.translatable("tooltip.advancedwar.range", type.range).withStyle(ChatFormatting.GRAY));
        Component wh = Component.translatable("tooltip.advancedwar.warhead."
                + type.warhead.name().toLowerCase(Locale.ROOT));
        // Nuclear warheads are shown in red, all others in gray.
        lines.add(Component.translatable("tooltip.advancedwar.warhead", wh)
                .withStyle(type.isNuclear() ? ChatFormatting.RED : ChatFormatting.GRAY));
        // A count of 1 is a single warhead, so only multiple warheads get a line.
        if (type.mirv > 1) {
            lines.add(Component.translatable("tooltip.advancedwar.mirv", type.mirv)
                    .withStyle(ChatFormatting.RED));
        }
        if (type.submunitions > 0) {
            lines.add(Component.translatable("tooltip.advancedwar.submunitions", type.submunitions)
                    .withStyle(ChatFormatting.RED));
        }
        // The first matching branch picks the single launch hint, so order settles overlaps, e.g.
        // a pad-launched interceptor shows use_pad, not use_sam.
        if (type.isPadLaunched()) {
            lines.add(Component.translatable("tooltip.advancedwar.use_pad").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.category == MissileType.Category.INTERCEPTOR) {
            lines.add(Component.translatable("tooltip.advancedwar.use_sam").withStyle(ChatFormatting.DARK_GRAY));
        } else if (HeliKind.isHeliWeapon(type) && type != MissileTypes.HELLFIRE) {
            lines.add(Component.translatable("tooltip.advancedwar.use_heli").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.isRocket()) {
            lines.add(Component.translatable("tooltip.advancedwar.use_mlrs").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.guidance == MissileType.Guidance.TORPEDO) {
            lines.add(Component.translatable("tooltip.advancedwar.use_tube").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.guidance == MissileType.Guidance.LASER) {
            lines.add(Component.translatable("tooltip.advancedwar.use_uav").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.isBomb()) {
            lines.add(Component.translatable("tooltip.advancedwar.use_aircraft").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.translatable("tooltip.advancedwar.use_launcher").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Locale.ROOT fixes the decimal separator as a dot.
     */
    private static String fmt(float f) { return String.format(Locale.ROOT, "%.2f", f); }
}
