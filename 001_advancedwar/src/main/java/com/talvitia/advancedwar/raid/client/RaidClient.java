/*
 * Client-side rendering for the raid blocks: on the mod bus it registers block entity renderers
 * for the siren and the decoy, plus one item renderer shared by their three items. Siren and
 * compressor meshes are built on first use and cached in static fields, which are cleared whenever
 * renderers are registered again. A siren is drawn as a static body plus a rotor turned by an
 * interpolated angle. A decoy is drawn as a Grad launcher or an S-400 site, squashed vertically by
 * its inflation, with a compressor beside it. The item renderer reuses the same draw methods with
 * fixed poses and angles.
 */
package com.talvitia.advancedwar.raid.client;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.artillery.client.MlrsModels;
import com.talvitia.advancedwar.artillery.client.MlrsRenderer;
import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.client.render.SamSiteRenderer;
import com.talvitia.advancedwar.raid.DecoyBlock;
import com.talvitia.advancedwar.raid.DecoyBlockEntity;
import com.talvitia.advancedwar.raid.DecoyKind;
import com.talvitia.advancedwar.raid.RaidRegistry;
import com.talvitia.advancedwar.raid.SirenBlock;
import com.talvitia.advancedwar.raid.SirenBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class RaidClient {
    private RaidClient() {}

    /**
     * Must be given the mod event bus so both listeners fire during client setup.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(RaidRegistry.SIREN_BE.get(), SirenRenderer::new);
            e.registerBlockEntityRenderer(RaidRegistry.DECOY_BE.get(), DecoyRenderer::new);
            compressor = rotor = head = post = null; // drop cached meshes so they are rebuilt lazily
        });
        // The Items instance is created on the first getCustomRenderer call, not at registration,
        // so its constructor's reads of the client's dispatcher and entity models happen only when
        // an item is first rendered.
        modBus.addListener((RegisterClientExtensionsEvent e) -> e.registerItem(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (items == null) items = new Items();
                return items;
            }
        }, RaidRegistry.SIREN_ITEM.get(), RaidRegistry.DECOY_GRAD_ITEM.get(), RaidRegistry.DECOY_S400_ITEM.get()));
    }

    /**
     * No-overlay value passed to every mesh render here, so no damage or white flash tint is
     * applied.
     */
    private static final int OV = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;

    /**
     * Cached meshes; null means not built yet. Both post and head contain the sirenHead geometry.
     */
    private static Mesh post, head, rotor, compressor;

    /**
     * Full standing siren: box, seam and lamp on the side, a steel pole up to y=3.1 where
     * sirenHead begins, a base collar, then the head. It is built once and reused.
     */
    private static Mesh post() {
        if (post == null) {
            MeshBuilder b = new MeshBuilder(1F);
            b.aabb(-0.26f, 0.25f, 0.07f, 0.26f, 1.05f, 0.37f, VehicleTex.RU_GREEN); // junction box
            b.aabb(-0.20f, 0.33f, 0.37f, 0.20f, 0.97f, 0.39f, VehicleTex.RU_DARK);  // door seam
            b.aabb(0.12f, 1.05f, 0.18f, 0.20f, 1.12f, 0.26f, VehicleTex.LAMP);      // lamp
            b.cylinder(0f, 3.1f, 0.075f, 12, VehicleTex.STEEL, false);
            b.cylinder(0f, 0.08f, 0.2f, 12, VehicleTex.RU_DARK, false);
            sirenHead(b);
            post = b.build();
        }
        return post;
    }

    /**
     * Only a short pole stub from y=2.7 to 3.1 under the head, used for the inventory icon so it
     * is not dominated by the tall pole.
     */
    private static Mesh head() {
        if (head == null) {
            MeshBuilder b = new MeshBuilder(1F);
            b.cylinder(2.7f, 3.1f, 0.075f, 12, VehicleTex.STEEL, false);
            sirenHead(b);
            head = b.build();
        }
        return head;
    }

    /** The horn housing, starting at post-local y=3.1. */
    private static void sirenHead(MeshBuilder b) {
        b.lathe(new Profile().at(3.1f, 0f).at(3.1f, 0.12f).to(0.05f, 0.18f).to(0.25f, 0.18f)
                .at(3.4f, 0f), 18, VehicleTex.RU_DARK, 1F, 1F, false);
        // The two steel rings (3.40–3.44 and 3.64–3.68) leave a 0.2-tall gap from 3.44 to 3.64
        // that the rotor fills.
        b.cylinder(3.4f, 3.44f, 0.31f, 24, VehicleTex.STEEL, false);
        b.cylinder(3.64f, 3.68f, 0.31f, 24, VehicleTex.STEEL, false);
        // Six ribs at 30°, 90°, …, 330° span the rotor gap and hold the top housing to the bottom
        // one.
        for (int i = 0; i < 6; i++)
            b.box(i * 60 + 30, 0.27f, 0.31f, 3.44f, 3.64f, -0.025f, 0.025f, VehicleTex.RU_DARK);
        b.latheLocal(new Profile().at(3.68f, 0f).at(3.68f, 0.36f).to(0.08f, 0.36f).to(0.24f, 0.05f)
                .at(4.0f, 0f), 24, VehicleTex.RU_GREEN);
    }

    private static Mesh rotor() {
        if (rotor == null) {
            MeshBuilder b = new MeshBuilder(1F);
            // The rotor drum and its eight blades at 45° steps occupy y 3.44–3.64, the same gap
            // the housing rings leave.
            b.cylinder(3.44f, 3.64f, 0.19f, 18, VehicleTex.GRILLE, false);
            for (int i = 0; i < 8; i++)
                b.box(i * 45, 0.18f, 0.27f, 3.45f, 3.63f, -0.02f, 0.02f, VehicleTex.STEEL);
            rotor = b.build();
        }
        return rotor;
    }

    static void drawSiren(float rotorDeg, PoseStack pose, MultiBufferSource buffers, int light) {
        drawSiren(post(), rotorDeg, pose, buffers, light);
    }

    /** Draws the static body, then the rotor turned by rotorDeg about Y. */
    static void drawSiren(Mesh body, float rotorDeg, PoseStack pose, MultiBufferSource buffers, int light) {
        // Body and rotor share one texture, so one buffer serves both. The push and pop keep the
        // rotor's rotation from leaking into the caller's pose.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE));
        body.render(pose.last(), vc, light, OV, -1);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(rotorDeg));
        rotor().render(pose.last(), vc, light, OV, -1);
        pose.popPose();
    }

    public static class SirenRenderer implements BlockEntityRenderer<SirenBlockEntity> {
        public SirenRenderer(BlockEntityRendererProvider.Context ctx) {}

        @Override public void render(SirenBlockEntity be, float partial, PoseStack pose,
                                     MultiBufferSource buffers, int light, int overlay) {
            Direction f = be.getBlockState().getValue(SirenBlock.FACING);
            pose.pushPose();
            // Translate to the block centre before turning, so the rotation is about the centre
            // and not the block corner.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(f.getStepX(), f.getStepZ())));
            // Mth.rotLerp blends the previous and current rotor angles by the partial tick, taking
            // the shorter way across the 360° wrap.
            drawSiren(Mth.rotLerp(partial, be.rotorO, be.rotor), pose, buffers, light);
            pose.popPose();
        }

        @Override public boolean shouldRenderOffScreen(SirenBlockEntity be) { return true; }

        @Override public AABB getRenderBoundingBox(SirenBlockEntity be) {
            // One block extended 4 up covers the horn top at y=4.0; the 0.5 inflation adds margin
            // for the side box and the horn radius.
            return new AABB(be.getBlockPos()).expandTowards(0, 4, 0).inflate(0.5);
        }
    }

    private static Mesh compressor() {
        if (compressor == null) {
            MeshBuilder b = new MeshBuilder(1F);
            b.aabb(-0.25f, 0f, -0.18f, 0.25f, 0.36f, 0.18f, VehicleTex.KHAKI);
            b.aabb(-0.18f, 0.36f, -0.12f, 0.18f, 0.42f, 0.12f, VehicleTex.STEEL);
            compressor = b.build();
        }
        return compressor;
    }

    /** Draws a decoy raised by its inflation f with a horizontal wobble, optionally beside its compressor. */
    static void drawDecoy(DecoyKind kind, float f, float wobble, boolean withCompressor,
                          PoseStack pose, MultiBufferSource buffers, int light) {
        if (withCompressor) {
            pose.pushPose();
            // The compressor sits 1.45 along x and -0.6 along z in the decoy's turned frame. It is
            // drawn before the inflation scale, so it always keeps full size.
            pose.translate(1.45, 0, -0.6);
            compressor().render(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE)),
                    light, OV, -1);
            pose.popPose();
        }
        // Example: f=0.5 gives ease 0.75, so the height scale is 0.1+0.9*0.75=0.775. At f=0 the
        // decoy is 0.1 tall; at f=1 it is full height.
        float ease = 1f - (1f - f) * (1f - f); // ease-out: erect fast, settle gently
        pose.pushPose();
        pose.scale(1f + wobble, 0.1f + 0.9f * ease, 1f + wobble);
        if (kind == DecoyKind.GRAD) {
            MlrsKind k = MlrsKind.GRAD;
            // Applies GRAD's own model scale, then draws the launcher with its full load and
            // stowed elevation.
            pose.scale(k.scale, k.scale, k.scale);
            MlrsRenderer.drawVehicle(k, false, k.capacity(false), 0, k.layout(false).stowElev(),
                    100, pose, buffers, light);
        } else {
            // Moves the origin back by half a block in the scaled frame before handing over to the
            // site renderer.
            pose.translate(-0.5, 0, -0.5);
            SamSiteRenderer.render("s400", 0, 0, pose, buffers, light);
        }
        pose.popPose();
    }

    public static class DecoyRenderer implements BlockEntityRenderer<DecoyBlockEntity> {
        public DecoyRenderer(BlockEntityRendererProvider.Context ctx) {}

        @Override public void render(DecoyBlockEntity be, float partial, PoseStack pose,
                                     MultiBufferSource buffers, int light, int overlay) {
            Direction f = be.getBlockState().getValue(DecoyBlock.FACING);
            float infl = be.inflation(partial);
            // Time is game ticks plus the partial tick, or 0 without a level, so the wobble
            // animates smoothly between ticks.
            float t = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partial;
            // The amplitude shrinks as inflation grows: at infl=0.2 the peak is 0.025*0.8=0.02,
            // and at full inflation it is exactly 0. A rate of 0.7 per tick gives a period of
            // about 9 ticks.
            float wobble = infl < 1f ? (float) Math.sin(t * 0.7f) * 0.025f * (1f - infl) : 0f;
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(f.getStepX(), f.getStepZ())));
            drawDecoy(be.kind(), infl, wobble, true, pose, buffers, light);
            pose.popPose();
        }

        @Override public boolean shouldRenderOffScreen(DecoyBlockEntity be) { return true; }

        /**
         * Decoys stay drawn up to 192 blocks away.
         */
        @Override public int getViewDistance() { return 192; }

        @Override public AABB getRenderBoundingBox(DecoyBlockEntity be) {
            // Widened 7 blocks sideways and 8 upward to hold the large launcher and the
            // compressor.
            return new AABB(be.getBlockPos()).inflate(7, 0, 7).expandTowards(0, 8, 0);
        }
    }

    /** Item renderer for the siren and decoy block items. */
    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override public void renderByItem(ItemStack stack, net.minecraft.world.item.ItemDisplayContext ctx,
                                           PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // Items that are not block items are left undrawn.
            if (!(stack.getItem() instanceof BlockItem bi)) return;
            pose.pushPose();
            pose.translate(0.5, 0.05, 0.5);
            if (bi.getBlock() instanceof DecoyBlock d) {
                if (d.kind == DecoyKind.GRAD) {
                    // Scale the launcher down to unit length.
                    float s = 1f / MlrsModels.length(MlrsKind.GRAD);
                    pose.translate(0, 0.1, 0);
                    // Dividing by GRAD.scale cancels the scale that drawDecoy applies, so the net
                    // scale is just s, and the launcher ends up one unit long.
                    pose.scale(s / MlrsKind.GRAD.scale, s / MlrsKind.GRAD.scale, s / MlrsKind.GRAD.scale);
                } else pose.scale(0.12f, 0.12f, 0.12f);
                // Drawn fully inflated, with no wobble and no compressor.
                drawDecoy(d.kind, 1f, 0f, false, pose, buffers, light);
            } else if (ctx == net.minecraft.world.item.ItemDisplayContext.GUI) {
                pose.translate(0, -2.0, 0); // lower the head into the slot
                pose.scale(0.72f, 0.72f, 0.72f);
                // The GUI shows only the head mesh, with the rotor at a fixed 20°.
                drawSiren(head(), 20f, pose, buffers, light);
            } else {
                pose.scale(0.26f, 0.26f, 0.26f);
                // Other contexts, such as hand or ground, show the full post at about a quarter
                // size.
                drawSiren(20f, pose, buffers, light);
            }
            pose.popPose();
        }
    }

    /**
     * Created lazily by the item extension and then shared by all three items.
     */
    private static Items items;
}
