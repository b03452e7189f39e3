package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.recon.client.MavicClient;
import com.talvitia.advancedwar.recon.client.ReconClient;
import com.talvitia.advancedwar.recon.client.TabletScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

/** Client-only screen/entity entry points, kept apart so common code never loads client classes. */
public final class ReconClientHooks {
    private ReconClientHooks() {}

    /** Is the Mavic `d` being flown by THIS client? */
    public static boolean isLocalPilot(MavicEntity d) {
        return MavicClient.isLocalPilot(d);
    }

    /** Client-side flight of the Mavic. */
    public static void mavicFly(MavicEntity d) {
        MavicClient.fly(d);
    }

    /** Open the recon tablet for the given hand. */
    public static void openTablet(InteractionHand hand) {
        // Replaces whatever screen is open.
        Minecraft.getInstance().setScreen(new TabletScreen(hand));
    }

    /** The buzz around a drone — see {@link ReconClient#sound}. */
    public static void droneSound(Entity e) {
        // OrlanEntity calls this on its first client tick, so each entity instance starts its
        // sound once.
        ReconClient.sound(e);
    }

    /** Observations arrived from the server — passed to the {@link TabletScreen}. */
    public static void marks(ReconNet.MarksData data) {
        TabletScreen.onData(data);
    }
}
