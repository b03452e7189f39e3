// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Always allocates a new tag, while the game's ShortTag.valueOf returns cached instances for
     * values from -128 to 1024.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ShortTag t && t.data == data); }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
    @Override public String toString() { return data + "s"; }
}
