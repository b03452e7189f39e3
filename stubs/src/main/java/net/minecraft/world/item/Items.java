// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The vanilla items the mod names (banners are reached through their blocks), registered on first use. */
public class Items {
    /**
     * Air is a plain item here, tied to no block. Vanilla makes it an air item bound to the air
     * block.
     */
    public static final Item AIR = registerItem("air", new Item(new Item.Properties()));
    public static final Item LEATHER = registerItem("leather", new Item(new Item.Properties()));
    public static final Item WHITE_BANNER = banner("white_banner", Blocks.WHITE_BANNER, Blocks.WHITE_WALL_BANNER);
    public static final Item ORANGE_BANNER = banner("orange_banner", Blocks.ORANGE_BANNER, Blocks.ORANGE_WALL_BANNER);
    public static final Item MAGENTA_BANNER = banner("magenta_banner", Blocks.MAGENTA_BANNER, Blocks.MAGENTA_WALL_BANNER);
    public static final Item LIGHT_BLUE_BANNER =
            banner("light_blue_banner", Blocks.LIGHT_BLUE_BANNER, Blocks.LIGHT_BLUE_WALL_BANNER);
    public static final Item YELLOW_BANNER = banner("yellow_banner", Blocks.YELLOW_BANNER, Blocks.YELLOW_WALL_BANNER);
    public static final Item LIME_BANNER = banner("lime_banner", Blocks.LIME_BANNER, Blocks.LIME_WALL_BANNER);
    public static final Item PINK_BANNER = banner("pink_banner", Blocks.PINK_BANNER, Blocks.PINK_WALL_BANNER);
    public static final Item GRAY_BANNER = banner("gray_banner", Blocks.GRAY_BANNER, Blocks.GRAY_WALL_BANNER);
    public static final Item LIGHT_GRAY_BANNER =
            banner("light_gray_banner", Blocks.LIGHT_GRAY_BANNER, Blocks.LIGHT_GRAY_WALL_BANNER);
    public static final Item CYAN_BANNER = banner("cyan_banner", Blocks.CYAN_BANNER, Blocks.CYAN_WALL_BANNER);
    public static final Item PURPLE_BANNER = banner("purple_banner", Blocks.PURPLE_BANNER, Blocks.PURPLE_WALL_BANNER);
    public static final Item BLUE_BANNER = banner("blue_banner", Blocks.BLUE_BANNER, Blocks.BLUE_WALL_BANNER);
    public static final Item BROWN_BANNER = banner("brown_banner", Blocks.BROWN_BANNER, Blocks.BROWN_WALL_BANNER);
    public static final Item GREEN_BANNER = banner("green_banner", Blocks.GREEN_BANNER, Blocks.GREEN_WALL_BANNER);
    public static final Item RED_BANNER = banner("red_banner", Blocks.RED_BANNER, Blocks.RED_WALL_BANNER);
    /** A placeable redstone source, so a player can power a block (redstone starts). */
    public static final Item REDSTONE_BLOCK = registerItem("redstone_block", new BlockItem(Blocks.REDSTONE_BLOCK, new Item.Properties()));
    /**
     * No crafting remainder is set, so crafting with it leaves nothing behind. Vanilla's water
     * bucket leaves an empty bucket in the grid.
     */
    public static final Item WATER_BUCKET = registerItem("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item BLACK_BANNER = banner("black_banner", Blocks.BLACK_BANNER, Blocks.BLACK_WALL_BANNER);

    private static Item banner(String id, Block block, Block wallBlock) {
        return registerItem(id, new BannerItem(block, wallBlock, new Item.Properties().stacksTo(16)));
    }

    public static Item registerItem(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
