/*
 * Declares everything the aviation content adds to the game, all under the advancedwar namespace:
 * entity types for the jets, drones, helicopters and flares, the placeable blocks with their block
 * items, the block entity types bound to those blocks, and a rotor sound. Each entry is a deferred
 * holder whose supplier runs only when the game fires that registry's event, so the stand() and
 * shelter() properties and the .get() calls inside suppliers are resolved late. Nothing is
 * registered until register(IEventBus) attaches the five registers to the mod bus. Airfields,
 * helipads and ground control stations each pair one block, one single-stack item and one shared
 * block entity type.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entities, blocks, items and sounds for fixed-wing / rotary aviation. */
public final class AviationRegistry {

    /**
     * Static holder only; the private constructor stops instances from being made.
     */
    private AviationRegistry() {}

    /**
     * These four registers and SOUNDS below all use the advancedwar namespace, so each name passed
     * to register becomes advancedwar:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "advancedwar");

    // ---- Entities ----
    /** Su-34 attack jet. */
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> SU34 =
            ENTITIES.register("su34", () -> EntityType.Builder.of(AircraftEntity::new, MobCategory.MISC)
                    .sized(4.0f, 1.6f).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("su34"));

    /**
     * Same builder chain as SU34 with a larger 6 by 2.2 block hitbox; clientTrackingRange is in
     * chunks, and updateInterval(1) sends clients a position update every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> TU22M3 =
            ENTITIES.register("tu22m3", () -> EntityType.Builder.of(AircraftEntity::new, MobCategory.MISC)
                    .sized(6.0f, 2.2f).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("tu22m3"));

    /**
     * Largest airframe box here, 8 wide by 2.6 tall, with the same tracking settings as the other
     * jets.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> B52 =
            ENTITIES.register("b52", () -> EntityType.Builder.of(AircraftEntity::new, MobCategory.MISC)
                    .sized(8.0f, 2.6f).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("b52"));

    /** MQ-9 Reaper drone. */
    public static final DeferredHolder<EntityType<?>, EntityType<UavEntity>> MQ9 =
            ENTITIES.register("mq9", () -> EntityType.Builder.<UavEntity>of(UavEntity::new, MobCategory.MISC)
                    .sized(3.0f, 1.2f).eyeHeight(0.2f).clientTrackingRange(32).updateInterval(1)
                    .fireImmune().build("mq9"));

    /** Orion drone. */
    public static final DeferredHolder<EntityType<?>, EntityType<UavEntity>> ORION =
            ENTITIES.register("orion", () -> EntityType.Builder.<UavEntity>of(UavEntity::new, MobCategory.MISC)
                    .sized(2.6f, 1.0f).eyeHeight(0.2f).clientTrackingRange(32).updateInterval(1)
                    .fireImmune().build("orion"));

    /** Ka-52 attack helicopter. */
    public static final DeferredHolder<EntityType<?>, EntityType<HeliEntity>> KA52 =
            ENTITIES.register("ka52", () -> EntityType.Builder.<HeliEntity>of(HeliEntity::new, MobCategory.MISC)
                    .sized(4.0f, 2.6f).clientTrackingRange(24).updateInterval(1).fireImmune()
                    .build("ka52"));

    /** AH-64 Apache attack helicopter. */
    public static final DeferredHolder<EntityType<?>, EntityType<HeliEntity>> AH64 =
            ENTITIES.register("ah64", () -> EntityType.Builder.<HeliEntity>of(HeliEntity::new, MobCategory.MISC)
                    .sized(4.0f, 2.4f).clientTrackingRange(24).updateInterval(1).fireImmune()
                    .build("ah64"));

    /** Combat flare — burns and drifts, kills nothing. */
    public static final DeferredHolder<EntityType<?>, EntityType<FlareEntity>> FLARE =
            ENTITIES.register("flare", () -> EntityType.Builder.<FlareEntity>of(FlareEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(16).updateInterval(2).fireImmune()
                    .build("flare"));

    // ---- Blocks & items ----
    public static final DeferredBlock<AirfieldBlock> AIRFIELD =
            BLOCKS.register("airfield", () -> new AirfieldBlock(stand(), Airframe.SU34));
    /**
     * The supplier calls AIRFIELD.get(), which works because the game fills the block registry
     * before the item registry. stacksTo(1) makes the item unstackable, and the block and item can
     * share the id airfield because they sit in separate registries.
     */
    public static final DeferredItem<BlockItem> AIRFIELD_ITEM = ITEMS.register("airfield",
            () -> new DroneItems.DescribedBlock(AIRFIELD.get(), new Item.Properties().stacksTo(1), "airfield"));

    /**
     * Same airfield block class as AIRFIELD; only the Airframe value passed in differs.
     */
    public static final DeferredBlock<AirfieldBlock> TU22M3_AIRFIELD =
            BLOCKS.register("tu22m3_airfield", () -> new AirfieldBlock(stand(), Airframe.TU22M3));
    public static final DeferredItem<BlockItem> TU22M3_AIRFIELD_ITEM = ITEMS.register("tu22m3_airfield",
            () -> new DroneItems.DescribedBlock(TU22M3_AIRFIELD.get(),
                    new Item.Properties().stacksTo(1), "tu22m3_airfield"));

    public static final DeferredBlock<AirfieldBlock> B52_AIRFIELD =
            BLOCKS.register("b52_airfield", () -> new AirfieldBlock(stand(), Airframe.B52));
    public static final DeferredItem<BlockItem> B52_AIRFIELD_ITEM = ITEMS.register("b52_airfield",
            () -> new DroneItems.DescribedBlock(B52_AIRFIELD.get(),
                    new Item.Properties().stacksTo(1), "b52_airfield"));

    /**
     * Ground control stations take shelter() rather than stand(), and each is bound to one
     * UavKind.
     */
    public static final DeferredBlock<GcsBlock> MQ9_GCS =
            BLOCKS.register("mq9_gcs", () -> new GcsBlock(shelter(), UavKind.REAPER));
    public static final DeferredItem<BlockItem> MQ9_GCS_ITEM = ITEMS.register("mq9_gcs",
            () -> new DroneItems.DescribedBlock(MQ9_GCS.get(), new Item.Properties().stacksTo(1), "mq9_gcs"));

    public static final DeferredBlock<GcsBlock> ORION_GCS =
            BLOCKS.register("orion_gcs", () -> new GcsBlock(shelter(), UavKind.ORION));
    public static final DeferredItem<BlockItem> ORION_GCS_ITEM = ITEMS.register("orion_gcs",
            () -> new DroneItems.DescribedBlock(ORION_GCS.get(), new Item.Properties().stacksTo(1), "orion_gcs"));

    /**
     * One block entity type serves both GCS blocks. A block left out of this list cannot host the
     * type, so any new GCS block must be added here. The id uav_gcs matches neither block name,
     * and build(null) registers the type without a data-fixer type.
     */
    public static final Supplier<BlockEntityType<GcsBlockEntity>> GCS_BE = BLOCK_ENTITIES.register("uav_gcs",
            () -> BlockEntityType.Builder.of(GcsBlockEntity::new,
                    MQ9_GCS.get(), ORION_GCS.get()).build(null));

    /**
     * Helipads reuse the stone stand() properties and carry the HeliKind they are tied to.
     */
    public static final DeferredBlock<HelipadBlock> KA52_HELIPAD =
            BLOCKS.register("ka52_helipad", () -> new HelipadBlock(stand(), HeliKind.KA52));
    public static final DeferredItem<BlockItem> KA52_HELIPAD_ITEM = ITEMS.register("ka52_helipad",
            () -> new DroneItems.DescribedBlock(KA52_HELIPAD.get(),
                    new Item.Properties().stacksTo(1), "ka52_helipad"));

    public static final DeferredBlock<HelipadBlock> AH64_HELIPAD =
            BLOCKS.register("ah64_helipad", () -> new HelipadBlock(stand(), HeliKind.AH64));
    public static final DeferredItem<BlockItem> AH64_HELIPAD_ITEM = ITEMS.register("ah64_helipad",
            () -> new DroneItems.DescribedBlock(AH64_HELIPAD.get(),
                    new Item.Properties().stacksTo(1), "ah64_helipad"));

    /**
     * Shared block entity type for both helipad blocks; the same rule applies, so a new helipad
     * block has to be listed here.
     */
    public static final Supplier<BlockEntityType<HelipadBlockEntity>> HELIPAD_BE = BLOCK_ENTITIES.register("helipad",
            () -> BlockEntityType.Builder.of(HelipadBlockEntity::new,
                    KA52_HELIPAD.get(), AH64_HELIPAD.get()).build(null));

    // ---- Sounds ----
    public static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");

    /** Helicopter rotor sound. */
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> SND_ROTOR =
            SOUNDS.register("heli_rotor", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(AdvancedWar.id("heli_rotor")));

    /**
     * Declared after SOUNDS, but static fields only need BLOCK_ENTITIES to be set first, and it
     * is. The supplier, with its .get() calls on the three airfield blocks, runs later during
     * block entity registration.
     */
    public static final Supplier<BlockEntityType<AirfieldBlockEntity>> AIRFIELD_BE = BLOCK_ENTITIES.register("airfield",
            () -> BlockEntityType.Builder.of(AirfieldBlockEntity::new,
                    AIRFIELD.get(), TU22M3_AIRFIELD.get(), B52_AIRFIELD.get()).build(null));

    /**
     * Stone-like properties shared by airfields and helipads: hardness 4, blast resistance 30,
     * noOcclusion so the block hides no neighbouring faces, and drops only when mined with the
     * correct tool.
     */
    private static BlockBehaviour.Properties stand() {
        return BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.STONE)
                .sound(net.minecraft.world.level.block.SoundType.STONE)
                .strength(4.0f, 30.0f).noOcclusion().requiresCorrectToolForDrops();
    }

    /** Metal block properties for the ground control stations. */
    private static BlockBehaviour.Properties shelter() {
        // Differs from stand() only in light grey map colour, metal sound and a lower blast
        // resistance of 20.
        return BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GRAY)
                .sound(net.minecraft.world.level.block.SoundType.METAL)
                .strength(4.0f, 20.0f).noOcclusion().requiresCorrectToolForDrops();
    }

    /**
     * Call once with the mod event bus while the mod is being constructed. Each register adds its
     * own listener, and the game handles registries in its own order, so the order of these calls
     * does not change which registry fills first.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
    }
}
