/*
 * Draws launcher, missile and SAM site items in inventory slots, item frames, on the ground and in
 * hand. renderByItem picks the drawing path from the item type, and each path first moves the
 * shared PoseStack for the display context and then draws the model. All transforms sit inside a
 * single push/pop pair, so nothing carries over to the next item drawn. Missiles and launchers in
 * GUI or frame views share guiPose, which sizes the model from its length and radius. The renderer
 * is one lazily built instance that reads the running client's block entity dispatcher and entity
 * models.
 */
package com.talvitia.advancedwar.client.render;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.block.SamSiteBlock;
import com.talvitia.advancedwar.client.mesh.LauncherModels;
import com.talvitia.advancedwar.client.mesh.MissileModel;
import com.talvitia.advancedwar.client.mesh.MissileModels;
import com.talvitia.advancedwar.item.LauncherItem;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws weapons (launchers, missiles) and the SAM site as tidy held and
 *  dropped items. */
public class WMItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Stays null until get() is first called, and get() then keeps the same instance.
     */
    public static WMItemRenderer INSTANCE;

    public WMItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static WMItemRenderer get() {
        if (INSTANCE == null) INSTANCE = new WMItemRenderer();
        return INSTANCE;
    }

    /**
     * The path is built from the type's id, so a type with id "x" maps to
     * textures/entity/launcher/x.png under the mod's namespace.
     */
    public static ResourceLocation launcherTexture(MissileType t) {
        return AdvancedWar.id("textures/entity/launcher/" + t.id + ".png");
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // The push here and the pop below bracket every transform for this item. A stack that
        // matches none of the three kinds draws nothing, but the pose stack still stays balanced.
        pose.pushPose();
        if (stack.getItem() instanceof LauncherItem li) {
            renderLauncher(li.type, ctx, pose, buffers, light);
        } else if (stack.getItem() instanceof MissileItem mi) {
            renderMissile(mi.type, ctx, pose, buffers, light);
        } else if (stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof SamSiteBlock sam) {
            renderSam(sam.interceptor.id, ctx, pose, buffers, light);
        }
        pose.popPose();
    }

    // ── shared pose shorthand ───────────────────────────────────────────

    private static boolean firstPerson(ItemDisplayContext ctx) {
        // Both hands count as first person here, and callers that need the side test the hand
        // themselves.
        return ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    }

    private static boolean thirdPerson(ItemDisplayContext ctx) {
        return ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /** The inventory pose: turns slightly, leans, fits the length to the
     *  slot and thickens thin bodies so they stay visible. */
    private static void guiPose(PoseStack pose, float length, float radius, float bodyRadius) {
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-30f));
        pose.mulPose(Axis.XP.rotationDegrees(25f));
        pose.mulPose(Axis.ZP.rotationDegrees(-45f));
        // The scale s is the smaller of two fits: length into 1.35 units and radius into 0.38
        // units. For example, length 3 and radius 0.2 give 0.45 and 1.9, so s = 0.45. The 0.02
        // floor stops a zero radius from producing an unbounded scale.
        float s = Math.min(1.35f / length, 0.38f / Math.max(0.02f, radius));
        // thick widens only x and z, so the body's drawn diameter reaches about 0.16. For example,
        // bodyRadius 0.1 with s 0.45 gives 2·0.1·0.45 = 0.09, and 0.16/0.09 ≈ 1.78. The clamp to
        // 1–3.5 means a body is never thinned, and widening is capped at 3.5 times.
        float thick = Mth.clamp(0.16f / Math.max(0.001f, 2f * bodyRadius * s), 1f, 3.5f);
        pose.scale(s * thick, s, s * thick);
        // This shift is in scaled model units, so a model that runs from 0 to its length along y
        // ends up centred on the rotation point.
        pose.translate(0, -length / 2f, 0);
    }

    // ── missiles ────────────────────────────────────────────────────────

    private void renderMissile(MissileType t, ItemDisplayContext ctx, PoseStack pose,
                               MultiBufferSource buffers, int light) {
        MissileModel model = MissileModels.get(t);
        float len = model.length();
        // The inflated radius only tightens the size fits below, while guiPose still gets the true
        // radius for thickening.
        float rad = model.radius() * 2.2f;     // as carried, a missile reads a bit fat

        if (ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED) {
            guiPose(pose, len, rad, model.radius());
        } else if (ctx == ItemDisplayContext.GROUND) {
            pose.translate(0.5, 0.35, 0.5);
            // When dropped, the missile is fitted into one block of length or 0.30 of inflated
            // radius, whichever is smaller, and the 90° X turn lays it flat.
            float s = Math.min(1f / len, 0.30f / rad);
            pose.mulPose(Axis.XP.rotationDegrees(90));
            pose.scale(s, s, s);
            pose.translate(0, -len / 2f, 0);
        } else {
            // Held: point up-and-forward like a loaded rifle.
            pose.translate(0.5, 0.45, 0.5);
            // When held, the fit allows a slightly longer body than on the ground. First person
            // tilts the missile more steeply (−70°) than third person (−20°).
            float s = Math.min(1.1f / len, 0.35f / rad);
            if (firstPerson(ctx)) {
                pose.mulPose(Axis.XP.rotationDegrees(-70f));
            } else {
                pose.mulPose(Axis.XP.rotationDegrees(-20f));
            }
            pose.scale(s, s, s);
            pose.translate(0, -len / 2f, 0);
        }

        // No exhaust as an item — a dormant missile.
        MissileRenderer.renderStack(pose, buffers, light, t, 0, false, 0f);
    }

    // ── launchers: long, heavy tubes, carried over the shoulder ─────────

    private void renderLauncher(MissileType t, ItemDisplayContext ctx, PoseStack pose,
                                MultiBufferSource buffers, int light) {
        // Launcher length comes from the per-type model. GUI fitting then uses a fixed radius of
        // 0.14 and a fixed body radius of 0.06 instead of values from the model.
        float len = LauncherModels.length(t);

        if (ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED) {
            guiPose(pose, len, 0.14f, 0.06f);
        } else if (ctx == ItemDisplayContext.GROUND) {
            pose.translate(0.5, 0.30, 0.5);
            pose.mulPose(Axis.XP.rotationDegrees(90));
            // On the ground the scale is a fixed 0.6, whatever the launcher's length.
            pose.scale(0.6f, 0.6f, 0.6f);
            pose.translate(0, -len / 2f, 0);
        } else if (firstPerson(ctx)) {
            boolean left = ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            // Shoulder carry: muzzle forward, shifted towards the holding hand
            // and tilted slightly.
            pose.translate(left ? 0.7 : 0.3, 0.6, 0.2);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.mulPose(Axis.ZP.rotationDegrees(left ? -3f : 3f));
            // Sliding back a quarter of the length puts the pivot a quarter of the way along the
            // tube instead of at its middle. The third-person branch uses 55% instead.
            pose.translate(0, -len * 0.25, 0);
        } else if (thirdPerson(ctx)) {
            // As seen on another player: braced against the shoulder, pointing
            // level out in front.
            pose.translate(0.5, 0.62, 0.55);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.translate(0, -len * 0.55, 0);
        } else {
            // Any other context: centred, pointing level.
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.translate(0, -len / 2f, 0);
        }

        // The colour 0xFFFFFFFF draws the texture untinted and opaque. NO_OVERLAY is used here in
        // place of the overlay passed to renderByItem.
        LauncherModels.get(t).render(
                pose.last(),
                buffers.getBuffer(RenderType.entityCutoutNoCull(launcherTexture(t))),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    // ── SAM sites ───────────────────────────────────────────────────────

    private void renderSam(String id, ItemDisplayContext ctx, PoseStack pose,
                           MultiBufferSource buffers, int light) {
        // Model height: 8.5 units for the S-400, 4.5 otherwise.
        float height = id.equals("s400") ? 8.5f : 4.5f;
        // GUI scale is 1.02/height. That gives 0.12 for the S-400 (8.5) and about 0.227 for the
        // others (4.5), so both fill the same share of the slot.
        if (ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED) {
            pose.translate(0.5, 0.08, 0.5);
            pose.mulPose(Axis.XP.rotationDegrees(25f));
            pose.mulPose(Axis.YP.rotationDegrees(225f));
            float s = 0.85f / height * 1.2f;
            pose.scale(s, s, s);
        } else {
            pose.translate(0.5, 0.2, 0.5);
            // Outside the GUI the scale is 0.9/height, which gives about 0.106 for the S-400 and
            // 0.2 for the others.
            float s = 0.6f / height * 1.5f;
            pose.scale(s, s, s);
        }
        // Because this shift comes after the scale, the −0.5 is in model units.
        pose.translate(-0.5, 0, -0.5);             // centre the block-sized model on x/z
        SamSiteRenderer.render(id, 30f, 38f, pose, buffers, light);
    }
}
