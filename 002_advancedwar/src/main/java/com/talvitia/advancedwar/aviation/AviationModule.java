package com.talvitia.advancedwar.aviation;

import net.neoforged.bus.api.IEventBus;

/**
 * Sets up the aviation module: its registry entries, the UAV network and the UAV operators.
 */
public final class AviationModule {
    private AviationModule() {
    }

    public static void init(IEventBus modBus) {
        // modBus must be the mod's own event bus, because both the registry entries and the UavNet
        // listener are attached to it.
        AviationRegistry.register(modBus);
        modBus.addListener(UavNet::register);
        UavOperators.init();
    }
}
