/*
 * Draws a smoke cloud as 18 camera-facing textured quads around the entity, placed from a random
 * sequence seeded by the entity id, so the layout is the same every frame. Size and transparency
 * come from the entity's radius and opacity at the partial tick, so growth and fade stay smooth
 * between ticks. Nothing is drawn in thermal view or once the cloud is tiny or nearly clear.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.aviation.client.UavCam;
import com.talvitia.advancedwar.defense.SmokeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * 연막 빌보드 — 엔티티 id로 시드한 퍼프 여러 장을 카메라를 향하게 그린다.<br>
 * 반경·불투명도는 {@link SmokeEntity}의 팽창/소산을 따르고, 열화상 뷰에서는 그리지 않는다.
 */
public class SmokeRenderer extends EntityRenderer<SmokeEntity> {

    private static final ResourceLocation TEXTURE =
        AdvancedWar.id("textures/entity/smoke_puff.png");

    /**
     * Each puff costs one pose push and four vertices per frame.
     */
    private static final int PUFFS = 18;

    public SmokeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0F;
    }

    @Override
    public boolean shouldRender(SmokeEntity e, Frustum frustum, double x, double y, double z) {
        // Within 400 blocks, and the box is inflated 10 blocks each way so puffs reaching past the
        // entity's own box are not culled when that box leaves view.
        return e.shouldRenderAtSqrDistance(e.distanceToSqr(x, y, z))
            && frustum.isVisible(e.getBoundingBox().inflate(10.0));
    }

    @Override
    public void render(SmokeEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (UavCam.thermalView()) return; // 열화상 뷰에서는 연막을 그리지 않음
        float r = e.radius(partial);
        float alpha = e.opacity(partial);
        // Skips the last moments of the fade, when the radius drops below 0.3 or alpha to 0.01 or
        // less.
        if (r < 0.3F || alpha <= 0.01F) return;

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        // 엔티티마다 고정된 퍼프 배치(프레임 간 동일 시드)
        RandomSource rnd = RandomSource.create(e.getId() * 2654435769L);
        float t = e.age(partial);

        for (int i = 0; i < PUFFS; i++) {
            // Fixed base angle plus a slow drift of up to 0.00075 rad per tick either way; at age
            // 900 that is at most 0.675 rad.
            double a = rnd.nextDouble() * Math.PI * 2 + t * 0.0015 * (rnd.nextFloat() - 0.5F);
            // The square root spreads puffs evenly over a disc of radius 0.7r, up to 4.9 blocks at
            // r=7.
            double d = Math.sqrt(rnd.nextDouble()) * r * 0.7;
            // Half-size 0.55r to 0.95r; the quad corners are ±1, so at r=7 a puff is 7.7 to 13.3
            // blocks wide.
            float size = r * (0.55F + rnd.nextFloat() * 0.4F);
            float h = rnd.nextFloat() * r * 0.75F + size * 0.25F;
            float spin = rnd.nextFloat() * 360F + t * (rnd.nextFloat() - 0.5F) * 0.4F;
            float shade = 0.72F + rnd.nextFloat() * 0.2F;

            pose.pushPose();
            pose.translate(Math.cos(a) * d, h, Math.sin(a) * d);
            // The camera rotation turns the quad to face the viewer, and the spin after it turns
            // it within the screen plane.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            pose.mulPose(Axis.ZP.rotationDegrees(spin));
            pose.scale(size, size, size);
            // Alpha is capped at 0.62 of opacity, e.g. 158 at full opacity; the grey shade gives c
            // between 183 and 234.
            int c = (int) (shade * 255), argb = ((int) (alpha * 0.62F * 255F) << 24) | c << 16 | c << 8 | c;
            PoseStack.Pose last = pose.last();
            // v is 1 at the bottom corners and 0 at the top, so the texture stands upright.
            vertex(vc, last, -1F, -1F, 0F, 1F, argb, light);
            vertex(vc, last, 1F, -1F, 1F, 1F, argb, light);
            vertex(vc, last, 1F, 1F, 1F, 0F, argb, light);
            vertex(vc, last, -1F, 1F, 0F, 0F, argb, light);
            pose.popPose();
        }
        // The base render adds only the name tag, if one is shown.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float u, float v, int argb, int light) {
        // The normal is fixed upward for every vertex, so lighting does not change as puffs turn
        // with the camera.
        vc.addVertex(pose, x, y, 0F).setColor(argb).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 1, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(SmokeEntity e) { return TEXTURE; }
}
