/*
 * Registers everything in the command grid with NeoForge deferred registers under the
 * "advancedwar" namespace. The static block goes through every CommsKind and registers one block
 * and one described BlockItem under the kind's id, then records them in the BLOCK and ITEM maps.
 * The finder, the radar, their block entity types, the node block entity type and the network tab
 * are registered after that. NODE_BE and the tab both read those maps, and their suppliers do so
 * only when the registry fires. register must be called with the mod event bus, or none of the
 * suppliers ever run.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry plumbing for the command grid: one block per comms kind, deployable cable, the direction
 *  finder, the counter-battery radar, the node block entity type and the network tab. */
public final class CommsRegistry {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
            .create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister
            .create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    /**
     * Both maps must be declared above the static block. Static initialisers run in text order, so
     * moving the maps below it would leave the block writing into null.
     */
    public static final Map<CommsKind, DeferredBlock<CommsBlock>> BLOCK = new EnumMap<>(CommsKind.class);
    public static final Map<CommsKind, DeferredItem<BlockItem>> ITEM = new EnumMap<>(CommsKind.class);

    static {
        for (CommsKind k : CommsKind.values()) {
            // Each kind is registered under its own id, so ids must differ from each other and
            // from field_cable, direction_finder and counter_battery_radar, or the names would
            // clash.
            DeferredBlock<CommsBlock> b = BLOCKS.register(k.id,
                    () -> new CommsBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                            .sound(SoundType.METAL).strength(4.0F, 8.0F)
                            .noOcclusion()
                            .requiresCorrectToolForDrops(),
                            k));
            BLOCK.put(k, b);
            // b.get() runs lazily inside the item supplier, after blocks have been registered, so
            // the item can bind to the finished block.
            ITEM.put(k, ITEMS.register(k.id, () -> new DroneItems.DescribedBlock(b.get(),
                    new Item.Properties(), k.id)));
        }
    }

    /**
     * The cable is an item only, with no block of its own here.
     */
    public static final DeferredItem<FieldCableItem> FIELD_CABLE =
            ITEMS.register("field_cable", () -> new FieldCableItem(new Item.Properties()));

    public static final DeferredBlock<DirectionFinderBlock> FINDER =
            BLOCKS.register("direction_finder",
                    () -> new DirectionFinderBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GREEN)
                            .sound(SoundType.METAL).strength(4.0F, 8.0F)
                            .noOcclusion().requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> FINDER_ITEM = ITEMS.register("direction_finder",
            () -> new DroneItems.DescribedBlock(FINDER.get(), new Item.Properties(), "direction_finder"));
    /**
     * build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<DirectionFinderBlockEntity>> FINDER_BE =
            BLOCK_ENTITIES.register("direction_finder",
                    () -> BlockEntityType.Builder.of(DirectionFinderBlockEntity::new, FINDER.get()).build(null));

    /** Counter-battery radar: traces hostile rockets and ballistic missiles back to their launch area. */
    public static final DeferredBlock<CounterBatteryBlock> CBR = BLOCKS.register(
            "counter_battery_radar", () -> new CounterBatteryBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .sound(SoundType.METAL).strength(4.0F, 8.0F)
                    .noOcclusion().requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> CBR_ITEM = ITEMS.register("counter_battery_radar",
            () -> new DroneItems.DescribedBlock(CBR.get(), new Item.Properties(),
                    "counter_battery_radar"));
    public static final Supplier<BlockEntityType<CounterBatteryBlockEntity>> CBR_BE =
            BLOCK_ENTITIES.register("counter_battery_radar",
                    () -> BlockEntityType.Builder.of(CounterBatteryBlockEntity::new, CBR.get()).build(null));

    /**
     * One block entity type serves every comms kind. The valid-block array is collected from BLOCK
     * when the supplier runs, so it depends on the static block having filled the map.
     */
    public static final Supplier<BlockEntityType<CommsBlockEntity>> NODE_BE =
            BLOCK_ENTITIES.register("comms_node",
                    () -> BlockEntityType.Builder.of(CommsBlockEntity::new,
                            BLOCK.values().stream().map(DeferredHolder::get).toArray(Block[]::new))
                            .build(null));

    /**
     * The tab is ordered after the mod's "power" tab and uses the radio item as its icon.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("network", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.network"))
                    .withTabsBefore(AdvancedWar.id("power"))
                    .icon(() -> ITEM.get(CommsKind.RADIO).get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // Kinds are listed in enum order, followed by the cable, the finder and
                        // the radar.
                        for (CommsKind k : CommsKind.values()) {
                            out.accept(ITEM.get(k).get());
                        }
                        out.accept(FIELD_CABLE.get());
                        out.accept(FINDER_ITEM.get());
                        out.accept(CBR_ITEM.get());
                    })
                    .build());

    private CommsRegistry() {}

    /**
     * All four registers must be attached here. A register that is left out never fires its
     * entries.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
    }
}
