/*
 * Turns server-sent effect events into client-side fireballs, mushroom-cloud particles, delayed
 * sounds, camera shake and screen flash. handle converts one payload into queued entries,
 * clientTick counts those entries down and ages them once per unpaused tick, and renderFireballs
 * draws the live fireballs each frame. Shake and flash are shared static levels that decay every
 * tick and are read through shakeAmount and flashAlpha. clear empties every queue and zeroes both
 * levels.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.FxMeshes;
import com.talvitia.advancedwar.client.particle.SmokeParticle;
import com.talvitia.advancedwar.naval.client.TsunamiFx;
import com.talvitia.advancedwar.network.FxPayload;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side renderer for {@link FxPayload} events: staged detonations
 * (flash + expanding fireball + distance-delayed sound + camera shake)
 * and a mushroom cloud built from {@link SmokeParticle} billows placed
 * on a torus cap above a stem, with a spreading dust surge at the base.
 */
public final class ClientFx {
    private static final ResourceLocation FIREBALL =
            AdvancedWar.id("textures/entity/fireball.png");

    /**
     * Delays are truncated whole ticks, so a blast 340 blocks away is heard 20 ticks later.
     */
    private static final float SOUND_SPEED = 17f; // blocks/tick (~340 b/s)

    /**
     * Current camera-shake amplitude, multiplied by 0.9 each tick and raised by due pending
     * entries.
     */
    private static float shake;
    /**
     * Flash brightness, multiplied by 0.94 each tick; events only ever raise it with Math.max.
     */
    private static float flash;

    private static final List<Nuke> NUKES = new ArrayList<>();
    private static final List<Fireball> FIREBALLS = new ArrayList<>();
    private static final List<DelayedSound> SOUNDS = new ArrayList<>();
    /**
     * Each entry is {ticks remaining, amount}; the first slot is decremented in place by
     * clientTick.
     */
    private static final List<float[]> PENDING_SHAKE = new ArrayList<>();
    /**
     * Below this age a nuke gets the heavy particle budget and a larger stem share.
     */
    private static final int RISE_PHASE = 210;

    /**
     * delay is a one-element array so the countdown can be decremented in place inside an
     * otherwise immutable record.
     */
    private record DelayedSound(SoundEvent ev, float volume, float pitch, int[] delay) {}

    /**
     * A sphere drawn for life ticks, climbing rise blocks per tick above pos.
     */
    private static final class Fireball {
        final net.minecraft.world.phys.Vec3 pos;
        final float radius;
        final int life;
        final float rise;
        int age;

        Fireball(net.minecraft.world.phys.Vec3 pos, float radius, int life, float rise) {
            this.pos = pos;
            this.radius = radius;
            this.life = life;
            this.rise = rise;
        }
    }

    /**
     * Tracks one mushroom cloud from ground zero, where r is the blast radius and age advances
     * once per client tick.
     */
    private static final class Nuke {
        final net.minecraft.world.phys.Vec3 ground;
        final float r;
        int age;
        static final int RISE_TICKS = 170;

        Nuke(net.minecraft.world.phys.Vec3 ground, float r) {
            this.ground = ground;
            this.r = r;
        }

        /** Cap-centre height above ground at a given age: fast shock
         *  front first, then the cap drifts up and settles. */
        float capHeight(float t) {
            // Cubic ease-out. At t = 85, k = 0.5, ease = 0.875, and the height is 0.45r + 2.1r =
            // 2.55r. From t = 170 on, the height holds at 2.85r.
            float k = Math.min(1f, t / RISE_TICKS);
            float ease = 1 - (1 - k) * (1 - k) * (1 - k);
            return r * 0.45f + r * 2.4f * ease;
        }

        /**
         * Supplier handed to the cloud particles through follow, so they read the cap height at
         * the nuke's current age.
         */
        double height() {
            return capHeight(age);
        }

        float spread() {
            // Starts at 0.25 and reaches 1 once age passes 172.5.
            return Math.min(1f, 0.25f + age / 230f);
        }
    }

    private ClientFx() {
    }

    public static void handle(FxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // With no player there is no position to measure distance from, so the event is dropped.
        if (mc.player == null) return;
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
        double dist = mc.player.position().distanceTo(at);
        int delay = (int) (dist / SOUND_SPEED);

        // Kinds 1–5 pick the effect; any other kind gets only a close-range shake.
        switch (p.kind()) {
            case 1 -> { // impact: fast muted bloom, mild shake
                FIREBALLS.add(new Fireball(at, Math.max(2f, p.radius() * 0.55f), 14, 0.05f));
                // Beyond 160 blocks the far-explosion sound is used instead.
                SoundEvent ev = dist > 160 ? ModRegistry.SND_EXPLOSION_FAR.get()
                        : ModRegistry.SND_EXPLOSION.get();
                // Volume stays at 1.0 out to 180 blocks, then falls to its floor of 0.15 at 945
                // blocks.
                SOUNDS.add(new DelayedSound(ev, (float) Mth.clamp(1.2 - dist / 900, 0.15, 1.0),
                        0.9f, new int[]{delay}));
                // Shake falls to zero at 18 radii. For radius 4 at 36 blocks: 0.6 × 0.5 = 0.3.
                shakeLater(delay, (float) Mth.clamp(p.radius() * 0.15
                        * (1 - dist / (p.radius() * 18f)), 0, 2.2));
                if (dist < p.radius() * 6) flash = Math.max(flash, 0.12f);
            }
            case 2 -> { // nuke: flash, mushroom cloud, rolling boom, strong shake
                // Even a distant nuke flashes at least 0.25.
                flash = Math.max(flash, (float) Mth.clamp(1.3 - dist / (p.radius() * 40), 0.25, 1.0));
                Nuke n = new Nuke(at, p.radius());
                NUKES.add(n);
                // Starts a quarter radius above ground and rises 0.012r per tick over 70 ticks.
                FIREBALLS.add(new Fireball(at.add(0, p.radius() * 0.25, 0),
                        p.radius() * 0.75f, 70, p.radius() * 0.012f));
                SOUNDS.add(new DelayedSound(ModRegistry.SND_NUKE.get(),
                        1.0f, 1.0f, new int[]{delay}));
                // Shake is 4.0 at ground zero and drops to its 0.4 floor at 21.6 radii.
                shakeLater(delay, (float) Mth.clamp(4.0 - dist / (p.radius() * 6), 0.4, 4.0));
            }
            case 3 -> { // small bloom, light shake
                FIREBALLS.add(new Fireball(at, Math.max(1.5f, p.radius() * 0.5f), 9, 0f));
                // Shake reaches zero at 160 blocks, where 0.4 − 160/400 = 0.
                shakeLater(delay, (float) Mth.clamp(0.4 - dist / 400, 0, 0.4));
            }
            case 4 -> { // large burst: double bloom, deep boom, heavy shake
                // Two overlapping spheres: a larger, slower, rising one and a shorter, lower one.
                FIREBALLS.add(new Fireball(at.add(0, p.radius() * 0.3, 0),
                        p.radius() * 1.1f, 34, 0.06f));
                FIREBALLS.add(new Fireball(at.add(0, p.radius() * 0.1, 0),
                        p.radius() * 0.8f, 20, 0f));
                SoundEvent ev = dist > 160 ? ModRegistry.SND_EXPLOSION_FAR.get()
                        : ModRegistry.SND_EXPLOSION.get();
                SOUNDS.add(new DelayedSound(ev, (float) Mth.clamp(1.3 - dist / 900, 0.2, 1.0),
                        0.75f, new int[]{delay}));
                shakeLater(delay, (float) Mth.clamp(p.radius() * 0.25
                        * (1 - dist / (p.radius() * 25f)), 0, 3.0));
                // Flash appears only inside 12 radii. At exactly 12 radii, 0.5 − 0.5 = 0 is
                // clamped up to 0.1.
                if (dist < p.radius() * 12) flash = Math.max(flash,
                        (float) Mth.clamp(0.5 - dist / (p.radius() * 24), 0.1, 0.5));
            }
            // Handled elsewhere, with no sound, shake or flash queued here.
            case 5 -> TsunamiFx.start(at, p.radius()); // tsunami wall
            // Shake vanishes beyond 30 blocks.
            default -> // other events: short-range shake only
                    shakeLater(delay, (float) Mth.clamp(0.5 - dist / 60, 0, 0.5));
        }
    }

    private static void shakeLater(int delay, float amount) {
        // Zero results from the clamps above are dropped rather than queued.
        if (amount > 0) PENDING_SHAKE.add(new float[]{delay, amount});
    }

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // While paused or without a level nothing ages, so queued sounds and shakes keep their
        // remaining delay.
        if (level == null || mc.isPaused()) return;

        // Decay runs before due entries are applied, so a jolt arriving this tick lands at full
        // strength.
        shake *= 0.9f;
        flash *= 0.94f;

        Iterator<float[]> it = PENDING_SHAKE.iterator();
        while (it.hasNext()) {
            float[] s = it.next();
            // A zero delay fires on the first tick, since the decrement takes it below zero.
            if (--s[0] <= 0) {
                // Overlapping jolts take the strongest, not the sum.
                shake = Math.max(shake, s[1]);
                it.remove();
            }
        }
        Iterator<DelayedSound> sit = SOUNDS.iterator();
        while (sit.hasNext()) {
            DelayedSound s = sit.next();
            if (--s.delay[0] <= 0) {
                // Attenuation NONE with relative positioning plays at the listener; distance is
                // already built into the chosen event and volume.
                mc.getSoundManager().play(new SimpleSoundInstance(s.ev.getLocation(),
                        SoundSource.HOSTILE, s.volume, s.pitch, net.minecraft.util.RandomSource.create(),
                        false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
                sit.remove();
            }
        }

        // Age is incremented before the check, so a fireball is kept through age == life and
        // removed at life + 1.
        FIREBALLS.removeIf(f -> ++f.age > f.life);

        Iterator<Nuke> nit = NUKES.iterator();
        while (nit.hasNext()) {
            Nuke n = nit.next();
            tickNuke(level, n);
            // tickNuke runs before the increment, so particles spawn for ages 0 through 900.
            if (++n.age > 900) nit.remove();
        }
    }

    private static void tickNuke(ClientLevel level, Nuke n) {
        // Until both sprite sets are set, no particles spawn, yet the caller still ages the nuke.
        if (SmokeParticle.trailSprites == null || SmokeParticle.fireSprites == null) return;
        Minecraft mc = Minecraft.getInstance();
        RandomSource r = level.random;
        float top = n.r;
        int t = n.age;
        float capY = n.capHeight(t);
        float sp = n.spread();
        // Billows use fire sprites for the first 45 ticks only.
        boolean fire = t < 45;
        int color = t < 120 ? 0xC89A70 : 0xE6DED4; // warm fireball → settling grey

        // particle budget: heavy early, thinning as the cloud dissipates
        int vol = t < RISE_PHASE ? 34 : t < 450 ? 10 : 2;

        // shock torus the cap forms into
        double major = top * (0.30 + 0.55 * sp);
        // Tube radius of the torus; both radii widen with spread().
        double minor = top * (0.22 + 0.16 * sp);
        for (int i = 0; i < vol; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double u = r.nextDouble() * Math.PI * 2;
            // Horizontal offset across the tube is scaled by the square root of a uniform draw,
            // while vertical offset is flattened to 0.65 of minor, giving a squashed ring.
            double ringR = major + Math.cos(u) * minor * Math.sqrt(r.nextDouble());
            double y = capY + Math.sin(u) * minor * 0.65;
            net.minecraft.world.phys.Vec3 pos = n.ground.add(
                    Math.cos(ang) * ringR, y, Math.sin(ang) * ringR);
            // billows drift outward from the tube's core
            double roll = 0.03;
            // Velocity points from the tube's core toward the sample at 0.03 blocks per tick.
            net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(
                    Math.cos(ang) * Math.cos(u) * roll, Math.sin(u) * roll,
                    Math.sin(ang) * Math.cos(u) * roll);
            // Weight 1.0 ties cap billows to the full height supplier; stem billows below pass
            // their fractional height instead.
            add(mc, level, pos, v, top * 0.26f, 650, fire, color, 0.97f, 0f)
                    .follow(n::height, 1.0);
        }
        // filler billows inside the cap, sitting lower toward the rim
        for (int i = 0; i < vol / 3; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The square root makes points uniform over the disc of radius major.
            double d = major * Math.sqrt(r.nextDouble());
            // Lift shrinks linearly with distance from the axis, but d never exceeds major, so
            // even the rim keeps some lift above capY.
            double y = capY + minor * (0.35 + 0.35 * r.nextDouble())
                    * (1 - d / (major + minor));
            add(mc, level, n.ground.add(Math.cos(ang) * d, y,
                            Math.sin(ang) * d),
                    Vec3.ZERO, top * 0.26f, 650, fire, color, 0.97f, 0f)
                    .follow(n::height, 1.0);
        }

        // stem: rises under the cap, widest at the base and slimming
        // toward the crown
        int stem = t < RISE_PHASE ? vol / 2 : vol / 3;
        // 17 stem billows per tick during the rise phase, then 3 until age 450, then 0, because
        // 2/3 truncates to 0.
        for (int i = 0; i < stem; i++) {
            double f = r.nextDouble();
            // The stem stops half a tube radius below the cap centre so it tucks under the cap.
            double y = f * (capY - minor * 0.5);
            // At f = 0 the width is 0.43r; at f = 1 it is 0.18r. The sixth power confines the
            // flare to the lowest part.
            double width = top * (0.13 + 0.05 * f + 0.30 * Math.pow(1 - f, 6));
            double ang = r.nextDouble() * Math.PI * 2;
            double d = width * Math.sqrt(r.nextDouble());
            net.minecraft.world.phys.Vec3 pos = n.ground.add(Math.cos(ang) * d, y,
                    Math.sin(ang) * d);
            // Only the upper 40% of the stem uses fire sprites, and only while the cloud is still
            // fiery.
            add(mc, level, pos, Vec3.ZERO, top * 0.17f, 420,
                    fire && f > 0.6, t < 120 ? 0xB89070 : 0xDCD4CA, 0.97f, 0f)
                    .follow(n::height, f);
        }

        // base surge: a spreading dust ring on the terrain that fades well
        // before the cloud itself
        if (t < 70) {
            // The ring radius grows from 0.6r toward 2.2r as t approaches 70.
            double surge = top * (0.6 + 1.6 * Math.sqrt(t / 70.0));
            for (int i = 0; i < 40; i++) {
                double ang = r.nextDouble() * Math.PI * 2;
                // Gaussian jitter with a 2-block standard deviation roughens the ring edge.
                double d = surge + r.nextGaussian() * 2.0;
                double x = n.ground.x + Math.cos(ang) * d;
                double z = n.ground.z + Math.sin(ang) * d;
                // Dust sits 0.5 to 2 blocks above the motion-blocking surface, so it follows the
                // terrain.
                double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        Mth.floor(x), Mth.floor(z)) + 0.5 + r.nextDouble() * 1.5;
                add(mc, level, new net.minecraft.world.phys.Vec3(x, y, z),
                        new net.minecraft.world.phys.Vec3(Math.cos(ang) * 0.15, 0.01,
                                Math.sin(ang) * 0.15),
                        top * 0.14f, 160, false, 0xD6C4A8, 0.92f, 0.001f);
            }
        }
    }

    private static SmokeParticle add(Minecraft mc, ClientLevel level,
            net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 v,
            float size, int life, boolean fire, int color, float drag, float lift) {
        // The fire flag picks the sprite set and is also passed to the particle.
        SmokeParticle sp = new SmokeParticle(level, pos.x, pos.y, pos.z, v.x, v.y, v.z,
                fire ? SmokeParticle.fireSprites : SmokeParticle.trailSprites,
                size, life, fire, color, drag, lift);
        mc.particleEngine.add(sp);
        return sp;
    }

    /* ======================= Rendering ======================= */

    public static float shakeAmount() {
        return shake;
    }

    public static float flashAlpha() {
        // Capped at 1 for use as an overlay alpha.
        return Math.min(1f, flash);
    }

    public static void renderFireballs(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                       Camera cam, float partial) {
        // Skips fetching and flushing the buffer when there is nothing to draw.
        if (FIREBALLS.isEmpty()) return;
        net.minecraft.world.phys.Vec3 c = cam.getPosition();
        VertexConsumer vc = buffers.getBuffer(RenderType.eyes(FIREBALL));
        for (Fireball f : FIREBALLS) {
            float age = f.age + partial;
            float t = age / f.life;
            // Growth completes after 18% of life, or at least 2 ticks. A life of 70 finishes
            // growing at 12.6 ticks.
            float grow = Math.min(1f, age / Math.max(2f, f.life * 0.18f));
            float size = f.radius * (0.3f + 0.7f * grow) * (1f + t * 0.25f);
            // Fully bright for the first 35% of life, then linear to 0 at the end. The fade scales
            // the RGB channels because the alpha byte is fixed at 0xFF.
            float a = t < 0.35f ? 1f : (1f - t) / 0.65f;
            // Colour cools and darkens over the fireball's life.
            float red = a;
            float green = a * Mth.lerp(t, 0.95f, 0.35f);
            // Blue drops away by t = 0.4, faster than green, so the colour shifts toward red.
            float blue = a * Mth.lerp(Math.min(1f, t * 2.5f), 0.85f, 0.08f);
            int argb = 0xFF000000
                    | ((int) (255 * Mth.clamp(red, 0f, 1f))) << 16
                    | ((int) (255 * Mth.clamp(green, 0f, 1f))) << 8
                    | ((int) (255 * Mth.clamp(blue, 0f, 1f)));
            pose.pushPose();
            // Positions are camera-relative. The vertical drift is rise × age, with partial ticks
            // included for smooth motion.
            pose.translate(f.pos.x - c.x,
                    f.pos.y + f.rise * age - c.y,
                    f.pos.z - c.z);
            pose.scale(size, size, size);
            FxMeshes.sphere().render(pose.last(), vc, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, argb);
            pose.popPose();
        }
        // Flushes this render type right away instead of leaving it to the caller's batch.
        buffers.endBatch(RenderType.eyes(FIREBALL));
    }

    public static void clear() {
        NUKES.clear();
        FIREBALLS.clear();
        SOUNDS.clear();
        PENDING_SHAKE.clear();
        shake = 0;
        flash = 0;
    }
}
