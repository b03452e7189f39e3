package com.talvitia.advancedwar.vehicle;

import com.talvitia.advancedwar.vehicle.client.VehicleClient;

/** Client-only forwards. {@link VehicleEntity} touches {@link VehicleClient} only through
 *  here, and only on the client, so the dedicated server never loads a client class. */
public final class VehicleClientHooks {

    private VehicleClientHooks() {}

    /**
     * Runs on the client only; VehicleEntity calls it every ten ticks from its client tick.
     */
    public static void started(VehicleEntity vehicle) {
        VehicleClient.engine(vehicle);
    }
}
