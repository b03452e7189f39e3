package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.power.PowerGrid;
import com.talvitia.advancedwar.recon.TabletItem;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.space.Orbits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The live comms network of one dimension: which participants hear each other.
 *
 * <p>{@link #rebuild} runs every 40 ticks and collects the grid's nodes, the reported
 * participants (posts, ships, ...) and the players carrying a tablet. Participants of one side
 * are joined into nets by cables between powered nodes, by overlapping ranges, and by orbital
 * comms between satcom stations and ships.
 *
 * <p>Range is personal: the link between two participants reaches as far as the smaller of
 * their {@linkplain Member#range ranges}.
 */
public final class CommsNet {

    /**
     * These participant type codes are stored in Member.type and Report.type. Grid kinds map onto
     * HQ, RADIO, TERMINAL and SATCOM.
     */
    public static final byte HQ = 0, RADIO = 1, TERMINAL = 2, POST = 3, PLAYER = 4, SHIP = 5,
            SHOOTER = 6, DRONE = 7, SATCOM = 8;

    /** Radio range of a player carrying a tablet. */
    public static final int PLAYER_RANGE = 96;
    /** Range of a comms post. */
    public static final int POST_RANGE = 192;
    /** Range of a ship. */
    public static final int SHIP_RANGE = 400;
    /** Range of a shooter. */
    public static final int SHOOTER_RANGE = 96;

    /**
     * One participant in the network. Immutable snapshot for one rebuild.
     *
     * <p>{@code key} is a {@link BlockPos} for grid nodes and block-bound reports, the player's
     * {@link UUID} for players, or whatever key the reporter used. {@code side} is the faction
     * key from {@link Iff}; nets of different sides never meet.
     */
    public static final class Member {
        public final Object key;
        public final Vec3 pos;
        public final byte type;
        public final String side;
        @Nullable
        public final UUID owner;
        /** Carrying radius at the moment: {@code 0} — switched off, unpowered, or jammed. */
        public final int range;
        /** Jammed: the participant carries nothing by radio. */
        public final boolean jammed;
        public final boolean powered;

        /**
         * Written only by rebuild.
         */
        int net = -1;

        Member(Object key, Vec3 pos, byte type, String side, @Nullable UUID owner,
                int range, boolean jammed, boolean powered) {
            this.key = key;
            this.pos = pos;
            this.type = type;
            this.side = side;
            this.owner = owner;
            this.range = range;
            this.jammed = jammed;
            this.powered = powered;
        }

        /** Net number within this rebuild; {@code -1} — not a member of any. */
        public int net() {
            return net;
        }
    }

    /** A net: a connected set of participants of one side. */
    public static final class Net {
        public final int id;
        public final String side;
        final List<Member> members = new ArrayList<>();
        /** Has a powered command centre. */
        boolean hq;

        Net(int id, String side) {
            this.id = id;
            this.side = side;
        }

        public List<Member> members() {
            return Collections.unmodifiableList(members);
        }

        public boolean hq() {
            return hq;
        }
    }

    /** A reported participant; dropped once it is older than 60 ticks. */
    private record Report(Vec3 pos, @Nullable UUID owner, int range, byte type, long time) {}

    /**
     * Per-dimension state. Reports accumulate between rebuilds, while members and nets hold the
     * last finished snapshot.
     */
    private static final Map<ResourceKey<Level>, Map<Object, Report>> REPORTS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<Object, Member>> MEMBERS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<Net>> NETS = new HashMap<>();

    private CommsNet() {}

    public static void clear() {
        REPORTS.clear();
        MEMBERS.clear();
        NETS.clear();
    }

    /** Report a participant: a {@link BlockPos} key counts as a post, anything else as a ship. */
    public static void report(ServerLevel level, Object key, Vec3 pos, @Nullable UUID owner, int range) {
        report(level, key, pos, owner, range, key instanceof BlockPos ? POST : SHIP);
    }

    /** Report a participant; reports must be renewed or they expire. */
    public static void report(ServerLevel level, Object key, Vec3 pos, @Nullable UUID owner, int range, byte type) {
        // Reporting the same key again replaces the earlier report and restarts its age.
        REPORTS.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .put(key, new Report(pos, owner, range, type, level.getGameTime()));
    }

    // --------------------------------------------------------------------
    // Topology rebuild
    // --------------------------------------------------------------------

    public static void tick(ServerLevel level) {
        // One rebuild per 40 ticks, at game time 13, 53, 93 and so on.
        if (level.getGameTime() % 40 == 13) rebuild(level);
    }

    /** Does the player carry a combat tablet — anywhere in the main inventory or in the offhand. */
    public static boolean hasRadio(ServerPlayer p) {
        // items is the main inventory including the hotbar. Armour slots are not searched.
        for (ItemStack s : p.getInventory().items) {
            if (s.getItem() instanceof TabletItem) return true;
        }
        return p.getOffhandItem().getItem() instanceof TabletItem;
    }

    private static boolean jammed(ServerLevel level, Vec3 at, @Nullable UUID owner) {
        return Jamming.strength(level, at, owner, Jamming.Band.RADIO) >= 0.5f;
    }

    static void rebuild(ServerLevel level) {
        long now = level.getGameTime();
        CommsGrid grid = CommsGrid.get(level);
        // Pruning first keeps nodes whose block was broken out of this snapshot.
        grid.prune(level);
        PowerGrid power = PowerGrid.get(level);

        List<Member> all = new ArrayList<>();
        for (CommsGrid.Node n : grid.nodes()) {
            // Power is drawn for every node, ownerless ones included, because the draw comes
            // before the owner check.
            boolean powered = power.draw(n.pos, n.kind.power, 1, now);
            // Ownerless nodes belong to no faction net.
            if (n.owner() == null) continue;
            Vec3 a = n.antenna();
            boolean jam = jammed(level, a, n.owner());
            // The switch covers every CommsKind, so adding a kind without a case here will not
            // compile.
            all.add(new Member(n.pos, a, switch (n.kind) {
                case HQ -> HQ;
                case RADIO -> RADIO;
                case TERMINAL -> TERMINAL;
                case SATCOM -> SATCOM;
            }, Iff.key(level, n.owner()), n.owner(), powered && !jam ? n.kind.rangeAt(n.pos.getY()) : 0, jam, powered));
        }
        Map<Object, Report> reps = REPORTS.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        // Age is measured against the rebuild time. A report at tick 10 survives the rebuild at 53
        // (age 43) and is dropped at 93 (age 83).
        reps.values().removeIf(rep -> now - rep.time() > 60); // stale reports — no ghosts
        for (Map.Entry<Object, Report> e : reps.entrySet()) {
            Report rep = e.getValue();
            if (rep.owner() == null) continue;
            boolean jam = jammed(level, rep.pos(), rep.owner());
            all.add(new Member(e.getKey(), rep.pos(), rep.type(), Iff.key(level, rep.owner()),
                    rep.owner(), jam ? 0 : rep.range(), jam, true));
        }

        // Players with a tablet are participants too and relay by range overlap.
        for (ServerPlayer p : level.players()) {
            // Spectators are never participants, tablet or not.
            if (p.isSpectator() || !hasRadio(p)) continue;
            Vec3 at = p.getEyePosition();
            boolean jam = jammed(level, at, p.getUUID());
            all.add(new Member(p.getUUID(), at, PLAYER, Iff.key(level, p.getUUID()),
                    p.getUUID(), jam ? 0 : PLAYER_RANGE, jam, true));
        }

        // A net is a connected set of participants of one side (side key via Iff).
        Map<String, List<Member>> bySide = new HashMap<>();
        // Members are grouped by side before any joining, so nets of different sides can never
        // merge.
        for (Member m : all) bySide.computeIfAbsent(m.side, k -> new ArrayList<>()).add(m);

        List<Net> nets = new ArrayList<>();
        Map<Object, Member> byKey = new HashMap<>();
        for (Map.Entry<String, List<Member>> e : bySide.entrySet()) {
            List<Member> ms = e.getValue();
            int n = ms.size();
            int[] parent = new int[n];
            Map<Object, Integer> index = new HashMap<>();
            for (int i = 0; i < n; i++) {
                parent[i] = i;
                // If two members of one side share a key, the index keeps only the last one.
                index.put(ms.get(i).key, i);
            }
            for (int i = 0; i < n; i++) {
                Member a = ms.get(i);
                // Cables join only when both ends are powered.
                if (a.key instanceof BlockPos p && a.powered) {
                    CommsGrid.Node node = grid.node(p);
                    if (node != null) for (BlockPos o : node.cables()) {
                        Integer j = index.get(o);
                        if (j != null && ms.get(j).powered) union(parent, i, j);
                    }
                }
                // A jammed or unpowered member carries nothing by radio.
                if (a.range <= 0) continue;
                for (int j = i + 1; j < n; j++) {
                    Member b = ms.get(j);
                    if (b.range <= 0) continue;
                    // The weaker end decides. A player (96) and a post (192) 100 blocks apart stay
                    // unjoined.
                    double r = Math.min(a.range, b.range);
                    if (a.pos.distanceToSqr(b.pos) <= r * r) union(parent, i, j);
                }
            }
            // With orbital comms up for the side, all its powered satcom stations and ships join one net.
            if (Orbits.commsUp(level, e.getKey())) {
                int first = -1;
                for (int i = 0; i < n; i++) {
                    Member a = ms.get(i);
                    // This join uses powered, not range, so jammed stations and ships still join.
                    if (!a.powered || (a.type != SATCOM && a.type != SHIP)) continue;
                    if (first < 0) first = i; else union(parent, first, i);
                }
            }
            // Net ids are positions in this rebuild's list and change between rebuilds.
            Map<Integer, Net> roots = new HashMap<>();
            for (int i = 0; i < n; i++) {
                int root = find(parent, i);
                Net net = roots.get(root);
                if (net == null) {
                    net = new Net(nets.size(), e.getKey());
                    nets.add(net);
                    roots.put(root, net);
                }
                Member m = ms.get(i);
                m.net = net.id;
                net.members.add(m);
                // A powered HQ marks the net even when it is jammed.
                if (m.type == HQ && m.powered) net.hq = true;
                byKey.put(m.key, m);
            }
        }
        // Both maps are replaced whole, so queries see either the old snapshot or the new one.
        NETS.put(level.dimension(), nets);
        MEMBERS.put(level.dimension(), byKey);
    }

    private static int find(int[] p, int i) {
        while (p[i] != i) {
            // Path halving: each step links a node to its grandparent, which keeps later finds
            // short.
            p[i] = p[p[i]];
            i = p[i];
        }
        return i;
    }

    private static void union(int[] p, int a, int b) {
        int ra = find(p, a), rb = find(p, b);
        if (ra != rb) p[ra] = rb;
    }

    // --------------------------------------------------------------------
    // Query (server) — the current snapshot
    // --------------------------------------------------------------------

    public static Collection<Member> members(ServerLevel level) {
        Map<Object, Member> m = MEMBERS.get(level.dimension());
        return m == null ? List.of() : m.values();
    }

    @Nullable
    public static Member member(ServerLevel level, Object key) {
        Map<Object, Member> m = MEMBERS.get(level.dimension());
        return m == null ? null : m.get(key);
    }

    /** The key's net; {@code null} — alone in its net, or not in the net at all. */
    @Nullable
    public static Net netOf(ServerLevel level, Object key) {
        Member m = member(level, key);
        List<Net> nets = NETS.get(level.dimension());
        // Guards against a member whose id does not fit the stored net list.
        if (m == null || nets == null || m.net < 0 || m.net >= nets.size()) return null;
        Net n = nets.get(m.net);
        // A net with one member counts as no net.
        return n.members.size() > 1 ? n : null;
    }

    /**
     * Other comms posts in the same net as this one. Empty when the post is alone or outside a net.
     */
    public static List<BlockPos> peerPosts(ServerLevel level, BlockPos post) {
        Net n = netOf(level, post);
        if (n == null) return List.of();
        List<BlockPos> out = new ArrayList<>();
        // Only POST members are returned. Nodes, players and ships in the same net are skipped.
        for (var m : n.members) if (m.type == POST && m.key instanceof BlockPos p && !p.equals(post)) out.add(p);
        return out;
    }
}
