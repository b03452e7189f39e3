// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import javax.annotation.Nullable;

public interface DataComponentType<T> {
    @Nullable Codec<T> codec();

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        @Nullable private Codec<T> codec;
        @Nullable private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }

        public DataComponentType<T> build() {
            StreamCodec<? super RegistryFriendlyByteBuf, T> sc = streamCodec;
            if (sc == null) {
                // The game's builder throws NullPointerException with this message instead.
                if (codec == null) throw new IllegalStateException("Missing Codec for component");
                Codec<T> c = codec;
                // The game's fallback reads NBT under a size limit, while this one reads with an
                // unlimited heap.
                StreamCodec<RegistryFriendlyByteBuf, T> viaNbt = StreamCodec.of(
                        (buf, v) -> buf.writeNbt(c.encodeStart(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), v).getOrThrow()),
                        buf -> c.parse(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                                FriendlyByteBuf.readNbt(buf, NbtAccounter.unlimitedHeap())).getOrThrow());
                sc = viaNbt;
            }
            return new SimpleType<>(codec, sc);
        }

        record SimpleType<T>(@Nullable Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) implements DataComponentType<T> {
            /**
             * An unregistered type prints "null" here, while the game prints "[unregistered]".
             */
            @Override public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
        }
    }
}
