// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** Every registry of the root registry (the built-in ones), plus any others given. */
    static RegistryAccess.Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new ImmutableRegistryAccess(root.holders().map(h -> RegistryEntry.fromHolder(h)));
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings("unchecked")
        private static <T, R extends Registry<? extends T>> RegistryEntry<T> fromHolder(Holder.Reference<? extends Registry<?>> holder) {
            Registry<T> registry = (Registry<T>) holder.value();
            return new RegistryEntry<>(registry.key(), registry);
        }
    }

    interface Frozen extends RegistryAccess {
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> entries) {
            // A repeated key silently keeps the last registry here, while the game collects the
            // entries into an immutable map, which throws on duplicate keys.
            entries.forEach(e -> registries.put(e.key(), e.value()));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return registries.entrySet().stream().map(e -> entry(e.getKey(), e.getValue()));
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static RegistryEntry<?> entry(ResourceKey<? extends Registry<?>> key, Registry<?> value) {
            return new RegistryEntry(key, value);
        }

    }
}
