/*
 * Wires this package's client side into NeoForge. On the mod bus it registers block-entity
 * renderers and custom item renderers. On the game bus it ticks TracerFx, StuporClient and
 * FiberCables after each client tick, draws tracers and cables during world rendering, and draws
 * the StuporClient HUD after the GUI. It also clears tracer and cable state when the player logs
 * out. init must receive the mod event bus, or the renderer and item listeners never fire.
 */
package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.AdRegistry;
import com.talvitia.advancedwar.defense.client.FiberCables;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AdClient {
    /**
     * One item renderer shared by both extensions below, created on the first request and reused
     * after that.
     */
    private static com.talvitia.advancedwar.ad.client.AdRenderers.Items items;

    private AdClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(AdClient::renderers);
        modBus.addListener(AdClient::itemExtensions);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            TracerFx.tick();
            com.talvitia.advancedwar.ad.client.StuporClient.tick();
            FiberCables.tick();
        });
        NeoForge.EVENT_BUS.addListener(AdClient::renderLevel);
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> com.talvitia.advancedwar.ad.client.StuporClient.hud(e.getGuiGraphics()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            TracerFx.clear();
            FiberCables.clear();
        });
    }

    /**
     * After the three renderers are registered, the AdModels and CommandPostRenderer caches are
     * cleared, so their meshes are rebuilt on next use.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(AdRegistry.GUN_AD_BE.get(), com.talvitia.advancedwar.ad.client.AdRenderers.GunAd::new);
        e.registerBlockEntityRenderer(AdRegistry.EW_DOME_BE.get(), com.talvitia.advancedwar.ad.client.AdRenderers.EwDome::new);
        e.registerBlockEntityRenderer(AdRegistry.COMMAND_POST_BE.get(), com.talvitia.advancedwar.ad.client.CommandPostRenderer::new);
        com.talvitia.advancedwar.ad.client.AdModels.clear();
        com.talvitia.advancedwar.ad.client.CommandPostRenderer.clear();
    }

    private static void renderLevel(RenderLevelStageEvent e) {
        // The event fires at several stages each frame; drawing only at AFTER_PARTICLES keeps
        // tracers and cables to one pass per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // The same partial tick is passed to both renderers so tracers and cables interpolate in
        // step.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        TracerFx.render(pose, buffers, e.getCamera(), partial);
        FiberCables.render(pose, buffers, e.getCamera(), partial);
    }

    private static void itemExtensions(RegisterClientExtensionsEvent e) {
        IClientItemExtensions block = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (items == null) items = new AdRenderers.Items();
                return items;
            }
        };
        // Uses the same shared renderer as block, and returns a crossbow-hold arm pose for either
        // hand.
        IClientItemExtensions gun = new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (items == null) items = new com.talvitia.advancedwar.ad.client.AdRenderers.Items();
                return items;
            }

            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                return HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }
        };
        // The four block items share one extension, and only the STUPOR item gets the gun
        // extension with its arm pose.
        e.registerItem(block, AdRegistry.PANTSIR_ITEM.get(), AdRegistry.GEPARD_ITEM.get(), AdRegistry.EW_DOME_ITEM.get(), AdRegistry.COMMAND_POST_ITEM.get());
        e.registerItem(gun, AdRegistry.STUPOR.get());
    }
}
