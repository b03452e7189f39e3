package com.talvitia.advancedwar.aviation;

import net.neoforged.bus.api.IEventBus;

/**
 * Entry point of the aviation content: registers its blocks, items, block entities and entities.
 */
public final class AviationModule {
    private AviationModule() {}

    /**
     * Call this during mod construction, before the registry events fire.
     */
    public static void init(IEventBus modBus) {
        AviationRegistry.register(modBus);
    }
}
