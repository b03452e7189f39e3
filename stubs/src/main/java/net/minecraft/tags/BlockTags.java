// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Fixes each tag's members in code when the class loads; in the game a tag key holds no members
 * and they come from the loaded tag files, so data packs can change them.
 */
public final class BlockTags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};

    public static final TagKey<Block> LEAVES = create("leaves", wood("%s_leaves", "azalea_leaves", "flowering_azalea_leaves"));
    public static final TagKey<Block> LOGS = create("logs", wood("%s_log", "%s_wood", "stripped_%s_log", "stripped_%s_wood",
            "crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae"));
    public static final TagKey<Block> SAPLINGS = create("saplings", wood("%s_sapling", "azalea", "flowering_azalea", "mangrove_propagule"));
    public static final TagKey<Block> FLOWERS = create("flowers", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
            "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "wither_rose", "torchflower", "sunflower", "lilac", "rose_bush", "peony", "pitcher_plant",
            "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals");
    public static final TagKey<Block> CROPS = create("crops", "wheat", "carrots", "potatoes", "beetroots",
            "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop");
    public static final TagKey<Block> WOOL = create("wool", "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool", "lime_wool", "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool", "green_wool", "red_wool", "black_wool");
    public static final TagKey<Block> BEDS = create("beds", "white_bed", "orange_bed", "magenta_bed", "light_blue_bed", "yellow_bed", "lime_bed", "pink_bed", "gray_bed", "light_gray_bed", "cyan_bed", "purple_bed", "blue_bed", "brown_bed", "green_bed", "red_bed", "black_bed");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences", wood("%s_fence", "crimson_fence", "warped_fence", "bamboo_fence"));
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors", wood("%s_door", "crimson_door", "warped_door", "bamboo_door"));
    public static final TagKey<Block> IMPERMEABLE = create("impermeable", "glass", "white_stained_glass", "orange_stained_glass",
            "magenta_stained_glass", "light_blue_stained_glass", "yellow_stained_glass", "lime_stained_glass",
            "pink_stained_glass", "gray_stained_glass", "light_gray_stained_glass", "cyan_stained_glass",
            "purple_stained_glass", "blue_stained_glass", "brown_stained_glass", "green_stained_glass",
            "red_stained_glass", "black_stained_glass", "tinted_glass");
    public static final TagKey<Block> REPLACEABLE = create("replaceable", "air", "cave_air", "void_air", "water", "lava",
            "short_grass", "fern", "dead_bush", "seagrass", "tall_seagrass", "fire", "soul_fire", "snow", "vine",
            "glow_lichen", "light", "tall_grass", "large_fern", "structure_void", "crimson_roots", "warped_roots",
            "nether_sprouts", "hanging_roots");

    private BlockTags() {}

    /** The wood names put into each pattern, followed by the plain ids. */
    private static String[] wood(String... patternsThenIds) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String p : patternsThenIds) {
            if (p.contains("%s")) for (String w : WOODS) out.add(String.format(p, w));
            else out.add(p);
        }
        return out.toArray(new String[0]);
    }

    private static TagKey<Block> create(String name, String... members) {
        return TagKey.withMembers(TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)), members);
    }
}
