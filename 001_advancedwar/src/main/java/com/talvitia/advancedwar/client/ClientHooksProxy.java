/*
 * Gives other code one set of static client entry points. Each method either forwards to the
 * client effect handlers or the remote screen, or opens a launch-pad or remote screen on the
 * Minecraft instance.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.network.FxPayload;
import com.talvitia.advancedwar.network.RemoteNet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

/**
 * Client-side entry points for effects, payload handling and screens.
 */
public final class ClientHooksProxy {
    private ClientHooksProxy() {
    }

    public static void missileTick(MissileEntity missile) {
        MissileFx.tick(missile);
    }

    public static void handleFx(FxPayload payload) {
        ClientFx.handle(payload);
    }

    public static void openLaunchPad(BlockPos pos) {
        // Replaces whatever screen is currently open.
        Minecraft.getInstance().setScreen(new LaunchPadScreen(pos));
    }

    public static void openRemote(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new RemoteScreen(hand));
    }

    public static void handleRemoteStatus(RemoteNet.Status status) {
        // The status goes to a static RemoteScreen handler, not to a particular screen instance.
        RemoteScreen.onStatus(status);
    }
}
