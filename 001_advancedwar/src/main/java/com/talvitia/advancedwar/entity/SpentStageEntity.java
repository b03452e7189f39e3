/*
 * Simulates spent missile parts (dropped stages, strap-on boosters and loose debris) that tumble
 * and fall after leaving a MissileEntity. Each spawn method copies the missile's position and part
 * of its velocity, then writes the missile type id, a stage index (-1 for debris) and a part index
 * into synced entity data, so clients receive them. tick advances the spin angles and applies drag
 * and gravity. On the client it only moves the piece and emits smoke. On the server it moves with
 * collision and removes the piece when it lands, hits a wall, grows too old or falls below the
 * world. Save data stores the same three synced values plus the age.
 */
package com.talvitia.advancedwar.entity;

import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SpentStageEntity extends Entity {

    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(SpentStageEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(SpentStageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PART =
            SynchedEntityData.defineId(SpentStageEntity.class, EntityDataSerializers.INT);

    /**
     * Accumulated spin angles; the *o fields hold the previous tick's values so positions between
     * ticks can be interpolated.
     */
    public float spinX;
    public float spinZ;
    public float spinXo;
    public float spinZo;
    /**
     * Per-tick spin increments, drawn from a Gaussian times 4 in the constructor and then
     * overridden or scaled by the spawn methods. They are neither synced nor saved, so each side
     * and each reload rolls its own values.
     */
    private float spinSpeedX;
    private float spinSpeedZ;
    /**
     * Age in ticks, and it is saved. It limits client smoke to the first 40 ticks and forces
     * removal after 1200.
     */
    private int life;

    public SpentStageEntity(EntityType<? extends SpentStageEntity> type, Level level) {
        super(type, level);
        // Turns off frustum culling so a large falling stage stays drawn near the screen edge;
        // shouldRenderAtSqrDistance sets the distance limit.
        this.noCulling = true;
        this.spinSpeedX = (float) (random.nextGaussian() * 4.0);
        this.spinSpeedZ = (float) (random.nextGaussian() * 4.0);
    }

    public static void spawnFrom(ServerLevel level, MissileEntity m, int stageIndex) {
        SpentStageEntity e = new SpentStageEntity(ModRegistry.SPENT_STAGE.get(), level);
        e.entityData.set(DATA_TYPE, m.getMissileType().id);
        e.entityData.set(DATA_STAGE, stageIndex);
        e.setPos(m.position());
        e.setYRot(m.getYRot());
        e.setXRot(m.getXRot());
        // The stage keeps 80% of the missile's velocity; a missile moving (0, 2, 0) drops a stage
        // moving (0, 1.6, 0).
        e.setDeltaMovement(m.getDeltaMovement().scale(0.8));
        level.addFreshEntity(e);
    }

    public static void spawnBoosters(ServerLevel level, MissileEntity m, int count) {
        for (int i = 0; i < count; i++) {
            SpentStageEntity e = new SpentStageEntity(ModRegistry.SPENT_STAGE.get(), level);
            e.entityData.set(DATA_TYPE, m.getMissileType().id);
            e.entityData.set(DATA_STAGE, 0);
            // The part index i tells boosters of the same missile apart; other spawn paths leave
            // it at the default of -1.
            e.entityData.set(DATA_PART, i);
            e.setPos(m.position());
            e.setYRot(m.getYRot());
            e.setXRot(m.getXRot());
            // Boosters fan out 90 degrees apart around the missile's yaw. At yaw 0, i = 0..3 gives
            // outward vectors (1,0,0), (0,0,-1), (-1,0,0) and (0,0,1). With more than four
            // boosters the directions repeat.
            double a = Math.toRadians(m.getYRot() + 90.0 * i);
            Vec3 out = new Vec3(Math.cos(a), 0, -Math.sin(a));
            // A sideways kick of 0.35 blocks per tick is added on top of 80% of the missile
            // velocity.
            e.setDeltaMovement(m.getDeltaMovement().scale(0.8).add(out.scale(0.35)));
            // Boosters roll about one axis only, at 2.2 to 3.4 per tick, instead of the random
            // two-axis tumble.
            e.spinSpeedX = 0f;
            e.spinSpeedZ = 2.2f + e.random.nextFloat() * 1.2f;
            level.addFreshEntity(e);
        }
    }

    /** Generic fast-spinning debris (stage -1) with the given velocity. */
    public static void spawnDebris(ServerLevel level, MissileEntity m, Vec3 vel) {
        SpentStageEntity e = new SpentStageEntity(ModRegistry.SPENT_STAGE.get(), level);
        e.entityData.set(DATA_TYPE, m.getMissileType().id);
        e.entityData.set(DATA_STAGE, -1);
        e.setPos(m.position());
        e.setDeltaMovement(vel);
        // Quadruples the random spin from the constructor. No rotation is copied from the missile,
        // so debris starts at the default orientation.
        e.spinSpeedX *= 4f;
        e.spinSpeedZ *= 4f;
        level.addFreshEntity(e);
    }

    public MissileType getMissileType() { return MissileTypes.get(entityData.get(DATA_TYPE)); }
    public int getStage() { return entityData.get(DATA_STAGE); }
    public int getPart() { return entityData.get(DATA_PART); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The part default of -1 marks a piece that is not a booster. The stage default of 0 is
        // the same value spawnBoosters writes.
        builder.define(DATA_TYPE, "igla");
        builder.define(DATA_STAGE, 0);
        builder.define(DATA_PART, -1);
    }

    @Override
    public void tick() {
        super.tick();
        life++;
        spinXo = spinX;
        spinZo = spinZ;
        spinX += spinSpeedX;
        spinZ += spinSpeedZ;

        Vec3 v = getDeltaMovement();
        // Drag removes 3% of horizontal and 2% of vertical speed each tick, then gravity subtracts
        // 0.06. For example, (1, 0, 0) becomes (0.97, -0.06, 0). Falling speed settles where v =
        // 0.98v - 0.06, at -3 blocks per tick.
        v = new Vec3(v.x * 0.97, v.y * 0.98 - 0.06, v.z * 0.97);
        setDeltaMovement(v);

        if (level().isClientSide) {
            // The client moves without collision and returns before the removal checks, so only
            // the server decides when a piece burns out.
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            if (life < 40) {
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 0, 0.02, 0);
            }
            return;
        }

        // Collision movement here sets onGround and horizontalCollision, which the check below
        // reads.
        move(MoverType.SELF, v);

        // burn out on the ground / in wall / after too long / below the world
        if (this.onGround() || this.horizontalCollision || life > 1200
                || getY() < level().getMinBuildHeight() - 16) {
            // Impact smoke, lava sparks and the sound play only for pieces that burn out within
            // 1200 ticks; pieces removed for age vanish silently.
            if (level() instanceof ServerLevel sl && life <= 1200) {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                        20, 1.0, 0.5, 1.0, 0.05);
                sl.sendParticles(ParticleTypes.LAVA, getX(), getY() + 0.5, getZ(), 6, 0.5, 0.2, 0.5, 0);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND,
                        SoundSource.BLOCKS, 2f, 0.5f);
            }
            discard();
        }
    }

    /**
     * Snaps straight to each server position instead of interpolating over the given steps.
     */
    @Override public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); }
    /**
     * The argument is a squared distance, so the limit of 262144 equals 512 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double dist) { return dist < 256.0 * 1024.0; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_TYPE, tag.getString("Type"));
        entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // A missing Part tag restores -1, the non-booster value.
        entityData.set(DATA_PART, tag.contains("Part") ? tag.getInt("Part") : -1);
        life = tag.getInt("Life");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Type", entityData.get(DATA_TYPE));
        tag.putInt("Stage", entityData.get(DATA_STAGE));
        tag.putInt("Part", entityData.get(DATA_PART));
        tag.putInt("Life", life);
    }
}
