// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private float radius = 3.0f;
    private int duration = 600;
    private int waitTime = 20;
    private int reapplicationDelay = 20;
    private float radiusPerTick;
    private ParticleOptions particle;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public void setRadius(float radius) {
        // The game clamps the radius to 32; this clamps to 32 * 32 = 1024.
        this.radius = Math.max(0f, Math.min(radius, 32f * 32f));
        refreshDimensions();
    }
    public void setDuration(int duration) { this.duration = duration; }
    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }
    public void setRadiusPerTick(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }
    public void setParticle(ParticleOptions particle) { this.particle = particle; }
    public void addEffect(MobEffectInstance effect) { effects.add(effect); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(radius * 2f, 0.5f);
    }

    @Override
    public void tick() {
        super.tick();
        // The game spawns the cloud's particles on the client here; this stub does nothing there.
        if (level().isClientSide) return;
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        if (tickCount < waitTime) return;
        if (radiusPerTick != 0f) {
            setRadius(radius + radiusPerTick);
            if (radius < 0.5f) {
                discard();
                return;
            }
        }
        if (tickCount % 5 != 0) return;
        victims.entrySet().removeIf(e -> tickCount >= e.getValue());
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox())) {
            if (victims.containsKey(e) || !e.isAlive()) continue;
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            victims.put(e, tickCount + reapplicationDelay);
            for (MobEffectInstance inst : effects) e.addEffect(new MobEffectInstance(inst), this);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game, effects, reapplication delay and particle aren't saved, so a reloaded
        // cloud applies nothing.
        tag.putInt("Age", tickCount);
        tag.putInt("Duration", duration);
        tag.putInt("WaitTime", waitTime);
        tag.putFloat("Radius", radius);
        tag.putFloat("RadiusPerTick", radiusPerTick);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tickCount = tag.getInt("Age");
        duration = tag.getInt("Duration");
        waitTime = tag.getInt("WaitTime");
        setRadius(tag.getFloat("Radius"));
        radiusPerTick = tag.getFloat("RadiusPerTick");
    }
}
