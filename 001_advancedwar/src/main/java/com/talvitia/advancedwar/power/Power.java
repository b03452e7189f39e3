/*
 * Static helpers that let machines ask the level's PowerGrid for power and format power readings
 * for chat. The constants are the kilowatt loads and priority ranks that callers pass to draw.
 */
package com.talvitia.advancedwar.power;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class Power {
    private Power() {}

    /**
     * Priority ranks handed to PowerGrid.draw with each request.
     */
    public static final int CRITICAL = 0;
    public static final int HIGH     = 1;
    public static final int NORMAL   = 2;

    public static final float GUN_AD           = 40f;
    public static final float COMMAND_POST     = 30f;
    public static final float EW_DOME          = 80f;
    public static final float INTERCEPTOR_STATION = 20f;
    public static final float SIREN            = 5f;
    public static final float FVU              = 10f;

    /**
     * On a client level this returns false without touching the grid, so client-side callers
     * always see themselves as unpowered.
     */
    public static boolean draw(Level level, BlockPos pos, float kw, int priority) {
        return level instanceof ServerLevel sl
            && PowerGrid.get(sl).draw(pos, kw, priority, sl.getGameTime());
    }

    public static MutableComponent status(boolean powered, float need) {
        return powered
            ? Component.translatable("message.advancedwar.power.ok", kw(need)).withStyle(ChatFormatting.GREEN)
            : Component.translatable("message.advancedwar.power.none", kw(need)).withStyle(ChatFormatting.RED);
    }

    /**
     * Values of 1000 and above switch to megawatts with one decimal, e.g. 1500 gives "1.5 MW".
     * Smaller values are rounded to a whole number with no unit, e.g. 40 gives "40".
     */
    public static String kw(float v) {
        return v >= 1000f ? String.format(Locale.ROOT, "%.1f MW", v / 1000f)
                          : String.format(Locale.ROOT, "%.0f", v);
    }

    /**
     * Any id not listed draws 100 kW. A null id throws, as a switch on a null String does.
     */
    public static float samLoad(String interceptor) {
        return switch (interceptor) {
            case "s400", "thaad"      -> 150f;
            case "a235"               -> 300f;
            case "s500"               -> 200f;
            case "patriot"            -> 120f;
            case "iron_dome"          -> 60f;
            default                   -> 100f;
        };
    }
}
