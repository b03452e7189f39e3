/*
 * Declares the aviation content's four deferred registers under the advancedwar namespace, with
 * their entries: an aircraft entity type, the airfield block, its block item and its block entity
 * type. The static fields only hold suppliers, and nothing is built until register attaches each
 * register to the mod event bus and the registries fire. The item and block entity suppliers call
 * AIRFIELD.get(), which works because blocks are registered before items and block entity types.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Aviation block/item/BE/entity registers, hooked to the mod bus as one unit.
 */
public final class AviationRegistry {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "advancedwar");

    /** Su-34 aircraft. */
    public static final DeferredHolder<EntityType<?>, EntityType<AircraftEntity>> SU34 =
            ENTITIES.register("su34",
                    () -> EntityType.Builder.<AircraftEntity>of(AircraftEntity::new, MobCategory.MISC)
                            .sized(4.0f, 1.6f)
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .fireImmune()
                            .build("su34"));

    /**
     * Hardness 4 and blast resistance 30; noOcclusion keeps it from hiding the faces of
     * neighbouring blocks, and it drops only with the correct tool.
     */
    public static final DeferredBlock<AirfieldBlock> AIRFIELD = BLOCKS.register("airfield",
            () -> new AirfieldBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .sound(SoundType.STONE)
                    .strength(4f, 30f)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * Stacks to 1, using the drone module's described block item with the key "airfield".
     */
    public static final DeferredItem<BlockItem> AIRFIELD_ITEM = ITEMS.register("airfield",
            () -> new DroneItems.DescribedBlock(AIRFIELD.get(), new Item.Properties().stacksTo(1),
                    "airfield"));

    /**
     * The type is valid only on the AIRFIELD block; build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<AirfieldBlockEntity>> AIRFIELD_BE =
            BLOCK_ENTITIES.register("airfield",
                    () -> BlockEntityType.Builder
                            .of(AirfieldBlockEntity::new, AIRFIELD.get())
                            .build(null));

    private AviationRegistry() {
    }

    /**
     * Every register must be attached here, or its entries never get registered.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
    }
}
