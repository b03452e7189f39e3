/*
 * Declares the mod's blocks, items, entity types, block entity types, sounds, particles, data
 * components and creative tab as deferred entries, all under the "advancedwar" namespace. Static
 * fields initialize in textual order, so each DeferredRegister exists before any entry that
 * registers into it, and the static block fills MISSILE_ITEMS and LAUNCHERS from
 * MissileTypes.all() before missileItem or the tab builder read them. The suppliers passed to
 * register run only when the game fills its registries, which is why they can safely call get() on
 * other entries. register() hands every register to the mod event bus, and first passes all of
 * them except TABS to Aliases.from.
 */
package com.talvitia.advancedwar.registry;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.block.LaunchPadBlock;
import com.talvitia.advancedwar.block.LaunchPadBlockEntity;
import com.talvitia.advancedwar.block.SamSiteBlockEntity;
import com.talvitia.advancedwar.entity.BombletEntity;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.entity.SpentStageEntity;
import com.talvitia.advancedwar.item.LauncherItem;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRegistry {

    /**
     * Every register here uses the same namespace, so an entry registered as "launch_pad" gets the
     * id advancedwar:launch_pad.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<net.minecraft.core.particles.ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "advancedwar");
    public static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");
    /**
     * The data components below pair a persistent codec, used when item stacks are saved, with a
     * stream codec, used when stacks are sent over the network; TARGET_AREA and PADS follow the
     * same pattern with their own codecs.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "advancedwar");

    // ── Data components ──────────────────────────────────────────────
    /** A target block position. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> TARGET =
            COMPONENTS.registerComponentType("target", b -> b
                    .persistent(BlockPos.CODEC)
                    .networkSynchronized(BlockPos.STREAM_CODEC));
    /** Linked launch pad positions, each with its dimension. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<java.util.List<net.minecraft.core.GlobalPos>>> PADS =
            COMPONENTS.registerComponentType("pads", b -> b
                    .persistent(net.minecraft.core.GlobalPos.CODEC.listOf())
                    .networkSynchronized(net.minecraft.core.GlobalPos.STREAM_CODEC
                            .apply(net.minecraft.network.codec.ByteBufCodecs.list())));
    /** A target rectangle, set beside TARGET (its centre) by the designator and the tablet. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<com.talvitia.advancedwar.api.TargetArea>> TARGET_AREA =
            COMPONENTS.registerComponentType("target_area", b -> b
                    .persistent(com.talvitia.advancedwar.api.TargetArea.CODEC)
                    .networkSynchronized(com.talvitia.advancedwar.api.TargetArea.STREAM_CODEC));

    // ── Entities ─────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<MissileEntity>> MISSILE =
            ENTITIES.register("missile", () -> EntityType.Builder
                    .<MissileEntity>of(MissileEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .fireImmune()
                    .build("missile"));

    /**
     * Bomblets and spent stages use smaller tracking ranges (in chunks) and send position updates
     * every 2 ticks, while the missile above is tracked from 32 chunks and updated every tick. All
     * three entity types are fire immune and use the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BombletEntity>> BOMBLET =
            ENTITIES.register("bomblet", () -> EntityType.Builder
                    .<BombletEntity>of(BombletEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .fireImmune()
                    .build("bomblet"));

    /**
     * The spent stage has the largest hitbox of the three, a 1.0 by 1.0 block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpentStageEntity>> SPENT_STAGE =
            ENTITIES.register("spent_stage", () -> EntityType.Builder
                    .<SpentStageEntity>of(SpentStageEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(24)
                    .updateInterval(2)
                    .fireImmune()
                    .build("spent_stage"));

    // ── Blocks ───────────────────────────────────────────────────────
    private static BlockBehaviour.Properties steel() {
        // Builds a new Properties object on each call, so every block gets its own settings:
        // hardness 6, blast resistance 1200, drops only with the correct tool, and no occlusion so
        // neighbouring faces still render behind a non-cube model.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(6.0f, 1200.0f)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    /**
     * The launch pad and the six SAM site blocks all take their properties from steel().
     */
    public static final DeferredBlock<LaunchPadBlock> LAUNCH_PAD =
            BLOCKS.register("launch_pad", () -> new LaunchPadBlock(steel()));
    /**
     * Each SAM site is the same SamSiteBlock class, told apart only by the string passed as its
     * second argument.
     */
    public static final DeferredBlock<com.talvitia.advancedwar.block.SamSiteBlock> S400_SITE =
            BLOCKS.register("s400_launcher", () -> new com.talvitia.advancedwar.block.SamSiteBlock(steel(), "s400"));
    public static final DeferredBlock<com.talvitia.advancedwar.block.SamSiteBlock> PATRIOT_SITE =
            BLOCKS.register("patriot_launcher", () -> new com.talvitia.advancedwar.block.SamSiteBlock(steel(), "patriot"));
    /**
     * The string given here is "tamir", which differs from the "iron_dome_launcher" registry name,
     * so code that looks up sites by this string must use "tamir".
     */
    public static final DeferredBlock<com.talvitia.advancedwar.block.SamSiteBlock> IRON_DOME_SITE =
            BLOCKS.register("iron_dome_launcher", () -> new com.talvitia.advancedwar.block.SamSiteBlock(steel(), "tamir"));
    public static final DeferredBlock<com.talvitia.advancedwar.block.SamSiteBlock> THAAD_SITE =
            BLOCKS.register("thaad_launcher", () -> new com.talvitia.advancedwar.block.SamSiteBlock(steel(), "thaad"));
    public static final DeferredBlock<com.talvitia.advancedwar.block.SamSiteBlock> S500_SITE =
            BLOCKS.register("s500_launcher", () -> new com.talvitia.advancedwar.block.SamSiteBlock(steel(), "s500"));
    public static final DeferredBlock<com.talvitia.advancedwar.block.SamSiteBlock> A235_SITE =
            BLOCKS.register("a235_launcher", () -> new com.talvitia.advancedwar.block.SamSiteBlock(steel(), "a235"));
    /** The invisible part blocks that fill a large model's footprint (no item; the master drops). */
    public static final DeferredBlock<com.talvitia.advancedwar.block.part.PartBlock> PART =
            BLOCKS.register("part", () -> new com.talvitia.advancedwar.block.part.PartBlock(BlockBehaviour.Properties.of()
                    .noOcclusion().dynamicShape().noLootTable()));

    /**
     * LAUNCH_PAD.get() sits inside the supplier, so it is resolved only when the block entity
     * register fires, not at class load.
     */
    public static final java.util.function.Supplier<net.minecraft.world.level.block.entity.BlockEntityType<LaunchPadBlockEntity>>
            LAUNCH_PAD_BE = BLOCK_ENTITIES.register("launch_pad", () ->
            net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(LaunchPadBlockEntity::new, LAUNCH_PAD.get())
                    .build(null));

    /**
     * One block entity type serves all six SAM site blocks; a SamSiteBlockEntity can only be
     * attached to the blocks listed here, so a new site block must be added to this list as well
     * as registered above.
     */
    public static final java.util.function.Supplier<
            net.minecraft.world.level.block.entity.BlockEntityType<SamSiteBlockEntity>>
            SAM_SITE_BE = BLOCK_ENTITIES.register("sam_site", () ->
            net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(SamSiteBlockEntity::new, S400_SITE.get(), PATRIOT_SITE.get(),
                            IRON_DOME_SITE.get(), THAAD_SITE.get(), S500_SITE.get(), A235_SITE.get())
                    .build(null));

    // ── Items ────────────────────────────────────────────────────────
    public static final java.util.Map<String, DeferredItem<MissileItem>> MISSILE_ITEMS = new java.util.LinkedHashMap<>();
    /** Handheld launchers, keyed by missile id. */
    public static final java.util.Map<String, DeferredItem<LauncherItem>> LAUNCHERS = new java.util.LinkedHashMap<>();

    static {
        // Runs once at class load, after MISSILE_ITEMS and LAUNCHERS have been created above. Both
        // maps are LinkedHashMaps, so their iteration order, and thus creative tab order, follows
        // the order of MissileTypes.all().
        for (MissileType t : MissileTypes.all()) {
            // The first matching test wins. A handheld type stacks to 4 even if it is also a
            // rocket; an interceptor or bomb stacks to 8; any other rocket stacks to 16;
            // everything else stacks to 1.
            int stack = t.isHandheld() ? 4
                    : (t.category == MissileType.Category.INTERCEPTOR || t.isBomb()) ? 8
                    : t.isRocket() ? 16 : 1;
            // Also first match wins. A nuclear type, or any IRBM, is EPIC even if it is
            // hypersonic; a non-nuclear hypersonic type is RARE; other pad-launched types are
            // UNCOMMON, and the rest are COMMON.
            Rarity rarity = t.isNuclear() || t.category == MissileType.Category.IRBM ? Rarity.EPIC
                    : t.category == MissileType.Category.HYPERSONIC ? Rarity.RARE
                    : t.isPadLaunched() ? Rarity.UNCOMMON : Rarity.COMMON;
            // The item id is the type id plus "_missile", so a type with id "iskander" becomes
            // advancedwar:iskander_missile, while the map key stays the bare id.
            MISSILE_ITEMS.put(t.id, ITEMS.register(t.id + "_missile",
                    () -> new MissileItem(new Item.Properties().stacksTo(stack).rarity(rarity), t)));
            // Only handheld types get a second item, registered as id plus "_launcher", stacking
            // to 1 and holding the same MissileType.
            if (t.isHandheld()) {
                LAUNCHERS.put(t.id, ITEMS.register(t.id + "_launcher",
                        () -> new LauncherItem(new Item.Properties().stacksTo(1), t)));
            }
        }
    }

    /**
     * Looks the type up by its id. A type that was not in MissileTypes.all() when this class
     * loaded has no map entry, so the lookup returns null and the chained get() throws.
     */
    public static Item missileItem(MissileType t) { return MISSILE_ITEMS.get(t.id).get(); }

    /**
     * The designator and the remote each stack to 1, as the launchers do.
     */
    public static final DeferredItem<com.talvitia.advancedwar.item.DesignatorItem> DESIGNATOR =
            ITEMS.register("target_designator",
                    () -> new com.talvitia.advancedwar.item.DesignatorItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<com.talvitia.advancedwar.item.RemoteItem> LAUNCH_REMOTE =
            ITEMS.register("launch_remote",
                    () -> new com.talvitia.advancedwar.item.RemoteItem(new Item.Properties().stacksTo(1)));

    // Component items
    public static final DeferredItem<Item> MISSILE_CASING = ITEMS.registerSimpleItem("missile_casing");
    /**
     * Plain items with default properties; only the nuclear warhead below sets a rarity (EPIC).
     */
    public static final DeferredItem<Item> ROCKET_MOTOR = ITEMS.registerSimpleItem("rocket_motor");
    public static final DeferredItem<Item> GUIDANCE_UNIT = ITEMS.registerSimpleItem("guidance_unit");
    public static final DeferredItem<Item> IR_SEEKER = ITEMS.registerSimpleItem("ir_seeker");
    public static final DeferredItem<Item> HE_WARHEAD = ITEMS.registerSimpleItem("he_warhead");
    public static final DeferredItem<Item> NUCLEAR_WARHEAD = ITEMS.registerSimpleItem("nuclear_warhead",
            new Item.Properties().rarity(Rarity.EPIC));

    /**
     * Block items built from the blocks above, each registered under its block's name.
     */
    public static final DeferredItem<BlockItem> LAUNCH_PAD_ITEM =
            ITEMS.registerSimpleBlockItem(LAUNCH_PAD);
    public static final DeferredItem<BlockItem> S400_ITEM =
            ITEMS.registerSimpleBlockItem(S400_SITE);
    public static final DeferredItem<BlockItem> PATRIOT_ITEM =
            ITEMS.registerSimpleBlockItem(PATRIOT_SITE);
    public static final DeferredItem<BlockItem> IRON_DOME_ITEM =
            ITEMS.registerSimpleBlockItem(IRON_DOME_SITE);
    public static final DeferredItem<BlockItem> THAAD_ITEM =
            ITEMS.registerSimpleBlockItem(THAAD_SITE);
    public static final DeferredItem<BlockItem> S500_ITEM =
            ITEMS.registerSimpleBlockItem(S500_SITE);
    public static final DeferredItem<BlockItem> A235_ITEM =
            ITEMS.registerSimpleBlockItem(A235_SITE);

    // ── Sounds ───────────────────────────────────────────────────────
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_LAUNCH_SMALL = sound("launch_small");
    /**
     * These fields call sound() during static initialization; that works because SOUNDS is
     * declared, and thus initialized, earlier in the class.
     */
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_LAUNCH_BIG = sound("launch_big");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_LAUNCH_ICBM = sound("launch_icbm");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_MOTOR = sound("motor");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_JET = sound("jet");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_EXPLOSION = sound("explosion");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_EXPLOSION_FAR = sound("explosion_far");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_NUKE = sound("nuke");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_COUNTDOWN = sound("countdown");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_LOCK_SEARCH = sound("lock_search");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_LOCK_TONE = sound("lock_tone");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_SIREN = sound("siren");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_SAM_LAUNCH = sound("sam_launch");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_REENTRY = sound("reentry");
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> SND_THERMOBARIC = sound("thermobaric");

    /**
     * Registers a sound event whose id comes from AdvancedWar.id(name). As a variable-range event,
     * how far it carries depends on the volume it is played at rather than a fixed distance.
     */
    private static DeferredHolder<net.minecraft.sounds.SoundEvent,net.minecraft.sounds.SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> net.minecraft.sounds.SoundEvent
                .createVariableRangeEvent(AdvancedWar.id(name)));
    }

    // ── Particles ────────────────────────────────────────────────────
    public static final DeferredHolder<net.minecraft.core.particles.ParticleType<?>,net.minecraft.core.particles.SimpleParticleType> TRAIL_SMOKE = PARTICLES.register("trail_smoke", () -> new net.minecraft.core.particles.SimpleParticleType(true));
    /**
     * All five particle types are simple types with no extra data, each built with the same true
     * flag as trail_smoke.
     */
    public static final DeferredHolder<net.minecraft.core.particles.ParticleType<?>,net.minecraft.core.particles.SimpleParticleType> LAUNCH_SMOKE = PARTICLES.register("launch_smoke", () -> new net.minecraft.core.particles.SimpleParticleType(true));
    public static final DeferredHolder<net.minecraft.core.particles.ParticleType<?>,net.minecraft.core.particles.SimpleParticleType> NUKE_SMOKE = PARTICLES.register("nuke_smoke", () -> new net.minecraft.core.particles.SimpleParticleType(true));
    public static final DeferredHolder<net.minecraft.core.particles.ParticleType<?>,net.minecraft.core.particles.SimpleParticleType> NUKE_FIRE = PARTICLES.register("nuke_fire", () -> new net.minecraft.core.particles.SimpleParticleType(true));
    public static final DeferredHolder<net.minecraft.core.particles.ParticleType<?>,net.minecraft.core.particles.SimpleParticleType> BLAST_DUST = PARTICLES.register("blast_dust", () -> new net.minecraft.core.particles.SimpleParticleType(true));

    // ── Creative tab ─────────────────────────────────────────────────
    public static final DeferredHolder<net.minecraft.world.item.CreativeModeTab,net.minecraft.world.item.CreativeModeTab> TAB = TABS.register("main",
            () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.advancedwar.missiles"))
                    .withTabsBefore(net.minecraft.world.item.CreativeModeTabs.COMBAT)
                    .icon(() -> MISSILE_ITEMS.get("iskander").get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // Entries appear in the tab in the order they are accepted here. The items
                        // from NavalRegistry and AviationRegistry are resolved with get() when the
                        // tab is built, so those registries must also be registered by then.
                        out.accept(LAUNCH_PAD_ITEM);
                        out.accept(com.talvitia.advancedwar.naval.NavalRegistry.POSEIDON_TUBE_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.AIRFIELD_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.TU22M3_AIRFIELD_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.B52_AIRFIELD_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.MQ9_GCS_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.ORION_GCS_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.KA52_HELIPAD_ITEM.get());
                        out.accept(com.talvitia.advancedwar.aviation.AviationRegistry.AH64_HELIPAD_ITEM.get());
                        out.accept(com.talvitia.advancedwar.naval.NavalRegistry.SHIP_ITEM.get());
                        out.accept(com.talvitia.advancedwar.naval.NavalRegistry.SEA_DRONE_ITEM.get());
                        // Block items and deferred items are accepted directly; accept takes
                        // anything that supplies an item.
                        out.accept(S400_ITEM);
                        out.accept(PATRIOT_ITEM);
                        out.accept(IRON_DOME_ITEM);
                        out.accept(DESIGNATOR);
                        out.accept(LAUNCH_REMOTE);
                        // Launchers, then missile items, appear in MissileTypes order because both
                        // maps keep insertion order.
                        for (var l : LAUNCHERS.values()) out.accept(l);
                        // Rocket missiles are left out of the tab
                        for (var m : MISSILE_ITEMS.values())
                            if (!m.get().type.isRocket()) out.accept(m);
                        // Crafting components come last in the tab.
                        out.accept(MISSILE_CASING);
                        out.accept(ROCKET_MOTOR);
                        out.accept(GUIDANCE_UNIT);
                        out.accept(IR_SEEKER);
                        out.accept(HE_WARHEAD);
                        out.accept(NUCLEAR_WARHEAD);
                    })
                    .build());

    /**
     * Holds only static state, so no instances are made.
     */
    private ModRegistry() {}

    /**
     * Call with the mod event bus. Each register must be attached before the game fills its
     * registries, or its entries are never created and any get() on them fails.
     */
    public static void register(IEventBus bus) {
        for (net.neoforged.neoforge.registries.DeferredRegister<?> r : java.util.List.of(
                BLOCKS, ITEMS, ENTITIES, BLOCK_ENTITIES, SOUNDS, PARTICLES, COMPONENTS)) {
            // Each register except TABS is passed to Aliases.from with "warmissiles" before any
            // register is attached to the bus.
            Aliases.from(r, "warmissiles");
        }
        // Each deferred register listens on the bus and creates its entries when the game fills
        // that registry.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        BLOCK_ENTITIES.register(bus);
        SOUNDS.register(bus);
        PARTICLES.register(bus);
        // The creative tab register is attached here even though it was not passed to Aliases.from
        // above.
        TABS.register(bus);
        COMPONENTS.register(bus);
    }

    /**
     * Shorthand that builds an id through AdvancedWar.id, the same call sound() uses.
     */
    public static ResourceLocation rl(String path) { return AdvancedWar.id(path); }
}
