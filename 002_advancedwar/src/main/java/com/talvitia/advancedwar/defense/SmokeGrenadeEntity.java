/*
 * A thrown projectile that, when it hits a block or entity on the server, spawns a smoke cloud at
 * the impact point, plays a hiss sound, logs the block position and removes itself. On the client
 * the hit only runs the base handling; the cloud exists only because the server adds it to the
 * level.
 */
package com.talvitia.advancedwar.defense;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.registry.DRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 투척 연막탄 — 명중 지점에 {@link SmokeEntity}를 소환하고 사라진다.
 */
public class SmokeGrenadeEntity extends ThrowableItemProjectile {

    /**
     * Type-and-level constructor, the form an entity type factory takes.
     */
    public SmokeGrenadeEntity(EntityType<? extends SmokeGrenadeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Throw constructor using the registered grenade type; the base class starts it at the
     * thrower, who becomes its owner.
     */
    public SmokeGrenadeEntity(Level level, LivingEntity thrower) {
        super(DRegistry.SMOKE_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item getDefaultItem() {
        return DRegistry.SMOKE_GRENADE_ITEM.get();
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Client copies stop here, so only the server spawns the one cloud per hit.
        if (!(level() instanceof ServerLevel level)) return;

        // Entity hits use the hit location as is; for a top-face block hit at y=64.0 the offset
        // below moves it to y=64.3.
        Vec3 at = hit.getLocation();
        // 블록에 맞으면 맞은 면 바깥쪽으로 살짝 띄워 생성.
        if (hit instanceof BlockHitResult bh)
            at = at.add(Vec3.atLowerCornerOf(bh.getDirection().getNormal()).scale(0.3));

        // SmokeEntity.at only builds the cloud; adding it here runs onAddedToLevel, which stamps
        // the birth time that starts its growth and lifetime.
        level.addFreshEntity(SmokeEntity.at(level, at));
        // 분사 소리
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
            SoundSource.NEUTRAL, 1.2F, 0.7F);
        AdvancedWar.LOGGER.info("[smoke] screen at {}", BlockPos.containing(at).toShortString());
        discard();
    }
}
