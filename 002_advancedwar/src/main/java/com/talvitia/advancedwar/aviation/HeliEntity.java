/*
 * Simulates one combat helicopter on the server and mirrors it on clients. Each server tick,
 * tickFlight advances the synced phase. It asks the shared Rotorcraft model for a velocity toward
 * a goal and altitude that depend on the phase, then steps the entity with a block clip that turns
 * any terrain hit into a crash. Weapons, flares and laser designation run inside that loop and
 * decrement the synced ammunition counts. Landing hands what is left to the HelipadBlockEntity at
 * home, and a crash reports the loss to it. Clients only read the synced phase, damage flag and
 * attitude vector, smoothing position through FlightSync and spinning the rotor for the renderer.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.api.LaserDesignator;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.flight.FixedWing;
import com.talvitia.advancedwar.flight.FlightSync;
import com.talvitia.advancedwar.flight.HullPart;
import com.talvitia.advancedwar.flight.Rotorcraft;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.vehicle.VehicleEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * Combat helicopter, driven by a phase state machine:
 *
 * <p>SPOOL — rotor wind-up on the pad before lift.
 * LIFT     — straight up off the pad.
 * TRANSIT  — low over terrain toward the target.
 * POPUP    — near the objective at altitude; designates a target and
 * fires its laser-guided missiles.
 * RUN      — pushes inside rocket range with the pods.
 * EGRESS   — peels away sideways and away from the target.
 * RETURN   — back to the launch pad (enemies just leave the area).
 * LAND     — settles onto the pad; the pad gets its aircraft (and
 * remaining ammunition) back.
 * CRASH    — autorotation to the blocks below, then gone.
 */
public class HeliEntity extends Entity
        implements AirTarget, LaserDesignator {

    /**
     * Stored as a synced byte and used as an index into the name array in setPhase, so the values
     * must stay 0–8 in this order. Anything tickFlight does not match explicitly (LAND, or an
     * unknown value) falls to its landing branch.
     */
    public static final int SPOOL = 0, LIFT = 1, TRANSIT = 2, POPUP = 3,
            RUN = 4, EGRESS = 5, RETURN = 6, LAND = 7, CRASH = 8;

    /**
     * Cruise speed in blocks per tick. speed() cuts it to 1.125 once damaged, and RUN flies at
     * 0.85 of that.
     */
    public static final float SPEED = 1.5f;
    /**
     * Heights above the terrain estimate. LOW is for transit, egress and the far part of the
     * return; HIGH is the popup hover. LIFT hands over at LOW - 12, which is 12 above ground while
     * it climbs toward 16.
     */
    public static final int LOW = 24, HIGH = 46;
    /**
     * Horizontal distances to the target: inside POPUP_RANGE the transit ends, and inside
     * ROCKET_RANGE the pods fire during RUN.
     */
    public static final int POPUP_RANGE = 170, ROCKET_RANGE = 85;

    /**
     * One tuning set shared by every instance, handed to the Rotorcraft model that produces vel,
     * heading, pitch and roll.
     */
    private static final Rotorcraft.Params PARAMS =
            new Rotorcraft.Params(1.5, 24, 2.2, 3.5, 0.45, 0.35);

    /**
     * Synced so clients can choose rotor speed and crash effects in clientTick.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(HeliEntity.class,
                    EntityDataSerializers.BYTE);
    /**
     * Set by hurt below 35 health or by a survived interceptor hit. It slows the airframe, lowers
     * evasion and makes clients trail smoke.
     */
    private static final EntityDataAccessor<Boolean> DATA_DAMAGED =
            SynchedEntityData.defineId(HeliEntity.class,
                    EntityDataSerializers.BOOLEAN);
    /**
     * The server decrements this per launch; land hands the remainder back to the pad, and save
     * data reads it from here.
     */
    private static final EntityDataAccessor<Integer> DATA_MISSILES =
            SynchedEntityData.defineId(HeliEntity.class,
                    EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ROCKETS =
            SynchedEntityData.defineId(HeliEntity.class,
                    EntityDataSerializers.INT);
    /**
     * Yaw, pitch and roll as written by attitude(); clients pass it to FlightSync each tick.
     */
    private static final EntityDataAccessor<Vector3f> DATA_ATT =
            SynchedEntityData.defineId(HeliEntity.class,
                    EntityDataSerializers.VECTOR3);

    /**
     * Team identity used for friend-or-foe checks in designate and stamped onto every launched
     * missile.
     */
    @Nullable private UUID side;
    /**
     * Launch pad block; null for raiders. A null home makes RETURN head to start and makes the
     * landing branch discard the entity.
     */
    @Nullable private BlockPos home;
    /**
     * Spawn point, used as the return destination when there is no home pad.
     */
    private Vec3 start = Vec3.ZERO;
    private Vec3 target = Vec3.ZERO;
    /**
     * Unit horizontal direction picked when RUN ends.
     */
    private Vec3 egress = Vec3.ZERO;
    /**
     * Below 35 marks the airframe damaged; 0 or less shoots it down.
     */
    private float health = 70;
    /**
     * Reset by setPhase and incremented before the phase logic, so the first tick of a phase sees
     * 1.
     */
    private int timer;        // per-phase timer
    /**
     * Capped at two by POPUP; its parity also picks the side of the next launch.
     */
    private int fired;        // ATGMs away this run
    private int flares = 30;  // flares remaining
    /**
     * Age at which the next flare salvo may fire, 40 ticks after the last one.
     */
    private int nextFlares;
    /**
     * Counted separately on server and client; it drives the 10-, 5- and 2-tick cadences.
     */
    private int age;
    /**
     * True only for raiders built by enemy(); they leave the area instead of landing.
     */
    private boolean enemy;

    /**
     * Point the missiles guide onto: the designated entity's box center or the bare target. Null
     * until the first designation.
     */
    @Nullable private Vec3 laser;
    @Nullable private UUID laserOn;  // designated entity, if any
    /**
     * Optional hook called with each missile and rocket right after it is added to the level.
     */
    @Nullable public java.util.function.Consumer<MissileEntity> onFire;

    /**
     * Keeps velocity, heading, pitch and roll between ticks, and is saved and loaded with the
     * entity.
     */
    private final Rotorcraft rotorcraft = new Rotorcraft(PARAMS);

    // ── Multipart hull ──────────────────────────────────────────────
    /** Hull parts; their ids follow the entity's own id. */
    private final HullPart[] hull;
    /**
     * Tells the game this entity has parts, so getParts is consulted.
     */
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return hull; }
    /**
     * Any later id change is passed on to the parts as well.
     */
    @Override public void setId(int id) { super.setId(id); HullPart.ids(hull, id); }

    // Rotor spin angle for the renderer, advanced client-side.
    public float rotor, rotorO;

    // Visual attitude for the renderer.
    public float bank, bankO, pitchC, pitchCO;
    /**
     * Client-side smoother for position and attitude, fed by lerpTo and clientTick.
     */
    private final FlightSync sync = new FlightSync();
    /**
     * Client only; makes sure the looping sound is requested once per instance.
     */
    private boolean soundStarted;

    public HeliEntity(EntityType<? extends HeliEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        // The KA52 gets its own hull dimensions; every other kind shares the second set.
        hull = HeliKind.of(type) == HeliKind.KA52
                ? HullPart.hull(this, 7.4f, 3.9f, 1.8f, 2.4f, 0.5f)
                : HullPart.hull(this, 8.5f, 2.8f, 1.6f, 2.2f, 0.4f);
        // Reserves hull.length + 1 consecutive ids. getAndAdd returns the old counter value, so
        // with the counter at 100 and four parts it moves to 105 and the body takes 101.
        setId(ENTITY_COUNTER.getAndAdd(hull.length + 1) + 1);
    }

    public HeliKind kind() { return HeliKind.of(getType()); }

    // ── Factories (battle wiring) ───────────────────────────────────

    /** Player/dispatched at their own pad: spool, lift off, go. */
    public static HeliEntity sortie(ServerLevel level, HeliKind kind,
                                    BlockPos pad, Vec3 target,
                                    int missiles, int rockets,
                                    @Nullable UUID side) {
        HeliEntity h = new HeliEntity(kind.entityType(), level);
        // Rests 0.2 above the pad's bottom center, the same dock point the landing branch steers
        // back to.
        h.setPos(Vec3.atBottomCenterOf(pad).add(0, 0.2, 0));
        h.home = pad.immutable();
        h.start = h.position();
        h.target = target;
        h.side = side;
        h.entityData.set(DATA_MISSILES, missiles);
        h.entityData.set(DATA_ROCKETS, rockets);
        // Faces the target from the start, so LIFT and the renderer begin already turned.
        h.rotorcraft.heading =
                com.talvitia.advancedwar.flight.FixedWing
                        .headingOf(target.subtract(h.position()));
        h.attitude();
        // Freshly built entities already hold SPOOL, so this returns early: the timer stays 0 and
        // nothing is logged.
        h.setPhase(SPOOL);
        return h;
    }

    /** Enemy raid helicopter: starts in transit from {@code from} toward the target. */
    public static HeliEntity enemy(ServerLevel level, HeliKind kind,
                                   Vec3 from, Vec3 target, UUID side) {
        HeliEntity h = new HeliEntity(kind.entityType(), level);
        h.setPos(from);
        h.start = from;
        h.target = target;
        h.side = side;
        h.enemy = true;
        // Raiders carry at most 4 missiles and 20 rockets, whatever the kind allows.
        h.entityData.set(DATA_MISSILES,
                Math.min(kind.missiles, 4));
        h.entityData.set(DATA_ROCKETS,
                Math.min(kind.rockets, 20));
        // Velocity starts at full speed along the horizontal bearing, so the raider enters TRANSIT
        // already moving.
        Vec3 dir = new Vec3(target.x - from.x, 0, target.z - from.z)
                .normalize();
        h.rotorcraft.vel = dir.scale(SPEED);
        h.rotorcraft.heading =
                com.talvitia.advancedwar.flight.FixedWing.headingOf(dir);
        h.setDeltaMovement(h.rotorcraft.vel);
        h.attitude();
        h.setPhase(TRANSIT);
        return h;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Every helicopter starts in SPOOL, undamaged and unarmed until a factory sets the counts.
        b.define(DATA_PHASE, (byte) SPOOL);
        b.define(DATA_DAMAGED, false);
        b.define(DATA_MISSILES, 0);
        b.define(DATA_ROCKETS, 0);
        b.define(DATA_ATT, new Vector3f());
    }

    public int phase() { return entityData.get(DATA_PHASE); }
    public boolean damaged() { return entityData.get(DATA_DAMAGED); }
    public int missiles() { return entityData.get(DATA_MISSILES); }
    public int rockets() { return entityData.get(DATA_ROCKETS); }
    public boolean enemy() { return enemy; }

    /**
     * Only a real change resets the timer. The log picks the name by index, so p must lie in 0–8.
     */
    private void setPhase(int p) {
        if (phase() == p) return;
        entityData.set(DATA_PHASE, (byte) p);
        timer = 0;
        if (!level().isClientSide) {
            com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                    "[{}] #{} -> {} at {}", kind().id, getId(),
                    new String[]{"spool", "lift", "transit", "popup",
                            "run", "egress", "return", "land", "crash"}[p],
                    blockPosition().toShortString());
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Start tracking and keep the surrounding chunks loaded right away.
        if (level() instanceof ServerLevel sl) {
            // Registers for tracking and loads chunks at once, rather than waiting for the first
            // 10-tick refresh.
            com.talvitia.advancedwar.defense.drone.DroneTracker.track(this);
            com.talvitia.advancedwar.world.FlightManager.keepLoaded(
                    sl, position(), getDeltaMovement());
        }
    }

    // ── Tick ────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Hull parts are placed after the flight step, so they match this tick's final position
        // and yaw.
        tickFlight();
        // Keep the hull parts around the body.
        HullPart.place(hull, position(), -getYRot());
    }

    private void tickFlight() {
        // super.tick runs on both sides first; the client then only animates and returns.
        super.tick();
        age++;
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // Refreshes chunk loading every 10 ticks once the heli has left SPOOL.
        if (phase() != SPOOL && age % 10 == 0) {
            com.talvitia.advancedwar.world.FlightManager.keepLoaded(
                    level, position(), getDeltaMovement());
        }
        int ph = phase();
        timer++;
        Vec3 pos = position();

        // A crashing heli only falls; flares and the phase switch are skipped.
        if (ph == CRASH) {
            fall(level);
            return;
        }
        // Flare checks run every 5 ticks.
        if (age % 5 == 0) flares(level);

        Rotorcraft r = rotorcraft;
        double ground = groundAt(pos);

        switch (ph) {
            // Returns before move, so the heli stays put on the pad; the switch to LIFT comes on
            // timer 51.
            case SPOOL -> {
                if (timer > 50) setPhase(LIFT);
                attitude();
                return;
            }
            case LIFT -> {
                // Pure climb: zero horizontal velocity toward a 16-block height, turning to face
                // the target meanwhile.
                r.fly(pos.y, Vec3.ZERO, ground + 16, FixedWing.headingOf(
                        target.subtract(pos)));
                if (pos.y > ground + LOW - 12) setPhase(TRANSIT);
            }
            case TRANSIT -> {
                // Straight horizontal leg at full speed while the altitude follows lowOver. The
                // heading argument is null here, where LIFT and POPUP pass a bearing.
                r.fly(pos.y, flatTo(pos, target).scale(speed()),
                        lowOver(pos, LOW), null);
                if (horiz(pos, target) < POPUP_RANGE) {
                    // Without missiles the popup is skipped for the rocket run.
                    setPhase(missiles() > 0 ? POPUP : RUN);
                }
            }
            case POPUP -> {
                // Climb, hover near the target, shoot ATGMs, then run.
                r.fly(pos.y, Vec3.ZERO, ground + HIGH,
                        FixedWing.headingOf(target.subtract(pos)));
                designate(level);
                // Missiles launch only from a near hover: horizontal speed below 0.25 and pitch
                // magnitude under 8.
                boolean steady = new Vec3(r.vel.x, 0, r.vel.z).length()
                        < 0.25 && Math.abs(r.pitch) < 8;
                // Launch windows fall on timer 55, 80, 105 and so on, with at most two launches. A
                // window missed while unsteady waits 25 ticks for the next.
                if (steady && timer > 30 && timer % 25 == 5
                        && fired < 2 && missiles() > 0) {
                    fireMissile(level);
                }
                if (fired >= 2 || missiles() <= 0) {
                    // Lingers 40 ticks after the last window. With two fired it leaves after tick
                    // 120; with one fired and the magazine empty, after tick 95.
                    if (timer > 30 + 25 * fired + 40) {
                        setPhase(rockets() > 0 ? RUN : EGRESS);
                    }
                }
                // Hard limit of 360 ticks whether or not anything fired.
                if (timer > 360) setPhase(rockets() > 0 ? RUN : EGRESS);
            }
            case RUN -> {
                double d = horiz(pos, target);
                // The rocket pass is slower (0.85 of speed) and 8 blocks higher than transit.
                r.fly(pos.y, flatTo(pos, target)
                                .scale(speed() * 0.85),
                        lowOver(pos, LOW + 8), null);
                // One rocket every other tick while inside rocket range.
                if (d < ROCKET_RANGE && rockets() > 0
                        && timer % 2 == 0) {
                    fireRocket(level);
                }
                // Breaks off when the rockets run out or within 35 blocks of the target.
                if (rockets() <= 0 || d < 35) {
                    Vec3 back = flatTo(target, pos);
                    // Adds the away vector to its right-angle turn and normalizes, giving a
                    // diagonal. For example back (1,0,0) gives (0,0,-1) sideways, the sum is
                    // (1,0,-1), and egress is about (0.707,0,-0.707).
                    egress = new Vec3(back.z, 0, -back.x).add(back)
                            .normalize();  // sideways + away
                    setPhase(EGRESS);
                }
            }
            case EGRESS -> {
                r.fly(pos.y, egress.scale(speed()), lowOver(pos, LOW),
                        null);
                // Ends after 100 ticks or beyond 160 blocks from the target.
                if (timer > 100 || horiz(pos, target) > 160) {
                    setPhase(RETURN);
                }
            }
            case RETURN -> {
                // Friendly helis with a pad aim at the pad block's center; all others head back to
                // their start.
                Vec3 pad = !enemy && home != null
                        ? Vec3.atCenterOf(home) : start;
                double d = horiz(pos, pad);
                // Enemies just leave the area.
                if (enemy && d < 60) {
                    com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                            "[{}] #{} leaves", kind().id, getId());
                    discard();
                    return;
                }
                // Throttle down on approach so it settles over the pad;
                // land once it's both slow and close.
                double v = enemy || home == null ? speed()
                        : net.minecraft.util.Mth.clamp(d / 45.0,
                        0.0, speed());
                r.fly(pos.y, flatTo(pos, pad).scale(v),
                        lowOver(pos, d < 60 ? 10 : LOW), null);
                // LAND needs the heli both within 3 blocks horizontally and slower than 0.2
                // horizontally.
                if (!enemy && home != null && d < 3
                        && new Vec3(r.vel.x, 0, r.vel.z).length() < 0.2) {
                    setPhase(LAND);
                }
            }
            default -> {
                if (home == null) { discard(); return; }
                Vec3 dock = Vec3.atBottomCenterOf(home).add(0, 0.2, 0);
                // Within 0.4 of the dock the pad takes the heli back.
                if (pos.distanceTo(dock) < 0.4) {
                    land(level);
                    return;
                }
                // Settling steps the position directly, without the block clip that move applies.
                // y is clamped so it never sinks below the dock.
                r.settle(pos, dock);
                Vec3 to = pos.add(r.vel);
                setDeltaMovement(r.vel);
                setPos(to.y < dock.y
                        ? new Vec3(to.x, dock.y, to.z) : to);
                attitude();
                return;
            }
        }
        // Every flying phase that gets here advances through move and then publishes its attitude.
        move(level, pos, r.vel);
        attitude();
    }

    private double speed() {
        // Damaged helis fly at 1.125 instead of 1.5.
        return damaged() ? SPEED * 0.75 : SPEED;
    }

    /** The altitude to hold: highest ground below and ahead along the heading, plus height. */
    private double lowOver(Vec3 pos, double height) {
        // Samples the ground below and at 15, 30, 45 and 60 blocks ahead. With 64 below, 80 at 45
        // ahead and LOW, it returns 104.
        Vec3 flat = FixedWing.dirOf(rotorcraft.heading);
        double g = groundAt(pos);
        for (int ahead = 15; ahead <= 60; ahead += 15) {
            g = Math.max(g, groundAt(pos.add(flat.scale(ahead))));
        }
        return g + height;
    }

    /** Write the body pose + the synced attitude for the renderer. */
    private void attitude() {
        Rotorcraft r = rotorcraft;
        // Yaw is the negated heading; the load fallback negates it back.
        setYRot((float) -r.heading);
        entityData.set(DATA_ATT, new Vector3f(
                (float) -r.heading, (float) r.pitch, (float) r.roll));
    }

    private double groundAt(Vec3 p) {
        int x = net.minecraft.util.Mth.floor(p.x);
        int z = net.minecraft.util.Mth.floor(p.z);
        // For an unloaded column it assumes ground 24 below the current y. If every sample is
        // unloaded, lowOver(pos, LOW) returns pos.y and the heli holds its altitude.
        return level().hasChunk(x >> 4, z >> 4)
                ? level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x, z) : p.y - 24;
    }

    /** Step along v; hitting terrain crashes. Outside loaded chunks only the velocity is kept. */
    private void move(ServerLevel level, Vec3 pos, Vec3 v) {
        Vec3 to = pos.add(v);
        if (!level.isLoaded(BlockPos.containing(to))) {
            setDeltaMovement(v);
            return;
        }
        // Uses block collider shapes with fluids ignored, so water does not stop it. Any hit is a
        // crash at the contact point.
        HitResult hit = level.clip(new ClipContext(pos, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            crashAt(level, hit.getLocation());
            return;
        }
        setDeltaMovement(v);
        setPos(to);
    }

    // ── Weapons ─────────────────────────────────────────────────────

    /** Laser-designate the nearest hostile near the target (or the point). */
    private void designate(ServerLevel level) {
        // The first call designates at once; after that it rescans every 10 ticks.
        if (laser != null && timer % 10 != 0) return;
        Entity best = null;
        double bestD = 12;
        // Searches the target's block grown 12 horizontally and 8 vertically, excluding the heli
        // itself.
        for (Entity e : level.getEntities(this, new AABB(
                        BlockPos.containing(target)).inflate(12, 8, 12),
                en -> en.isAlive() && (en instanceof LivingEntity
                        || en instanceof VehicleEntity)
                        && !en.isSpectator())) {
            // Vehicles are judged by their owner, living entities by themselves.
            UUID owner = e instanceof VehicleEntity ve ? ve.owner()
                    : e.getUUID();
            // A candidate is skipped as friendly only when both side and owner are known.
            if (side != null && owner != null
                    && Iff.friendly(level, side, owner)) continue;
            // Keeps the candidate nearest the target, strictly within 12 blocks.
            double d = e.position().distanceTo(target);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        // With no candidate, the bare target point is lased and no entity is held.
        laser = best != null ? best.getBoundingBox().getCenter() : target;
        laserOn = best == null ? null : best.getUUID();
    }

    private void fireMissile(ServerLevel level) {
        MissileType t = kind().missile;
        // Falls back to the target point if nothing has been designated yet.
        Vec3 spot = laser == null ? target : laser;
        Vec3 dir = spot.subtract(position()).normalize();
        // Launches alternate 1.4 blocks to either side of the line of fire, starting on the
        // positive side, and 0.6 below the body.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize()
                .scale(fired % 2 == 0 ? 1.4 : -1.4);
        MissileEntity m = MissileEntity.launchLaser(level, t,
                position().add(side).add(0, -0.6, 0),
                dir.scale(1.0), this, spot, null);
        m.firedFrom(this);
        m.setSide(this.side);
        level.addFreshEntity(m);
        if (onFire != null) onFire.accept(m);
        // Decrementing the synced count is what landing and save data later read back.
        entityData.set(DATA_MISSILES, missiles() - 1);
        fired++;
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                "[{}] #{} fires {} at {}", kind().id, getId(), t.id,
                BlockPos.containing(spot).toShortString());
    }

    private void fireRocket(ServerLevel level) {
        MissileType t = kind().rocket;
        Vec3 dir = target.subtract(position()).normalize();
        // The side alternates with the parity of the remaining rockets, 1.6 out and 0.7 below.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize()
                .scale(rockets() % 2 == 0 ? 1.6 : -1.6);
        // Each rocket aims at the target shifted by Gaussian noise (standard deviation 5 blocks on
        // x and z), not at the laser spot.
        Vec3 aim = target.add(random.nextGaussian() * 5, 0,
                random.nextGaussian() * 5);
        MissileEntity m = MissileEntity.launchFromTube(level, t,
                position().add(side).add(0, -0.7, 0), dir, aim, null);
        m.firedFrom(this);
        m.setSide(this.side);
        level.addFreshEntity(m);
        if (onFire != null) onFire.accept(m);
        entityData.set(DATA_ROCKETS, rockets() - 1);
    }

    // ── Flares (vs infrared seekers) ────────────────────────────────

    private void flares(ServerLevel level) {
        if (flares <= 0 || age < nextFlares) return;
        // Only an IR-homing missile within 140 blocks that is homing on this heli triggers a
        // salvo, at most one per call. Starting from 30 flares at 4 per salvo, eight salvos fire,
        // leaving -2, before the gate closes.
        for (MissileEntity m : level.getEntitiesOfClass(MissileEntity.class,
                getBoundingBox().inflate(140))) {
            if (m.getMissileType().guidance
                    == com.talvitia.advancedwar.missile.MissileType
                    .Guidance.IR_HOMING && m.getHomingTarget() == this) {
                FlareEntity.salvo(level, this, 4);
                flares -= 4;
                nextFlares = age + 40;
                com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                        "[{}] #{} fires flares", kind().id, getId());
                return;
            }
        }
    }

    // ── Laser-designator source ─────────────────────────────────────

    @Nullable @Override
    public Vec3 laserSpot() { return laser; }

    @Nullable @Override
    public Entity laserEntity() {
        // Resolvable only on the server; clients always get null.
        return laserOn != null && level() instanceof ServerLevel sl
                ? sl.getEntity(laserOn) : null;
    }

    // ── Landing / crash ─────────────────────────────────────────────

    private void land(ServerLevel level) {
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                "[{}] #{} lands on its pad", kind().id, getId());
        // Only a helipad block entity at home receives the leftover ammunition; the heli is
        // discarded either way.
        if (home != null
                && level.getBlockEntity(home) instanceof HelipadBlockEntity pad) {
            pad.heliBack(missiles(), rockets());
        }
        discard();
    }

    private void fall(ServerLevel level) {
        // Crash motion comes entirely from the broken-rotor autorotation model.
        rotorcraft.autorotateBroken();
        Vec3 v = rotorcraft.vel;
        Vec3 pos = position();
        // Server-sent smoke every other tick, visible to all watching clients.
        if (age % 2 == 0) {
            level.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    pos.x, pos.y + 1, pos.z, 2, 0.3, 0.3, 0.3, 0.02);
        }
        attitude();
        Vec3 to = pos.add(v);
        // Falling into an unloaded chunk just removes the heli, with no explosion and no pad
        // notice.
        if (!level.isLoaded(BlockPos.containing(to))) {
            discard();
            return;
        }
        // Unlike move, fluids count here, so a water surface also ends the fall.
        HitResult hit = level.clip(new ClipContext(pos, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, this));
        if (hit.getType() != HitResult.Type.MISS) {
            crashAt(level, hit.getLocation());
            return;
        }
        setDeltaMovement(v);
        setPos(to);
    }

    private void crashAt(ServerLevel level, Vec3 at) {
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                "[{}] #{} crashes at {}", kind().id, getId(),
                BlockPos.containing(at).toShortString());
        // The pad learns of the loss only if its chunk is loaded.
        if (home != null && level.isLoaded(home)
                && level.getBlockEntity(home) instanceof HelipadBlockEntity pad) {
            pad.heliLost();
        }
        // A power-3 explosion with fire that does not break blocks, plus airburst effects.
        level.explode(this, at.x, at.y, at.z, 3, true,
                net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        com.talvitia.advancedwar.world.Warheads.airburstFx(level, at, 1);
        discard();
    }

    private void shotDown(ServerLevel level) {
        // Runs once: later hits while crashing do nothing, and RaidHooks hears of the downing
        // before the phase changes.
        if (phase() == CRASH) return;
        com.talvitia.advancedwar.api.RaidHooks.downed(this);
        setPhase(CRASH);
        com.talvitia.advancedwar.world.Warheads.airburstFx(level,
                position(), 0.7f);
    }

    // ── AirTarget ───────────────────────────────────────────────────

    @Nullable @Override public UUID getSide() { return side; }
    /**
     * A damaged heli is far easier for air defense to hit.
     */
    @Override public float getEvasion() { return damaged() ? 0.1f : 0.25f; }
    @Override public com.talvitia.advancedwar.world.AirDefense.TargetClass
    getTargetClass() {
        return com.talvitia.advancedwar.world.AirDefense
                .TargetClass.CRUISE;
    }
    @Nullable @Override public Vec3 getPredictedImpact() { return null; }
    /**
     * Not targetable while on the pad (SPOOL, LAND) or while crashing.
     */
    @Override public boolean isValidAirTarget() {
        return isAlive() && phase() != CRASH && phase() != SPOOL
                && phase() != LAND;
    }

    /** A missile hit: an undamaged airframe survives half the time,
     *  merely damaged. */
    @Override
    public void destroyByInterceptor(ServerLevel level) {
        // An undamaged airframe has a 50% chance to come out merely damaged; a damaged one is
        // always shot down. Health is not touched.
        if (!damaged() && random.nextFloat() < 0.5f) {
            entityData.set(DATA_DAMAGED, true);
            com.talvitia.advancedwar.world.Warheads.airburstFx(
                    level, position(), 0.4f);
            com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                    "[{}] #{} damaged by a missile at {}", kind().id,
                    getId(), blockPosition().toShortString());
            return;
        }
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                "[{}] #{} shot down by a missile at {}", kind().id,
                getId(), blockPosition().toShortString());
        shotDown(level);
    }

    @Override
    public boolean isPickable() {
        // Stays pickable until removed, including while crashing.
        return !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) {
            return false;
        }
        if (phase() == CRASH) return false;
        // Hits that HullPart.once rejects return false and cost no health.
        if (!HullPart.once(hull, source)) return false;
        // Example: from 70, three 25-point hits leave 45, then 20 (now damaged), then -5, which
        // shoots it down.
        health -= amount;
        if (!damaged() && health < 35) {
            entityData.set(DATA_DAMAGED, true);
        }
        if (health <= 0 && level() instanceof ServerLevel sl) {
            com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                    "[{}] #{} shot down at {} by {}", kind().id, getId(),
                    blockPosition().toShortString(), source.getMsgId());
            shotDown(sl);
        }
        return true;
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private static Vec3 flatTo(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // Coincident points give (0,0,1), so callers always receive a unit vector, for instance
        // flatTo(target, pos) while directly over the target.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    private static double horiz(Vec3 a, Vec3 b) {
        // Horizontal distance; altitude is ignored.
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    // ── Client ──────────────────────────────────────────────────────

    private void clientTick() {
        // Previous values are kept for the renderer before this tick's update.
        rotorO = rotor;
        // The rotor winds up during SPOOL and turns slower when crashing.
        int ph = phase();
        // The client's own age drives the spool ramp: 0.55 per tick at age 25, reaching the full
        // 1.1 at age 50. A crashing heli turns at 0.5.
        rotor += ph == SPOOL ? Math.min(1.0f, age / 50.0f) * 1.1f
                : ph == CRASH ? 0.5f
                : 1.1f;

        bankO = bank;
        pitchCO = pitchC;
        sync.tick(this);
        sync.attitude(this, entityData.get(DATA_ATT));
        // pitchC and bank are taken after both FlightSync calls have run for this tick.
        pitchC = getXRot();
        bank = sync.roll();
        // The ambient engine-and-rotor sound, started once this client
        // has seen the heli.
        if (!soundStarted) {
            soundStarted = true;
            AviationClientHooks.heliSound(this);
        }
        // Damaged or crashing helis trail smoke; a crashing one adds flame as well.
        if (damaged() || ph == CRASH) {
            level().addParticle(
                    net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    getX(), getY() + 1.2, getZ(), 0, 0.03, 0);
        }
        if (ph == CRASH) {
            level().addParticle(
                    net.minecraft.core.particles.ParticleTypes.FLAME,
                    getX(), getY() + 1.0, getZ(), 0, 0.02, 0);
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot,
                       int steps) {
        // The default interpolation is replaced. Yaw, pitch and step counts are ignored because
        // attitude arrives through DATA_ATT.
        sync.packet(this, x, y, z); // position smoothing handled by FlightSync
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Visible out to 512 blocks.
        return d < 512 * 512;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Phase is restored directly, bypassing setPhase, so nothing is logged and the phase timer
        // restarts at 0 after a load.
        entityData.set(DATA_PHASE, tag.getByte("Phase"));
        entityData.set(DATA_DAMAGED, tag.getBoolean("Damaged"));
        entityData.set(DATA_MISSILES, tag.getInt("Missiles"));
        entityData.set(DATA_ROCKETS, tag.getInt("Rockets"));
        side = tag.hasUUID("Side") ? tag.getUUID("Side") : null;
        home = NbtUtils.readBlockPos(tag, "Home").orElse(null);
        start = new Vec3(tag.getDouble("SX"), tag.getDouble("SY"),
                tag.getDouble("SZ"));
        target = new Vec3(tag.getDouble("TX"), tag.getDouble("TY"),
                tag.getDouble("TZ"));
        // Egress is purely horizontal, so only its x and z are stored.
        egress = new Vec3(tag.getDouble("EX"), 0, tag.getDouble("EZ"));
        // Missing keys fall back to full health and a full flare load.
        health = tag.contains("Health") ? tag.getFloat("Health") : 70;
        fired = tag.getInt("Fired");
        flares = tag.contains("Flares") ? tag.getInt("Flares") : 30;
        enemy = tag.getBoolean("Enemy");
        age = tag.getInt("Age");
        // If no rotorcraft state was saved, velocity comes from the entity's motion and heading
        // from its negated yaw, the inverse of attitude().
        if (!rotorcraft.load(tag)) {
            rotorcraft.vel = getDeltaMovement();
            rotorcraft.heading = -getYRot();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Keys mirror readAdditionalSaveData one for one.
        tag.putByte("Phase", (byte) phase());
        tag.putBoolean("Damaged", damaged());
        tag.putInt("Missiles", missiles());
        tag.putInt("Rockets", rockets());
        if (side != null) tag.putUUID("Side", side);
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
        tag.putDouble("SX", start.x);
        tag.putDouble("SY", start.y);
        tag.putDouble("SZ", start.z);
        tag.putDouble("TX", target.x);
        tag.putDouble("TY", target.y);
        tag.putDouble("TZ", target.z);
        tag.putDouble("EX", egress.x);
        tag.putDouble("EZ", egress.z);
        tag.putFloat("Health", health);
        tag.putInt("Fired", fired);
        tag.putInt("Flares", flares);
        tag.putBoolean("Enemy", enemy);
        tag.putInt("Age", age);
        // The rotorcraft writes its own keys into the same tag.
        rotorcraft.save(tag);
    }
}
