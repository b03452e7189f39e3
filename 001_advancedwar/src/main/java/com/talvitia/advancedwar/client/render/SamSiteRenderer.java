package com.talvitia.advancedwar.client.render;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.block.SamSiteBlock;
import com.talvitia.advancedwar.block.SamSiteBlockEntity;
import com.talvitia.advancedwar.client.mesh.SamModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Draws a SAM site from the {@link SamModels shared meshes}. The fixed base
 * renders upright; the turret sits on a pose whose pivot follows
 * {@link SamModels#pivotY} and, for rotating sites, is turned with
 * {@link MissileRenderer#orient} to the site's yaw and fixed elevation.
 */
public class SamSiteRenderer implements BlockEntityRenderer<SamSiteBlockEntity> {

    public SamSiteRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** The site's skin: {@code textures/entity/sam_<id>.png}. */
    public static ResourceLocation texture(String id) {
        return AdvancedWar.id("textures/entity/sam_" + id + ".png");
    }

    @Override
    public void render(SamSiteBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Draws nothing when the block state at this position is not a SAM site block.
        if (!(be.getBlockState().getBlock() instanceof SamSiteBlock block)) {
            return; // not a SAM site block
        }
        // rotLerp takes the short way across the yaw wrap, so the turret never spins the long way
        // round between ticks.
        render(block.interceptor.id, Mth.rotLerp(partialTick, be.yawO, be.yaw),
                Mth.lerp(partialTick, be.pitchO, be.pitch), pose, buffers, light);
    }

    /** Draws the site of the given interceptor id at the given yaw. */
    public static void render(String id, float yaw, float pitch, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Base and turret share one buffer because both use the same site texture.
        VertexConsumer vb =
                buffers.getBuffer(RenderType.entityCutoutNoCull(texture(id)));

        pose.pushPose();
        pose.translate(0.5f, 0f, 0.5f); // block-center origin
        SamModels.base(id).render(pose.last(), vb, light, OverlayTexture.NO_OVERLAY,
                0xFFFFFFFF);

        // The pivot height stays in effect for both the rotating and the fixed turret.
        pose.translate(0f, SamModels.pivotY(id), 0f);
        if (SamModels.rotates(id)) {
            float elevation = SamModels.elevation(id);
            // Turns to the given yaw and the site's fixed elevation, then moves 0.6 back along the
            // tilted axis.
            MissileRenderer.orient(pose, yaw, elevation);
            pose.translate(0f, -0.6f, 0f);
        } else {
            // Fixed turrets only shift 0.1 along z from the pivot.
            pose.translate(0f, 0f, 0.1f);
        }
        SamModels.turret(id).render(pose.last(), vb, light, OverlayTexture.NO_OVERLAY,
                0xFFFFFFFF);
        pose.popPose();
    }

    /** The model is larger than its block: never view-cull it. */
    @Override
    public boolean shouldRenderOffScreen(SamSiteBlockEntity be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 192;
    }

    @Override
    public AABB getRenderBoundingBox(SamSiteBlockEntity be) {
        // The box reaches 6 blocks out on each side and 9 up to cover the oversized model.
        return new AABB(be.getBlockPos()).inflate(6, 0, 6).expandTowards(0, 9, 0);
    }
}
