/*
 * Runs enemy raids against a spot in a level, driven once per game tick for each level. start
 * builds a Raid, queues a reconnaissance launch when no recent marks exist, and adds it to the
 * static RAIDS list that every other method reads. tick moves each raid through RECON, WAIT,
 * STRIKE and DONE, spawning queued launches once their chunk is entity-ticking and removing raids
 * that reach DONE. When the wait ends, planStrike fills the queue from the marks. The hooks set by
 * init feed shot-down and impact events back into the raid's tallies, and finish turns those
 * tallies into a siren result, a chat summary and awards.
 */
package com.talvitia.advancedwar.raid;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.aviation.AircraftEntity;
import com.talvitia.advancedwar.base.EnemyBases;
import com.talvitia.advancedwar.defense.drone.GeranEntity;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.naval.SeaDroneEntity;
import com.talvitia.advancedwar.naval.ShipEntity;
import com.talvitia.advancedwar.recon.OrlanEntity;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.side.Sides;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Enemy raids on a post: an optional reconnaissance flight, then a strike planned from the
 * reconnaissance marks and launched from the direction of an enemy base, and finally a summary
 * for the defenders.
 */
public final class RaidManager {

    /**
     * Side given to every spawned raid entity, and the side whose recon marks decide whether
     * reconnaissance is skipped and what the strike aims at.
     */
    public static final UUID ENEMY = Sides.AI;
    /**
     * Put on every entity a raid spawns or registers; the hooks installed by init ignore anything
     * without it, so an untagged entity is never tallied.
     */
    public static final String TAG = "advancedwar_raid";

    /**
     * name is the translation key shown in the summary, distance is the nominal launch distance
     * from the raid center in blocks, and spread is the random plus-or-minus scatter applied to
     * it; FAB is never queued, so its zeros are unused.
     */
    public enum Kind {
        RECON("entity.advancedwar.orlan10", 430, 30),
        GERAN("entity.advancedwar.geran", 600, 40),
        KALIBR("missile.advancedwar.kalibr", 800, 40),
        ISKANDER("missile.advancedwar.iskander", 1000, 50),
        KINZHAL("missile.advancedwar.kinzhal", 1150, 50),
        SU34("entity.advancedwar.su34", 1300, 60),
        /** a bomb the Su-34 has already dropped */
        FAB("missile.advancedwar.fab500", 0, 0),
        SHIP("entity.advancedwar.buyan_m", 760, 30),
        SEA_DRONE("entity.advancedwar.sea_drone", 620, 40);

        final String name;
        final int distance, spread;
        Kind(String name, int distance, int spread) {
            this.name = name;
            this.distance = distance;
            this.spread = spread;
        }
    }

    /**
     * One queued sortie: at is the game tick it is due to spawn, from is the launch point and
     * target the aim point passed to the spawned entity.
     */
    private static final class Launch {
        final Kind kind;
        final Vec3 from, target;
        final long at;
        /** ticks spent waiting for the launch chunk to load; after too long the launch is dropped */
        int waited;
        Launch(Kind kind, Vec3 from, Vec3 target, long at) {
            this.kind = kind;
            this.from = from;
            this.target = target;
            this.at = at;
        }
    }

    /**
     * State of one raid; stage holds one of the RECON, WAIT, STRIKE, DONE codes and stageAt the
     * tick that stage began, which the timeouts measure from.
     */
    private static final class Raid {
        final int id;
        final ServerLevel level;
        /** the siren the raid was called on; null if the target was not a siren */
        @Nullable final BlockPos post;
        @Nullable final UUID owner;
        final Vec3 center;
        final int wave;
        /** direction the raid comes from: towards the enemy base if there is one, else random */
        final double bearing;

        int stage;
        long stageAt;
        /**
         * The reconnaissance drone is tracked only here, never in alive or tally, so it neither
         * keeps the strike open nor counts in the totals.
         */
        @Nullable UUID recon;
        boolean reconSent, reconDowned;
        int reconMarks;
        final List<Launch> queue = new ArrayList<>();
        /**
         * Raid entities still in flight, keyed by UUID; entries leave on being downed, on
         * striking, or when the level can no longer find the entity.
         */
        final Map<UUID, Kind> alive = new HashMap<>();
        /** distance to the enemy base this raid launches from; 0 if there is none */
        double baseDist;
        /** 0.4..1, from the base's strike share; 1 without a base */
        double strength = 1.0;
        /** per kind: launched, shot down, got through */
        final EnumMap<Kind, int[]> tally = new EnumMap<>(Kind.class);
        int decoysHit;

        Raid(int id, ServerLevel level, @Nullable BlockPos post, @Nullable UUID owner, Vec3 center,
                int wave, double bearing) {
            this.id = id;
            this.level = level;
            this.post = post;
            this.owner = owner;
            this.center = center;
            this.wave = wave;
            this.bearing = bearing;
        }

        /**
         * Creates a zeroed launched/downed/through triple on first use, so callers can increment
         * without a null check.
         */
        int[] tally(Kind k) {
            return tally.computeIfAbsent(k, x -> new int[3]);
        }
    }

    /**
     * Shared by all levels; tick(level) only advances entries whose level matches. clear empties
     * the list but does not reset nextId.
     */
    private static final List<Raid> RAIDS = new ArrayList<>();
    private static int nextId = 1;

    /**
     * Durations in game ticks: RECON_LOITER is handed to the reconnaissance drone, PAUSE is the
     * wait after reconnaissance, and the two timeouts force a stage to end; 1200 ticks is one
     * minute at 20 ticks per second.
     */
    private static final int RECON_LOITER = 1200;
    private static final int PAUSE = 300;
    private static final int STRIKE_TIMEOUT = 7200;
    private static final int RECON_TIMEOUT = 4800;

    /**
     * The stage codes double as indexes into the name array in describe, so their order must match
     * it.
     */
    private static final int RECON = 0, WAIT = 1, STRIKE = 2, DONE = 3;

    private RaidManager() {
    }

    /**
     * Assigns the hook fields, replacing whatever handler was there; until this runs, shot-down
     * and impact events never reach a raid.
     */
    public static void init() {
        RaidHooks.downed = e -> {
            if (e.getTags().contains(TAG)) {
                downed(e);
            }
        };
        RaidHooks.struck = (e, at) -> {
            if (e.getTags().contains(TAG)) {
                struck(e, at);
            }
        };
    }

    public static void clear() {
        RAIDS.clear();
    }

    /**
     * True if any raid in the same level has its center closer than radius to near.
     */
    public static boolean active(ServerLevel level, Vec3 near, double radius) {
        for (Raid r : RAIDS) {
            if (r.level == level && r.center.distanceTo(near) < radius) {
                return true;
            }
        }
        return false;
    }

    public static int count() {
        return RAIDS.size();
    }

    /** Starts a raid on a siren; a wave of 0 or less uses the post's raid count plus one. */
    public static boolean start(ServerLevel level, SirenBlockEntity post, int wave) {
        return start(level, post.getBlockPos(), post.owner(), wave > 0 ? wave : post.raids() + 1, true);
    }

    /**
     * @param wave wave number, raised to at least 1
     * @param recon send reconnaissance first; if the marks are fresh, strike without it
     */
    public static boolean start(ServerLevel level, BlockPos where, @Nullable UUID owner, int wave, boolean recon) {
        // Only one raid may run within 400 blocks; a second start there returns false before
        // anything is created.
        Vec3 center = Vec3.atCenterOf(where);
        if (active(level, center, 400)) {
            AdvancedWar.LOGGER.info("[raid] a raid is already on near {}", where.toShortString());
            return false;
        }
        RandomSource rnd = level.random;
        // post is kept only when a siren block entity really stands at the spot, so finish reports
        // back only to a siren.
        BlockPos post = level.getBlockEntity(where) instanceof SirenBlockEntity ? where : null;
        // A random heading is the default and is also what EnemyBases.forRaid receives.
        double bearing = rnd.nextDouble() * Math.PI * 2;
        double baseDist = 0;
        double strength = 1;
        EnemyBases.Base base = EnemyBases.forRaid(level, center, Math.max(1, wave), bearing);
        if (base != null && base.where() != null) {
            BlockPos at = base.where();
            double dx = at.getX() + 0.5 - center.x;
            double dz = at.getZ() + 0.5 - center.z;
            // atan2(dx, dz) matches how from places points (x from sin, z from cos): a base
            // straight along +z gives bearing 0 and launch points at center plus (0, 0, d). A
            // small Gaussian wobble keeps raids from lining up exactly.
            bearing = Math.atan2(dx, dz) + rnd.nextGaussian() * 0.05;
            baseDist = Math.sqrt(dx * dx + dz * dz);
            // Example: a strike share of 0.5 gives 0.4 + 0.3 = 0.7; a share between 0 and 1 keeps
            // strength within 0.4..1.
            strength = 0.4 + 0.6 * base.strikeShare();
        }
        Raid r = new Raid(nextId++, level, post, owner, center, Math.max(1, wave), bearing);
        r.baseDist = baseDist;
        r.strength = strength;
        long now = level.getGameTime();
        // Two or more enemy marks within 220 blocks count as known targets and skip reconnaissance
        // even when recon is requested.
        boolean known = freshMarks(level, center) >= 2;
        if (recon && !known) {
            r.stage = RECON;
            // The reconnaissance launch is due 40 ticks from now, already inside the 80-tick
            // preload window of launches, so its chunk ticket is requested on the next tick.
            r.queue.add(new Launch(Kind.RECON, from(r, Kind.RECON, rnd), center, now + 40));
            r.reconSent = true;
        } else {
            // Without reconnaissance the raid goes straight to WAIT, which then lasts only 60
            // ticks instead of PAUSE.
            r.stage = WAIT;
        }
        r.stageAt = now;
        RAIDS.add(r);
        AdvancedWar.LOGGER.info("[raid] #{} wave {} on {} from heading {}{}",
                r.id, r.wave, where.toShortString(), (int) Math.toDegrees(r.bearing),
                r.reconSent ? ", reconnaissance first" : known ? ", targets already known" : "");
        return true;
    }

    /**
     * Counts every mark ReconMarks returns for the enemy side within 220 blocks of center; no
     * other filter is applied here.
     */
    private static int freshMarks(ServerLevel level, Vec3 center) {
        int n = 0;
        for (ReconMarks.Mark m : ReconMarks.marks(level, ENEMY)) {
            if (Vec3.atCenterOf(m.pos()).distanceTo(center) < 220) {
                n++;
            }
        }
        return n;
    }

    /**
     * Launch point of a sortie: along the raid's bearing at the kind's distance, capped by the
     * base distance for the short-range kinds, with some scatter.
     */
    private static Vec3 from(Raid r, Kind k, RandomSource rnd) {
        // Heading scatter is tighter with a known base (Gaussian of 0.08 radians) than without one
        // (0.18).
        double h = r.bearing + rnd.nextGaussian() * (r.baseDist > 0 ? 0.08 : 0.18);
        double far = k.distance;
        // Short-range kinds never launch from farther out than the base itself; the others keep
        // their own distance even when the base is closer.
        if (r.baseDist > 0 && (k == Kind.GERAN || k == Kind.ISKANDER || k == Kind.RECON)) {
            far = Math.min(far, r.baseDist);
        }
        // Example: a Geran with a base 450 blocks away uses far = 450 instead of 600, so d lands
        // in 410..490.
        double d = far + (rnd.nextDouble() * 2 - 1) * k.spread;
        return r.center.add(Math.sin(h) * d, 0, Math.cos(h) * d);
    }

    /**
     * Called for each level; raids reaching DONE are removed through the iterator so the list can
     * shrink while it is being walked.
     */
    public static void tick(ServerLevel level) {
        if (RAIDS.isEmpty()) {
            return;
        }
        Iterator<Raid> it = RAIDS.iterator();
        while (it.hasNext()) {
            Raid r = it.next();
            if (r.level != level) {
                continue;
            }
            tick(r);
            if (r.stage == DONE) {
                it.remove();
            }
        }
    }

    /**
     * Launches are processed before the stage logic so entities spawned this tick are already in
     * alive when STRIKE checks for an empty raid.
     */
    private static void tick(Raid r) {
        ServerLevel level = r.level;
        long now = level.getGameTime();
        launches(r, now);
        if (now % 20 == 0) {
            // Once a second, drops entries whose entity the level can no longer find; these count
            // neither as downed nor as through.
            Iterator<Map.Entry<UUID, Kind>> it = r.alive.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Kind> e = it.next();
                if (level.getEntity(e.getKey()) == null) {
                    AdvancedWar.LOGGER.info("[raid] #{} loses a {}", r.id, e.getValue());
                    it.remove();
                }
            }
        }
        switch (r.stage) {
            case RECON -> {
                Entity reconEntity = r.recon == null ? null : level.getEntity(r.recon);
                // The drone counts as launched once no RECON launch remains queued, whether it
                // spawned or was given up.
                boolean launched = r.queue.stream().noneMatch(l -> l.kind == Kind.RECON);
                boolean over = launched && (reconEntity == null
                        || (reconEntity instanceof OrlanEntity orlan && orlan.phase() >= 3));
                // Reconnaissance ends when the drone is gone or its phase reaches 3, or after
                // RECON_TIMEOUT regardless of the drone.
                if (over || now - r.stageAt > RECON_TIMEOUT) {
                    r.stage = WAIT;
                    r.stageAt = now;
                    // The mark count is taken again only for the summary; planStrike reads the
                    // marks itself.
                    r.reconMarks = freshMarks(level, r.center);
                    AdvancedWar.LOGGER.info("[raid] #{} reconnaissance over ({}), {} marks",
                            r.id, r.reconDowned ? "shot down" : "done", r.reconMarks);
                }
            }
            case WAIT -> {
                // Planning happens once, on leaving WAIT, so the strike uses whatever marks exist
                // at that moment.
                if (now - r.stageAt > (r.reconSent ? PAUSE : 60)) {
                    planStrike(r);
                    r.stage = STRIKE;
                    r.stageAt = now;
                }
            }
            case STRIKE -> {
                // Carriers (ship, bomber) sit in alive too, so the strike stays open while they
                // fly unless STRIKE_TIMEOUT elapses.
                if ((r.queue.isEmpty() && r.alive.isEmpty()) || now - r.stageAt > STRIKE_TIMEOUT) {
                    finish(r);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each launch is preloaded from 80 ticks before it is due: a chunk ticket is requested every
     * tick until the launch starts waiting on its chunk, then every 20 ticks.
     */
    private static void launches(Raid r, long now) {
        Iterator<Launch> it = r.queue.iterator();
        while (it.hasNext()) {
            Launch l = it.next();
            if (now < l.at - 80) {
                continue;
            }
            BlockPos at = BlockPos.containing(l.from);
            if ((now - l.at) % 20 == 0 || l.waited == 0) {
                FlightManager.ticket(r.level, new ChunkPos(at));
            }
            if (now < l.at) {
                continue;
            }
            if (!r.level.isPositionEntityTicking(at)) {
                // The launch chunk is not entity-ticking yet; after 600 ticks of waiting the
                // launch is dropped so the raid does not wait for it forever.
                if (++l.waited > 600) {
                    AdvancedWar.LOGGER.info("[raid] #{} gives up a {} launch at {}: the chunk does not load",
                            r.id, l.kind, at.toShortString());
                    it.remove();
                }
                continue;
            }
            // Removed before spawning, so a launch is attempted only once even if spawn creates
            // nothing.
            it.remove();
            spawn(r, l);
        }
    }

    private static void spawn(Raid r, Launch l) {
        ServerLevel level = r.level;
        // Spawn altitudes below are offsets from the highest motion-blocking block at the launch
        // column.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(l.from.x), Mth.floor(l.from.z));
        Vec3 flat = new Vec3(l.target.x - l.from.x, 0, l.target.z - l.from.z).normalize();
        Entity e = switch (l.kind) {
            case RECON -> OrlanEntity.launchEnemy(level, new Vec3(l.from.x, ground + 16, l.from.z),
                    l.target, ENEMY, RECON_LOITER);
            // The drone's facing is snapped to the nearest horizontal direction towards the
            // target.
            case GERAN -> GeranEntity.launch(level, new Vec3(l.from.x, ground + 20, l.from.z),
                    Direction.getNearest(flat.x, 0, flat.z), l.target, null, ENEMY);
            case KINZHAL -> {
                // starts high above the ground, angled slightly upwards towards the target
                Vec3 p = new Vec3(l.from.x,
                        Math.min(level.getMaxBuildHeight() - 12, ground + 170), l.from.z);
                MissileEntity m = MissileEntity.launchFromTube(level, MissileTypes.KINZHAL, p,
                        flat.add(0, 0.4, 0).normalize(), l.target, null);
                m.setSide(ENEMY);
                yield m;
            }
            case SU34 -> {
                // a bomber 150 blocks up; the bombs it releases are tracked as FAB
                Vec3 p = new Vec3(l.from.x,
                        Math.min(level.getMaxBuildHeight() - 24, Math.max(ground, (int) r.center.y) + 150), l.from.z);
                AircraftEntity plane = AircraftEntity.enemy(level, p, MissileTypes.FAB500, 2, l.target, ENEMY);
                // Each released bomb is tagged and registered as a FAB so the hooks can count it
                // and the strike waits for it to land.
                plane.onRelease = bomb -> {
                    bomb.addTag(TAG);
                    r.alive.put(bomb.getUUID(), Kind.FAB);
                    r.tally(Kind.FAB)[0]++;
                };
                yield plane;
            }
            case SHIP -> {
                // Without water near the launch point nothing is spawned and nothing is tallied
                // for this launch.
                Vec3 p = seaPoint(level, l.from);
                if (p == null) {
                    AdvancedWar.LOGGER.info("[raid] #{} no sea at {} for a ship", r.id,
                            BlockPos.containing(l.from).toShortString());
                    yield null;
                }
                // keeps station 600 blocks out from the target and launches Kalibr from there
                Vec3 out = new Vec3(p.x - r.center.x, 0, p.z - r.center.z).normalize();
                // Example: a ship found 760 blocks out along the bearing gets a station 600 blocks
                // out on the same line, at the water height found.
                Vec3 station = new Vec3(r.center.x + out.x * 600, p.y, r.center.z + out.z * 600);
                ShipEntity s = ShipEntity.enemy(level, p, station, BlockPos.containing(l.target), 4, ENEMY);
                // Missiles the ship fires are tallied as KALIBR; the ship itself is tallied
                // separately under SHIP.
                s.onLaunch = missile -> {
                    missile.addTag(TAG);
                    r.alive.put(missile.getUUID(), Kind.KALIBR);
                    r.tally(Kind.KALIBR)[0]++;
                };
                yield s;
            }
            case SEA_DRONE -> {
                Vec3 p = seaPoint(level, l.from);
                if (p == null) {
                    AdvancedWar.LOGGER.info("[raid] #{} no sea at {} for a sea drone", r.id,
                            BlockPos.containing(l.from).toShortString());
                    yield null;
                }
                // goes for the nearest non-enemy ship near the target that is not sinking, else the target
                Entity victim = null;
                // 420 is both the half-size of the search box and the largest distance from center
                // a victim may have.
                double best = 420;
                for (ShipEntity ship : level.getEntitiesOfClass(ShipEntity.class,
                        new AABB(BlockPos.containing(r.center)).inflate(best))) {
                    if (ENEMY.equals(ship.owner()) || ship.sinking() > 0) {
                        continue;
                    }
                    double d = ship.position().distanceTo(r.center);
                    if (d < best) {
                        best = d;
                        victim = ship;
                    }
                }
                yield SeaDroneEntity.enemy(level, p, victim != null ? victim.position() : l.target, victim, ENEMY);
            }
            default -> {
                // Covers KALIBR and ISKANDER, the only queued kinds not handled above; both start
                // 2 blocks above ground from a pad.
                MissileType t = l.kind == Kind.KALIBR ? MissileTypes.KALIBR : MissileTypes.ISKANDER;
                MissileEntity m = MissileEntity.launchFromPad(level, t,
                        new Vec3(l.from.x, ground + 2, l.from.z), l.target, null);
                m.setSide(ENEMY);
                yield m;
            }
        };
        if (e == null) {
            return;
        }
        e.addTag(TAG);
        level.addFreshEntity(e);
        // Only non-reconnaissance entities enter alive and the launched count.
        if (l.kind == Kind.RECON) {
            r.recon = e.getUUID();
        } else {
            r.alive.put(e.getUUID(), l.kind);
            r.tally(l.kind)[0]++;
        }
        AdvancedWar.LOGGER.info("[raid] #{} launches {} at {} for {}",
                r.id, l.kind, e.blockPosition().toShortString(), BlockPos.containing(l.target).toShortString());
    }

    /**
     * Worked example with configured strength 1 and raid strength 1 at wave 3: 7 Geran, 2 Kalibr,
     * round(0.7) = 1 Iskander, no Kinzhal or Su-34, 1 ship and 2 sea drones.
     */
    private static void planStrike(Raid r) {
        ServerLevel level = r.level;
        RandomSource rnd = level.random;
        double s = Config.RAID_STRENGTH.get() * r.strength;
        int w = r.wave;
        // counts grow with the wave and scale with the configured and the base's strength
        int gerans = Math.min(24, Math.max(2, (int) Math.round((3 + 2 * (w - 1)) * s)));
        // Caps are 24 Geran, 6 Kalibr and 4 Iskander; Geran never drop below 2.
        int cruise = Math.min(6, (int) Math.round(Math.max(0, w - 1) * s));
        int ballistic = Math.min(4, (int) Math.round(Math.max(0, w - 2) * 0.7 * s));
        // hypersonic missiles and aircraft only from the later waves
        int kinzhal = (int) Math.round((w >= 5 ? Math.min(2, 1 + (w - 5) / 3) : 0) * r.strength);
        int aircraft = (int) Math.round((w >= 4 ? (w >= 7 ? 2 : 1) : 0) * r.strength);
        // from wave 3 a ship and sea drones join
        int ships = w >= 3 ? 1 : 0;
        int seaDrones = w >= 3 ? Math.min(4, w - 1) : 0;

        // marks near the center, ordered by kind priority
        List<ReconMarks.Mark> marks = new ArrayList<>();
        for (ReconMarks.Mark m : ReconMarks.marks(level, ENEMY)) {
            // Keeps only marks of kinds 0, 1, 2 and 5 that lie within 240 blocks of the center.
            if ((m.kind() > 2 && m.kind() != 5) || !(Vec3.atCenterOf(m.pos()).distanceTo(r.center) < 240)) {
                continue;
            }
            marks.add(m);
        }
        // Priority order is kind 2, then 5, then 1, then 0, so target lists begin with kind-2
        // marks.
        marks.sort(Comparator.comparingInt(m -> m.kind() == 2 ? 0 : m.kind() == 5 ? 1 : m.kind() == 1 ? 2 : 3));
        List<Vec3> heavy = new ArrayList<>();
        List<Vec3> all = new ArrayList<>();
        for (ReconMarks.Mark m : marks) {
            Vec3 p = Vec3.atBottomCenterOf(m.pos()).add(0, 0.5, 0);
            all.add(p);
            // Every mark except kind 0 also goes into heavy, the target list for missiles, ships
            // and aircraft.
            if (m.kind() != 0) {
                heavy.add(p);
            }
        }

        long t0 = level.getGameTime() + 40;
        int gi = 0;
        for (int i = 0; i < gerans; i++) {
            // Every third Geran (i % 3 == 2) goes to a random point near the center; the rest
            // cycle through all marks in priority order.
            Vec3 tgt = all.isEmpty() || i % 3 == 2 ? around(level, r.center, rnd) : all.get(gi++ % all.size());
            // launched in pairs every 50 ticks, with a little jitter
            r.queue.add(new Launch(Kind.GERAN, from(r, Kind.GERAN, rnd), tgt,
                    t0 + i / 2 * 50 + (i % 2) * 8 + rnd.nextInt(10)));
        }
        for (int i = 0; i < cruise; i++) {
            // Cruise missiles start at heavy index 1 while the others start at 0, so with two or
            // more heavy marks the first Kalibr and first Iskander aim at different marks.
            Vec3 tgt = heavy.isEmpty() ? around(level, r.center, rnd) : heavy.get((i + 1) % heavy.size());
            r.queue.add(new Launch(Kind.KALIBR, from(r, Kind.KALIBR, rnd), tgt, t0 + 320 + i * 45));
        }
        for (int i = 0; i < ballistic; i++) {
            Vec3 tgt = heavy.isEmpty() ? around(level, r.center, rnd) : heavy.get(i % heavy.size());
            r.queue.add(new Launch(Kind.ISKANDER, from(r, Kind.ISKANDER, rnd), tgt, t0 + 520 + i * 40));
        }
        for (int i = 0; i < kinzhal; i++) {
            Vec3 tgt = heavy.isEmpty() ? around(level, r.center, rnd) : heavy.get(i % heavy.size());
            r.queue.add(new Launch(Kind.KINZHAL, from(r, Kind.KINZHAL, rnd), tgt, t0 + 600 + i * 60));
        }
        for (int i = 0; i < ships; i++) {
            Vec3 tgt = heavy.isEmpty() ? around(level, r.center, rnd) : heavy.get(i % heavy.size());
            r.queue.add(new Launch(Kind.SHIP, from(r, Kind.SHIP, rnd), tgt, t0 + 20 + i * 60));
        }
        for (int i = 0; i < seaDrones; i++) {
            // Sea drones aim at the center; spawn then redirects each to a nearby ship if one
            // qualifies.
            r.queue.add(new Launch(Kind.SEA_DRONE, from(r, Kind.SEA_DRONE, rnd), r.center, t0 + 80 + i * 30));
        }
        for (int i = 0; i < aircraft; i++) {
            Vec3 tgt = heavy.isEmpty() ? around(level, r.center, rnd) : heavy.get(i % heavy.size());
            r.queue.add(new Launch(Kind.SU34, from(r, Kind.SU34, rnd), tgt, t0 + 160 + i * 90));
        }
        AdvancedWar.LOGGER.info("[raid] #{} strike: {} Geran, {} Kalibr, {} Iskander, {} Kinzhal, {} Su-34 on {} marks ({} heavy)",
                r.id, gerans, cruise, ballistic, kinzhal, aircraft, all.size(), heavy.size());
    }

    /** A water surface point on a 3x3 grid around the given spot, or null if there is none. */
    @Nullable
    private static Vec3 seaPoint(ServerLevel level, Vec3 at) {
        // Tries x offsets -12, 0, 12 and, inside each, the same z offsets; the first water column
        // wins, so the -x, -z corner is preferred. NaN from surface means no water.
        for (int dx = -12; dx <= 12; dx += 12) {
            for (int dz = -12; dz <= 12; dz += 12) {
                Vec3 p = at.add(dx, 0, dz);
                double s = SeaDroneEntity.surface(level, p);
                if (!Double.isNaN(s)) {
                    return new Vec3(p.x, s, p.z);
                }
            }
        }
        return null;
    }

    private static Vec3 around(ServerLevel level, Vec3 c, RandomSource rnd) {
        // Targets scatter around the center with a Gaussian of 28 blocks per horizontal axis.
        double x = c.x + rnd.nextGaussian() * 28;
        double z = c.z + rnd.nextGaussian() * 28;
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // an unloaded chunk has no usable height; fall back to the center's height
        double y = level.hasChunk(bx >> 4, bz >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) + 0.5 : c.y;
        return new Vec3(x, y, z);
    }

    @Nullable
    private static Raid raidOf(Entity e) {
        for (Raid r : RAIDS) {
            if (r.level == e.level() && (r.alive.containsKey(e.getUUID()) || e.getUUID().equals(r.recon))) {
                return r;
            }
        }
        return null;
    }

    /**
     * The drone is only flagged, and logged once however often it is reported. Other entities
     * leave alive on their first report, so a repeated report or a later impact for the same
     * entity counts nothing.
     */
    private static void downed(Entity e) {
        Raid r = raidOf(e);
        if (r == null) {
            return;
        }
        if (e.getUUID().equals(r.recon)) {
            if (!r.reconDowned) {
                AdvancedWar.LOGGER.info("[raid] #{} reconnaissance drone shot down", r.id);
            }
            r.reconDowned = true;
            return;
        }
        Kind k = r.alive.remove(e.getUUID());
        if (k != null) {
            r.tally(k)[1]++;
            AdvancedWar.LOGGER.info("[raid] #{} {} shot down", r.id, k);
        }
    }

    /**
     * An entity counts as through only while still in alive, so each one is tallied at most once
     * as downed or through.
     */
    private static void struck(Entity e, Vec3 at) {
        Raid r = raidOf(e);
        if (r == null) {
            return;
        }
        Kind k = r.alive.remove(e.getUUID());
        if (k == null) {
            return;
        }
        r.tally(k)[2]++;
        AdvancedWar.LOGGER.info("[raid] #{} {} gets through at {}", r.id, k, BlockPos.containing(at).toShortString());

        // decoys within 8 blocks of the impact take the strike and are destroyed
        ServerLevel level = r.level;
        // Chunk range covering the 8-block radius; example: at.x = 100 gives chunks floor(92) >> 4
        // = 5 through floor(108) >> 4 = 6.
        int cx0 = Mth.floor(at.x - 8) >> 4;
        int cx1 = Mth.floor(at.x + 8) >> 4;
        int cz0 = Mth.floor(at.z - 8) >> 4;
        int cz1 = Mth.floor(at.z + 8) >> 4;
        List<DecoyBlockEntity> hit = new ArrayList<>();
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // Unloaded chunks are skipped, so decoys there are not hit.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                for (var be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (be instanceof DecoyBlockEntity d && Vec3.atCenterOf(d.getBlockPos()).distanceTo(at) < 8) {
                        hit.add(d);
                    }
                }
            }
        }
        // Decoys are collected first and removed afterwards so no block is removed while a chunk's
        // block entity map is being walked.
        for (DecoyBlockEntity d : hit) {
            r.decoysHit++;
            Awards.grant(level, d.owner(), "decoy");
            BlockPos p = d.getBlockPos();
            DecoyBlock.burst(level, p);
            level.removeBlock(p, false);
            AdvancedWar.LOGGER.info("[raid] #{} the {} decoy at {} takes the strike",
                    r.id, d.kind().id, p.toShortString());
        }
    }

    /**
     * Sets DONE first so tick removes the raid right after this returns.
     */
    private static void finish(Raid r) {
        r.stage = DONE;
        ServerLevel level = r.level;
        int launched = 0, downed = 0, through = 0;
        for (Map.Entry<Kind, int[]> en : r.tally.entrySet()) {
            // the carriers are not counted, only what they launch
            if (en.getKey() == Kind.SU34 || en.getKey() == Kind.SHIP) {
                continue;
            }
            int[] t = en.getValue();
            launched += t[0];
            downed += t[1];
            through += t[2];
        }
        // repelled: at least half of the launched shot down
        boolean repelled = launched > 0 && downed * 2 >= launched;
        boolean perfect = launched >= 6 && downed == launched;

        if (r.post != null && level.getBlockEntity(r.post) instanceof SirenBlockEntity post) {
            post.raidDone(repelled);
        }
        AdvancedWar.LOGGER.info("[raid] #{} over: {} launched, {} shot down, {} through, {} decoys hit",
                r.id, launched, downed, through, r.decoysHit);

        // the summary goes to players within 320 blocks and to the owner
        List<Component> lines = new ArrayList<>();
        // Rounded percentage; 7 downed out of 9 gives 77.8, shown as 78.
        int pct = launched == 0 ? 0 : Math.round(downed * 100f / launched);
        lines.add(Component.translatable("message.advancedwar.raid_summary",
                r.wave, downed, launched, pct)
                .withStyle(repelled ? ChatFormatting.GOLD : ChatFormatting.RED, ChatFormatting.BOLD));

        MutableComponent kinds = Component.empty();
        boolean first = true;
        // Lists every kind with launches, carriers included, in enum order, each as downed out of
        // launched.
        for (Kind k : Kind.values()) {
            int[] t = r.tally.get(k);
            if (t == null || t[0] == 0) {
                continue;
            }
            if (!first) {
                kinds.append(Component.literal(" · "));
            }
            first = false;
            kinds.append(Component.translatable("message.advancedwar.raid_kind",
                    Component.translatable(k.name), t[1], t[0]));
        }
        if (!first) {
            lines.add(kinds.withStyle(ChatFormatting.GRAY));
        }

        // With reconnaissance: shot down, came back with marks, or found nothing; the last is
        // shown in green.
        if (r.reconSent) {
            String key = r.reconDowned ? "message.advancedwar.raid_recon_down"
                    : r.reconMarks > 0 ? "message.advancedwar.raid_recon_away"
                    : "message.advancedwar.raid_recon_blind";
            lines.add(Component.translatable(key, r.reconMarks)
                    .withStyle(r.reconMarks > 0 ? ChatFormatting.GRAY : ChatFormatting.GREEN));
        }
        // The second number is what neither fell nor struck: entities that vanished or were still
        // flying when the strike timed out.
        lines.add(Component.translatable("message.advancedwar.raid_through", through, launched - downed - through)
                .withStyle(ChatFormatting.GRAY));
        if (r.baseDist > 0) {
            // compass direction in degrees derived from the raid's bearing
            int az = Math.round(Math.floorMod(Math.round(180 - Math.toDegrees(r.bearing)), 360L));
            lines.add(Component.translatable("message.advancedwar.raid_from", az)
                    .withStyle(ChatFormatting.GRAY));
        }
        if (r.decoysHit > 0) {
            lines.add(Component.translatable("message.advancedwar.raid_decoys", r.decoysHit)
                    .withStyle(ChatFormatting.GREEN));
        }

        List<ServerPlayer> defenders = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            // Only players in this level are considered; the owner qualifies at any distance,
            // everyone else within 320 blocks.
            if (p.position().distanceTo(r.center) < 320 || p.getUUID().equals(r.owner)) {
                defenders.add(p);
            }
        }
        for (ServerPlayer p : defenders) {
            for (Component c : lines) {
                p.displayClientMessage(c, false);
            }
            if (repelled) {
                Awards.grant(p, "raid_repelled");
            }
            if (perfect) {
                Awards.grant(p, "raid_perfect");
            }
        }
    }

    /**
     * One line per raid in all levels, with the stage code mapped to its name through the array.
     */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Raid r : RAIDS) {
            out.add(String.format(Locale.ROOT, "#%d wave %d at %s: stage %s, %d queued, %d in the air",
                    r.id, r.wave, BlockPos.containing(r.center).toShortString(),
                    new String[]{"recon", "wait", "strike", "done"}[r.stage], r.queue.size(), r.alive.size()));
        }
        return out;
    }
}
