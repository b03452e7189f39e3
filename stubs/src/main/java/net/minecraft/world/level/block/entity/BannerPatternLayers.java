// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());
    public static final Codec<BannerPatternLayers> CODEC = Layer.CODEC.listOf().xmap(BannerPatternLayers::new, BannerPatternLayers::layers);

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
        /**
         * Unknown names become WHITE here; Minecraft's dye color codec rejects them as an error.
         */
        private static final Codec<DyeColor> COLOR = Codec.STRING.xmap(s -> DyeColor.byName(s, DyeColor.WHITE), DyeColor::getName);
        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                BannerPattern.CODEC.fieldOf("pattern").forGetter(Layer::pattern),
                COLOR.fieldOf("color").forGetter(Layer::color)).apply(i, Layer::new));
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) {
            layers.add(new Layer(pattern, color));
            return this;
        }

        public BannerPatternLayers build() { return new BannerPatternLayers(List.copyOf(layers)); }
    }
}
