package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.client.particle.SmokeParticle;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side, per-missile visual + audio treatment:
 *  - a looping engine sound bound to the missile entity (fade-out after burnout);
 *  - smoke trails along the flight path, puff count scaled by distance travelled;
 *  - engine fire at the tail (not for cruise missiles on their sustainer);
 *  - extra effects for reentry vehicles and submunitions.
 * Torpedoes only get bubbles; glide weapons get nothing.
 */
public final class MissileFx {

    /**
     * Weak keys let entries vanish once a missile entity is collected. Each missile's sound is
     * decided only once.
     */
    private static final Set<MissileEntity> WITH_SOUND =
            Collections.newSetFromMap(new WeakHashMap<>());

    private MissileFx() {}

    public static void tick(MissileEntity m) {
        ClientLevel level = (ClientLevel) m.level();
        Minecraft mc = Minecraft.getInstance();
        MissileType t = m.getMissileType();

        if (t.guidance == MissileType.Guidance.TORPEDO) {
            // No jet/engine loop — just sparse bubbles.
            if (level.random.nextInt(2) == 0)
                level.addParticle(ParticleTypes.BUBBLE, m.getX(), m.getY(), m.getZ(), 0, 0.05, 0);
            return;
        }

        if (t.guidance == MissileType.Guidance.GLIDE) {
            return;
        }

        if (!WITH_SOUND.contains(m)) {
            // Marked before the rocket check, so skipped rockets are not reconsidered every tick.
            WITH_SOUND.add(m);
            // Only 1 in 3 rockets produce an audible engine loop.
            if (t.isRocket() && m.getId() % 3 != 0) return;
            SoundEvent ev = t.guidance == MissileType.Guidance.CRUISE
                    ? ModRegistry.SND_JET.get()
                    : ModRegistry.SND_MOTOR.get();
            mc.getSoundManager().play(new EngineSound(m, ev));
        }

        Vec3 now = m.position();
        Vec3 prev = m.trailPrev;
        // Updated before the early returns, so the next tick always measures from this position.
        m.trailPrev = now;
        if (prev == null || SmokeParticle.trailSprites == null) return;
        double dist = now.distanceTo(prev); // skips teleports; also sets the emission amount
        // Below 0.001 there is no movement; a step over 200 blocks counts as a jump and leaves no
        // trail.
        if (dist < 0.001 || dist > 200) return;
        // Handheld missiles leave no plume until they've cleared the launcher.
        if (t.isHandheld() && m.getAge() < 4) return;

        boolean rv = m.isReentryVehicle();
        boolean cruiseSustain = t.guidance == MissileType.Guidance.CRUISE && m.getDroppedStages() > 0;
        if (!m.isBurning() && !rv) return; // no engine tail after burnout, except for reentry vehicles

        // Diameter floor of 0.08 keeps tiny models from giving vanishing puffs.
        float d = Math.max(0.08f, t.diameter * t.renderScale);
        float size; int life; int color;
        if (m.isSubmunition()) {
            size = 0.9f; life = 25; color = 0xF0E6DA;
        } else if (rv) {
            size = 2.2f; life = 90; color = 0xE0DAD0;
        } else if (cruiseSustain) {
            size = Math.max(0.5f, d * 1.4f); life = 30; color = 0xC8C8C8;
        } else if (t.isHandheld()) {
            size = 0.9f; life = 70; color = 0xE6E6E6;
        } else if (t.category == MissileType.Category.INTERCEPTOR) {
            size = Math.max(1.2f, d * 5f); life = 140; color = 0xF2F2F2;
        } else if (t.isRocket()) {
            size = Math.max(0.8f, d * 6f); life = 80; color = 0xE4E2DC;
        } else {
            size = Math.max(2f, d * 4.5f); life = t.isStrategicClass() || t.isSpace() ? 420 : 220;
            color = 0xEDEBE6; // engine smoke: near-white
        }

        // 1) connected clouds along the path: spawn enough puffs between prev/now
        //    so fast missiles don't leave beads on a string.
        double spacing = Math.max(0.35, size * 0.28);
        // Puff count is the path length divided by spacing, capped at 40. With size 2, spacing is
        // 0.56, so a 10-block step gives ceil(17.9) = 18 puffs.
        int n = (int) Math.min(40, Math.ceil(dist / spacing));
        RandomSource r = level.random;
        // Points from prev to now; dist is at least 0.001 here, so it is never a zero vector.
        Vec3 back = now.subtract(prev).normalize();
        for (int i = 0; i < n; i++) {
            // Each puff sits at a random point in its own slot of the path and is pushed back
            // behind the missile by 0.3 × size.
            Vec3 p = prev.lerp(now, (i + r.nextDouble()) / n).subtract(back.scale(size * 0.3));
            double jitter = size * 0.08;
            mc.particleEngine.add(new SmokeParticle(level,
                    p.x + r.nextGaussian() * jitter, p.y + r.nextGaussian() * jitter, p.z + r.nextGaussian() * jitter,
                    r.nextGaussian() * 0.01, 0.005, r.nextGaussian() * 0.01,
                    SmokeParticle.trailSprites, size, life, false, color, 0.96f, 0.0015f));
        }

        // 2) engine exhaust fire at the tail (not for cruise missiles on their sustainer)
        if (!cruiseSustain && SmokeParticle.fireSprites != null) {
            Vec3 p = now.subtract(back.scale(size * 0.2));
            mc.particleEngine.add(new SmokeParticle(level, p.x, p.y, p.z,
                    -back.x * 0.05, -back.y * 0.05, -back.z * 0.05,
                    SmokeParticle.fireSprites, size * 0.6f, 6, true, 0x505050, 0.9f, 0f));
        }

        // 3) sparse flame particles for reentry vehicles
        if (rv && r.nextInt(2) == 0)
            level.addParticle(ParticleTypes.FLAME, now.x, now.y, now.z, 0, 0, 0);

        // 4) submunitions: thin fiery streaks
        if (m.isSubmunition() && SmokeParticle.fireSprites != null) {
            // One streak per 1.5 blocks travelled, at most 12.
            int k = (int) Math.min(12, Math.ceil(dist / 1.5));
            for (int i = 0; i < k; i++) {
                Vec3 p = prev.lerp(now, (i + r.nextDouble()) / k);
                mc.particleEngine.add(new SmokeParticle(level, p.x, p.y, p.z, 0, 0, 0,
                        SmokeParticle.fireSprites, 2.2f, 30, true, 0xFF8A3C, 0.9f, 0f));
            }
        }
    }

    /** Loops the engine sound while the missile flies; fades out after burnout. */
    static final class EngineSound extends AbstractTickableSoundInstance {
        private final MissileEntity m;

        EngineSound(MissileEntity m, SoundEvent ev) {
            // HOSTILE category, so the volume slider for that category applies.
            super(ev, SoundSource.HOSTILE, SoundInstanceRandom.RANDOM);
            this.m = m;
            this.looping = true;
            this.delay = 0;
            MissileType t = m.getMissileType();
            // Handheld quietest, strategic loudest.
            this.volume = t.isHandheld() ? 1.5f : t.isStrategicClass() ? 12f
                    : t.isRocket() ? 4f : 6f;
            this.pitch = t.isHandheld() ? 1.3f : t.isStrategicClass() ? 0.60f : t.isRocket() ? 1.15f : 0.90f;
            this.x = m.getX();
            this.y = m.getY();
            this.z = m.getZ();
        }

        @Override
        public void tick() {
            // The sound ends when the entity is removed.
            if (m.isRemoved()) { stop(); return; }
            x = m.getX(); y = m.getY(); z = m.getZ();
            // After burnout the engine fades out, except for cruise missiles.
            if (!m.isBurning() && m.getMissileType().guidance != MissileType.Guidance.CRUISE) {
                // Drops 10% per tick: from 6 it falls below 0.05 after 46 ticks, and from 12 after
                // 53.
                volume *= 0.9f;
                if (volume < 0.05f) stop();
            }
        }
    }

    /** RandomSource shared by the engine sounds. */
    private static final class SoundInstanceRandom {
        /**
         * A single instance shared by all engine sounds.
         */
        static final RandomSource RANDOM = RandomSource.create();
    }
}
