// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    @Nullable ResourceLocation getKey(T value);
    @Nullable T get(@Nullable ResourceLocation name);
    boolean containsKey(ResourceLocation name);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    HolderLookup.RegistryLookup<T> asLookup();

    /** NeoForge: lets an old id find the entry registered under another id. */
    void addAlias(ResourceLocation from, ResourceLocation to);

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation name) { return getHolder(ResourceKey.create(key(), name)); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    /**
     * An unknown id or value throws IllegalArgumentException straight out of this codec here,
     * while the game's codec returns an error DataResult instead.
     */
    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.xmap(id -> {
            T value = get(id);
            if (value == null) throw new IllegalArgumentException("Unknown registry key in " + key() + ": " + id);
            return value;
        }, value -> {
            ResourceLocation id = getKey(value);
            if (id == null) throw new IllegalArgumentException("Unknown registry element in " + key() + ": " + value);
            return id;
        });
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation name, T value) {
        return register(registry, ResourceKey.create(registry.key(), name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation name, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), name), value, RegistrationInfo.BUILT_IN);
    }
}
