// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    T copy(T value);

    /**
     * The codec argument is ignored here and only copy is kept, while Minecraft's serializer keeps
     * the codec to write and read the value on the network.
     */
    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return new EntityDataSerializer<>() {
            @Override public T copy(T value) { return value; }
        };
    }
}
