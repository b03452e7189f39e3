/*
 * Draws the comms blocks on the client: nodes with their status lamps and the cables between them,
 * the direction finder, the counter-battery radar, and all of their inventory items. Each world
 * renderer moves to the block centre, turns to the block's facing, then calls a shared draw
 * helper. The inventory renderer calls the same helpers with fixed spin, sweep and power values.
 * Node cables are flat quads built by cable and vertex. The inventory renderer is created lazily
 * and kept in one static field that every registered item shares.
 */
package com.talvitia.advancedwar.comms.client;

import com.talvitia.advancedwar.comms.CommsBlock;
import com.talvitia.advancedwar.comms.CommsBlockEntity;
import com.talvitia.advancedwar.comms.CommsKind;
import com.talvitia.advancedwar.comms.CommsRegistry;
import com.talvitia.advancedwar.comms.CounterBatteryBlockEntity;
import com.talvitia.advancedwar.comms.DirectionFinderBlock;
import com.talvitia.advancedwar.comms.DirectionFinderBlockEntity;
import com.talvitia.advancedwar.power.client.InfraTex;
import com.talvitia.advancedwar.power.client.PowerModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

/**
 * Client-side comms visuals: comms nodes (model plus status lamp), the cables drawn between
 * linked blocks, the direction finder, the counter-battery radar, and their 3D inventory items.
 */
public final class CommsClient {
    private static final int OV = OverlayTexture.NO_OVERLAY;
    /**
     * Used as the light value for powered lamps and screens, so they glow regardless of world
     * lighting.
     */
    private static final int BRIGHT = LightTexture.FULL_BRIGHT;

    private CommsClient() {}

    public static void init(IEventBus modBus) {
        // Each block-entity type gets its renderer here, and CommsModels.clear() runs in the same
        // listener each time renderers are registered.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(CommsRegistry.NODE_BE.get(), Renderer::new);
            e.registerBlockEntityRenderer(CommsRegistry.FINDER_BE.get(), FinderRenderer::new);
            e.registerBlockEntityRenderer(CommsRegistry.CBR_BE.get(), CbrRenderer::new);
            CommsModels.clear();
        });
        // One IClientItemExtensions instance serves every item in CommsRegistry.ITEM plus the
        // finder and radar items; the two streams are concatenated into the single array that
        // registerItem takes.
        modBus.addListener((RegisterClientExtensionsEvent e) ->
                e.registerItem(
                        new IClientItemExtensions() {
                            @Override
                            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                                // The renderer is built on first request, not at registration,
                                // because its constructor reads the block-entity dispatcher and
                                // entity models from Minecraft.getInstance(); after that the same
                                // instance is returned for every item.
                                if (items == null) items = new Items();
                                return items;
                            }
                        },
                        java.util.stream.Stream.concat(
                                        CommsRegistry.ITEM.values().stream().map(i -> (Item) i.get()),
                                        java.util.stream.Stream.of(
                                                CommsRegistry.FINDER_ITEM.get(),
                                                CommsRegistry.CBR_ITEM.get()))
                                .toArray(net.minecraft.world.item.Item[]::new)));
    }

    /**
     * Null until getCustomRenderer is first called.
     */
    private static Items items;

    /** Shared node geometry at the current render origin: main model, lamp, then kind-specific parts. */
    static void drawNode(
            CommsKind k,
            boolean powered,
            boolean linked,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        // Geometry is split across two textures: main model and lamps use the infra atlas,
        // kind-specific parts use the comms texture, each with its own buffer.
        VertexConsumer infra = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
        CommsModels.main(k).render(pose.last(), infra, light, OV, -1);
        // The first three entries are the x, y, z offset of this kind's status lamp from the node
        // origin.
        float[] l = CommsModels.lamp(k);
        pose.pushPose();
        pose.translate(l[0], l[1], l[2]);
        // Lamp model follows the linked flag; full-bright when powered, dimmed tint otherwise.
        PowerModels.lamp(linked)
                .render(pose.last(), infra, powered ? BRIGHT : light, OV, powered ? -1 : 0xFF404040);
        pose.popPose();
        // Radio: an extra, larger lamp at the top of the mast while powered.
        if (k == CommsKind.RADIO && powered) {
            pose.pushPose();
            // The translation and 1.4 scale are pushed and popped, so they affect only the mast
            // lamp and not the parts drawn after it.
            pose.translate(0, 11.75, 0);
            pose.scale(1.4f, 1.4f, 1.4f);
            PowerModels.lamp(false).render(pose.last(), infra, BRIGHT, OV, -1);
            pose.popPose();
        }
        // Kind-specific parts on the comms texture.
        VertexConsumer own = buffers.getBuffer(RenderType.entityCutoutNoCull(CommsModels.TEXTURE));
        CommsModels.own(k).render(pose.last(), own, light, OV, -1);
        // Terminal: screens full-bright when powered, dark otherwise.
        if (k == CommsKind.TERMINAL) {
            // The unpowered tint 0xFF202020 is darker than the node lamp's, so unpowered screens
            // read as off.
            CommsModels.screens()
                    .render(pose.last(), own, powered ? BRIGHT : light, OV, powered ? -1 : 0xFF202020);
        }
    }

    public static class Renderer implements BlockEntityRenderer<CommsBlockEntity> {
        public Renderer(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(
                CommsBlockEntity be,
                float partial,
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                int overlay) {
            net.minecraft.core.Direction f = be.facing();
            pose.pushPose();
            // Only x and z are centred, so the model stands on the block floor and the Y rotation
            // turns it about the block's vertical centre line.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(com.talvitia.advancedwar.artillery.MlrsKind.heading(
                    f.getStepX(), f.getStepZ())));
            drawNode(be.kind(), be.powered(), be.linked(), pose, buffers, light);
            // The facing rotation is popped before the cables, because cable endpoints are worked
            // out in unrotated block-local coordinates.
            pose.popPose();
            // Cables to other nodes are drawn once, by the node with the lower position.
            net.minecraft.world.level.Level level = be.getLevel();
            // Without a level the other end cannot be looked up, so cables are skipped.
            if (level == null || be.cables().isEmpty()) return;
            VertexConsumer vc =
                    buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
            for (net.minecraft.core.BlockPos to : be.cables()) {
                boolean other = level.getBlockEntity(to) instanceof CommsBlockEntity;
                // Duplicate cables are avoided: if the far end is also a comms node, only the end
                // with the smaller packed position draws. With ends at asLong 10 and 20, the first
                // draws and the second skips. If the far end is not a comms node, this node draws
                // anyway.
                if (other && be.getBlockPos().asLong() > to.asLong()) continue;
                // Both endpoints are relative to this block's lower corner and raised 0.08 off the
                // floor. Own (0,64,0) to (3,64,0) gives a = (0.5,0.08,0.5) and b = (3.5,64,0.5) −
                // (0,64,0) + (0,0.08,0) = (3.5,0.08,0.5).
                cable(
                        vc,
                        pose.last(),
                        new net.minecraft.world.phys.Vec3(0.5, 0.08, 0.5),
                        net.minecraft.world.phys.Vec3.atBottomCenterOf(to)
                                .subtract(net.minecraft.world.phys.Vec3.atLowerCornerOf(be.getBlockPos()))
                                .add(0, 0.08, 0),
                        light);
            }
        }

        @Override
        public boolean shouldRenderOffScreen(CommsBlockEntity be) {
            // Drawing continues even when the block itself is off screen, so a visible cable from
            // a distant node is not dropped.
            return true;
        }

        @Override
        public int getViewDistance() {
            // Cables can stretch far, so keep rendering from a long way off.
            return 256;
        }

        @Override
        public AABB getRenderBoundingBox(CommsBlockEntity be) {
            // Span own position plus every cabled neighbour so cables are not culled early.
            AABB box = new AABB(be.getBlockPos()).inflate(4.5, 0, 4.5).expandTowards(0, 13, 0);
            for (net.minecraft.core.BlockPos to : be.cables()) {
                box = box.minmax(new AABB(to));
            }
            return box;
        }
    }

    /** The finder's spinning head and lamp, shared by the world renderer and the inventory item. */
    static void drawFinder(
            float spin, boolean powered, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer infra = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
        // The main body is fixed; the spin rotation applies only to the array, inside its own
        // push/pop.
        CommsModels.finderMain().render(pose.last(), infra, light, OV, -1);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        CommsModels.finderArray().render(pose.last(), infra, light, OV, -1);
        pose.popPose();
        pose.pushPose();
        pose.translate(0.35, 1.5, 0.92);
        // Unlike drawNode, the lamp model itself switches on power and is never tinted; only its
        // light level changes.
        PowerModels.lamp(powered).render(pose.last(), infra, powered ? BRIGHT : light, OV, -1);
        pose.popPose();
        VertexConsumer own = buffers.getBuffer(RenderType.entityCutoutNoCull(CommsModels.TEXTURE));
        CommsModels.finderOwn().render(pose.last(), own, light, OV, -1);
    }

    /** The counter-battery radar, shared by the world renderer and the inventory item. */
    static void drawCbr(
            float yaw, boolean powered, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer infra = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
        CommsModels.cbrMain().render(pose.last(), infra, light, OV, -1);
        // The array turns about its own axis, offset along z from the block centre.
        pose.pushPose();
        pose.translate(0f, 0f, -0.35f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        CommsModels.cbrArray().render(pose.last(), infra, light, OV, -1);
        pose.popPose();
        pose.pushPose();
        pose.translate(0.42, 1.52, 0.95);
        PowerModels.lamp(powered).render(pose.last(), infra, powered ? BRIGHT : light, OV, -1);
        pose.popPose();
        VertexConsumer own = buffers.getBuffer(RenderType.entityCutoutNoCull(CommsModels.TEXTURE));
        CommsModels.cbrOwn().render(pose.last(), own, light, OV, -1);
    }

    /** Renders the counter-battery radar with its array sweeping back and forth. */
    public static class CbrRenderer implements BlockEntityRenderer<CounterBatteryBlockEntity> {
        public CbrRenderer(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(
                CounterBatteryBlockEntity be,
                float partial,
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                int overlay) {
            net.minecraft.core.Direction f = be.facing();
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(com.talvitia.advancedwar.artillery.MlrsKind.heading(
                    f.getStepX(), f.getStepZ())));
            // The sweep phase is interpolated between the previous and current tick, then passed
            // through sine, so the array swings between −35 and +35 degrees. A phase of π/2 gives
            // 35°, and a phase of 0 faces straight ahead.
            float yaw = (float) Math.sin(be.sweepO + (be.sweep - be.sweepO) * partial) * 35f;
            drawCbr(yaw, be.powered(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(CounterBatteryBlockEntity be) {
            return true;
        }

        @Override
        public AABB getRenderBoundingBox(CounterBatteryBlockEntity be) {
            // The box reaches 1.5 blocks out horizontally and 3.5 up, around the radar's rotating
            // array.
            return new AABB(be.getBlockPos()).inflate(1.5, 0, 1.5).expandTowards(0, 3.5, 0);
        }
    }

    /** Renders the direction finder with its spin interpolated between ticks. */
    public static class FinderRenderer implements BlockEntityRenderer<DirectionFinderBlockEntity> {
        public FinderRenderer(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(
                DirectionFinderBlockEntity be,
                float partial,
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                int overlay) {
            net.minecraft.core.Direction f = be.facing();
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(com.talvitia.advancedwar.artillery.MlrsKind.heading(
                    f.getStepX(), f.getStepZ())));
            // The spin is interpolated linearly between ticks. spinO 10, spin 20 and partial 0.5
            // give a 15° rotation.
            drawFinder(be.spinO + (be.spin - be.spinO) * partial, be.powered(), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(DirectionFinderBlockEntity be) {
            return true;
        }

        @Override
        public AABB getRenderBoundingBox(DirectionFinderBlockEntity be) {
            // The box is taller than the radar's, reaching 7 blocks up.
            return new AABB(be.getBlockPos()).inflate(1.5, 0, 1.5).expandTowards(0, 7, 0);
        }
    }

    /** One flat cable quad between two points, textured with the cable tile. */
    private static void cable(
            VertexConsumer vc, PoseStack.Pose pose, net.minecraft.world.phys.Vec3 a,
            net.minecraft.world.phys.Vec3 b, int light) {
        // d runs from a to b; its direction fixes both the cable's length and its sideways axis.
        net.minecraft.world.phys.Vec3 d = b.subtract(a);
        // Horizontal perpendicular gives the cable its width; near-vertical cables are skipped.
        net.minecraft.world.phys.Vec3 side = d.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize().scale(0.025);
        // Every cable vertex uses an upward normal, whichever way the quad faces; the no-cull
        // render type shows both sides.
        Vector3f n = new Vector3f(0, 1, 0);
        var r = InfraTex.CABLE;
        // The corners run a−side, a+side, b+side, b−side around the quad. u runs along the cable's
        // length and v across its width.
        vertex(vc, pose, a.subtract(side), r.u0(), r.v0(), n, light);
        vertex(vc, pose, a.add(side), r.u0(), r.v1(), n, light);
        vertex(vc, pose, b.add(side), r.u1(), r.v1(), n, light);
        vertex(vc, pose, b.subtract(side), r.u1(), r.v0(), n, light);
    }

    private static void vertex(
            VertexConsumer vc, PoseStack.Pose pose, net.minecraft.world.phys.Vec3 p, float u, float v,
            Vector3f n, int light) {
        // White (-1) keeps the texture colours. The normal is transformed by the same pose as the
        // position.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(-1).setUv(u, v)
                .setOverlay(OV).setLight(light).setNormal(pose, n.x, n.y, n.z);
    }

    /**
     * Draws the 3D inventory models by matching an item's block against the finder, then the
     * radar, then generic comms nodes. Each is drawn through the same helpers the world renderers
     * use.
     */
    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() {
            super(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(
                ItemStack stack,
                ItemDisplayContext ctx,
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                int overlay) {
            // The direction finder is not one of the registered comms kinds.
            if (stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                    && bi.getBlock() instanceof DirectionFinderBlock) {
                pose.pushPose();
                pose.translate(0.5, 0.05, 0.5);
                pose.scale(0.15f, 0.15f, 0.15f);
                // Drawn frozen at a 30° spin and powered, so the inventory icon shows a lit lamp.
                drawFinder(30f, true, pose, buffers, light);
                pose.popPose();
                return;
            }
            // Likewise the counter-battery radar.
            if (stack.getItem() instanceof net.minecraft.world.item.BlockItem ci
                    && ci.getBlock() instanceof com.talvitia.advancedwar.comms.CounterBatteryBlock) {
                pose.pushPose();
                pose.translate(0.5, 0.1, 0.5);
                pose.scale(0.3f, 0.3f, 0.3f);
                // A sweep angle of 0 shows the array centred; the radar is scaled to 0.3, twice
                // the finder's 0.15.
                drawCbr(0f, true, pose, buffers, light);
                pose.popPose();
                return;
            }
            // An item whose block is none of the three types is left undrawn.
            if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                    && bi.getBlock() instanceof CommsBlock cb)) return;
            // Scale each kind's model down to fit the item slot.
            float s = CommsModels.itemScale(cb.kind);
            pose.pushPose();
            pose.translate(0.5, 0.05, 0.5);
            pose.scale(s, s, s);
            // Nodes are drawn both powered and linked, so the icon shows the lit, linked lamp, and
            // radios show their mast lamp.
            drawNode(cb.kind, true, true, pose, buffers, light);
            pose.popPose();
        }
    }
}
