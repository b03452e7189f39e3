package com.talvitia.advancedwar.comms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The comms grid for one level: every {@linkplain CommsBlock node} (HQ / relays / terminals /
 * satcom stations) and the micro-cable links between them. Stored as SavedData so the network
 * survives logout/restart.
 *
 * <p><b>Cable</b> is an undirected link between two nodes. Powered nodes joined by cable end up
 * in the same net, and {@link #blast} can sever cables by explosion.
 */
public final class CommsGrid extends SavedData {
    /**
     * This is the saved-data file key. Renaming it starts every level with an empty grid.
     */
    private static final String NAME = "advancedwar_comms";

    /** Max straight-line distance between nodes for a cable. */
    public static final int CABLE_SPAN = 64;

    public static final class Node {
        public final BlockPos pos;
        public final CommsKind kind;
        /** Whose it is; {@code null} — no owner. */
        @javax.annotation.Nullable
        UUID owner;
        /**
         * Positions of linked neighbours. link keeps them symmetric: if A lists B, B lists A.
         * Insertion order fixes the order of the saved array.
         */
        final Set<BlockPos> cables = new LinkedHashSet<>();

        Node(BlockPos pos, CommsKind kind) {
            this.pos = pos;
            this.kind = kind;
        }

        @javax.annotation.Nullable
        public UUID owner() {
            return owner;
        }

        public Set<BlockPos> cables() {
            return Collections.unmodifiableSet(cables);
        }

        /** Signal origin point above the block, so the link line starts "at the antenna": a relay
         * from the mast top, HQ above its antenna, other kinds just above the block. */
        public Vec3 antenna() {
            // A relay at y=70 sends from y=81.5, an HQ from y=74, a satcom from y=72.4, and a
            // terminal from y=71.2.
            return new Vec3(pos.getX() + .5, pos.getY()
                    + (kind == CommsKind.RADIO ? 11.5 : kind == CommsKind.HQ ? 4.0 : kind == CommsKind.SATCOM ? 2.4 : 1.2),
                    pos.getZ() + .5);
        }
    }

    /**
     * Keys are immutable positions, so a key cannot change after insertion. Iteration follows
     * registration order.
     */
    private final Map<BlockPos, Node> nodes = new LinkedHashMap<>();

    /** Grid of this level on its server (created on demand). */
    public static CommsGrid get(ServerLevel level) {
        // No data-fixer type is passed, so saved data is loaded as-is.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CommsGrid::new, CommsGrid::load, null), NAME);
    }

    @javax.annotation.Nullable
    public Node node(BlockPos pos) {
        return nodes.get(pos);
    }

    public Collection<Node> nodes() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    // --------------------------------------------------------------------
    // Mutation
    // --------------------------------------------------------------------

    /** Node registration (a comms block is placed somewhere in the world). */
    public Node add(BlockPos pos, CommsKind kind) {
        Node n = nodes.get(pos);
        // Re-adding with the same kind keeps the node, its cables and its owner untouched.
        if (n != null && n.kind == kind) return n;
        // A node of another kind starts without cables, so its old neighbours drop theirs.
        if (n != null) {
            for (BlockPos o : n.cables) {
                Node m = nodes.get(o);
                if (m != null) m.cables.remove(n.pos);
            }
        }
        // Copied with immutable() because a caller may pass a mutable position that it changes
        // later.
        n = new Node(pos.immutable(), kind);
        nodes.put(n.pos, n);
        setDirty();
        return n;
    }

    public void setOwner(BlockPos pos, @javax.annotation.Nullable UUID owner) {
        Node n = nodes.get(pos);
        if (n != null) {
            n.owner = owner;
            setDirty();
        }
    }

    /** Node removal + detaching from all neighbours. */
    public void remove(ServerLevel level, BlockPos pos) {
        Node n = nodes.remove(pos);
        if (n == null) return;
        // Each former neighbour is detached and its block entity refreshed, even when that
        // neighbour's node is missing.
        for (BlockPos o : n.cables) {
            Node m = nodes.get(o);
            if (m != null) m.cables.remove(pos);
            touch(level, o);
        }
        setDirty();
    }

    /** Pull a cable between nodes. For invalid input returns false without errors. */
    public boolean link(ServerLevel level, BlockPos a, BlockPos b) {
        Node na = nodes.get(a);
        Node nb = nodes.get(b);
        // Unknown nodes and self-links are refused. blast relies on there being no self-links.
        if (na == null || nb == null || a.equals(b)) return false;
        // add returns false for an existing cable, so a duplicate link changes nothing and reports
        // false.
        if (na.cables.add(nb.pos)) {
            nb.cables.add(na.pos);
            touch(level, a);
            touch(level, b);
            setDirty();
            return true;
        }
        return false;
    }

    public void unlink(ServerLevel level, BlockPos a, BlockPos b) {
        Node na = nodes.get(a);
        Node nb = nodes.get(b);
        if (na != null) na.cables.remove(b);
        if (nb != null) nb.cables.remove(a);
        // Both ends are refreshed and the grid marked dirty even when no cable was removed.
        touch(level, a);
        touch(level, b);
        setDirty();
    }

    /** Cuts all of the node's links; returns how many there were. */
    public int unlinkAll(ServerLevel level, BlockPos a) {
        Node n = nodes.get(a);
        if (n == null) return 0;
        int k = n.cables.size();
        // Iterates a copy because unlink removes entries from n.cables during the loop. The count
        // is taken before the loop.
        for (BlockPos o : List.copyOf(n.cables)) unlink(level, a, o);
        return k;
    }

    private static void touch(ServerLevel level, BlockPos pos) {
        // Only loaded positions are touched, so a refresh never has to reach into unloaded chunks.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof CommsBlockEntity be)
            be.refresh(true);
    }

    /** Drop loaded nodes whose block no longer stands there (or is of another kind). */
    void prune(ServerLevel level) {
        // Nodes in unloaded chunks are kept because their block cannot be checked. Positions are
        // collected first because remove changes the map.
        List<BlockPos> gone = nodes.values().stream()
                .filter(n -> level.isLoaded(n.pos)
                        && !(level.getBlockState(n.pos).getBlock() instanceof CommsBlock b && b.kind == n.kind))
                .map(n -> n.pos).toList();
        for (BlockPos p : gone) remove(level, p);
    }

    /**
     * An explosion tears the cables passing within the blast radius. Returns the number of cut links.
     */
    public int blast(ServerLevel level, Vec3 c, float radius) {
        // The comparison is done on squared distances, so no square root is needed per cable.
        double r2 = (double) radius * radius;
        List<BlockPos[]> cut = new ArrayList<>();
        for (Node a : nodes.values()) {
            for (BlockPos o : a.cables) {
                // A cable is stored at both ends. Only the end with the smaller packed position
                // handles it, so each cable is tested and counted once.
                if (a.pos.asLong() > o.asLong()) continue; // each link once
                Node b = nodes.get(o);
                if (b == null) continue;
                // The cable runs between the bottom centres of the two blocks, not between their
                // antenna() points.
                Vec3 p = Vec3.atBottomCenterOf(a.pos);
                Vec3 q = Vec3.atBottomCenterOf(b.pos);
                Vec3 ab = q.subtract(p);
                double len2 = ab.lengthSqr();
                // closest point of the cable segment to the blast centre
                double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1, c.subtract(p).dot(ab) / len2));
                // The test is strict: a cable exactly at the radius survives.
                if (p.add(ab.scale(t)).distanceToSqr(c) < r2) cut.add(new BlockPos[] {a.pos, b.pos});
            }
        }
        // Cuts are applied after the scan because unlink changes the sets being iterated.
        for (BlockPos[] w : cut) unlink(level, w[0], w[1]);
        return cut.size();
    }

    // --------------------------------------------------------------------
    // Persistence
    // --------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag list = new ListTag();
        for (Node n : nodes.values()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Pos", n.pos.asLong());
            t.putString("Kind", n.kind.id);
            if (n.owner != null) t.putUUID("Owner", n.owner);
            long[] c = new long[n.cables.size()];
            int i = 0;
            for (BlockPos p : n.cables) c[i++] = p.asLong();
            t.put("Cables", new LongArrayTag(c));
            list.add(t);
        }
        tag.put("Nodes", list);
        return tag;
    }

    private static CommsGrid load(CompoundTag tag, HolderLookup.Provider reg) {
        CommsGrid g = new CommsGrid();
        // 10 is the NBT compound tag type, so entries of any other type are skipped.
        for (Tag x : tag.getList("Nodes", 10)) {
            CompoundTag t = (CompoundTag) x;
            // An unknown kind id loads as TERMINAL through byId.
            Node n = new Node(BlockPos.of(t.getLong("Pos")), CommsKind.byId(t.getString("Kind")));
            if (t.hasUUID("Owner")) n.owner = t.getUUID("Owner");
            // Cables are read before all nodes are known, so dangling ends can only be removed
            // after the loop.
            for (long l : t.getLongArray("Cables")) n.cables.add(BlockPos.of(l));
            g.nodes.put(n.pos, n);
        }
        // Links to non-existent nodes are dropped.
        for (Node n : g.nodes.values()) n.cables.removeIf(p -> !g.nodes.containsKey(p));
        return g;
    }
}
