// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

/** GUI layers drawn in order, each one a little above the last. */
public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
