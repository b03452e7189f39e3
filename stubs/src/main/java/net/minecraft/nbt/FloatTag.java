// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Always allocates a new tag, while the game's FloatTag.valueOf returns one shared instance
     * for 0.0F.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return net.minecraft.util.Mth.floor(data); }
    @Override public short getAsShort() { return (short) net.minecraft.util.Mth.floor(data); }
    @Override public byte getAsByte() { return (byte) net.minecraft.util.Mth.floor(data); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof FloatTag t && t.data == data); }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
    @Override public String toString() { return data + "f"; }
}
