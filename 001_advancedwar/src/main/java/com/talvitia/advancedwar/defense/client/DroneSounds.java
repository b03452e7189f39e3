/*
 * Picks a looping sound for a drone entity by its type and hands it to the client sound manager.
 * The sound then re-reads the entity each tick to follow its position, and it stops itself when
 * the entity is removed or a Geran reaches phase 4.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.talvitia.advancedwar.defense.drone.GeranEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorDroneEntity;
import com.talvitia.advancedwar.defense.registry.DRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** Client-side looped rotor/engine sound that follows a drone entity. */
public final class DroneSounds {
    private DroneSounds() {}

    /**
     * Returns without playing anything for entities that are none of the three drone types.
     */
    public static void start(Entity e) {
        DroneSound s;
        if (e instanceof GeranEntity) {
            // Pitch is 0.95 plus up to 0.1 from the entity's random source, so each Geran gets a
            // pitch in [0.95, 1.05).
            s = new DroneSound(e, DRegistry.SND_GERAN_ENGINE.get(), 2.0f, 0.95f + e.getRandom().nextFloat() * 0.1f);
        } else if (e instanceof FpvDroneEntity) {
            s = new DroneSound(e, DRegistry.SND_FPV_MOTOR.get(), 1.0f, 1.0f);
        } else if (e instanceof InterceptorDroneEntity) {
            // Interceptors reuse the FPV motor event at volume 1.2 and pitch 1.3.
            s = new DroneSound(e, DRegistry.SND_FPV_MOTOR.get(), 1.2f, 1.3f);
        } else {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(s);
    }

    /**
     * basePitch keeps the pitch chosen in start, while pitch is recomputed from it each tick for
     * FPV drones.
     */
    static final class DroneSound extends AbstractTickableSoundInstance {
        private final Entity entity;
        private final float basePitch;

        DroneSound(Entity entity, SoundEvent event, float volume, float pitch) {
            // Plays under the hostile category, so the hostile-creatures volume slider controls
            // it.
            super(event, SoundSource.HOSTILE, RandomSource.create());
            this.entity = entity;
            looping = true;
            delay = 0;
            this.volume = volume;
            this.basePitch = pitch;
            this.pitch = pitch;
            // The position is set here so the sound starts at the entity before its first tick.
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // A removed entity ends the loop before its position is read again.
            if (entity.isRemoved()) {
                stop();
                return;
            }
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
            if (entity instanceof GeranEntity g && g.phase() == 4) {
                stop(); // diving silent
                return;
            }
            if (entity instanceof FpvDroneEntity f) {
                float speed = (float) entity.getDeltaMovement().length();
                // Speed in blocks per tick scales the pitch: the factor is 0.85 at rest and 1.2 at
                // speed 1.0. It is clamped to 0.8–1.6, and the top is reached near speed 2.14.
                pitch = basePitch * Mth.clamp(0.85f + speed * 0.35f, 0.8f, 1.6f);
                if (f.getPilotId() < 0) pitch *= 0.6f; // unpiloted drone: lower pitch
            }
        }
    }
}
