// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message (with an optional partial value). */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R result) { return new Success<>(result); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.of(partial)); }

    Optional<R> result();
    Optional<Error<R>> error();
    <R2> DataResult<R2> map(Function<? super R, ? extends R2> f);
    <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f);

    default boolean isError() { return this instanceof Error; }

    default <E extends Throwable> R getOrThrow(Function<String, E> onError) throws E {
        if (this instanceof Success<R> s) return s.value();
        throw onError.apply(((Error<R>) this).message());
    }
    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) { onError.accept(e.message()); return e.partialValue(); }
        return result();
    }
    default DataResult<R> mapError(Function<String, String> f) {
        if (this instanceof Error<R> e) return new Error<>(() -> f.apply(e.message()), e.partialValue());
        return this;
    }

    /**
     * Unlike DataFixerUpper's Success and Error records, neither record here holds a Lifecycle, so
     * results made here carry no stability information.
     */
    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) { return new Success<>(f.apply(value)); }
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) { return f.apply(value); }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<R2> next = f.apply(partialValue.get());
            return new Error<>(() -> messageSupplier.get() + (next instanceof Error<R2> e ? "; " + e.message() : ""),
                next instanceof Error<R2> e ? e.partialValue() : next.result());
        }
        @Override public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
