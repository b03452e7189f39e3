// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    /**
     * Truncates toward zero, while the game's DoubleTag floors, so -1.5 gives -1 here but -2
     * there.
     */
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return net.minecraft.util.Mth.floor(data); }
    @Override public short getAsShort() { return (short) net.minecraft.util.Mth.floor(data); }
    @Override public byte getAsByte() { return (byte) net.minecraft.util.Mth.floor(data); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof DoubleTag t && t.data == data); }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
    @Override public String toString() { return data + "d"; }
}
