/*
 * Registers one rare, single-stack satellite item for each SatKind and a "space" creative tab,
 * both through deferred registers that register(modBus) attaches to the mod event bus. The tab
 * sits after the mod's network tab. It lists the Soyuz missile item, every satellite item in
 * SatKind order, the SATCOM comms item and the launch pad item.
 */
package com.talvitia.advancedwar.space;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.comms.CommsKind;
import com.talvitia.advancedwar.comms.CommsRegistry;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpaceRegistry {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    /**
     * EnumMap iteration follows SatKind declaration order, which fixes the order of the item array
     * the client builds from values().
     */
    public static final Map<SatKind, DeferredItem<SatelliteItem>> SATELLITE;

    static {
        Map<SatKind, DeferredItem<SatelliteItem>> sat = new EnumMap<>(SatKind.class);
        for (SatKind k : SatKind.values()) {
            // Item names are "satellite_" plus the kind id, so kind ids must be unique and valid
            // as registry paths.
            sat.put(k, ITEMS.register("satellite_" + k.id, () ->
                    new SatelliteItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE), k)));
        }
        SATELLITE = sat;
    }

    /**
     * SATELLITE is already filled when this runs, because static initialisers run in declaration
     * order. The icon and display lambdas run only when the tab is built, after the items are
     * registered, so their get() calls resolve then.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("space",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.space"))
                    .withTabsBefore(AdvancedWar.id("network"))
                    .icon(() -> SATELLITE.get(SatKind.COMMS).get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        out.accept(ModRegistry.missileItem(MissileTypes.SOYUZ));
                        for (SatKind k : SatKind.values()) out.accept(SATELLITE.get(k).get());
                        out.accept(CommsRegistry.ITEM.get(CommsKind.SATCOM).get());
                        out.accept(ModRegistry.LAUNCH_PAD_ITEM.get());
                    })
                    .build());

    private SpaceRegistry() {}

    /**
     * This must run before registration fires; otherwise no entry from either register is ever
     * registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
