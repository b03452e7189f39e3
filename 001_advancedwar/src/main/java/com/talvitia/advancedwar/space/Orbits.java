package com.talvitia.advancedwar.space;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.comms.CommsGrid;
import com.talvitia.advancedwar.comms.CommsNet;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.power.PowerGrid;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.side.Relation;
import com.talvitia.advancedwar.side.Side;
import com.talvitia.advancedwar.side.Sides;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The satellites in orbit, stored with the overworld's saved data. Each satellite has an owner,
 * a kind and a phase; whether it is in view over a region is computed from the game tick and
 * that phase. See {@link SatKind#high} for the two orbit regimes.
 *
 * What the satellites do:
 *  - optical and radar passes reveal marks in the region they pass over (optical only in
 *    clear daylight);
 *  - warning satellites report missile lift-offs to their side;
 *  - comms satellites tell whether a side's comms are up;
 *  - low satellites can be targeted by anti-satellite interceptors.
 */
public final class Orbits extends SavedData {

    public static final String NAME = "advancedwar_orbits";

    /** Low orbit: a pass every 5 minutes, up for 30 s. */
    public static final int LOW_PERIOD = 6000;
    /**
     * 600 ticks, the length of a low pass. At 20 ticks a second this is the 30 s above.
     */
    public static final int PASS = 600;
    /** High orbit: up twelve minutes out of every twenty. */
    public static final int HIGH_PERIOD = 24000;
    /**
     * 14400 of 24000 ticks, so a high satellite is in view 60% of the time.
     */
    public static final int HIGH_WINDOW = 14400;

    /** Size in blocks of the regions passes are computed for. */
    public static final int REGION = 256;

    /**
     * Per-region offset of a low pass. One region east makes the phase 97 larger, so the pass
     * there began 97 ticks earlier. One region south shifts it by 211 ticks.
     */
    private static final int STEP_X = 97, STEP_Z = 211;

    /** Chance that an interceptor destroys the satellite it reaches. */
    public static final float ASAT_KILL = 0.80f;

    public static final class Sat {
        public final int id;
        public final SatKind kind;
        public final UUID owner;
        /** Snapshot at launch, used when the owner's side can no longer be found. */
        public final String ownerName;
        /** Dimension id the satellite orbits. */
        public final String dim;
        public final int number;
        public final long launched;
        /**
         * This is not final because passNow rewrites it, and save stores it as is.
         */
        int phase;

        Sat(int id, SatKind kind, UUID owner, String ownerName, String dim, int number, long launched, int phase) {
            this.id = id; this.kind = kind; this.owner = owner; this.ownerName = ownerName;
            this.dim = dim; this.number = number; this.launched = launched; this.phase = phase;
        }

        public MutableComponent name() {
            return Component.translatable(
                    "satellite.advancedwar." + kind.id + ".name", number);
        }
    }

    /** One launch seen by a side's warning satellite. */
    public record Warning(long time, BlockPos from, @Nullable BlockPos to, String type) {}

    /** One satellite as the console presents it. */
    public record View(SatKind kind, net.minecraft.network.chat.Component name, byte rel,
                       boolean up, int secs, net.minecraft.network.chat.Component side) {}

    private final List<Sat> sats = new ArrayList<>();
    private int nextId = 1;
    /**
     * Per-kind launch counter, indexed by SatKind ordinal and saved as a plain array. Reordering
     * the enum swaps the counters of saved worlds.
     */
    private int[] numbers = new int[SatKind.values().length];

    /** Launches seen, keyed by side key. Newest first, at most 8. */
    private final Map<String, Deque<Warning>> warnings = new HashMap<>();

    /** Engaged passes: satId -> (gameTime - passPhase), a stable key for "this pass over
     *  this region", so each pass is engaged once. */
    private final Map<Integer, Long> engaged = new HashMap<>();

    /**
     * This is static, so it outlives a world. clear() must run before another server uses get, or
     * get returns the old world's data.
     */
    @Nullable private static Orbits cache;

    public static Orbits get(ServerLevel level) {
        Orbits o = cache;
        if (o == null) {
            // This always uses the overworld's storage, whatever level is passed. One Orbits
            // serves every dimension, and each Sat is filtered by dim.
            o = level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Orbits::new, Orbits::load, null), NAME);
            cache = o;
        }
        return o;
    }

    public static void clear() { cache = null; }

    public List<Sat> all() { return Collections.unmodifiableList(sats); }

    @Nullable
    public Sat byId(int id) {
        for (Sat s : sats) if (s.id == id) return s;
        return null;
    }

    public void remove(Sat s) { if (sats.remove(s)) setDirty(); }

    // ==================== orbit math: a pure function of the tick ====================

    /** Region coordinates - the granularity passes are computed at. */
    public static int region(double c) { return Mth.floor(c / REGION); }

    /**
     * rz is masked so a negative value does not sign-extend over rx. For example, rx=1 and rz=-1
     * give 0x00000001FFFFFFFF. tick splits it back with a shift and an int cast.
     */
    private static long regionKey(int rx, int rz) { return ((long) rx << 32) | (rz & 0xffffffffL); }

    private static String dim(ServerLevel level) { return level.dimension().location().toString(); }

    /** Ticks into the satellite's period over this region. High orbits ignore the region;
     *  low ones are offset per region. */
    private static long phase(Sat s, long t, int rx, int rz) {
        // floorMod keeps the result in [0, period) even when negative region coordinates push the
        // sum below zero.
        if (s.kind.high) return Math.floorMod(t + s.phase, HIGH_PERIOD);
        // Example: t=1000, phase 0, region (2, -1) gives 1000 + 194 - 211 = 983. That is at or
        // past PASS, so the satellite is not in view.
        return Math.floorMod(t + s.phase + rx * (long) STEP_X + rz * (long) STEP_Z, LOW_PERIOD);
    }

    private static int window(Sat s) { return s.kind.high ? HIGH_WINDOW : PASS; }

    private static int period(Sat s) { return s.kind.high ? HIGH_PERIOD : LOW_PERIOD; }

    public static boolean inView(Sat s, long t, int rx, int rz) { return phase(s, t, rx, rz) < window(s); }

    /** Ticks until visibility next changes over this region. */
    public static int untilChange(Sat s, long t, int rx, int rz) {
        long p = phase(s, t, rx, rz);
        // In view, this is the ticks left in the window. Out of view, it is the ticks until the
        // phase wraps to 0, where the next window opens. For a low satellite, p=500 gives 100 and
        // p=4000 gives 2000.
        return (int) (p < window(s) ? window(s) - p : period(s) - p);
    }

    /** Shift the satellite's phase so a pass starts over the given position now. */
    public void passNow(ServerLevel level, Sat s, BlockPos at) {
        long t = level.getGameTime();
        // The phase is chosen so that phase() is 0 now over that region. A high satellite at
        // t=30000 gets 18000, and 30000+18000 is a multiple of 24000. For a low satellite this
        // shifts its passes over every region alike.
        s.phase = s.kind.high
                ? (int) Math.floorMod(-t, HIGH_PERIOD)
                : (int) Math.floorMod(-(t + region(at.getX()) * (long) STEP_X
                + region(at.getZ()) * (long) STEP_Z), LOW_PERIOD);
        setDirty();
    }

    // ==================== launches ====================

    /** Put one up. A high satellite starts a pass now if its side has none of that kind in
     *  this dimension, otherwise it goes into the widest gap between their phases; a low one
     *  gets a random phase. */
    public Sat launch(ServerLevel level, SatKind kind, UUID owner) {
        long now = level.getGameTime();
        String dim = dim(level);
        int phase;
        if (kind.high) {
            String key = Iff.key(level, owner);
            List<Integer> taken = new ArrayList<>();
            // Only satellites of the same kind, the same dimension and the same side key count as
            // taken.
            for (Sat s : sats) if (s.kind == kind && s.dim.equals(dim) && Iff.key(level, s.owner).equals(key)) taken.add(s.phase);
            phase = taken.isEmpty() ? (int) Math.floorMod(-now, HIGH_PERIOD) : widestGap(taken, HIGH_PERIOD);
        } else {
            phase = level.random.nextInt(LOW_PERIOD);
        }
        // The name is fixed at launch. The side id, then "?", is used when no name is found.
        String name = Sides.nameOf(level.getServer(), owner);
        if (name == null) {
            Side side = Sides.get(level.getServer()).sideOf(owner);
            name = side != null ? side.id : "?";
        }
        // nextId is used and then bumped. The kind's number is bumped first, so the first
        // satellite of a kind is number 1.
        Sat s = new Sat(nextId++, kind, owner, name, dim, ++numbers[kind.ordinal()], now, phase);
        sats.add(s);
        setDirty();
        AdvancedWar.LOGGER.info("[space] {}-{} (#{}) in orbit for {}", kind.id, s.number, s.id, s.ownerName);
        Component msg = Component.translatable("message.advancedwar.space.orbit", s.name())
                .withStyle(ChatFormatting.GREEN).append(" ")
                .append(Component.translatable("message.advancedwar.space.orbit." + kind.id).withStyle(ChatFormatting.GRAY));
        for (ServerPlayer p : sideOnline(level, owner)) p.sendSystemMessage(msg);
        return s;
    }

    /** The middle of the widest gap between the given phases, in [0, period). */
    private static int widestGap(List<Integer> phases, int period) {
        // This works on a sorted copy, and the caller's list is left unchanged. Phases form a
        // circle: the last gap runs from the largest phase round to the smallest plus period.
        // Example with period 24000: [0, 6000] gives gaps 6000 and 18000, so the result is 6000 +
        // 9000 = 15000. A single [100] gives 12100.
        List<Integer> p = new ArrayList<>(phases);
        Collections.sort(p);
        // phases must not be empty; launch only calls this when taken has entries. With equal
        // gaps, the earlier one wins, and duplicate phases add a zero gap.
        int best = 0, from = p.get(0);
        for (int i = 0; i < p.size(); i++) {
            int a = p.get(i), b = i + 1 < p.size() ? p.get(i + 1) : p.get(0) + period;
            if (b - a > best) { best = b - a; from = a; }
        }
        return Math.floorMod(from + best / 2, period);
    }

    // ==================== ticking: passes and warnings ====================

    /** Every 20 ticks. Only low satellites are resolved, and only over regions worth looking
     *  at: wherever a player is, and every region a comms member or a comms or power node
     *  sits in. */
    public static void tick(ServerLevel level) {
        long t = level.getGameTime();
        // This runs once a second. Phases advance 20 ticks between runs, so each 20-tick band
        // tested below is hit on exactly one run.
        if (t % 20 != 7) return;
        Orbits o = get(level);
        if (o.sats.isEmpty()) return;
        String dim = dim(level);
        Set<Long> regions = null;
        // The loop walks a snapshot, so changes to sats during the calls below do not break it.
        for (Sat s : List.copyOf(o.sats)) {
            if (s.kind.high || !s.dim.equals(dim)) continue;
            // The region set is built lazily, only when a low satellite is in this dimension, and
            // at most once per run.
            if (regions == null) regions = regions(level);
            for (long r : regions) {
                int rx = (int) (r >> 32), rz = (int) r;
                long p = phase(s, t, rx, rz);
                if (p >= PASS) continue;
                // p < 20 holds on exactly one run per pass, so each pass is announced once per
                // region.
                if (p < 20) o.passWarning(level, s, rx, rz);
                // Once every 10 s of the pass: reveal
                if (p % 200 >= 100 && p % 200 < 120) o.look(level, s, rx, rz);
            }
        }
    }

    /** Regions with something to look over. */
    private static Set<Long> regions(ServerLevel level) {
        Set<Long> out = new HashSet<>();
        for (ServerPlayer p : level.players()) out.add(regionKey(region(p.getX()), region(p.getZ())));
        for (CommsNet.Member m : CommsNet.members(level)) out.add(regionKey(region(m.pos.x), region(m.pos.z)));
        for (CommsGrid.Node n : CommsGrid.get(level).nodes()) out.add(regionKey(region(n.pos.getX()), region(n.pos.getZ())));
        for (PowerGrid.Node n : PowerGrid.get(level).nodes()) out.add(regionKey(region(n.pos.getX()), region(n.pos.getZ())));
        return out;
    }

    private void passWarning(ServerLevel level, Sat s, int rx, int rz) {
        Component msg = null;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || region(p.getX()) != rx || region(p.getZ()) != rz) continue;
            Relation r = Iff.relation(level, s.owner, p.getUUID());
            // Only hostile or unknown players hear of a pass. The message is built at most once
            // per call.
            if (r != Relation.HOSTILE && r != Relation.UNKNOWN) continue;
            if (msg == null) msg = Component.translatable("message.advancedwar.space.pass",
                    s.name(), sideName(level, s), PASS / 20).withStyle(ChatFormatting.GOLD);
            p.sendSystemMessage(msg);
        }
    }

    // ==================== what a pass can see ====================

    /** Over-pass reveal of the region for the satellite's owner. */
    private void look(ServerLevel level, Sat s, int rx, int rz) {
        // Radar works at night and in rain; optical needs clear daylight.
        boolean radar = s.kind == SatKind.RADAR;
        if (!radar && (!level.isDay() || level.isRaining())) return;
        // These are the region's corner block and its width. For example, region (-1, 2) spans x
        // -256..-1 and z 512..767.
        int n = ReconMarks.fromSpace(level, s.owner, rx * REGION, rz * REGION, REGION, radar);
        if (n > 0) AdvancedWar.LOGGER.info("[space] {}-{} over region {} {}: {} mark(s)",
                s.kind.id, s.number, rx, rz, n);
    }

    /** A missile lift-off: every other side with a warning satellite in view gets a warning
     *  with the launch site and, for non-space missiles, the rounded target. */
    public static void liftOff(ServerLevel level, MissileEntity m) {
        Orbits o = get(level);
        if (o.sats.isEmpty()) return;
        long t = level.getGameTime();
        String dim = dim(level);
        Map<String, Sat> watchers = new LinkedHashMap<>();
        for (Sat s : o.sats) {
            // Warning satellites are high, so region 0, 0 stands for everywhere. putIfAbsent keeps
            // only the first in-view satellite of each side in sats order, so a side gets one
            // warning per launch.
            if (s.kind == SatKind.WARNING && s.dim.equals(dim) && inView(s, t, 0, 0))
                watchers.putIfAbsent(Iff.key(level, s.owner), s);
        }
        if (watchers.isEmpty()) return;
        String from = Iff.key(level, m.getSide());
        MissileType type = m.getMissileType();
        BlockPos at = BlockPos.containing(m.position());
        // x and z round to the nearest 10 with halves going up, so 1234.6 gives 1230 and -15 gives
        // -10. y is kept.
        Vec3 tp = m.getTargetPos();
        // Target rounded to 10 blocks.
        BlockPos to = type.isSpace() || tp == null ? null
                : BlockPos.containing(Math.round(tp.x / 10) * 10.0, tp.y, Math.round(tp.z / 10) * 10.0);
        Component what = Component.translatable(type.translationKey());
        for (Map.Entry<String, Sat> e : watchers.entrySet()) {
            if (e.getKey().equals(from)) continue; // the side's own launch is not news
            Sat s = e.getValue();
            Deque<Warning> d = o.warnings.computeIfAbsent(e.getKey(), k -> new ArrayDeque<>());
            d.addFirst(new Warning(t, at, to, type.id));
            while (d.size() > 8) d.removeLast();
            // A mark, so it gets found the same way every other mark does.
            ReconMarks.mark(level, s.owner, at, (byte) 1,
                    Component.translatable("message.advancedwar.space.mark_launch", what).getString());
            Component msg = type.isSpace()
                    ? Component.translatable("message.advancedwar.space.warning_space", s.name(),
                    at.getX(), at.getZ())
                    : to == null
                    ? Component.translatable("message.advancedwar.space.warning_short", s.name(), what,
                    at.getX(), at.getZ())
                    : Component.translatable("message.advancedwar.space.warning", s.name(), what,
                    at.getX(), at.getZ(), to.getX(), to.getZ());
            for (ServerPlayer p : sideOnline(level, s.owner)) {
                // Each player gets a separate copy to style.
                p.sendSystemMessage(msg.copy().withStyle(type.isSpace() ? ChatFormatting.GOLD : ChatFormatting.RED));
                if (!type.isSpace()) p.playNotifySound(ModRegistry.SND_LOCK_TONE.get(), SoundSource.PLAYERS, 0.6f, 0.6f);
            }
            AdvancedWar.LOGGER.info("[space] {}-{} sees a lift-off of {} at {} for {}",
                    s.kind.id, s.number, type.id, at.toShortString(), e.getKey());
        }
    }

    // ==================== capability queries (other systems' hooks) ====================

    /** Is one of this side's comms satellites in view in this dimension right now?
     *  Checked at region 0, 0. */
    public static boolean commsUp(ServerLevel level, String sideKey) {
        Orbits o = get(level);
        if (o.sats.isEmpty()) return false;
        long t = level.getGameTime();
        String dim = dim(level);
        for (Sat s : o.sats) {
            if (s.kind == SatKind.COMMS && s.dim.equals(dim) && inView(s, t, 0, 0)
                    && Iff.key(level, s.owner).equals(sideKey)) return true;
        }
        return false;
    }

    /** Ticks until a side's comms satellite is next in view (0 = in view now, -1 = none). */
    public static int commsWait(ServerLevel level, String sideKey) {
        Orbits o = get(level);
        long t = level.getGameTime();
        String dim = dim(level);
        int best = -1;
        for (Sat s : o.sats) {
            if (s.kind != SatKind.COMMS || !s.dim.equals(dim) || !Iff.key(level, s.owner).equals(sideKey)) continue;
            // Any satellite in view ends the search with 0. Otherwise the soonest next pass wins.
            // -1 remains when the side has no comms satellite in this dimension.
            if (inView(s, t, 0, 0)) return 0;
            int w = untilChange(s, t, 0, 0);
            if (best < 0 || w < best) best = w;
        }
        return best;
    }

    // ==================== anti-satellite targeting ====================

    /** The satellite an interceptor fired from this site would go for: the first low
     *  satellite in this dimension that is early in its pass over the site's region, not yet
     *  engaged on this pass, and that the shooter may engage. Null = nothing to chase. */
    @Nullable
    public static Sat asatTarget(ServerLevel level, @Nullable UUID shooter, BlockPos site, boolean unidentified) {
        Orbits o = get(level);
        if (o.sats.isEmpty()) return null;
        long t = level.getGameTime();
        String dim = dim(level);
        int rx = region(site.getX()), rz = region(site.getZ());
        for (Sat s : o.sats) {
            if (s.kind.high || !s.dim.equals(dim)) continue;
            // t - p is the tick the current pass began over this region. It stays constant through
            // the pass, so it matches engaged only when this pass was already engaged. The
            // MIN_VALUE default never matches.
            long p = phase(s, t, rx, rz);
            if (p >= 400) continue; // not up, or too late in the pass
            // One interceptor per satellite per pass.
            if (o.engaged.getOrDefault(s.id, Long.MIN_VALUE) == t - p) continue;
            if (!Iff.engage(level, shooter, s.owner, unidentified)) continue;
            return s;
        }
        return null;
    }

    /** Records the satellite as engaged on this pass and tells the shooter's side. */
    public void engage(ServerLevel level, Sat s, BlockPos site, @Nullable UUID shooter) {
        long t = level.getGameTime();
        // This must compute the same key as asatTarget, so site must be the position used there.
        // There is one entry per satellite, so engaging it over another region replaces the key.
        engaged.put(s.id, t - phase(s, t, region(site.getX()), region(site.getZ())));
        Component msg = Component.translatable("message.advancedwar.space.asat_launch", s.name(), sideName(level, s))
                .withStyle(ChatFormatting.GOLD);
        if (shooter != null) for (ServerPlayer p : sideOnline(level, shooter)) p.sendSystemMessage(msg);
    }

    /** An interceptor reached its satellite: kill or miss. A kill removes the satellite and
     *  is reported to both sides. */
    public static void asatArrives(ServerLevel level, int satId, @Nullable UUID shooter, Vec3 at) {
        Orbits o = get(level);
        Sat s = o.byId(satId);
        if (s == null) return; // already gone
        // nextFloat is in [0, 1), so this kills 80% of the time.
        boolean kill = level.random.nextFloat() < ASAT_KILL;
        AdvancedWar.LOGGER.info("[space] interceptor reaches {}-{}: {}", s.kind.id, s.number,
                kill ? "destroyed" : "missed");
        // With a null shooter, no one on the shooter's side is told the result.
        List<ServerPlayer> ours = shooter == null ? List.of() : sideOnline(level, shooter);
        if (kill) {
            o.remove(s);
            Component win = Component.translatable("message.advancedwar.space.asat_kill",
                    s.name(), sideName(level, s)).withStyle(ChatFormatting.GREEN);
            for (ServerPlayer p : ours) p.sendSystemMessage(win);
            // The (int) casts truncate toward zero, so x = -3.7 is reported as -3.
            Component lost = Component.translatable("message.advancedwar.space.lost",
                    s.name(), (int) at.x, (int) at.z).withStyle(ChatFormatting.RED);
            for (ServerPlayer p : sideOnline(level, s.owner)) p.sendSystemMessage(lost);
            level.playSound(null, at.x, level.getMaxBuildHeight(), at.z,
                    ModRegistry.SND_EXPLOSION_FAR.get(), SoundSource.BLOCKS, 40f, 1.4f);
        } else {
            Component miss = Component.translatable("message.advancedwar.space.asat_miss", s.name())
                    .withStyle(ChatFormatting.YELLOW);
            for (ServerPlayer p : ours) p.sendSystemMessage(miss);
        }
    }

    // ==================== what the console sees ====================

    /** The satellites a viewer sees from a position: all of the viewer's side's, plus foreign
     *  low ones, with the relation (0 own, 1 friendly, 2 neutral, 3 other), whether each is up
     *  over this region and the seconds until that changes. Own first, then up before down,
     *  then soonest change. */
    public static List<View> views(ServerLevel level, UUID viewer, BlockPos at) {
        Orbits o = get(level);
        if (o.sats.isEmpty()) return List.of();
        long t = level.getGameTime();
        String dim = dim(level);
        String mine = Iff.key(level, viewer);
        int rx = region(at.getX()), rz = region(at.getZ());
        List<View> out = new ArrayList<>();
        for (Sat s : o.sats) {
            if (!s.dim.equals(dim)) continue;
            byte rel;
            if (Iff.key(level, s.owner).equals(mine)) rel = 0;
            else {
                if (s.kind.high) continue; // a foreign high satellite is not visible from here
                Relation r = Iff.relation(level, viewer, s.owner);
                rel = (byte) (r.friendly() ? 1 : r == Relation.NEUTRAL ? 2 : 3);
            }
            // (ticks + 19) / 20 rounds up, so 21 ticks show as 2 s and 20 ticks as 1 s.
            out.add(new View(s.kind, s.name(), rel, inView(s, t, rx, rz),
                    (untilChange(s, t, rx, rz) + 19) / 20, sideName(level, s)));
        }
        // false sorts before true, so !up puts satellites in view ahead of those out of view.
        out.sort(Comparator.comparingInt((View v) -> v.rel() == 0 ? 0 : 1)
                .thenComparing(v -> !v.up()).thenComparingInt(View::secs));
        return out;
    }

    /** A side's live warnings, newest first. */
    public static List<Warning> warnings(ServerLevel level, UUID viewer) {
        Deque<Warning> d = get(level).warnings.get(Iff.key(level, viewer));
        // The deque is copied, so callers cannot change the stored one.
        return d == null ? List.of() : List.copyOf(d);
    }

    public static Component sideName(ServerLevel level, Sat s) {
        Side side = Sides.get(level.getServer()).sideOf(s.owner);
        return side != null ? side.displayName() : Component.literal(s.ownerName);
    }

    /**
     * This returns every online player of the side in any dimension, including the given player.
     */
    public static List<ServerPlayer> sideOnline(ServerLevel level, UUID who) {
        String key = Iff.key(level, who);
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers())
            if (Iff.key(level, p.getUUID()).equals(key)) out.add(p);
        return out;
    }

    // ==================== persistence ====================

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        tag.putInt("NextId", nextId);
        tag.putIntArray("Numbers", numbers);
        ListTag list = new ListTag();
        for (Sat s : sats) {
            CompoundTag c = new CompoundTag();
            c.putInt("Id", s.id); c.putString("Kind", s.kind.id); c.putUUID("Owner", s.owner);
            c.putString("OwnerName", s.ownerName); c.putString("Dim", s.dim);
            c.putInt("Number", s.number); c.putLong("Launched", s.launched); c.putInt("Phase", s.phase);
            list.add(c);
        }
        tag.put("Sats", list);
        return tag;
    }

    static Orbits load(CompoundTag tag, HolderLookup.Provider reg) {
        Orbits o = new Orbits();
        // A missing or zero NextId restarts at 1.
        o.nextId = Math.max(1, tag.getInt("NextId"));
        int[] n = tag.getIntArray("Numbers");
        // Only as many counters as both arrays hold are copied, so a saved array of another length
        // does not throw.
        for (int i = 0; i < Math.min(n.length, o.numbers.length); i++) o.numbers[i] = n[i];
        for (Tag t : tag.getList("Sats", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Entries without an owner are dropped. An unknown kind loads as COMMS through
            // SatKind.byId.
            if (!c.hasUUID("Owner")) continue;
            o.sats.add(new Sat(c.getInt("Id"), SatKind.byId(c.getString("Kind")), c.getUUID("Owner"),
                    c.getString("OwnerName"), c.getString("Dim"), c.getInt("Number"),
                    c.getLong("Launched"), c.getInt("Phase")));
        }
        return o;
    }
}
