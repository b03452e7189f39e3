/*
 * Implements a suicide surface drone that is either remote-piloted by a player or steered by AI
 * toward a target, and that rides the water surface until it explodes. launch records the pilot in
 * a static map keyed by player UUID, so a player has at most one piloted drone there, and any
 * previous drone is released. While piloted, the server tick only checks the link (pilot presence,
 * dimension, range, jamming) and meters fuel, and position arrives through applyControl. Once
 * unpiloted, tick turns toward the AI target or coasts and then decays, snapping height to
 * surface() and detonating on rams or on hitting land at speed. letGo clears both the map entry
 * and the synced pilot id, and detonate and destroyed call it before discarding.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.AdvancedWar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p><b>海上無人艇</b>：由玩家遙控或由 AI 導向目標的自殺式水面無人艇，
 * 撞上船艦、小艇、載具或生物即引爆。</p>
 */
public class SeaDroneEntity extends Entity {

    /**
     * Measured in ticks: burn() removes one unit per server tick in which it runs.
     */
    public static final int FUEL = 9600;                // 約 480 秒的航程
    /**
     * Pilot distance above this in tick() drops the link.
     */
    public static final int RANGE = 1500;               // 遙控最大距離（格）
    public static final float MAX_SPEED = 1.3f;
    /**
     * Explosion power passed to Warheads.conventional in detonate().
     */
    public static final float WARHEAD = 6.5f;           // 引爆威力
    /**
     * Bit flags read by applyControl; detonate is tested first, so a packet carrying both flags
     * detonates rather than exits.
     */
    public static final int FLAG_DETONATE = 1;
    public static final int FLAG_EXIT = 2;

    /**
     * Network entity id of the pilot, -1 when unpiloted; it is synced to clients because the UUID
     * field is not.
     */
    private static final EntityDataAccessor<Integer> DATA_PILOT =
            SynchedEntityData.defineId(SeaDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FUEL =
            SynchedEntityData.defineId(SeaDroneEntity.class, EntityDataSerializers.INT);
    /**
     * Last radio jamming strength, rewritten only when the new value differs by more than 0.02.
     */
    private static final EntityDataAccessor<Float> DATA_JAM =
            SynchedEntityData.defineId(SeaDroneEntity.class, EntityDataSerializers.FLOAT);

    /** 每位操作者目前遙控中的無人艇。 */
    private static final Map<UUID, SeaDroneEntity> ACTIVE = new HashMap<>();

    /** 操作者——null 就是無人遙控。 */
    @Nullable
    private UUID pilot;

    /** 陣營：計算干擾強度時使用。 */
    @Nullable
    private UUID side;

    /**
     * Set to the launching player's position and persisted as HX/HY/HZ; AI drones keep Vec3.ZERO
     * unless loaded from a tag.
     */
    private Vec3 home = Vec3.ZERO;
    /**
     * Reduced by hurt(); at or below zero the drone is destroyed. Defaults to 14 again when a
     * loaded tag lacks Health.
     */
    private float health = 14f;

    /** AI 模式的目標點。 */
    @Nullable
    private Vec3 aiTarget;

    /** AI 鎖定的目標實體——存活時追它，而不是起始目標點。 */
    @Nullable
    private UUID aiVictim;

    /**
     * While positive and there is no AI target, the unpiloted tick keeps the current velocity and
     * counts down; after that velocity is scaled by 0.93 each tick.
     */
    private int runOn;       // 斷線後沿原航向繼續滑行的 tick 數
    private int age;
    /**
     * Computed each client tick from the position delta since the previous tick.
     */
    public float speed;      // 客戶端量得的水平速度

    public SeaDroneEntity(EntityType<? extends SeaDroneEntity> t, Level l) {
        super(t, l);
        this.noPhysics = true; // 不做方塊碰撞，高度由 surface() 決定
    }

    /** 由玩家放下並開始遙控。 */
    public static SeaDroneEntity launch(ServerLevel level, ServerPlayer p, Vec3 at) {
        // Side and pilot are both the launcher's UUID, so jamming is evaluated against that
        // player's side.
        SeaDroneEntity d = new SeaDroneEntity(NavalRegistry.SEA_DRONE.get(), level);
        d.setPos(at);
        d.setYRot(p.getYRot());
        d.home = p.position();
        d.side = p.getUUID();
        d.pilot = p.getUUID();
        d.entityData.set(DATA_PILOT, p.getId());
        // put returns the drone this player was already flying; releasing it after the put is safe
        // because letGo removes by key and value.
        SeaDroneEntity old = ACTIVE.put(p.getUUID(), d);
        if (old != null && old != d) old.letGo();
        AdvancedWar.LOGGER.info("[seadrone] launched by {} at {}", p.getGameProfile().getName(),
                d.blockPosition().toShortString());
        return d;
    }

    /** 生成一艘由 AI 導向目標的敵方無人艇。 */
    public static SeaDroneEntity enemy(ServerLevel level, Vec3 at, Vec3 target,
            @Nullable Entity victim, UUID side) {
        // No pilot and no ACTIVE entry, so the tick uses the AI branch; the drone is returned
        // without being added to the level.
        SeaDroneEntity d = new SeaDroneEntity(NavalRegistry.SEA_DRONE.get(), level);
        d.setPos(at);
        d.side = side;
        d.aiTarget = target;
        d.aiVictim = victim == null ? null : victim.getUUID();
        Vec3 dir = new Vec3(target.x - at.x, 0, target.z - at.z);
        // Yaw follows the convention that 0 faces +Z: a target due east (dx=1, dz=0) gives
        // atan2(-1, 0) = -90 degrees.
        d.setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        return d;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_PILOT, -1);
        b.define(DATA_FUEL, FUEL);
        b.define(DATA_JAM, 0f);
    }

    // ===================================================================
    // 查詢
    // ===================================================================

    public int pilotId() { return entityData.get(DATA_PILOT); }
    public int fuel() { return entityData.get(DATA_FUEL); }
    public float jam() { return entityData.get(DATA_JAM); }
    public Vec3 home() { return home; }
    @Nullable
    public UUID side() { return side; }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Tracking is registered only on the logical server.
        if (!this.level().isClientSide) com.talvitia.advancedwar.defense.drone.DroneTracker.track(this);
    }

    // ===================================================================
    @Override
    public void tick() {
        super.tick();
        age++;
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();

        float oldJam = jam();
        float radio = com.talvitia.advancedwar.ad.Jamming.strength(level, position(), side,
                com.talvitia.advancedwar.ad.Jamming.Band.RADIO);
        // The 0.02 threshold keeps tiny fluctuations from resyncing DATA_JAM every tick.
        if (Math.abs(radio - oldJam) > 0.02f) entityData.set(DATA_JAM, radio);

        // 有人遙控
        if (pilot != null) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(pilot);
            // Any one of these drops the link: the pilot is not found online, is in another level,
            // is beyond RANGE, or radio jamming exceeds 0.6.
            if (p == null || p.level() != level || p.distanceTo(this) > RANGE
                    || radio > 0.6f) { // 操作者離線、跨維度、超出距離或干擾過強就斷線
                AdvancedWar.LOGGER.info("[seadrone] link lost at {}", blockPosition().toShortString());
                // Set before letGo, which does not touch runOn, so from the next tick the drone
                // coasts 40 ticks on its last velocity.
                runOn = 40;
                letGo();
            }
            // 移動中就耗油
            if (getDeltaMovement().horizontalDistance() > 0.02) burn();
            // movement arrives via applyControl
            return;
        }

        // 無人遙控：有目標與燃料時轉向追擊，否則先沿原航向滑行再減速。
        Vec3 v = getDeltaMovement();
        // An AI drone with no fuel left falls through to coasting or decay.
        if (aiTarget != null && fuel() > 0) {
            Vec3 aim = aiTarget;
            if (aiVictim != null && level.getEntity(aiVictim) instanceof Entity victim
                    && victim.isAlive()) {
                aim = victim.position();
            }
            Vec3 to = new Vec3(aim.x - getX(), 0, aim.z - getZ());
            // Proximity is horizontal only: within 3.5 blocks of the aim point or the live victim,
            // the drone detonates.
            if (to.length() < 3.5) {
                detonate(level);
                return;
            }
            float want = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
            // Turns at most 4 degrees per tick the short way: at yaw 170 with want -170 the
            // difference -340 wraps to 20, clamps to 4, giving 174.
            setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees(want - getYRot()), -4f, 4f));
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            // Speed grows by 0.05 per tick up to 1.1, so from rest full speed takes 22 ticks;
            // heading always follows the new yaw.
            v = fwd.scale(Math.min(1.1, v.horizontalDistance() + 0.05));
            burn();
        } else if (runOn > 0) {
            runOn--;
        } else {
            v = v.scale(0.93);
        }
        // 貼著前方的水面高度走——不會卡進海底，也不會開上陸地。
        Vec3 to = position().add(v.x, 0, v.z);
        // The surface is sampled at the destination column, not the current one.
        double surface = surface(level, to);
        if (Double.isNaN(surface)) { // 前方不是水面：高速就引爆，否則停下
            // Running onto land or an unloaded chunk above 0.5 blocks/tick detonates; slower
            // drones stop in place at their current height.
            if (v.horizontalDistance() > 0.5) {
                detonate(level);
                return;
            }
            v = Vec3.ZERO;
            to = position();
            surface = getY();
        }
        // Ram detection runs only above 0.4 blocks/tick, so a slow drone nudging a boat does not
        // explode.
        Entity ram = v.horizontalDistance() > 0.4 ? rams(level, to) : null;
        if (ram != null) {
            detonate(level);
            return;
        }
        // Vertical velocity is always zeroed, and height is set directly from the surface value.
        setDeltaMovement(new Vec3(v.x, 0, v.z));
        setPos(to.x, surface, to.z);
    }

    /**
     * Fuel is clamped at zero, and a piloted drone that empties its tank is released.
     */
    private void burn() {
        int f = fuel() - 1;
        entityData.set(DATA_FUEL, Math.max(0, f));
        if (f <= 0 && pilot != null) letGo(); // 沒油就解除遙控
    }

    /** (x,z) 處可浮上的水面高度；區塊未載入或不是水面則回傳 NaN。 */
    public static double surface(Level level, Vec3 p) {
        // Floors the coordinates to a block column; x >> 4 and z >> 4 give its chunk coordinates.
        int x = net.minecraft.util.Mth.floor(p.x), z = net.minecraft.util.Mth.floor(p.z);
        if (!level.hasChunk(x >> 4, z >> 4)) return Double.NaN;
        // With MOTION_BLOCKING, which counts fluids, top is one above the highest such block; if
        // that block is water at y=62, top is 63 and the result 62.75.
        int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
        if (!level.getFluidState(new BlockPos(x, top - 1, z)).is(net.minecraft.tags.FluidTags.WATER)) return Double.NaN;
        return top - 0.25;
    }

    /** 移動到 to 時會撞上的船艦、小艇、載具或生物；其他無人艇不算。 */
    @Nullable
    public Entity rams(Level level, Vec3 to) {
        // The current box is shifted to the destination and grown 0.4 blocks on each side.
        AABB box = getBoundingBox().move(to.subtract(position())).inflate(0.4);
        for (Entity e : level.getEntities(this, box, en -> en.isAlive() && !en.isSpectator()
                && !(en instanceof SeaDroneEntity))) {
            // Returns the first qualifying entity in the order getEntities yields them.
            if (e instanceof ShipEntity || e instanceof net.minecraft.world.entity.vehicle.Boat
                    || e instanceof net.minecraft.world.entity.LivingEntity
                    || e instanceof com.talvitia.advancedwar.vehicle.VehicleEntity) {
                return e;
            }
        }
        return null;
    }

    // ===================================================================
    // 操作——來自操作者的控制
    // ===================================================================

    /** 只接受目前操作者的控制。 */
    public void applyControl(ServerPlayer from, Vec3 pos, float yaw, int flags) {
        // Packets from anyone but the current pilot are dropped, including after letGo.
        if (pilot == null || !pilot.equals(from.getUUID())) return;
        ServerLevel level = (ServerLevel) level();
        // only a sane position (close to the current one) is accepted
        if (pos.distanceTo(position()) < 3.5) {
            // Storing the displacement as velocity is what lets the server tick meter fuel for
            // piloted movement.
            setDeltaMovement(pos.subtract(position()));
            setPos(pos);
            setYRot(yaw);
            // burn is metered by server-side speed instead
        }
        if ((flags & FLAG_DETONATE) != 0) detonate(level);
        else if ((flags & FLAG_EXIT) != 0) letGo();
    }

    /** 解除遙控。 */
    public void letGo() {
        // The two-argument remove only unmaps this drone if it is still the pilot's entry, so
        // releasing an older drone during launch leaves the new one mapped.
        if (pilot != null) ACTIVE.remove(pilot, this);
        pilot = null;
        entityData.set(DATA_PILOT, -1);
    }

    /** 操作者受傷即斷線，無人艇沿原航向繼續滑行。 */
    public static void onPilotHurt(Player p) {
        // Only the drone in ACTIVE is affected; it coasts 30 ticks after release.
        SeaDroneEntity d = ACTIVE.get(p.getUUID());
        if (d != null) {
            d.runOn = 30;
            d.letGo();
        }
    }

    /** 引爆：近距離重創船艦，再以常規彈頭爆炸。 */
    public void detonate(ServerLevel level) {
        // Guards against running twice, for example if the later explosion reaches this entity
        // again.
        if (isRemoved()) return;
        Vec3 at = position().add(0, 0.4, 0);
        AdvancedWar.LOGGER.info("[seadrone] detonates at {}", blockPosition().toShortString());
        // Hook, release and discard happen before any damage is dealt, so the entity is already
        // removed while ships are hit and the warhead goes off.
        com.talvitia.advancedwar.api.RaidHooks.struck(this, at);
        letGo();
        discard();
        // 附近船艦依距離受傷
        for (Entity e : level.getEntities((Entity) null, new AABB(at, at).inflate(7.0), ShipEntity.class::isInstance)) {
            double dmg = 160 * (1.0 - e.position().distanceTo(at) / 9.0);
            if (dmg > 0) e.hurt(level.damageSources().explosion(this, null), (float) dmg);
        }
        com.talvitia.advancedwar.world.Warheads.conventional(level, this, null, at, WARHEAD);
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    /** 耐久耗盡即被摧毀。 */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Client calls, already removed drones and invulnerable sources do no damage and report
        // false.
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        health -= amount;
        // Destruction runs only when the level is a ServerLevel.
        if (health <= 0 && level() instanceof ServerLevel sl) destroyed(sl);
        return true;
    }

    /** 被摧毀：空炸特效加上不破壞方塊的小型爆炸。 */
    public void destroyed(ServerLevel level) {
        // Mirrors detonate's guard, release and discard order, but ends with
        // ExplosionInteraction.NONE power 2.5, which breaks no blocks.
        if (isRemoved()) return;
        AdvancedWar.LOGGER.info("[seadrone] destroyed at {}", blockPosition().toShortString());
        com.talvitia.advancedwar.api.RaidHooks.downed(this);
        letGo();
        discard();
        com.talvitia.advancedwar.world.Warheads.airburstFx(level, position(), 0.8f);
        level.explode(this, getX(), getY() + 0.5, getZ(), 2.5f, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
    }

    // ===================================================================
    // 客戶端
    // ===================================================================

    private boolean soundStarted;

    /**
     * The sound hook runs once per client entity, and steering input is sent only by the client
     * whose player is piloting.
     */
    private void clientTick() {
        if (!soundStarted) {
            soundStarted = true;
            com.talvitia.advancedwar.naval.NavalClientHooks.seaDrone(this);
        }
        if (com.talvitia.advancedwar.naval.NavalClientHooks.isLocalPilot(this)) {
            com.talvitia.advancedwar.naval.NavalClientHooks.steer(this);
        }
        // xo, yo and zo hold the previous tick position, so this is the distance moved in one
        // tick.
        Vec3 d = position().subtract(xo, yo, zo);
        double sp = d.horizontalDistance();
        speed = (float) sp;
        // Above 0.25 blocks/tick, splashes and a cloud are spawned 1.6 blocks behind the hull
        // along its yaw.
        if (sp > 0.25) {
            Vec3 back = Vec3.directionFromRotation(0, getYRot()).scale(-1.6);
            for (int i = 0; i < 2; i++) {
                level().addParticle(ParticleTypes.SPLASH,
                        getX() + back.x + random.nextGaussian() * 0.3, getY() + 0.2,
                        getZ() + back.z + random.nextGaussian() * 0.3, 0, 0.1, 0);
            }
            // faint mist behind the stern
            level().addParticle(ParticleTypes.CLOUD, getX() + back.x, getY() + 0.15, getZ() + back.z,
                    0, 0.01, 0);
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // the local pilot's hull is client-authoritative, so server corrections are ignored
        if (com.talvitia.advancedwar.naval.NavalClientHooks.isLocalPilot(this)) return;
        // Snaps straight to the server position; steps is not used.
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) { return d < 256.0 * 256.0; }

    // ===================================================================
    // 保存
    // ===================================================================

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Pilot is not saved, so a reloaded drone is always unpiloted; missing Fuel loads as a
        // full tank.
        side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
        home = new Vec3(tag.getDouble("HX"), tag.getDouble("HY"), tag.getDouble("HZ"));
        entityData.set(DATA_FUEL, tag.contains("Fuel") ? tag.getInt("Fuel") : FUEL);
        health = tag.contains("Health") ? tag.getFloat("Health") : 14f;
        // aiTarget is kept as it was when AX is absent.
        if (tag.contains("AX")) aiTarget = new Vec3(tag.getDouble("AX"), tag.getDouble("AY"), tag.getDouble("AZ"));
        aiVictim = tag.hasUUID("Victim") ? tag.getUUID("Victim") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only side, home, fuel, health and the AI target and victim are written.
        if (side != null) tag.putUUID("Side", side);
        tag.putDouble("HX", home.x);
        tag.putDouble("HY", home.y);
        tag.putDouble("HZ", home.z);
        tag.putInt("Fuel", fuel());
        tag.putFloat("Health", health);
        if (aiTarget != null) {
            tag.putDouble("AX", aiTarget.x);
            tag.putDouble("AY", aiTarget.y);
            tag.putDouble("AZ", aiTarget.z);
        }
        if (aiVictim != null) tag.putUUID("Victim", aiVictim);
    }
}
