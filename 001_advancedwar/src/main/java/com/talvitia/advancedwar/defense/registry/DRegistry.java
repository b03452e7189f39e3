/*
 * Declares the defense section's deferred registers and fills them while the class initializes:
 * fortification blocks with their items, an armored door and hatch, one big door block and item
 * per DoorKind, drone, smoke and grenade entity types, launcher and station blocks with their
 * block entity types, sounds and one creative tab. Items pass through tab() or fort(), which
 * append them to TAB_ITEMS in declaration order, and the tab's displayItems walks that list later.
 * Static fields run top to bottom, so holders that need other entries call get() only inside
 * suppliers, which run when the registers fire. register(bus) attaches the registers to the mod
 * bus so those suppliers are invoked.
 */
package com.talvitia.advancedwar.defense.registry;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.block.BarbedWireBlock;
import com.talvitia.advancedwar.defense.block.FortItem;
import com.talvitia.advancedwar.defense.block.ShapedBlock;
import com.talvitia.advancedwar.defense.door.BigDoorBlock;
import com.talvitia.advancedwar.defense.door.BigDoorBlockEntity;
import com.talvitia.advancedwar.defense.door.BigDoorItem;
import com.talvitia.advancedwar.defense.door.DoorKind;
import com.talvitia.advancedwar.defense.drone.DroneItems;
import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.talvitia.advancedwar.defense.drone.GeranEntity;
import com.talvitia.advancedwar.defense.drone.GeranLauncherBlock;
import com.talvitia.advancedwar.defense.drone.GeranLauncherBlockEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorDroneEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorStationBlock;
import com.talvitia.advancedwar.defense.drone.InterceptorStationBlockEntity;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Реестры оборонного раздела: крепостные блоки, двери, дроны, их станции,
 * звуки и творческая вкладка. */
public final class DRegistry {
    /**
     * All six registers use the "advancedwar" namespace; nothing declared below is constructed
     * until register(bus) has attached its register and the registry event runs the supplier.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    /**
     * Must stay above every field that calls fort() or tab(), because static initializers run in
     * textual order; declared lower, it would still be null on the first fort() call and class
     * initialization would throw.
     */
    private static final java.util.List<java.util.function.Supplier<? extends Item>> TAB_ITEMS = new java.util.ArrayList<>();

    // ── Крепостные структуры — материалы ──
    public static final DeferredBlock<Block> SANDBAGS = fort("sandbags", true,
            Block::new, props(MapColor.SAND, SoundType.SAND, 1.2F, 15.0F, false));
    /**
     * Slabs, stairs and the pane pass false as the describe flag of FortItem, while full blocks
     * pass true. Each props() call builds a fresh Properties, so sandbags and their slab share
     * values but not the object.
     */
    public static final DeferredBlock<SlabBlock> SANDBAG_SLAB = fort("sandbag_slab", false,
            SlabBlock::new, props(MapColor.SAND, SoundType.SAND, 1.2F, 15.0F, false));
    public static final DeferredBlock<Block> CONCRETE = fort("concrete_block", true,
            Block::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 45.0F, true));
    public static final DeferredBlock<SlabBlock> CONCRETE_SLAB = fort("concrete_slab", false,
            SlabBlock::new, props(MapColor.STONE, SoundType.STONE, 3.0F, 45.0F, true));
    /**
     * CONCRETE.get() is reached only inside the factory, during block registration, after
     * CONCRETE's own supplier has run; calling it at field initialization would fail because the
     * holder is not bound yet.
     */
    public static final DeferredBlock<StairBlock> CONCRETE_STAIRS = fort("concrete_stairs", false,
            p -> new StairBlock(CONCRETE.get().defaultBlockState(), p),
            props(MapColor.STONE, SoundType.STONE, 3.0F, 45.0F, true));
    public static final DeferredBlock<Block> GABION = fort("gabion", true,
            Block::new, props(MapColor.COLOR_GRAY, SoundType.CHAIN, 2.5F, 70.0F, true));
    public static final DeferredBlock<TransparentBlock> ARMORED_GLASS = fort("armored_glass", true,
            TransparentBlock::new, glass(props(MapColor.NONE, SoundType.GLASS, 6.0F, 250.0F, true)));
    /**
     * IronBarsBlock gives the pane the connecting thin shape of vanilla panes and bars; the same
     * glass() rules as the full block apply.
     */
    public static final DeferredBlock<IronBarsBlock> ARMORED_GLASS_PANE = fort("armored_glass_pane", false,
            IronBarsBlock::new, glass(props(MapColor.NONE, SoundType.GLASS, 6.0F, 250.0F, true)));

    // ── Крепостные структуры — усиленные блоки ──
    public static final DeferredBlock<Block> REINFORCED_CONCRETE = fort("reinforced_concrete", true,
            Block::new, props(MapColor.STONE, SoundType.STONE, 8.0F, 300.0F, true));
    /**
     * The reinforced tier repeats its props() call for block, slab and stairs, so changing
     * hardness or resistance means editing all three together.
     */
    public static final DeferredBlock<SlabBlock> REINFORCED_CONCRETE_SLAB = fort("reinforced_concrete_slab", false,
            SlabBlock::new, props(MapColor.STONE, SoundType.STONE, 8.0F, 300.0F, true));
    public static final DeferredBlock<StairBlock> REINFORCED_CONCRETE_STAIRS = fort("reinforced_concrete_stairs", false,
            p -> new StairBlock(REINFORCED_CONCRETE.get().defaultBlockState(), p),
            props(MapColor.STONE, SoundType.STONE, 8.0F, 300.0F, true));
    /**
     * Resistance climbs by tier: 45 for concrete, 300 reinforced, 1000 armor plate, 2500 bunker
     * concrete, 8000 antinuke plate.
     */
    public static final DeferredBlock<Block> ARMOR_PLATE = fort("armor_plate", true,
            Block::new, props(MapColor.METAL, SoundType.NETHERITE_BLOCK, 20.0F, 1000.0F, true));
    /**
     * PushReaction.BLOCK makes pistons unable to move this block and the antinuke plate; the
     * lighter tiers keep the default and can be pushed.
     */
    public static final DeferredBlock<Block> BUNKER_CONCRETE = fort("bunker_concrete", true,
            Block::new, props(MapColor.DEEPSLATE, SoundType.DEEPSLATE_BRICKS, 35.0F, 2500.0F, true)
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<Block> ANTINUKE_PLATE = fort("antinuke_plate", true,
            Block::new, props(MapColor.COLOR_BLACK, SoundType.NETHERITE_BLOCK, 50.0F, 8000.0F, true)
                    .pushReaction(PushReaction.BLOCK));
    /** Колючая проволока: без коллизии, ломается при сдвиге поршнем. */
    public static final DeferredBlock<BarbedWireBlock> BARBED_WIRE = fort("barbed_wire", true,
            BarbedWireBlock::new, props(MapColor.METAL, SoundType.CHAIN, 1.5F, 5.0F, true)
                    .noCollission().forceSolidOn().noOcclusion().pushReaction(PushReaction.DESTROY));
    /** Блоки с особой формой: ступенчатые зубы дракона и ёж. */
    public static final DeferredBlock<ShapedBlock> DRAGON_TEETH = fort("dragon_teeth", true,
            p -> new ShapedBlock(p, Shapes.or(
                    Block.box(0, 0, 0, 16, 6, 16),
                    Block.box(2, 6, 2, 14, 11, 14),
                    Block.box(4, 11, 4, 12, 16, 12))),
            props(MapColor.STONE, SoundType.STONE, 3.0F, 45.0F, true).noOcclusion());
    /**
     * Block.box works in sixteenths of a block, so the hedgehog fills x and z from 1 to 15 and y
     * from 0 to 15, a 14×15×14 box; noOcclusion keeps neighbouring faces rendered around the gaps.
     */
    public static final DeferredBlock<ShapedBlock> CZECH_HEDGEHOG = fort("czech_hedgehog", true,
            p -> new ShapedBlock(p, Block.box(1, 0, 1, 15, 15, 15)),
            props(MapColor.COLOR_BROWN, SoundType.METAL, 5.0F, 300.0F, true).noOcclusion());

    // ── Набор поведения и звуков броневой двери и люка ──
    public static final net.minecraft.world.level.block.state.properties.BlockSetType ARMORED_SET =
            net.minecraft.world.level.block.state.properties.BlockSetType.register(
                    new net.minecraft.world.level.block.state.properties.BlockSetType(
                            "advancedwar_armored", true, false, false,
                            net.minecraft.world.level.block.state.properties.BlockSetType.PressurePlateSensitivity.MOBS,
                            SoundType.NETHERITE_BLOCK,
                            net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE,
                            net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN,
                            net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_CLOSE,
                            net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN,
                            net.minecraft.sounds.SoundEvents.METAL_PRESSURE_PLATE_CLICK_OFF,
                            net.minecraft.sounds.SoundEvents.METAL_PRESSURE_PLATE_CLICK_ON,
                            net.minecraft.sounds.SoundEvents.STONE_BUTTON_CLICK_OFF,
                            net.minecraft.sounds.SoundEvents.STONE_BUTTON_CLICK_ON));

    // ── Дверные блоки ──
    public static final DeferredBlock<DoorBlock> ARMORED_DOOR = BLOCKS.register("armored_door",
            () -> new DoorBlock(ARMORED_SET, props(MapColor.METAL, SoundType.NETHERITE_BLOCK,
                    20.0F, 1000.0F, true).noOcclusion().pushReaction(PushReaction.BLOCK)));
    /**
     * The door skips fort() because a door needs DoubleHighBlockItem, which places both halves;
     * tab() still adds it to the tab list, and the block is resolved inside the supplier.
     */
    public static final DeferredItem<DoubleHighBlockItem> ARMORED_DOOR_ITEM = tab(ITEMS.register("armored_door",
            () -> new DoubleHighBlockItem(ARMORED_DOOR.get(), new Item.Properties())));
    /**
     * The hatch does go through fort(), so it gets a FortItem with describe true; isValidSpawn
     * false keeps mobs from spawning on a closed hatch.
     */
    public static final DeferredBlock<TrapDoorBlock> ARMORED_HATCH = fort("armored_hatch", true,
            p -> new TrapDoorBlock(ARMORED_SET, p),
            props(MapColor.METAL, SoundType.NETHERITE_BLOCK, 20.0F, 1000.0F, true).noOcclusion()
                    .isValidSpawn((s, l, pos, e) -> false).pushReaction(PushReaction.BLOCK));

    // ── Большие двери: блок и предмет на каждый DoorKind ──
    public static final java.util.Map<DoorKind, DeferredBlock<BigDoorBlock>> BIG_DOORS =
            new java.util.EnumMap<>(DoorKind.class);

    static {
        // Runs at this point of class initialization, so BIG_DOORS is full before BIG_DOOR_BE is
        // declared. Each kind registers a block and an item under k.id, so ids must be unique
        // among kinds and among other names in BLOCKS and ITEMS; DeferredRegister rejects a
        // duplicate name.
        for (DoorKind k : DoorKind.values()) {
            // Horizontal kinds get a stone map colour and the rest metal; hardness and resistance
            // come from the kind itself, and spawning on the door is disabled as on the hatch.
            var b = BLOCKS.register(k.id, () -> new BigDoorBlock(k, props(
                    k.horizontal ? MapColor.STONE : MapColor.METAL, SoundType.NETHERITE_BLOCK,
                    k.hardness, k.resistance, true)
                    .noOcclusion().pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((s, l, pos, e) -> false)));
            // EnumMap iterates in DoorKind declaration order, which fixes the order of the
            // valid-block array built for BIG_DOOR_BE.
            BIG_DOORS.put(k, b);
            // b is a fresh local on each pass, so every item supplier captures its own kind's
            // block rather than the last one.
            tab(ITEMS.register(k.id, () -> new BigDoorItem(b.get(), new Item.Properties())));
        }
    }

    /**
     * One block entity type serves every big door; the supplier streams BIG_DOORS at registration
     * time and resolves each block with get(), which works because blocks register before block
     * entity types. build(null) supplies no data-fixer type.
     */
    public static final java.util.function.Supplier<BlockEntityType<BigDoorBlockEntity>> BIG_DOOR_BE =
            BLOCK_ENTITIES.register("big_door", () -> BlockEntityType.Builder
                    .of(BigDoorBlockEntity::new,
                            BIG_DOORS.values().stream().map(DeferredBlock::get).toArray(Block[]::new))
                    .build(null));

    // ── Сущности ──────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<GeranEntity>> GERAN =
            ENTITIES.register("geran", () -> EntityType.Builder.<GeranEntity>of(GeranEntity::new, MobCategory.MISC)
                    .sized(2.0F, 0.6F)
                    .clientTrackingRange(24).updateInterval(1).fireImmune()
                    .build("geran"));

    /**
     * Entity sizes are width then height in blocks: the FPV drone is 0.45 wide and 0.2 tall, with
     * eyes at 0.08. updateInterval(1) sends position updates every tick, as for the geran and
     * interceptor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FpvDroneEntity>> FPV_DRONE =
            ENTITIES.register("fpv_drone", () -> EntityType.Builder.<FpvDroneEntity>of(
                    FpvDroneEntity::new, MobCategory.MISC)
                    .sized(0.45F, 0.2F).eyeHeight(0.08F)
                    .clientTrackingRange(16).updateInterval(1)
                    .build("fpv_drone"));
    /**
     * Like the geran, the interceptor is fire-immune; the FPV drone is not.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InterceptorDroneEntity>> INTERCEPTOR_DRONE =
            ENTITIES.register("interceptor_drone", () -> EntityType.Builder.<InterceptorDroneEntity>of(
                    InterceptorDroneEntity::new, MobCategory.MISC)
                    .sized(0.35F, 0.3F)
                    .clientTrackingRange(16).updateInterval(1).fireImmune()
                    .build("interceptor_drone"));
    /** The smoke screen that hides laser spots, and the grenade that lays it. */
    public static final DeferredHolder<EntityType<?>, EntityType<com.talvitia.advancedwar.defense.SmokeEntity>> SMOKE =
            ENTITIES.register("smoke", () -> EntityType.Builder.<com.talvitia.advancedwar.defense.SmokeEntity>of(
                    com.talvitia.advancedwar.defense.SmokeEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(24).updateInterval(20).fireImmune()
                    .build("smoke"));
    /**
     * The grenade tracks at a range of 4 chunks with updates every 10 ticks, and the smoke cloud
     * at 24 chunks every 20 ticks, far coarser than the drones.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.talvitia.advancedwar.defense.SmokeGrenadeEntity>> SMOKE_GRENADE =
            ENTITIES.register("smoke_grenade", () -> EntityType.Builder.<com.talvitia.advancedwar.defense.SmokeGrenadeEntity>of(
                    com.talvitia.advancedwar.defense.SmokeGrenadeEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4).updateInterval(10)
                    .build("smoke_grenade"));
    /**
     * Smoke grenades stack to 16 and go through tab(), so they appear in the defense tab.
     */
    public static final DeferredItem<com.talvitia.advancedwar.defense.SmokeGrenadeItem> SMOKE_GRENADE_ITEM = tab(ITEMS.register(
            "smoke_grenade", () -> new com.talvitia.advancedwar.defense.SmokeGrenadeItem(new Item.Properties().stacksTo(16))));

    /**
     * Geran items stack to 5; the string passed to Described matches the registry name.
     */
    public static final DeferredItem<DroneItems.Described> GERAN_ITEM = tab(ITEMS.register("geran",
            () -> new DroneItems.Described(new Item.Properties().stacksTo(5), "geran")));

    // ── Пусковая установка герани ──
    public static final DeferredBlock<GeranLauncherBlock> GERAN_LAUNCHER = BLOCKS.register("geran_launcher",
            () -> new GeranLauncherBlock(props(MapColor.COLOR_GREEN, SoundType.METAL, 5.0F, 60.0F, true)
                    .noOcclusion()));
    /**
     * The field is typed as BlockItem although the supplier builds a DroneItems.DescribedBlock, so
     * callers see only the BlockItem API.
     */
    public static final DeferredItem<BlockItem> GERAN_LAUNCHER_ITEM = tab(ITEMS.register("geran_launcher",
            () -> new DroneItems.DescribedBlock(GERAN_LAUNCHER.get(), new Item.Properties(), "geran_launcher")));
    /**
     * The launcher block entity type is valid for the launcher block alone, resolved inside the
     * supplier like the big door type.
     */
    public static final java.util.function.Supplier<BlockEntityType<GeranLauncherBlockEntity>> GERAN_LAUNCHER_BE =
            BLOCK_ENTITIES.register("geran_launcher",
                    () -> BlockEntityType.Builder.of(GeranLauncherBlockEntity::new, GERAN_LAUNCHER.get()).build(null));

    // ── FPV-дроны и перехватчик ────────────────────
    public static final DeferredItem<DroneItems.Fpv> FPV_HEAT_ITEM = tab(ITEMS.register("fpv_drone_heat",
            () -> new DroneItems.Fpv(new Item.Properties().stacksTo(4), 0)));
    /**
     * Heat and fiber variants pass 0 as the second argument and frag passes 1; only the fiber
     * variant adds the third argument, true. All three stack to 4.
     */
    public static final DeferredItem<DroneItems.Fpv> FPV_FRAG_ITEM = tab(ITEMS.register("fpv_drone_frag",
            () -> new DroneItems.Fpv(new Item.Properties().stacksTo(4), 1)));
    /** Оптоволоконный вариант FPV-дрона. */
    public static final DeferredItem<DroneItems.Fpv> FPV_FIBER_ITEM = tab(ITEMS.register("fpv_drone_fiber",
            () -> new DroneItems.Fpv(new Item.Properties().stacksTo(4), 0, true)));
    /**
     * Registered through tab() like the other items, but the identity check in displayItems leaves
     * it out of the tab.
     */
    public static final DeferredItem<DroneItems.Described> INTERCEPTOR_ITEM = tab(ITEMS.register("interceptor_drone",
            () -> new DroneItems.Described(new Item.Properties().stacksTo(8), "interceptor_drone")));

    // ── Станция перехватчиков ──
    public static final DeferredBlock<InterceptorStationBlock> INTERCEPTOR_STATION = BLOCKS.register(
            "interceptor_station", () -> new InterceptorStationBlock(
                    props(MapColor.COLOR_GREEN, SoundType.METAL, 5.0F, 60.0F, true).noOcclusion()));
    /**
     * Built the same way as the launcher item and likewise dropped from the tab by the same check.
     */
    public static final DeferredItem<BlockItem> INTERCEPTOR_STATION_ITEM = tab(ITEMS.register(
            "interceptor_station", () -> new DroneItems.DescribedBlock(
                    INTERCEPTOR_STATION.get(), new Item.Properties(), "interceptor_station")));
    /**
     * Tied only to INTERCEPTOR_STATION; any further station block needs adding to this builder to
     * host the block entity.
     */
    public static final java.util.function.Supplier<BlockEntityType<InterceptorStationBlockEntity>> INTERCEPTOR_STATION_BE =
            BLOCK_ENTITIES.register("interceptor_station",
                    () -> BlockEntityType.Builder.of(InterceptorStationBlockEntity::new,
                            INTERCEPTOR_STATION.get()).build(null));

    // ── Звуки ──────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_DOOR_OPEN = sound("door_open");
    /**
     * Each sound constant is registered when its field initializes, using sound() below, which is
     * callable before its own declaration because it is a static method.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_DOOR_CLOSE = sound("door_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_VAULT_DOOR = sound("vault_door");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_HATCH_OPEN = sound("hatch_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_HATCH_CLOSE = sound("hatch_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_DOOR_DENIED = sound("door_denied");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_SILO_ALARM = sound("silo_alarm");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_GERAN_ENGINE = sound("geran_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_FPV_MOTOR = sound("fpv_motor");

    /**
     * Registers a variable-range event whose location is AdvancedWar.id(name), so the registry
     * name and the event id always agree.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(name)));
    }

    /**
     * withTabsBefore places this tab after the air_defense tab, and the icon uses the armor
     * plate's item registered by fort().
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("defense",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.defense"))
                    .withTabsBefore(AdvancedWar.id("air_defense"))
                    .icon(() -> ARMOR_PLATE.get().asItem().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // Перехватчик и его станция во вкладку не попадают.
                        for (var item : TAB_ITEMS) {
                            // Reference comparison works because tab() returns the same
                            // DeferredItem it stores, so the fields and list entries are identical
                            // objects.
                            if (item == INTERCEPTOR_ITEM || item == INTERCEPTOR_STATION_ITEM) continue;
                            // get() runs only when the tab is built for display, long after
                            // registration, so every supplier has already been resolved.
                            out.accept(item.get());
                        }
                    })
                    .build());

    /**
     * Only static members; the class is never instantiated.
     */
    private DRegistry() {
    }

    /**
     * The tool flag picks whether drops need the correct tool: sandbags pass false and drop by
     * hand, while concrete and heavier blocks pass true and drop nothing without the right tool.
     */
    private static BlockBehaviour.Properties props(MapColor color, net.minecraft.world.level.block.SoundType sound,
                                                   float hardness, float resistance, boolean tool) {
        // strength(hardness, resistance) sets mining time and explosion resistance separately,
        // e.g. 3.0 and 45.0 for concrete.
        var p = BlockBehaviour.Properties.of().mapColor(color).sound(sound).strength(hardness, resistance);
        return tool ? p.requiresCorrectToolForDrops() : p;
    }

    /** Прозрачная броня: мобы на ней не спавнятся, она не проводит сигнал,
     * не душит и не закрывает обзор. */
    private static BlockBehaviour.Properties glass(BlockBehaviour.Properties p) {
        // Chains onto and returns the Properties it receives, so it must be given a fresh props()
        // result rather than one shared with an opaque block.
        return p.noOcclusion().isValidSpawn((s, l, pos, e) -> false)
                .isRedstoneConductor((s, l, pos) -> false)
                .isSuffocating((s, l, pos) -> false)
                .isViewBlocking((s, l, pos) -> false);
    }

    /**
     * Appends the holder and hands it back, letting field initializers wrap ITEMS.register(...) in
     * one expression; the returned object is the list entry itself.
     */
    private static <I extends Item> DeferredItem<I> tab(DeferredItem<I> item) {
        TAB_ITEMS.add(item);
        return item;
    }

    /** Крепостной блок: регистрирует блок с предметом FortItem и добавляет
     * предмет во вкладку. */
    private static <B extends Block> DeferredBlock<B> fort(String name, boolean describe,
                                                           java.util.function.Function<BlockBehaviour.Properties, B> factory,
                                                           BlockBehaviour.Properties props) {
        // props is captured by the supplier and handed to factory once, when the block registers,
        // not at field initialization.
        var block = BLOCKS.register(name, () -> factory.apply(props));
        var item = ITEMS.register(name,
                () -> new FortItem(block.get(), new Item.Properties(), describe));
        // Adds the item to the tab list directly instead of through tab(), with the same effect;
        // it is not returned, so fort() callers hold only the block.
        TAB_ITEMS.add(item);
        return block;
    }

    /**
     * Must be called once, during mod construction, before the registry events fire; registering
     * late or twice would miss or reject the entries.
     */
    public static void register(IEventBus bus) {
        // Алиасы для id из пространства wmdefense.
        for (DeferredRegister<?> r : List.of(BLOCKS, ITEMS, BLOCK_ENTITIES, ENTITIES, SOUNDS)) {
            // Aliases.from gets the five content registers before they reach the bus; TABS is left
            // out.
            com.talvitia.advancedwar.registry.Aliases.from(r, "wmdefense");
        }
        // Blocks are attached first; items, block entity types and the tab all resolve blocks
        // inside their suppliers.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        // The tab register is attached last and is the only one not passed to Aliases.from.
        TABS.register(bus);
    }
}
