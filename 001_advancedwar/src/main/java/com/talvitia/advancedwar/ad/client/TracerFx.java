package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.AdNet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side tracer rounds: short streaks that fly from the gun towards the aim point at the
 * packet's speed, one drawn per three rounds. Plus a muzzle flash per gun. Purely visual.
 */
public final class TracerFx {
    private TracerFx() {}

    private static final class Tracer {
        Vec3 pos, prev, vel;
        int life;
    }

    private static final List<Tracer> TRACERS = new ArrayList<>();
    private static final Map<BlockPos, Integer> FLASH = new HashMap<>(); // gun -> 3..1 ticks of muzzle flash
    private static final RandomSource RND = RandomSource.create();

    static void spawn(AdNet.Tracers p) {
        // The flash is set even when the aim is too close for tracers.
        FLASH.put(p.gun(), 3);
        Vec3 to = p.aim().subtract(p.from());
        double dist = to.length();
        // Under 1 block there is no usable direction, and dividing by dist is avoided.
        if (dist < 1) return;
        Vec3 dir = to.scale(1 / dist);
        int n = Math.max(1, (p.rounds() + 2) / 3); // a 50-round burst = ~17 drawn tracers per launch
        for (int i = 0; i < n; i++) {
            Tracer t = new Tracer();
            // Each round scatters in proportion to the burst spread, so the streaks fan into a cone.
            double sp = p.spread() / dist;
            Vec3 d = dir.add(RND.nextGaussian() * sp, RND.nextGaussian() * sp, RND.nextGaussian() * sp).normalize();
            t.vel = d.scale(p.speed());
            // Start up to one tick of travel ahead, so the streaks don't bunch up at the muzzle.
            t.pos = p.from().add(t.vel.scale(RND.nextFloat()));
            t.prev = t.pos;
            // E.g. dist 100 at speed 20: ceil(7) + 1 = 8 ticks.
            t.life = (int) Math.ceil(dist * 1.4 / p.speed()) + 1; // time to the aim point, small overshoot
            TRACERS.add(t);
        }
        // This caps the list at 600 by dropping the oldest tracers, which sit at the front.
        if (TRACERS.size() > 600) TRACERS.subList(0, TRACERS.size() - 600).clear();
    }

    public static boolean flashing(BlockPos gun) {
        return FLASH.containsKey(gun);
    }

    public static void tick() {
        Iterator<Tracer> it = TRACERS.iterator();
        while (it.hasNext()) {
            Tracer t = it.next();
            t.prev = t.pos;
            t.pos = t.pos.add(t.vel);
            if (--t.life <= 0) it.remove();
        }
        // A flash set to 3 counts down 2, 1, 0 and is removed at 0.
        FLASH.replaceAll((k, v) -> v - 1);
        FLASH.values().removeIf(v -> v <= 0);
    }

    public static void clear() {
        TRACERS.clear();
        FLASH.clear();
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Camera cam, float partial) {
        if (TRACERS.isEmpty()) return;
        Vec3 c = cam.getPosition();
        // The lightning render type blends additively.
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        for (Tracer t : TRACERS) {
            // This interpolates between the last two ticks by partial, relative to the camera.
            Vec3 head = t.prev.add(t.pos.subtract(t.prev).scale(partial)).subtract(c);
            double len = Math.min(15, Math.max(2.6, t.vel.length() * 0.25)); // a quarter tick of travel, 2.6-15 blocks
            Vec3 tail = head.subtract(t.vel.normalize().scale(len));
            // The quad's width must be perpendicular to the view.
            Vec3 side = tail.subtract(head).cross(head).normalize().scale(0.08);
            if (!Double.isFinite(side.x)) continue;
            quad(vc, m, head, tail, side, 255, 214, 150, 230); // tracer core (warm, fading tail)
            quad(vc, m, head, tail, side.scale(2.5), 255, 120, 40, 70); // soft additive glow
        }
        // Drawing now keeps these translucent quads from waiting for a later flush.
        buffers.endBatch(RenderType.lightning()); // flush the lightning batch now
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 side, int r, int g, int bl, int alpha) {
        // Head vertices carry full alpha and tail vertices 0, so each streak fades toward its
        // tail.
        float[][] v = {
                {(float) (a.x + side.x), (float) (a.y + side.y), (float) (a.z + side.z), alpha},
                {(float) (a.x - side.x), (float) (a.y - side.y), (float) (a.z - side.z), alpha},
                {(float) (b.x - side.x), (float) (b.y - side.y), (float) (b.z - side.z), 0},
                {(float) (b.x + side.x), (float) (b.y + side.y), (float) (b.z + side.z), 0},
        };
        for (var vv : v) vc.addVertex(m, vv[0], vv[1], vv[2]).setColor(r, g, bl, (int) vv[3]);
        for (int i = 3; i >= 0; i--) // the same quad reversed, so it shows from both sides
            vc.addVertex(m, v[i][0], v[i][1], v[i][2]).setColor(r, g, bl, (int) v[i][3]);
    }
}
