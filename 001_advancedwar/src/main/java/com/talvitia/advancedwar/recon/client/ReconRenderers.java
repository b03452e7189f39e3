/*
 * Draws the recon drones, the grenade a Mavic carries, and the Orlan catapult, both in the world
 * and as held items. Entity renderers set up rotation from interpolated yaw and pitch or from
 * velocity, then call static draw methods that layer ReconModels parts. The block entity renderer
 * and item renderer reuse those same draw methods, so drawOrlan serves the flying Orlan, the
 * loaded catapult carriage and the Orlan item alike. Each draw pushes the pose before its own
 * transforms and pops it afterwards, so offsets never leak into the caller's pose.
 */
package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.defense.client.DroneRenderers;
import com.talvitia.advancedwar.recon.MavicEntity;
import com.talvitia.advancedwar.recon.OrlanCatapultBlockEntity;
import com.talvitia.advancedwar.recon.OrlanEntity;
import com.talvitia.advancedwar.recon.ReconItems;
import com.talvitia.advancedwar.recon.ReconRegistry;
import com.talvitia.advancedwar.recon.VogEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renderers for the recon drones: the Orlan, the Mavic, the VOG grenade a Mavic
 * carries, and the Orlan catapult block entity with its carriage driven by
 * {@code fired}. Drones use the shared drone texture. */
public final class ReconRenderers {
    private ReconRenderers() {}

    /**
     * Passed as the overlay for every model part, so no hurt tint or overlay shading is applied.
     */
    private static final int OV = OverlayTexture.NO_OVERLAY;

    /** The Orlan, turned to its yaw and pitch, and rolled while in phase 2. */
    public static class Orlan extends EntityRenderer<OrlanEntity> {
        public Orlan(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(OrlanEntity e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            pose.pushPose();
            // Yaw is negated so the model faces the entity's heading; rotLerp blends across the
            // wrap, so yRotO 350 and yRot 10 at partial 0.5 give 0 rather than 180.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, e.yRotO, e.getYRot())));
            // Pitch comes after yaw, so it tilts about the model's already-turned X axis.
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partial, e.xRotO, e.getXRot())));
            // Phase 2 banks the airframe by a fixed 18 degrees; any other phase flies level.
            if (e.phase() == 2) {
                pose.mulPose(Axis.ZP.rotationDegrees(-18F));
            }
            // Adds partial times 1.7 so the prop keeps turning between ticks; prop 3.0 at partial
            // 0.5 draws at 3.85 radians.
            drawOrlan(e.prop + partial * 1.7F, e.payload(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(OrlanEntity e) {
            return DroneRenderers.TEXTURE;
        }
    }

    /** Draws an Orlan with no payload. */
    static void drawOrlan(float prop, PoseStack pose, MultiBufferSource buffers, int light) {
        // Byte 0 matches neither payload branch, so only the body and prop are drawn.
        drawOrlan(prop, (byte) 0, pose, buffers, light);
    }

    /** Draws an Orlan; payload 1 adds the relay, payload 2 the EW pod. */
    public static void drawOrlan(float prop, byte payload, PoseStack pose, MultiBufferSource buffers, int light) {
        // Body, payload and prop all write to this one drone consumer, so they share its texture
        // and render type.
        VertexConsumer vc = DroneRenderers.vc(buffers);
        ReconModels.orlan().render(pose.last(), vc, light, OV, -1);
        // Any payload other than 1 or 2 draws the bare airframe.
        if (payload == 1) {
            ReconModels.orlanRelay().render(pose.last(), vc, light, OV, -1);
        } else if (payload == 2) {
            ReconModels.orlanEw().render(pose.last(), vc, light, OV, -1);
        }
        pose.pushPose();
        pose.translate(0F, 0.25F, 1F); // the prop spins around its local Z
        // Radians here, unlike the degree-based rotations elsewhere, so prop is an angle in
        // radians.
        pose.mulPose(Axis.ZP.rotation(prop));
        ReconModels.orlanProp().render(pose.last(), vc, light, OV, -1);
        pose.popPose();
    }

    /** The Mavic, leaning into its horizontal motion. */
    public static class Mavic extends EntityRenderer<MavicEntity> {
        public Mavic(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(MavicEntity e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, e.yRotO, e.getYRot())));
            // Pitch and roll follow the velocity in the drone's own frame,
            // clamped to 18 degrees.
            Vec3 v = e.getDeltaMovement();
            double yr = Math.toRadians(e.getYRot());
            // Projects world velocity onto the nose; at yaw 90 a velocity of (-0.3, 0, 0) gives
            // fwd 0.3 and side 0.
            double fwd = -v.x * Math.sin(yr) + v.z * Math.cos(yr);   // forward along the nose
            double side = -v.x * Math.cos(yr) - v.z * Math.sin(yr);  // sideways of the nose
            // 30 degrees per block per tick, so the 18 degree clamp is reached at 0.6 blocks per
            // tick; fwd 0.3 tilts 9 degrees.
            pose.mulPose(Axis.XP.rotationDegrees((float) Mth.clamp(fwd * 30.0, -18.0, 18.0)));
            pose.mulPose(Axis.ZP.rotationDegrees((float) Mth.clamp(side * 30.0, -18.0, 18.0)));
            // Props advance 2.6 radians per tick of partial, faster than the Orlan's 1.7.
            drawMavic(e.prop + partial * 2.6F, e.grenades(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(MavicEntity e) {
            return DroneRenderers.TEXTURE;
        }
    }

    /** Body, four props spinning in opposing pairs, and {@code grenades} VOGs
     * under the belly. */
    static void drawMavic(float prop, int grenades, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = DroneRenderers.vc(buffers);
        ReconModels.mavic().render(pose.last(), vc, light, OV, -1);
        // Bit 0 picks the left or right side and bit 1 front or back: i 0 is (-,-), 1 is (+,-), 2
        // is (-,+), 3 is (+,+).
        for (int i = 0; i < 4; i++) {
            float sx = (i & 1) == 0 ? -1F : 1F;
            float sz = (i & 2) == 0 ? -1F : 1F;
            pose.pushPose();
            pose.translate(sx * 0.17F, 0.135F, sz * 0.15F);
            // Props 0 and 3, one diagonal, spin positive; 1 and 2, the other diagonal, spin
            // negative.
            pose.mulPose(Axis.YP.rotation(prop * ((i != 0 && i != 3) ? -1 : 1)));
            ReconModels.mavicProp().render(pose.last(), vc, light, OV, -1);
            pose.popPose();
        }
        // The first grenade sits at x -0.025 and any later one at +0.025.
        for (int i = 0; i < grenades; i++) {
            pose.pushPose();
            pose.translate(i == 0 ? -0.025F : 0.025F, -0.03F, -0.02F);
            pose.mulPose(Axis.XP.rotationDegrees(180F)); // nose-down
            // Shrunk relative to the free-flying VOG, which is drawn at 1.4.
            pose.scale(0.8F, 0.8F, 0.8F);
            ReconModels.vog().render(pose.last(), vc, light, OV, -1);
            pose.popPose();
        }
    }

    /** The VOG grenade in flight, flipped nose-down. */
    public static class Vog extends EntityRenderer<VogEntity> {
        public Vog(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(VogEntity e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            pose.pushPose();
            // Lifted before the flip so the upside-down model stays above the entity's origin.
            pose.translate(0D, 0.07D, 0D);
            pose.mulPose(Axis.XP.rotationDegrees(180F));
            pose.scale(1.4F, 1.4F, 1.4F);
            ReconModels.vog().render(pose.last(), DroneRenderers.vc(buffers), light, OV, -1);
            pose.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(VogEntity e) {
            return DroneRenderers.TEXTURE;
        }
    }

    /** The catapult and its carriage. {@code fired} drives the carriage: forward
     * over the first 4 ticks, back over the next 56, then resting. The first
     * loaded Orlan shows on the carriage only once it is back at rest. */
    public static void drawCatapult(List<Byte> loaded, int fired, float partial,
                             PoseStack pose, MultiBufferSource buffers, int light) {
        // The catapult and carriage use the vehicle texture, while the Orlan drawn on top gets the
        // drone consumer through drawOrlan.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE));
        ReconModels.catapult().render(pose.last(), vc, light, OV, -1);
        // Worked: f 0 gives t 0.12, f 2 gives 0.52, f 4 gives 0.92, f 32 gives 0.52 again, and
        // from 60 on it stays at 0.12; both joins are continuous.
        float f = fired + partial;
        // position of the carriage along the rail, 0..1
        float t;
        if (f < 4F) t = 0.12F + 0.8F * f / 4F;
        else if (f < 60F) t = 0.92F - 0.8F * (f - 4F) / 56F;
        else t = 0.12F;
        // Rise 1.33 over run 4.9 is about 15 degrees, matching the rail pitch below; t 0.12 puts
        // the carriage at y 0.78, z -1.61 and t 0.92 at y 1.84, z 2.31.
        float y = 0.62F + 1.33F * t;
        float z = -2.2F + 4.9F * t;
        pose.pushPose();
        pose.translate(0D, y + 0.05D, z);        // the carriage rides on the rail
        pose.mulPose(Axis.XP.rotationDegrees(-15F)); // the rail pitch
        ReconModels.carriage().render(pose.last(), vc, light, OV, -1);
        // Hidden during the stroke and return; the drawn Orlan's payload is the first loaded byte.
        if (!loaded.isEmpty() && f >= 60F) {
            // Applied after the rail pitch, so the offset is along the tilted carriage.
            pose.translate(0D, 0.02D, 0.1D);
            drawOrlan(0F, loaded.get(0), pose, buffers, light); // props frozen
        }
        pose.popPose();
    }

    /** Block entity renderer for the catapult, turned to its facing. */
    public static class Catapult implements BlockEntityRenderer<OrlanCatapultBlockEntity> {
        public Catapult(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(OrlanCatapultBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            Direction facing = be.facing();
            pose.pushPose();
            // Moves to the block centre first so the facing rotation pivots there.
            pose.translate(0.5D, 0D, 0.5D);
            // Heading is computed from the facing's X and Z steps.
            pose.mulPose(Axis.YP.rotationDegrees(
                    MlrsKind.heading(facing.getStepX(), facing.getStepZ())));
            drawCatapult(be.loaded(), be.fired, partial, pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(OrlanCatapultBlockEntity be) {
            // The rail and carriage reach well past the block, so it renders even when the block
            // itself is off screen.
            return true;
        }

        @Override
        public AABB getRenderBoundingBox(OrlanCatapultBlockEntity be) {
            // Widens the block by 3.5 in X and Z and extends it 3 upward to cover the carriage's
            // travel in any facing.
            return new AABB(be.getBlockPos()).inflate(3.5D, 0D, 3.5D).expandTowards(0D, 3D, 0D);
        }
    }

    /** Item renderer for the Orlan, catapult and Mavic items. */
    public static class Items extends BlockEntityWithoutLevelRenderer {
        public Items() {
            // Both arguments come from the client singleton, so this can only be built once the
            // client exists.
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        /**
         * Picks the model by item; any other item draws nothing.
         */
        public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            pose.pushPose();
            // Centres the model in the item's unit box before each branch scales it.
            pose.translate(0.5D, 0.35D, 0.5D);
            // The Orlan item holds its own payload byte, so item variants show the relay or pod.
            if (stack.getItem() instanceof ReconItems.Orlan orlan) {
                pose.scale(0.3F, 0.3F, 0.3F);
                pose.translate(0F, -0.25F, 0F);
                drawOrlan(0.6F, orlan.payload, pose, buffers, light);
            } else if (stack.is((Item) ReconRegistry.CATAPULT_ITEM.get())) {
                pose.translate(0D, -0.3D, 0D);
                pose.scale(0.17F, 0.17F, 0.17F);
                // Fired 100 is past 60, so the carriage rests and shows a bare Orlan.
                drawCatapult(List.of((byte) 0), 100, 0F, pose, buffers, light);
            } else if (stack.is((Item) ReconRegistry.MAVIC_ITEM.get())) {
                pose.scale(2.2F, 2.2F, 2.2F);
                pose.translate(0D, -0.06D, 0D);
                // Two grenades fill both belly positions; the fixed prop angle keeps the item
                // static.
                drawMavic(0.5F, 2, pose, buffers, light);
            }
            pose.popPose();
        }
    }

}
