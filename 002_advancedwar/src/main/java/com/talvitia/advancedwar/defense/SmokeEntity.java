package com.talvitia.advancedwar.defense;

import com.talvitia.advancedwar.defense.registry.DRegistry;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 연막 — 연막탄이 터지면 생기는 구체형 연막.<br>
 * {@link #covers}/{@link #blocks}로 연막 안의 점이나 연막을 지나는 시선을 판정한다:
 * 반경은 {@code GROW}틱 동안 팽창, 유지 후 마지막 {@code FADE}틱에 소산, {@code LIFE}틱 뒤 소멸.
 */
public class SmokeEntity extends Entity {

    /**
     * Full radius in blocks. A cloud starts at 1.5 and grows to this over GROW ticks.
     */
    public static final float RADIUS = 7.0F;
    /** 총 수명(틱). */
    public static final int LIFE = 900;
    public static final int GROW = 60;
    /** 소멸 페이드 구간 (LIFE 직전). */
    public static final int FADE = 120;

    /**
     * Long.MIN_VALUE means the birth time has not been stamped yet. age() reports 0 until the
     * server sets it and syncs it.
     */
    private static final EntityDataAccessor<Long> DATA_BORN =
        SynchedEntityData.defineId(SmokeEntity.class, EntityDataSerializers.LONG);

    /** level→살아있는 연막(레벨은 약한참조). */
    private static final Map<Level, Set<SmokeEntity>> LIVE = new WeakHashMap<>();

    public SmokeEntity(EntityType<? extends SmokeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** 연막 엔티티 생성 — 호출자가 {@code addFreshEntity}로 소환. */
    public static SmokeEntity at(Level level, Vec3 pos) {
        SmokeEntity s = new SmokeEntity(DRegistry.SMOKE.get(), level);
        s.setPos(pos);
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(DATA_BORN, Long.MIN_VALUE); }

    /** 생성 후 틱 = gameTime - born (동기화값). */
    public float age(float partial) {
        long born = this.entityData.get(DATA_BORN);
        // Clamped at 0 so a client whose game time lags the synced birth time never gets a
        // negative age.
        return born == Long.MIN_VALUE ? 0F : Math.max(0F, level().getGameTime() - born + partial);
    }

    /** 현재 반경 — 팽창 → 유지 → 소산. */
    public float radius(float partial) {
        float a = age(partial);
        // Linear growth from 1.5. At age 30: 1.5 + 5.5 * 0.5 = 4.25.
        if (a < GROW) return 1.5F + (RADIUS - 1.5F) * (a / GROW);
        // Fade starts after tick 780 (LIFE - FADE) and reaches 0 at tick 900. At age 840: 7 *
        // 60/120 = 3.5. GROW must stay below LIFE - FADE, or the growth and fade ranges overlap.
        if (a > LIFE - FADE) return RADIUS * Math.max(0F, (LIFE - a) / FADE);
        return RADIUS;
    }

    public float radius() { return radius(0F); }

    /** 0..1 불투명도(소멸 페이드). */
    public float opacity(float partial) {
        float a = age(partial);
        // Same ramp as the radius fade, clamped to 0..1. Before tick 780 the cloud is fully
        // opaque.
        if (a > LIFE - FADE) return Mth.clamp((LIFE - a) / FADE, 0F, 1F);
        return 1F;
    }

    /** 연막 중심(지면에서 살짝 떠 — 몸통 가림이 자연스럽게). */
    public Vec3 centre() { return position().add(0, radius() * 0.45, 0); }

    /**
     * The age check also drops clouds past LIFE that the server has not discarded yet, including
     * the client copies.
     */
    private boolean expired() { return isRemoved() || age(0F) > LIFE; }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // 스폰(추가) 시점 = 출생시각.
        if (!level().isClientSide && this.entityData.get(DATA_BORN) == Long.MIN_VALUE) {
            this.entityData.set(DATA_BORN, level().getGameTime());
        }
        // Client and server levels each register their own clouds. The set holds its clouds
        // weakly, so a dropped level and its clouds can still be collected.
        synchronized (LIVE) {
            LIVE.computeIfAbsent(level(), l -> Collections.newSetFromMap(new WeakHashMap<>())).add(this);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // An emptied set stays in the map until its level is garbage-collected.
        synchronized (LIVE) {
            Set<SmokeEntity> s = LIVE.get(level());
            if (s != null) s.remove(this);
        }
    }

    // ── 정적 차단 판정 ──────────────────────────────────────────────

    private static SmokeEntity[] in(Level level) {
        SmokeEntity[] clouds;
        synchronized (LIVE) { // 스냅샷으로 읽어 ConcurrentModification·교차 경쟁 차단
            Set<SmokeEntity> s = LIVE.get(level);
            // Returns the shared empty array, so callers never see null.
            if (s == null || s.isEmpty()) return NONE;
            clouds = s.toArray(NONE);
        }
        return clouds;
    }

    private static final SmokeEntity[] NONE = new SmokeEntity[0];

    /** 점 p가 연막 구체 안에 있는가. */
    public static boolean covers(Level level, Vec3 p) {
        for (SmokeEntity s : in(level)) {
            if (s.expired()) continue;
            float r = s.radius();
            // Uses the strict <, so a point exactly on the surface is not covered.
            if (s.centre().distanceToSqr(p) < r * r) return true;
        }
        return false;
    }

    /** 선분 a→b 가 연막 구체를 통과하는가(선분-구체 최근접거리² < 반경²). 조준/직선시선 차단용. */
    public static boolean blocks(Level level, Vec3 a, Vec3 b) {
        SmokeEntity[] clouds = in(level);
        if (clouds.length == 0) return false;
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        for (SmokeEntity s : clouds) {
            if (s.expired()) continue;
            Vec3 c = s.centre();
            // t is the closest point's position along a→b, clamped to the segment. A near-zero
            // segment is treated as the point a. Example: a=(0,0,0), b=(10,0,0), centre (5,3,0)
            // gives t=0.5 and distance² 9 < 49, so the line is blocked.
            double t = len2 < 1.0e-6 ? 0.0 : Mth.clamp(c.subtract(a).dot(ab) / len2, 0.0, 1.0);
            float r = s.radius();
            if (a.add(ab.scale(t)).distanceToSqr(c) < r * r) return true;
        }
        return false;
    }

    // ── 직렬화·상태 ────────────────────────────────────────────────

    @Override
    public boolean isPickable() { return false; }

    /**
     * Render cutoff is 400 blocks.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double d) { return d < 400.0 * 400.0; }

    /**
     * If the tag has no Born, the sentinel stays and onAddedToLevel stamps the current time.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Born")) this.entityData.set(DATA_BORN, tag.getLong("Born")); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putLong("Born", this.entityData.get(DATA_BORN)); }

    @Override
    public void tick() {
        super.tick();
        // Particles are client-only. Removal happens only on the server and reaches clients as a
        // normal discard.
        if (level().isClientSide) { billow(); return; }
        // 서버: 수명이 끝나면 소멸.
        if (age(0F) > LIFE) discard();
    }

    /** 반경 내에 연기 파티클을 피워올린다(클라이언트). */
    private void billow() {
        float r = radius(0F);
        // Skips particles once the fade has shrunk the cloud below half a block.
        if (r < 0.5F) return;
        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = Math.sqrt(random.nextDouble()) * r; // 원판에 고르게(중심 쏠림 완화)
            level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                getX() + Math.cos(a) * d,
                getY() + random.nextDouble() * r * 0.4,
                getZ() + Math.sin(a) * d,
                (random.nextDouble() - 0.5) * 0.02,
                0.004, // 서서히 상승
                (random.nextDouble() - 0.5) * 0.02);
        }
        // Every other tick, and only during growth.
        if (age(0F) < GROW && tickCount % 2 == 0) // 터짐 직후 짙은 연기
            level().addParticle(ParticleTypes.CLOUD,
                getX(), getY() + 0.2, getZ(),
                0.0, 0.08, 0.0);
    }
}
