// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
    /** A pattern by its registry id; decoding looks it up in the registries the ops carry. */
    public static final Codec<Holder<BannerPattern>> CODEC = new Codec<>() {
        // Reads only an id; Minecraft's pattern codec also accepts a pattern written inline and
        // writes an unregistered one inline rather than failing.
        @Override
        public <T> DataResult<Pair<Holder<BannerPattern>, T>> decode(DynamicOps<T> ops, T input) {
            return ResourceLocation.CODEC.decode(ops, input).flatMap(p -> {
                if (!(ops instanceof RegistryOps<T> r)) return DataResult.error(() -> "Banner patterns need registry access to decode");
                ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN, p.getFirst());
                return r.lookupProvider().<BannerPattern>lookupOrThrow(Registries.BANNER_PATTERN).get(key)
                        .<DataResult<Pair<Holder<BannerPattern>, T>>>map(h -> DataResult.success(Pair.of(h, p.getSecond())))
                        .orElseGet(() -> DataResult.error(() -> "Unknown banner pattern " + p.getFirst()));
            });
        }

        @Override
        public <T> DataResult<T> encode(Holder<BannerPattern> h, DynamicOps<T> ops, T prefix) {
            return h.unwrapKey().map(k -> ResourceLocation.CODEC.encode(k.location(), ops, prefix))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered banner pattern"));
        }
    };
}
