/*
 * Simulates a small falling bomb each tick: velocity is damped and pulled down, the client only
 * moves along it, and the server sweeps the path for blocks and entities. The first contact snaps
 * the bomblet to the hit point and bursts it into a power-1.5 explosion plus Warheads effects. It
 * is then discarded.
 */
package com.talvitia.advancedwar.entity;

import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.Warheads;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A cluster submunition: falls under gravity and drag, tumbling, and bursts small on the first
 * block or entity it meets.
 */
public class BombletEntity extends Projectile {
    /** Tumble angle in degrees, for the renderer. */
    public float spin, spinO;

    public BombletEntity(EntityType<? extends BombletEntity> type, Level level) {
        super(type, level);
    }

    public BombletEntity(Level level, Vec3 pos, @Nullable Entity owner) {
        this(ModRegistry.BOMBLET.get(), level);
        setPos(pos);
        setOwner(owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        spinO = spin;
        spin += 25.0F;
        // Drag of 0.98 comes before gravity of 0.06 per tick: from rest the vertical speed is
        // 0.06, then 0.1188, approaching a terminal 3 blocks per tick where v = 0.98v - 0.06.
        Vec3 v = getDeltaMovement().scale(0.98).add(0.0, -0.06, 0.0);
        setDeltaMovement(v);
        if (level().isClientSide) {
            // Clients only integrate motion for smooth rendering; hits and bursts are decided on
            // the server.
            setPos(position().add(v));
            return;
        }
        Vec3 from = position();
        Vec3 to = from.add(v);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        Vec3 limit = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        // The entity sweep stops at the block hit, so nothing behind a wall is struck, and other
        // bomblets are excluded so a cluster does not set itself off.
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level(), this, from, limit,
                getBoundingBox().expandTowards(v).inflate(0.3),
                e -> e.isAlive() && !e.isSpectator() && e.isPickable() && !(e instanceof BombletEntity), 0.1F);
        if (ehr != null || hit.getType() != HitResult.Type.MISS) {
            // An entity hit wins over the block hit, since it lies on the shortened segment before
            // it.
            setPos(ehr != null ? ehr.getLocation() : limit);
            burst((ServerLevel) level());
            return;
        }
        setPos(to);
        // A bomblet that never lands (fell out of the world) is dropped after a minute.
        if (tickCount > 1200 || getY() < level().getMinBuildHeight() - 64) discard();
    }

    private void burst(ServerLevel level) {
        Vec3 at = position();
        // Blocks are destroyed TNT-style only when BLOCK_DAMAGE is on; otherwise the blast damages
        // entities but not terrain.
        level.explode(this, at.x, at.y, at.z, 1.5F,
                Config.BLOCK_DAMAGE.get() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        Warheads.fx(level, at, 0, 1.5F);
        discard();
    }
}
