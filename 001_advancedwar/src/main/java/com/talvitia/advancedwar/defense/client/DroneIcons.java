/*
 * Draws the inventory icon for each drone and launcher item by testing the stack against the
 * registered items in turn, then placing, scaling and turning the pose before handing off to
 * DroneRenderers or DroneModels. All of one icon's transforms sit inside a single push/pop pair,
 * so the caller's pose comes back unchanged.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Inventory-icon renderers for the drone items and their launchers, each
 * positioned and scaled to fit the item cell around the 0.5,0.5,0.5 centre.
 */
final class DroneIcons {
	private DroneIcons() {}

    static void render(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = DroneRenderers.vc(buffers);
        int ov = OverlayTexture.NO_OVERLAY;
        pose.pushPose();
        // A stack matching none of the items draws nothing; the pose is still popped below.
        if (stack.is((Item) DRegistry.GERAN_ITEM.get())) {
            pose.translate(0.5, 0.45, 0.5);
            pose.scale(0.3f, 0.3f, 0.3f);
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            DroneRenderers.drawGeran(pose, vc, light, 30f);
        } else if (stack.is((Item) DRegistry.FPV_HEAT_ITEM.get())
                 || stack.is((Item) DRegistry.FPV_FRAG_ITEM.get())
                 || stack.is((Item) DRegistry.FPV_FIBER_ITEM.get())) {
            // FPV frame with four props; the fiber variant adds a spool, then the warhead.
            pose.translate(0.5, 0.4, 0.5);
            pose.scale(2.3f, 2.3f, 2.3f);
            DroneModels.fpv().render(pose.last(), vc, light, ov, -1);
            // Props sit at 45, 135, 225 and 315 degrees, 0.2 out in model units (0.46 of the cell
            // after the 2.3 scale), each given its own yaw of 30, 90, 150 or 210 degrees.
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(45 + 90 * i);
                pose.pushPose();
                pose.translate(Math.cos(a) * 0.2, 0, Math.sin(a) * 0.2);
                pose.mulPose(Axis.YP.rotationDegrees(30 + 60 * i));
                DroneModels.fpvProp().render(pose.last(), vc, light, ov, -1);
                pose.popPose();
            }
            if (stack.is((Item) DRegistry.FPV_FIBER_ITEM.get())) DroneModels.fpvSpool().render(pose.last(), vc, light, ov, -1);
            // This shift and turn come after the props are popped, so they move only the warhead.
            // The frag item takes the frag mesh; both HEAT and fiber items take the HEAT one.
            pose.translate(0, -0.035, 0.02);
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            (stack.is((Item) DRegistry.FPV_FRAG_ITEM.get())
                    ? DroneModels.fpvFrag() : DroneModels.fpvHeat()).render(pose.last(), vc, light, ov, -1);
        } else if (stack.is((Item) DRegistry.INTERCEPTOR_ITEM.get())) {
            // The airframe alone, tilted.
            pose.translate(0.5, 0.5, 0.5);
            pose.scale(1.5f, 1.5f, 1.5f);
            pose.mulPose(Axis.ZP.rotationDegrees(-35f));
            DroneRenderers.drawInterceptor(pose, vc, light, 20f);
        } else if (stack.is((Item) DRegistry.GERAN_LAUNCHER_ITEM.get())) {
            pose.translate(0.5, 0.15, 0.5);
            pose.scale(0.22f, 0.22f, 0.22f);
            // Applied after the scale, so it moves by 0.5 × 0.22 = 0.11 of the cell, putting the
            // block corner at x = z = 0.39.
            pose.translate(-0.5, 0, -0.5); // the model is drawn from the block corner
            DroneRenderers.drawLauncher(0f, 5, pose, vc, light);
        } else if (stack.is((Item) DRegistry.INTERCEPTOR_STATION_ITEM.get())) {
            pose.translate(0.5, 0.05, 0.5);
            pose.scale(0.62f, 0.62f, 0.62f);
            pose.translate(-0.5, 0, -0.5);
            DroneRenderers.drawStation(30f, 8, pose, vc, light);
        }
        pose.popPose();
    }

    /**
     * True only for warhead code 0.
     */
    static boolean heat(int warhead) {
		return warhead == 0;
	}
}
