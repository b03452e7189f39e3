package com.talvitia.advancedwar.side.client;

import com.talvitia.advancedwar.side.SideNet;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client state for the side picker: the last sync from the server. */
public final class ClientSides {

    @Nullable
    private static SideNet.Sync last;

    private ClientSides() {
    }

    /** Forget the last sync on logout. */
    public static void init() {
        // Clearing on logout keeps a later connection from showing the previous server's side as
        // yours.
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) ->
                last = null);
    }

    /** Store the sync and reflect it in an open picker screen, if any. */
    public static void accept(final SideNet.Sync sync) {
        last = sync;
        final Minecraft mc = Minecraft.getInstance();
        // An open picker is refreshed whatever sync.open() says; a new one opens only when the
        // server asks for it.
        if (mc.screen instanceof SideScreen screen) {
            screen.refresh(sync);
        } else if (sync.open()) {
            mc.setScreen(new SideScreen(sync));
        }
    }

    @Nullable
    public static SideNet.Sync last() {
        return last;
    }

    /** Your side's id, or empty without one. */
    public static String mine() {
        // Callers test the result with isEmpty, so having no side and having had no sync both read
        // as empty.
        return last == null ? "" : last.mine();
    }

    /** Ask the server to open the picker. */
    public static void open() {
        PacketDistributor.sendToServer(new SideNet.Action(3, "", "", 0));
    }
}
