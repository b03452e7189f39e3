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

/** Client-side trails, flames and engine sound for missiles in flight. */
public final class MissileFx {

    /** Missiles whose engine sound is already playing (or was skipped by cull). */
    private static final Set<MissileEntity> WITH_SOUND =
            Collections.newSetFromMap(new WeakHashMap<>());

    private MissileFx() {}

    /** Spawns this tick's trail particles and starts the engine sound once. */
    public static void tick(MissileEntity missile) {
        // Call this only for missiles in a client level, because the cast fails otherwise.
        ClientLevel level = (ClientLevel) missile.level();
        Minecraft mc = Minecraft.getInstance();
        MissileType type = missile.getMissileType();

        // Torpedoes only leave bubbles; glide bombs leave nothing.
        if (type.guidance == MissileType.Guidance.TORPEDO) {
            if (level.random.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.BUBBLE, missile.getX(), missile.getY(), missile.getZ(),
                        0, 0.05, 0);
            }
            return;
        }
        if (type.guidance == MissileType.Guidance.GLIDE) {
            return;
        }
        // The missile is marked before the cull test, so a culled rocket is decided once and stays
        // silent. Entries leave the weak set when the missile is garbage-collected.
        if (!WITH_SOUND.contains(missile)) {
            WITH_SOUND.add(missile);
            // Only one rocket in three gets its own engine sound.
            if (type.isRocket() && missile.getId() % 3 != 0) {
                // This return also skips the trail on that first tick, before trailPrev is set.
                return;
            }
            SoundEvent sound = type.guidance == MissileType.Guidance.CRUISE
                    ? ModRegistry.SND_JET.get() : ModRegistry.SND_MOTOR.get();
            mc.getSoundManager().play(new EngineSound(missile, sound));
        }
        Vec3 now = missile.position();
        Vec3 prev = missile.trailPrev;
        // trailPrev is updated before the early returns, so the next tick measures from here even
        // when nothing is drawn now.
        missile.trailPrev = now;
        // No previous sample or sprites not loaded yet: nothing to draw.
        if (prev == null || SmokeParticle.trailSprites == null) {
            return;
        }
        double dist = now.distanceTo(prev);
        // A step under a thousandth of a block counts as no movement. A jump of over 200 blocks in
        // one tick is not drawn as a trail.
        if (dist < 0.001 || dist > 200.0) {
            return;
        }

        // Handheld rockets shoot instantly; their smoke begins a few ticks later.
        if (type.isHandheld() && missile.getAge() < 4) {
            return;
        }

        boolean reentry = missile.isReentryVehicle();
        // A cruise whose boosters are dropped is on sustainer — a quiet slip stream.
        boolean cruiseSustain = type.guidance == MissileType.Guidance.CRUISE
                && missile.getDroppedStages() > 0;

        // Only burning motors and reentry vehicles leave a trail.
        if (!missile.isBurning() && !reentry) {
            return;
        }

        float diameter = Math.max(0.08F, type.diameter * type.renderScale);
        float size;
        int life;
        int color;
        // The first matching branch wins, so submunitions and reentry vehicles never get their
        // category's look.
        if (missile.isSubmunition()) {
            size = 0.9F; life = 25; color = 0xF0E6DA; // bomblets flash and vanish
        } else if (reentry) {
            size = 2.2F; life = 90; color = 0xE0DAD0;
        } else if (cruiseSustain) {
            size = Math.max(0.5F, diameter * 1.4F); life = 30; color = 0xC8C8C8;
        } else if (type.isHandheld()) {
            size = 0.9F; life = 70; color = 0xE6E6E6;
        } else if (type.category == MissileType.Category.INTERCEPTOR) {
            size = Math.max(1.2F, diameter * 5F); life = 140; color = 0xF2F2F2;
        } else if (type.isRocket()) {
            size = Math.max(0.8F, diameter * 6F); life = 80; color = 0xE4E2DC;
        } else {
            // Other boosters: heavy smoke, longest-lived for strategic and space ones.
            size = Math.max(2F, diameter * 4.5F);
            life = (type.isStrategicClass() || type.isSpace()) ? 420 : 220;
            color = 0xEDEBE6;
        }

        // Puffs spaced along the path so fast missiles leave no gaps.
        double spacing = Math.max(0.35, size * 0.28);
        int count = (int) Math.min(40, Math.ceil(dist / spacing));
        RandomSource random = level.random;
        Vec3 back = now.subtract(prev).normalize();
        for (int i = 0; i < count; i++) {
            // Each puff lands at a random point in its own slice of the step. It is then shifted
            // against the direction of travel by 0.3 x size.
            Vec3 p = prev.lerp(now, (i + random.nextDouble()) / count).subtract(back.scale(size * 0.3));
            double j = size * 0.08;
            mc.particleEngine.add(new SmokeParticle(level,
                    p.x + random.nextGaussian() * j, p.y + random.nextGaussian() * j, p.z + random.nextGaussian() * j,
                    random.nextGaussian() * 0.01, 0.005, random.nextGaussian() * 0.01,
                    SmokeParticle.trailSprites, size, life, false, color, 0.96F, 0.0015F));
        }
        // No flame puff while a cruise missile is on its sustainer.
        if (!cruiseSustain && SmokeParticle.fireSprites != null) {
            // A six-tick flame sits just behind the missile and drifts backwards.
            Vec3 p = now.subtract(back.scale(size * 0.2));
            mc.particleEngine.add(new SmokeParticle(level, p.x, p.y, p.z,
                    -back.x * 0.05, -back.y * 0.05, -back.z * 0.05,
                    SmokeParticle.fireSprites, size * 0.6F, 6, true, 0x505050, 0.9F, 0F));
        }
        if (reentry && random.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.FLAME, now.x, now.y, now.z, 0, 0, 0);
        }
        if (missile.isSubmunition() && SmokeParticle.fireSprites != null) {
            // The streak gets one puff per 1.5 blocks, at most 12, so a 6-block step gives 4.
            int k = (int) Math.min(12, Math.ceil(dist / 1.5));
            for (int i = 0; i < k; i++) {
                // Burning streak along the submunition's path.
                Vec3 p = prev.lerp(now, (i + random.nextDouble()) / k);
                mc.particleEngine.add(new SmokeParticle(level, p.x, p.y, p.z, 0, 0, 0,
                        SmokeParticle.fireSprites, 2.2F, 30, true, 0xFF8A3C, 0.9F, 0F));
            }
        }
    }

    /** Looping engine sound that follows the missile. */
    static final class EngineSound extends AbstractTickableSoundInstance {

        private final MissileEntity missile;

        EngineSound(MissileEntity missile, SoundEvent sound) {
            super(sound, SoundSource.HOSTILE, SoundInstanceRandom.RANDOM);
            this.missile = missile;
            this.looping = true;
            this.delay = 0;
            MissileType type = missile.getMissileType();
            // Volumes above 1 widen the distance at which the sound is heard.
            this.volume = type.isHandheld() ? 1.5F : (type.isStrategicClass() ? 12F
                    : (type.isRocket() ? 4F : 6F));
            this.pitch = type.isHandheld() ? 1.3F : (type.isStrategicClass() ? 0.6F
                    : (type.isRocket() ? 1.15F : 0.9F));
            this.x = missile.getX();
            this.y = missile.getY();
            this.z = missile.getZ();
        }

        @Override
        public void tick() {
            if (missile.isRemoved()) {
                stop();
                return;
            }
            x = missile.getX();
            y = missile.getY();
            z = missile.getZ();
            // Cruise missiles keep their volume until removed. Other missiles lose 10% per tick
            // after burnout, so from 6 they drop under 0.05 and stop after 46 ticks.
            if (!missile.isBurning() && missile.getMissileType().guidance != MissileType.Guidance.CRUISE) {
                // Fade out once the motor stops burning.
                volume *= 0.9F;
                if (volume < 0.05F) {
                    stop();
                }
            }
        }
    }

    /** Shared random source for engine sounds. */
    private static final class SoundInstanceRandom {

        /**
         * A single random source is shared by all engine sounds.
         */
        static final RandomSource RANDOM = RandomSource.create();
    }
}
