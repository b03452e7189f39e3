package com.talvitia.advancedwar.client.render;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.block.LaunchPadBlockEntity;
import com.talvitia.advancedwar.client.mesh.FxMeshes;
import com.talvitia.advancedwar.client.mesh.MissileModel;
import com.talvitia.advancedwar.client.mesh.MissileModels;
import com.talvitia.advancedwar.missile.MissileType;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Loaded launch pad: the full missile stack standing upright at y=0.375 over
 * the core block, with the gantry mesh standing alongside.
 */
public class LaunchPadRenderer implements BlockEntityRenderer<LaunchPadBlockEntity> {

    private static final ResourceLocation GANTRY =
            AdvancedWar.id("textures/entity/gantry.png");

    public LaunchPadRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(LaunchPadBlockEntity be, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        MissileType t = be.missileType();
        // An empty pad draws nothing, neither missile nor gantry.
        if (t == null) {
            return;
        }
        MissileModel model = MissileModels.get(t);
        float s = t.renderScale;

        pose.pushPose();
        // Core top plane (0.375).
        pose.translate(0.5, 0.375, 0.5);
        // The inner push keeps renderScale on the stack only; the gantry sizes itself from the
        // scaled length below.
        pose.pushPose();
        pose.scale(s, s, s);
        // Zero dropped stages, not burning and flick 0 draw the full, unlit stack at rest.
        MissileRenderer.renderStack(pose, buffers, light, t, 0, false, 0f);
        pose.popPose();

        float h = model.length() * s;
        float r = model.radius() * s;
        // Gantry height is 82% of the scaled missile length, e.g. length 10 at scale 0.5 gives
        // 4.1.
        FxMeshes.gantry(h * 0.82f, r).render(pose.last(),
                buffers.getBuffer(RenderType.entityCutoutNoCull(GANTRY)),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();
    }

    /** The stack can be taller than its core: never view-cull it. */
    @Override
    public boolean shouldRenderOffScreen(LaunchPadBlockEntity be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks, which lets tall stacks stay visible from afar.
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(LaunchPadBlockEntity be) {
        // The box reaches 4 blocks out on each side and 40 blocks up, enough to cover the upright
        // stack and gantry.
        return new AABB(be.getBlockPos()).inflate(4, 0, 4).expandTowards(0, 40, 0);
    }
}
