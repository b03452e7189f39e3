package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.CommandPostBlock;
import com.talvitia.advancedwar.ad.CommandPostBlockEntity;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.artillery.client.MlrsModels;
import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Renders the command post vehicle: wheeled chassis, boxy body, a mast with a
 * rotating antenna head on top, and leveling jacks. The whole assembly turns
 * with the block's facing.
 */
public class CommandPostRenderer implements BlockEntityRenderer<CommandPostBlockEntity> {
    private static final int OV = OverlayTexture.NO_OVERLAY;

    /** Scale of the model when placed as a block. */
    private static final float SCALE = 0.75f;
    /** Antenna pivot in model coords: the top of the mast. */
    private static final float MAST_X = 0.55f, MAST_Y = 7.4f, MAST_Z = 0.85f;

    /**
     * Built on first use and cached. clear() drops both, so the next call rebuilds them.
     */
    private static Mesh base;
    private static Mesh antenna;

    public CommandPostRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    public static void clear() {
        base = antenna = null;
    }

    // ---- body + jacks (model origin = hull center, +Z forward) ----------------

    private static Mesh base() {
        if (base == null) {
            MeshBuilder b = new MeshBuilder(1);
            // --- chassis ---
            // Three axles.
            for (float az : new float[]{2.35f, -0.95f, -2.3f}) {
                // Axles sit at z 2.35 under the cab and at -0.95 and -2.3 at the rear.
                MlrsModels.axle(b, 0.98f, az, 0.56f, 0.4f);
            }
            b.aabb(-0.5f, 0.68f, -3.55f, 0.5f, 0.92f, 3.3f, VehicleTex.RU_DARK);
            b.aabb(-1.22f, 0.55f, 3.3f, 1.22f, 0.9f, 3.5f, VehicleTex.RU_DARK);
            // Cab shell.
            b.frustum(-1.2f, 1.75f, 1.2f, 3.32f, 0.92f,
                    -1.16f, 1.8f, 1.16f, 3.12f, 2.78f, VehicleTex.RU_GREEN);
            // Windscreen panes and grille on the front face.
            b.aabb(-1.05f, 1.95f, 3.2f, -0.06f, 2.6f, 3.23f, VehicleTex.GLASS);
            b.aabb(0.06f, 1.95f, 3.2f, 1.05f, 2.6f, 3.23f, VehicleTex.GLASS);
            b.aabb(-0.7f, 1.0f, 3.3f, 0.7f, 1.55f, 3.34f, VehicleTex.GRILLE);
            // Headlamps as short tubes left/right.
            MlrsModels.tubeZ(b, -0.95f, 1.08f, 3.28f, 3.4f, 0.1f, 10, VehicleTex.LAMP);
            MlrsModels.tubeZ(b, 0.95f, 1.08f, 3.28f, 3.4f, 0.1f, 10, VehicleTex.LAMP);
            // Rear box with its roof, side door and side windows.
            b.aabb(-1.26f, 1.15f, -3.55f, 1.26f, 3.42f, 1.62f, VehicleTex.RU_GREEN);
            b.aabb(-1.28f, 3.42f, -3.57f, 1.28f, 3.5f, 1.64f, VehicleTex.RU_DARK);
            b.aabb(1.26f, 1.35f, -1.3f, 1.29f, 3.0f, -0.45f, VehicleTex.RU_DARK);
            b.aabb(1.26f, 2.3f, -2.9f, 1.28f, 2.8f, -2.2f, VehicleTex.GLASS);
            b.aabb(-1.28f, 2.3f, -2.9f, -1.26f, 2.8f, -2.2f, VehicleTex.GLASS);
            // Roof box and rear grille.
            b.aabb(-0.7f, 3.5f, -3.3f, 0.1f, 3.85f, -2.4f, VehicleTex.RU_DARK);
            b.aabb(-1.0f, 1.15f, -3.57f, -0.4f, 1.6f, -3.55f, VehicleTex.GRILLE);

            // --- two-section mast up to the antenna pivot ---
            b.offset(MAST_X, MAST_Z).cylinder(3.5f, 5.5f, 0.12f, 10, VehicleTex.STEEL, false);
            b.offset(MAST_X, MAST_Z).cylinder(5.5f, MAST_Y, 0.08f, 10, VehicleTex.STEEL, false);
            // Offset returns to the hull centre before the jacks, which are placed by their own
            // coordinates.
            b.offset(0, 0);
            for (float s : new float[]{-1, 1}) {
                // The jacks are mirrored at x ±1.1, near the rear at z -3.4.
                MlrsModels.jack(b, s * 1.1f, -3.4f, 0.95f);
            }
            base = b.build();
        }
        return base;
    }

    // ---- rotating antenna (origin = mast top) ----------------------------------

    /** Antenna head: mount, frame, grille panel and a small equipment box. */
    private static Mesh antenna() {
        if (antenna == null) {
            MeshBuilder b = new MeshBuilder(1);
            // The mount post rises from the pivot, so the head sits on the mast top.
            b.aabb(-0.12f, 0, -0.12f, 0.12f, 0.35f, 0.12f, VehicleTex.STEEL);
            b.frustum(-1.3f, 0.12f, 1.3f, 0.30f, 0.30f,
                    -1.3f, -0.05f, 1.3f, 0.13f, 1.6f, VehicleTex.RU_GREEN);
            b.aabb(-1.25f, 0.40f, 0.29f, 1.25f, 1.50f, 0.31f, VehicleTex.GRILLE);
            b.aabb(-0.30f, 0.20f, -0.60f, 0.30f, 0.50f, -0.20f, VehicleTex.RU_DARK);
            antenna = b.build();
        }
        return antenna;
    }

    // ---- block -------------------------------------------------------------------

    @Override
    public void render(CommandPostBlockEntity be, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Direction f = be.getBlockState().getValue(CommandPostBlock.FACING);
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Model +Z is forward, and the heading turns it toward the block's facing.
        pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(f.getStepX(), f.getStepZ())));
        // Scaled after turning, about the block centre. Model units become 0.75 block, so the mast
        // top at 7.4 sits 5.55 blocks up.
        pose.scale(SCALE, SCALE, SCALE);
        draw(Mth.lerp(partial, be.antennaO, be.antenna), pose, buffers, light);
        pose.popPose();
    }

    /** Shared by the block renderer and the item renderer. */
    public static void draw(float spin, PoseStack pose, MultiBufferSource buffers, int light) {
        // Cutout without culling, so the thin panels show from both sides.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE));
        base().render(pose.last(), vc, light, OV, -1);
        // The spin and mast offset are popped before return, so the caller's pose is left as
        // given.
        pose.pushPose();
        // Mast top in model units, with the caller's scale applied on top.
        pose.translate(MAST_X, MAST_Y, MAST_Z);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        antenna().render(pose.last(), vc, light, OV, -1);
        pose.popPose();
    }

    // The model reaches well past its block; keep drawing it when the block
    // itself is off-screen.
    @Override
    public boolean shouldRenderOffScreen(CommandPostBlockEntity be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 192;
    }

    /**
     * For a block at the origin this box runs from (-4, 0, -4) to (5, 9, 5). The scaled hull
     * reaches about 2.7 blocks from centre, which fits inside it.
     */
    @Override
    public AABB getRenderBoundingBox(CommandPostBlockEntity be) {
        // Covers the turned chassis and the tall mast.
        return new AABB(be.getBlockPos()).inflate(4, 0, 4).expandTowards(0, 8, 0);
    }
}
