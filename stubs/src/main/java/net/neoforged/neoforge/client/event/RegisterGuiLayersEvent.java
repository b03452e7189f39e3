// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

/** Fired on the mod bus: mods insert their HUD layers relative to others. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<GuiLayerManager.NamedLayer> layers;

    public RegisterGuiLayersEvent(List<GuiLayerManager.NamedLayer> layers) {
        this.layers = layers;
    }

    /** Puts the layer just above {@code other} (drawn after it); an unknown {@code other} is an error. */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        for (GuiLayerManager.NamedLayer l : layers)
            if (l.name().equals(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(other)) {
                layers.add(i + 1, new GuiLayerManager.NamedLayer(id, layer));
                return;
            }
        }
        throw new IllegalArgumentException("Attempted to order against an unregistered layer: " + other);
    }
}
