/*
 * Forwards received AdNet payloads to TracerFx and RadarScreen, and opens a RadarScreen for a
 * given block position.
 */
package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.AdNet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class AdClientHooks {
    private AdClientHooks() {
    }

    public static void tracers(AdNet.Tracers p) {
        com.talvitia.advancedwar.ad.client.TracerFx.spawn(p);
    }

    public static void scope(AdNet.ScopeData p) {
        com.talvitia.advancedwar.ad.client.RadarScreen.onData(p);
    }

    public static void openScope(BlockPos pos) {
        Minecraft.getInstance().setScreen(new com.talvitia.advancedwar.ad.client.RadarScreen(pos));
    }
}
