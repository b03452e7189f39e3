package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.artillery.client.MlrsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-only entry point, kept separate so it is the only place referencing client classes.
 */
public final class ArtyHooks {

    private ArtyHooks() {}

    /** Open the MLRS panel for the given position. */
    public static void openPanel(BlockPos pos) {
        // Must run on the client thread. Any screen that is currently open is replaced.
        Minecraft.getInstance().setScreen(new MlrsScreen(pos));
    }
}
