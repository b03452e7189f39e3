package com.talvitia.advancedwar.naval.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.naval.Tsunami;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-only expanding tsunami ring.
 *
 * Geometry per frame: SEGMENTS quads from just below sea level up to the wave
 * height on the front wall, plus a sloped lip from the crest back down to the
 * water behind it.  Every quad is drawn double-sided.
 */
public final class TsunamiFx {
    private TsunamiFx() {
    }

    private static final ResourceLocation TEXTURE = AdvancedWar.id("textures/entity/tsunami.png");

    private static final int SEGMENTS = 160;

    private static final class Wave {
        final Vec3 center;
        final float maxR;
        int age;

        Wave(Vec3 center, float maxR) {
            this.center = center;
            this.maxR = maxR;
        }
    }

    /**
     * Written by start(), clear() and tick() and read by render(); waves are removed only in
     * tick().
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    public static void start(Vec3 center, float maxR) {
        WAVES.add(new Wave(center, maxR));
    }

    public static void clear() {
        WAVES.clear();
    }

    public static void tick() {
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            w.age++;
            // expire once the ring has travelled past maxR + 20
            if (w.age * 1.6f > w.maxR + 20) it.remove();
        }
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Camera cam, float partial) {
        if (WAVES.isEmpty() || Minecraft.getInstance().level == null) return;
        Vec3 cp = cam.getPosition();
        int sea = Minecraft.getInstance().level.getSeaLevel();

        var buf = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        Matrix4f m = pose.last().pose();

        for (Wave w : WAVES) {
            // The ring grows 1.6 blocks per tick and then holds at maxR until tick() drops it.
            float r = Math.min(w.maxR, (w.age + partial) * 1.6f);
            float h = Tsunami.height(r, 26.0f);
            // Alpha is 1 while r is at most maxR - 20 and falls linearly to 0.5 at r = maxR.
            float alpha = Math.min(1f, (w.maxR + 20 - r) / 40f); // fade out near the end of the run
            // The lip reaches 3.5 wave heights behind the crest, but never inside radius 4.
            float trail = Math.max(4, r - h * 3.5f);
            // These are absolute world heights: the wall starts 1.5 below sea level and the lip
            // ends 0.4 below it.
            float rb = sea - 1.5f, rt = sea + h, re = sea - 0.4f;
            for (int i = 0; i < SEGMENTS; i++) {
                // 160 segments of 2.25 degrees each close the full circle.
                double t0 = 2 * Math.PI * i / SEGMENTS, t1 = 2 * Math.PI * (i + 1) / SEGMENTS;
                float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
                float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
                // outward wall face
                quad(buf, m, w.center, cp, r * c0, rb, r * s0, r * c1, rb, r * s1, r * c1, rt, r * s1, r * c0, rt, r * s0,
                        1f, 0.08f, c0, s0, alpha);
                // back lip: from the crest down to the water behind it
                quad(buf, m, w.center, cp, r * c0, rt, r * s0, r * c1, rt, r * s1, trail * c1, re, trail * s1, trail * c0, re, trail * s0,
                        0.08f, 0.9f, -c0, -s0, alpha * 0.8f);
            }
        }

        // Flushed here so the rings are drawn within this render call.
        buffers.endBatch(RenderType.entityTranslucent(TEXTURE));
    }

    /** Double-sided quad: front winding, then the reversed winding with the normal flipped. */
    private static void quad(VertexConsumer buf, Matrix4f m, Vec3 center, Vec3 cam, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                             float vb, float vt, float nx, float nz, float alpha) {
        // Vertices come in relative to the wave center and are shifted to be camera-relative; Y
        // has no center offset because heights are absolute.
        float ox = (float) (center.x - cam.x), oz = (float) (center.z - cam.z), oy = (float) -cam.y;
        // U runs 0 to 1 across each segment, so the texture repeats once per segment, and V spans
        // vb to vt vertically.
        float[][] v = {{ax, ay, az, 0, vb}, {bx, by, bz, 1, vb}, {cx, cy, cz, 1, vt}, {dx, dy, dz, 0, vt}};
        // Alpha 1 maps to 220 of 255, so the wave is never fully opaque.
        int a = (int) (alpha * 220);
        for (float[] p : v) put(buf, m, p, ox, oy, oz, a, nx, nz);
        // The reversed winding makes the back face survive culling, which lets the wall be seen
        // from inside the ring too.
        for (int k = 3; k >= 0; k--) put(buf, m, v[k], ox, oy, oz, a, -nx, -nz);
    }

    private static void put(VertexConsumer buf, Matrix4f m, float[] p, float ox, float oy, float oz, int a, float nx, float nz) {
        buf.addVertex(m, p[0] + ox, p[1] + oy, p[2] + oz)
                .setColor(255, 255, 255, a)
                .setUv(p[3], p[4])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(nx, 0.3f, nz); // slight up-tilt keeps it bright
    }
}
