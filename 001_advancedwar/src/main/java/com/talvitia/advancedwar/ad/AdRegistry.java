/*
 * Declares the air-defense blocks, items, block entities, sounds and creative tab through five
 * deferred registers that share the "advancedwar" namespace. The static fields only queue
 * suppliers, which run later during registry events, so the .get() calls inside them resolve
 * entries that have already been registered. Item fields wrapped in tab() are also appended to a
 * shared list, and the tab's display lambda emits that list in field order. register(bus) attaches
 * all five registers.
 */
package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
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

/** Air-defense blocks: the EW dome, the command post and the two gun sites (Pantsir / Gepard),
 *  their block entities, items, sounds and creative tab. */
public final class AdRegistry {

    /**
     * Every register below uses the same namespace literal, so an id such as "ew_dome" becomes
     * advancedwar:ew_dome in its registry.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");
    /** Items added to the air-defense creative tab below. */
    private static final List<Supplier<? extends Item>> TAB_ITEMS = new ArrayList<>();

    /**
     * Holds only static registrations and is never instantiated.
     */
    private AdRegistry() {
    }

    /**
     * Static fields initialise in textual order, so TAB_ITEMS must stay declared above the first
     * field that calls tab(); otherwise this add would hit a null list.
     */
    private static <I extends net.minecraft.world.item.Item> DeferredItem<I> tab(
            DeferredItem<I> item) {
        // The deferred holder is stored rather than the item, because the item does not exist yet
        // when this runs.
        TAB_ITEMS.add(item);
        return item;
    }

    /** Shared solid machine block properties. */
    private static BlockBehaviour.Properties machine() {
        // Builds a fresh Properties on each call, so a caller can chain extra settings without
        // changing the other blocks; strength(5, 60) sets hardness 5 and blast resistance 60.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GREEN)
                .sound(SoundType.METAL)
                .strength(5.0f, 60.0f)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    // ─── blocks
    public static final DeferredBlock<EwDomeBlock> EW_DOME =
            BLOCKS.register("ew_dome", () -> new EwDomeBlock(machine()));

    /**
     * The item shares the block's id, and EW_DOME.get() runs only when the item registry fires,
     * after the block exists.
     */
    public static final DeferredItem<BlockItem> EW_DOME_ITEM = tab(
            ITEMS.register("ew_dome", () -> new DroneItems.DescribedBlock(
                    EW_DOME.get(), new Item.Properties(), "ew_dome")));
    /**
     * build(null) passes no data-fixer type, which is the usual value for a block entity type.
     */
    public static final Supplier<BlockEntityType<EwDomeBlockEntity>> EW_DOME_BE =
            BLOCK_ENTITIES.register("ew_dome", () ->
                    BlockEntityType.Builder.of(EwDomeBlockEntity::new, EW_DOME.get()).build(null));
    /** Portable stupor item. */
    public static final DeferredItem<StuporItem> STUPOR = tab(
            ITEMS.register("stupor", () -> new StuporItem(new Item.Properties())));

    // ─── field command post and gun air-defense sites
    public static final DeferredBlock<CommandPostBlock> COMMAND_POST =
            BLOCKS.register("ad_command_post",
                    () -> new CommandPostBlock(machine().strength(5.0f, 60.0f)));
    /**
     * stacksTo(1) keeps a stack of command-post items to one.
     */
    public static final DeferredItem<BlockItem> COMMAND_POST_ITEM = tab(
            ITEMS.register("ad_command_post", () -> new DroneItems.DescribedBlock(
                    COMMAND_POST.get(), new Item.Properties().stacksTo(1), "ad_command_post")));
    public static final Supplier<BlockEntityType<CommandPostBlockEntity>> COMMAND_POST_BE =
            BLOCK_ENTITIES.register("ad_command_post", () ->
                    BlockEntityType.Builder.of(CommandPostBlockEntity::new, COMMAND_POST.get()).build(null));
    /**
     * Both gun blocks share GunAdBlock, and the GunAdKind argument is the only thing that tells
     * them apart.
     */
    public static final DeferredBlock<GunAdBlock> PANTSIR =
            BLOCKS.register("pantsir", () -> new GunAdBlock(machine(), GunAdKind.PANTSIR));
    public static final DeferredBlock<GunAdBlock> GEPARD =
            BLOCKS.register("gepard", () -> new GunAdBlock(machine(), GunAdKind.GEPARD));
    /**
     * registerSimpleBlockItem takes its id from the block's own registered name and creates a
     * plain BlockItem.
     */
    public static final DeferredItem<BlockItem> PANTSIR_ITEM =
            tab(ITEMS.registerSimpleBlockItem(PANTSIR));
    public static final DeferredItem<BlockItem> GEPARD_ITEM =
            tab(ITEMS.registerSimpleBlockItem(GEPARD));
    /**
     * One block-entity type is valid for both gun blocks, so Pantsir and Gepard sites both create
     * GunAdBlockEntity.
     */
    public static final Supplier<BlockEntityType<GunAdBlockEntity>> GUN_AD_BE =
            BLOCK_ENTITIES.register("gun_ad", () ->
                    BlockEntityType.Builder.of(GunAdBlockEntity::new, PANTSIR.get(), GEPARD.get()).build(null));

    // ─── gun ammunition
    public static final DeferredItem<DroneItems.Described> AMMO_30 = tab(
            ITEMS.register("ammo_30mm", () -> new DroneItems.Described(
                    new Item.Properties(), "ammo_30mm")));
    public static final DeferredItem<DroneItems.Described> AMMO_35 = tab(
            ITEMS.register("ammo_35mm", () -> new DroneItems.Described(
                    new Item.Properties(), "ammo_35mm")));

    // ─── sound events (EW hum, stupor buzz and one burst per gun site) ──
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // The registry name and the event location are both derived from the same id string; a
        // variable-range event lets the play call's volume set how far it is heard.
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(id)));
    }
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_EW_HUM      = sound("ew_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_STUPOR      = sound("stupor_buzz");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_PANTSIR_BURST = sound("pantsir_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_GEPARD_BURST  = sound("gepard_burst");

    // ─── separate "Air Defense" creative tab ────────────────────────
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("air_defense", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.air_defense"))
                    .withTabsBefore(AdvancedWar.id("main"))
                    .icon(() -> PANTSIR_ITEM.get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // missile air-defense systems
                        out.accept(ModRegistry.S400_ITEM.get());
                        // The order of accept calls fixes the order of the tab's contents; here
                        // the six missile air-defense system items come first.
                        out.accept(ModRegistry.PATRIOT_ITEM.get());
                        out.accept(ModRegistry.IRON_DOME_ITEM.get());
                        out.accept(ModRegistry.THAAD_ITEM.get());
                        out.accept(ModRegistry.S500_ITEM.get());
                        out.accept(ModRegistry.A235_ITEM.get());
                        // interceptor missiles
                        for (MissileType t : MissileTypes.all()) {
                            // Only missile types in the INTERCEPTOR category are listed, in the
                            // order MissileTypes.all() yields them.
                            if (t.category == MissileType.Category.INTERCEPTOR) {
                                out.accept(ModRegistry.missileItem(t));
                            }
                        }
                        // Emits the collected items in declaration order: EW dome, stupor, command
                        // post, Pantsir, Gepard, 30 mm ammo, then 35 mm ammo.
                        TAB_ITEMS.forEach(s -> out.accept(s.get()));
                        // counter-drone interceptor station and interceptors
                        out.accept(DRegistry.INTERCEPTOR_STATION_ITEM.get());
                        // The counter-drone items belong to another registry but are also shown in
                        // this tab, after everything else.
                        out.accept(DRegistry.INTERCEPTOR_ITEM.get());
                    })
                    .build());

    public static void register(IEventBus bus) {
        // Each of the five registers creates its entries only after it is attached to the bus
        // here, so a register left out would leave its holders unresolvable.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
    }
}
