/*
 * Simulates a small grenade with its own ballistics. Each tick it applies drag and gravity, then
 * on the server sweeps the step against blocks and entities and detonates at the first contact. A
 * detonation runs a vanilla explosion, an extra hit on any entity struck directly, and
 * line-of-sight splash damage that falls off with distance. On the client it only advances along
 * its velocity, with no hit checks.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.defense.drone.DroneEntity;
import com.talvitia.advancedwar.world.Warheads;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * VOG-17 — a dropped, gravity-following grenade for the Mavic: fixed gravity and drag,
 * server-side hit detect (block clip + inflated entity box), own small {@code explode}.
 */
public class VogEntity extends Projectile {

  public VogEntity(EntityType<? extends VogEntity> type, Level level) {
    super(type, level);
  }

  /**
   * Uses the registered VOG type and records only the owner, so later damage is credited to the
   * owner.
   */
  public VogEntity(Level level, Entity dropper, @Nullable Entity owner) {
    this(ReconRegistry.VOG.get(), level);
    setOwner(owner);
  }

  /**
   * The entity keeps no synced data fields.
   */
  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
  }

  @Override
  public void tick() {
    super.tick();
    // Keeps 99% of the velocity, then adds 0.05 blocks/tick of downward speed. For example,
    // resting velocity becomes (0, -0.05, 0) after one tick.
    Vec3 v = getDeltaMovement().scale(0.99).add(0.0, -0.05, 0.0);
    setDeltaMovement(v);
    // The client moves only by prediction, and detonation is decided on the server.
    if (level().isClientSide) {
      setPos(position().add(v));
      return;
    }
    Vec3 from = position();
    Vec3 to = from.add(v);
    // Fluid.ANY makes a water or lava surface count as a hit.
    HitResult hit = level().clip(new ClipContext(
        from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
    // The entity search runs only up to the block hit, so an entity behind a wall is never chosen.
    Vec3 limit = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    // The search box is the step's swept box grown by 0.5, and each candidate gets a 0.2 margin.
    // Drones and other grenades are skipped, so a grenade neither hits the aircraft dropping it
    // nor sets off its siblings.
    EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level(), this, from, limit,
        getBoundingBox().expandTowards(v).inflate(0.5),
        e -> e.isAlive() && !e.isSpectator() && e.isPickable() && !(e instanceof DroneEntity) && !(e instanceof VogEntity),
        0.2F);
    // An entity hit wins over a block hit for the position.
    if (ehr != null || hit.getType() != HitResult.Type.MISS) {
      setPos(ehr != null ? ehr.getLocation() : limit);
      explode((ServerLevel) level(), ehr == null ? null : ehr.getEntity());
      return;
    }
    setPos(to);
    // A grenade that hits nothing is removed after 600 ticks.
    if (tickCount > 600) {
      discard();
    }
  }

  /**
   * Layers custom damage on top of a power-1.3 vanilla explosion. Config.BLOCK_DAMAGE chooses
   * whether that explosion breaks blocks.
   */
  private void explode(ServerLevel level, @Nullable Entity direct) {
    Vec3 at = position();
    Entity owner = getOwner();
    level.explode(this, at.x, at.y, at.z, 1.3F,
        Config.BLOCK_DAMAGE.get()
            ? Level.ExplosionInteraction.TNT
            : Level.ExplosionInteraction.NONE);
    if (direct != null) {
      // Resetting invulnerableTime stops the explosion's own hit from cooling down the flat 14
      // damage.
      direct.invulnerableTime = 0;
      direct.hurt(damageSources().explosion(this, owner), 14.0F);
    }
    for (LivingEntity e : level.getEntitiesOfClass(
        LivingEntity.class, getBoundingBox().inflate(5.0))) {
      double d = e.position().distanceTo(at);
      // Keeps only entities within a 5-block sphere. The direct target is skipped so it is not hit
      // twice.
      if (d > 5.0 || e == direct) {
        continue;
      }
      // Rays from the blast to each entity's eye. Any collider block in between cancels that
      // entity's splash damage.
      if (level.clip(new ClipContext(at, e.getEyePosition(),
          ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
          .getType() != HitResult.Type.MISS) {
        continue; // wall-shadowed
      }
      e.invulnerableTime = 0;
      // Falls off linearly to zero at 5 blocks. For example, d = 2.5 gives 12 × 0.5 = 6.
      e.hurt(damageSources().explosion(this, owner), (float) (12.0 * (1.0 - d / 5.0)));
    }
    Warheads.fx(level, at, 0, 1.5F);
    AdvancedWar.LOGGER.info("[vog] goes off at {}", at);
    discard();
  }

  @Override
  public boolean shouldRenderAtSqrDistance(double distSqr) {
    // Renders out to 128 blocks.
    return distSqr < 128.0 * 128.0;
  }
}
