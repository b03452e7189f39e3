/*
 * Declares the mod's deferred registers and fills them once in the static initializer. It
 * registers a block and block item per PowerKind, the wire coil and two canister items, one block
 * entity type shared by all power blocks, three sounds and a creative tab. Every entry is a
 * supplier that runs only after register has attached the registers to the mod event bus. Lambdas
 * that need another entry read it through its holder's get() at that later time.
 */
package com.talvitia.advancedwar.power;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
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

public final class PowerRegistry {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    /**
     * EnumMap iterates in PowerKind declaration order, so the block entity's valid-block list and
     * the tab listing follow that order.
     */
    public static final Map<PowerKind, DeferredBlock<PowerBlock>> BLOCK = new EnumMap<>(PowerKind.class);
    public static final Map<PowerKind, DeferredItem<BlockItem>> ITEM = new EnumMap<>(PowerKind.class);

    public static final DeferredItem<WireCoilItem> WIRE_COIL;
    public static final DeferredItem<DroneItems.Described> DIESEL_CANISTER;
    public static final DeferredItem<DroneItems.Described> EMPTY_CANISTER;

    public static final Supplier<BlockEntityType<PowerNodeBlockEntity>> NODE_BE;

    public static final DeferredHolder<SoundEvent, SoundEvent> SND_DIESEL;
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_HUM;
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_WIRE_SNAP;

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB;

    static {
        for (PowerKind k : PowerKind.values()) {
            // Every kind uses the same PowerBlock class, set apart by its kind and by the
            // properties from props.
            DeferredBlock<PowerBlock> b = BLOCKS.register(k.id, () -> new PowerBlock(props(k), k));
            BLOCK.put(k, b);
            // The item supplier reads the block through holder b when the item is built, not while
            // this loop runs.
            ITEM.put(k, ITEMS.register(k.id, () -> new DroneItems.DescribedBlock(b.get(), new Item.Properties(), k.id)));
        }

        WIRE_COIL = ITEMS.register("wire_coil", () -> new WireCoilItem(new Item.Properties()));
        DIESEL_CANISTER = ITEMS.register("diesel_canister",
                () -> new DroneItems.Described(new Item.Properties().stacksTo(4), "diesel_canister"));
        EMPTY_CANISTER = ITEMS.register("empty_canister",
                () -> new DroneItems.Described(new Item.Properties().stacksTo(16), "empty_canister"));

        // One block entity type covers every power block, so each kind's block gets a
        // PowerNodeBlockEntity. build(null) passes no data-fixer type.
        NODE_BE = BLOCK_ENTITIES.register("power_node", () -> BlockEntityType.Builder
                .of(PowerNodeBlockEntity::new, BLOCK.values().stream().map(DeferredHolder::get).toArray(Block[]::new))
                .build(null));

        SND_DIESEL = sound("diesel_generator");
        SND_HUM = sound("substation_hum");
        SND_WIRE_SNAP = sound("wire_snap");

        // The tab is ordered after the tab with id "raids" and uses the diesel block item as its
        // icon.
        TAB = TABS.register("power", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.advancedwar.power"))
                .withTabsBefore(AdvancedWar.id("raids"))
                .icon(() -> ITEM.get(PowerKind.DIESEL).get().getDefaultInstance())
                .displayItems((params, out) -> {
                    // Lists one block item per kind in enum order, then the coil and both
                    // canisters.
                    for (PowerKind kind : PowerKind.values()) {
                        out.accept(ITEM.get(kind).get());
                    }
                    out.accept(WIRE_COIL.get());
                    out.accept(DIESEL_CANISTER.get());
                    out.accept(EMPTY_CANISTER.get());
                })
                .build());
    }

    private PowerRegistry() {
    }

    private static BlockBehaviour.Properties props(PowerKind kind) {
        // Poles are wooden and softer at strength 2/3. Solar panels are blue metal at 2/3, and
        // towers are hard metal at 5/10. Every other kind falls to green metal at 4/8. Every kind
        // is non-occluding, and each kind except poles needs the correct tool to drop.
        return switch (kind) {
            case POLE -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).sound(SoundType.WOOD)
                    .strength(2f, 3f).noOcclusion();
            case SOLAR -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE).sound(SoundType.METAL)
                    .strength(2f, 3f).noOcclusion().requiresCorrectToolForDrops();
            case TOWER -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).sound(SoundType.METAL)
                    .strength(5f, 10f).noOcclusion().requiresCorrectToolForDrops();
            default -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN).sound(SoundType.METAL)
                    .strength(4f, 8f).noOcclusion().requiresCorrectToolForDrops();
        };
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // Each sound event is keyed by the same id in the mod's namespace.
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(id)));
    }

    /**
     * Attaches all five registers to the mod bus; before this, none of the holders above are
     * bound.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        TABS.register(modBus);
    }
}
