package com.talvitia.advancedwar.client.render;

import com.talvitia.advancedwar.client.mesh.FxMeshes;
import com.talvitia.advancedwar.client.mesh.MissileModel;
import com.talvitia.advancedwar.client.mesh.MissileModels;
import com.talvitia.advancedwar.entity.SpentStageEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a jettisoned stage tumbling free: a single booster piece, the stage's
 * body mesh, or shell debris for negative stages.
 */
public class SpentStageRenderer extends EntityRenderer<SpentStageEntity> {

    public SpentStageRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(SpentStageEntity e) {
        return MissileRenderer.texture(e.getMissileType());
    }

    @Override
    public void render(SpentStageEntity e, float entityYaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        MissileType t = e.getMissileType();
        VertexConsumer cutout = buffers.getBuffer(
                RenderType.entityCutoutNoCull(getTextureLocation(e)));

        pose.pushPose();
        // Tumble about X then Z is applied after orientation, each interpolated between ticks.
        MissileRenderer.orient(pose, e.getYRot(), e.getXRot());
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, e.spinXo, e.spinX)));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, e.spinZo, e.spinZ)));
        float s = t.renderScale;
        pose.scale(s, s, s);

        int stage = e.getStage();
        // Only stage 0 with a part index of 0 or more can be a booster piece.
        MissileModel booster = stage == 0 && e.getPart() >= 0 ? MissileModels.get(t) : null;
        if (booster != null && booster.piece() != null) {
            // A single booster piece: restart the pose without the tumble.
            pose.popPose();
            pose.pushPose();
            // Rotate to this piece's slot around the body axis.
            MissileRenderer.orient(pose, e.getYRot(), e.getXRot());
            pose.scale(s, s, s);
            // Part 0 to 3 picks a slot 90° apart about the body axis.
            pose.mulPose(Axis.YP.rotationDegrees(90f * e.getPart()));
            pose.translate(booster.pieceX(), 0f, 0f);
            // The piece tumbles about its own axis.
            pose.mulPose(Axis.ZP.rotationDegrees(-Mth.lerp(partialTick, e.spinZo, e.spinZ)));
            booster.piece().render(pose.last(), cutout, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        } else if (stage < 0) {
            // Shell debris scaled to the destroyed type's body.
            float k = Math.max(0.4f, t.diameter * 1.2f);
            pose.scale(k, k, k);
            FxMeshes.debris().render(pose.last(), cutout, light,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        } else {
            MissileModel m = MissileModels.get(t);
            // A stage index past the model's stage count draws nothing.
            if (stage < m.stageCount()) {
                // Center this stage on the origin so it tumbles about itself.
                float y0 = m.tailY(stage);
                // The stage spans from its tail to the next tail, or to full length for the last
                // stage; tails 0 and 3 with length 5 shift stage 1 by -4.
                float y1 = stage + 1 < m.stageCount() ? m.tailY(stage + 1) : m.length();
                pose.translate(0f, -(y0 + y1) / 2f, 0f);
                m.stages().get(stage).render(pose.last(), cutout, light,
                        OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            }
        }

        // Balances the push at the top, or the re-push in the booster branch.
        pose.popPose();
    }
}
