package com.talvitia.advancedwar.client.render;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.FxMeshes;
import com.talvitia.advancedwar.entity.BombletEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Canister bomblet: {@link FxMeshes#bomblet() the bomblet mesh}, spinning. */
public class BombletRenderer extends EntityRenderer<BombletEntity> {

    private static final ResourceLocation TEX = AdvancedWar.id("textures/entity/bomblet.png");

    public BombletRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(BombletEntity e) {
        return TEX;
    }

    @Override
    public void render(BombletEntity e, float entityYaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Adding 180 to pitch points the mesh's +y end opposite to the missile convention used by
        // orient.
        MissileRenderer.orient(pose, e.getYRot(), e.getXRot() + 180f);
        // Spin is applied after orient, so it turns the bomblet about its own axis; interpolated
        // between ticks for smooth rotation.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partial, e.spinO, e.spin)));
        // Applied last, so the enlargement happens in the already rotated body frame.
        pose.scale(1.5f, 1.5f, 1.5f);
        FxMeshes.bomblet().render(pose.last(),
                buffers.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();
    }
}
