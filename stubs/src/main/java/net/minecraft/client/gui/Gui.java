// Stand-in for the host (Minecraft 1.21.1 with NeoForge): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** The in-game HUD: its named layers (the vanilla ones draw nothing here), drawn once a frame. */
public class Gui {
    private final GuiLayerManager layerManager = new GuiLayerManager();

    public Gui(Minecraft minecraft) {
        layerManager.add(VanillaGuiLayers.CROSSHAIR, (g, d) -> {}).add(VanillaGuiLayers.HOTBAR, (g, d) -> {})
                .add(VanillaGuiLayers.OVERLAY_MESSAGE, (g, d) -> {}).add(VanillaGuiLayers.CHAT, (g, d) -> {});
    }

    /** Lets a mod place its layers (RegisterGuiLayersEvent on its bus). */
    public void initModdedOverlays(IEventBus modBus) {
        layerManager.initModdedLayers(modBus);
    }

    /** RenderGuiEvent.Pre (cancel: no HUD this frame), each layer, then RenderGuiEvent.Post. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) return;
        layerManager.render(guiGraphics, deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }
}
