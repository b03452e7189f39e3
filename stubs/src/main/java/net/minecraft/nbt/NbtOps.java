// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** NBT as a codec data format. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Tag tag) {
        return switch (tag.getId()) {
            case Tag.TAG_END -> out.empty();
            case Tag.TAG_BYTE -> out.createByte(((NumericTag) tag).getAsByte());
            case Tag.TAG_SHORT -> out.createShort(((NumericTag) tag).getAsShort());
            case Tag.TAG_INT -> out.createInt(((NumericTag) tag).getAsInt());
            case Tag.TAG_LONG -> out.createLong(((NumericTag) tag).getAsLong());
            case Tag.TAG_FLOAT -> out.createFloat(((NumericTag) tag).getAsFloat());
            case Tag.TAG_DOUBLE -> out.createDouble(((NumericTag) tag).getAsDouble());
            case Tag.TAG_STRING -> out.createString(tag.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(out, tag);
            // Byte, int and long array tags take the generic list path here. The game's NbtOps
            // passes them to the target's createByteList, createIntList and createLongList
            // instead.
            default -> convertList(out, tag);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag tag) {
        return tag instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + tag);
    }

    @Override
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override
    public DataResult<String> getStringValue(Tag tag) {
        return tag instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + tag);
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list.getId() != Tag.TAG_END && !(list instanceof ListTag) && elements(list) == null)
            return DataResult.error(() -> "mergeToList called with not a list: " + list);
        List<Tag> all = new ArrayList<>();
        if (list.getId() != Tag.TAG_END) all.addAll(elements(list));
        all.add(value);
        return DataResult.success(createList(all.stream()));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map.getId() != Tag.TAG_END)
            return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag tag) {
        if (!(tag instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + tag);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag c = new CompoundTag();
        map.forEach(p -> c.put(p.getFirst().getAsString(), p.getSecond()));
        return c;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag tag) {
        List<Tag> list = elements(tag);
        return list != null ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + tag);
    }

    /** A list of ints becomes an int array tag, of longs a long array, of bytes a byte array, as in Minecraft. */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> all = input.toList();
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof IntTag))
            return new IntArrayTag(all.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof LongTag))
            return new LongArrayTag(all.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof ByteTag)) {
            byte[] b = new byte[all.size()];
            for (int i = 0; i < b.length; i++) b[i] = ((ByteTag) all.get(i)).getAsByte();
            return new ByteArrayTag(b);
        }
        ListTag list = new ListTag();
        boolean mixed = all.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag t : all) {
            // A compound that already looks like a wrapper (one entry keyed by the empty string)
            // is kept as it is. The game's NbtOps wraps such compounds as well, so here elements
            // unwraps them on read-back and the list does not round-trip.
            if (mixed && !(t instanceof CompoundTag)) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                list.add(wrap);
            } else {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag c)) return input;
        CompoundTag copy = c.copy();
        copy.remove(key);
        return copy;
    }

    private static List<Tag> elements(Tag tag) {
        List<Tag> out = new ArrayList<>();
        if (tag instanceof ListTag l) {
            for (Tag t : l) out.add(t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t);
        } else if (tag instanceof IntArrayTag a) {
            for (int v : a.getAsIntArray()) out.add(IntTag.valueOf(v));
        } else if (tag instanceof LongArrayTag a) {
            for (long v : a.getAsLongArray()) out.add(LongTag.valueOf(v));
        } else if (tag instanceof ByteArrayTag a) {
            for (byte v : a.getAsByteArray()) out.add(ByteTag.valueOf(v));
        } else {
            return null;
        }
        return out;
    }

    @Override public String toString() { return "NBT"; }
}
