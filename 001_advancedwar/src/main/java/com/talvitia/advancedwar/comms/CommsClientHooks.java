package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.recon.client.TabletScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-only bits, isolated so the shared block code never references a
 * client class.
 */
public final class CommsClientHooks {

    private CommsClientHooks() {}

    public static void openTerminal(BlockPos pos) {
        // Call only on the client, because this creates a client screen.
        Minecraft.getInstance().setScreen(
                new TabletScreen(pos));
    }
}
