// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import javax.annotation.Nullable;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map of named tags. */
public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag c ? DataResult.success(Pair.of(c, ops.empty()))
                    : DataResult.error(() -> "Not a compound tag: " + tag);
        }

        @Override
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }
    };

    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    /**
     * A null value is stored here, while the game's put throws IllegalArgumentException on null.
     */
    @Nullable public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void putUUID(String key, UUID v) { tags.put(key, NbtUtils.createUUID(v)); }

    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag t && t.size() == 4; }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(get(key)); }

    @Nullable public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        int t = getTagType(key);
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }

    private boolean numeric(String key) { return contains(key, TAG_ANY_NUMERIC); }
    public byte getByte(String key) { return numeric(key) ? ((NumericTag) tags.get(key)).getAsByte() : 0; }
    public short getShort(String key) { return numeric(key) ? ((NumericTag) tags.get(key)).getAsShort() : 0; }
    public int getInt(String key) { return numeric(key) ? ((NumericTag) tags.get(key)).getAsInt() : 0; }
    public long getLong(String key) { return numeric(key) ? ((NumericTag) tags.get(key)).getAsLong() : 0L; }
    public float getFloat(String key) { return numeric(key) ? ((NumericTag) tags.get(key)).getAsFloat() : 0.0F; }
    public double getDouble(String key) { return numeric(key) ? ((NumericTag) tags.get(key)).getAsDouble() : 0.0; }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return contains(key, TAG_STRING) ? tags.get(key).getAsString() : ""; }
    public byte[] getByteArray(String key) { return contains(key, TAG_BYTE_ARRAY) ? ((ByteArrayTag) tags.get(key)).getAsByteArray() : new byte[0]; }
    public int[] getIntArray(String key) { return contains(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).getAsIntArray() : new int[0]; }
    public long[] getLongArray(String key) { return contains(key, TAG_LONG_ARRAY) ? ((LongArrayTag) tags.get(key)).getAsLongArray() : new long[0]; }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }

    /** The list under the key if it holds elements of that type (or is empty); otherwise a new empty list. */
    public ListTag getList(String key, int type) {
        if (getTagType(key) == TAG_LIST) {
            ListTag l = (ListTag) tags.get(key);
            if (l.isEmpty() || l.getElementType() == type) return l;
        }
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    /** Copies the other compound's entries into this one; nested compounds are merged. */
    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag t = other.tags.get(key);
            if (t.getId() == TAG_COMPOUND && contains(key, TAG_COMPOUND)) getCompound(key).merge((CompoundTag) t);
            else put(key, t.copy());
        }
        return this;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            if (e.getValue().getId() != TAG_END) {
                out.writeUTF(e.getKey());
                e.getValue().write(out);
            }
        }
        out.writeByte(TAG_END);
    }
    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(tags.keySet())) {
            if (sb.length() > 1) sb.append(',');
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
        }
        return sb.append('}').toString();
    }
}
