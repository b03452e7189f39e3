/*
 * Presents a MissileType as an inventory item. The display name and the hover tooltip are both
 * built from the type's data, so one class serves every missile type. The tooltip adds country,
 * category and size lines. It then gives either a space-payload note or the range, warhead and
 * multi-warhead lines. It ends with a hint naming the launcher that fires the type.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.missile.MissileType;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A missile item whose tooltip lists the type's stats (country, category, size, range, warhead)
 * and how it is launched.
 */
public class MissileItem extends Item {
    public final MissileType type;

    public MissileItem(Properties props, MissileType type) {
        super(props);
        this.type = type;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Uses the type's key, missile.advancedwar.<id>, instead of the item's registry name.
        return Component.translatable(type.translationKey());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.advancedwar.country." + type.country.key).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.advancedwar.category." + type.category.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable("tooltip.advancedwar.size", fmt(type.length), fmt(type.diameter)).withStyle(ChatFormatting.GRAY));
        // Space payloads stop after the size line: they show no range or warhead and always get
        // the space-pad hint.
        if (type.isSpace()) {
            lines.add(Component.translatable("tooltip.advancedwar.space_payload").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("tooltip.advancedwar.use_pad_space").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        lines.add(Component.translatable("tooltip.advancedwar.range", type.range).withStyle(ChatFormatting.GRAY));
        Component wh = Component.translatable("tooltip.advancedwar.warhead." + type.warhead.name().toLowerCase(Locale.ROOT));
        // Red for both NUCLEAR and TSUNAMI warheads, since isNuclear covers both.
        lines.add(Component.translatable("tooltip.advancedwar.warhead", wh).withStyle(type.isNuclear() ? ChatFormatting.RED : ChatFormatting.GRAY));
        // A mirv of 1 means a single warhead, so this line appears only from 2 upward.
        if (type.mirv > 1) lines.add(Component.translatable("tooltip.advancedwar.mirv", type.mirv).withStyle(ChatFormatting.RED));
        if (type.submunitions > 0) lines.add(Component.translatable("tooltip.advancedwar.submunitions", type.submunitions).withStyle(ChatFormatting.RED));
        // Order matters: isPadLaunched already excludes interceptors, rockets, torpedoes, bombs
        // and handheld types. The later branches therefore only see those, and the final else is
        // reached only by MANPADS and ATGM.
        if (type.isPadLaunched()) {
            lines.add(Component.translatable("tooltip.advancedwar.use_pad").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.category == MissileType.Category.INTERCEPTOR) {
            lines.add(Component.translatable("tooltip.advancedwar.use_sam").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.isRocket()) {
            lines.add(Component.translatable("tooltip.advancedwar.use_mlrs").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.guidance == MissileType.Guidance.TORPEDO) {
            lines.add(Component.translatable("tooltip.advancedwar.use_tube").withStyle(ChatFormatting.DARK_GRAY));
        } else if (type.isBomb()) {
            lines.add(Component.translatable("tooltip.advancedwar.use_aircraft").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.translatable("tooltip.advancedwar.use_launcher").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Always two decimals with a dot whatever the player's locale, e.g. 1.5f gives 1.50.
     */
    private static String fmt(float f) { return String.format(Locale.ROOT, "%.2f", f); }
}
