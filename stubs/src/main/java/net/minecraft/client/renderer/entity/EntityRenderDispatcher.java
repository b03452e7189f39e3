// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import org.joml.Quaternionf;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;

public class EntityRenderDispatcher {
    private final Font font;
    private final EntityModelSet entityModels;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(Font font, EntityModelSet entityModels) {
        this.font = font;
        this.entityModels = entityModels;
    }

    /** The camera's turn, which view-facing sprites take on. */
    public Quaternionf cameraOrientation() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }
}
