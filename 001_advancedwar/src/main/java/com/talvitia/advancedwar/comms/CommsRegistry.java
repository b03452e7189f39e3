/*
 * Registers the comms blocks, their items, the field cable, the direction finder with its block
 * entity, and the network creative tab under the "advancedwar" namespace. Each CommsKind gets one
 * block and one item, kept in enum-keyed maps so later suppliers and the tab can look them up by
 * kind. Entries are deferred: their suppliers run only after register has attached the four
 * registers to the mod event bus.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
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

/** Registration for the comms net and its creative tab. */
public final class CommsRegistry {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    /**
     * EnumMap iterates in CommsKind declaration order, which sets the order of the node block
     * entity's valid blocks and of the tab listing.
     */
    public static final Map<CommsKind, DeferredBlock<CommsBlock>> BLOCK = new EnumMap<>(CommsKind.class);
    public static final Map<CommsKind, DeferredItem<BlockItem>> ITEM = new EnumMap<>(CommsKind.class);

    static {
        // The static block sits above FIELD_CABLE and the other fields, so both maps are filled
        // during class initialisation, before any supplier that reads them can run.
        for (CommsKind k : CommsKind.values()) {
            // Every kind shares the same properties: hardness 4, blast resistance 8, metal sound,
            // no occlusion, and drops only with the correct tool. The kind is passed into the
            // block itself.
            DeferredBlock<CommsBlock> b = BLOCKS.register(k.id,
                    () -> new CommsBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                            .sound(SoundType.METAL).strength(4.0f, 8.0f)
                            .noOcclusion().requiresCorrectToolForDrops(), k));
            BLOCK.put(k, b);
            // The item supplier resolves b lazily, so it relies on the block already being
            // registered when items are built.
            ITEM.put(k, ITEMS.register(k.id,
                    () -> new DroneItems.DescribedBlock(b.get(), new Item.Properties(), k.id)));
        }
    }

    public static final DeferredItem<FieldCableItem> FIELD_CABLE = ITEMS.register("field_cable",
            () -> new FieldCableItem(new Item.Properties()));

    public static final DeferredBlock<DirectionFinderBlock> FINDER = BLOCKS.register("direction_finder",
            () -> new DirectionFinderBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN).sound(SoundType.METAL)
                    .strength(4.0f, 8.0f).noOcclusion().requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> FINDER_ITEM = ITEMS.register("direction_finder",
            () -> new DroneItems.DescribedBlock(FINDER.get(), new Item.Properties(),
                    "direction_finder"));
    /**
     * The finder's block entity type is valid only on the finder block. Null is passed because no
     * data-fixer type is given.
     */
    public static final Supplier<BlockEntityType<DirectionFinderBlockEntity>> FINDER_BE =
            BLOCK_ENTITIES.register("direction_finder", () -> BlockEntityType.Builder
                    .of(DirectionFinderBlockEntity::new, FINDER.get()).build(null));

    /**
     * One block entity type serves every comms kind. The supplier collects all blocks from BLOCK
     * at registration time, so a kind added to the enum is covered here too.
     */
    public static final Supplier<BlockEntityType<CommsBlockEntity>> NODE_BE = BLOCK_ENTITIES.register("comms_node",
            () -> BlockEntityType.Builder.of(CommsBlockEntity::new,
                    BLOCK.values().stream().map(DeferredBlock::get).toArray(Block[]::new)).build(null));

    /**
     * The tab follows the "power" tab and uses the RADIO kind's item as its icon. It lists each
     * kind's item in enum order, then the cable, then the finder.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("network", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.advancedwar.network"))
            .withTabsBefore(AdvancedWar.id("power"))
            .icon(() -> ITEM.get(CommsKind.RADIO).get().getDefaultInstance())
            .displayItems((params, out) -> {
                for (CommsKind k : CommsKind.values()) out.accept(ITEM.get(k).get());
                out.accept(FIELD_CABLE.get());
                out.accept(FINDER_ITEM.get());
            })
            .build());

    private CommsRegistry() {
    }

    /**
     * Must be called with the mod event bus; until then none of the entries above are registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
    }
}
