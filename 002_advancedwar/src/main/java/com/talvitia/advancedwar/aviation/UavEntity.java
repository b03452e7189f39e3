/*
 * A server-driven unmanned aircraft that either takes off from a ground control station block or
 * spawns in the air as an enemy, then runs a phase machine from roll through climb, transit,
 * orbit, return and approach until it lands, leaves or crashes. Each server tick, tickFlight burns
 * fuel, refreshes the datalink every 20 ticks, fires flares, and picks a heading and target
 * altitude for the phase; the FixedWing model turns these into a velocity, which move() applies
 * with block collision. Phase, link, damage, stores and fuel are kept in synched entity data, so
 * clients and the station read the same values, while home, start and orbit points are fields
 * saved to NBT. Both the pilot and the enemy AI shoot through fire(), which aims at the lased
 * entity or the laser spot. On clients the tick only follows the server, spins the propeller and
 * draws smoke.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.LaserDesignator;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.defense.drone.DroneEntity;
import com.talvitia.advancedwar.defense.drone.DroneTracker;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.flight.FixedWing;
import com.talvitia.advancedwar.flight.HullPart;
import com.talvitia.advancedwar.flight.Lander;
import com.talvitia.advancedwar.flight.Runway;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.space.Orbits;
import com.talvitia.advancedwar.world.FlightManager;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * An unmanned aircraft, flown from a Ground Control Station or by the enemy:
 * the autopilot, the datalink, the sensor, the stores and the wreckage.
 */
public class UavEntity extends DroneEntity implements LaserDesignator {
    // Flight phases.
    public static final int ROLL = 0;
    /**
     * The numeric order matters: fuel burns only from TRANSIT through RETURN, recall and the link
     * timeout act only at ORBIT or below, and setPhase indexes its log names by these values, so a
     * new phase must keep this order and extend that name array.
     */
    public static final int CLIMB = 1;
    public static final int TRANSIT = 2;
    public static final int ORBIT = 3;
    public static final int RETURN = 4;
    public static final int APPROACH = 5;
    public static final int CRASH = 6;
    /* Link state, as the GCS shows it. */
    public static final byte LINK_LOST = 0;
    /**
     * These values index the log name array in linkAndStatus, so they must stay 0 to 2.
     */
    public static final byte LINK_RADIO = 1;
    public static final byte LINK_SATCOM = 2;
    /** Radio link range from the GCS, blocks. */
    public static final int LINK_RANGE = 900;
    /** Orbit radius around the overwatched point, blocks. */
    public static final int ORBIT_RADIUS = 70;
    /** Cruise altitude above the terrain, blocks. */
    public static final int ALTITUDE = 175;
    /** Radius around the aircraft that its sensor reads, blocks. */
    public static final int SPOT_RADIUS = 110;
    /** Blocks per tick at cruise. */
    public static final float SPEED = 1.7F;
    /** Fuel at launch, in ticks. */
    public static final int ENDURANCE = 24000;
    public static final int LASER_RANGE = 700;
    // Flight model tuning for the autopilot.
    private static final FixedWing.Params PARAMS = new FixedWing.Params(
            SPEED, 0.75,
            2.3, 38, 3, 16, 22,
            0.9, 0.03, 2);
    // The landing pattern: a short strip approached along a glide slope.
    private static final double RUNWAY_LENGTH = 14;
    private static final double GLIDE_SLOPE = 6;
    /**
     * The three pattern values go into every Runway that runway() builds; FINAL_LENGTH also sets
     * where RETURN hands over to the lander, at three finals, 420 blocks from the fix.
     */
    private static final double FINAL_LENGTH = 140;

    // --- Synced to every client that draws us, and read by the GCS. ---
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_LINK =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_DAMAGED =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_MISSILES =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BOMBS =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FLARES =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.INT);
    /**
     * Counts down by one each tick from TRANSIT to RETURN; once it falls below the estimated ticks
     * needed to get back, the UAV turns for home.
     */
    private static final EntityDataAccessor<Integer> DATA_FUEL =
            SynchedEntityData.defineId(UavEntity.class, EntityDataSerializers.INT);

    /** The GCS block we take off from and report to. */
    @Nullable
    private BlockPos home;
    /** Which way the GCS's runway points. */
    private Direction runway = Direction.NORTH;
    /** Where we were launched; enemies leave through here. */
    private Vec3 start = Vec3.ZERO;
    /** The point the autopilot circles over. */
    private Vec3 orbit = Vec3.ZERO;
    /** Set when loaded from a save without a start point. */
    private boolean fresh;
    /** State of the airframe itself: speed, heading, bank, climb rate. */
    private final FixedWing wing = new FixedWing(PARAMS);
    /** The airframe as hit parts. */
    private final HullPart[] hull;
    /** Approach and landing state. */
    private final Lander lander = new Lander();
    /**
     * Ticks without a link, grown by 20 at each status check and cleared as soon as any link
     * returns.
     */
    private int lostLink;
    /**
     * Running total of ReconMarks.scan results while orbiting; logged when the UAV lands or
     * leaves, and saved.
     */
    private int spotted;
    /**
     * Value of age before which no new flare salvo may fire; set 50 ticks ahead after each salvo.
     */
    private int nextFlares;
    /**
     * Value of age before which the enemy AI won't look for a target again.
     */
    private int nextStrike;
    /**
     * Enemy UAVs keep satcom unless jammed, fire on their own and fly back to start instead of
     * landing.
     */
    private boolean enemy;
    @Nullable private Vec3 laser;
    /**
     * Only the UUID is held, and laserEntity looks it up again on every call, so a target that
     * unloads or dies yields null.
     */
    @Nullable private UUID laserOn;
    /** Called with every missile this UAV fires. */
    @Nullable public Consumer<MissileEntity> onFire;
    /** Propeller angle, client only, for the spin. */
    public float prop;

    public UavEntity(EntityType<? extends UavEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        // The two kinds get different hull part sizes; any kind other than ORION uses the second
        // set.
        hull = UavKind.of(type) == UavKind.ORION
                ? HullPart.hull(this, 5.0F, 9.9F, 1.0F, 1.0F, 0.3F)
                : HullPart.hull(this, 6.8F, 12.4F, 1.2F, 1.2F, 0.0F);
        // getAndAdd reserves one id for the body plus one per hull part, and the body takes the
        // first reserved id; setId then passes the following ids to the parts, so no part shares
        // an id with another entity.
        setId(ENTITY_COUNTER.getAndAdd(hull.length + 1) + 1);
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return hull; }
    /**
     * Keeps the parts' ids in step whenever the body's id is set, including the call from the
     * constructor.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        HullPart.ids(hull, id);
    }

    public UavKind kind() {
        return UavKind.of(getType());
    }

    /** Launches one from a GCS block. */
    public static UavEntity takeOff(ServerLevel level, UavKind kind, BlockPos station, Direction runway,
                                    Vec3 orbit, int missiles, int bombs, @Nullable UUID side) {
        UavEntity u = new UavEntity(kind.entityType(), level);
        Vec3 dir = Vec3.atLowerCornerOf(runway.getNormal());
        // Starts two blocks out from the station along the runway, 0.3 above the block floor;
        // runway() puts the landing stop one block further out.
        u.setPos(Vec3.atBottomCenterOf(station).add(dir.scale(2)).add(0, 0.3, 0));
        u.home = station.immutable();
        u.runway = runway;
        // Start is the takeoff spot: ROLL holds the UAV at its height and CLIMB keeps the runway
        // heading until 60 blocks from it.
        u.start = u.position();
        u.orbit = orbit;
        u.setSide(side);
        u.entityData.set(DATA_MISSILES, missiles);
        u.entityData.set(DATA_BOMBS, bombs);
        u.entityData.set(DATA_FUEL, ENDURANCE);
        u.wing.heading = FixedWing.headingOf(dir);
        u.setDeltaMovement(Vec3.ZERO);
        // Attitude is set as on the ground, so the aircraft sits level on the strip before its
        // first tick.
        u.attitude(true);
        u.setPhase(ROLL);
        return u;
    }

    /** Puts one in the sky as an enemy: it flies to the orbit with the given fuel, strikes
     *  recon marks of its side, and leaves the way it came. */
    public static UavEntity enemy(ServerLevel level, UavKind kind, Vec3 from, Vec3 orbit,
                                  int missiles, int time, UUID side) {
        UavEntity u = new UavEntity(kind.entityType(), level);
        u.setPos(from);
        u.start = from;
        u.orbit = orbit;
        u.enemy = true;
        u.setSide(side);
        u.entityData.set(DATA_MISSILES, missiles);
        u.entityData.set(DATA_FUEL, time);
        // Flattened direction from spawn to orbit point, used both as the initial velocity and to
        // seed the wing's heading and speed.
        Vec3 dir = new Vec3(orbit.x - from.x, 0, orbit.z - from.z).normalize();
        u.wing.from(dir.scale(SPEED));
        u.setDeltaMovement(dir.scale(SPEED));
        u.attitude(false);
        // Starts straight in TRANSIT at cruise speed; with no home, its RETURN leg flies back to
        // start and it is discarded there.
        u.setPhase(TRANSIT);
        return u;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Defaults for a fresh entity; takeOff and enemy overwrite the stores and fuel, and
        // readAdditionalSaveData overwrites all of them.
        b.define(DATA_PHASE, (byte) ROLL);
        b.define(DATA_LINK, LINK_RADIO);
        b.define(DATA_DAMAGED, false);
        b.define(DATA_MISSILES, 0);
        b.define(DATA_BOMBS, 0);
        // Twenty-four flares make six salvos of four.
        b.define(DATA_FLARES, 24);
        b.define(DATA_FUEL, ENDURANCE);
    }

    @Override protected float maxHealth() { return 40; }
    /**
     * A damaged airframe is less than half as hard to hit.
     */
    @Override public float getEvasion() { return damaged() ? 0.05F : 0.12F; }

    public int phase() { return entityData.get(DATA_PHASE); }
    public byte link() { return entityData.get(DATA_LINK); }
    public boolean damaged() { return entityData.get(DATA_DAMAGED); }
    public int missiles() { return entityData.get(DATA_MISSILES); }
    public int bombs() { return entityData.get(DATA_BOMBS); }
    public int flares() { return entityData.get(DATA_FLARES); }
    public int fuel() { return entityData.get(DATA_FUEL); }
    public boolean enemy() { return enemy; }
    @Nullable public BlockPos home() { return home; }
    public Vec3 orbitCenter() { return orbit; }
    public int spotted() { return spotted; }

    /**
     * The early return keeps a repeated phase from resyncing and logging again; the log name array
     * is indexed by p, so p must be 0 to 6.
     */
    private void setPhase(int p) {
        if (phase() == p) return;
        entityData.set(DATA_PHASE, (byte) p);
        if (!level().isClientSide) AdvancedWar.LOGGER.info("[{}] #{} -> {} at {}", kind().id, getId(),
                new String[]{"roll", "climb", "transit", "orbit", "return", "approach", "crash"}[p],
                blockPosition().toShortString());
    }

    // --- Lifecycle --------------------------------------------------------------------

    @Override
    public void onAddedToLevel() {
        // Only on the server: registers the drone with the tracker and asks FlightManager to keep
        // the area along its path loaded.
        super.onAddedToLevel();
        if (level() instanceof ServerLevel sl) {
            DroneTracker.track(this);
            FlightManager.keepLoaded(sl, position(), getDeltaMovement());
        }
    }

    // ----------------------------------------------------------------------------------
    // Pilot commands
    // ----------------------------------------------------------------------------------

    /** Points the laser at a spot or at an entity. */
    public void setLaser(@Nullable Vec3 spot, @Nullable Entity on) {
        // Either can be null; fire prefers a live lased entity and falls back to this spot.
        laser = spot;
        laserOn = on == null ? null : on.getUUID();
    }

    /** Circles here from now on. */
    public void setOrbit(Vec3 c) {
        // Only in CLIMB, TRANSIT or ORBIT and only when the new point is more than 100 blocks away
        // does the phase change: an orbiting UAV 150 blocks off goes back to TRANSIT, a climbing
        // one stays in CLIMB, and a nearer point is simply circled from where the UAV is.
        orbit = c;
        // Moving the orbit far away means heading there first and circling on arrival.
        if ((phase() == ORBIT || phase() == TRANSIT || phase() == CLIMB)
                && horiz(position(), c) > ORBIT_RADIUS + 30)
            setPhase(phase() == CLIMB ? CLIMB : TRANSIT);
        AdvancedWar.LOGGER.info("[{}] #{} sent to circle over {}", kind().id, getId(),
                BlockPos.containing(c).toShortString());
    }

    /** Come home, now. */
    public void recall() {
        // Acts for every phase from ROLL up to ORBIT, a UAV still rolling on the strip included;
        // returning, landing or crashing ones are left alone.
        if (phase() <= ORBIT) setPhase(RETURN);
    }

    // ----------------------------------------------------------------------------------
    // Weapons and sensor
    // ----------------------------------------------------------------------------------

    @Override @Nullable public Vec3 laserSpot() { return laser; }
    @Override
    @Nullable public Entity laserEntity() {
        // Resolves only on the server; on clients it always returns null.
        return laserOn != null && level() instanceof ServerLevel sl ? sl.getEntity(laserOn) : null;
    }

    /**
     * Shoots. Returns null on success, or a translation key saying why not.
     */
    @Nullable
    public String fire(ServerLevel level, int weapon, @Nullable Entity shooter) {
        // Enemy UAVs may fire without a link; friendly ones need radio or satcom.
        if (link() == LINK_LOST && !enemy) return "message.advancedwar.uav.no_link";
        Entity on = laserEntity();
        // A living lased entity is aimed at its box centre; a dead or missing one falls back to
        // the fixed laser spot.
        Vec3 spot = on != null && on.isAlive() ? on.getBoundingBox().getCenter() : laser;
        if (spot == null) return "message.advancedwar.uav.no_laser";
        // Weapon 0 is the kind's own missile; any other value drops a GBU12 bomb from the bomb
        // count.
        MissileType t = weapon == 0 ? kind().missile : MissileTypes.GBU12;
        int left = weapon == 0 ? missiles() : bombs();
        if (left <= 0) return "message.advancedwar.uav.empty";
        double d = spot.distanceTo(position());
        if (d > t.range) return "message.advancedwar.uav.too_far";

        // The pylon sits 0.9 below the body and 1.2 to one side, the side flipping with the parity
        // of stores left, so with 4 left it is +1.2 along the perpendicular and with 3 left it is
        // -1.2; with no motion the perpendicular is zero and the round starts straight below.
        Vec3 pylon = position().add(0, -0.9, 0)
                .add(new Vec3(-getDeltaMovement().z, 0, getDeltaMovement().x).normalize()
                        .scale(left % 2 == 0 ? 1.2 : -1.2));
        // A missile leaves aimed at the spot at speed 1 plus half the aircraft's velocity; a bomb
        // falls away with 95% of the aircraft's velocity and a small downward push.
        Vec3 vel = weapon == 0
                ? spot.subtract(pylon).normalize().scale(1.0).add(getDeltaMovement().scale(0.5))
                : getDeltaMovement().scale(0.95).add(0, -0.1, 0);
        MissileEntity m = MissileEntity.launchLaser(level, t, pylon, vel, this, spot, shooter);
        m.firedFrom(this);
        m.setSide(side);
        level.addFreshEntity(m);
        // The hook sees the missile after it is added to the level but before the store count
        // drops.
        if (onFire != null) onFire.accept(m);
        // The count drops only after a successful launch, so every early return above leaves
        // stores untouched.
        entityData.set(weapon == 0 ? DATA_MISSILES : DATA_BOMBS, left - 1);
        AdvancedWar.LOGGER.info("[{}] #{} fires {} at {} ({} m)", kind().id, getId(), t.id,
                BlockPos.containing(spot).toShortString(), (int) d);
        return null;
    }

    // --- Ticking ----------------------------------------------------------------------

    @Override
    public void tick() {
        // Hull parts are placed after tickFlight so they match the position moved to in this tick.
        super.tick();
        tickFlight();
        // Parts follow the body every tick.
        HullPart.place(hull, position(), getYRot());
    }

    private void tickFlight() {
        // Tick counter for all periodic work and cooldowns here, counted on both client and
        // server.
        age++;
        if (level().isClientSide) { clientTick(); return; }
        ServerLevel level = (ServerLevel) level();

        // Set by loading a save without a start point; start and orbit then both become the
        // current spot, so the UAV circles where it was.
        if (fresh) {
            // Loaded without a start point: use the current position.
            start = orbit = position();
            fresh = false;
        }
        // Every 10 ticks the path ahead is kept loaded, since move does nothing when the next
        // position is unloaded.
        if (age % 10 == 0) FlightManager.keepLoaded(level, position(), getDeltaMovement());

        int ph = phase();
        Vec3 pos = position();
        // The link is checked before the crash branch, so the station still gets status reports
        // from a falling UAV.
        if (age % 20 == 0) linkAndStatus(level);

        // A crashing UAV only falls: no fuel, flares or autopilot.
        if (ph == CRASH) { fall(level); return; }
        if (ph >= TRANSIT && ph <= RETURN) {
            int fuel = fuel() - 1;
            entityData.set(DATA_FUEL, fuel);
            // Ticks needed to get back at cruise plus a 600-tick margin; for example 1700 blocks
            // from home gives 1700/1.7 + 600 = 1600, so the UAV turns home once fuel drops below
            // 1600. A friendly UAV without home has only the 600-tick margin.
            double back = (enemy ? horiz(pos, start) : (home == null ? 0 : horiz(pos, Vec3.atCenterOf(home)))) / SPEED + 600;
            if (ph != RETURN && fuel < back) {
                AdvancedWar.LOGGER.info("[{}] #{} fuel low, going home", kind().id, getId());
                setPhase(RETURN);
            }
        }

        // Incoming IR missiles are checked every 5 ticks; flares() applies its own 50-tick
        // cooldown.
        if (age % 5 == 0) flares(level);

        double cruise = cruiseY(level);
        // Damaged airframes cruise at 75% speed, 1.275 blocks per tick.
        float wantSpeed = damaged() ? SPEED * 0.75F : SPEED;
        Vec3 v;
        switch (ph) {
            // While the roll isn't fast enough the UAV slides along the ground and returns early;
            // on the tick it lifts off it falls through to the airborne move below.
            case ROLL -> {
                // Roll along the runway until it has the speed to lift off.
                if (wing.takeoffRoll(FixedWing.headingOf(runwayDir()))) setPhase(CLIMB);
                else { moveOnGround(level, pos, start.y); return; }
            }
            case CLIMB -> {
                // Within 60 blocks of start the climb holds the runway heading, so it leaves
                // straight out before turning for the orbit; enemies and UAVs without home head
                // for the orbit at once.
                double hd = home != null && horiz(pos, start) < 60
                        ? FixedWing.headingOf(runwayDir()) : FixedWing.headingOf(orbit.subtract(pos));
                wing.fly(pos.y, hd, cruise, wantSpeed);
                // CLIMB ends 6 blocks short of cruise height, and the wing keeps climbing the rest
                // in TRANSIT.
                if (pos.y >= cruise - 6) setPhase(TRANSIT);
            }
            case TRANSIT -> {
                wing.fly(pos.y, FixedWing.headingOf(orbit.subtract(pos)), cruise, wantSpeed);
                // Orbit begins at 85 blocks out, 15 beyond the circle radius, so the turn-in
                // starts before the circle is reached.
                if (horiz(pos, orbit) < ORBIT_RADIUS + 15) setPhase(ORBIT);
            }
            case ORBIT -> {
                // Bank onto a circle at the orbit radius; pull back in when wide.
                Vec3 radial = new Vec3(pos.x - orbit.x, 0, pos.z - orbit.z);
                double r = Math.max(1, radial.length());
                radial = radial.scale(1 / r);
                Vec3 tangent = new Vec3(-radial.z, 0, radial.x);
                // The heading is the tangent plus a radial pull of (70 - r) / 25, clamped to ±0.9:
                // at r = 95 the pull is -0.9 and it turns inward, at r = 70 it flies the pure
                // tangent, at r = 45 it is +0.9 outward. The floor of 1 on r keeps the division
                // finite over the centre.
                Vec3 h = tangent.add(radial.scale(Mth.clamp((ORBIT_RADIUS - r) / 25.0, -0.9, 0.9)));
                wing.fly(pos.y, FixedWing.headingOf(h), cruise, wantSpeed);
                // Scans every 40 ticks and only while linked, so a UAV with no link spots nothing.
                if (age % 40 == 0 && link() != LINK_LOST) spotted += ReconMarks.scan(level, this, side, SPOT_RADIUS);
                if (enemy) enemyFire(level);
            }
            case RETURN -> {
                // Enemies, and friendly UAVs whose home is null, fly back to start and are
                // discarded within 80 blocks.
                if (enemy || home == null) {
                    wing.fly(pos.y, FixedWing.headingOf(start.subtract(pos)), cruise, wantSpeed);
                    if (horiz(pos, start) < 80) {
                        AdvancedWar.LOGGER.info("[{}] #{} leaves after spotting {}", kind().id, getId(), spotted);
                        discard();
                        return;
                    }
                } else {
                    Runway rw = runway();
                    Vec3 fix = rw.fix();
                    // Descend towards the approach fix so the lander takes over at a sensible height.
                    double down = Math.max(fix.y + horiz(pos, fix) * 0.12,
                            terrainAhead(pos, 60) + 25);
                    wing.fly(pos.y, FixedWing.headingOf(fix.subtract(pos)), Math.min(cruise, down), wantSpeed);
                    // Within 420 blocks of the fix the lander is restarted and takes over in
                    // APPROACH.
                    if (horiz(pos, fix) < FINAL_LENGTH * 3) { lander.start(); setPhase(APPROACH); }
                }
            }
            // APPROACH lands here; approach returns true when it has moved or removed the UAV
            // itself, otherwise the wing's velocity is applied below.
            default -> { if (approach(level, pos)) return; }
        }
        v = wing.velocity();
        move(level, pos, v);
    }

    /**
     * Unit vector along the runway, from the station outward.
     */
    private Vec3 runwayDir() {
        return Vec3.atLowerCornerOf(runway.getNormal());
    }

    /**
     * Uses home, so every caller first checks home is not null.
     */
    private Runway runway() {
        // The stop point lies three blocks out from the GCS along the runway.
        Vec3 stop = Vec3.atBottomCenterOf(home).add(runwayDir().scale(3)).add(0, 0.3, 0);
        return new Runway(stop, runwayDir(), RUNWAY_LENGTH, GLIDE_SLOPE, FINAL_LENGTH);
    }

    /**
     * A UAV that reaches APPROACH without home is removed instead of landing.
     */
    private boolean approach(ServerLevel level, Vec3 pos) {
        if (home == null) {
            // Nowhere to land: remove it.
            discard();
            return true;
        }
        Runway rw = runway();
        // Ground is looked for 60 blocks ahead on the first leg and 30 on later legs; the speed
        // floor passed in is 1.25 times the wing's minimum.
        Lander.Result r = lander.tick(wing, rw, pos, terrainAhead(pos, lander.leg == 0 ? 60 : 30),
                PARAMS.min() * 1.25, 0.035);
        if (lander.event != null) AdvancedWar.LOGGER.info("[{}] #{} {} at {}",
                kind().id, getId(), lander.event, blockPosition().toShortString());
        // DONE lands and removes the UAV, GROUND rolls it along the strip at touchdown height, and
        // any other result leaves the move to tickFlight.
        switch (r) {
            case DONE -> { land(level); return true; }
            case GROUND -> { moveOnGround(level, pos, rw.touchdown.y); return true; }
            default -> { return false; }
        }
    }

    /** Highest ground under the flight path up to the given distance ahead. */
    private double terrainAhead(Vec3 pos, int ahead) {
        // Samples the ground under the aircraft and every 10 blocks along the heading, so ahead =
        // 60 checks 7 points; if none gives a height, ground is assumed 20 blocks below.
        Vec3 d = FixedWing.dirOf(wing.heading);
        int g = groundAt(pos.x, pos.z);
        for (int k = 10; k <= ahead; k += 10)
            g = Math.max(g, groundAt(pos.x + d.x * k, pos.z + d.z * k));
        return g == Integer.MIN_VALUE ? pos.y - 20 : g;
    }

    /**
     * Cruise is 175 above the higher of the ground under the aircraft and under the orbit point,
     * capped 26 blocks below build height; with neither known it takes the orbit height, or the
     * home height, or 175 below start when home is null.
     */
    private double cruiseY(ServerLevel level) {
        Vec3 pos = position();
        int g = Math.max(groundAt(pos.x, pos.z), groundAt(orbit.x, orbit.z));
        if (g == Integer.MIN_VALUE) g = (int) Math.max(orbit.y, home == null ? start.y - ALTITUDE : home.getY());
        return Math.min(level.getMaxBuildHeight() - 26, g + ALTITUDE);
    }

    /** Moves one tick at the given velocity, stopping on the first block hit. */
    private void move(ServerLevel level, Vec3 pos, Vec3 v) {
        // When the next position is unloaded the UAV keeps its velocity but stays put for this
        // tick.
        Vec3 to = pos.add(v);
        if (!level.isLoaded(BlockPos.containing(to))) { setDeltaMovement(v); return; }
        // Fluids are ignored, so a flying UAV passes through water; only block colliders stop it.
        HitResult hit = level.clip(new ClipContext(pos, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            // The landing gear on the strip is not a crash.
            if (phase() == APPROACH && home != null && lander.onRunway(runway(), hit.getLocation())) {
                lander.touchdown(wing);
                setPos(hit.getLocation().x, runway().touchdown.y, hit.getLocation().z);
                AdvancedWar.LOGGER.info("[{}] #{} touches down at {}",
                        kind().id, getId(), blockPosition().toShortString());
                attitude(true);
                return;
            }
            // Any other block hit destroys the UAV where it struck.
            crashAt(level, hit.getLocation());
            return;
        }
        setDeltaMovement(v);
        setPos(to);
        attitude(false);
    }

    /** Rolling on the strip, held at the given ground height. */
    private void moveOnGround(ServerLevel level, Vec3 pos, double groundY) {
        Vec3 v = wing.velocity();
        v = new Vec3(v.x, 0, v.z);
        Vec3 to = new Vec3(pos.x + v.x, groundY, pos.z + v.z);
        if (!level.isLoaded(BlockPos.containing(to))) return;
        setDeltaMovement(v);
        setPos(to);
        attitude(true);
    }

    /** Applies the wing's heading, pitch and bank to the entity. */
    private void attitude(boolean onGround) {
        // The wing's pitch is negated before it is passed to setAttitude.
        setAttitude((float) wing.heading, -wing.pitch(onGround), (float) wing.bank);
    }

    // --- Datalink, fuel gauge, damage ---------------------------------------------------

    private void linkAndStatus(ServerLevel level) {
        // Enemies have satcom unless radio jamming reaches 0.5; friendly UAVs have radio within
        // 900 blocks of home and under that jamming, else satcom if their side has comms up in
        // orbit, else no link.
        byte link;
        if (enemy) {
            link = Jamming.strength(level, position(), side, Jamming.Band.RADIO) < 0.5F ? LINK_SATCOM : LINK_LOST;
        } else {
            boolean radio = home != null && horiz(position(), Vec3.atCenterOf(home)) < LINK_RANGE
                    && Jamming.strength(level, position(), side, Jamming.Band.RADIO) < 0.5F;
            link = radio ? LINK_RADIO
                    : side != null && Orbits.commsUp(level, Iff.key(level, side)) ? LINK_SATCOM : LINK_LOST;
        }
        if (link != link()) {
            entityData.set(DATA_LINK, link);
            AdvancedWar.LOGGER.info("[{}] #{} link {}", kind().id, getId(),
                    new String[]{"lost", "radio", "satcom"}[link]);
        }
        // Adding 20 at each 20-tick check makes lostLink count ticks, so 300 is fifteen seconds.
        lostLink = link == LINK_LOST ? lostLink + 20 : 0;
        // In transit or orbit, fifteen seconds without a link sends it home.
        if (lostLink >= 300 && phase() <= ORBIT && phase() >= TRANSIT) {
            AdvancedWar.LOGGER.info("[{}] #{} has had no link for fifteen seconds: coming home", kind().id, getId());
            setPhase(RETURN);
        }
        // The station is updated only when its chunk is loaded and the block there is still a GCS.
        if (home != null && level.isLoaded(home) && level.getBlockEntity(home) instanceof GcsBlockEntity gcs)
            gcs.uavStatus(this);
    }

    /** Fires flares against IR missiles homing on this UAV. */
    private void flares(ServerLevel level) {
        // Fires at most one salvo per check, for the first IR missile within 160 blocks homing on
        // this UAV, then waits 50 ticks.
        if (flares() <= 0 || age < nextFlares) return;
        for (MissileEntity m : level.getEntitiesOfClass(MissileEntity.class,
                getBoundingBox().inflate(160))) {
            if (m.getMissileType().guidance != MissileType.Guidance.IR_HOMING) continue;
            if (m.getHomingTarget() != this) continue;
            FlareEntity.salvo(level, this, 4);
            entityData.set(DATA_FLARES, flares() - 4);
            nextFlares = age + 50;
            AdvancedWar.LOGGER.info("[{}] #{} fires flares against {}", kind().id, getId(), m.getMissileType().id);
            return;
        }
    }

    /** Enemy AI: strikes the newest unstruck recon mark of kind 1, 2 or 5 within reach of its missile. */
    private void enemyFire(ServerLevel level) {
        // With no target found the AI looks again after 40 ticks; once it picks one it waits 500,
        // whether the shot succeeds or not.
        if (missiles() <= 0 || age < nextStrike || side == null) return;
        nextStrike = age + 40;
        ReconMarks.Mark best = null;
        for (ReconMarks.Mark m : ReconMarks.marks(level, side)) {
            if (m.kind() != 1 && m.kind() != 2 && m.kind() != 5) continue;
            // Marks already hit are skipped.
            if (m.hit() > 0) continue;
            // The 80% horizontal limit leaves room for height, since fire checks slant distance
            // against the full range: at about 175 blocks above a mark at 0.8 of the range, the
            // slant stays within range once the range is at least about 292.
            if (horiz(position(), Vec3.atCenterOf(m.pos())) > kind().missile.range * 0.8) continue;
            // Among the remaining marks the newest by time wins.
            if (best == null || m.time() > best.time()) best = m;
        }
        if (best == null) return;
        nextStrike = age + 500;
        setLaser(Vec3.atCenterOf(best.pos()), null);
        if (fire(level, 0, null) == null)
            AdvancedWar.LOGGER.info("[{}] #{} strikes a {} mark at {}",
                    kind().id, getId(), best.kind(), best.pos().toShortString());
    }

    /**
     * Hands the remaining missiles and bombs back to the station, if it is still a GCS, then
     * removes the UAV.
     */
    private void land(ServerLevel level) {
        AdvancedWar.LOGGER.info("[{}] #{} lands at {} after spotting {}", kind().id, getId(),
                home == null ? "-" : home.toShortString(), spotted);
        if (home != null && level.getBlockEntity(home) instanceof GcsBlockEntity gcs)
            gcs.uavBack(getUUID(), missiles(), bombs());
        discard();
    }

    // --- Crash ----------------------------------------------------------------------------

    private void fall(ServerLevel level) {
        Vec3 v;
        // A spiralling descent: bank, keep the speed, and the wreckage eventually
        // finds the ground.
        wing.spiral(getId() % 2 == 0 ? 1 : -1);
        v = wing.velocity();
        Vec3 pos = position();
        attitude(false);
        if (age % 2 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 2, 0.2, 0.2, 0.2, 0.02);
        Vec3 to = pos.add(v);
        // A wreck falling into unloaded terrain is removed without a crash report or explosion.
        if (!level.isLoaded(BlockPos.containing(to))) { discard(); return; }
        HitResult hit = level.clip(new ClipContext(pos, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        if (hit.getType() != HitResult.Type.MISS) { crashAt(level, hit.getLocation()); return; }
        setDeltaMovement(v);
        setPos(to);
    }

    /**
     * Tells the station the UAV is lost before the fire-starting blast of power 2.5, which breaks
     * no blocks.
     */
    private void crashAt(ServerLevel level, Vec3 at) {
        AdvancedWar.LOGGER.info("[{}] #{} crashes at {}", kind().id, getId(),
                BlockPos.containing(at).toShortString());
        if (home != null && level.isLoaded(home) && level.getBlockEntity(home) instanceof GcsBlockEntity gcs)
            gcs.uavLost(getUUID());
        // A small explosion that sets fire but breaks no blocks.
        level.explode(this, at.x, at.y, at.z, 2.5F, true, Level.ExplosionInteraction.NONE);
        Warheads.airburstFx(level, at, 0.8F);
        discard();
    }

    @Override
    public void destroyByInterceptor(ServerLevel level) {
        // A crashing UAV ignores further interceptor hits.
        if (phase() == CRASH) return;
        // An undamaged airframe survives with damage 55% of the time; a damaged one, or the other
        // 45%, goes down.
        if (!damaged() && random.nextFloat() < 0.55F) {
            // An undamaged airframe often survives with damage.
            entityData.set(DATA_DAMAGED, true);
            Warheads.airburstFx(level, position(), 0.4F);
            AdvancedWar.LOGGER.info("[{}] #{} damaged by an interceptor at {}", kind().id, getId(),
                    blockPosition().toShortString());
            return;
        }
        AdvancedWar.LOGGER.info("[{}] #{} shot down by an interceptor at {}", kind().id, getId(),
                blockPosition().toShortString());
        down(level);
    }

    @Override
    protected void shotDown(DamageSource source) {
        // Only the server reacts, and a UAV already crashing isn't downed twice.
        if (!(level() instanceof ServerLevel sl) || phase() == CRASH) return;
        AdvancedWar.LOGGER.info("[{}] #{} shot down at {} by {}", kind().id, getId(),
                blockPosition().toShortString(), source.getMsgId());
        down(sl);
    }

    /** Reports the loss and starts the crash spiral. */
    private void down(ServerLevel level) {
        // After this the phase is CRASH, so later ticks run fall until the wreck hits something.
        RaidHooks.downed(this);
        setPhase(CRASH);
        Warheads.airburstFx(level, position(), 0.6F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // If HullPart.once rejects the source, the hit is ignored and returns false.
        if (!HullPart.once(hull, source)) return false;
        boolean r = super.hurt(source, amount);
        // The damaged flag is set once health falls under half, 20 of 40.
        if (r && !damaged() && getHealth() < maxHealth() * 0.5F) entityData.set(DATA_DAMAGED, true);
        return r;
    }

    @Override
    public boolean isValidAirTarget() {
        // A UAV still rolling for takeoff or crashing can't be targeted.
        return isAlive() && phase() != CRASH && phase() != ROLL;
    }

    // ----------------------------------------------------------------------------------
    // Geometry
    // ----------------------------------------------------------------------------------

    private static Vec3 flatTo(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        return d.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /**
     * Horizontal distance only; altitude is ignored in every range and arrival test that uses it.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    // ----------------------------------------------------------------------------------
    // Client
    // ----------------------------------------------------------------------------------

    private void clientTick() {
        // Follows the server's position, spins the propeller slowly while crashing, and starts the
        // engine sound on the first client tick.
        followServer();
        prop += phase() == CRASH ? 0.2F : 1.4F;
        if (age == 1) AviationClientHooks.uavSound(this);
        if (damaged() || phase() == CRASH) {
            level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 0, 0.02, 0);
            if (phase() == CRASH) level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0, 0.02, 0);
        }
    }

    /**
     * The argument is a squared distance, so it is compared with 640 squared.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Visible out to 640 blocks.
        return d < 640 * 640;
    }

    // ----------------------------------------------------------------------------------
    // Save
    // ----------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Phase", (byte) phase());
        tag.putBoolean("Damaged", damaged());
        tag.putInt("Missiles", missiles());
        tag.putInt("Bombs", bombs());
        tag.putInt("Flares", flares());
        tag.putInt("Fuel", fuel());
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
        // The runway is saved as its 3D data value and read back with from3DDataValue.
        tag.putByte("Runway", (byte) runway.get3DDataValue());
        tag.putDouble("SX", start.x);
        tag.putDouble("SY", start.y);
        tag.putDouble("SZ", start.z);
        tag.putDouble("OX", orbit.x);
        tag.putDouble("OY", orbit.y);
        tag.putDouble("OZ", orbit.z);
        // Flight and landing state are written into the same tag as the fields above.
        wing.save(tag);
        lander.save(tag);
        tag.putBoolean("Enemy", enemy);
        tag.putInt("Spotted", spotted);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_PHASE, tag.getByte("Phase"));
        entityData.set(DATA_DAMAGED, tag.getBoolean("Damaged"));
        entityData.set(DATA_MISSILES, tag.getInt("Missiles"));
        entityData.set(DATA_BOMBS, tag.getInt("Bombs"));
        // Saves without Flares or Fuel get the launch values, 24 flares and full endurance.
        entityData.set(DATA_FLARES, tag.contains("Flares") ? tag.getInt("Flares") : 24);
        entityData.set(DATA_FUEL, tag.contains("Fuel") ? tag.getInt("Fuel") : ENDURANCE);
        home = NbtUtils.readBlockPos(tag, "Home").orElse(null);
        runway = Direction.from3DDataValue(tag.getByte("Runway"));
        // No start X means no saved start point, so tickFlight rebuilds start and orbit on the
        // next server tick.
        fresh = !tag.contains("SX");
        start = new Vec3(tag.getDouble("SX"), tag.getDouble("SY"), tag.getDouble("SZ"));
        orbit = new Vec3(tag.getDouble("OX"), tag.getDouble("OY"), tag.getDouble("OZ"));
        // When the wing has no saved state it is seeded from the current motion, or if that is
        // near zero from the runway direction times the saved Speed, which is 0 when absent.
        if (!wing.load(tag)) // no saved flight state: derive it from the motion or the runway
            wing.from(getDeltaMovement().lengthSqr() > 1.0E-6 ? getDeltaMovement()
                    : runwayDir().scale(tag.getFloat("Speed")));
        lander.load(tag);
        enemy = tag.getBoolean("Enemy");
        spotted = tag.getInt("Spotted");
    }
}
