/*
 * Draws power nodes on the client, both as placed blocks and as items, using PowerModels meshes on
 * the InfraTex atlas. Both paths go through drawNode for the node body. The block entity renderer
 * also draws every wire as sagging cable. points() puts each end's attachment points into the
 * local space of the drawing node, drawWire pairs the points and picks the light, catenary cuts
 * each span into segments, and quad and vertex emit the geometry. One lazily built item renderer
 * is shared by all registered power items.
 */
package com.talvitia.advancedwar.power.client;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.power.PowerBlock;
import com.talvitia.advancedwar.power.PowerKind;
import com.talvitia.advancedwar.power.PowerNodeBlockEntity;
import com.talvitia.advancedwar.power.PowerRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

import org.joml.Vector3f;

public final class PowerClient {

    private static final int OV = OverlayTexture.NO_OVERLAY;
    /** Tint applied to the creative node. */
    private static final int CREATIVE_TINT = 0xFFD8A8FF;

    /**
     * Built on the first getCustomRenderer call rather than at registration, because its
     * constructor reads the client's block entity dispatcher and entity models.
     */
    private static Items items;

    private PowerClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(PowerRegistry.NODE_BE.get(), Renderer::new);
            // PowerModels.clear() runs each time renderers are registered, in the same listener.
            PowerModels.clear();
        });
        modBus.addListener((RegisterClientExtensionsEvent e) -> {
            // A single extension instance is registered for every item in PowerRegistry.ITEM, so
            // all of them return the same Items renderer.
            e.registerItem(new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (items == null) {
                        items = new Items();
                    }
                    return items;
                }
            }, PowerRegistry.ITEM.values().stream().map(DeferredItem::get).toArray(Item[]::new));
        });
    }

    /** Y rotation for a flat facing. */
    static float heading(Direction dir) {
        // Only the x and z steps are passed on, so the direction is meant to be a horizontal one.
        return MlrsKind.heading(dir.getStepX(), dir.getStepZ());
    }

    /**
     * The heading a placed node renders at. A tower with wires aims along the axial mean of its
     * wire directions (angles are doubled, so opposite wires agree); other nodes keep their facing.
     */
    static float renderHeading(PowerNodeBlockEntity be) {
        if (be.kind() == PowerKind.TOWER && !be.wires().isEmpty()) {
            double sc = 0, ss = 0;
            for (PowerNodeBlockEntity.Wire w : be.wires()) {
                double dx = w.to().getX() - be.getBlockPos().getX();
                double dz = w.to().getZ() - be.getBlockPos().getZ();
                // A wire to a block straight above or below has no horizontal direction, so it
                // casts no vote.
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // atan2(dx, dz) measures the angle from +Z toward +X.
                double a = Math.atan2(dx, dz);
                // Doubling the angles makes opposite wires agree. Wires east (a=90°) and west
                // (a=-90°) give 2a=±180°, so sc=-2 and ss=0. atan2(0,-2)/2 is then 90°, which
                // lines up with the east-west run.
                sc += Math.cos(2 * a);
                ss += Math.sin(2 * a);
            }
            // The votes can cancel. Wires at 0° and 90° give cos 1 + cos 180° = 0 with sin 0, and
            // a tower whose wires were all skipped gives no votes at all. In both cases the tower
            // falls back to its facing.
            if (Math.abs(sc) + Math.abs(ss) > 1e-6) {
                return (float) Math.toDegrees(Math.atan2(ss, sc) / 2);
            }
        }
        return heading(be.facing());
    }

    /** Draws one node, with {@code pose} already placed at its base. */
    static void drawNode(PowerKind k, boolean running, float fill, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
        int tint = k == PowerKind.CREATIVE ? CREATIVE_TINT : 0xFFFFFFFF;
        PowerModels.mesh(k).render(pose.last(), vc, light, OV, tint);

        // lamp(k) returns an x,y,z offset, or null for kinds that have no lamp.
        float[] l = PowerModels.lamp(k);
        if (l != null) {
            pose.pushPose();
            pose.translate(l[0], l[1], l[2]);
            // A lit lamp renders at full brightness, an unlit one takes the block's light.
            PowerModels.lamp(running).render(pose.last(), vc, running ? 0x00F000F0 : light, OV, 0xFFFFFFFF);
            pose.popPose();
        }

        // The battery's charge bar, scaled by the fill level.
        if (k == PowerKind.BATTERY && fill > 0.01f) {
            pose.pushPose();
            pose.translate(-0.35, 1.33, 1.012);
            // Only x is scaled, by 0.7*fill, starting from x=-0.35. At fill 0.5 the bar mesh is
            // scaled to 0.35 along x.
            pose.scale(0.7f * fill, 1, 1);
            PowerModels.bar().render(pose.last(), vc, 0x00F000F0, OV, 0xFFFFFFFF);
            pose.popPose();
        }
    }

    public static class Renderer implements BlockEntityRenderer<PowerNodeBlockEntity> {

        public Renderer(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(PowerNodeBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                           int light, int overlay) {
            PowerKind k = be.kind();
            Level level = be.getLevel();

            pose.pushPose();
            // Moves to the block's horizontal centre, so the heading rotation pivots around the
            // middle of the block.
            pose.translate(0.5, 0, 0.5);

            // Running engines shake slightly, driven by the game clock.
            if ((k == PowerKind.DIESEL || k == PowerKind.CREATIVE) && be.running() && level != null) {
                float t = level.getGameTime() + partial;
                // The amplitude is 0.004 blocks. x and z use different frequencies, so the shake
                // doesn't trace a simple line.
                pose.translate(Math.sin(t * 2.9) * 0.004, 0, Math.cos(t * 3.7) * 0.004);
            }

            // h is kept for the wires as well, so the wire attachment points turn with the drawn
            // body.
            float h = renderHeading(be);
            pose.mulPose(Axis.YP.rotationDegrees(h));
            drawNode(k, be.running(), be.fill(), pose, buffers, light);
            // The pose is popped before the wires are drawn. Wire points are placed relative to
            // the block corner, and points() applies each end's heading itself.
            pose.popPose();

            if (level == null) {
                return;
            }
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InfraTex.TEXTURE));
            for (PowerNodeBlockEntity.Wire w : be.wires()) {
                // A wire between two nodes is drawn once, from the node with the lower position.
                boolean other = level.getBlockEntity(w.to()) instanceof PowerNodeBlockEntity;
                // If the far block is not a node, this node always draws the wire. Between two
                // nodes, only the one whose packed position is lower draws it.
                if (other && be.getBlockPos().asLong() > w.to().asLong()) {
                    continue;
                }
                // When the far block is not a node, this node's heading is used for that end. The
                // far end's kind comes from the wire record.
                float otherHeading = level.getBlockEntity(w.to()) instanceof PowerNodeBlockEntity o
                        ? renderHeading(o) : h;
                drawWire(level, pose, vc, be.getBlockPos(), k, h, w.to(), w.kind(), otherHeading);
            }
        }

        @Override
        public boolean shouldRenderOffScreen(PowerNodeBlockEntity be) {
            return true; // wires reach beyond the block itself
        }

        @Override
        public int getViewDistance() {
            // Allows the renderer to draw up to 256 blocks away, so long cable runs stay visible.
            return 256;
        }

        @Override
        public AABB getRenderBoundingBox(PowerNodeBlockEntity be) {
            BlockPos p = be.getBlockPos();
            // Covers the block inflated by 3 horizontally and raised 15 up. Each wire target's
            // column is then merged in with minmax, so the box spans every attached wire.
            AABB box = new AABB(p).inflate(3, 0, 3).expandTowards(0, 15, 0);
            for (PowerNodeBlockEntity.Wire w : be.wires()) {
                box = box.minmax(new AABB(w.to()).expandTowards(0, 15, 0));
            }
            return box;
        }
    }

    // --- Wires --------------------------------------------------------------------------------

    /** Attachment points of {@code k} placed at {@code at}, relative to {@code origin}, rotated to {@code heading}. */
    private static List<Vec3> points(BlockPos origin, BlockPos at, PowerKind k, float heading, boolean hv) {
        // Rotates the local attachment points by the heading. At 90°, c=0 and s=1, so local
        // (1,0,0) maps to x+0, z-1: local +X becomes -Z.
        double h = Math.toRadians(heading);
        double c = Math.cos(h), s = Math.sin(h);
        // Both ends are expressed relative to origin with +0.5 on x and z. This matches the
        // block-centre origin the node body is drawn at.
        double ox = at.getX() - origin.getX() + 0.5;
        double oy = at.getY() - origin.getY();
        double oz = at.getZ() - origin.getZ() + 0.5;
        return PowerModels.attach(k, hv).stream()
                .map(v -> new Vec3(ox + v.x * c + v.z * s, oy + v.y, oz - v.x * s + v.z * c))
                .toList();
    }

    private static void drawWire(Level level, PoseStack pose, VertexConsumer vc, BlockPos pos, PowerKind ka,
                                 float fa, BlockPos to, PowerKind kb, float fb) {
        // hv is passed to attach, so the high-voltage point set is used only when both ends
        // support it.
        boolean hv = ka.hv && kb.hv;
        List<Vec3> a = points(pos, pos, ka, fa, hv);
        List<Vec3> b = points(pos, to, kb, fb, hv);

        // Three points on each end: swap the far end's first two if that pairing is shorter,
        // so the outer wires don't cross.
        if (hv && a.size() == 3 && b.size() == 3) {
            // These are the summed squared lengths of the two outer wires, for the current pairing
            // and for the swapped one. The third point always stays paired with the third.
            double keep = a.get(0).distanceToSqr(b.get(0)) + a.get(1).distanceToSqr(b.get(1));
            double swap = a.get(0).distanceToSqr(b.get(1)) + a.get(1).distanceToSqr(b.get(0));
            if (keep > swap) {
                b = List.of(b.get(1), b.get(0), b.get(2));
            }
        }

        // Wires take the world light at the middle of the span.
        Vec3 mid = a.get(0).add(b.get(0)).scale(0.5);
        // mid is relative to pos, so pos is added back to find the world block whose light is
        // sampled.
        int light = LevelRenderer.getLightColor(level,
                BlockPos.containing(mid.x + pos.getX(), mid.y + pos.getY(), mid.z + pos.getZ()));

        float width = hv ? 0.035f : 0.055f;
        // When the ends have different point counts, the extra points get no wire.
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            catenary(vc, pose.last(), a.get(i), b.get(i), width, InfraTex.CABLE, light);
        }
    }

    /** A sagging span drawn as two crossed ribbons, so the cable reads from either side. */
    private static void catenary(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, Vec3 q, float width,
                                 MeshBuilder.Region r, int light) {
        double len = p.distanceTo(q);
        // Sag is 3% of the horizontal span, with a minimum of 0.05. For a flat 20-block span, sag
        // is 0.6 and n = 20/2 = 10 segments. n is clamped to the range 4 to 24.
        double sag = Math.max(0.05, Math.hypot(q.x - p.x, q.z - p.z) * 0.03);
        int n = Math.max(4, Math.min(24, (int) (len / 2.0)));

        Vec3 prev = p;
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            // 4t(1-t) is 0 at both ends and 1 at t=0.5, so the midpoint drops by exactly sag below
            // the straight line.
            Vec3 cur = p.add(q.subtract(p).scale(t)).subtract(0, sag * 4 * t * (1 - t), 0);
            Vec3 d = cur.subtract(prev);
            // The side vector is a horizontal perpendicular. A vertical segment gives a zero cross
            // product, so +X is used instead.
            Vec3 side = d.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1e-8) {
                side = new Vec3(1, 0, 0);
            }
            side = side.normalize().scale(width / 2f);
            // up is perpendicular to both side and the segment, so the two ribbons cross at right
            // angles.
            Vec3 up = side.cross(d).normalize().scale(width / 2f);

            quad(vc, pose, prev, cur, side, up, r, light);
            // The first ribbon spans side and faces along up. The second swaps the two, which
            // forms the cross.
            quad(vc, pose, prev, cur, up, side, r, light);
            prev = cur;
        }
    }

    /** A quad spanning {@code a..b} with half-extent {@code off}, normal along {@code normal}. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 off, Vec3 normal,
                             MeshBuilder.Region r, int light) {
        Vector3f n = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z).normalize();
        // u runs along the span from a to b, and v runs across it from -off to +off.
        vertex(vc, pose, a.subtract(off), r.u0(), r.v0(), n, light);
        vertex(vc, pose, a.add(off), r.u0(), r.v1(), n, light);
        vertex(vc, pose, b.add(off), r.u1(), r.v1(), n, light);
        vertex(vc, pose, b.subtract(off), r.u1(), r.v0(), n, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, Vector3f n, int light) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0xFFFFFFFF).setUv(u, v).setOverlay(OV).setLight(light)
                .setNormal(pose, n.x, n.y, n.z);
    }

    // --- Items --------------------------------------------------------------------------------

    /** Item renderer for power blocks: drawn running, with the battery at 0.8 charge. */
    static class Items extends BlockEntityWithoutLevelRenderer {

        Items() {
            // The constructor takes the live client's block entity dispatcher and entity models.
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers,
                                 int light, int overlay) {
            // Items that are not a BlockItem of a PowerBlock draw nothing.
            if (!(stack.getItem() instanceof BlockItem bi)
                    || !(bi.getBlock() instanceof PowerBlock pb)) {
                return;
            }
            float s = PowerModels.itemScale(pb.kind);
            pose.pushPose();
            // Centres the node in the item's unit space and lifts it slightly, before scaling it
            // by the per-kind item scale.
            pose.translate(0.5, 0.05, 0.5);
            pose.scale(s, s, s);
            // Items always render running, so lamps show lit, and the battery bar shows at 0.8.
            drawNode(pb.kind, true, 0.8f, pose, buffers, light);
            pose.popPose();
        }
    }
}
