package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneEntity;
import com.talvitia.advancedwar.defense.drone.DroneTracker;
import com.talvitia.advancedwar.flight.FixedWing;
import com.talvitia.advancedwar.world.Warheads;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Fixed-wing reconnaissance drone. It climbs out after launch, loiters over its
 *  objective, then flies home and comes down under a parachute, back on its
 *  catapult or as its item. */
public class OrlanEntity extends DroneEntity {
    /**
     * Phase values are stored as a byte, both in synced data and in saves.
     */
    public static final int CLIMB = 0, TRANSIT = 1, LOITER = 2, RETURN = 3, LAND = 4;

    /** Orlan payloads. */
    public static final byte CAMERA = 0; // observation (the default)
    public static final byte RELAY = 1;  // comms relay: reports a wider link range while loitering
    public static final byte EW = 2;     // electronic warfare: jams from the air while loitering
    /** Link range reported to the comms net. */
    public static final int LINK_RANGE = 400;
    /** Link range a RELAY reports while loitering. */
    public static final int RELAY_RANGE = 600;
    public static final int LOITER_TICKS = 3000; // ~2.5 min over target
    public static final int ALTITUDE = 55;     // cruise height above ground
    public static final int CIRCLE = 45;      // loiter ring radius
    public static final int SPOT_RADIUS = 64; // what the camera sees
    public static final float SPEED = 1.35f; // blocks/tick (~27 m/s)
    /** Parameters for the shared fixed-wing flight model. */
    private static final FixedWing.Params PARAMS = new FixedWing.Params(
        SPEED, 0.6, 1.9, 40, 4, 14, 16, 1.2, 0.04, 2);
    /** Sink rate under the parachute. */
    private static final double CHUTE_SINK = 0.16;
    private static final EntityDataAccessor<Byte> DATA_PHASE =
        SynchedEntityData.defineId(OrlanEntity.class, EntityDataSerializers.BYTE);
    /** Jamming interference 0..1, synced so the client can show the signal degrade. */
    private static final EntityDataAccessor<Float> DATA_JAM =
        SynchedEntityData.defineId(OrlanEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_PAYLOAD =
        SynchedEntityData.defineId(OrlanEntity.class, EntityDataSerializers.BYTE);

    /**
     * Sightings made without a link. Emptied on every delivery and saved with the entity.
     */
    private final java.util.List<Pending> pending = new java.util.ArrayList<>();
    /** A sighting held in memory while there is no link, delivered once there is one.
     *  It keeps the sighting's kind and label. */
    private record Pending(net.minecraft.core.BlockPos pos, byte kind, String label, long time) {}

    @Nullable
    private net.minecraft.core.BlockPos catapult; // catapult to land back on, if launched from one

    private Vec3 home = Vec3.ZERO;  // return point
    private Vec3 area = Vec3.ZERO;  // where the objective is
    private int loiterLeft = LOITER_TICKS;
    private int spotted; // targets logged by the camera
    private boolean enemy; // enemy recon: its link depends on radio jamming, not the comms net

    /** Accumulated navigation error under GNSS jamming; the landing does not use it. */
    private Vec3 navError = Vec3.ZERO;
    private Vec3 driftDir = Vec3.ZERO;

    /** Banking fixed-wing model. */
    private final FixedWing wing = new FixedWing(PARAMS);

    public float prop; // client-side prop spin accumulator

    public OrlanEntity(EntityType<? extends OrlanEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; // we do our own block-collision ray cast
    }

    /** Launch from the player's hand: the orlan sets off ahead of them for {@code area}. */
    public static OrlanEntity launch(ServerLevel level, net.minecraft.server.level.ServerPlayer player, Vec3 area) {
        return launch(level, player, area, CAMERA);
    }

    /** Launch one from a catapult (no player): it sides with {@code owner} and returns to the catapult. */
    public static OrlanEntity launchFrom(ServerLevel level, Vec3 from, Vec3 dir, Vec3 area,
            @Nullable java.util.UUID owner, byte payload, net.minecraft.core.BlockPos catapult) {
        OrlanEntity o = new OrlanEntity(ReconRegistry.ORLAN.get(), level);
        o.setPos(from);
        o.home = net.minecraft.world.phys.Vec3.atBottomCenterOf(catapult); // lands back ON the catapult
        o.area = area;
        // Stored immutable, so a mutable position passed in cannot change it later.
        o.catapult = catapult.immutable(); // so a clean mission returns here, not to an item
        o.setSide(owner);
        o.entityData.set(DATA_PAYLOAD, payload);
        // The catapult's direction vector is used as given, so its length sets the launch speed.
        o.setDeltaMovement(dir.scale(1.0));
        o.wing.from(o.getDeltaMovement());
        o.attitude();
        AdvancedWar.LOGGER.info("[orlan] launched off the catapult at {} toward {} with payload {}",
            catapult.toShortString(), area, payload);
        return o;
    }

    public static OrlanEntity launch(ServerLevel level, net.minecraft.server.level.ServerPlayer player, Vec3 area, byte payload) {
        OrlanEntity o = new OrlanEntity(ReconRegistry.ORLAN.get(), level);
        o.entityData.set(DATA_PAYLOAD, payload);
        Vec3 look = player.getLookAngle();
        // spawn a short way ahead of the player's eyes
        Vec3 p = player.getEyePosition().add(look.x * 1.5, 0.2, look.z * 1.5);
        o.setPos(p);
        o.home = player.position();
        o.area = area;
        o.setOwner(player);
        o.setSide(player.getUUID()); // launching player = side
        // Unit horizontal bearing plus 0.35 up, renormalised: a climb of about 19° at 0.8 blocks
        // per tick.
        Vec3 dir = new Vec3(area.x - p.x, 0, area.z - p.z).normalize().add(0, 0.35, 0).normalize();
        o.setDeltaMovement(dir.scale(0.8));
        o.wing.from(o.getDeltaMovement());
        o.attitude();
        AdvancedWar.LOGGER.info("[orlan] launched at {} toward {}", p, area);
        return o;
    }

    /** An ENEMY reconnaissance orlan (no owning player): flies to {@code area}, loiters for
     *  {@code loiterTicks}, then despawns on its way home. */
    public static OrlanEntity launchEnemy(ServerLevel level, Vec3 from, Vec3 area, java.util.UUID side, int loiterTicks) {
        OrlanEntity o = new OrlanEntity(ReconRegistry.ORLAN.get(), level);
        o.setPos(from);
        // Home is only where it turns for despawn, never a landing point.
        o.home = from; // it despawns rather than landing
        o.area = area;
        o.enemy = true;
        o.loiterLeft = loiterTicks;
        o.setSide(side);
        Vec3 dir = new Vec3(area.x - from.x, 0, area.z - from.z).normalize().add(0, 0.35, 0).normalize();
        o.setDeltaMovement(dir.scale(0.8));
        o.wing.from(o.getDeltaMovement());
        o.attitude();
        AdvancedWar.LOGGER.info("[orlan] enemy reconnaissance launched at {} toward {}", from, area);
        return o;
    }

    /** Whether this is enemy reconnaissance. */
    public boolean enemy() { return enemy; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_PHASE, (byte) CLIMB);
        b.define(DATA_JAM, 0f);
        b.define(DATA_PAYLOAD, CAMERA);
    }

    /** Fragile airframe. */
    @Override protected float maxHealth() { return 8f; }

    @Override public float getEvasion() { return 0.12f; }

    public int phase() { return entityData.get(DATA_PHASE); }
    /** Which orlan payload this is (CAMERA/RELAY/EW). */
    public byte payload() { return entityData.get(DATA_PAYLOAD); }
    /** Side uuid, if any. */
    @Nullable public java.util.UUID getSideUuid() { return side; }

    /** The item this payload comes back as when it lands. */
    public static net.minecraft.world.item.ItemStack itemFor(byte payload) {
        net.minecraft.world.item.Item it;
        switch (payload) {
            case RELAY -> it = ReconRegistry.ORLAN_RELAY_ITEM.get();
            case EW -> it = ReconRegistry.ORLAN_EW_ITEM.get();
            default -> it = ReconRegistry.ORLAN_ITEM.get();
        }
        return new net.minecraft.world.item.ItemStack(it);
    }

    /** Can sightings be delivered now? Own drones need the comms net, enemy recon an unjammed radio band. */
    private boolean linked(ServerLevel level) {
        // Enemy recon counts as linked while radio jamming at its position is below 0.5.
        if (enemy) return com.talvitia.advancedwar.ad.Jamming.strength(level, position(), side,
            com.talvitia.advancedwar.ad.Jamming.Band.RADIO) < 0.5f;
        return com.talvitia.advancedwar.comms.CommsNet.netOf(level, getUUID()) != null;
    }

    /** Hand held observations over to the recon marks. */
    private void deliver(ServerLevel level) {
        if (pending.isEmpty()) return;
        AdvancedWar.LOGGER.info("[orlan] #{} delivers {} observation(s) over its link", getId(), pending.size());
        // The original sighting time is kept, not the delivery time.
        for (Pending p : pending) ReconMarks.mark(level, side, p.pos(), p.kind(), p.label(), p.time());
        pending.clear();
    }

    /** EW jamming level near this drone (0..1). */
    public float jam() { return entityData.get(DATA_JAM); }

    /** Targets logged by its camera so far. */
    public int spotted() { return spotted; }

    private void setPhase(int p) {
        if (phase() != p) {
            entityData.set(DATA_PHASE, (byte) p);
            AdvancedWar.LOGGER.info("[orlan] #{} -> {} at {}", getId(), p, blockPosition().toShortString());
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Only server-side drones are tracked.
        if (!level().isClientSide) DroneTracker.track(this);
    }

    @Override
    public void tick() {
        super.tick();
        age++;

        // The client only follows the server position and animates; all flight logic runs
        // server-side.
        if (level().isClientSide) {
            followServer();
            prop += 1.7f;
            if (age == 1) ReconClientHooks.droneSound(this);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        int ph = phase();

        // GNSS jamming makes the drone drift off its fix; either jamming band shows as signal loss.
        float gnss = com.talvitia.advancedwar.ad.Jamming.strength(level, position(), side,
            com.talvitia.advancedwar.ad.Jamming.Band.GNSS);
        float radio = com.talvitia.advancedwar.ad.Jamming.strength(level, position(), side,
            com.talvitia.advancedwar.ad.Jamming.Band.RADIO);
        float shown = Math.max(gnss, radio);
        // Synced only on a change above 0.02, to avoid a data update every tick.
        if (Math.abs(shown - jam()) > 0.02f) entityData.set(DATA_JAM, shown);
        // navError only grows and is never reset while airborne. A drift direction, once picked,
        // stays for the flight. Neither is saved, so a reload starts with a true fix.
        if (gnss > 0.25f && ph != LAND) { // dead-reckoning on a fading fix
            // Reference comparison: this holds only until the first pick, because driftDir starts
            // as the Vec3.ZERO constant itself.
            if (driftDir == Vec3.ZERO) {
                double a = random.nextDouble() * Math.PI * 2;
                driftDir = new Vec3(Math.cos(a), 0, Math.sin(a));
                AdvancedWar.LOGGER.info("[orlan] #{} loses satellite navigation at {}", getId(), blockPosition().toShortString());
            }
            // At full GNSS strength this drifts 0.3 blocks per tick, plus noise, so the 90-block
            // cap is reached in about 300 ticks.
            navError = navError.add(driftDir.scale(0.3 * gnss))
                .add(random.nextGaussian() * 0.1, 0, random.nextGaussian() * 0.1);
            if (navError.length() > 90) navError = navError.normalize().scale(90);
        }

        // Own drones report to the comms net (a loitering RELAY with the wider range);
        // a live link hands held sightings over.
        if (age % 20 == 0) {
            if (!enemy && side != null) {
                // ph is the phase read at the start of the tick, so a phase change applies from
                // the next report.
                int range = payload() == RELAY && ph == LOITER ? RELAY_RANGE : LINK_RANGE;
                com.talvitia.advancedwar.comms.CommsNet.report(level, getUUID(), position(), side, range,
                    (byte) 7);
            }
            if (linked(level)) deliver(level); // no-op when empty
        }

        // EW payload jams from the air while loitering
        if (payload() == EW && ph == LOITER && age % 5 == 0) {
            com.talvitia.advancedwar.ad.Jamming.airborne(level, this, side);
        }

        Vec3 pos = position();

        // LAND is final: only the parachute descent runs
        if (ph == LAND) {
            land(level);
            return;
        }

        // navigation aims at where the drone believes its goal is
        Vec3 fix;
        switch (ph) {
            case CLIMB, TRANSIT, LOITER -> fix = area.add(navError);
            default -> fix = home.add(navError); // RETURN
        }
        Vec3 goal = fix;
        double dist = Math.hypot(goal.x - pos.x, goal.z - pos.z);

        // pick the desired heading for this phase
        Vec3 dHat;
        switch (ph) {
            case CLIMB, TRANSIT -> {
                dHat = new Vec3(goal.x - pos.x, 0, goal.z - pos.z).normalize();
                if (ph == CLIMB && pos.y > cruiseY(pos) - 8.0) setPhase(TRANSIT); // reached cruise
                // This also runs during CLIMB, so a target within 53 blocks (CIRCLE + 8) skips
                // TRANSIT. It can overrule the TRANSIT set just above in the same tick.
                if (dist < CIRCLE + 8) setPhase(LOITER); // over the target: loiter
            }
            case LOITER -> {
                Vec3 radial = new Vec3(pos.x - goal.x, 0, pos.z - goal.z);
                // The floor of 1 keeps the division finite when the drone is directly over the
                // goal.
                double r = Math.max(1.0, radial.length());
                radial = radial.scale(1.0 / r);
                // The radial direction rotated a quarter turn, so the orbit always runs the same
                // way round.
                Vec3 tangent = new Vec3(-radial.z, 0, radial.x); // circle around the objective
                // Radial points outward from the objective, so a positive value steers outward. At
                // r = 35, (45 − 35) / 20 = 0.5 pushes outward; at r = 25 or closer the pull
                // reaches its 0.8 limit. Clamping keeps the tangent dominant, so the drone keeps
                // circling instead of diving straight at the ring.
                double correct = Math.max(-0.8, Math.min(0.8, (CIRCLE - r) / 20.0));
                dHat = tangent.add(radial.scale(correct)).normalize(); // steer back onto the ring
                // camera payload spots targets; without a link they are held in memory
                if (age % 20 == 0 && payload() == CAMERA) {
                    // The link is checked once per scan, so every target found in this scan is
                    // either marked or held.
                    boolean link = linked(level);
                    int before = pending.size();
                    spotted += ReconMarks.scan(level, this, side, SPOT_RADIUS, (p, kind, label) -> {
                        if (link) com.talvitia.advancedwar.recon.ReconMarks.mark(level, side, p, kind, label);
                        else {
                            // Replaces any held sighting of the same kind within 8 blocks (squared
                            // distance below 64), so a target seen on every scan is stored once,
                            // with the newest position and time.
                            pending.removeIf(o -> o.kind() == kind && o.pos().distSqr(p) < 64);
                            // Made immutable for the same reason: the scan's position object may
                            // be reused.
                            pending.add(new Pending(p.immutable(), kind, label, level.getGameTime()));
                        }
                    });
                    // Logs only when memory goes from empty to holding something, not on every
                    // scan.
                    if (before == 0 && !pending.isEmpty())
                        AdvancedWar.LOGGER.info("[orlan] #{} has no link: keeps what it sees in memory", getId());
                }
                if (--loiterLeft <= 0) setPhase(RETURN);
            }
            case RETURN -> {
                dHat = new Vec3(goal.x - pos.x, 0, goal.z - pos.z).normalize();
                // Enemy recon never lands. It vanishes at 48 blocks, well before the 12-block LAND
                // switch.
                if (enemy && dist < 48) { // enemy recon despawns near home
                    AdvancedWar.LOGGER.info("[orlan] #{} enemy reconnaissance goes home after spotting {}",
                        getId(), spotted);
                    // Held sightings would be lost with the entity otherwise.
                    deliver(level); // its last sights before the airframe discards
                    discard();
                    return;
                }
                // The RETURN goal includes navError but landing ignores it, so a jammed drone may
                // come down away from home.
                if (dist < 12) setPhase(LAND);
            }
            // Any phase other than the five constants ends in the parachute descent.
            default -> {
                // unknown phase: come down
                land(level);
                return;
            }
        }

        Vec3 want = dHat;

        // Terrain-follow: cruise above the highest ground below and up to 48 blocks ahead.
        Vec3 dirNow = FixedWing.dirOf(wing.heading);
        int ground = groundAt(pos.x, pos.z);
        // Samples 12, 24, 36 and 48 blocks along the current heading, not the wanted one.
        // Integer.MIN_VALUE marks unknown ground, and Math.max lets any known height win.
        for (int ahead = 12; ahead <= 48; ahead += 12)
            ground = Math.max(ground, groundAt(pos.x + dirNow.x * ahead, pos.z + dirNow.z * ahead));
        // With no known ground at all, it holds the current height.
        double wantY = ground == Integer.MIN_VALUE ? pos.y : ground + ALTITUDE;
        // Heading and height are chosen here; the wing model limits how fast it turns and climbs.
        wing.fly(pos.y, FixedWing.headingOf(want), wantY, SPEED);
        Vec3 v = wing.velocity();
        Vec3 to = pos.add(v);
        // Nothing moves this tick, but loiterLeft has already been counted down and phase changes
        // already applied.
        if (!loadedAt(to)) return; // pause rather than fly into unloaded chunks
        // Only block colliders stop it; fluids are ignored.
        var hit = level.clip(new ClipContext(pos, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            AdvancedWar.LOGGER.info("[orlan] #{} flies into the ground at {}", getId(), hit.getLocation());
            crash(level);
            return;
        }
        setDeltaMovement(v);
        setPos(to);
        attitude();

        // Forces RETURN once age passes 9600 ticks (8 minutes at 20 ticks per second), unless it
        // is already landing. It is reached only on ticks that moved, and setPhase ignores a repeat.
        if (age > 160 * 60 && phase() != LAND) setPhase(RETURN); // hard cap: 9600 ticks airborne
    }

    /** Cruise Y: ground under the drone + altitude. */
    private double cruiseY(Vec3 pos) {
        int g = groundAt(pos.x, pos.z);
        return g == Integer.MIN_VALUE ? pos.y : g + ALTITUDE;
    }

    /** Parachute descent. On touchdown it goes back on its catapult if it can,
     *  otherwise it drops as its item. */
    private void land(ServerLevel level) {
        Vec3 pos = position();
        int g = groundAt(pos.x, pos.z);
        Vec3 cur = getDeltaMovement();
        Vec3 drift = new Vec3(0.04, 0, 0.025); // canopy drifts with the wind
        // sink no faster than CHUTE_SINK, easing the carried speed toward the drift
        double vy = Math.max(-CHUTE_SINK, cur.y - 0.03);
        Vec3 v = new Vec3(cur.x + (drift.x - cur.x) * 0.12, vy, cur.z + (drift.z - cur.z) * 0.12);
        setAttitude((float) wing.heading, 25f, (float) (Math.sin(age * 0.12) * 7)); // sway under the canopy
        // Touchdown when the next step would be within 0.2 of the ground top. Over unknown ground
        // it keeps sinking.
        if (g != Integer.MIN_VALUE && pos.y + v.y <= g + 0.2) { // touchdown under canopy
            deliver(level); // hand over what it still holds
            // A clean mission goes back on its catapult; otherwise it drops as its item.
            if (catapult != null && level.isLoaded(catapult)
                && catapult.distSqr(net.minecraft.core.BlockPos.containing(pos)) < 24 * 24
                && level.getBlockEntity(catapult) instanceof OrlanCatapultBlockEntity c
                && c.takeBack(payload())) {
                AdvancedWar.LOGGER.info("[orlan] #{} lands and goes back on its catapult after spotting {}",
                    getId(), spotted);
                discard();
                return;
            }
            ItemEntity item = new ItemEntity(level, pos.x, g + 0.5, pos.z, itemFor(payload()));
            level.addFreshEntity(item);
            AdvancedWar.LOGGER.info("[orlan] #{} lands at {} after spotting {}", getId(), item.blockPosition().toShortString(), spotted);
            discard();
            return;
        }
        setDeltaMovement(v); setPos(pos.add(v));
    }

    /** Copy heading, pitch and bank from the wing model. */
    private void attitude() {
        setAttitude((float) wing.heading, -wing.pitch(false), (float) wing.bank);
    }

    /** Small airburst, then discard. */
    private void crash(ServerLevel level) {
        Warheads.airburstFx(level, position(), 0.3f);
        discard();
    }

    /** Shot down: notifies the raid hooks and crashes. */
    @Override
    protected void shotDown(net.minecraft.world.damagesource.DamageSource source) {
        if (level() instanceof ServerLevel sl) {
            com.talvitia.advancedwar.api.RaidHooks.downed(this);
            AdvancedWar.LOGGER.info("[orlan] shot down at {} by {}", position(), source.getMsgId());
            crash(sl);
        }
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Phase", (byte) phase());
        tag.putDouble("HomeX", home.x); tag.putDouble("HomeY", home.y); tag.putDouble("HomeZ", home.z);
        tag.putDouble("AreaX", area.x); tag.putDouble("AreaY", area.y); tag.putDouble("AreaZ", area.z);
        tag.putInt("Loiter", loiterLeft);
        tag.putInt("Spotted", spotted);
        tag.putBoolean("Enemy", enemy);
        tag.putByte("Payload", payload());
        wing.save(tag);
        if (catapult != null) tag.putLong("Catapult", catapult.asLong());
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag(); // held recon, so a reload keeps it
        for (Pending p : pending) {
            net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
            c.putLong("Pos", p.pos().asLong());
            c.putByte("Kind", p.kind());
            c.putString("Label", p.label());
            c.putLong("Time", p.time());
            list.add(c);
        }
        tag.put("Pending", list);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The stored byte is taken as is. A value outside the known phases falls to the default
        // branch and lands.
        entityData.set(DATA_PHASE, tag.getByte("Phase"));
        home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        area = new Vec3(tag.getDouble("AreaX"), tag.getDouble("AreaY"), tag.getDouble("AreaZ"));
        loiterLeft = tag.getInt("Loiter");
        spotted = tag.getInt("Spotted");
        enemy = tag.getBoolean("Enemy");
        entityData.set(DATA_PAYLOAD, tag.getByte("Payload"));
        // Without saved wing state, the model is rebuilt from the current motion. A
        // near-stationary drone gets SPEED along +Z.
        if (!wing.load(tag))
            wing.from(getDeltaMovement().lengthSqr() > 1e-6 ? getDeltaMovement() : new Vec3(0, 0, SPEED));
        catapult = tag.contains("Catapult") ? net.minecraft.core.BlockPos.of(tag.getLong("Catapult")) : null;
        pending.clear();
        // Tag type 10 is a compound tag, so only compound entries are read.
        for (net.minecraft.nbt.Tag t : tag.getList("Pending", 10)) {
            net.minecraft.nbt.CompoundTag c = (net.minecraft.nbt.CompoundTag) t;
            pending.add(new Pending(net.minecraft.core.BlockPos.of(c.getLong("Pos")), c.getByte("Kind"),
                c.getString("Label"), c.getLong("Time")));
        }
    }
}
