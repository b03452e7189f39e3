// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.Minecraft;
import org.joml.Quaternionf;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.Entity;

/** Finds the renderer made from the provider registered for an entity's type. */
public class EntityRenderDispatcher {
    private final Font font;
    private final EntityModelSet entityModels;
    private Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(Font font, EntityModelSet entityModels) {
        this.font = font;
        this.entityModels = entityModels;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (renderers == null || !renderers.containsKey(entity.getType())) {
            renderers = EntityRenderers.createEntityRenderers(
                    new EntityRendererProvider.Context(this, entityModels, font));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** The camera's turn, which view-facing sprites take on. */
    public Quaternionf cameraOrientation() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }
}
