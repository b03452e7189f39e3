/*
 * Draws the drone entities, the Geran launcher and the interceptor station from the cached meshes
 * in DroneModels, all through one cutout buffer on a single texture. Entity renderers interpolate
 * the rotation between the previous and current tick, push a pose, draw the body, then draw each
 * propeller under its own pushed rotation. Static helpers hold the shared drawing: drawGeran
 * serves both the flying Geran and the loaded launcher rails, and drawInterceptor serves both the
 * flying interceptor and the drones shown stored on the station. Every push is matched by a pop,
 * so callers get back the pose they passed in.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.talvitia.advancedwar.defense.drone.GeranEntity;
import com.talvitia.advancedwar.defense.drone.GeranLauncherBlockEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorDroneEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorStationBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Renderers for the drones, the Geran launcher and the interceptor
 * station.
 */
public final class DroneRenderers {
    private DroneRenderers() {
    }

    public static final ResourceLocation TEXTURE =
            AdvancedWar.id("textures/entity/drones.png");
    /**
     * No hurt or flash overlay is applied to any mesh drawn here.
     */
    private static final int OV = OverlayTexture.NO_OVERLAY;

    public static VertexConsumer vc(MultiBufferSource buffers) {
        // The cutout type draws both faces of each triangle, so thin parts such as blades and fins
        // show from either side.
        return buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
    }

    /** Yaw to face, pitch to nose up, roll about the travel axis. */
    static void orient(PoseStack pose, float yaw, float pitch, float roll) {
        // The order matters. Yaw turns about world Y, negated to match the entity's rotation
        // sense. The X turn by 90 + pitch lays the model's own Y axis, its nose axis, along the
        // travel direction. The last Y turn therefore spins about that axis, which is the roll;
        // the extra 180° flips the model about its axis.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(90 + pitch));
        pose.mulPose(Axis.YP.rotationDegrees(180 + roll));
    }

    /** The whole Geran: the airframe and its propeller. Shared by the
     *  flying drone and the launcher rails. */
    public static void drawGeran(PoseStack pose, VertexConsumer vc, int light, float propAngle) {
        DroneModels.geran().render(pose.last(), vc, light, OV, -1);
        // The push and pop keep the prop's rotation off the caller's pose; since prop and body
        // share coordinates, no translate is needed.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(propAngle));
        DroneModels.geranProp().render(pose.last(), vc, light, OV, -1);
        pose.popPose();
    }

    /* ── The Geran in flight ─────────────────────────────────── */

    public static class Geran extends EntityRenderer<GeranEntity> {
        public Geran(EntityRendererProvider.Context ctx) {
            super(ctx);
            shadowRadius = 0.6f;
        }

        @Override
        public void render(GeranEntity e, float entityYaw, float partial,
                           PoseStack pose, MultiBufferSource buffers, int light) {
            pose.pushPose();
            // Raises the model 0.30 above the entity's position before orienting it.
            pose.translate(0, 0.30, 0);
            orient(pose, Mth.rotLerp(partial, e.yRotO, e.getYRot()),
                    Mth.lerp(partial, e.xRotO, e.getXRot()),
                    Mth.lerp(partial, e.rollO, e.roll));
            // Phase 4 stops the propeller.
            float prop = e.phase() == 4 ? 0 : (e.prop + partial * 1.7f) * (float) (360 / (2 * Math.PI));
            drawGeran(pose, vc(buffers), light, prop);
            pose.popPose();
            // The base renderer then draws its own extras, such as the name tag.
            super.render(e, entityYaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(GeranEntity e) {
            return TEXTURE;
        }

        @Override
        public boolean shouldRender(GeranEntity e, Frustum f, double x, double y, double z) {
            // The frustum test uses the bounding box grown by 2.5 on every side, so the model
            // still draws when only parts outside the entity's box are on screen.
            return e.shouldRenderAtSqrDistance(e.distanceToSqr(x, y, z))
                    && f.isVisible(e.getBoundingBox().inflate(2.5));
        }
    }

    /* ── The FPV ─────────────────────────────────────────────── */

    public static class Fpv extends EntityRenderer<FpvDroneEntity> {
        public Fpv(EntityRendererProvider.Context ctx) {
            super(ctx);
            shadowRadius = 0.2f;
        }

        @Override
        public void render(FpvDroneEntity e, float entityYaw, float partial,
                           PoseStack pose, MultiBufferSource buffers, int light) {
            Minecraft mc = Minecraft.getInstance();
            // When the camera is this drone in first person, the airframe is not drawn at all.
            if (mc.getCameraEntity() == e && mc.options.getCameraType().isFirstPerson()) {
                return; // viewing through the drone itself; don't draw the airframe
            }
            float yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
            double speed = e.getDeltaMovement().horizontalDistance();
            VertexConsumer vc = vc(buffers);
            pose.pushPose();
            pose.translate(0, 0.08, 0);
            pose.mulPose(Axis.YP.rotationDegrees(-yaw));
            // Tilt forward with horizontal speed, capped at 35°.
            pose.mulPose(Axis.XP.rotationDegrees((float) Math.min(35, speed * 30)));
            DroneModels.fpv().render(pose.last(), vc, light, OV, -1);
            float spin = (e.prop + partial * 2.3f) * (float) (360 / (2 * Math.PI));
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(45 + 90 * i);
                pose.pushPose();
                // Same radius and angles as the motors in DroneModels.fpv, so each blade lands on
                // its motor.
                pose.translate(Math.cos(a) * 0.20, 0, Math.sin(a) * 0.20);
                // Alternate props spin in opposite directions.
                pose.mulPose(Axis.YP.rotationDegrees(i % 2 == 0 ? spin : -spin));
                DroneModels.fpvProp().render(pose.last(), vc, light, OV, -1);
                pose.popPose();
            }
            // The warhead slung under the body.
            pose.pushPose();
            pose.translate(0, -0.035, 0.02);
            // Turns the warhead's lathe axis from Y onto Z so it lies along the body.
            pose.mulPose(Axis.XP.rotationDegrees(90));
            (e.getWarhead() == 0 ? DroneModels.fpvHeat() : DroneModels.fpvFrag())
                    .render(pose.last(), vc, light, OV, -1);
            pose.popPose();
            // Fibre-optic spool on wired drones.
            if (e.isFiber()) {
                // Drawn in the body's tilted pose with no offset of its own; the spool mesh
                // carries its position.
                DroneModels.fpvSpool().render(pose.last(), vc, light, OV, -1);
            }
            pose.popPose();
            super.render(e, entityYaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(FpvDroneEntity e) {
            return TEXTURE;
        }
    }

    /* ── The Interceptor ─────────────────────────────────────── */

    public static class Interceptor extends EntityRenderer<InterceptorDroneEntity> {
        public Interceptor(EntityRendererProvider.Context ctx) {
            super(ctx);
            shadowRadius = 0.15f;
        }

        @Override
        public void render(InterceptorDroneEntity e, float entityYaw, float partial,
                           PoseStack pose, MultiBufferSource buffers, int light) {
            pose.pushPose();
            pose.translate(0, 0.15, 0);
            // Roll is fixed at 0, unlike the Geran.
            orient(pose, Mth.rotLerp(partial, e.yRotO, e.getYRot()),
                    Mth.lerp(partial, e.xRotO, e.getXRot()), 0);
            drawInterceptor(pose, vc(buffers), light, (e.prop + partial * 2.6f) * (float) (360 / (2 * Math.PI)));
            pose.popPose();
            super.render(e, entityYaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(InterceptorDroneEntity e) {
            return TEXTURE;
        }
    }

    /** The whole interceptor: airframe, arms and four props. */
    public static void drawInterceptor(PoseStack pose, VertexConsumer vc, int light, float spin) {
        // Props sit at radius 0.17 to match the motors in DroneModels.interceptor; alternate props
        // get opposite signs. Spin is in degrees, and 0 gives still props as on the station.
        DroneModels.interceptor().render(pose.last(), vc, light, OV, -1);
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(45 + 90 * i);
            pose.pushPose();
            pose.translate(Math.cos(a) * 0.17, 0, Math.sin(a) * 0.17);
            pose.mulPose(Axis.YP.rotationDegrees(i % 2 == 0 ? spin : -spin));
            DroneModels.interceptorProp().render(pose.last(), vc, light, OV, -1);
            pose.popPose();
        }
    }

    /* ── The launcher ────────────────────────────────────────── */

    public static class Launcher implements BlockEntityRenderer<GeranLauncherBlockEntity> {
        public Launcher(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(GeranLauncherBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            drawLauncher(be.facing().toYRot(), be.loaded(), pose, vc(buffers), light);
        }

        // The rack reaches well past its own block, so it must not be
        // culled together with it.
        @Override
        public boolean shouldRenderOffScreen(GeranLauncherBlockEntity be) {
            return true;
        }

        @Override
        public AABB getRenderBoundingBox(GeranLauncherBlockEntity be) {
            // The block's one-block box grows by 3 on each horizontal side and 3 upward, giving a
            // 7 × 4 × 7 volume around the rack.
            return new AABB(be.getBlockPos()).inflate(3, 0, 3).expandTowards(0, 3, 0);
        }
    }

    /** Draws the rack and its five rails; the last {@code loaded} rails
     *  each carry a Geran. */
    public static void drawLauncher(float yRot, int loaded, PoseStack pose, VertexConsumer vc, int light) {
        pose.pushPose();
        // The origin moves to the block's centre at height 0.75 and then turns to the block's
        // facing, so the rack is drawn around the block centre.
        pose.translate(0.5, 0.75, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-yRot));
        DroneModels.rack().render(pose.last(), vc, light, OV, -1);
        for (int i = 0; i < 5; i++) {
            pose.pushPose();
            // z -1.5 puts each rail at the rack's rear supports; the height adds its lift to the
            // 0.62 base that the rear support tops use.
            pose.translate(GeranLauncherBlockEntity.railOffset(i),
                    0.62 + GeranLauncherBlockEntity.railLift(i), -1.5);
            // Rails pitched up by 18°.
            pose.mulPose(Axis.XP.rotationDegrees(-18));
            DroneModels.rail().render(pose.last(), vc, light, OV, -1);
            // The highest-numbered rails are filled first: loaded = 2 fills i = 3 and 4, 0 fills
            // none and 5 or more fills all.
            if (i >= 5 - loaded) {
                // The translate moves 0.36 up and 1.75 along the pitched rail; then 90° about X
                // lays the Geran's nose axis along the rail and 180° about Y flips it. The
                // propeller is held still at 30°.
                pose.translate(0, 0.36, 1.75);
                pose.mulPose(Axis.XP.rotationDegrees(90));
                pose.mulPose(Axis.YP.rotationDegrees(180));
                drawGeran(pose, vc, light, 30);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /* ── The interceptor station ─────────────────────────────── */

    public static class Station implements BlockEntityRenderer<InterceptorStationBlockEntity> {
        public Station(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(InterceptorStationBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // The dish angle is interpolated between its previous and current value.
            drawStation(Mth.lerp(partial, be.dishO, be.dish), be.ammo(), pose, vc(buffers), light);
        }
    }

    /** Draws the station, its turning dish and the stored interceptors. */
    public static void drawStation(float dish, int ammo, PoseStack pose, VertexConsumer vc, int light) {
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        DroneModels.station().render(pose.last(), vc, light, OV, -1);
        pose.pushPose();
        // Same point as the mast in the station mesh, so the dish turns about the mast's axis.
        pose.translate(0.38, 0, 0.38);
        pose.mulPose(Axis.YP.rotationDegrees(dish));
        DroneModels.stationDish().render(pose.last(), vc, light, OV, -1);
        pose.popPose();
        // At most eight stored interceptors are shown, one per pad.
        for (int i = 0; i < Math.min(8, ammo); i++) {
            pose.pushPose();
            // Pad centres match DroneModels.station; y 0.85 is above the pad tops at 0.62, and the
            // drones are drawn at 80% size.
            pose.translate(-0.33 + (i % 4) * 0.22, 0.85, i < 4 ? -0.12 : 0.12);
            pose.scale(0.8f, 0.8f, 0.8f);
            drawInterceptor(pose, vc, light, 0);
            pose.popPose();
        }
        pose.popPose();
    }

    /** True when the camera is within eight blocks of the entity. */
    static boolean isEntityClose(Entity e) {
        // 64 is 8 squared, so comparing squared distances avoids a square root.
        return e.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) < 64;
    }
}
