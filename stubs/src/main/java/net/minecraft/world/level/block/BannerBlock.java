// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;

/** A plain banner block (no banner block entity in the stand-in). */
public class BannerBlock extends Block {
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor color;

    public BannerBlock(DyeColor color, Properties p) {
        super(p);
        this.color = color;
        BY_COLOR.put(color, this);
    }

    @Override
    protected MapCodec<BannerBlock> codec() { return simpleCodec(p -> new BannerBlock(color, p)); }

    public static Block byColor(DyeColor c) {
        Block fallback = Blocks.WHITE_BANNER;
        return BY_COLOR.getOrDefault(c, fallback);
    }
}
