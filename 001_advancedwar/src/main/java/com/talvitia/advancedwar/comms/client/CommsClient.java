/*
 * Draws comms nodes and direction finders on the client, both placed in the world and as held
 * items. init hooks the mod bus: at renderer registration it binds the two block-entity renderers
 * and clears the CommsModels cache, and at client-extension registration it gives each item in
 * CommsRegistry.ITEM plus the finder item one shared item renderer. The world renderers and that
 * item renderer all end in drawNode or drawFinder, which stack infrastructure-texture parts, a
 * lamp and the kind's own parts on the current pose; node renderers also draw flat cable ribbons
 * to the positions in the block entity's cable list.
 */
package com.talvitia.advancedwar.comms.client;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.comms.CommsBlock;
import com.talvitia.advancedwar.comms.CommsBlockEntity;
import com.talvitia.advancedwar.comms.CommsKind;
import com.talvitia.advancedwar.comms.CommsRegistry;
import com.talvitia.advancedwar.comms.DirectionFinderBlockEntity;
import com.talvitia.advancedwar.power.client.InfraTex;
import com.talvitia.advancedwar.power.client.PowerModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.stream.Stream;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

/**
 * Comms client: node renderers (shared by block and item), models (see {@link CommsModels}).
 */
public final class CommsClient {
    private static final int OV = OverlayTexture.NO_OVERLAY;
    /**
     * Packed light with block and sky light both at 15 (240 = 0xF0 in each half), so lit lamps and
     * powered screens glow whatever the surrounding light.
     */
    private static final int BRIGHT = 0xF000F0;
    /**
     * Built on the first getCustomRenderer call and reused for every registered item after that.
     */
    private static Items items;

    private CommsClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(CommsRegistry.NODE_BE.get(), Renderer::new);
            e.registerBlockEntityRenderer(CommsRegistry.FINDER_BE.get(), FinderRenderer::new);
            // The model cache is cleared on each renderer registration pass.
            CommsModels.clear();
        });
        modBus.addListener((RegisterClientExtensionsEvent e) -> e.registerItem(new IClientItemExtensions() {
            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (items == null) items = new Items();
                return items;
            }
        }, Stream.concat(CommsRegistry.ITEM.values().stream().map(i -> (Item) i.get()),
                Stream.of((BlockItem) CommsRegistry.FINDER_ITEM.get())).toArray(Item[]::new)));
    }

    /** Draws a comms node: shared infrastructure parts, status lamp, and the node's own parts. */
    static void drawNode(CommsKind k, boolean powered, boolean linked, PoseStack pose,
                         MultiBufferSource buffers, int light) {
        VertexConsumer infra = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
        CommsModels.main(k).render(pose.last(), infra, light, OV, 0xFFFFFFFF);
        // status lamp at the kind's lamp position
        float[] l = CommsModels.lamp(k);
        pose.pushPose();
        pose.translate(l[0], l[1], l[2]);
        // The linked flag picks the lamp model; unpowered lamps take world light and a dark grey
        // tint, powered ones full bright and white.
        PowerModels.lamp(linked).render(pose.last(), infra,
                powered ? BRIGHT : light, OV, powered ? 0xFFFFFFFF : 0xFF404040);
        pose.popPose();
        // Only a powered radio gets the beacon, always drawn full bright, 11.75 units up the mast
        // and scaled by 1.4.
        if (k == CommsKind.RADIO && powered) {
            pose.pushPose(); // beacon on top of the mast
            pose.translate(0, 11.75, 0);
            pose.scale(1.4F, 1.4F, 1.4F);
            PowerModels.lamp(false).render(pose.last(), infra, BRIGHT, OV, 0xFFFFFFFF);
            pose.popPose();
        }
        VertexConsumer own = buffers.getBuffer(RenderType.entityCutoutNoCull(CommsModels.TEXTURE));
        CommsModels.own(k).render(pose.last(), own, light, OV, 0xFFFFFFFF);
        // Terminal screens drop to world light and a near-black tint while unpowered.
        if (k == CommsKind.TERMINAL) {
            CommsModels.screens().render(pose.last(), own,
                    powered ? BRIGHT : light, OV, powered ? 0xFFFFFFFF : 0xFF202020);
        }
    }

    public static class Renderer implements BlockEntityRenderer<CommsBlockEntity> {
        public Renderer(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(CommsBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            Direction f = be.facing();
            pose.pushPose();
            // Models are centred on the block, so translate to the centre first, then turn about
            // the vertical axis by the heading derived from the facing's x/z step.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(f.getStepX(), f.getStepZ())));
            drawNode(be.kind(), be.powered(), be.linked(), pose, buffers, light);
            pose.popPose();
            // The far end must be looked up in the level to decide which node draws the cable, so
            // without a level nothing is drawn.
            Level level = be.getLevel();
            if (level == null || be.cables().isEmpty()) return;
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
            for (BlockPos to : be.cables()) {
                // two nodes draw it once, from the lower position
                boolean other = level.getBlockEntity(to) instanceof CommsBlockEntity;
                // Of two linked comms nodes only the one with the smaller packed position draws;
                // if the far end holds no comms block entity, this side always draws it.
                if (other && be.getBlockPos().asLong() > to.asLong()) continue;
                // Drawn after popPose, so in unrotated block-local space. Example: node at
                // (10,64,10), far end (13,64,10): end = (13.5,64,10.5) − (10,64,10) + (0,0.08,0) =
                // (3.5,0.08,0.5), start (0.5,0.08,0.5).
                cable(vc, pose.last(), new Vec3(0.5, 0.08, 0.5),
                        Vec3.atBottomCenterOf(to).subtract(Vec3.atLowerCornerOf(be.getBlockPos()))
                                .add(0, 0.08, 0), light);
            }
        }

        @Override
        public boolean shouldRenderOffScreen(CommsBlockEntity be) {
            // Kept drawing when the block itself is off screen, since the mast and cables reach
            // far beyond it.
            return true;
        }

        @Override
        public int getViewDistance() {
            return 256;
        }

        @Override
        public AABB getRenderBoundingBox(CommsBlockEntity be) {
            // Covers the model footprint (4.5 each side, 13 up), then grows to include every cable
            // end block so long cables are not culled.
            AABB box = new AABB(be.getBlockPos()).inflate(4.5, 0, 4.5).expandTowards(0, 13, 0);
            for (BlockPos to : be.cables()) box = box.minmax(new AABB(to));
            return box;
        }
    }

    /** Direction finder: a mast with a rotating array on top and a status lamp. */
    static void drawFinder(float spin, boolean powered, PoseStack pose,
                           MultiBufferSource buffers, int light) {
        VertexConsumer infra = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
        CommsModels.finderMain().render(pose.last(), infra, light, OV, 0xFFFFFFFF);
        pose.pushPose(); // the array spins about the mast
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        CommsModels.finderArray().render(pose.last(), infra, light, OV, 0xFFFFFFFF);
        pose.popPose();
        pose.pushPose();
        pose.translate(0.35, 1.5, 0.92); // lamp: lit while powered
        PowerModels.lamp(powered).render(pose.last(), infra,
                powered ? BRIGHT : light, OV, 0xFFFFFFFF);
        pose.popPose();
        VertexConsumer own = buffers.getBuffer(RenderType.entityCutoutNoCull(CommsModels.TEXTURE));
        CommsModels.finderOwn().render(pose.last(), own, light, OV, 0xFFFFFFFF);
    }

    public static class FinderRenderer implements BlockEntityRenderer<DirectionFinderBlockEntity> {
        public FinderRenderer(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(DirectionFinderBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            Direction f = be.facing();
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(f.getStepX(), f.getStepZ())));
            // Array angle is interpolated between the previous and current tick's spin by the
            // partial tick, for smooth rotation between ticks.
            drawFinder(be.spinO + (be.spin - be.spinO) * partial, be.powered(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(DirectionFinderBlockEntity be) {
            return true;
        }

        @Override
        public AABB getRenderBoundingBox(DirectionFinderBlockEntity be) {
            // Footprint 1.5 each side and 7 up, enough for the mast and spinning array.
            return new AABB(be.getBlockPos()).inflate(1.5, 0, 1.5).expandTowards(0, 7, 0);
        }
    }

    /** A flat cable ribbon between two block-local points. */
    private static void cable(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, int light) {
        Vec3 d = b.subtract(a);
        // Crossing the run with the up vector gives a horizontal sideways direction; a purely
        // vertical run yields zero and is skipped entirely.
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-8) return; // vertical run: no side direction
        // 0.025 to each side makes a ribbon 0.05 wide.
        side = side.normalize().scale(0.025);
        Vector3f n = new Vector3f(0, 1, 0);
        MeshBuilder.Region r = InfraTex.CABLE;
        // Quad corners in winding order: u runs along the cable, v across it; the normal is
        // straight up for every vertex.
        vertex(vc, pose, a.subtract(side), r.u0(), r.v0(), n, light);
        vertex(vc, pose, a.add(side), r.u0(), r.v1(), n, light);
        vertex(vc, pose, b.add(side), r.u1(), r.v1(), n, light);
        vertex(vc, pose, b.subtract(side), r.u1(), r.v0(), n, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v,
                               Vector3f n, int light) {
        // Normal is passed with the pose so it is transformed like the positions.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OV).setLight(light).setNormal(pose, n.x, n.y, n.z);
    }

    /** Item renderer for comms blocks — created lazily on first use. */
    static class Items extends net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer {
        Items() {
            super(net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    net.minecraft.client.Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext ctx,
                                 PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // The finder is checked first and drawn powered with its array fixed at 30 degrees,
            // shrunk to 0.15 around the item centre.
            if (stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                    && bi.getBlock() instanceof com.talvitia.advancedwar.comms.DirectionFinderBlock) {
                pose.pushPose(); // the mast centred in item space, array at a fixed angle
                pose.translate(0.5, 0.05, 0.5);
                pose.scale(0.15f, 0.15f, 0.15f);
                drawFinder(30.0f, true, pose, buffers, light);
                pose.popPose();
                return;
            }
            // Any other item that is not a CommsBlock draws nothing.
            if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem bi)
                    || !(bi.getBlock() instanceof CommsBlock b)) return;
            // Scale comes per kind, since node models differ in size.
            float s = CommsModels.itemScale(b.kind);
            pose.pushPose();
            pose.translate(0.5, 0.05, 0.5);
            pose.scale(s, s, s);
            // Items always show the powered, linked look, so lamps and screens are lit.
            drawNode(b.kind, true, true, pose, buffers, light);
            pose.popPose();
        }
    }
}
