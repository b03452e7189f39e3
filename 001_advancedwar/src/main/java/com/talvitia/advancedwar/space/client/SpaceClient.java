/*
 * Client-side hooks for satellite items. The satellite mesh cache is cleared when entity renderers
 * are rebuilt, and every satellite item is routed to one custom renderer. That renderer reads the
 * stack's kind, then scales and places the cached mesh for that kind from SpaceModels. It draws
 * the mesh with the shared space texture.
 */
package com.talvitia.advancedwar.space.client;

import com.talvitia.advancedwar.space.SatelliteItem;
import com.talvitia.advancedwar.space.SpaceRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-only: satellite item renderer and mesh cache reset. */
public final class SpaceClient {
    /**
     * Created on the first getCustomRenderer call rather than at registration, because its
     * constructor reads Minecraft's block entity dispatcher and entity models. All satellite items
     * then share this one instance.
     */
    private static Items items;

    private SpaceClient() {}

    public static void init(IEventBus modBus) {
        // Emptying the cache makes SpaceModels.get rebuild each mesh lazily on its next use.
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> SpaceModels.clear());
        modBus.addListener((RegisterClientExtensionsEvent e) -> e.registerItem(
                new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (items == null) items = new Items();
                        return items;
                    }
                },
                SpaceRegistry.SATELLITE.values().stream().map(i -> i.get()).toArray(Item[]::new)));
    }

    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        /**
         * Stacks of any other item draw nothing. The pose moves to the centre of the unit slot,
         * tilts 20° about X, turns 62° about Y, then scales. The drop is applied after scaling, so
         * RADAR's 1.4 is in model units: about 0.13 block at scale 0.095.
         */
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            if (!(stack.getItem() instanceof SatelliteItem si)) return;
            float s = SpaceModels.itemScale(si.kind);
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(Axis.XP.rotationDegrees(20));
            pose.mulPose(Axis.YP.rotationDegrees(62));
            pose.scale(s, s, s);
            pose.translate(0, -SpaceModels.itemDrop(si.kind), 0);
            // The mesh is drawn untinted with full alpha and no damage overlay, using the light
            // value passed in.
            SpaceModels.get(si.kind).render(pose.last(),
                    buffers.getBuffer(RenderType.entityCutoutNoCull(SpaceModels.TEXTURE)),
                    light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            // Popping restores the caller's pose, so these transforms do not leak into later
            // rendering.
            pose.popPose();
        }
    }
}
