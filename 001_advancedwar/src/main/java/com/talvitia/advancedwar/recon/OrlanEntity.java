package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.comms.CommsNet;
import com.talvitia.advancedwar.defense.drone.DroneEntity;
import com.talvitia.advancedwar.defense.drone.DroneTracker;
import com.talvitia.advancedwar.world.Warheads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Orlan reconnaissance drone. It flies out to an area, orbits it, and returns home, where it docks
 * on its catapult or drops as an item. Three payloads:
 * <ul>
 *   <li>CAMERA: while loitering it scans around the orbit through {@link ReconMarks} and marks what
 *       it sees, or keeps the sightings in memory while it has no link.</li>
 *   <li>RELAY: the same orbit, but on station it reports a wider comms reach.</li>
 *   <li>EW: on station it is an airborne jammer.</li>
 * </ul>
 * GNSS jamming makes its navigation drift.
 */
public class OrlanEntity extends DroneEntity {

    // Flight phases, serialized as a byte.
    public static final int CLIMB = 0;
    /**
     * Phases are synced and saved as raw bytes, so renumbering changes what a reloaded flight
     * resumes as; any unlisted value is flown as LAND.
     */
    public static final int TRANSIT = 1;
    public static final int LOITER = 2;
    public static final int RETURN = 3;
    public static final int LAND = 4;

    // Payload — also the item it flies out as (a retrieved frame keeps its kind).
    public static final byte CAMERA = 0;
    /**
     * An unlisted payload byte has no on-station effect, yet itemFor still returns the camera item
     * for it.
     */
    public static final byte RELAY = 1;
    public static final byte EW = 2;

    /** Radio reach reported to the comms net. */
    public static final int LINK_RANGE = 400;
    /** Reach reported by a relay Orlan on station. */
    public static final int RELAY_RANGE = 600;
    /** Default loiter time, in ticks. */
    public static final int LOITER_TICKS = 3000;
    /** Cruise altitude over the ground. */
    public static final int ALTITUDE = 55;
    /** Orbit radius around the area. */
    public static final int CIRCLE = 45;
    /** Spot detection radius around the orbit. */
    public static final int SPOT_RADIUS = 64;
    /** Top speed, blocks/tick. */
    public static final float SPEED = 1.35F;

    /** Synced flight phase, jamming level and payload. */
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(OrlanEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_JAM =
            SynchedEntityData.defineId(OrlanEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_PAYLOAD =
            SynchedEntityData.defineId(OrlanEntity.class, EntityDataSerializers.BYTE);

    /** Observations made off-link, held until a link is available. */
    private record Pending(BlockPos pos, byte kind, String label, long time) {}

    /**
     * Filled only while a camera Orlan loiters without a link; saved with the entity and emptied
     * by deliver.
     */
    private final List<Pending> pending = new ArrayList<>();

    /** The catapult that launched it and takes it back. */
    @Nullable private BlockPos catapult;
    /** Where it returns to. */
    private Vec3 home = Vec3.ZERO;
    /**
     * Orbit centre. Only X and Z steer the flight; cruise height comes from the terrain.
     */
    private Vec3 area = Vec3.ZERO;
    /**
     * Counts down once per LOITER tick: 3000 ticks is 150 seconds at 20 ticks per second.
     */
    private int loiterLeft = LOITER_TICKS;
    /** Sightings tally, logged on landing. */
    private int spotted;
    /** Enemy reconnaissance: flies out, observes, and vanishes near home instead of landing. */
    private boolean enemy;
    /** Accumulated navigation drift under GNSS jamming, and the direction it drifts in. */
    private Vec3 navError = Vec3.ZERO;
    /**
     * Neither field is saved, so a reloaded drone starts with no drift. The identity check in tick
     * relies on driftDir holding the Vec3.ZERO constant itself until a direction is picked.
     */
    private Vec3 driftDir = Vec3.ZERO;

    /** Accumulated propeller phase, animated client-side. */
    public float prop;

    public OrlanEntity(EntityType<? extends OrlanEntity> type, Level level) {
        super(type, level);
        // Vanilla movement and collision are off; tick moves it with setPos and its own block
        // clip, which is the only way it can hit terrain.
        this.noPhysics = true;
    }

    /** Launch a camera Orlan over {@code area} for {@code player}. */
    public static OrlanEntity launch(ServerLevel level, ServerPlayer player, Vec3 area) {
        return launch(level, player, area, CAMERA);
    }

    /** The catapult block's launch: spawn at {@code from} on the given side, with {@code dir}
     *  as the initial heading. */
    public static OrlanEntity launchFrom(ServerLevel level, Vec3 from, Vec3 dir, Vec3 area,
                                         @Nullable UUID owner, byte payload, BlockPos catapult) {
        OrlanEntity o = new OrlanEntity(ReconRegistry.ORLAN.get(), level);
        o.setPos(from);
        o.home = Vec3.atBottomCenterOf(catapult);
        o.area = area;
        // Stored immutable because the caller's position may be mutable and is kept for the whole
        // flight.
        o.catapult = catapult.immutable();
        // No owning player is set here, only the side.
        o.setSide(owner);
        o.entityData.set(DATA_PAYLOAD, payload);
        // The starting speed is the length of dir; each tick then adds 0.05 until SPEED.
        o.setDeltaMovement(dir.scale(1.0));
        o.faceVelocity(dir);
        AdvancedWar.LOGGER.info("[orlan] launched off the catapult at {} toward {} with payload {}",
                catapult.toShortString(), area, payload);
        return o;
    }

    /** {@code player} launches one from the hand. */
    public static OrlanEntity launch(ServerLevel level, ServerPlayer player, Vec3 area, byte payload) {
        OrlanEntity o = new OrlanEntity(ReconRegistry.ORLAN.get(), level);
        o.entityData.set(DATA_PAYLOAD, payload);
        Vec3 look = player.getLookAngle();
        // The offset uses the look vector's horizontal parts, which shrink toward zero when the
        // player looks steeply up or down.
        Vec3 p = player.getEyePosition().add(look.x * 1.5, 0.2, look.z * 1.5);
        o.setPos(p);
        // Home is where the player stood at launch, not where they are on return.
        o.home = player.position();
        o.area = area;
        o.setOwner(player);
        o.setSide(player.getUUID());
        // Flat heading to the area, then tilted up: 0.35 over 1 is about 19 degrees of climb. With
        // the area straight overhead the flat part normalizes to zero and the drone leaves
        // vertically.
        Vec3 dir = new Vec3(area.x - p.x, 0, area.z - p.z).normalize().add(0, 0.35, 0).normalize();
        o.setDeltaMovement(dir.scale(0.8));
        o.faceVelocity(dir);
        AdvancedWar.LOGGER.info("[orlan] launched at {} toward {}", p, area);
        return o;
    }

    /**
     * The enemy launches an Orlan of its own. It has no owner, only the hostile side; it flies over,
     * loiters, and vanishes once it is back near home.
     *
     * @param loiter how many ticks it spends circling over the area before going home
     */
    public static OrlanEntity launchEnemy(ServerLevel level, Vec3 from, Vec3 area,
                                          UUID side, int loiter) {
        OrlanEntity o = new OrlanEntity(ReconRegistry.ORLAN.get(), level);
        o.setPos(from);
        o.home = from;
        o.area = area;
        o.enemy = true;
        // A loiter of zero or less turns for home on its first LOITER tick.
        o.loiterLeft = loiter;
        o.setSide(side);
        Vec3 dir = new Vec3(area.x - from.x, 0, area.z - from.z).normalize().add(0, 0.35, 0).normalize();
        o.setDeltaMovement(dir.scale(0.8));
        o.faceVelocity(dir);
        AdvancedWar.LOGGER.info("[orlan] enemy reconnaissance launched at {} toward {}", from, area);
        return o;
    }

    /** A hostile reconnaissance flight, not one of ours. */
    public boolean enemy() {
        return enemy;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_PHASE, (byte) CLIMB);
        b.define(DATA_JAM, 0f);
        b.define(DATA_PAYLOAD, CAMERA);
    }

    @Override
    protected float maxHealth() {
        return 8.0F;
    }

    @Override
    public float getEvasion() {
        return 0.12F;
    }

    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    public byte payload() {
        return entityData.get(DATA_PAYLOAD);
    }

    /** The side this Orlan reports marks for. */
    @Nullable
    public UUID getSideUuid() {
        return side;
    }

    /** The item an Orlan becomes when it lands — the payload decides which. */
    public static ItemStack itemFor(byte payload) {
        // Unlisted payloads fall back to the camera item.
        ReconItems.Orlan item = switch (payload) {
            case RELAY -> ReconRegistry.ORLAN_RELAY_ITEM.get();
            case EW -> ReconRegistry.ORLAN_EW_ITEM.get();
            default -> ReconRegistry.ORLAN_ITEM.get();
        };
        return new ItemStack(item);
    }

    /**
     * Whether its observations can be delivered right now: our own Orlans need to be on a comms net.
     */
    private boolean linked(ServerLevel level) {
        if (enemy) {
            // An enemy Orlan counts as linked unless radio jamming around it is strong.
            return Jamming.strength(level, position(), side, Jamming.Band.RADIO) < 0.5f;
        }
        // Our own Orlans count as linked only while the comms net finds a net for this entity's
        // UUID, the one it reports under every second.
        return CommsNet.netOf(level, getUUID()) != null;
    }

    /** Flush anything held in memory over a live link. A delivery is an event — it says so in the log. */
    private void deliver(ServerLevel level) {
        if (pending.isEmpty()) return;
        AdvancedWar.LOGGER.info("[orlan] #{} delivers {} observation(s) over its link", getId(), pending.size());
        // Each mark keeps the time it was seen, not the time it is delivered.
        for (Pending p : pending) ReconMarks.mark(level, side, p.pos(), p.kind(), p.label(), p.time());
        pending.clear();
    }

    /** How much jamming it is in (0..1), synced to the client. */
    public float jam() {
        return entityData.get(DATA_JAM);
    }

    /** Sightings made this flight. */
    public int spotted() {
        return spotted;
    }

    private void setPhase(int p) {
        // Only a real change is synced and logged, so calling this every tick is harmless.
        if (phase() != p) {
            entityData.set(DATA_PHASE, (byte) p);
            AdvancedWar.LOGGER.info("[orlan] #{} -> {} at {}", getId(), p, blockPosition().toShortString());
        }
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
        // Counts on both sides. The client uses age 1 to start the sound once; the server uses it
        // for the per-second and per-5-tick work and the 9600-tick limit.
        age++;

        if (level().isClientSide) {
            prop += 1.7f;   // propeller phase, animated only on the client
            if (age == 1) ReconClientHooks.droneSound(this);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        int ph = phase();

        // GNSS jamming makes its navigation drift; the synced jam level is the stronger of GNSS and radio.
        float gnss = Jamming.strength(level, position(), side, Jamming.Band.GNSS);
        float radio = Jamming.strength(level, position(), side, Jamming.Band.RADIO);
        float shown = Math.max(gnss, radio);
        // Changes of 0.02 or less are not sent, so the client's value can lag by that much.
        if (Math.abs(shown - jam()) > 0.02f) entityData.set(DATA_JAM, shown);
        // Drift only grows, never decays, and stops growing once landing starts. At full GNSS
        // jamming it gains 0.3 blocks per tick and reaches the 90-block cap after about 300 ticks.
        if (gnss > 0.25f && ph != LAND) {
            if (driftDir == Vec3.ZERO) {
                double a = random.nextDouble() * Math.PI * 2;
                driftDir = new Vec3(Math.cos(a), 0, Math.sin(a));
                AdvancedWar.LOGGER.info("[orlan] #{} loses satellite navigation at {}",
                        getId(), blockPosition().toShortString());
            }
            navError = navError.add(driftDir.scale(0.3 * gnss))
                    .add(random.nextGaussian() * 0.1, 0, random.nextGaussian() * 0.1);
            if (navError.length() > 90) navError = navError.normalize().scale(90);
        }

        // Every second: our own Orlans report to the comms net (a relay on station with a wider
        // reach), and a live link receives what memory is holding.
        if (age % 20 == 0) {
            if (!enemy && side != null) {
                // The wider relay reach applies only while loitering; in transit and on return a
                // relay reports LINK_RANGE.
                int range = (payload() == RELAY && ph == LOITER) ? RELAY_RANGE : LINK_RANGE;
                CommsNet.report(level, getUUID(), position(), side, range, (byte) 7);
            }
            // The link is checked every second in every phase, so held sightings go out as soon as
            // one appears.
            if (linked(level)) deliver(level);
        }
        // An EW Orlan on station jams from the air.
        if (payload() == EW && ph == LOITER && age % 5 == 0) Jamming.airborne(level, this, side);

        Vec3 pos = position();
        Vec3 goal;
        switch (ph) {
            // Drift shifts the believed target, so a jammed drone orbits or heads home offset by
            // navError.
            case CLIMB, TRANSIT, LOITER -> goal = area.add(navError);
            default -> goal = home.add(navError);                       // RETURN / LAND
        }
        // Horizontal distance only; height never affects the phase changes.
        double dist = Math.hypot(goal.x - pos.x, goal.z - pos.z);

        Vec3 horiz; // horizontal travel direction
        switch (ph) {
            case CLIMB, TRANSIT -> {
                horiz = new Vec3(goal.x - pos.x, 0, goal.z - pos.z).normalize();
                // Both checks run in the same tick, so a climb that starts within 53 blocks of the
                // area goes straight to LOITER.
                if (ph == CLIMB && pos.y > cruiseY(pos) - 8) setPhase(TRANSIT);
                if (dist < CIRCLE + 8) setPhase(LOITER);   // reached the area: start observing
            }
            case LOITER -> {
                // Tangential orbit with a gentle radial pull to CIRCLE blocks.
                Vec3 radial = new Vec3(pos.x - goal.x, 0, pos.z - goal.z);
                // The floor of 1 avoids dividing by zero over the centre.
                double r = Math.max(1, radial.length());
                radial = radial.scale(1 / r);
                Vec3 tangent = new Vec3(-radial.z, 0, radial.x);
                // Radial pull is (CIRCLE - r) / 20, capped at 0.8: at r 25 it pushes out by 0.8,
                // at 45 the path is pure tangent, at 65 it pulls in by 0.8.
                horiz = tangent.add(radial.scale(Mth.clamp((CIRCLE - r) / 20.0, -0.8, 0.8))).normalize();
                // Only a camera payload scans.
                if (age % 20 == 0 && payload() == CAMERA) {
                    // With a live link sightings are marked at once; without one they are held in memory.
                    boolean link = linked(level);
                    int before = pending.size();
                    spotted += ReconMarks.scan(level, this, side, SPOT_RADIUS, (p, kind, label) -> {
                        if (link) {
                            ReconMarks.mark(level, side, p, kind, label);
                        } else {
                            // re-seeing a spot replaces the older entry of the same kind nearby
                            pending.removeIf(o -> o.kind() == kind && o.pos().distSqr(p) < 64.0);
                            pending.add(new Pending(p.immutable(), kind, label, level.getGameTime()));
                        }
                    });
                    // Logged only when memory goes from empty to holding something.
                    if (before == 0 && !pending.isEmpty()) {
                        AdvancedWar.LOGGER.info("[orlan] #{} has no link: keeps what it sees in memory", getId());
                    }
                }
                if (--loiterLeft <= 0) setPhase(RETURN);
            }
            case RETURN -> {
                horiz = new Vec3(goal.x - pos.x, 0, goal.z - pos.z).normalize();
                // An enemy Orlan does not land: it vanishes once it is near home.
                if (enemy && dist < 48) {
                    AdvancedWar.LOGGER.info("[orlan] #{} enemy reconnaissance goes home after spotting {}",
                            getId(), spotted);
                    deliver(level);
                    discard();
                    return;
                }
                if (dist < 12) setPhase(LAND);
            }
            // Any unlisted phase byte also lands here.
            default -> { // LAND
                land(level);
                return;
            }
        }

        // Peak-ahead terrain avoidance: clear the lookahead max plus a margin.
        int ground = groundAt(pos.x, pos.z);
        for (int ahead = 12; ahead <= 48; ahead += 12) {
            ground = Math.max(ground, groundAt(pos.x + horiz.x * ahead, pos.z + horiz.z * ahead));
        }
        double wantY = (ground == Integer.MIN_VALUE) ? pos.y : ground + ALTITUDE;
        // At 30 blocks too low the rate is 1.5, capped to a 0.5 climb; at 10 too high it is -0.5,
        // capped to a 0.25 sink.
        double climb = Mth.clamp((wantY - pos.y) / 20.0, -0.25, 0.5);

        Vec3 want = horiz.scale(SPEED).add(0, climb, 0);
        Vec3 cur = getDeltaMovement();
        // From a standstill there is no heading to turn from, so it takes the wanted one directly.
        Vec3 dir = turnTowards(cur.lengthSqr() < 1.0e-6 ? want.normalize() : cur.normalize(),
                want.normalize(), 3.5);
        // From the hand launch's 0.8 it reaches SPEED in 11 ticks.
        double speed = Math.min(SPEED, cur.length() + 0.05);  // accelerate gently
        Vec3 v = dir.scale(speed);

        Vec3 to = pos.add(v);
        // With the destination unloaded it holds still for the tick and skips the age limit too.
        if (!loadedAt(to)) return;
        // Fluids are ignored; any block collider in the path destroys it.
        HitResult hit = level.clip(new ClipContext(pos, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            AdvancedWar.LOGGER.info("[orlan] #{} flies into the ground at {}", getId(), hit.getLocation());
            crash(level);
            return;
        }
        setDeltaMovement(v);
        setPos(to);
        faceVelocity(v);

        // 9600 ticks is 8 minutes at 20 ticks per second; in CLIMB or TRANSIT this also sends it
        // home.
        if (age > 9600) setPhase(RETURN); // hard stop: never orbit forever
    }

    private double cruiseY(Vec3 pos) {
        int g = groundAt(pos.x, pos.z);
        return (g == Integer.MIN_VALUE) ? pos.y : g + ALTITUDE;
    }

    /** Final descent; on touchdown it docks on its catapult or drops as an item. */
    private void land(ServerLevel level) {
        Vec3 pos = position();
        int g = groundAt(pos.x, pos.z);
        // Horizontal speed loses 10% per tick while it sinks a fixed 0.25.
        Vec3 v = new Vec3(getDeltaMovement().x * 0.9, -0.25, getDeltaMovement().z * 0.9);
        if (age % 3 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 1.2, pos.z, 1, 0.3, 0.1, 0.3, 0);
        }
        if (g != Integer.MIN_VALUE && pos.y + v.y <= g + 0.2) {
            // Touchdown. If the catapult is loaded and close, the drone docks by itself; otherwise it
            // is a physical item the pilot must walk back and retrieve.
            deliver(level);
            // Docks only if the catapult is loaded, under 24 blocks away (distance squared under
            // 576) and still a catapult that accepts this payload; otherwise it drops as an item.
            if (catapult != null && level.isLoaded(catapult)
                    && catapult.distSqr(BlockPos.containing(pos)) < 24 * 24
                    && level.getBlockEntity(catapult) instanceof OrlanCatapultBlockEntity c
                    && c.takeBack(payload())) {
                AdvancedWar.LOGGER.info("[orlan] #{} lands and goes back on its catapult after spotting {}",
                        getId(), spotted);
                discard();
                return;
            }
            ItemEntity item = new ItemEntity(level, pos.x, g + 0.5, pos.z, itemFor(payload()));
            level.addFreshEntity(item);
            AdvancedWar.LOGGER.info("[orlan] #{} lands at {} after spotting {}",
                    getId(), item.blockPosition().toShortString(), spotted);
            discard();
            return;
        }
        setDeltaMovement(v);
        setPos(pos.add(v));
    }

    /** Hit / crashed: a small FX and a gone airframe. */
    private void crash(ServerLevel level) {
        Warheads.airburstFx(level, position(), 0.3f);
        discard();
    }

    @Override
    protected void shotDown(DamageSource source) {
        // Only the server handles the loss; on the client nothing happens.
        if (level() instanceof ServerLevel sl) {
            RaidHooks.downed(this);
            AdvancedWar.LOGGER.info("[orlan] shot down at {} by {}", position(), source.getMsgId());
            crash(sl);
        }
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Server updates are applied at once; steps is not used, so there is no smoothing.
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Phase", (byte) phase());
        tag.putDouble("HomeX", home.x);
        tag.putDouble("HomeY", home.y);
        tag.putDouble("HomeZ", home.z);
        tag.putDouble("AreaX", area.x);
        tag.putDouble("AreaY", area.y);
        tag.putDouble("AreaZ", area.z);
        tag.putInt("Loiter", loiterLeft);
        tag.putInt("Spotted", spotted);
        tag.putBoolean("Enemy", enemy);
        tag.putByte("Payload", payload());
        // Omitted with no catapult; reading checks for the key and restores null.
        if (catapult != null) tag.putLong("Catapult", catapult.asLong());
        ListTag list = new ListTag();
        for (Pending p : pending) {
            CompoundTag c = new CompoundTag();
            c.putLong("Pos", p.pos().asLong());
            c.putByte("Kind", p.kind());
            c.putString("Label", p.label());
            c.putLong("Time", p.time());
            list.add(c);
        }
        tag.put("Pending", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_PHASE, tag.getByte("Phase"));
        home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        area = new Vec3(tag.getDouble("AreaX"), tag.getDouble("AreaY"), tag.getDouble("AreaZ"));
        loiterLeft = tag.getInt("Loiter");
        spotted = tag.getInt("Spotted");
        enemy = tag.getBoolean("Enemy");
        entityData.set(DATA_PAYLOAD, tag.getByte("Payload"));
        catapult = tag.contains("Catapult") ? BlockPos.of(tag.getLong("Catapult")) : null;
        pending.clear();
        // 10 is the NBT compound type; a list stored with another element type reads as empty.
        for (Tag t : tag.getList("Pending", 10)) {
            var c = (CompoundTag) t;
            pending.add(new Pending(BlockPos.of(c.getLong("Pos")),
                    c.getByte("Kind"), c.getString("Label"), c.getLong("Time")));
        }
    }
}
