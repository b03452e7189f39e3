// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod names, plus bedrock for the flat world's floor. */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(stone(MapColor.STONE, 1.5F, 6.0F)));
    /**
     * This is a plain Block, so grass never spreads or decays and has no snowy state, unlike
     * Minecraft's grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F).sound(SoundType.GRASS)));
    /**
     * This is a full cube, while Minecraft's path block is fifteen pixels high.
     */
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS)));
    public static final Block BEDROCK = register("bedrock", new Block(stone(MapColor.STONE, -1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable()
            .noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY)));
    /**
     * This is a plain Block, so this gravel does not fall as Minecraft's does.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(wood(MapColor.PODZOL, 2.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood(MapColor.PODZOL, 2.0F).explosionResistance(3.0F)));
    public static final Block GLASS = register("glass", new TransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false)
            .isViewBlocking((s, l, p) -> false)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(stone(MapColor.FIRE, 5.0F, 6.0F).sound(SoundType.METAL)
            .isRedstoneConductor((s, l, p) -> false)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(stone(MapColor.METAL, 5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block CHEST = register("chest", new ChestBlock(wood(MapColor.WOOD, 2.5F)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission()
            .instabreak().lightLevel(s -> 15).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    /**
     * Minecraft's ladder uses the ladder sound and is destroyed when pushed; this one sounds like
     * wood and sets no push reaction.
     */
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.of().strength(0.4F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * This is a plain full block with no layer count or random ticks, unlike Minecraft's snow
     * layer, which also needs a shovel to drop.
     */
    public static final Block SNOW = register("snow", new Block(Properties.of().mapColor(MapColor.SNOW).replaceable().strength(0.1F)
            .sound(SoundType.SNOW)));
    /**
     * There is no correct-tool requirement here, unlike Minecraft, where snow blocks drop only to
     * a shovel.
     */
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW)));
    /**
     * This lacks the correct-tool requirement that Minecraft's iron bars have.
     */
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * Uses stone as its base state, where Minecraft uses stone bricks.
     */
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE.defaultBlockState(), stone(MapColor.STONE, 1.5F, 6.0F)));
    /**
     * This is a plain full block with no connection states, unlike Minecraft's fence.
     */
    public static final Block SPRUCE_FENCE = register("spruce_fence", new Block(wood(MapColor.PODZOL, 2.0F).explosionResistance(3.0F).forceSolidOn()));
    /**
     * Uses the stone sound, while Minecraft's basalt has its own basalt sound.
     */
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(stone(MapColor.COLOR_BLACK, 1.25F, 4.2F).sound(SoundType.STONE)));
    public static final Block GREEN_BED = register("green_bed", new BedBlock(DyeColor.GREEN, Properties.of().mapColor(MapColor.COLOR_GREEN)
            .sound(SoundType.WOOD).strength(0.2F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(
            net.minecraft.world.level.block.state.properties.BlockSetType.IRON, Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops()
            .strength(5.0F).noOcclusion().isValidSpawn((s, l, p, e) -> false)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().mapColor(MapColor.QUARTZ).strength(0.3F)
            .sound(SoundType.GLASS).lightLevel(s -> 15)));
    /**
     * This is a plain Block, so it does not hurt entities standing on it as Minecraft's magma
     * block does.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(MapColor.NETHER, 0.5F, 0.5F).lightLevel(s -> 3)));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), wood(MapColor.PODZOL, 2.0F)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(wood(MapColor.PODZOL, 2.0F).explosionResistance(3.0F)));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(stone(MapColor.SNOW, 1.8F, 1.8F)));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(stone(MapColor.COLOR_LIGHT_GRAY, 1.8F, 1.8F)));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(stone(MapColor.COLOR_GRAY, 1.8F, 1.8F)));
    public static final Block WHITE_BANNER = register("white_banner", banner(DyeColor.WHITE));
    public static final Block ORANGE_BANNER = register("orange_banner", banner(DyeColor.ORANGE));
    public static final Block MAGENTA_BANNER = register("magenta_banner", banner(DyeColor.MAGENTA));
    public static final Block LIGHT_BLUE_BANNER = register("light_blue_banner", banner(DyeColor.LIGHT_BLUE));
    public static final Block YELLOW_BANNER = register("yellow_banner", banner(DyeColor.YELLOW));
    public static final Block LIME_BANNER = register("lime_banner", banner(DyeColor.LIME));
    public static final Block PINK_BANNER = register("pink_banner", banner(DyeColor.PINK));
    public static final Block GRAY_BANNER = register("gray_banner", banner(DyeColor.GRAY));
    public static final Block LIGHT_GRAY_BANNER = register("light_gray_banner", banner(DyeColor.LIGHT_GRAY));
    public static final Block CYAN_BANNER = register("cyan_banner", banner(DyeColor.CYAN));
    public static final Block PURPLE_BANNER = register("purple_banner", banner(DyeColor.PURPLE));
    public static final Block BLUE_BANNER = register("blue_banner", banner(DyeColor.BLUE));
    public static final Block BROWN_BANNER = register("brown_banner", banner(DyeColor.BROWN));
    public static final Block GREEN_BANNER = register("green_banner", banner(DyeColor.GREEN));
    public static final Block RED_BANNER = register("red_banner", banner(DyeColor.RED));
    public static final Block BLACK_BANNER = register("black_banner", banner(DyeColor.BLACK));
    public static final Block WHITE_WALL_BANNER = register("white_wall_banner", wallBanner(DyeColor.WHITE));
    public static final Block ORANGE_WALL_BANNER = register("orange_wall_banner", wallBanner(DyeColor.ORANGE));
    public static final Block MAGENTA_WALL_BANNER = register("magenta_wall_banner", wallBanner(DyeColor.MAGENTA));
    public static final Block LIGHT_BLUE_WALL_BANNER = register("light_blue_wall_banner", wallBanner(DyeColor.LIGHT_BLUE));
    public static final Block YELLOW_WALL_BANNER = register("yellow_wall_banner", wallBanner(DyeColor.YELLOW));
    public static final Block LIME_WALL_BANNER = register("lime_wall_banner", wallBanner(DyeColor.LIME));
    public static final Block PINK_WALL_BANNER = register("pink_wall_banner", wallBanner(DyeColor.PINK));
    public static final Block GRAY_WALL_BANNER = register("gray_wall_banner", wallBanner(DyeColor.GRAY));
    public static final Block LIGHT_GRAY_WALL_BANNER = register("light_gray_wall_banner", wallBanner(DyeColor.LIGHT_GRAY));
    public static final Block CYAN_WALL_BANNER = register("cyan_wall_banner", wallBanner(DyeColor.CYAN));
    public static final Block PURPLE_WALL_BANNER = register("purple_wall_banner", wallBanner(DyeColor.PURPLE));
    public static final Block BLUE_WALL_BANNER = register("blue_wall_banner", wallBanner(DyeColor.BLUE));
    public static final Block BROWN_WALL_BANNER = register("brown_wall_banner", wallBanner(DyeColor.BROWN));
    public static final Block GREEN_WALL_BANNER = register("green_wall_banner", wallBanner(DyeColor.GREEN));
    public static final Block RED_WALL_BANNER = register("red_wall_banner", wallBanner(DyeColor.RED));
    public static final Block BLACK_WALL_BANNER = register("black_wall_banner", wallBanner(DyeColor.BLACK));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops()
            .strength(3.5F).sound(SoundType.METAL).lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block BLACKSTONE = register("blackstone", new Block(stone(MapColor.COLOR_BLACK, 1.5F, 6.0F)));
    /**
     * Uses the deepslate bricks sound, while Minecraft's polished deepslate has its own sound.
     */
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(stone(MapColor.DEEPSLATE, 3.5F, 6.0F)
            .sound(SoundType.DEEPSLATE_BRICKS)));

    private static Properties stone(MapColor c, float hardness, float resistance) {
        return Properties.of().mapColor(c).requiresCorrectToolForDrops().strength(hardness, resistance);
    }

    private static Properties wood(MapColor c, float hardness) {
        return Properties.of().mapColor(c).strength(hardness).sound(SoundType.WOOD).ignitedByLava();
    }

    private static Block banner(DyeColor c) {
        return new BannerBlock(c, Properties.of().mapColor(MapColor.WOOD).forceSolidOn().noCollission().strength(1.0F)
                .sound(SoundType.WOOD).ignitedByLava());
    }

    private static Block wallBanner(DyeColor c) {
        return new WallBannerBlock(c, Properties.of().mapColor(MapColor.WOOD).forceSolidOn().noCollission().strength(1.0F)
                .sound(SoundType.WOOD).ignitedByLava());
    }

    private static Block register(String id, Block b) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), b);
    }
}
