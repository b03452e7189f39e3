// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import javax.annotation.Nullable;

public final class TextColor {
    private final int value;
    @Nullable private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() && f.getColor() != null ? new TextColor(f.getColor(), f.getName()) : null;
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
