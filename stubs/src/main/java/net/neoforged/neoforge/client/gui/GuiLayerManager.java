// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The HUD's named layers in drawing order (vanilla layers first, then those mods registered). */
public class GuiLayerManager {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {}

    private final List<NamedLayer> layers = new ArrayList<>();

    /** Adds a vanilla layer at the top. */
    public GuiLayerManager add(ResourceLocation name, LayeredDraw.Layer layer) {
        layers.add(new NamedLayer(name, layer));
        return this;
    }

    /** Lets the mods place their layers: fires RegisterGuiLayersEvent on the given mod bus. */
    public void initModdedLayers(IEventBus modBus) {
        modBus.post(new RegisterGuiLayersEvent(layers));
    }

    /** Draws each layer in order, posting RenderGuiLayerEvent.Pre (cancel: skip it) and Post around it. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        for (NamedLayer l : List.copyOf(layers)) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, deltaTracker, l.name(), l.layer())).isCanceled())
                continue;
            l.layer().render(guiGraphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, deltaTracker, l.name(), l.layer()));
        }
    }
}
