// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

/** The fields grouped by RecordCodecBuilder.Instance.group, waiting for a constructor. */
public interface Products {
    final class P1<O, T1> {
        private final RecordCodecBuilder<O, ?>[] fields;

        public P1(RecordCodecBuilder<O, ?>... fields) { this.fields = fields; }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> f) {
            // The instance argument is ignored here, and the fields are joined straight through
            // RecordCodecBuilder.combine, whereas DataFixerUpper's Products build the result
            // through that instance; P2 to P4 ignore it in the same way.
            return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0]));
        }
    }

    final class P2<O, T1, T2> {
        private final RecordCodecBuilder<O, ?>[] fields;

        public P2(RecordCodecBuilder<O, ?>... fields) { this.fields = fields; }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> f) {
            return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }

    final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<O, ?>[] fields;

        public P3(RecordCodecBuilder<O, ?>... fields) { this.fields = fields; }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> f) {
            return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<O, ?>[] fields;

        public P4(RecordCodecBuilder<O, ?>... fields) { this.fields = fields; }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> f) {
            return RecordCodecBuilder.combine(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }
}
