// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Reference2ObjectArrayMap<Property<?>, Comparable<?>> values;
    protected final MapCodec<S> propertiesCodec;
    private Map<Map<Property<?>, Comparable<?>>, S> table;
    /** The states one property away, found once in the table. */
    private final Map<Property<?>, Map<Comparable<?>, S>> neighbours = new Reference2ObjectArrayMap<>();

    protected StateHolder(O owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values, MapCodec<S> codec) {
        this.owner = owner;
        this.values = values;
        this.propertiesCodec = codec;
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V v) {
        Comparable<?> cur = values.get(p);
        if (cur == null) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (cur.equals(v)) return self();
        S s = neighbours.computeIfAbsent(p, k -> new HashMap<>()).computeIfAbsent(v, k -> {
            Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
            key.put(p, v);
            return table.get(key);
        });
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner + ", it is not an allowed value");
        return s;
    }


    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    /**
     * Only keeps the table for setValue's lazy lookups; Minecraft's version builds every neighbour
     * at once and throws if called a second time.
     */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) { this.table = all; }

    @Override public String toString() {
        StringBuilder b = new StringBuilder().append(owner);
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
