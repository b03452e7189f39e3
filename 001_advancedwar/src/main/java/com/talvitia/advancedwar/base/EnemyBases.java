package com.talvitia.advancedwar.base;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.comms.CommsGrid;
import com.talvitia.advancedwar.comms.CommsNet;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.power.PowerGrid;
import com.talvitia.advancedwar.side.Sides;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Saved record of the AI's bases: where they are sited, how far their construction has
 * come, keeping their chunks loaded while something approaches, and the periodic
 * logistics pass that tracks losses, refuels and reloads.
 */
public final class EnemyBases extends SavedData {
    public static final String NAME = "advancedwar_bases";

    /** Construction work per tick; cut to a fifth while the light engine still has work pending. */
    private static final int BUDGET = 2500;
    /** A player or missile within this horizontal distance wakes a built base (blocks). */
    public static final int WAKE = 1100;
    /** How far from a raid a base still serves it (blocks). */
    public static final int REACH = 3000;
    /** Game ticks between logistics passes. */
    private static final int LOGISTICS = 1200;
    /** Number of callsigns; every free one is tried before one repeats. */
    private static final int CALLSIGNS = 16;

    public static final class Base {
        public final int id;
        public final BaseKind kind;
        public final String dim;
        /** Index of the translatable "base.advancedwar.callsign.N" name, 0..CALLSIGNS-1. */
        final int callsign;
        final long seed;
        /** Built by command: its site is accepted without checks and its facing kept. */
        final boolean forced;
        /** The position the base turns to face once it is sited. */
        final BlockPos against;
        /** Ground-level centre of the footprint, once sited. */
        BlockPos center;
        /** Which way the base faces. */
        Direction facing;
        boolean sited;
        /** Sites still to try, in order; each is removed when rejected. */
        final List<BlockPos> candidates = new ArrayList<>();
        boolean built;
        /** The placed layout, kept for the loss checks and the logistics passes. */
        final List<Plan.Asset> assets = new ArrayList<>();
        /** Positions of assets found lost. */
        final Set<BlockPos> dead = new HashSet<>();
        @Nullable
        Plan job;
        /** Last game tick a player or a missile was within wake range. */
        long awake;
        /** Flattest rejected site seen so far, the fallback when no candidate passes. */
        @Nullable
        BlockPos best;
        int bestSpread = Integer.MAX_VALUE;

        Base(int id, BaseKind kind, String dim, int callsign, long seed, boolean forced,
             BlockPos against, BlockPos center, Direction facing) {
            this.id = id;
            this.kind = kind;
            this.dim = dim;
            this.callsign = callsign;
            this.seed = seed;
            this.forced = forced;
            this.against = against;
            this.center = center;
            this.facing = facing;
        }

        public BlockPos center() {
            return center;
        }

        /** Where to look for it: the site once decided, else the first site still being tried. */
        @Nullable
        public BlockPos where() {
            if (sited) {
                return center;
            }
            return candidates.isEmpty() ? null : candidates.get(0);
        }

        public boolean built() {
            return built;
        }

        public int progress() {
            // Reads 0 until a plan exists, including while the site is still being searched.
            return built ? 100 : job == null ? 0 : job.progress();
        }

        /** The kind's translated name with the translated callsign filled in. */
        public MutableComponent name() {
            return Component.translatable("base.advancedwar." + kind.id,
                    Component.translatable("base.advancedwar.callsign." + callsign));
        }

        /** Share of the strike assets (mlrs, pad, geran, airfield) still standing; 1 if there are none. */
        public double strikeShare() {
            int all = 0;
            int alive = 0;
            for (Plan.Asset a : assets) {
                if (a.type() == 5 || a.type() == 6 || a.type() == 7 || a.type() == 8) {
                    all++;
                    if (!dead.contains(a.pos())) {
                        alive++;
                    }
                }
            }
            // A base with no strike assets reports 1, so lost() can never be true for it.
            return all == 0 ? 1 : (double) alive / all;
        }

        /** A built base is lost once no HQ stands and none of its strike assets are left. */
        boolean lost() {
            if (!built) {
                return false;
            }
            for (Plan.Asset a : assets) {
                if (a.type() == 0 && !dead.contains(a.pos())) {
                    return false;
                }
            }
            // Once all HQs are gone a base is lost only at zero strike share; a single surviving
            // launcher keeps it in play.
            return strikeShare() == 0;
        }
    }

    private final List<Base> bases = new ArrayList<>();
    private int nextId = 1;
    @Nullable
    private static EnemyBases cache;

    public static EnemyBases get(ServerLevel level) {
        // The record lives in the overworld's storage whichever level is passed, so one instance
        // serves all dimensions and bases are told apart by dim. The static cache outlives the
        // level, so clear() must be called before another world loads.
        EnemyBases b = cache;
        if (b == null) {
            b = level.getServer().overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(EnemyBases::new, EnemyBases::load, null), NAME);
            cache = b;
        }
        return b;
    }

    /** Drops the cached instance; the next {@link #get} loads it again. */
    public static void clear() {
        cache = null;
    }

    public List<Base> all() {
        return Collections.unmodifiableList(bases);
    }

    @Nullable
    public Base byId(int id) {
        for (Base b : bases) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    /** Removes a base record. */
    public void forget(Base b) {
        if (bases.remove(b)) {
            setDirty();
        }
    }

    private static String dim(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /** Horizontal distance from a point to the centre of a block. */
    private static double horiz(Vec3 p, BlockPos b) {
        double dx = p.x - b.getX() - 0.5;
        double dz = p.z - b.getZ() - 0.5;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Queues a base to be built by command at the given centre and facing; the site is
     * taken as given, without any checks.
     */
    public Base build(ServerLevel level, BaseKind kind, BlockPos center, Direction facing) {
        // Aiming against 800 blocks ahead keeps it in the same direction as the facing, which
        // forced bases keep as given.
        BlockPos against = center.relative(facing, 800);
        Base b = new Base(nextId++, kind, dim(level), callsign(level), level.random.nextLong(), true,
                against, center, facing);
        b.candidates.add(center);
        bases.add(b);
        setDirty();
        AdvancedWar.LOGGER.info(
                "[base] #{} {} to be built at {} facing {}", b.id, kind.id, center.toShortString(), facing);
        return b;
    }

    /** Picks a callsign no other base uses, starting from a random one. */
    private int callsign(ServerLevel level) {
        int start = level.random.nextInt(CALLSIGNS);
        for (int i = 0; i < CALLSIGNS; i++) {
            int c = (start + i) % CALLSIGNS;
            if (bases.stream().noneMatch(b -> b.callsign == c)) {
                return c;
            }
        }
        // With all callsigns in use a repeat is allowed rather than failing.
        return start; // every callsign is taken
    }

    /**
     * Queues a base against a target. Its candidate sites lie at the configured distance
     * from the target, spread over bearings in 22 degree steps around the given bearing
     * and over a few ranges; they are tried in that order.
     */
    public Base establish(ServerLevel level, BlockPos heart, BaseKind kind, double az) {
        // Half the footprint is added so the edge, not the centre, lies at the configured
        // distance. For a distance of 1000 and half 40 the ranges are 1040, 1200 and 920.
        int d = Config.ENEMY_BASE_DISTANCE.get() + kind.half;
        Base b = new Base(nextId++, kind, dim(level), callsign(level),
                level.random.nextLong(), false, heart.immutable(), heart, Direction.NORTH);
        // Seven bearings times three ranges give 21 candidates. The given bearing is tried first
        // at all three ranges, then 22 degrees either side, and so on out to 66.
        for (int k : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            for (int dd : new int[] {0, 160, -120}) {
                double h = az + k * Math.toRadians(22);
                b.candidates.add(new BlockPos(
                        heart.getX() + (int) Math.round(Math.sin(h) * (d + dd)), heart.getY(),
                        heart.getZ() + (int) Math.round(Math.cos(h) * (d + dd))));
            }
        }
        bases.add(b);
        setDirty();
        AdvancedWar.LOGGER.info("[base] #{} the enemy sets up a {} against {}, bearing {}",
                b.id, kind.id, heart.toShortString(), (int) Math.toDegrees(az));
        return b;
    }


    /**
     * The base serving a raid around {@code center}: the nearest base within REACH that is
     * not lost. If none in reach is of the wanted kind or stronger and there is room for
     * more, a new one is established as well.
     */
    @Nullable
    public static Base forRaid(ServerLevel level, Vec3 center, int wave, double az) {
        EnemyBases eb = get(level);
        String dim = dim(level);
        Base near = null;
        // A base exactly at REACH is counted but can never be chosen, since the test below is
        // strict.
        double best = REACH;
        boolean enough = false;
        int count = 0;
        BaseKind want = BaseKind.forWave(wave);
        for (Base b : eb.bases) {
            if (!b.dim.equals(dim) || b.lost() || b.where() == null) {
                continue;
            }
            double d = horiz(center, b.where());
            if (d > REACH) {
                continue;
            }
            count++;
            if (b.kind.ordinal() >= want.ordinal()) {
                enough = true;
            }
            if (d < best) {
                best = d;
                near = b;
            }
        }
        // Only bases within REACH count toward MAX_BASES, so the total across the world is not
        // capped. Kinds are compared by ordinal, which assumes BaseKind lists them from weakest to
        // strongest.
        if (Config.ENEMY_BASES.get() && !enough && count < MAX_BASES) {
            // with a base already near, the new one goes up 60 degrees off its bearing
            double h = near != null
                    ? Math.atan2(near.where().getX() + 0.5 - center.x, near.where().getZ() + 0.5 - center.z) + Math.toRadians(60)
                    : az;
            // atan2(dx, dz) matches the sin-for-x, cos-for-z bearings used in establish, so the
            // new base lies 60 degrees round from the existing one as seen from the raid. An
            // existing base is still preferred for this raid; the new one serves only when none
            // was near.
            Base nb = eb.establish(level, BlockPos.containing(center), want, h);
            return near != null ? near : nb;
        }
        return near;
    }

    public static void tick(ServerLevel level) {
        EnemyBases eb = get(level);
        if (eb.bases.isEmpty()) {
            return;
        }
        String dim = dim(level);
        long t = level.getGameTime();
        // Copied because site() can remove the base from the list. Only the first unbuilt base of
        // this dimension is worked on, so later bases wait their turn even if the first is still
        // waiting for chunks.
        for (Base b : List.copyOf(eb.bases)) {
            if (b.dim.equals(dim) && !b.built) {
                eb.building(level, b, t);
                break; // one construction at a time
            }
        }
        if (t % 40 == 0) {
            eb.wake(level, dim, t);
        }
        if (t % LOGISTICS == 100) {
            eb.logistics(level, dim);
        }
    }

    private void building(ServerLevel level, Base b, long t) {
        if (!b.sited) {
            if (!site(level, b)) {
                return;
            }
            setDirty();
        }
        // The plan is not saved, so after a reload a sited but unbuilt base draws a fresh plan
        // from the same centre, facing and seed, and its asset list is rebuilt here.
        if (b.job == null) {
            b.job = new Plan(b.center, b.facing, b.seed);
            BaseLayouts.draw(b.job, b.kind);
            b.assets.clear();
            b.assets.addAll(b.job.assets);
            AdvancedWar.LOGGER.info("[base] #{} {} goes up at {} facing {}: {} assets",
                    b.id, b.kind.id, b.center.toShortString(), b.facing, b.assets.size());
        }
        // keep the footprint and a margin around it loaded while building
        if (t % 20 == 0) {
            // Tickets last 300 ticks, so renewing every 20 keeps these chunks loaded for the whole
            // build.
            tickets(level, b.center, b.kind.half + 14, 0);
        }
        // With 2500 work units that is 500 per tick while lighting lags.
        int budget = level.getChunkSource().getLightEngine().hasLightWork() ? BUDGET / 5 : BUDGET;
        if (b.job.run(level, budget)) {
            b.built = true;
            b.job = null;
            setDirty();
            AdvancedWar.LOGGER.info("[base] #{} {} built at {}", b.id, b.kind.id, b.center.toShortString());
        }
    }

    /**
     * Checks the first candidate site: its chunks must be loaded, and unless the base is
     * forced the ground must be mostly dry, clear of other bases, players and foreign grid
     * nodes, and flat enough. With no candidates left, falls back to the flattest site seen
     * or gives the base up.
     */
    private boolean site(ServerLevel level, Base b) {
        if (b.candidates.isEmpty()) {
            // The fallback allows a spread up to 60 where a normal site needs 40 or less. Only
            // sites rejected for spread are recorded, never those rejected for water, another base
            // or nearby things.
            if (b.best != null && b.bestSpread <= 60) {
                settle(b, b.best, 0);
                return true;
            }
            AdvancedWar.LOGGER.info("[base] #{} found no site and is given up", b.id);
            bases.remove(b);
            setDirty();
            return false;
        }
        BlockPos c = b.candidates.get(0);
        int h = b.kind.half;
        boolean ready = true;
        int[] xs = new int[9];
        int[] zs = new int[9];
        // Nine samples on a 3x3 grid at offsets -half, 0 and +half: corners, edge midpoints and
        // centre. For half 40 at x 100, z 200 the x values are 60, 100, 140 and the z values 160,
        // 200, 240.
        for (int i = 0; i < 9; i++) {
            xs[i] = c.getX() - h + i % 3 * h;
            zs[i] = c.getZ() - h + i / 3 * h;
            ChunkPos cp = new ChunkPos(xs[i] >> 4, zs[i] >> 4);
            if (!level.hasChunk(cp.x, cp.z)) {
                // A missing chunk is only requested; the candidate is kept and checked again on a
                // later tick, so siting can take several ticks per site.
                level.getChunkSource().addRegionTicket(TICKET, cp, 0, cp);
                ready = false;
            }
        }
        if (!ready) {
            return false;
        }
        List<Integer> land = new ArrayList<>();
        int wet = 0;
        for (int i = 0; i < 9; i++) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xs[i], zs[i]);
            int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, xs[i], zs[i]);
            // A motion-blocking top above the ocean floor means fluid stands over the ground, so
            // that sample counts as wet.
            if (top > floor) {
                wet++;
            } else {
                land.add(top);
            }
        }
        Collections.sort(land);
        boolean ok = b.forced;
        String why = null;
        if (!ok) {
            // Every sample is either wet or land, so both tests allow at most one wet sample out
            // of nine.
            if (wet > 1 || land.size() < 8) {
                why = "water";
            } else if (!apart(b, c)) {
                why = "another base";
            } else if (!clear(level, c, h + 250)) {
                why = "somebody's things";
            } else {
                int spread = land.get(land.size() - 1) - land.get(0);
                ok = spread <= 40;
                if (!ok) {
                    why = "spread " + spread;
                    // remember the flattest rejected site as a fallback
                    if (spread < b.bestSpread) {
                        b.bestSpread = spread;
                        b.best = new BlockPos(c.getX(), land.get(land.size() / 2), c.getZ());
                    }
                }
            }
        }
        if (ok) {
            // Land heights are sorted, so this is the median; with eight samples index 4 is the
            // upper of the two middle values. A forced site with every sample wet sits one block
            // above sea level.
            int y = land.isEmpty() ? level.getSeaLevel() + 1 : land.get(land.size() / 2);
            settle(b, new BlockPos(c.getX(), y, c.getZ()), wet);
            return true;
        }
        AdvancedWar.LOGGER.info("[base] #{} site {} rejected ({}): {} wet, land {}",
                b.id, c.toShortString(), why, wet,
                land.isEmpty() ? "none" : land.get(0) + ".." + land.get(land.size() - 1));
        // Each rejection drops the first candidate, so at most one candidate is judged per tick.
        b.candidates.remove(0);
        setDirty();
        return false;
    }

    private static void settle(Base b, BlockPos center, int wet) {
        b.center = center;
        if (!b.forced) {
            // face the position the base was set up against
            b.facing = Direction.getNearest(b.against.getX() - center.getX(), 0, b.against.getZ() - center.getZ());
        }
        b.sited = true;
        b.candidates.clear();
        AdvancedWar.LOGGER.info(
                "[base] #{} site at {} ({} wet samples, spread {})", b.id, center.toShortString(), wet,
                b.bestSpread == Integer.MAX_VALUE ? "<= 40" : b.bestSpread);
    }

    private boolean apart(Base b, BlockPos c) {
        for (Base o : bases) {
            if (o == b || !o.dim.equals(b.dim) || !o.sited) {
                continue;
            }
            double dx = o.center.getX() - c.getX();
            double dz = o.center.getZ() - c.getZ();
            // The test is a square, not a circle: both halves plus 40 blocks on each axis. Bases
            // still choosing a site are not counted.
            int room = o.kind.half + b.kind.half + 40;
            if (Math.abs(dx) < room && Math.abs(dz) < room) {
                return false;
            }
        }
        return true;
    }

    /** No player within 200 blocks, and no comms or power node of another side within the radius. */
    private static boolean clear(ServerLevel level, BlockPos c, int radius) {
        for (ServerPlayer p : level.players()) {
            if (horiz(p.position(), c) < 200) {
                return false;
            }
        }
        for (CommsGrid.Node n : CommsGrid.get(level).nodes()) {
            // Nodes with no owner also block the site, since only the AI side is exempt. The
            // distance is measured in three dimensions, including height.
            if (!Sides.AI.equals(n.owner()) && n.pos.distSqr(c) < (double) radius * radius) {
                return false;
            }
        }
        for (PowerGrid.Node n : PowerGrid.get(level).nodes()) {
            if (!Sides.AI.equals(n.owner()) && n.pos.distSqr(c) < (double) radius * radius) {
                return false;
            }
        }
        return true;
    }

    private static void tickets(ServerLevel level, BlockPos c, int r, int distance) {
        // Covers every chunk the square of side 2r around c touches, including partly touched edge
        // chunks.
        for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++) {
            for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++) {
                ChunkPos cp = new ChunkPos(cx, cz);
                level.getChunkSource().addRegionTicket(TICKET, cp, distance, cp);
            }
        }
    }

    private static final int MAX_BASES = 6;
    /**
     * Tickets expire after 300 ticks unless renewed; the comparator orders them by packed chunk
     * position.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create(
            "advancedwar_base", Comparator.comparingLong(ChunkPos::toLong), 300);

    /** Keeps a built base's chunks loaded while a non-spectator player or a live missile is near it. */
    private void wake(ServerLevel level, String dim, long t) {
        for (Base b : bases) {
            if (!b.built || !b.dim.equals(dim)) {
                continue;
            }
            boolean near = false;
            for (ServerPlayer p : level.players()) {
                if (!p.isSpectator() && horiz(p.position(), b.center) < WAKE) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                for (MissileEntity m : FlightManager.tracked()) {
                    if (m.level() == level && !m.isRemoved() && horiz(m.position(), b.center) < WAKE) {
                        near = true;
                        break;
                    }
                }
            }
            if (near) {
                // The wake-up is logged only after more than 600 quiet ticks. awake is not saved,
                // so the first sighting after a load always logs.
                if (t - b.awake > 600) {
                    AdvancedWar.LOGGER.info("[base] #{} {} wakes up", b.id, b.kind.id);
                }
                b.awake = t;
                // Renewed every 40 ticks; the chunks stay loaded for up to 300 ticks after the
                // last sighting.
                tickets(level, b.center, b.kind.half, 1);
            }
        }
    }

    /**
     * Marks lost assets; while an HQ still stands, refuels the diesel generators and
     * reloads the loaded assets that have a refill tag.
     */
    private void logistics(ServerLevel level, String dim) {
        for (Base b : bases) {
            if (!b.built || !b.dim.equals(dim)) {
                continue;
            }
            // Assets never leave the dead set, so a rebuilt or recaptured block at the same
            // position still counts as lost.
            int lost = b.dead.size();
            for (Plan.Asset a : b.assets) {
                if (!standing(level, a)) {
                    b.dead.add(a.pos());
                }
            }
            boolean command = false;
            for (Plan.Asset a : b.assets) {
                if (a.type() == 0 && !b.dead.contains(a.pos())) {
                    command = true;
                }
            }
            int reloaded = 0;
            if (command) {
                for (Plan.Asset a : b.assets) {
                    if (b.dead.contains(a.pos())) {
                        continue;
                    }
                    if (a.type() == 9) {
                        // diesel generator
                        PowerGrid.get(level).refuel(a.pos(), 100.0F);
                        continue;
                    }
                    // Diesel is refuelled through the power grid even when its chunk is unloaded;
                    // other assets reload only while loaded.
                    if (a.refill() != null && level.isLoaded(a.pos()) && reload(level, a)) {
                        reloaded++;
                    }
                }
            }
            // Only a change in losses marks this record dirty; reloads are saved by the block
            // entities themselves.
            if (b.dead.size() != lost) {
                setDirty();
                AdvancedWar.LOGGER.info("[base] #{} has lost {} of {} assets, strike {}%",
                        b.id, b.dead.size(), b.assets.size(), Math.round(b.strikeShare() * 100));
            }
            if (reloaded > 0) {
                AdvancedWar.LOGGER.info("[base] #{} logistics: {} reloaded", b.id, reloaded);
            }
        }
    }

    /**
     * Whether an asset still stands under AI ownership: hq and comms by their comms node,
     * diesel and power by their power node, the rest by their block entity. Assets in
     * unloaded chunks count as standing.
     */
    private static boolean standing(ServerLevel level, Plan.Asset a) {
        // Grid-based assets are judged by their node even in unloaded chunks; block-entity assets
        // in unloaded chunks are assumed standing.
        if (a.type() == 0 || a.type() == 14) {
            CommsGrid.Node n = CommsGrid.get(level).node(a.pos());
            return n != null && Sides.AI.equals(n.owner());
        }
        if (a.type() == 9 || a.type() == 15) {
            PowerGrid.Node n = PowerGrid.get(level).node(a.pos());
            return n != null && Sides.AI.equals(n.owner());
        }
        if (!level.isLoaded(a.pos())) {
            return true;
        }
        BlockEntity be = level.getBlockEntity(a.pos());
        if (be == null) {
            return false;
        }
        CompoundTag t = be.saveWithoutMetadata(level.registryAccess());
        // The asset stands only while its Owner UUID is the AI's; a captured block counts as lost.
        return t.hasUUID("Owner") && Sides.AI.equals(t.getUUID("Owner"));
    }

    /**
     * Merges the asset's refill tag into its block entity unless the asset is still armed
     * or busy; true only if something actually changed.
     */
    private static boolean reload(ServerLevel level, Plan.Asset a) {
        BlockEntity be = level.getBlockEntity(a.pos());
        if (be == null || a.refill() == null) {
            return false;
        }
        CompoundTag t = be.saveWithoutMetadata(level.registryAccess());
        switch (a.type()) {
            case 5:
                // An mlrs with any rockets Left or a Salvo still counting is not topped up; a
                // partial load is never merged over.
                if (t.getInt("Left") > 0 || t.getInt("Salvo") > 0) {
                    return false;
                }
                break;
            case 6:
            case 13:
                // getInt reads a missing Countdown as 0, which counts as busy here, so a pad or
                // silo without a Missile reloads only once its countdown is negative.
                if (t.contains("Missile") || t.getInt("Countdown") >= 0) {
                    return false;
                }
                break;
            case 7:
            case 11:
                if (t.getInt("Countdown") > 0) {
                    return false;
                }
                break;
            case 8:
                // An airfield is skipped only while it reports Home as false; with no Home tag it
                // is treated as home and reloaded.
                if (t.contains("Home") && !t.getBoolean("Home")) {
                    return false;
                }
                break;
            default:
                break;
        }
        // The merge works on a fresh save of the block entity, so comparing with this copy tells
        // whether the refill added or changed anything; when nothing changed, no load or block
        // update is sent.
        CompoundTag before = t.copy();
        // The refill is copied so the merge never links the stored template into the block
        // entity's tag.
        t.merge(a.refill().copy());
        if (t.equals(before)) {
            return false;
        }
        be.loadWithComponents(t, level.registryAccess());
        be.setChanged();
        level.sendBlockUpdated(a.pos(), be.getBlockState(), be.getBlockState(), 3);
        return true;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        tag.putInt("NextId", nextId);
        ListTag list = new ListTag();
        for (Base b : bases) {
            CompoundTag c = new CompoundTag();
            c.putInt("Id", b.id);
            c.putString("Kind", b.kind.id);
            c.putString("Dim", b.dim);
            c.putInt("Callsign", b.callsign);
            c.putLong("Seed", b.seed);
            c.putBoolean("Forced", b.forced);
            c.putLong("Against", b.against.asLong());
            c.putLong("Center", b.center.asLong());
            c.putInt("Facing", b.facing.get2DDataValue());
            c.putBoolean("Sited", b.sited);
            c.putBoolean("Built", b.built);
            c.putLongArray("Candidates", b.candidates.stream().mapToLong(BlockPos::asLong).toArray());
            c.putLongArray("Dead", b.dead.stream().mapToLong(BlockPos::asLong).toArray());
            ListTag assets = new ListTag();
            for (Plan.Asset a : b.assets) {
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", a.pos().asLong());
                t.putByte("Type", a.type());
                if (a.refill() != null) {
                    t.put("Refill", a.refill());
                }
                assets.add(t);
            }
            c.put("Assets", assets);
            list.add(c);
        }
        tag.put("Bases", list);
        return tag;
    }

    static EnemyBases load(CompoundTag tag, HolderLookup.Provider reg) {
        EnemyBases eb = new EnemyBases();
        // A record with no NextId starts numbering at 1.
        eb.nextId = Math.max(1, tag.getInt("NextId"));
        for (Tag t : tag.getList("Bases", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Base b = new Base(c.getInt("Id"), BaseKind.byId(c.getString("Kind")), c.getString("Dim"),
                    c.getInt("Callsign"), c.getLong("Seed"), c.getBoolean("Forced"),
                    BlockPos.of(c.getLong("Against")), BlockPos.of(c.getLong("Center")),
                    Direction.from2DDataValue(c.getInt("Facing")));
            b.sited = c.getBoolean("Sited");
            b.built = c.getBoolean("Built");
            for (long l : c.getLongArray("Candidates")) {
                b.candidates.add(BlockPos.of(l));
            }
            for (long l : c.getLongArray("Dead")) {
                b.dead.add(BlockPos.of(l));
            }
            // Assets are read only for built bases; an unbuilt one draws them again from its plan.
            if (b.built) {
                for (Tag at : c.getList("Assets", Tag.TAG_COMPOUND)) {
                    CompoundTag a = (CompoundTag) at;
                    b.assets.add(new Plan.Asset(BlockPos.of(a.getLong("Pos")), a.getByte("Type"),
                            a.contains("Refill") ? a.getCompound("Refill") : null));
                }
            }
            eb.bases.add(b);
        }
        return eb;
    }

    /**
     * Status lines for one base, read from its loaded block entities: asset counts per
     * type, how many are powered and loaded, unpowered assets that need power, and the
     * comms network of each HQ.
     */
    static List<String> report(ServerLevel level, Base b) {
        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT, "#%d %s at %s: %s, %d assets, %d lost, strike %d%%",
                b.id, b.kind.id, b.center.toShortString(),
                b.built ? "built" : "building " + b.progress() + "%",
                b.assets.size(), b.dead.size(), Math.round(b.strikeShare() * 100)));
        String[] names = {"hq", "sam", "gun", "post", "ew", "mlrs", "pad", "geran",
                "airfield", "diesel", "interceptors", "catapult", "finder", "silo", "comms", "power"};
        int[] count = new int[names.length];
        int[] powered = new int[names.length];
        int[] loaded = new int[names.length];
        StringBuilder bad = new StringBuilder();
        for (Plan.Asset a : b.assets) {
            int t = a.type();
            // The type indexes names directly, so it must lie in 0..15.
            count[t]++;
            if (!level.isLoaded(a.pos())) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(a.pos());
            if (be == null) {
                continue;
            }
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            if (tag.getBoolean("Powered")) {
                powered[t]++;
            } else if (t == 1 || t == 2 || t == 3 || t == 4 || t == 10 || t == 12) {
                bad.append(' ').append(names[t]).append('@').append(a.pos().toShortString());
            }
            // Loaded is read both as an int and as a byte array; a tag of the other type reads as
            // empty, so either form is counted.
            if (tag.getInt("Ammo") > 0 || tag.getInt("Loaded") > 0 || tag.contains("Missile")
                    || tag.getInt("Bombs") > 0 || tag.getByteArray("Loaded").length > 0) {
                loaded[t]++;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (count[i] != 0) {
                sb.append(names[i]).append(' ').append(count[i]);
                if (powered[i] > 0) {
                    sb.append(" p").append(powered[i]);
                }
                if (loaded[i] > 0) {
                    sb.append(" l").append(loaded[i]);
                }
                sb.append("; ");
            }
        }
        out.add(sb.toString());
        if (!bad.isEmpty()) {
            out.add("no power:" + bad);
        }
        // the radio network of each HQ
        for (Plan.Asset a : b.assets) {
            if (a.type() != 0) {
                continue;
            }
            CommsNet.Net net = CommsNet.netOf(level, a.pos());
            out.add("network: " + (net == null ? "none"
                    : net.members().size() + " stations" + (net.hq() ? ", under command" : "")));
        }
        return out;
    }

    static List<String> describe(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (Base b : get(level).bases) {
            out.add(String.format(Locale.ROOT, "#%d %s at %s facing %s: %s, %d assets, %d lost, strike %d%%",
                    b.id, b.kind.id, b.center.toShortString(), b.facing,
                    b.built ? "built" : b.sited ? "building " + b.progress() + "%" : "siting",
                    b.assets.size(), b.dead.size(), Math.round(b.strikeShare() * 100)));
        }
        return out;
    }
}
