package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.aviation.client.AviationClient;

/**
 * Indirection from common aircraft code to the client-only aviation code.
 */
public final class AviationClientHooks {
    private AviationClientHooks() {}

    /**
     * Only call this on the client, because it reaches client-only code.
     */
    public static void engine(AircraftEntity a) {
        AviationClient.engine(a);
    }
}
