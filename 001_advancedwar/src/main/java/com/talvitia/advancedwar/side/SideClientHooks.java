package com.talvitia.advancedwar.side;

import com.talvitia.advancedwar.side.client.ClientSides;

/** Forwards side syncs to the client-side store. */
public final class SideClientHooks {
    private SideClientHooks() {}

    /**
     * Passes the whole sync object on without filtering or copying it.
     */
    public static void sync(SideNet.Sync s) {
        ClientSides.accept(s);
    }
}
