/*
 * Simulates a bomber as a server-driven entity that moves through a phase state machine: ground
 * roll, climb, ingress, bomb release, egress, landing approach and crash. On each server tick,
 * tickFlight picks a heading and a wanted height for the FixedWing model based on the phase. The
 * move method then advances the aircraft along the wing's velocity, clipping against blocks so
 * that a hit either touches down on the runway or crashes the aircraft. Phase, bomb count, bomb
 * type and attitude are synced to clients, where clientTick smooths the motion through FlightSync
 * and spawns particles. The sortie and enemy factories set up the launch or raid state, and the
 * fields needed to resume a flight are written to NBT.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.flight.FixedWing;
import com.talvitia.advancedwar.flight.FlightSync;
import com.talvitia.advancedwar.flight.HullPart;
import com.talvitia.advancedwar.flight.Lander;
import com.talvitia.advancedwar.flight.Runway;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Warheads;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A bomber: it rolls off its stand, climbs, flies in to the target, drops its bombs along its
 * track and flies home to land. Enemy raids enter from outside and leave the map instead of landing.
 */
public class AircraftEntity extends Entity implements AirTarget {
    // flight phases
    public static final int ROLL = 0;
    /**
     * Phase values are synced as a byte and index the name array in setPhase, so their order must
     * match that array.
     */
    public static final int CLIMB = 1;
    public static final int INGRESS = 2;
    public static final int RELEASE = 3;
    public static final int EGRESS = 4;
    public static final int APPROACH = 5;
    /**
     * No case in tickFlight names CRASH; it is handled by the default branch.
     */
    public static final int CRASH = 6;

    // cruise speed in blocks per tick
    public static final float CRUISE = 3.4F;
    /** Model scale. */
    public static final float SCALE = 0.55F;
    /**
     * The current flight phase, read through phase() on both sides.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(
            AircraftEntity.class, EntityDataSerializers.BYTE);
    /**
     * The number of bombs still aboard; drop lowers it by one per release.
     */
    private static final EntityDataAccessor<Integer> DATA_BOMBS = SynchedEntityData.defineId(
            AircraftEntity.class, EntityDataSerializers.INT);
    /**
     * The bomb type id; bombType resolves it and falls back to FAB500 when the id is unknown.
     */
    private static final EntityDataAccessor<String> DATA_BOMB = SynchedEntityData.defineId(
            AircraftEntity.class, EntityDataSerializers.STRING);
    /**
     * Yaw, pitch and bank packed as x, y and z, written by attitude and applied on the client in
     * clientTick.
     */
    private static final EntityDataAccessor<Vector3f> DATA_ATT = SynchedEntityData.defineId(
            AircraftEntity.class, EntityDataSerializers.VECTOR3);
    /** Runway length along {@link #runwayDir}. */
    private static final double RUNWAY_LENGTH = 26;
    /** Glide slope of the landing approach. */
    private static final double GLIDE_SLOPE = 5.0;

    /**
     * The owning player's UUID; drop uses it to find the online owner and grant the award, and
     * getSide reports it to air defence.
     */
    @Nullable
    private UUID side;
    /** where sorties launch from. */
    @Nullable
    private BlockPos home;
    /** the point the bombs are aimed at. */
    private Vec3 target = Vec3.ZERO;
    /** the chosen zone when bombing an area, otherwise null. */
    @Nullable
    private TargetArea area;
    /** computed ONCE at the start of the pass so the drop points do not move. */
    @Nullable
    private List<Vec3> pattern;
    /** pass axis — where the stick points. */
    private Vec3 approach = Vec3.ZERO;
    /**
     * A snapshot of bombs() taken when release starts, so the pattern size and the drop spacing
     * stay fixed while bombs() counts down.
     */
    private int patternBombs;
    /** heading for the egress. */
    private Vec3 egress = Vec3.ZERO;
    /**
     * Overwritten in the constructor by the airframe's health and lowered by hurt.
     */
    private float health = 60f;

    /**
     * The flight model that supplies the heading, velocity, pitch, bank and speed used by every
     * phase.
     */
    private final FixedWing wing;
    /**
     * The compound-collider child parts, placed each tick after the parent moves.
     */
    private final HullPart[] hull;
    /**
     * The landing state machine used during APPROACH; its state is saved and loaded with the
     * entity.
     */
    private final Lander lander = new Lander();
    /** the runway's direction from the stand. */
    private Vec3 runwayDir = new Vec3(0, 0, 1);
    /** level it climbs to and holds on the way to target (blocks). */
    private double cruiseY;
    /**
     * Server ticks lived. Every 10 ticks it triggers keepLoaded, every 2 ticks it paces crash
     * smoke, and it must exceed 10 before the aircraft counts as a valid target.
     */
    private int age;
    /**
     * Ticks until the next bomb in RELEASE. It is not saved, so after a reload it starts at 0 and
     * a bomb falls on the next release tick.
     */
    private int nextDrop;
    /**
     * Bombs released so far; it indexes the drop pattern and offsets pinpoint aim points.
     */
    private int dropped;
    /** An enemy raid: after releasing it flies off the map instead of returning home. */
    private boolean enemy;
    /** Called for each bomb released. */
    @Nullable
    public Consumer<MissileEntity> onRelease;
    /**
     * Client-side roll. bankO holds the previous tick's value and is copied before bank is updated
     * in clientTick.
     */
    public float bank;
    public float bankO;
    /**
     * Smooths server position packets and the synced attitude on the client.
     */
    private final FlightSync sync = new FlightSync();
    /**
     * Ensures the engine client hook runs only once per entity.
     */
    private boolean soundStarted;

    /**
     * Disables vanilla physics, because move does its own block clipping. The constructor reserves
     * hull.length + 1 entity ids: with the counter at 100 and 3 parts, getAndAdd returns 100 and
     * the parent gets 101, leaving 102 to 104 for the parts.
     */
    public AircraftEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.health = Airframe.of(type).health;
        this.wing = new FixedWing(Airframe.of(type).flight());
        // Hull collider sizes for each airframe; this enum switch has no default, so a new
        // Airframe needs its own case here.
        this.hull = switch (Airframe.of(type)) {
            case SU34 -> HullPart.hull(this, 12.8f, 8.1f, 1.6f, 2.0f, -1.0f);
            case TU22M3 -> HullPart.hull(this, 17.9f, 12.0f, 2.0f, 2.4f, -1.5f);
            case B52 -> HullPart.hull(this, 17.5f, 20.3f, 2.0f, 2.6f, -0.5f);
        };
        // one entity id per compound-collider child, after the parent's
        this.setId(ENTITY_COUNTER.getAndAdd(hull.length + 1) + 1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
        return hull;
    }

    /**
     * Renumbers the hull parts whenever the parent id changes, so the parts keep following the
     * parent's id.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        HullPart.ids(hull, id);
    }

    public Airframe airframe() {
        return Airframe.of(getType());
    }

    /** a sortie of your own, launched from a stand. */
    public static AircraftEntity sortie(ServerLevel level, Airframe frame, BlockPos stand,
                                        net.minecraft.core.Direction runway, MissileType bomb,
                                        int bombs, Vec3 target, @Nullable TargetArea area,
                                        @Nullable UUID side) {
        // The returned aircraft is not added to the level here. It sits 0.2 above the stand's
        // bottom centre, faces down the runway and starts in ROLL.
        AircraftEntity a = new AircraftEntity(frame.entityType(), level);
        Vec3 dir = Vec3.atLowerCornerOf(runway.getNormal());
        a.setPos(Vec3.atBottomCenterOf(stand).add(0, 0.2, 0));
        a.home = stand;
        a.side = side;
        a.target = target;
        a.area = area;
        a.setLoad(bomb, bombs);
        // Cruise height is the higher of stand and target plus the airframe height, capped 24
        // below the build limit: with a stand at y 64, a target at 70 and height 80, that gives
        // 150.
        a.cruiseY = Math.min(level.getMaxBuildHeight() - 24,
                Math.max(stand.getY(), target.y) + frame.height);
        a.runwayDir = dir;
        a.wing.heading = com.talvitia.advancedwar.flight.FixedWing.headingOf(dir);
        a.attitude(true);
        a.setPhase(ROLL);
        return a;
    }

    /**
     * an enemy raid entering at the given position already at cruise, heading for the target;
     * afterwards it leaves the map instead of landing.
     */
    public static AircraftEntity enemy(ServerLevel level, Vec3 pos, MissileType bomb, int bombs,
                                       Vec3 target, UUID side) {
        // Uses the SU34 airframe with no target area.
        return enemy(level, Airframe.SU34, pos, bomb, bombs, target, null, side);
    }

    public static AircraftEntity enemy(ServerLevel level, Airframe frame, Vec3 pos,
                                       MissileType bomb, int bombs, Vec3 target,
                                       @Nullable TargetArea area, UUID side) {
        // An enemy raid has no home, so it never lands. It starts already in INGRESS at its spawn
        // height, moving at cruise speed straight at the target.
        AircraftEntity a = new AircraftEntity(frame.entityType(), level);
        Vec3 dir = new Vec3(target.x - pos.x, 0, target.z - pos.z).normalize();
        a.setPos(pos);
        a.side = side;
        a.target = target;
        a.area = area;
        a.enemy = true;
        // Carpet bombers keep flying through past the target, while other airframes turn back the
        // way they came.
        a.egress = frame.carpet ? dir : dir.scale(-1);
        a.setLoad(bomb, bombs);
        a.cruiseY = pos.y;
        a.wing.from(dir.scale(frame.cruise));
        a.setDeltaMovement(dir.scale(frame.cruise));
        a.attitude(false);
        a.setPhase(INGRESS);
        return a;
    }

    private void setLoad(MissileType bomb, int bombs) {
        this.entityData.set(DATA_BOMB, bomb.id);
        this.entityData.set(DATA_BOMBS, bombs);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_PHASE, (byte) ROLL);
        b.define(DATA_BOMBS, 0);
        b.define(DATA_BOMB, MissileTypes.FAB500.id);
        b.define(DATA_ATT, new Vector3f());
    }

    public int phase() {
        return this.entityData.get(DATA_PHASE);
    }

    public int bombs() {
        return this.entityData.get(DATA_BOMBS);
    }

    public MissileType bombType() {
        MissileType t = MissileTypes.byIdOrNull(this.entityData.get(DATA_BOMB));
        return t == null ? MissileTypes.FAB500 : t;
    }

    /**
     * Writes and logs only on an actual change; the log runs on the server only and names the
     * phase by indexing the array with its value.
     */
    private void setPhase(int p) {
        if (p != phase()) {
            this.entityData.set(DATA_PHASE, (byte) p);
            if (!this.level().isClientSide) {
                com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} -> {} at {}",
                        airframe().id, getId(),
                        (new String[]{"roll", "climb", "ingress", "release", "egress", "approach", "crash"})[p],
                        blockPosition().toShortString());
            }
        }
    }

    /** distance from the target at which bomb release begins. */
    private double releaseRange() {
        // Pinpoint example: 100 blocks above the target with a bomb range of 500 gives min(450,
        // 100 × 5.1 = 510) = 450, and the floor of 60 applies when low.
        MissileType t = bombType();
        if (airframe().carpet) {
            // carpet bombers start releasing half a carpet length before the target
            return carpet().length / 2 + Math.max(20, (getY() - target.y) * 0.45);
        }
        return Math.max(60, Math.min(t.range * 0.9, (getY() - target.y) * 6.0 * 0.85));
    }

    /** the zone flown over by a carpet pass — the given area or a 72×24 box around the target. */
    private TargetArea carpetArea(Vec3 from) {
        // Without an area, the box takes half-extents of 36 along the flight axis and 12 across
        // it, projected onto x and z: flying along +x gives 72 × 24, while a diagonal axis gives
        // round(25.46 + 8.49) = 34 on each side, a 68 × 68 box.
        if (area != null) return area;
        Vec3 along = flatTo(from, target);
        double l = 36, w = 12;
        int dx = (int) Math.round(Math.abs(along.x) * l + Math.abs(along.z) * w);
        int dz = (int) Math.round(Math.abs(along.z) * l + Math.abs(along.x) * w);
        int cx = net.minecraft.util.Mth.floor(target.x), cz = net.minecraft.util.Mth.floor(target.z);
        return TargetArea.of(cx - dx, cz - dz, cx + dx, cz + dz);
    }

    /** the carpet zone together with its length along the flight axis. */
    private record Carpet(TargetArea area, double length) {}

    private Carpet carpet() {
        // approach is compared by identity with the Vec3.ZERO instance. Before an axis is set, the
        // box is planned from the current position; afterwards it is planned from 100 blocks back
        // along the approach axis.
        Vec3 from = approach == Vec3.ZERO ? position() : target.subtract(approach.scale(100));
        TargetArea box = carpetArea(from);
        Vec3 along = flatTo(from, target);
        // The carpet length is the box's width and depth weighted by the absolute axis components,
        // so a pure x or z axis uses exactly one of them.
        return new Carpet(box, Math.abs(along.x) * box.width() + Math.abs(along.z) * box.depth());
    }

    /** computed once, the drop points for a carpet pass or an area strike; null for a pinpoint strike. */
    @Nullable
    private List<Vec3> pattern(ServerLevel level) {
        // Built lazily on the first drop, and only for carpet bombers or area strikes with bombs
        // planned. INGRESS clears it when release starts, and it is not saved, so after a reload
        // it is rebuilt from the same from-point.
        if (pattern == null && (airframe().carpet || area != null) && patternBombs > 0) {
            // planned as seen from 100 blocks back along the approach
            Vec3 from = target.subtract(approach.scale(100));
            // For a carpet bomber, carpetArea returns the given area when there is one, otherwise
            // the default box.
            pattern = (airframe().carpet ? carpetArea(from) : area).pattern(patternBombs, from, level);
        }
        return pattern;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // On the server only, the aircraft registers with the drone tracker and asks FlightManager
        // to keep its path loaded; tickFlight repeats that request every 10 ticks.
        if (this.level() instanceof ServerLevel sl) {
            com.talvitia.advancedwar.defense.drone.DroneTracker.track(this);
            com.talvitia.advancedwar.world.FlightManager.keepLoaded(sl, position(), getDeltaMovement());
        }
    }

    @Override
    public void tick() {
        super.tick();
        tickFlight();
        // Parts are placed after the flight step so they follow this tick's new position, with the
        // yaw negated to match the parent rotation.
        HullPart.place(hull, position(), -getYRot());
    }

    private void tickFlight() {
        if (this.level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        age++;
        if (age % 10 == 0) com.talvitia.advancedwar.world.FlightManager.keepLoaded(level, position(), getDeltaMovement());
        Vec3 pos = position();
        // Arrow cases do not fall through. Only ROLL on its transition tick and the flying phases
        // reach the shared move call at the bottom; ground rolling, landing and removal return
        // early.
        int ph = phase();
        double cruise = airframe().cruise;
        switch (ph) {
            case ROLL -> {
                // On the tick takeoffRoll reports lift-off, the phase becomes CLIMB and the
                // aircraft already moves in the air this tick; until then it rolls along the
                // ground at stand height and skips move.
                if (wing.takeoffRoll(com.talvitia.advancedwar.flight.FixedWing.headingOf(runwayDir))) setPhase(CLIMB);
                else {
                    moveOnGround(level, pos, home == null ? pos.y : home.getY() + 0.2);
                    return;
                }
            }
            case CLIMB -> {
                // keep the runway heading near the airfield, then turn towards the target
                double hd = home != null && horiz(pos, Vec3.atCenterOf(home)) < 120
                        ? com.talvitia.advancedwar.flight.FixedWing.headingOf(runwayDir)
                        : com.talvitia.advancedwar.flight.FixedWing.headingOf(flatTo(pos, target));
                wing.fly(pos.y, hd, heightFor(level, pos, cruiseY), cruise);
                // Climb ends within 8 blocks of cruise height. A carpet bomber also ends it once
                // within releaseRange + 260 horizontally of the target (341 blocks for an 81-block
                // release range), which gives it room to line up.
                if (pos.y >= cruiseY - 8 || (airframe().carpet && horiz(pos, target) < releaseRange() + 260))
                    setPhase(INGRESS);
            }
            case INGRESS -> {
                Vec3 h = flatTo(pos, target);
                wing.fly(pos.y, com.talvitia.advancedwar.flight.FixedWing.headingOf(h),
                        heightFor(level, pos, cruiseY), cruise);
                // a carpet pass keeps the axis it had while still outside release range
                if (airframe().carpet && horiz(pos, target) > releaseRange() + 60) approach = h;
                if (horiz(pos, target) <= releaseRange()) {
                    setPhase(RELEASE);
                    // nextDrop at 0 makes the first bomb fall on the first RELEASE tick, because
                    // the pre-decrement takes it to -1.
                    nextDrop = 0;
                    approach = approach != Vec3.ZERO && airframe().carpet ? approach : h;
                    patternBombs = bombs();
                    pattern = null;
                }
            }
            case RELEASE -> {
                // A carpet bomber holds its frozen axis, while a pinpoint bomber keeps steering at
                // the target.
                Vec3 h = airframe().carpet ? approach : flatTo(pos, target);
                wing.fly(pos.y, com.talvitia.advancedwar.flight.FixedWing.headingOf(h),
                        heightFor(level, pos, cruiseY), cruise);
                if (--nextDrop <= 0) {
                    if (bombs() > 0) drop(level, pos, wing.velocity());
                    nextDrop = dropInterval();
                }
                if (bombs() <= 0) {
                    setPhase(EGRESS);
                    // egress is preset only by enemy(). Otherwise a carpet bomber continues along
                    // its axis, and others head from the target towards home, or towards their
                    // current position when homeless.
                    if (egress == Vec3.ZERO)
                        egress = airframe().carpet ? approach
                                : flatTo(target, home == null ? pos : Vec3.atCenterOf(home));
                }
            }
            case EGRESS -> {
                if (enemy || home == null) {
                    // enemies and homeless aircraft fly off and are removed once far from the target
                    wing.fly(pos.y, com.talvitia.advancedwar.flight.FixedWing.headingOf(egress),
                            heightFor(level, pos, cruiseY), cruise);
                    if (horiz(pos, target) > 1500) {
                        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} leaves at {}",
                                airframe().id, getId(), blockPosition().toShortString());
                        this.discard();
                        return;
                    }
                    break;
                }
                // your own: run in home to the landing fix, glide down the corridor
                Vec3 fix = runway().fix();
                // A carpet bomber within 260 blocks of the target keeps its axis before turning
                // for the fix, so it does not turn over the carpet.
                Vec3 fl = airframe().carpet && horiz(pos, target) < 260
                        ? approach : flatTo(pos, fix);
                // The descent corridor is the fix height plus 10% of the horizontal distance: 400
                // blocks out from a fix at y 70 gives 110, never below the terrain clearance and
                // never above cruise height.
                double down = Math.max(fix.y + horiz(pos, fix) * 0.10, heightFor(level, pos, fix.y));
                wing.fly(pos.y, com.talvitia.advancedwar.flight.FixedWing.headingOf(fl),
                        Math.min(cruiseY, down), cruise);
                // The approach starts within 600 blocks of the fix, once a carpet bomber has also
                // cleared 260 blocks from the target.
                if (horiz(pos, fix) < 600 && (!airframe().carpet || horiz(pos, target) >= 260)) {
                    lander.start();
                    setPhase(APPROACH);
                }
            }
            case APPROACH -> {
                if (home == null) {
                    this.discard();
                    return;
                }
                Runway rw = runway();
                // Terrain is looked at 100 blocks ahead on the first leg and 40 afterwards. The
                // speed passed is 1.25 times the wing's minimum, plus an airframe-specific value.
                Lander.Result r = lander.tick(wing, rw, pos,
                        terrainAhead(level, pos, lander.leg == 0 ? 100 : 40),
                        wing.p.min() * 1.25, airframe() == Airframe.SU34 ? 0.07 : 0.08);
                if (lander.event != null) com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                        "[{}] #{} {} at {}", airframe().id, getId(), lander.event, blockPosition().toShortString());
                if (r == Lander.Result.DONE) {
                    land(level);
                    return;
                }
                // On the ground, the aircraft rolls at runway height instead of flying.
                if (r == Lander.Result.GROUND) {
                    moveOnGround(level, pos, rw.touchdown.y);
                    return;
                }
            }
            default -> {
                // The spiral direction alternates with the entity id's parity; move then crashes
                // the aircraft at the first block it clips.
                wing.spiral(getId() % 2 == 0 ? 1 : -1);
                if (age % 2 == 0)
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                            pos.x, pos.y, pos.z, 2, 0.3, 0.3, 0.3, 0.02);
            }
        }
        move(level, pos, wing.velocity());
    }

    /**
     * Rebuilt on each call from home, so home must be non-null; every caller checks this first.
     */
    private Runway runway() {
        return new Runway(net.minecraft.world.phys.Vec3.atBottomCenterOf(home).add(0, 0.2, 0),
                runwayDir, RUNWAY_LENGTH, GLIDE_SLOPE, airframe().finalLength());
    }

    private void move(ServerLevel level, Vec3 pos, Vec3 v) {
        Vec3 to = pos.add(v);
        // Into an unloaded chunk the aircraft holds position but keeps its velocity, so it resumes
        // once the chunk loads.
        if (!level.isLoaded(net.minecraft.core.BlockPos.containing(to))) {
            this.setDeltaMovement(v);
            return;
        }
        // Clipping counts any fluid as well as solid colliders, so water surfaces stop the
        // aircraft too.
        net.minecraft.world.phys.HitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                pos, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.ANY, this));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            // Only a hit on the runway during APPROACH becomes a touchdown, snapped to runway
            // height; any other hit is a crash.
            if (phase() == APPROACH && home != null && lander.onRunway(runway(), hit.getLocation())) {
                lander.touchdown(wing);
                setPos(hit.getLocation().x, runway().touchdown.y, hit.getLocation().z);
                com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} touches down at {}",
                        airframe().id, getId(), blockPosition().toShortString());
                attitude(true);
                return;
            }
            crashAt(level, hit.getLocation());
            return;
        }
        setPos(to);
        this.setDeltaMovement(v);
        attitude(false);
    }

    /** on the ground: rolls horizontally at the given height. */
    private void moveOnGround(ServerLevel level, Vec3 pos, double groundY) {
        // Vertical speed is discarded and the height is forced to groundY; an unloaded destination
        // leaves both position and velocity unchanged.
        Vec3 v = wing.velocity();
        v = new Vec3(v.x, 0, v.z);
        Vec3 to = new Vec3(pos.x + v.x, groundY, pos.z + v.z);
        if (!level.isLoaded(net.minecraft.core.BlockPos.containing(to))) return;
        setPos(to);
        this.setDeltaMovement(v);
        attitude(true);
    }

    private void attitude(boolean onGround) {
        // Yaw is the negated wing heading, matching the sign used when placing the hull parts.
        float yaw = (float) -wing.heading;
        float pitch = wing.pitch(onGround);
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.entityData.set(DATA_ATT, new Vector3f(yaw, pitch, (float) wing.bank));
    }

    private int dropInterval() {
        // Pinpoint strikes release every 12 ticks.
        if (!airframe().carpet) return 12;
        // spread the bombs evenly over the time it takes to cross the carpet
        double cross = carpet().length / Math.max(0.5, wing.speed);
        return net.minecraft.util.Mth.clamp((int) Math.round(cross / Math.max(1, patternBombs)), 1, 12);
    }

    private void drop(ServerLevel level, Vec3 pos, Vec3 v) {
        MissileType t = bombType();
        int n = bombs();
        Vec3 along = flatTo(pos, target);
        List<Vec3> pts = pattern(level);
        // Without a pattern, aim points step 4 blocks along the line to the target: the first bomb
        // lands 4 blocks short, the second on the target and the third 4 blocks past it.
        Vec3 aim = pts != null && dropped < pts.size() ? pts.get(dropped)
                : target.add(along.scale((dropped - 1) * 4.0));
        // The owner is resolved only if the player is online; otherwise the missile gets no owner
        // entity but still carries the side.
        net.minecraft.world.entity.Entity owner = side == null ? null
                : level.getServer().getPlayerList().getPlayer(side);
        MissileEntity m = MissileEntity.launchGlide(level, t,
                pos.add(0, -1.4, 0), v.scale(0.95).add(0, -0.10, 0), aim, owner);
        m.firedFrom(this);
        m.setSide(side);
        level.addFreshEntity(m);
        if (onRelease != null) onRelease.accept(m);
        this.entityData.set(DATA_BOMBS, n - 1);
        dropped++;
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} drops {} {} at {} for {}",
                airframe().id, getId(), t.id, dropped,
                blockPosition().toShortString(), net.minecraft.core.BlockPos.containing(aim).toShortString());
        // The award is granted only on a sortie's first bomb.
        if (dropped == 1 && side != null)
            com.talvitia.advancedwar.world.Awards.grant(level, side, "air_strike");
    }

    private void land(ServerLevel level) {
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} lands at {}",
                airframe().id, getId(), home == null ? "-" : home.toShortString());
        // Unused bombs go back to the airfield only if its block entity is still at home.
        if (home != null && level.getBlockEntity(home) instanceof AirfieldBlockEntity be)
            be.aircraftBack(bombs());
        this.discard();
    }

    private void crashAt(ServerLevel level, Vec3 at) {
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} crashes at {} with {} bombs aboard",
                airframe().id, getId(), net.minecraft.core.BlockPos.containing(at).toShortString(), bombs());
        // Only the player's own aircraft report a loss to their airfield.
        if (!enemy && home != null && level.getBlockEntity(home) instanceof AirfieldBlockEntity be)
            be.aircraftLost();
        // wreck explosion
        level.explode(this, at.x, at.y, at.z, 4.0f, true,
                net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        Warheads.airburstFx(level, at, 1.6f);
        // Bombs aboard add a crater: a bomb power of 10 with 5 bombs aboard gives 10 × 0.7 × 2 =
        // 14, because the count is capped at 2.
        if (bombs() > 0)
            com.talvitia.advancedwar.world.ExplosionManager.crater(level, at,
                    bombType().power * 0.7f * Math.min(2, bombs()), false);
        this.discard();
    }

    /**
     * Sends the aircraft into its crash spiral. Ignored while it is still on the takeoff roll or
     * already crashing.
     */
    private void shotDown() {
        if (phase() == CRASH || phase() == ROLL) return;
        // The hook runs only on the first transition into CRASH, because of the guard above.
        com.talvitia.advancedwar.api.RaidHooks.downed(this);
        setPhase(CRASH);
        if (this.level() instanceof ServerLevel sl)
            Warheads.airburstFx(sl, position(), 1.0f);
    }

    private Vec3 heading() {
        // Converts yaw and pitch into a unit nose vector, used on the client to place exhaust
        // flames.
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    private static Vec3 flatTo(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // Falls back to +z when the points coincide, so callers always get a unit heading even
        // directly over the target.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    private static double horiz(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /** the wanted height, kept 45 blocks above the terrain ahead and below the build limit. */
    private double heightFor(ServerLevel level, Vec3 pos, double height) {
        return Math.min(level.getMaxBuildHeight() - 12,
                Math.max(height, terrainAhead(level, pos, 100) + 45));
    }

    /** highest loaded terrain ahead of the nose, or 60 blocks below if none is loaded. */
    private double terrainAhead(ServerLevel level, Vec3 pos, int ahead) {
        Vec3 d = com.talvitia.advancedwar.flight.FixedWing.dirOf(wing.heading);
        double floor = Double.NEGATIVE_INFINITY;
        // The loop samples every max(10, ahead / 5) blocks: 0, 20, …, 100 for a lookahead of 100,
        // and 0, 10, …, 40 for 40. Samples in unloaded chunks are skipped.
        for (int k = 0; k <= ahead; k += Math.max(10, ahead / 5)) {
            int x = net.minecraft.util.Mth.floor(pos.x + d.x * k);
            int z = net.minecraft.util.Mth.floor(pos.z + d.z * k);
            if (level.hasChunk(x >> 4, z >> 4))
                floor = Math.max(floor, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        x, z));
        }
        // When nothing is loaded, returning pos.y - 60 makes heightFor's clearance pos.y - 15, so
        // the wanted height wins.
        return floor == Double.NEGATIVE_INFINITY ? pos.y - 60 : floor;
    }

    // AirTarget
    @Override
    @Nullable
    public UUID getSide() {
        return side;
    }

    @Override
    public float getEvasion() {
        return airframe().evasion;
    }

    @Override
    public AirDefense.TargetClass getTargetClass() {
        // Air defence classes the bomber as a cruise target.
        return AirDefense.TargetClass.CRUISE;
    }

    @Override
    @Nullable
    public Vec3 getPredictedImpact() {
        // Unlike a missile, a bomber has no impact point to predict.
        return null;
    }

    @Override
    public boolean isValidAirTarget() {
        // not while on the takeoff roll, crashing, or just spawned
        return this.isAlive() && phase() != CRASH && phase() != ROLL && age > 10;
    }

    @Override
    public void destroyByInterceptor(ServerLevel level) {
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} hit by an interceptor at {}",
                airframe().id, getId(), blockPosition().toShortString());
        shotDown();
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Hits are ignored on the client, once removed, when invulnerable, or while already
        // crashing.
        if (this.level().isClientSide || this.isRemoved() || this.isInvulnerableTo(source)
                || phase() == CRASH) return false;
        // Damage applies only when HullPart.once accepts the source; the hit still reports true
        // when health stays above zero.
        if (!HullPart.once(hull, source)) return false;
        health -= amount;
        if (health <= 0) {
            com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[{}] #{} shot down at {} by {}",
                    airframe().id, getId(), blockPosition().toShortString(), source.getMsgId());
            shotDown();
        }
        return true;
    }

    private void clientTick() {
        // bank must be saved into bankO before sync updates it.
        bankO = bank;
        sync.tick(this);
        sync.attitude(this, this.entityData.get(DATA_ATT));
        bank = sync.roll();
        if (!soundStarted) {
            soundStarted = true;
            AviationClientHooks.engine(this);
        }
        Vec3 look = heading();
        if (phase() == CRASH) {
            this.level().addParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    this.getX(), this.getY(), this.getZ(), 0, 0.05, 0);
            this.level().addParticle(net.minecraft.core.particles.ParticleTypes.FLAME,
                    this.getX(), this.getY(), this.getZ(), 0, 0.02, 0);
        } else if ((phase() == ROLL || phase() == CLIMB) && airframe() != Airframe.B52) {
            // afterburner flames at the two nozzles behind the tail
            Vec3 tail = position().subtract(look.scale(
                    (airframe() == Airframe.SU34 ? 12.5 : 19) * airframe().scale))
                    .add(0, 0.6, 0);
            for (double s : new double[]{-1, 1}) {
                // The two flames sit 0.75 to either side, perpendicular to the nose, and drift
                // backwards at 0.3 of the nose vector.
                Vec3 side = new Vec3(look.z, 0, -look.x).normalize().scale(s * 0.75);
                this.level().addParticle(net.minecraft.core.particles.ParticleTypes.FLAME,
                        tail.x + side.x, tail.y, tail.z + side.z,
                        -look.x * 0.3, -look.y * 0.3, -look.z * 0.3);
            }
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Vanilla interpolation is replaced: only the position goes to FlightSync, and the
        // packet's rotation is ignored.
        sync.packet(this, x, y, z); // rotation comes from the synced attitude
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Renders out to 768 blocks.
        return d < 768.0 * 768.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_PHASE, tag.getByte("Phase"));
        this.entityData.set(DATA_BOMBS, tag.getInt("Bombs"));
        if (tag.contains("Bomb")) this.entityData.set(DATA_BOMB, tag.getString("Bomb"));
        this.side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
        this.home = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Home").orElse(null);
        this.target = new Vec3(tag.getDouble("TX"), tag.getDouble("TY"), tag.getDouble("TZ"));
        this.egress = new Vec3(tag.getDouble("EX"), 0, tag.getDouble("EZ"));
        // Without saved wing state, the wing is rebuilt from the current motion, or failing that
        // from a saved Speed along +z.
        if (!wing.load(tag)) wing.from(getDeltaMovement().lengthSqr() > 1.0e-6 ? getDeltaMovement()
                : new Vec3(0, 0, tag.getFloat("Speed")));
        lander.load(tag);
        // Older tags without RX keep the default +z runway direction.
        if (tag.contains("RX")) this.runwayDir = new Vec3(tag.getDouble("RX"), 0, tag.getDouble("RZ"));
        this.health = tag.contains("Health") ? tag.getFloat("Health") : airframe().health;
        this.area = TargetArea.load(tag, "Area");
        Vec3 ax = new Vec3(tag.getDouble("AX"), 0, tag.getDouble("AZ"));
        // A zero axis is mapped back to the Vec3.ZERO instance, because carpet(), INGRESS and
        // RELEASE compare approach against that instance by identity.
        this.approach = ax.equals(Vec3.ZERO) ? Vec3.ZERO : ax;
        this.patternBombs = tag.getInt("PatternBombs");
        this.cruiseY = tag.getDouble("CruiseY");
        this.dropped = tag.getInt("Dropped");
        this.enemy = tag.getBoolean("Enemy");
        this.age = tag.getInt("Age");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // egress is saved without its y, and pattern, nextDrop and the client-side fields are not
        // saved.
        tag.putByte("Phase", (byte) phase());
        tag.putInt("Bombs", bombs());
        tag.putString("Bomb", bombType().id);
        if (side != null) tag.putUUID("Side", side);
        if (home != null) tag.put("Home", net.minecraft.nbt.NbtUtils.writeBlockPos(home));
        tag.putDouble("TX", target.x);
        tag.putDouble("TY", target.y);
        tag.putDouble("TZ", target.z);
        tag.putDouble("EX", egress.x);
        tag.putDouble("EZ", egress.z);
        wing.save(tag);
        lander.save(tag);
        tag.putDouble("RX", runwayDir.x);
        tag.putDouble("RZ", runwayDir.z);
        tag.putFloat("Health", health);
        if (area != null) area.save(tag, "Area");
        tag.putDouble("AX", approach.x);
        tag.putDouble("AZ", approach.z);
        tag.putInt("PatternBombs", patternBombs);
        tag.putDouble("CruiseY", cruiseY);
        tag.putInt("Dropped", dropped);
        tag.putBoolean("Enemy", enemy);
        tag.putInt("Age", age);
    }

}
