package com.talvitia.advancedwar.ad;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Air defense: registers its content and packets, and drops its static state when the server stops. */
public final class AdModule {
    private AdModule() {}

    public static void init(IEventBus modBus) {
        AdRegistry.register(modBus);
        modBus.addListener(AdNet::register);
        // static state must not outlive the server
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            Jamming.clear();
            AdNetwork.clear();
        });
    }
}
