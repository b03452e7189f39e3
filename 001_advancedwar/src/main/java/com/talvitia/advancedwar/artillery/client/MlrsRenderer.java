/*
 * Draws MLRS vehicles both as placed block entities and as item stacks. render reads the kind,
 * truck heading, interpolated aim and load count from the block entity. It moves to the block
 * centre, turns to the truck heading, applies the kind's scale and hands off to drawVehicle.
 * drawVehicle stacks the chassis, the turntable yawed relative to the truck, the pack elevated
 * about its pivot, one nose per loaded tube and a fading flash. It applies the offsets in the same
 * order as MlrsKind.muzzle, so changes to one should be matched in the other.
 */
package com.talvitia.advancedwar.artillery.client;

import com.talvitia.advancedwar.artillery.MlrsBlock;
import com.talvitia.advancedwar.artillery.MlrsBlockEntity;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.client.mesh.Mesh;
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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shared renderer for all MRLS kinds: a truck chassis, a turntable, an elevating pack, and a
 * nose on every loaded tube, plus a muzzle flash on the tube that just fired.
 */
public class MlrsRenderer implements BlockEntityRenderer<MlrsBlockEntity> {
    private static final int OV = OverlayTexture.NO_OVERLAY;

    public MlrsRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(MlrsBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        MlrsKind k = be.kind();
        float truck = be.truckHeading();
        // NaN yaw means no aim yet: face along the truck with the pack stowed
        float yaw = Float.isNaN(be.cYaw) ? truck : Mth.rotLerp(partial, be.cYawO, be.cYaw);
        float elev = Float.isNaN(be.cYaw) ? k.layout(be.altLoad()).stowElev() : Mth.lerp(partial, be.cElevO, be.cElev);
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);                   // block centre
        pose.mulPose(Axis.YP.rotationDegrees(truck));
        pose.scale(k.scale, k.scale, k.scale);
        // wrapDegrees keeps the turntable yaw within ±180 of the truck; for example, yaw 10 with
        // truck 350 gives -340, which wraps to 20.
        drawVehicle(k, be.altLoad(), be.loaded(), Mth.wrapDegrees(yaw - truck), elev, be.clientShot, pose, buffers, light);
        pose.popPose();
    }

    /**
     * The whole vehicle in model units, +Z nose; {@code relYaw} is relative to the truck.
     */
    public static void drawVehicle(MlrsKind k, boolean alt, int loaded, float relYaw,
                            float elev, int shot, PoseStack pose, MultiBufferSource buffers, int light) {
        drawVehicle(k, alt, loaded, relYaw, elev, shot, false, pose, buffers, light);
    }

    /**
     * {@code march} draws the chassis with {@link MlrsModels#marchBase} instead of
     * {@link MlrsModels#base}.
     */
    public static void drawVehicle(MlrsKind k, boolean alt, int loaded, float relYaw,
                            float elev, int shot, boolean march, PoseStack pose, MultiBufferSource buffers, int light) {
        // All meshes share one texture and one consumer; NoCull keeps back faces visible.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE));
        MlrsKind.Layout l = k.layout(alt);
        pose.pushPose();
        (march ? MlrsModels.marchBase(k) : MlrsModels.base(k)).render(pose.last(), vc, light, OV, -1);

        // The offsets nest: the turntable offset is in chassis space, and the pivot and tube
        // offsets are applied after each rotation, so they move with it.
        pose.translate(l.turntable().x, l.turntable().y, l.turntable().z);
        pose.mulPose(Axis.YP.rotationDegrees(relYaw));
        MlrsModels.turntable(k).render(pose.last(), vc, light, OV, -1);

        // elevate the pack about its pivot
        pose.translate(l.pivot().x, l.pivot().y, l.pivot().z);
        // The angle is negated because rotating +Z about +X by a positive angle tips it toward -Y;
        // -elev raises the muzzle end.
        pose.mulPose(Axis.XP.rotationDegrees(-elev));
        MlrsModels.pack(k, alt).render(pose.last(), vc, light, OV, -1);

        Mesh nose = MlrsModels.nose(k, alt);
        // Tubes fill from index 0, and the min stops a count above capacity from drawing noses
        // past the grid.
        for (int i = 0; i < Math.min(loaded, l.tubes()); i++) {
            Vec3 t = l.tube(i);
            pose.pushPose();
            pose.translate(t.x, t.y, t.z);
            nose.render(pose.last(), vc, light, OV, -1);
            pose.popPose();
        }

        // The flash shows while shot is 0, 1 or 2, at the first free index, tube(loaded); its size
        // falls to 2/3 and then 1/3. For GRAD, 0.165 × 1.6 = 0.264 beats the 0.25 floor.
        if (shot < 3 && loaded < l.tubes()) {       // just-emptied tube: muzzle flash
            Vec3 t = l.tube(loaded);
            float size = (float) Math.max(0.25, l.dx() * 1.6) * (1 - shot / 3f);
            flare(buffers.getBuffer(RenderType.lightning()), pose.last().pose(),
                    (float) t.x, (float) t.y, (float) t.z, size);
        }
        pose.popPose();
    }

    /** muzzle flash: two tapered fins and a square at the muzzle, drawn from both sides */
    private static void flare(VertexConsumer vc, Matrix4f m, float x, float y, float z, float s) {
        // Each fin runs forward from the muzzle to a tip 3s along +Z.
        float l = s * 3;
        float[][][] quads = {
            {{x - s, y, z}, {x + s, y, z}, {x, y, z + l}, {x, y, z + l}},
            {{x, y - s, z}, {x, y + s, z}, {x, y, z + l}, {x, y, z + l}},
            {{x - s * .7f, y - s * .7f, z}, {x + s * .7f, y - s * .7f, z}, {x + s * .7f, y + s * .7f, z}, {x - s * .7f, y + s * .7f, z}},
        };
        for (float[][] q : quads) {
            for (int i = 0; i < 4; i++)
                vc.addVertex(m, q[i][0], q[i][1], q[i][2]).setColor(255, 214, 140, i >= 2 && q != quads[2] ? 0 : 230);
            // The same quad is re-emitted with reversed winding, so it shows from both sides.
            for (int i = 3; i >= 0; i--)
                vc.addVertex(m, q[i][0], q[i][1], q[i][2]).setColor(255, 214, 140, i >= 2 && q != quads[2] ? 0 : 230);
        }
    }

    /**
     * The scaled vehicle reaches past its own block, so it is not culled when that block is off
     * screen.
     */
    @Override public boolean shouldRenderOffScreen(MlrsBlockEntity be) { return true; }
    @Override public int getViewDistance() { return 192; }

    @Override
    public AABB getRenderBoundingBox(MlrsBlockEntity be) {
        // The box spans 7 blocks on each horizontal side and 8 upward, to enclose the scaled truck
        // and the raised pack.
        return new AABB(be.getBlockPos()).inflate(7, 0, 7).expandTowards(0, 8, 0);
    }

    // ==================================================================================
    //                                       ITEM VIEW
    // ==================================================================================

    /** item view: the same vehicle art, fully loaded, slightly above the stow elevation */
    public static class Items extends BlockEntityWithoutLevelRenderer {
        public Items() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            // Stacks that are not MlrsBlock items draw nothing.
            if (!(stack.getItem() instanceof BlockItem bi) || !(bi.getBlock() instanceof MlrsBlock block)) return;
            MlrsKind k = block.kind;
            // Dividing by the model length fits it into one block; a length of 8 gives a scale of
            // 1/8.
            float s = 1f / MlrsModels.length(k);            // fit the model length into one block
            pose.pushPose();
            pose.translate(0.5, 0.15, 0.5);
            pose.scale(s, s, s);
            // The view shows the default load, all tubes filled, the pack 6 degrees above stow,
            // and shot 100, which keeps the flash test (shot < 3) false.
            drawVehicle(k, false, k.capacity(false), 0, k.layout.stowElev() + 6, 100, pose, buffers, light);
            pose.popPose();
        }
    }

}
