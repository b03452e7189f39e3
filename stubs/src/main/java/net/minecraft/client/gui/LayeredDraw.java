// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.DeltaTracker;

/** GUI layers drawn in order, each one a little above the last. */
public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public LayeredDraw add(LayeredDraw child, BooleanSupplier condition) {
        return add((guiGraphics, deltaTracker) -> {
            if (condition.getAsBoolean()) {
                child.render(guiGraphics, deltaTracker);
            }
        });
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        guiGraphics.pose().pushPose();
        for (Layer layer : layers) {
            layer.render(guiGraphics, deltaTracker);
            guiGraphics.pose().translate(0.0F, 0.0F, 200.0F);
        }
        guiGraphics.pose().popPose();
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
