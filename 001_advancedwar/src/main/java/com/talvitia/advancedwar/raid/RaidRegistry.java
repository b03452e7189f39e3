/*
 * Declares the mod's deferred registers for blocks, items, block entity types, sounds and a
 * creative tab, all under the "advancedwar" namespace, and fills them with the air raid siren,
 * three camouflage nets, two decoys and a drone wreck item. Every entry is a supplier that runs
 * only when its registry fires. Item and block entity suppliers call get() on the block holders,
 * so they depend on the block registry having been filled first. Nothing is registered until
 * register(bus) attaches the five registers to the mod event bus.
 */
package com.talvitia.advancedwar.raid;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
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

/**
 * Registrations for the raid layer: siren, camouflage nets, decoys, the drone wreck,
 * their block entities, sounds and creative tab.
 */
public final class RaidRegistry {

    private RaidRegistry() {}

    /**
     * Blocks and items use the specialised register types so that they return DeferredBlock and
     * DeferredItem holders; the other three use the generic form keyed by registry.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    // ---- Siren ----
    public static final DeferredBlock<SirenBlock> SIREN = BLOCKS.register("air_raid_siren",
            () -> new SirenBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .sound(SoundType.METAL).strength(3f, 6f).noOcclusion().requiresCorrectToolForDrops()));
    /**
     * The item id matches the block id, and DroneItems.DescribedBlock is handed the resolved siren
     * block plus the "air_raid_siren" string key.
     */
    public static final DeferredItem<BlockItem> SIREN_ITEM = ITEMS.register("air_raid_siren",
            () -> new DroneItems.DescribedBlock(SIREN.get(), new Item.Properties(), "air_raid_siren"));

    // ---- Camouflage nets ----
    public static final DeferredBlock<CamoNetBlock> CAMO_NET = net("camo_net", MapColor.COLOR_GREEN);
    /**
     * Each net variant differs only in its map colour; the shared properties live in net().
     */
    public static final DeferredBlock<CamoNetBlock> CAMO_NET_WINTER = net("camo_net_winter", MapColor.SNOW);
    public static final DeferredBlock<CamoNetBlock> CAMO_NET_DESERT = net("camo_net_desert", MapColor.SAND);
    /**
     * These items must be declared after their blocks, because netItem reads the block holder's id
     * at class initialisation.
     */
    public static final DeferredItem<BlockItem> CAMO_NET_ITEM = netItem(CAMO_NET);
    public static final DeferredItem<BlockItem> CAMO_NET_WINTER_ITEM = netItem(CAMO_NET_WINTER);
    public static final DeferredItem<BlockItem> CAMO_NET_DESERT_ITEM = netItem(CAMO_NET_DESERT);

    /**
     * Nets have no collision and no occlusion, break at hardness 0.2 and can be set alight by
     * lava, so entities pass through them.
     */
    private static DeferredBlock<CamoNetBlock> net(String id, MapColor color) {
        return BLOCKS.register(id, () -> new CamoNetBlock(BlockBehaviour.Properties.of()
                .mapColor(color).sound(SoundType.WOOL).strength(0.2f).noOcclusion().noCollission()
                .ignitedByLava()));
    }

    /**
     * The item id is copied from the block's id path; for example the "camo_net_winter" block gets
     * a "camo_net_winter" item. All three variants pass the same "camo_net" key. getId() is
     * available at once, while block.get() is only called later, inside the supplier.
     */
    private static DeferredItem<BlockItem> netItem(DeferredBlock<CamoNetBlock> block) {
        return ITEMS.register(block.getId().getPath(),
                () -> new DroneItems.DescribedBlock(block.get(), new Item.Properties(), "camo_net"));
    }

    // ---- Decoys ----
    public static final DeferredBlock<DecoyBlock> DECOY_GRAD = decoy(DecoyKind.GRAD);
    public static final DeferredBlock<DecoyBlock> DECOY_S400 = decoy(DecoyKind.S400);
    /**
     * Decoy items stack to 4; both decoys pass the shared "decoy" key.
     */
    public static final DeferredItem<BlockItem> DECOY_GRAD_ITEM = ITEMS.register("decoy_grad",
            () -> new DroneItems.DescribedBlock(DECOY_GRAD.get(), new Item.Properties().stacksTo(4), "decoy"));
    public static final DeferredItem<BlockItem> DECOY_S400_ITEM = ITEMS.register("decoy_s400",
            () -> new DroneItems.DescribedBlock(DECOY_S400.get(), new Item.Properties().stacksTo(4), "decoy"));

    /**
     * The block id is "decoy_" followed by the kind's id. Both decoys get identical properties and
     * differ only in the DecoyKind passed to DecoyBlock.
     */
    private static DeferredBlock<DecoyBlock> decoy(DecoyKind kind) {
        return BLOCKS.register("decoy_" + kind.id, () -> new DecoyBlock(kind,
                BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                        .sound(SoundType.WOOL).strength(0.3f).noOcclusion().ignitedByLava()));
    }

    // ---- Drone wreck ----
    public static final DeferredItem<DroneItems.Described> GERAN_WRECK = ITEMS.register("geran_wreck",
            () -> new DroneItems.Described(new Item.Properties().stacksTo(16), "geran_wreck"));

    // ---- Block entities ----
    public static final Supplier<BlockEntityType<SirenBlockEntity>> SIREN_BE =
            BLOCK_ENTITIES.register("air_raid_siren", () -> BlockEntityType.Builder
                    .of(SirenBlockEntity::new, SIREN.get()).build(null));
    /**
     * A single block entity type serves both decoy blocks. build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<DecoyBlockEntity>> DECOY_BE =
            BLOCK_ENTITIES.register("decoy", () -> BlockEntityType.Builder
                    .of(DecoyBlockEntity::new, DECOY_GRAD.get(), DECOY_S400.get()).build(null));

    // ---- Sounds ----
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_SIREN = sound("air_raid_siren");
    /**
     * Each sound id matches its registry name through sound().
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_ALL_CLEAR = sound("all_clear");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_INFLATE = sound("decoy_inflate");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_POP = sound("decoy_pop");

    /**
     * This creates a variable-range event at AdvancedWar.id(name), so how far away the sound is
     * heard grows with the volume passed to playSound; the siren's wail plays at volume 12.
     */
    @SuppressWarnings("deprecation")
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(name)));
    }

    // ---- Creative tab ----
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("raids", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.raids"))
                    .withTabsBefore(AdvancedWar.id("cbrn"))
                    .icon(() -> SIREN_ITEM.get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // The order of accept calls is the order items appear in the tab.
                        // withTabsBefore places this tab after the "cbrn" tab.
                        out.accept(SIREN_ITEM.get());
                        out.accept(CAMO_NET_ITEM.get());
                        out.accept(CAMO_NET_WINTER_ITEM.get());
                        out.accept(CAMO_NET_DESERT_ITEM.get());
                        out.accept(DECOY_GRAD_ITEM.get());
                        out.accept(DECOY_S400_ITEM.get());
                        out.accept(GERAN_WRECK.get());
                    })
                    .build());

    /**
     * This must run once on the mod event bus during setup; without it none of the holders above
     * ever resolve and their get() calls fail.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
    }
}
