package com.talvitia.advancedwar.artillery;

import net.neoforged.bus.api.IEventBus;

/** Wiring entry point for the artillery module. */
public final class ArtyModule {

    private ArtyModule() {}

    public static void init(final IEventBus modBus) {
        ArtyRegistry.register(modBus);
        // Payload handlers can only be registered when RegisterPayloadHandlersEvent fires on the
        // mod bus.
        modBus.addListener(ArtyNet::register);
    }
}
