// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** One axis: a value, or an offset from the source when written with '~'. */
public class WorldCoordinate {
    /**
     * Unlike the game's class, this stub has no equals or hashCode, so two coordinates with the
     * same values are not equal, and no getter tells whether an axis is relative.
     */
    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) { this.relative = relative; this.value = value; }

    public double get(double source) { return relative ? value + source : value; }

    /** Reads an axis; a whole absolute number gets +0.5 when {@code correctCenter} (the middle of the block). */
    public static WorldCoordinate parseDouble(StringReader reader, boolean correctCenter) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw Vec3Argument.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = isRelative(reader);
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String text = reader.getString().substring(start, reader.getCursor());
        if (relative && text.isEmpty()) return new WorldCoordinate(true, 0.0);
        if (!text.contains(".") && !relative && correctCenter) value += 0.5;
        return new WorldCoordinate(relative, value);
    }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw BlockPosArgument.ERROR_EXPECTED_INT.createWithContext(reader);
        boolean relative = isRelative(reader);
        double value;
        if (reader.canRead() && reader.peek() != ' ') value = relative ? reader.readDouble() : reader.readInt();
        else value = 0.0;
        return new WorldCoordinate(relative, value);
    }

    public static boolean isRelative(StringReader reader) {
        if (reader.peek() != '~') return false;
        reader.skip();
        return true;
    }
}
