/*
 * Spawns short-lived decoy entities behind a moving entity and lets them drift down while they
 * emit particles. salvo() builds each flare's starting position and velocity from its source.
 * tick() moves every flare by hand, draws particles on the client, and counts its age on the
 * server until it is removed.
 */
package com.talvitia.advancedwar.aviation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Combat flare / chaff: drifts, burns out, kills nothing.
 */
public class FlareEntity extends Entity {

    /** Effective lifetime in ticks. */
    public static final int LIFE = 80;

    /**
     * Server-side age in ticks, saved under Life so a reloaded flare keeps its remaining burn
     * time.
     */
    private int life;

    public FlareEntity(EntityType<? extends FlareEntity> type, Level level) {
        super(type, level);
        // noPhysics turns off collision movement, so tick() advances the position itself.
        this.noPhysics = true;
    }

    /** Eject {@code count} flares just below {@code from}, spread alternately to either side. */
    public static void salvo(ServerLevel level, Entity from, int count) {
        // Rotating velocity (x, z) to (-z, x) gives a horizontal perpendicular. A near-zero
        // result, from a still or purely vertical source, falls back to +X. For example, velocity
        // (1,0,0) gives side (0,0,1).
        Vec3 vel = from.getDeltaMovement();
        Vec3 side = new Vec3(-vel.z, 0, vel.x);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        for (int i = 0; i < count; i++) {
            FlareEntity f = new FlareEntity(AviationRegistry.FLARE.get(), level);
            // Even-indexed flares go to one side and odd-indexed ones to the other, each offset
            // between 0.25 and 0.55 blocks per tick. A count of 0 spawns none.
            double spread = ((i % 2 == 0) ? 1 : -1) * (0.25 + level.random.nextDouble() * 0.3);
            f.setPos(from.position().add(0, -0.5, 0));
            f.setDeltaMovement(vel.scale(0.6).add(side.scale(spread))
                    .add(0, -0.15 - level.random.nextDouble() * 0.2, 0));
            level.addFreshEntity(f);
        }
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder b) {}

    @Override
    public void tick() {
        super.tick();
        // Draggy drift: slow decay, gentle fall.
        Vec3 v = getDeltaMovement().scale(0.94).add(0, -0.03, 0);
        // Vertical speed settles where v = 0.94v - 0.03, about -0.5 blocks per tick. Client and
        // server both advance the position this way.
        setDeltaMovement(v);
        setPos(position().add(v));
        if (level().isClientSide) {
            level().addParticle(net.minecraft.core.particles.ParticleTypes.FLAME,
                    getX(), getY(), getZ(), 0, 0, 0);
            if (tickCount % 2 == 0) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.FIREWORK,
                        getX(), getY(), getZ(), 0, 0, 0);
            }
            level().addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    getX(), getY() + 0.2, getZ(), 0, 0.02, 0);
        } else {
            // Age is counted only on the server, so discard() runs on the 81st server tick, when
            // life reaches 81.
            life++;
            if (life > LIFE) discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // Renders within 384 blocks; the squared distance is compared to skip a square root.
        return distSq < 384.0 * 384.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        life = tag.getInt("Life");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Life", life);
    }
}
