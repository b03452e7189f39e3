package com.talvitia.advancedwar.client.render;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.FxMeshes;
import com.talvitia.advancedwar.client.mesh.MissileModel;
import com.talvitia.advancedwar.client.mesh.MissileModels;
import com.talvitia.advancedwar.entity.MissileEntity;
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

/** Renders {@link MissileEntity}: the current stage stack plus its boosters. */
public class MissileRenderer extends EntityRenderer<MissileEntity> {

    public static final ResourceLocation FLAME =
            AdvancedWar.id("textures/entity/flame.png");
    public static final ResourceLocation RV =
            AdvancedWar.id("textures/entity/rv.png");
    public static final ResourceLocation HOT =
            AdvancedWar.id("textures/entity/fireball.png");

    public MissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No ground shadow is drawn under missiles.
        this.shadowRadius = 0f;
    }

    public static ResourceLocation texture(MissileType t) {
        // Each missile type has its own skin, named by its id.
        return AdvancedWar.id("textures/entity/missile/" + t.id + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(MissileEntity e) {
        return texture(e.getMissileType());
    }

    @Override
    public void render(MissileEntity e, float entityYaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        MissileType t = e.getMissileType();
        // Body orientation interpolates between the previous and current tick.
        float yaw = Mth.rotLerp(partialTick, e.yRotO, e.getYRot());
        float pitch = Mth.lerp(partialTick, e.xRotO, e.getXRot());

        pose.pushPose();
        // Orientation comes before the scale so scaling happens in the body frame.
        orient(pose, yaw, pitch);
        float s = t.renderScale;
        pose.scale(s, s, s);

        // Submunition is tested before reentry vehicle, so a body flagged as both draws as a hot
        // blob.
        if (e.isSubmunition()) {
            // Submunitions are glowing hot blobs.
            pose.scale(2.4f, 2.4f, 2.4f);
            FxMeshes.element().render(pose.last(),
                    buffers.getBuffer(RenderType.eyes(HOT)),
                    0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFF4E0);
            // A short fire trail behind them.
            pose.pushPose();
            pose.translate(0f, 0.05f, 0f);
            pose.scale(0.35f, 9f, 0.35f);
            FxMeshes.flame().render(pose.last(),
                    buffers.getBuffer(RenderType.eyes(FLAME)),
                    0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFC890);
            pose.popPose();
        } else if (e.isReentryVehicle()) {
            // Reentry bodies use the shared vehicle mesh.
            VertexConsumer cutout = buffers.getBuffer(
                    RenderType.entityCutoutNoCull(RV));
            FxMeshes.rv().render(pose.last(), cutout, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            // Fast vehicles trail a larger flame than slow ones.
            pose.pushPose();
            pose.translate(0f, 0.05f, 0f);
            // Types with terminalSpeed above 12 get the longer, wider flame.
            boolean fast = t.terminalSpeed > 12f;
            pose.scale(fast ? 0.6f : 0.42f, fast ? 7f : 4.5f, fast ? 0.6f : 0.42f);
            FxMeshes.flame().render(pose.last(),
                    buffers.getBuffer(RenderType.eyes(FLAME)),
                    0xF000F0, OverlayTexture.NO_OVERLAY, 0x80FF8844);
            pose.popPose();
        } else {
            // tickCount plus partialTick keeps the flicker continuous between ticks.
            renderStack(pose, buffers, light, t, e.getDroppedStages(),
                    e.isBurning(), e.tickCount + partialTick);
        }

        pose.popPose();
        // Called after the pop, so the base renderer works in the untransformed pose.
        super.render(e, entityYaw, partialTick, pose, buffers, light);
    }

    /**
     * Orients a model built with its nose along +y: yaw about Y, then XP
     * tilts the nose so that pitch 90 = upright, 0 = horizon, -90 = down.
     */
    public static void orient(PoseStack pose, float yaw, float pitch) {
        // Yaw must come first: tilting first would turn the nose about the world X axis instead of
        // the heading's.
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Pitch 90 gives no tilt (upright), 0 gives 90° (horizontal), -90 gives 180° (nose down).
        pose.mulPose(Axis.XP.rotationDegrees(90f - pitch));
    }

    /**
     * The remaining stage stack with its engine flames. Pushes its own pose
     * translation — the caller's transform stack is untouched. Also used by
     * the launch pad.
     */
    public static void renderStack(PoseStack pose, MultiBufferSource buffers,
            int light, MissileType t, int droppedStages, boolean burning, float flick) {
        MissileModel model = MissileModels.get(t);
        // Clamped so at least the last stage is drawn even if more stages are reported dropped
        // than the model has.
        int first = Math.min(droppedStages, model.stageCount() - 1);
        float tail = model.tailY(first);
        VertexConsumer cutout =
                buffers.getBuffer(RenderType.entityCutoutNoCull(texture(t)));

        pose.pushPose();
        // Puts the tail of the first remaining stage at the origin, where the flames are drawn.
        pose.translate(0f, -tail, 0f);
        for (int i = first; i < model.stageCount(); i++) {
            model.stages().get(i).render(pose.last(), cutout, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
        pose.popPose();

        if (burning) {
            // Two incommensurate sines, packed to [0.7, 1.0], so the exhaust
            // flickers without ever dying.
            float wobble = 0.85f + 0.15f
                    * Mth.sin(flick * 2.7f) * Mth.sin(flick * 1.3f + 1f);
            // Booster pieces exist only while no stage has been dropped.
            if (first == 0 && model.piece() != null) {
                // Booster pieces attached: one flame per piece, one center.
                for (int i = 0; i < 4; i++) {
                    // Four pieces at 0°, 90°, 180° and 270° at radius pieceX; i = 1 gives (0,
                    // -pieceX).
                    double a = Math.toRadians(90 * i);
                    flame(pose, buffers, t,
                            (float) Math.cos(a) * model.pieceX(),
                            (float) -Math.sin(a) * model.pieceX(),
                            model.nozzleR()[0], wobble);
                }
                flame(pose, buffers, t, 0, 0,
                        model.nozzleR()[Math.min(1, model.stageCount() - 1)], wobble);
            } else {
                // Drawn after the stage pop, so the flame sits at the origin, the tail of the
                // first remaining stage.
                flame(pose, buffers, t, 0, 0, model.nozzleR()[first], wobble);
            }
        }
    }

    /** One engine flame: {@link FxMeshes#flame() the plume mesh} at a body-frame point. */
    private static void flame(PoseStack pose, MultiBufferSource buffers,
            MissileType t, float x, float z, float nr, float wobble) {
        // Handheld types get a longer flame relative to the nozzle.
        float len = nr * (t.isHandheld() ? 9f : 7f) * wobble;
        pose.pushPose();
        pose.translate(x, -0.02f, z); // just below the nozzle
        // Width is the nozzle radius; e.g. nr 0.2, not handheld, wobble 1 gives length 1.4.
        pose.scale(nr, len, nr);
        FxMeshes.flame().render(pose.last(),
                buffers.getBuffer(RenderType.eyes(FLAME)),
                0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();
    }
}
