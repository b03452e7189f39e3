/*
 * Static forwarders let common naval code reach client-only classes: drone piloting and steering
 * go to SeaDroneClient, engine handling to NavalClient, and the ship panel opens as a local
 * screen.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.naval.client.NavalClient;
import com.talvitia.advancedwar.naval.client.SeaDroneClient;
import com.talvitia.advancedwar.naval.client.ShipScreen;

import net.minecraft.client.Minecraft;

/** Client-only entry points for the naval vehicles. */
public final class NavalClientHooks {
	private NavalClientHooks() {}

	public static boolean isLocalPilot(SeaDroneEntity d) { return SeaDroneClient.isLocalPilot(d); }
	public static void steer(SeaDroneEntity d) { SeaDroneClient.steer(d); }
	/**
	 * The boolean passed to NavalClient.engine tells the two vehicles apart: false for the sea
	 * drone, true for the ship.
	 */
	public static void seaDrone(SeaDroneEntity d) { NavalClient.engine(d, false); }
	public static void ship(ShipEntity s) { NavalClient.engine(s, true); }

	/** Open the ship command panel locally. */
	public static void openShipPanel(ShipEntity s) {
		Minecraft.getInstance().setScreen(new ShipScreen(s.getId()));
	}
}
