/*
 * Creates deferred registers under the "advancedwar" namespace and declares the artillery blocks,
 * block items, one shared block entity type, launch sounds and a creative tab on them. The four
 * MlrsBlock entries differ only by MlrsKind and share one properties builder. Their items and the
 * block entity type reach the blocks through .get() inside suppliers, so those lookups run only
 * when the registries fill. launchSound and block map a kind to its entries. register attaches all
 * five registers to the given bus; without that call none of these entries is created.
 */
package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;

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

/** Registry entries for the artillery module (own DeferredRegisters on the mod bus). */
public final class ArtyRegistry {

    /* ---------------- Registers ---------------- */

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("advancedwar");
    /**
     * Each register repeats the same namespace literal, so entries from every register share one
     * namespace.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    private ArtyRegistry() {}

    /* ---------------- Blocks (4 hulls, one class) ---------------- */

    private static BlockBehaviour.Properties vehicle() {
        // Builds a new Properties on every call, so each block gets its own copy: green map
        // colour, metal sounds, hardness 6 and blast resistance 80. It needs the correct tool to
        // drop, and noOcclusion keeps neighbouring faces from being culled.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GREEN)
                .sound(SoundType.METAL)
                .strength(6.0F, 80.0F)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    /**
     * One MlrsBlock class serves all four launchers; the MlrsKind argument is what sets them
     * apart.
     */
    public static final DeferredBlock<MlrsBlock> GRAD = BLOCKS.register(
            "grad_mlrs", () -> new MlrsBlock(vehicle(), MlrsKind.GRAD));
    public static final DeferredBlock<MlrsBlock> TORNADO = BLOCKS.register(
            "tornado_mlrs", () -> new MlrsBlock(vehicle(), MlrsKind.TORNADO));
    public static final DeferredBlock<MlrsBlock> HIMARS = BLOCKS.register(
            "himars", () -> new MlrsBlock(vehicle(), MlrsKind.HIMARS));
    public static final DeferredBlock<MlrsBlock> TOS = BLOCKS.register(
            "tos", () -> new MlrsBlock(vehicle(), MlrsKind.TOS));

    /* ---------------- Items (block items) ---------------- */

    public static final DeferredItem<BlockItem> GRAD_ITEM = ITEMS.register(
            "grad_mlrs", () -> new DroneItems.DescribedBlock(GRAD.get(), new Item.Properties().stacksTo(1), "grad_mlrs"));
    /**
     * Each item uses the same id as its block and passes that name again to DescribedBlock;
     * stacksTo(1) limits each launcher item to one per stack.
     */
    public static final DeferredItem<BlockItem> TORNADO_ITEM = ITEMS.register(
            "tornado_mlrs", () -> new DroneItems.DescribedBlock(TORNADO.get(), new Item.Properties().stacksTo(1), "tornado_mlrs"));
    public static final DeferredItem<BlockItem> HIMARS_ITEM = ITEMS.register(
            "himars", () -> new DroneItems.DescribedBlock(HIMARS.get(), new Item.Properties().stacksTo(1), "himars"));
    public static final DeferredItem<BlockItem> TOS_ITEM = ITEMS.register(
            "tos", () -> new DroneItems.DescribedBlock(TOS.get(), new Item.Properties().stacksTo(1), "tos"));

    /* ---------------- Block entity (one, 4 blocks) ---------------- */

    public static final Supplier<BlockEntityType<MlrsBlockEntity>> MLRS_BE = BLOCK_ENTITIES.register(
            "mlrs", () -> BlockEntityType.Builder.of(MlrsBlockEntity::new,
                    GRAD.get(), TORNADO.get(), HIMARS.get(), TOS.get()).build(null));

    /* ---------------- Sounds (one per kind) ---------------- */

    public static final DeferredHolder<SoundEvent, SoundEvent> SND_GRAD = sound("grad_launch");
    /**
     * Each kind has its own sound, created through the sound helper, so the registry name and the
     * sound id always match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_TORNADO = sound("tornado_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_HIMARS = sound("himars_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_TOS = sound("tos_launch");

    /**
     * Wraps the registration in a supplier; the variable-range event takes its id from
     * AdvancedWar.id(name), the same name the register uses.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(name)));
    }

    /** Launch sound per kind. */
    public static SoundEvent launchSound(MlrsKind k) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // new MlrsKind fails to compile until a case is added here.
        return switch (k) {
            case GRAD -> SND_GRAD.get();
            case TORNADO -> SND_TORNADO.get();
            case HIMARS -> SND_HIMARS.get();
            case TOS -> SND_TOS.get();
        };
    }

    public static MlrsBlock block(MlrsKind k) {
        // Returns the registered block for a kind by calling get(), so it only works after block
        // registration has run.
        return switch (k) {
            case GRAD -> GRAD.get();
            case TORNADO -> TORNADO.get();
            case HIMARS -> HIMARS.get();
            case TOS -> TOS.get();
        };
    }

    /* ---------------- Creative tab ---------------- */

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
            "artillery", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.artillery"))
                    // Placed after the defense tab.
                    .withTabsBefore(AdvancedWar.id("defense"))
                    .icon(() -> GRAD_ITEM.get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // Order: launchers, rockets, ATACMS, then the designator and launch remote.
                        out.accept(GRAD_ITEM.get());
                        // The tab lists the launchers as GRAD, TOS, TORNADO, HIMARS, which differs
                        // from their registration order.
                        out.accept(TOS_ITEM.get());
                        out.accept(TORNADO_ITEM.get());
                        out.accept(HIMARS_ITEM.get());
                        // Rockets only.
                        for (MissileType t : MissileTypes.all()) {
                            // Only types whose isRocket() is true are shown, in the order that
                            // MissileTypes.all() returns them.
                            if (t.isRocket()) {
                                out.accept(ModRegistry.missileItem(t));
                            }
                        }
                        // ATACMS is added on its own after the rocket loop, followed by the two
                        // shared tools from ModRegistry.
                        out.accept(ModRegistry.missileItem(MissileTypes.ATACMS));
                        out.accept(ModRegistry.DESIGNATOR.get());
                        out.accept(ModRegistry.LAUNCH_REMOTE.get());
                    })
                    .build());

    /**
     * Registers blocks first, then items, block entities, sounds and the tab. Each register is
     * bound to the bus given here.
     */
    public static void register(final IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
    }
}
