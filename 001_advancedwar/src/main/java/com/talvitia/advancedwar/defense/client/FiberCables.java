/*
 * Keeps a polyline on the client for each fiber-linked FPV drone, sampled from its flight, and
 * draws it as line segments. tick appends a point whenever the drone has moved more than 1.5
 * blocks from the last one and halves the list once it passes 500 points. It also starts a
 * 600-tick countdown once the drone is gone and drops the trail after it. render reads the same
 * static map, copies each trail, appends the drone's interpolated position if it still exists, and
 * emits one line per pair of consecutive points. clear empties the map.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side fiber cable bookkeeping. The spool records the drone position as it flies
 * (client tick), so the cable is real geometry and does not depend on a server packet.
 * Trails expire a while after the drone despawns.
 */
public final class FiberCables {
    /**
     * expires is -1 while the drone is present; otherwise it holds the game time after which the
     * trail is deleted.
     */
    private static final class Trail {
        final List<Vec3> points = new ArrayList<>();
        long expires = -1;
        int entityId;
    }

    /**
     * Keyed by drone entity id and shared by tick, render and clear.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    private static final int KEEP = 600; // ticks after the drone disappears

    private FiberCables() {}

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every trail is dropped, since the stored entity ids refer to that
        // level.
        if (mc.level == null) {
            TRAILS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof FpvDroneEntity d) || !d.isFiber()) continue;
            // A new trail begins at the drone's origin rather than its current position, so the
            // first segment runs from where it started.
            Trail t = TRAILS.computeIfAbsent(d.getId(), k -> {
                Trail nt = new Trail();
                nt.entityId = d.getId();
                nt.points.add(d.getOrigin());
                return nt;
            });
            Vec3 last = t.points.get(t.points.size() - 1);
            // Compares squared distances: a point is added only after the drone moves more than
            // 1.5 blocks, or 2.25 squared.
            if (last.distanceToSqr(d.position()) > 1.5 * 1.5) {
                t.points.add(d.position());
                // Keeps every even index, so 501 points become 251, keeping both the origin at
                // index 0 and the newest point at index 500.
                if (t.points.size() > 500) { // thin long trails
                    List<Vec3> thin = new ArrayList<>();
                    for (int i = 0; i < t.points.size(); i += 2) thin.add(t.points.get(i));
                    t.points.clear();
                    t.points.addAll(thin);
                }
            }
        }
        // Expiry checks every stored trail, including ones whose drone was not among the rendered
        // entities above.
        Iterator<Trail> it = TRAILS.values().iterator();
        while (it.hasNext()) {
            Trail t = it.next();
            Entity e = mc.level.getEntity(t.entityId);
            // A drone found again resets the countdown.
            if (e != null && !e.isRemoved()) {
                t.expires = -1;
                continue;
            }
            // The first tick without the drone sets the deadline; the trail is removed once game
            // time passes it, about 600 ticks later.
            if (t.expires < 0) t.expires = now + KEEP;
            else if (now > t.expires) it.remove();
        }
    }

    public static void clear() {
        TRAILS.clear();
    }

    /** Draws the cables as lines relative to the camera position. */
    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Camera cam, float partial) {
        // With no trails, nothing is drawn and no batch is ended.
        if (TRAILS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Points are shifted by the camera position, so the vertices are camera-relative.
        Vec3 c = cam.getPosition();
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose p = pose.last();
        for (Trail t : TRAILS.values()) {
            // Works on a copy so the live end point appended below never enters the stored trail.
            List<Vec3> pts = new ArrayList<>(t.points);
            Entity e = mc.level == null ? null : mc.level.getEntity(t.entityId);
            if (e != null && !e.isRemoved()) pts.add(e.getPosition(partial));
            for (int i = 1; i < pts.size(); i++) {
                Vec3 a = pts.get(i - 1).subtract(c);
                Vec3 b = pts.get(i).subtract(c);
                Vec3 n = b.subtract(a);
                // Segments shorter than 0.001 blocks are skipped, because normalizing a near-zero
                // vector gives no usable direction and each line vertex needs a normal.
                if (n.lengthSqr() < 1.0e-6) continue;
                n = n.normalize();
                vc.addVertex(p, (float) a.x, (float) a.y, (float) a.z)
                        .setColor(40, 40, 40, 255).setNormal(p, (float) n.x, (float) n.y, (float) n.z);
                vc.addVertex(p, (float) b.x, (float) b.y, (float) b.z)
                        .setColor(40, 40, 40, 255).setNormal(p, (float) n.x, (float) n.y, (float) n.z);
            }
        }
        // Flushes the lines buffer so the cable is drawn in this render pass.
        buffers.endBatch(RenderType.lines());
    }
}
