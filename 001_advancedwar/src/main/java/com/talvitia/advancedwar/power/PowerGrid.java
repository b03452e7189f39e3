/*
 * Keeps each dimension's power network as saved world data: nodes keyed by block position, with
 * owner, on state, fuel or charge, and symmetric wire links between them. Block code edits the
 * graph through add, remove, link and refuel, and consumers call draw each time they want power.
 * The level tick runs simulate once every 20 ticks. simulate drops nodes whose block is gone,
 * groups nodes into nets by union-find over wires and near neighbours, and attaches each consumer
 * to its nearest supplying node. balance then rations supply by priority and writes output, load,
 * fuel and charge back onto each node.
 */
package com.talvitia.advancedwar.power;

import com.talvitia.advancedwar.AdvancedWar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The power network for one dimension. A kept graph: which nodes exist, who owns them, what they
 * hold, and which wires run between them. Everything else is computed.
 *
 * <p>Balancing runs once a second, and consumers get the answer of the last balance.
 */
public final class PowerGrid extends SavedData {

    /**
     * Key under which the level's data storage keeps this grid.
     */
    private static final String NAME = "advancedwar_power";

    /** Diesel holds 100 litres. */
    public static final float TANK = 100f;
    public static final float CANISTER = 20f;
    /** Litres burned per kWh. */
    public static final float LITRES_PER_KWH = 0.25f;
    /** Share of the full burn rate an idling engine uses. */
    public static final float IDLE = 0.15f;
    /** KJ a bank stores: 60 kWh. */
    public static final float BATTERY_KJ = 216_000f;
    /**
     * Most a single bank can give or take in one balance; since a balance covers one second, kW
     * and kJ line up.
     */
    public static final float BATTERY_KW = 150f;
    /** 1 kJ is 10 FE. */
    public static final float FE_PER_KJ = 10f;
    /**
     * Most kW one converter feeds into its net per balance, paid from its FE buffer at FE_PER_KJ
     * per kJ, so 100 kW costs 1000 FE.
     */
    public static final float FE_KW = 100f;
    /**
     * Converter buffer in FE, not kJ: 20 000 FE is 2000 kJ, twenty seconds at FE_KW.
     */
    public static final float FE_BUFFER = 20_000f;

    /**
     * Nodes within this many blocks of each other join one net without a wire; it is compared as a
     * squared distance, so 12.25.
     */
    public static final double AUTO = 3.5;

    /** A node. Lives while its block does; the grid removes it when it doesn't find one. */
    public static final class Node {

        public final BlockPos pos;
        public final PowerKind kind;

        /**
         * Positions of wired neighbours; link, unlink and remove keep it symmetric, so each wire
         * appears in both ends' sets.
         */
        final Set<BlockPos> links = new LinkedHashSet<>();

        boolean on = true;
        @Nullable UUID owner;
        /**
         * Litres, used only by diesel.
         */
        float fuel;
        /**
         * kJ for a bank, FE for a converter.
         */
        float charge;

        /** Results of the last balance. */
        float output;
        /**
         * Output divided by rated output, 0 to 1, set for diesel only.
         */
        float load;
        /**
         * Solar factor from sun(), 0 to 1.
         */
        float sun;
        /**
         * Root slot of the node's net in the last balance, or -1 before its first one; ids come
         * from positions in that balance's list, so the same net may get another id the next
         * second.
         */
        int net = -1;

        Node(BlockPos pos, PowerKind kind) {
            this.pos = pos;
            this.kind = kind;
        }

        /** Who this node is wired to. */
        public Set<BlockPos> links() {
            return Collections.unmodifiableSet(this.links);
        }

        public boolean on() {
            return this.on;
        }

        @Nullable
        public UUID owner() {
            return this.owner;
        }

        public float fuel() {
            return this.fuel;
        }

        public float charge() {
            return this.charge;
        }

        public float output() {
            return this.output;
        }

        public float load() {
            return this.load;
        }

        public float sun() {
            return this.sun;
        }

        public int net() {
            return this.net;
        }

        /** Whether it is making power this moment. */
        public boolean running() {
            // Diesel and creative report switch and fuel rather than whether their power was used;
            // banks and converters run only when they moved more than 0.5 kW either way, so a bank
            // charging at -10 counts; poles and other distribution kinds run once they belong to a
            // net.
            return switch (this.kind) {
                case DIESEL -> this.on && this.fuel > 0f;
                case SOLAR -> this.sun > 0.05f;
                case CREATIVE -> this.on;
                case BATTERY, FE -> Math.abs(this.output) > 0.5f;
                default -> this.net >= 0;
            };
        }

        public Vec3 attachPoint() {
            // Centred on the block horizontally and raised by the kind's attach height; blast
            // measures wires between these points.
            return new Vec3(this.pos.getX() + 0.5D, this.pos.getY() + this.kind.attach, this.pos.getZ() + 0.5D);
        }
    }

    /** What a consumer wants, at what priority, and when it last asked. */
    private record Ask(float kw, int priority, long time) {
    }

    /** Totals for one net from the last balance. */
    public record Summary(float capacity, float demand, float delivered, float stored, float storable,
                          int consumers, int unpowered, int nodes, int generators) {
    }

    /**
     * Insertion-ordered, so list slots, net ids and save order follow the order nodes were added.
     */
    private final Map<BlockPos, Node> nodes = new LinkedHashMap<>();
    /**
     * Latest request per consumer position; entries older than 100 ticks are dropped at each
     * balance.
     */
    private final Map<BlockPos, Ask> asks = new HashMap<>();
    /**
     * The answer each consumer got in the last balance, trimmed to consumers still in asks.
     */
    private final Map<BlockPos, Boolean> powered = new HashMap<>();
    /**
     * Net that served each consumer in the last balance; consumers no node covers are absent.
     */
    private final Map<BlockPos, Integer> consumerNet = new HashMap<>();
    /**
     * Summary per net id, rebuilt from scratch every balance.
     */
    private final Map<Integer, Summary> nets = new HashMap<>();

    public static PowerGrid get(ServerLevel level) {
        // Creates an empty grid the first time a level asks, otherwise loads the saved one; no
        // data fixer is given.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PowerGrid::new, PowerGrid::load, null), NAME);
    }

    // ------------------------------------------------------------------
    // Graph
    // ------------------------------------------------------------------

    @Nullable
    public Node node(BlockPos pos) {
        return this.nodes.get(pos);
    }

    public Collection<Node> nodes() {
        return Collections.unmodifiableCollection(this.nodes.values());
    }

    /** Registers a node, or replaces one of a different kind at the same block. */
    public Node add(BlockPos pos, PowerKind kind) {
        Node n = this.nodes.get(pos);
        // Same kind keeps the existing node with its wires, fuel and charge.
        if (n != null && n.kind == kind) {
            return n;
        }
        if (n != null) {
            this.nodes.remove(pos);  // same block, new kind: start without wires
            for (BlockPos o : n.links) {
                Node m = this.nodes.get(o);
                if (m != null) {
                    m.links.remove(n.pos);
                }
            }
        }
        // immutable() so a mutable position passed in can't change the map key later.
        n = new Node(pos.immutable(), kind);
        this.nodes.put(n.pos, n);
        setDirty();
        return n;
    }

    public void remove(ServerLevel level, BlockPos pos) {
        Node n = this.nodes.remove(pos);
        if (n == null) {
            return;
        }
        // Cut both ends, so no neighbour keeps a link to a node that is gone.
        for (BlockPos o : n.links) {
            Node m = this.nodes.get(o);
            if (m != null) {
                m.links.remove(pos);
                // Neighbours refresh so their block entities show the lost wire; the removed node
                // itself is not touched.
                touch(level, o);
            }
        }
        setDirty();
    }

    public boolean link(ServerLevel level, BlockPos a, BlockPos b) {
        Node na = this.nodes.get(a);
        Node nb = this.nodes.get(b);
        // Missing nodes and self-links are refused; a wire that already exists returns false
        // without marking dirty.
        if (na == null || nb == null || a.equals(b)) {
            return false;
        }
        if (!na.links.add(nb.pos)) {
            return false;
        }
        // Uses the stored, immutable node positions rather than the caller's a and b.
        nb.links.add(na.pos);
        touch(level, a);
        touch(level, b);
        setDirty();
        return true;
    }

    public void unlink(ServerLevel level, BlockPos a, BlockPos b) {
        Node na = this.nodes.get(a);
        Node nb = this.nodes.get(b);
        if (na != null) {
            na.links.remove(b);
        }
        if (nb != null) {
            nb.links.remove(a);
        }
        // Both ends refresh and the grid is marked dirty even when no wire existed.
        touch(level, a);
        touch(level, b);
        setDirty();
    }

    /** Drops every wire on a node. */
    public int unlinkAll(ServerLevel level, BlockPos a) {
        Node n = this.nodes.get(a);
        if (n == null) {
            return 0;
        }
        int k = n.links.size();
        // Iterates a copy because unlink removes from n.links; the return value counts wires
        // before removal.
        for (BlockPos o : List.copyOf(n.links)) {
            unlink(level, a, o);
        }
        return k;
    }

    /** Records who put a node down. */
    public void setOwner(BlockPos pos, @Nullable UUID owner) {
        Node n = this.nodes.get(pos);
        if (n != null) {
            n.owner = owner;
            setDirty();
        }
    }

    /** Turns a node on or off. */
    public void setOn(BlockPos pos, boolean on) {
        Node n = this.nodes.get(pos);
        if (n != null && n.on != on) {
            n.on = on;
            setDirty();
        }
    }

    /** Tops up a generator. Returns how much it took. */
    public float refuel(BlockPos pos, float litres) {
        Node n = this.nodes.get(pos);
        if (n == null || n.kind != PowerKind.DIESEL) {
            return 0f;
        }
        // A negative amount gives a negative taken, clamped to 0, so fuel never falls here, and a
        // full tank returns 0. Example: 90 L held, 20 offered, 10 taken.
        float room = TANK - n.fuel;
        float taken = Math.min(litres, room);
        n.fuel += Math.max(0f, taken);
        setDirty();
        return Math.max(0f, taken);
    }

    // ------------------------------------------------------------------
    // FE
    // ------------------------------------------------------------------

    /**
     * Stores FE pushed into a converter, up to its buffer. Returns FE accepted.
     */
    public int receiveFe(BlockPos pos, int fe, boolean simulate) {
        Node n = this.nodes.get(pos);
        if (n == null || n.kind != PowerKind.FE) {
            return 0;
        }
        float room = FE_BUFFER - n.charge;
        // The fraction of room is truncated: with 19 999.5 FE stored, room 0.5 gives 0. A
        // simulated call reports the same amount without storing.
        int take = (int) Math.max(0f, Math.min(fe, room));
        if (!simulate && take > 0) {
            n.charge += (float) take;
            setDirty();
        }
        return take;
    }

    // ------------------------------------------------------------------
    // Wires
    // ------------------------------------------------------------------

    /** Refreshes the block entity at a node, if its chunk is loaded. */
    private static void touch(ServerLevel level, BlockPos pos) {
        // Positions in unloaded chunks are skipped.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof PowerNodeBlockEntity be) {
            be.refresh(true);
        }
    }

    // ------------------------------------------------------------------
    // Consumers
    // ------------------------------------------------------------------

    /**
     * A consumer asks for power. Answers with the last balance, but only when the same consumer
     * already asked within the last 60 ticks.
     */
    public boolean draw(BlockPos pos, float kw, int priority, long now) {
        // The new ask always replaces the old one, so the first call from a position is false, and
        // so is any call more than 60 ticks after the previous one, even if the consumer was
        // powered. Example: asks at ticks 100 and 150 give true at 150 only if the last balance
        // powered it.
        Ask old = this.asks.put(pos.immutable(), new Ask(kw, priority, now));
        return old != null && (now - old.time()) <= 60 && powered.getOrDefault(pos, false);
    }

    public boolean powered(BlockPos pos) {
        return powered.getOrDefault(pos, false);
    }

    @Nullable
    public Summary summaryOf(int net) {
        return this.nets.get(net);
    }

    // ------------------------------------------------------------------
    // Balancing (about one second)
    // ------------------------------------------------------------------

    public void tick(ServerLevel level) {
        // Once every 20 ticks, at tick 7.
        if (level.getGameTime() % 20 != 7 || this.nodes.isEmpty() && this.asks.isEmpty()) {
            return;
        }
        simulate(level);
    }

    private void simulate(ServerLevel level) {
        long now = level.getGameTime();

        // Nodes whose block has gone. Nodes in unloaded chunks are kept.
        List<BlockPos> gone = new ArrayList<>();
        for (Node n : this.nodes.values()) {
            // A node is gone when its block is not a PowerBlock, or is one of another kind.
            if (level.isLoaded(n.pos) && !(level.getBlockState(n.pos).getBlock() instanceof PowerBlock pb && pb.kind == n.kind)) {
                gone.add(n.pos);
            }
        }
        // Removed after the scan because remove changes the map being iterated.
        for (BlockPos p : gone) {
            remove(level, p);
        }
        // Asks older than 100 ticks are dropped, and so are their answers.
        this.asks.entrySet().removeIf(e -> now - e.getValue().time() > 100);
        this.powered.keySet().retainAll(this.asks.keySet());

        // Union-find over the wires and the auto-links.
        List<Node> list = new ArrayList<>(this.nodes.values());
        int n = list.size();
        int[] parent = new int[n];
        Map<BlockPos, Integer> index = new HashMap<>();
        for (int i = 0; i < n; i++) {
            parent[i] = i;
            // index turns link positions into union-find slots; links to absent nodes are ignored.
            index.put(list.get(i).pos, i);
        }
        for (int i = 0; i < n; i++) {
            for (BlockPos o : list.get(i).links) {
                Integer j = index.get(o);
                if (j != null) {
                    union(parent, i, j);
                }
            }
            // Every pair is tested, so this is quadratic in node count. Example: nodes at (0,0,0)
            // and (3,0,1) are 10 apart squared and join; (3,0,2) at 13 does not.
            for (int j = i + 1; j < n; j++) {
                if (list.get(i).pos.distSqr(list.get(j).pos) <= AUTO * AUTO) {
                    union(parent, i, j);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // The root slot becomes the net id.
            list.get(i).net = find(parent, i);
        }

        // Each consumer joins the net of the nearest node whose supply radius covers it; a
        // consumer no node covers is unpowered.
        Map<Integer, List<Map.Entry<BlockPos, Ask>>> byNet = new HashMap<>();
        this.consumerNet.clear();
        for (Map.Entry<BlockPos, Ask> e : this.asks.entrySet()) {
            Node best = null;
            double bestD = Double.MAX_VALUE;
            for (Node node : list) {
                // Kinds with no supply radius, such as the tower, never feed consumers directly.
                int r = node.kind.supply;
                if (r <= 0) {
                    continue;
                }
                double d = node.pos.distSqr(e.getKey());
                // Strict < keeps the first node in list order on a tie. Example: radius 10 covers
                // squared distances up to 100.
                if (d <= (double) r * r && d < bestD) {
                    bestD = d;
                    best = node;
                }
            }
            if (best == null) {
                // Uncovered consumers get false and no net, and are counted in no summary.
                note(e.getKey(), false);
                continue;
            }
            this.consumerNet.put(e.getKey(), best.net);
            byNet.computeIfAbsent(best.net, k -> new ArrayList<>()).add(e);
        }

        // Balance per net.
        Map<Integer, List<Node>> members = new HashMap<>();
        for (Node node : list) {
            members.computeIfAbsent(node.net, k -> new ArrayList<>()).add(node);
        }
        this.nets.clear();
        for (Map.Entry<Integer, List<Node>> m : members.entrySet()) {
            // Every net is balanced, even with no consumers, so diesels still burn and banks still
            // charge.
            balance(level, m.getKey(), m.getValue(), byNet.getOrDefault(m.getKey(), new ArrayList<>()));
        }

        setDirty();
    }

    /**
     * Works in one-second steps, so kW and kJ are interchangeable. It sums what each kind can give
     * and take, serves asks in order, and spends generation in a fixed order. Any surplus goes
     * into the banks, and each node gets a share in proportion to what it offered.
     */
    private void balance(ServerLevel level, int net, List<Node> nodes, List<Map.Entry<BlockPos, Ask>> asks) {
        float solar = 0f, fe = 0f, creative = 0f, diesel = 0f;
        float battOut = 0f, battIn = 0f, stored = 0f, storable = 0f;
        int generators = 0;

        for (Node node : nodes) {
            node.load = 0f;
            node.output = 0f;
            switch (node.kind) {
                case DIESEL -> {
                    // Diesel counts at full rating when on and fuelled, whatever share it gets
                    // later.
                    if (node.on && node.fuel > 0f) {
                        diesel += node.kind.output;
                    }
                    // generators counts every diesel, solar, creative and converter, running or
                    // not.
                    generators++;
                }
                case SOLAR -> {
                    node.sun = sun(level, node);
                    solar += node.kind.output * node.sun;
                    generators++;
                }
                case CREATIVE -> {
                    if (node.on) {
                        creative += node.kind.output;
                    }
                    generators++;
                }
                case BATTERY -> {
                    // A bank offers up to 150 kW or what it holds, and accepts up to 150 kW or its
                    // free room. Example: 100 kJ held gives 100 out and 150 in.
                    battOut += Math.min(BATTERY_KW, node.charge);
                    battIn += Math.min(BATTERY_KW, BATTERY_KJ - node.charge);
                    // stored and storable are read before this balance moves any charge.
                    stored += node.charge;
                    storable += BATTERY_KJ;
                }
                case FE -> {
                    // Up to FE_KW, from what the buffer holds.
                    fe += Math.min(FE_KW, node.charge / FE_PER_KJ);
                    generators++;
                }
                default -> {
                }
            }
        }

        // Priority, then position, so rationing follows a stable order.
        asks.sort(Comparator.comparingInt((Map.Entry<BlockPos, Ask> e) -> e.getValue().priority())
                .thenComparingLong(e -> e.getKey().asLong()));

        // Banks count toward supply, so a net with only stored power still serves asks.
        float supply = solar + fe + creative + diesel + battOut;
        float left = supply;
        float demand = 0f;
        int unpowered = 0;
        for (Map.Entry<BlockPos, Ask> e : asks) {
            float kw = e.getValue().kw();
            demand += kw;
            // Asks are judged one by one without stopping, so a smaller later ask can be served
            // after a larger one fails. Example: left 10, asks 8, 5, 2 in order: 8 served, 5
            // refused, 2 served. The 1e-3 slack absorbs float rounding.
            boolean ok = kw <= left + 1e-3f;
            if (ok) {
                left -= kw;
            } else {
                unpowered++;
            }
            note(e.getKey(), ok);
        }

        // What ran the load is spent: solar first, then FE, then creative, then diesel, then the
        // banks. Whatever generation is left over charges the banks.
        float need = supply - left;
        float fromSolar = Math.min(solar, need);
        need -= fromSolar;
        float fromFe = Math.min(fe, need);
        need -= fromFe;
        float fromCreative = Math.min(creative, need);
        need -= fromCreative;
        float fromDiesel = Math.min(diesel, need);
        need -= fromDiesel;
        // Banks discharge only for what generation could not cover, so whenever they discharge
        // there is no surplus left to charge them.
        float fromBatt = Math.min(battOut, need);
        float toBatt = 0f;

        // c is the surplus that fits in the banks, capped by battIn.
        float c = Math.min(battIn, (solar - fromSolar) + (fe - fromFe) + (creative - fromCreative) + (diesel - fromDiesel));
        toBatt += c;
        // The surplus is charged to the sources in the same order, solar first; after this line c
        // is what solar's leftover could not cover, and toBatt - c is solar's part. Example: solar
        // 12 with 4 used, diesel 200 with 0 used, battIn 150: c is 150, solar adds 8, diesel adds
        // 142.
        c -= Math.min(c, solar - fromSolar);
        fromSolar += toBatt - c;
        float d = Math.min(c, fe - fromFe);
        fromFe += d;
        c -= d;
        float e2 = Math.min(c, creative - fromCreative);
        fromCreative += e2;
        c -= e2;
        // The remainder is diesel's, and it always fits because c was capped by the leftovers.
        fromDiesel += c;

        // Write it back.
        for (Node node : nodes) {
            switch (node.kind) {
                case DIESEL -> {
                    if (node.on && node.fuel > 0f) {
                        // Every diesel has the same rating, so each running one gets an equal
                        // share of fromDiesel.
                        node.output = diesel > 0f ? fromDiesel * node.kind.output / diesel : 0f;
                        // Fuel burns per one-second balance at (0.15 + 0.85 × load) × 200 × 0.25 /
                        // 3600 L, about 0.0139 L at full load and 0.0021 L idle, so 100 L lasts
                        // about two hours flat out.
                        node.load = node.output / node.kind.output;
                        // Burns IDLE of the full rate at no load, rising with load.
                        node.fuel = Math.max(0f,
                                node.fuel - (IDLE + 0.85f * node.load) * node.kind.output * LITRES_PER_KWH / 3600f);
                    }
                }
                // Each panel's share scales with its own sun factor.
                case SOLAR -> node.output = solar > 0f ? fromSolar * node.kind.output * node.sun / solar : 0f;
                case CREATIVE -> node.output = node.on && creative > 0f ? fromCreative * node.kind.output / creative : 0f;
                case BATTERY -> {
                    // Bank shares follow what each offered or accepted, and the result is clamped
                    // between 0 and BATTERY_KJ.
                    float out = battOut > 0f ? fromBatt * Math.min(BATTERY_KW, node.charge) / battOut : 0f;
                    float in = battIn > 0f ? toBatt * Math.min(BATTERY_KW, BATTERY_KJ - node.charge) / battIn : 0f;
                    node.charge = Math.max(0f, Math.min(BATTERY_KJ, node.charge - out + in));
                    // Signed: negative while charging.
                    node.output = out - in;
                }
                case FE -> {
                    // What the converter delivered comes out of its buffer.
                    float avail = Math.min(FE_KW, node.charge / FE_PER_KJ);
                    node.output = fe > 0f ? fromFe * avail / fe : 0f;
                    // Output is in kW, and 10 FE leave the buffer per kW. Example: 500 FE offers
                    // 50 kW, and if all of it is used the buffer drops to 0.
                    node.charge = Math.max(0f, node.charge - node.output * FE_PER_KJ);
                }
                default -> {
                }
            }
        }

        // capacity counts bank discharge too, delivered is what was served, and stored and
        // storable are from before the balance.
        this.nets.put(net, new Summary(supply, demand, supply - left, stored, storable,
                asks.size(), unpowered, nodes.size(), generators));
    }

    private void note(BlockPos pos, boolean ok) {
        // Logs only on a change or on a consumer's first answer.
        Boolean was = this.powered.put(pos, ok);
        if (was == null || was != ok) {
            AdvancedWar.LOGGER.info("[power] {} {}", pos.toShortString(), ok ? "powered" : "unpowered");
        }
    }

    /** A day curve: full at noon, nothing at night, cut by weather and by a covered sky. */
    private static float sun(ServerLevel level, Node node) {
        // Dimensions without skylight, or with a ceiling, make no solar power.
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            return 0f;  // no open sky
        }
        // angle is the fraction of the day, and the sine is positive for its first half, peaking
        // at day time 6000. Example: time 2000 gives sin 0.5, which raised to 0.6 is about 0.66.
        double angle = (level.getDayTime() % 24000L) / 24000D;
        double s = Math.sin(angle * Math.PI * 2D);
        if (s <= 0D) {
            return 0f;
        }
        float k = (float) Math.pow(s, 0.6D);
        if (level.isThundering()) {
            k *= 0.2f;
        } else if (level.isRaining()) {
            k *= 0.35f;
        }
        // Sky is checked above the panel only when it is loaded; an unloaded panel keeps the
        // weather-scaled value.
        if (level.isLoaded(node.pos) && !level.canSeeSky(node.pos.above())) {
            k = 0f;
        }
        return k;
    }

    private static int find(int[] p, int i) {
        while (p[i] != i) {
            // Path halving: each step points a slot at its grandparent, shortening later finds.
            p[i] = p[p[i]];
            i = p[i];
        }
        return i;
    }

    private static void union(int[] p, int a, int b) {
        int ra = find(p, a);
        int rb = find(p, b);
        if (ra != rb) {
            // No rank is kept; the first root hangs under the second.
            p[ra] = rb;
        }
    }

    // ------------------------------------------------------------------
    // Explosions
    // ------------------------------------------------------------------

    /**
     * Cuts every wire whose sagging span passes within the radius of the centre, with sparks and
     * a snap sound where it was cut.
     */
    public void blast(ServerLevel level, Vec3 c, float radius) {
        if (this.nodes.isEmpty()) {
            return;
        }
        // Compared squared and strictly less, so a wire exactly at the radius survives.
        double r2 = (double) radius * radius;
        List<BlockPos[]> cut = new ArrayList<>();
        List<Vec3> where = new ArrayList<>();
        for (Node a : this.nodes.values()) {
            for (BlockPos o : a.links) {
                // Each wire is in both ends' sets; only the end with the smaller packed position
                // tests it.
                if (a.pos.asLong() > o.asLong()) {
                    continue;  // each link is seen from both ends
                }
                Node b = this.nodes.get(o);
                // A link whose far node is absent is skipped.
                if (b == null) {
                    continue;
                }
                Vec3 near = closest(c, a.attachPoint(), b.attachPoint());
                if (near.distanceToSqr(c) < r2) {
                    cut.add(new BlockPos[]{a.pos, b.pos});
                    where.add(near);
                }
            }
        }
        // Cutting happens after the scan because unlink edits the link sets being iterated.
        for (int i = 0; i < cut.size(); i++) {
            unlink(level, cut.get(i)[0], cut.get(i)[1]);
            Vec3 at = where.get(i);
            // Each cut gets 24 spark particles and a snap sound pitched between 0.9 and 1.1.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 24, 0.4, 0.4, 0.4, 0.4);
            level.playSound(null, at.x, at.y, at.z, PowerRegistry.SND_WIRE_SNAP.get(), SoundSource.BLOCKS,
                    2.0f, 0.9f + level.random.nextFloat() * 0.2f);
        }
        if (!cut.isEmpty()) {
            AdvancedWar.LOGGER.info("[power] blast at {} cuts {} wire(s)", BlockPos.containing(c).toShortString(), cut.size());
        }
    }

    /** The point a sagging wire passes nearest a centre. */
    private static Vec3 closest(Vec3 c, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // t is the centre's projection onto the straight span, clamped to its ends; a span of
        // near-zero length uses its start.
        double t = len2 < 1e-6D ? 0D : Math.max(0D, Math.min(1D, c.subtract(a).dot(ab) / len2));
        // Sag is a parabola, zero at the ends and 3% of the span at the middle. Example: a
        // 20-block span at t = 0.5 hangs 0.6 blocks below the straight line.
        double sag = Math.sqrt(len2) * 0.03D * 4D * t * (1D - t);
        return a.add(ab.scale(t)).subtract(0D, sag, 0D);
    }

    // ------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // Only the graph and stored state are written; outputs, nets, asks and answers are not.
        ListTag list = new ListTag();
        for (Node n : this.nodes.values()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Pos", n.pos.asLong());
            t.putString("Kind", n.kind.id);
            // Defaults are left out: on, no owner, zero fuel, zero charge.
            if (!n.on) {
                t.putBoolean("Off", true);
            }
            if (n.owner != null) {
                t.putUUID("Owner", n.owner);
            }
            if (n.fuel > 0f) {
                t.putFloat("Fuel", n.fuel);
            }
            if (n.charge > 0f) {
                t.putFloat("Charge", n.charge);
            }
            long[] links = new long[n.links.size()];
            int i = 0;
            for (BlockPos p : n.links) {
                links[i++] = p.asLong();
            }
            // Each wire is written from both ends.
            t.put("Links", new LongArrayTag(links));
            list.add(t);
        }
        tag.put("Nodes", list);
        return tag;
    }

    private static PowerGrid load(CompoundTag tag, HolderLookup.Provider reg) {
        PowerGrid g = new PowerGrid();
        // Reads compound entries only, and each becomes a node if its kind id is known.
        for (Tag x : tag.getList("Nodes", 10)) {
            CompoundTag t = (CompoundTag) x;
            PowerKind kind = null;
            for (PowerKind k : PowerKind.values()) {
                if (k.id.equals(t.getString("Kind"))) {
                    kind = k;
                }
            }
            if (kind == null) {
                continue;  // unknown kind, not kept
            }
            Node n = new Node(BlockPos.of(t.getLong("Pos")), kind);
            // Absent keys read as false or 0, which restores the defaults save left out.
            n.on = !t.getBoolean("Off");
            if (t.hasUUID("Owner")) {
                n.owner = t.getUUID("Owner");
            }
            n.fuel = t.getFloat("Fuel");
            n.charge = t.getFloat("Charge");
            for (long l : t.getLongArray("Links")) {
                n.links.add(BlockPos.of(l));
            }
            g.nodes.put(n.pos, n);
        }
        // Links are saved from both ends. Keep only the ones where both survived.
        for (Node n : g.nodes.values()) {
            // Loaded links point only at nodes that exist; net stays -1 until the first balance.
            n.links.removeIf(p -> !g.nodes.containsKey(p));
        }
        return g;
    }
}
