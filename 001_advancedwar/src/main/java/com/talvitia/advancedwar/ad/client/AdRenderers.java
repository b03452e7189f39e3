/*
 * Draws the air-defense blocks and their items on the client. GunAd and EwDome render placed block
 * entities, and Items renders held and inventory items with fixed poses. The gun carriage is drawn
 * by drawGunAd, which the block renderer and Items both call. The block renderer feeds it values
 * blended between each field and its O-suffixed previous value, plus a muzzle flash flag from
 * TracerFx. Every call pushes and pops its own pose, so the caller's PoseStack comes back
 * unchanged.
 */
package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.AdRegistry;
import com.talvitia.advancedwar.ad.EwDomeBlockEntity;
import com.talvitia.advancedwar.ad.GunAdBlock;
import com.talvitia.advancedwar.ad.GunAdBlockEntity;
import com.talvitia.advancedwar.ad.GunAdKind;
import com.talvitia.advancedwar.defense.client.DroneRenderers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** Renderers + item renderer for the modern air-defense segment. */
public final class AdRenderers {
    /**
     * This constant is passed as the overlay to every model render here, so the overlay argument
     * the renderers receive is never used.
     */
    private static final int OV = OverlayTexture.NO_OVERLAY;

    private AdRenderers() {
    }

    // ---- Pantsir / Gepard ---------------------------------------------------

    public static class GunAd implements BlockEntityRenderer<GunAdBlockEntity> {
        public GunAd(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(GunAdBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                int light, int overlay) {
            // Yaw uses rotLerp so a turn across the wrap point, such as 350 to 10, blends through
            // 360 instead of sweeping back through 180; elevation and radar spin use plain lerp.
            drawGunAd(be.kind(), Mth.rotLerp(partial, be.cYawO, be.cYaw),
                    Mth.lerp(partial, be.cElevO, be.cElev),
                    Mth.lerp(partial, be.radarSpinO, be.radarSpin),
                    TracerFx.flashing(be.getBlockPos()), pose, buffers, light);
        }

        // The vehicle reaches well past its block; keep drawing it when the
        // block itself is off-screen.
        @Override
        public boolean shouldRenderOffScreen(GunAdBlockEntity be) {
            return true;
        }

        @Override
        public int getViewDistance() {
            // Drawn up to 160 blocks away, which suits a model larger than its block.
            return 160;
        }

        @Override
        public AABB getRenderBoundingBox(GunAdBlockEntity be) {
            // The box reaches 4 blocks out on both horizontal sides and 4 blocks up, so it spans 9
            // by 5 by 9 blocks from pos-4 to pos+5 in x and z.
            return new AABB(be.getBlockPos()).inflate(4, 0, 4).expandTowards(0, 4, 0);
        }
    }

    /** Draws one Pantsir/Gepard carriage; reused by the block entity and the held item. */
    public static void drawGunAd(GunAdKind k, float yaw, float elev, float spin, boolean flash,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Every carriage part draws into this one consumer; only the muzzle flash uses a separate
        // buffer.
        VertexConsumer vc = DroneRenderers.vc(buffers);
        boolean pantsir = k == GunAdKind.PANTSIR;
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Hull first, then the turret turned by yaw.
        (pantsir ? AdModels.pantsirBase() : AdModels.gepardBase()).render(pose.last(), vc, light, OV, -1);
        // The hull is already drawn, so only the turret, both radars and the weapons inherit this
        // yaw.
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        (pantsir ? AdModels.pantsirTurret() : AdModels.gepardTurret()).render(pose.last(), vc, light, OV, -1);
        // Spinning search radar; Gepard's sits behind the turret centre.
        pose.pushPose();
        if (!pantsir) {
            // This offset comes before the spin, so the search radar turns about its own axis 0.8
            // behind the turret centre, not about the centre.
            pose.translate(0, 0, -0.8);
        }
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        (pantsir ? AdModels.pantsirSearch() : AdModels.gepardSearch()).render(pose.last(), vc, light, OV, -1);
        // The pop drops the spin so it does not carry into the tracking radar.
        pose.popPose();
        // Tracking radar, tipped upright at the front of the turret.
        pose.pushPose();
        // Mount point per kind, for example y 1.38 and z 0.70 for PANTSIR. The rotation below
        // pivots about this point.
        pose.translate(0, pantsir ? 1.38 : 1.10, pantsir ? 0.70 : 0.90);
        pose.mulPose(Axis.XP.rotationDegrees(90));
        (pantsir ? AdModels.pantsirRadar() : AdModels.gepardRadar()).render(pose.last(), vc, light, OV, -1);
        pose.popPose();
        // The weapons pivot at trunnion height in the turret frame. The negated angle makes a
        // positive elev lift forward (+Z) barrels: the rotation gives y' = z·sin(elev).
        pose.translate(0, pantsir ? 1.35f : 1.0f, 0);
        pose.mulPose(Axis.XP.rotationDegrees(-elev));
        (pantsir ? AdModels.pantsirWeapons() : AdModels.gepardGuns()).render(pose.last(), vc, light, OV, -1);
        if (flash) {
            VertexConsumer fx = buffers.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
            // The matrix is taken after the yaw and elevation, so the muzzle points stay fixed to
            // the barrels.
            org.joml.Matrix4f m = pose.last().pose();
            // One flash star per muzzle.
            for (float[] mz : (pantsir ? AdModels.pantsirMuzzles() : AdModels.gepardMuzzles())) {
                flashStar(fx, m, mz[0], mz[1], mz[2]);
            }
        }
        pose.popPose();
    }

    // Orange star at a muzzle: three crossed quads, each drawn double-sided;
    // the two blades fade out toward their tips.
    private static void flashStar(VertexConsumer vc, org.joml.Matrix4f m, float x, float y, float z) {
        // s is the half-width of each blade's base and len is how far the flash reaches forward
        // along +Z.
        float s = 0.28f, len = 0.75f;
        // In the first two quads the last two corners coincide at the tip, so each is a triangle.
        // The third is a square 2·0.7·s = 0.392 wide facing forward.
        float[][][] quads = {
                {{x - s, y, z}, {x + s, y, z}, {x, y, z + len}, {x, y, z + len}},
                {{x, y - s, z}, {x, y + s, z}, {x, y, z + len}, {x, y, z + len}},
                {{x - s * 0.7f, y - s * 0.7f, z}, {x + s * 0.7f, y - s * 0.7f, z},
                        {x + s * 0.7f, y + s * 0.7f, z}, {x - s * 0.7f, y + s * 0.7f, z}}};
        for (float[][] q : quads) {
            for (int i = 0; i < 4; i++) {
                // The blade tip corners (i 2 and 3) get alpha 0 so the blades fade out. The square
                // keeps alpha 230 at all four corners; q != quads[2] compares references.
                vc.addVertex(m, q[i][0], q[i][1], q[i][2]).setColor(255, 220, 140,
                        i >= 2 && q != quads[2] ? 0 : 230);
            }
            // Sending the same corners in reverse order adds the back face, so each quad shows
            // from both sides.
            for (int i = 3; i >= 0; i--) {
                vc.addVertex(m, q[i][0], q[i][1], q[i][2]).setColor(255, 220, 140,
                        i >= 2 && q != quads[2] ? 0 : 230);
            }
        }
    }

    // ---- EW dome -------------------------------------------------------------

    public static class EwDome implements BlockEntityRenderer<EwDomeBlockEntity> {
        public EwDome(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(EwDomeBlockEntity be, float partial, PoseStack pose,
                MultiBufferSource buffers, int light, int overlay) {
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            // The dome has no state of its own; it is only centred in the block.
            AdModels.ewDome().render(pose.last(), DroneRenderers.vc(buffers), light, OV, -1);
            pose.popPose();
        }

        @Override
        public AABB getRenderBoundingBox(EwDomeBlockEntity be) {
            // The box is the block plus 3 blocks upward, 4 tall in all.
            return new AABB(be.getBlockPos()).expandTowards(0, 3, 0);
        }
    }

    // ---- item renderer --------------------------------------------------------

    public static class Items extends BlockEntityWithoutLevelRenderer {
        public Items() {
            // The constructor calls Minecraft.getInstance, so Items can only be built once the
            // client exists.
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                MultiBufferSource buffers, int light, int overlay) {
            // One push and pop covers every branch. A stack that matches no branch draws nothing.
            pose.pushPose();
            if (stack.is(AdRegistry.STUPOR.get())) {
                stupor(ctx, pose);
                AdModels.stupor().render(pose.last(), DroneRenderers.vc(buffers), light, OV, -1);
            } else if (stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof GunAdBlock gun) {
                // The translate, scale and translate back shrink the model about the block centre.
                // drawGunAd then adds +0.5, which cancels the -0.5, so the carriage origin lands
                // at (0.5, 0.1, 0.5) at 0.3 scale.
                pose.translate(0.5, 0.1, 0.5);
                pose.scale(0.3f, 0.3f, 0.3f);
                pose.translate(-0.5, 0, -0.5);
                // A fixed pose: yaw 30, elevation 15, radar spin 20, and no flash.
                drawGunAd(gun.kind, 30, 15, 20, false, pose, buffers, light);
            } else if (stack.is(AdRegistry.COMMAND_POST_ITEM.get())) {
                pose.translate(0.5, 0.15, 0.5);
                pose.scale(0.14f, 0.14f, 0.14f);
                // CommandPostRenderer.draw does not centre the model itself, so this translate
                // does. The scale of 0.14 is far below the 0.75 used for the placed block.
                CommandPostRenderer.draw(30, pose, buffers, light);
            } else if (stack.is(AdRegistry.EW_DOME_ITEM.get())) {
                pose.translate(0.5, 0, 0.5);
                pose.scale(0.34f, 0.34f, 0.34f);
                AdModels.ewDome().render(pose.last(), DroneRenderers.vc(buffers), light, OV, -1);
            }
            pose.popPose();
        }

        private static void stupor(ItemDisplayContext ctx, PoseStack pose) {
            switch (ctx) {
                case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                    // Tilted slightly outward, mirrored for the left hand.
                    boolean left = ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
                    // The left hand mirrors the right about x 0.5 (0.45 against 0.55), and the yaw
                    // sign flips with it.
                    pose.translate(left ? 0.45 : 0.55, 0.45, 0.25);
                    pose.mulPose(Axis.YP.rotationDegrees(left ? -6 : 6));
                    pose.mulPose(Axis.XP.rotationDegrees(-90));
                    pose.scale(0.8f, 0.8f, 0.8f);
                }
                case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                    pose.translate(0.5, 0.6, 0.5);
                    pose.mulPose(Axis.XP.rotationDegrees(-90));
                }
                // GUI and FIXED share one tilted three-quarter view at 1.1 scale; they are the
                // only cases without the -90° X turn.
                case GUI, FIXED -> {
                    pose.translate(0.5, 0.5, 0.5);
                    pose.mulPose(Axis.YP.rotationDegrees(-30));
                    pose.mulPose(Axis.XP.rotationDegrees(25));
                    pose.mulPose(Axis.ZP.rotationDegrees(-45));
                    pose.scale(1.1f, 1.1f, 1.1f);
                }
                // Every other display context, such as the ground and the head, lays the model
                // flat at 0.4 height.
                default -> {
                    pose.translate(0.5, 0.4, 0.5);
                    pose.mulPose(Axis.XP.rotationDegrees(-90));
                }
            }
        }
    }
}
