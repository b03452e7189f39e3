// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Finds the renderer made from the provider registered for a block entity's type. */
public class BlockEntityRenderDispatcher {
    private final Font font;
    private final EntityModelSet entityModelSet;
    private final EntityRenderDispatcher entityRenderer;
    private Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRenderer<?>> renderers;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet, EntityRenderDispatcher entityRenderer) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.entityRenderer = entityRenderer;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        if (renderers == null || !renderers.containsKey(blockEntity.getType())) {
            renderers = BlockEntityRenderers.createEntityRenderers(
                    new BlockEntityRendererProvider.Context(this, entityRenderer, entityModelSet, font));
        }
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
