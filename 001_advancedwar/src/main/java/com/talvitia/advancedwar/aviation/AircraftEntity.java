package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.defense.drone.DroneTracker;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.ExplosionManager;
import com.talvitia.advancedwar.world.Warheads;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A {@code Su-34} bomber. It either starts from an airfield stand and flies a full sortie,
 * or enters as an enemy jet already on its ingress run.
 *
 * <p><b>Lifecycle.</b> {@code roll → climb → ingress → release → egress → approach → landed};
 * a shot-down jet goes to {@code crash} and falls until it hits something.</p>
 *
 * <p><b>Steering.</b> Heading changes at a bounded yaw and pitch rate, and speed moves toward
 * its commanded value by a bounded step each tick.</p>
 */
public class AircraftEntity extends Entity implements AirTarget {

    /** Flight phases. */
    public static final int ROLL = 0;
    public static final int CLIMB = 1;
    public static final int INGRESS = 2;
    public static final int RELEASE = 3;
    public static final int EGRESS = 4;
    public static final int APPROACH = 5;
    public static final int CRASH = 6;

    /** Cruise speed in blocks/tick. */
    public static final float CRUISE = 3.4f;
    /** Scale of the model. */
    public static final float SCALE = 0.55f;

    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_BOMBS = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_BOMB = SynchedEntityData.defineId(AircraftEntity.class, EntityDataSerializers.STRING);

    @Nullable
    private UUID side;
    /** Home airfield, {@code null} for the enemy jet. */
    @Nullable
    private BlockPos home;
    private Vec3 target = Vec3.ZERO;
    /** Horizontal direction to leave on. */
    private Vec3 egress = Vec3.ZERO;
    /** Current speed magnitude. */
    private float speed;
    /** Hull points. */
    private float health = 60f;
    private double cruiseY;
    private int age;
    /** Bombs dropped on the current run. */
    private int dropped;
    /** Enemy run: no airfield to land at, so it flies out and away. */
    private boolean enemy;
    /** Called with every bomb this jet releases. */
    @Nullable
    public Consumer<MissileEntity> onRelease;

    /** Smoothed presentation state for the client (server stays unaware of it). */
    public float bank;
    public float bankO;
    private float lastYaw;
    private boolean soundStarted;

    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level);
        // Collisions are handled by the ray clip in move(), not by vanilla physics.
        this.noPhysics = true;
    }

    public static AircraftEntity sortie(ServerLevel level, BlockPos stand, Direction runway,
                                        MissileType bomb, int bombs,
                                        Vec3 target, @Nullable UUID side) {
        AircraftEntity j = new AircraftEntity(AviationRegistry.SU34.get(), level);
        Vec3 out = Vec3.atLowerCornerOf(runway.getNormal());
        j.setPos(Vec3.atBottomCenterOf(stand).add(0, 0.2, 0));
        j.home = stand;
        j.side = side;
        j.target = target;
        j.setLoad(bomb, bombs);
        // Cruise 150 blocks above the higher of stand and target, kept below the build limit.
        j.cruiseY = Math.min(level.getMaxBuildHeight() - 24, Math.max(stand.getY(), target.y) + 150);
        // A small initial velocity gives the first tick a direction along the runway. 0.01² is
        // above the 1e-6 threshold that falls back to heading().
        j.setDeltaMovement(out.scale(0.01));
        j.orient(out);
        j.setPhase(ROLL);
        return j;
    }

    /** The enemy jet: starts at {@code entry} on its ingress run and is removed once far past the target. */
    public static AircraftEntity enemy(ServerLevel level, Vec3 entry, MissileType bomb, int bombs,
                                       Vec3 target, UUID side) {
        AircraftEntity j = new AircraftEntity(AviationRegistry.SU34.get(), level);
        // Flat entry heading: straight at the target.
        Vec3 down = new Vec3(target.x - entry.x, 0, target.z - entry.z).normalize();
        j.setPos(entry);
        j.side = side;
        j.target = target;
        j.enemy = true;
        // Egress goes back the way it came.
        j.egress = down.scale(-1);
        j.setLoad(bomb, bombs);
        // An enemy jet cruises at the height it entered at.
        j.cruiseY = entry.y;
        j.speed = CRUISE;
        j.setDeltaMovement(down.scale(CRUISE));
        j.orient(down);
        j.setPhase(INGRESS);
        return j;
    }

    private void setLoad(MissileType bomb, int bombs) {
        this.entityData.set(DATA_BOMB, bomb.id);
        this.entityData.set(DATA_BOMBS, bombs);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PHASE, (byte) ROLL);
        builder.define(DATA_BOMBS, 0);
        builder.define(DATA_BOMB, MissileTypes.FAB500.id);
    }

    public int phase() {
        return this.entityData.get(DATA_PHASE);
    }

    public int bombs() {
        return this.entityData.get(DATA_BOMBS);
    }

    public MissileType bombType() {
        MissileType t = MissileTypes.byIdOrNull(this.entityData.get(DATA_BOMB));
        // An unknown id is read as FAB500.
        return t == null ? MissileTypes.FAB500 : t;
    }

    private void setPhase(int p) {
        // Setting the same phase again neither resyncs nor logs.
        if (p == phase()) return;
        this.entityData.set(DATA_PHASE, (byte) p);
        if (!level().isClientSide) {
            // The array is indexed by the phase constants, so its order must follow ROLL..CRASH.
            String[] names = {"roll", "climb", "ingress", "release", "egress", "approach", "crash"};
            AdvancedWar.LOGGER.info("[su34] #{} -> {} at {}", getId(), names[p], blockPosition().toShortString());
        }
    }

    /**
     * Horizontal distance from the target at which bombs are released, derived from the
     * carried bomb's range and the current height above the target, never less than 60.
     */
    private double releaseRange() {
        MissileType bomb = bombType();
        double release = bomb.range * 0.9;
        // Height-based limit on the release distance.
        double dropped = 6.0 * (getY() - target.y) * 0.85;
        // Example: a bomb with range 500 allows 450, and 100 blocks above the target allows 6 ×
        // 100 × 0.85 = 510, so release happens at 450. At 10 blocks above the target the height
        // limit is 51, which the floor raises to 60. The floor also applies when the jet is below
        // the target.
        return Math.max(60, Math.min(release, dropped));
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide) {
            DroneTracker.track(this);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        age++;

        Vec3 pos = position();
        Vec3 v = getDeltaMovement();
        // A velocity too short to normalize falls back to the yaw and pitch.
        Vec3 dir = v.lengthSqr() < 1.0e-6 ? heading() : v.normalize();

        // Default command: cruise speed and turn rate. Phases set the heading.
        Vec3 want;
        float wantSpeed = CRUISE;
        float wantTurn = 2.4f;
        int ph = phase();

        switch (ph) {
            case ROLL -> {
                // Accelerate on the runway and lift off once there is speed for it.
                speed = Math.min(1.9f, speed + 0.09f);
                Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();
                if (speed >= 1.9f) {
                    setPhase(CLIMB);
                }
                move(level, pos, flat.scale(speed));
                return;
            }
            case CLIMB -> {
                // Climb at a fixed gradient while heading for the target.
                Vec3 flat = flatTo(pos, target);
                // A vertical component of 0.42 per unit of horizontal travel is a climb of about
                // 23°. The pitch reaches it at most 1.5° per tick.
                want = flat.add(0, 0.42, 0).normalize();
                wantTurn = 1.6f;
                if (pos.y >= cruiseY - 8) setPhase(INGRESS);
            }
            case INGRESS -> {
                Vec3 flat = flatTo(pos, target);
                // Hold cruise, but not at the cost of clipping terrain ahead.
                double up = climbTo(level, pos, flat, cruiseY);
                want = flat.add(0, up, 0).normalize();
                if (horiz(pos, target) <= releaseRange()) {
                    setPhase(RELEASE);
                    // With nextDrop at 0, the first RELEASE tick decrements it below zero, so the
                    // first bomb falls at once.
                    nextDrop = 0;
                }
            }
            case RELEASE -> {
                Vec3 flat = flatTo(pos, target);
                double up = climbTo(level, pos, flat, cruiseY);
                want = flat.add(0, up, 0).normalize();
                if (--nextDrop <= 0) {
                    if (bombs() > 0) drop(level, pos, v);
                    nextDrop = 12; // one salvo every six tenths of a second
                }
                if (bombs() <= 0) {
                    setPhase(EGRESS);
                    // Egress points from the target toward home, or toward the current position
                    // when there is no home.
                    if (egress == Vec3.ZERO) egress = flatTo(target, home == null ? pos : Vec3.atCenterOf(home));
                }
            }
            case EGRESS -> {
                if (!enemy && home != null) {
                    Vec3 stand = Vec3.atBottomCenterOf(home);
                    // Head back to the stand, 60 blocks below cruise.
                    Vec3 flat = flatTo(pos, stand);
                    double up = climbTo(level, pos, flat, cruiseY - 60);
                    want = flat.add(0, up, 0).normalize();
                    // Start the approach once within 220 blocks of the stand.
                    if (horiz(pos, stand) < 220) {
                        setPhase(APPROACH);
                    }
                } else {
                    // With no field to return to, the jet holds cruise along egress and is removed
                    // once 1500 blocks past the target horizontally.
                    want = egress.add(0, climbTo(level, pos, egress, cruiseY), 0).normalize();
                    if (horiz(pos, target) > 1500) {
                        // Out of range. Despawn.
                        AdvancedWar.LOGGER.info("[su34] #{} leaves at {}", getId(), blockPosition().toShortString());
                        discard();
                        return;
                    }
                }
            }
            case APPROACH -> {
                // Aim just above the stand.
                Vec3 aim = Vec3.atBottomCenterOf(home).add(0, 0.3, 0);
                Vec3 to = aim.subtract(pos);
                double d = to.length();
                if (d < 3.5) {
                    land(level);
                    return;
                }
                want = to.normalize();
                // Slow down as the stand gets closer.
                wantSpeed = (float) Mth.clamp(d / 45.0, 0.9, CRUISE);
                wantTurn = 3.5f;
            }
            default -> {
                // Falling wreckage: just let gravity and drag have it.
                v = v.scale(0.985).add(0, -0.09, 0);
                if (age % 2 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 2, 0.3, 0.3, 0.3, 0.02);
                move(level, pos, v);
                return;
            }
        }

        // Glide the speed toward its target: an airframe does not stop in a tick.
        speed += Mth.clamp(wantSpeed - speed, -0.06f, 0.06f);

        // Turn: bounded rate toward the commanded heading.
        Vec3 nd = turnYawPitch(dir, want, wantTurn, ph == APPROACH ? 3.0 : 1.5);
        move(level, pos, nd.scale(speed));
    }

    private void move(ServerLevel level, Vec3 pos, Vec3 v) {
        Vec3 next = pos.add(v);
        // In an unloaded chunk the position is not advanced; only the velocity is stored, so the
        // jet waits at the border until the chunk loads.
        if (level.isLoaded(BlockPos.containing(next))) {
            var hit = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
            // A hit counts as a crash unless the jet is rolling and both the hit point and the
            // next position are no higher than 0.05 above the current height. This lets the wheels
            // scrape the runway during the take-off roll without destroying the jet.
            if (hit.getType() != HitResult.Type.MISS && !(phase() == ROLL && hit.getLocation().y <= pos.y + 0.05 && next.y <= pos.y + 0.05)) {
                crashAt(level, hit.getLocation());
                return;
            }
            setPos(next);
            setDeltaMovement(v);
            orient(v);
        } else {
            setDeltaMovement(v);
        }
    }

    /**
     * This value is not saved, so after a reload it is 0 and a jet in RELEASE drops on its next
     * tick.
     */
    private int nextDrop;

    private void drop(ServerLevel level, Vec3 pos, Vec3 v) {
        MissileType bomb = bombType();
        int carrying = bombs();
        // Successive bombs are aimed 4 blocks apart along the track toward the target.
        Vec3 into = flatTo(pos, target);
        // Aim points step 4 blocks along the inbound track. With dropped at 0, 1 and 2 the offsets
        // are -4, 0 and +4, so the first bomb lands short of the target and the third lands past
        // it.
        Vec3 aim = target.add(into.scale((dropped - 1) * 4.0));

        // The owner resolves only while that player is online; otherwise the bomb has no owner
        // entity.
        Entity owner = side == null ? null : level.getServer().getPlayerList().getPlayer(side);
        MissileEntity bomb_ = MissileEntity.launchGlide(level, bomb,
                pos.add(0, -1.4, 0), // just below the belly
                v.scale(0.95).add(0, -0.1, 0), // trailing the jet, starting downward
                aim, owner);
        bomb_.setSide(side);
        level.addFreshEntity(bomb_);
        if (onRelease != null) onRelease.accept(bomb_);

        // The count drops after the bomb is spawned, so the RELEASE branch sees zero on the same
        // tick and switches to EGRESS.
        this.entityData.set(DATA_BOMBS, carrying - 1);
        dropped++;
        AdvancedWar.LOGGER.info("[su34] #{} drops {} {} at {} for {}", getId(), bomb.id, dropped,
                blockPosition().toShortString(), BlockPos.containing(aim).toShortString());

        // Award the owner on the first bomb of the run.
        if (dropped == 1) {
            UUID who = side;
            if (who != null) Awards.grant(level, who, "air_strike");
        }
    }

    /** Hand the machine and its remaining bombs back to the field. */
    private void land(ServerLevel level) {
        AdvancedWar.LOGGER.info("[su34] #{} lands at {}", getId(), home == null ? "-" : home.toShortString());
        if (home != null && level.getBlockEntity(home) instanceof AirfieldBlockEntity af) {
            af.aircraftBack(bombs());
        }
        discard();
    }

    /**
     * The jet has hit something. Its own airfield is told the aircraft is lost, and any
     * bombs still aboard make a crater.
     */
    private void crashAt(ServerLevel level, Vec3 at) {
        AdvancedWar.LOGGER.info("[su34] #{} crashes at {} with {} bombs aboard", getId(), BlockPos.containing(at).toShortString(), bombs());
        // Enemy jets have no field, so only a home-based jet reports the loss.
        if (!enemy && home != null && level.getBlockEntity(home) instanceof AirfieldBlockEntity af) {
            af.aircraftLost();
        }
        // ExplosionInteraction.NONE leaves blocks alone. Terrain damage comes only from the crater
        // when bombs remain.
        level.explode(this, at.x, at.y, at.z, 4f, true, Level.ExplosionInteraction.NONE);
        Warheads.airburstFx(level, at, 1.6f);
        // A loaded jet detonates.
        if (bombs() > 0) {
            // Example: four bombs of power 10 give 10 × 0.7 × 2 = 14. The multiplier stops at two
            // bombs.
            ExplosionManager.crater(level, at,
                    bombType().power * 0.7f * Math.min(2, bombs()), false);
        }
        discard();
    }

    /** Take a fatal hit: the jet switches to the crash phase and falls until it hits something. */
    private void shotDown() {
        // A jet still on its take-off roll cannot be shot down. The CRASH check keeps
        // RaidHooks.downed to one call per jet.
        if (phase() == CRASH || phase() == ROLL) return;
        RaidHooks.downed(this);
        setPhase(CRASH);
        if (level() instanceof ServerLevel sl) {
            Warheads.airburstFx(sl, position(), 1.0f);
        }
    }

    // --- shared targeting ----------------------------------------------

    /** Unit vector along the current heading, derived from yaw and pitch. */
    private Vec3 heading() {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Point the entity along {@code d}, setting yaw and pitch to match. */
    private void orient(Vec3 d) {
        // A near-zero vector leaves the previous orientation unchanged.
        if (d.lengthSqr() < 1.0e-8) return;
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // atan2(x, z) matches the sin(yaw)/cos(yaw) convention used in heading() and turnYawPitch,
        // so orient and heading round-trip.
        setYRot((float) Math.toDegrees(Math.atan2(d.x, d.z)));
        setXRot((float) Math.toDegrees(Math.atan2(d.y, horiz)));
    }

    private static Vec3 flatTo(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // When the two points share x and z, this falls back to +Z instead of normalizing a zero
        // vector.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    private static double horiz(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /**
     * Turn yaw/pitch toward {@code to} at bounded rates and return the new unit heading.
     */
    private static Vec3 turnYawPitch(Vec3 from, Vec3 to, double maxYawDeg, double maxPitchDeg) {
        double cy = Math.atan2(from.x, from.z);
        double wy = Math.atan2(to.x, to.z);
        double cp = Math.atan2(from.y, Math.sqrt(from.x * from.x + from.z * from.z));
        double wp = Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z));
        // Wrapping to -180..180 makes the turn go the short way round.
        double dy = Mth.wrapDegrees(Math.toDegrees(wy - cy));
        double ny = cy + Math.toRadians(Mth.clamp(dy, -maxYawDeg, maxYawDeg));
        // Pitch is not wrapped because atan2 against the horizontal length already keeps it within
        // -90..90.
        double np = cp + Mth.clamp(wp - cp, -Math.toRadians(maxPitchDeg), Math.toRadians(maxPitchDeg));
        return new Vec3(Math.sin(ny) * Math.cos(np), Math.sin(np), Math.cos(ny) * Math.cos(np));
    }

    /**
     * Vertical component that steers toward {@code height}, but at least 45 blocks above the
     * terrain sampled at 0, 30, 60 and 100 blocks ahead in loaded chunks, and below the build limit.
     */
    private double climbTo(ServerLevel level, Vec3 pos, Vec3 flat, double height) {
        double ground = Double.NEGATIVE_INFINITY;
        for (int off : new int[]{0, 30, 60, 100}) {
            int bx = Mth.floor(pos.x + flat.x * off);
            int bz = Mth.floor(pos.z + flat.z * off);
            // Only loaded chunks are sampled. If none are loaded, ground stays at negative
            // infinity and the requested height alone decides.
            if (level.hasChunk(bx >> 4, bz >> 4)) ground = Math.max(ground, level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) + 45);
        }
        double want = Math.min(level.getMaxBuildHeight() - 12, Math.max(height, ground));
        double dy = want - pos.y;
        // The proportional gain is 0.03 per block of error. Being 100 blocks low gives 3, which is
        // clamped to 0.45. Because this is added to a unit horizontal vector, the steepest climb
        // is about 24° and the steepest dive about 17°.
        return Mth.clamp(dy * 0.03, -0.3, 0.45);
    }

    // --- combat seam ----------------------------------------------------

    @Override
    @Nullable
    public UUID getSide() {
        return side;
    }

    @Override
    public float getEvasion() {
        return 0.35f;
    }

    @Override
    public AirDefense.TargetClass getTargetClass() {
        return AirDefense.TargetClass.CRUISE;
    }

    @Override
    @Nullable
    public Vec3 getPredictedImpact() {
        return null; // a bomber is not a ballistic object
    }

    @Override
    public boolean isValidAirTarget() {
        // The first ten ticks after spawn or load do not count as a valid air target.
        return isAlive() && phase() != CRASH && phase() != ROLL && age > 10;
    }

    @Override
    public void destroyByInterceptor(ServerLevel level) {
        AdvancedWar.LOGGER.info("[su34] #{} hit by an interceptor at {}", getId(), blockPosition().toShortString());
        shotDown();
    }

    // --- combat seam: health ---------------------------------------------

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        // A falling wreck takes no further damage and reports the hit as not taken.
        if (phase() == CRASH) return false;
        health -= amount;
        if (health <= 0) {
            AdvancedWar.LOGGER.info("[su34] #{} shot down at {} by {}", getId(), blockPosition().toShortString(), source.getMsgId());
            shotDown();
        }
        return true;
    }

    // --- client presentation ---------------------------------------------

    private void clientTick() {
        bankO = bank;
        // Bank into the turn: the change of yaw since last tick tells us which way it pulled.
        float dyaw = Mth.wrapDegrees(getYRot() - lastYaw);
        lastYaw = getYRot();
        // Example: a turn of 2.4° per tick asks for 33.6° of bank. A wreck keeps asking for 8°
        // more than its current bank, so it rolls continuously.
        float wantBank = phase() == CRASH ? bank + 8 : Mth.clamp(dyaw * 14.0f, -60, 60);
        bank += (wantBank - bank) * 0.15f;

        if (!soundStarted) {
            soundStarted = true;
            // Start the engine sound once.
            AviationClientHooks.engine(this);
        }

        // Smoke and flame when crashing; exhaust flames from both nozzles on roll and climb.
        Vec3 look = heading();
        if (phase() == CRASH) {
            level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 0, 0.05, 0);
            level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0, 0.02, 0);
        } else if (phase() == ROLL || phase() == CLIMB) {
            // The nozzles sit 12.5 × 0.55 = 6.875 blocks behind the origin and 0.75 to either
            // side.
            Vec3 tail = position().subtract(look.scale(12.5 * SCALE)).add(0, 0.6, 0);
            for (double side : new double[]{-1, 1}) {
                Vec3 nozzle = tail.add(new Vec3(look.z, 0, -look.x).normalize().scale(side * 0.75));
                level().addParticle(ParticleTypes.FLAME, nozzle.x, nozzle.y, nozzle.z, -look.x * 0.3, -look.y * 0.3, -look.z * 0.3);
            }
        }
    }

    /** Rendered up to 768 blocks away. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        return distSq < 768.0 * 768.0;
    }

    // --- persistence ----------------------------------------------------

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Server updates are applied at once, with no interpolation steps.
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_PHASE, tag.getByte("Phase"));
        entityData.set(DATA_BOMBS, tag.getInt("Bombs"));
        // Without a stored Bomb, the FAB500 default from defineSynchedData stays.
        if (tag.contains("Bomb")) entityData.set(DATA_BOMB, tag.getString("Bomb"));
        side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
        home = NbtUtils.readBlockPos(tag, "Home").orElse(null);
        target = new Vec3(tag.getDouble("TX"), tag.getDouble("TY"), tag.getDouble("TZ"));
        // Egress is stored as a flat direction, so y is always restored as 0.
        egress = new Vec3(tag.getDouble("EX"), 0, tag.getDouble("EZ"));
        speed = tag.getFloat("Speed");
        // Saves without Health restore the full 60 points.
        health = tag.contains("Health") ? tag.getFloat("Health") : 60f;
        cruiseY = tag.getDouble("CruiseY");
        dropped = tag.getInt("Dropped");
        enemy = tag.getBoolean("Enemy");
        age = tag.getInt("Age");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putByte("Phase", (byte) phase());
        tag.putInt("Bombs", bombs());
        tag.putString("Bomb", bombType().id);
        if (side != null) tag.putUUID("Side", side);
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
        tag.putDouble("TX", target.x);
        tag.putDouble("TY", target.y);
        tag.putDouble("TZ", target.z);
        tag.putDouble("EX", egress.x);
        tag.putDouble("EZ", egress.z);
        tag.putFloat("Speed", speed);
        tag.putFloat("Health", health);
        tag.putDouble("CruiseY", cruiseY);
        tag.putInt("Dropped", dropped);
        tag.putBoolean("Enemy", enemy);
        tag.putInt("Age", age);
    }
}
