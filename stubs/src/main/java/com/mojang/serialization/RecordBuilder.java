// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

/** Collects the fields of a map-shaped value, then merges them into a prefix. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();
    RecordBuilder<T> add(T key, DataResult<T> value);
    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        public DynamicOps<T> ops() { return ops; }
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial(errors::add).ifPresent(v -> entries.add(Pair.of(key, v)));
            return this;
        }
        public DataResult<T> build(T prefix) {
            DataResult<T> r;
            if (prefix == null || prefix.equals(ops.empty())) {
                r = DataResult.success(ops.createMap(entries.stream()));
            } else {
                r = DataResult.success(prefix);
                for (Pair<T, T> e : entries) r = r.flatMap(m -> ops.mergeToMap(m, e.getFirst(), e.getSecond()));
            }
            if (errors.isEmpty()) return r;
            String msg = String.join("; ", errors);
            return r.result().<DataResult<T>>map(v -> DataResult.error(() -> msg, v)).orElse(DataResult.error(() -> msg));
        }
    }
}
