// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Read access to a map-shaped value, by string key. */
public interface MapLike<T> {
    T get(String key);
    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forEntries(DynamicOps<T> ops, Stream<Pair<T, T>> entries) {
        List<Pair<T, T>> list = new ArrayList<>();
        Map<String, T> byName = new LinkedHashMap<>();
        entries.forEach(p -> {
            list.add(p);
            ops.getStringValue(p.getFirst()).result().ifPresent(k -> byName.put(k, p.getSecond()));
        });
        return new MapLike<>() {
            public T get(String key) { return byName.get(key); }
            public Stream<Pair<T, T>> entries() { return list.stream(); }
            @Override public String toString() { return "MapLike" + byName; }
        };
    }

}
