package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.CommandPostBlockEntity;
import com.talvitia.advancedwar.ad.EwDomeBlockEntity;
import com.talvitia.advancedwar.ad.GunAdBlockEntity;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.artillery.MlrsBlockEntity;
import com.talvitia.advancedwar.block.LaunchPadBlockEntity;
import com.talvitia.advancedwar.block.SamSiteBlockEntity;
import com.talvitia.advancedwar.defense.drone.GeranLauncherBlockEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorStationBlockEntity;
import com.talvitia.advancedwar.power.PowerGrid;
import com.talvitia.advancedwar.power.PowerKind;
import com.talvitia.advancedwar.power.PowerNodeBlockEntity;
import com.talvitia.advancedwar.raid.CamoNetBlock;
import com.talvitia.advancedwar.raid.DecoyBlockEntity;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.vehicle.VehicleEntity;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Awards;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-side board of spotted targets. Drone scans and space observations add marks
 * (troops, launchers, air defence, drones, infrastructure, manual pins); each side
 * and dimension has its own set, capped at 128 entries.
 *
 * <p>Stored on the overworld as a {@link SavedData}; marks expire after
 * {@link #LIFETIME} ticks.
 */
public final class ReconMarks {

    /**
     * Kind codes are saved as bytes, so changing a value reinterprets existing marks.
     */
    public static final byte TROOPS = 0, LAUNCHER = 1, AIR_DEFENCE = 2, DRONE = 3, MANUAL = 4, INFRA = 5,
            EMITTER = 6;

    /** Ticks a spotting stays live (5 min). */
    public static final int LIFETIME = 6000;

    /**
     * time is the game tick of the latest sighting; hit is the tick of the last strike stamp, 0
     * when never stamped.
     */
    public record Mark(int id, BlockPos pos, byte kind, String label, long time, long hit) {}

    private static final class Store extends SavedData {
        /**
         * Keys come from sideKey(). Each map's insertion order is the eviction order for the 128
         * cap.
         */
        final Map<String, LinkedHashMap<Integer, Mark>> bySide = new HashMap<>();
        int nextId = 1;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.putInt("NextId", nextId);
            CompoundTag sides = new CompoundTag();
            bySide.forEach((k, m) -> {
                ListTag list = new ListTag();
                for (Mark mk : m.values()) {
                    CompoundTag t = new CompoundTag();
                    t.putInt("Id", mk.id());
                    t.putLong("Pos", mk.pos().asLong());
                    t.putByte("Kind", mk.kind());
                    t.putString("Label", mk.label());
                    t.putLong("Time", mk.time());
                    // Hit is written only when set, and load reads a missing key back as 0, so the
                    // value survives the round trip.
                    if (mk.hit() > 0) t.putLong("Hit", mk.hit());
                    list.add(t);
                }
                // Sides with no marks are not written.
                if (!list.isEmpty()) sides.put(k, list);
            });
            tag.put("Sides", sides);
            return tag;
        }

        static Store load(CompoundTag tag, HolderLookup.Provider reg) {
            Store s = new Store();
            // A missing NextId reads as 0, and ids start at 1.
            s.nextId = Math.max(1, tag.getInt("NextId"));
            CompoundTag sides = tag.getCompound("Sides");
            for (String k : sides.getAllKeys()) {
                LinkedHashMap<Integer, Mark> m = new LinkedHashMap<>();
                for (Tag t : sides.getList(k, Tag.TAG_COMPOUND)) {
                    CompoundTag ct = (CompoundTag) t;
                    // The map key is the stored id, matching the record's own id.
                    m.put(ct.getInt("Id"), new Mark(ct.getInt("Id"), BlockPos.of(ct.getLong("Pos")),
                            ct.getByte("Kind"), ct.getString("Label"), ct.getLong("Time"), ct.getLong("Hit")));
                }
                s.bySide.put(k, m);
            }
            return s;
        }
    }

    @Nullable
    private static Store store;

    private ReconMarks() {
    }

    /** Drop the loaded store reference so the next access re-attaches to the reloaded level's data. */
    public static void clear() {
        store = null;
    }

    /**
     * One store serves every dimension and is held on the overworld; sideKey keeps dimensions
     * apart. The reference is cached until clear().
     */
    private static Store store(ServerLevel level) {
        Store s = store;
        if (s == null) store = s = level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Store::new, Store::load, null), "advancedwar_recon");
        return s;
    }

    /** Key of a mark set: the player's IFF key plus the dimension. */
    public static String sideKey(ServerLevel level, @Nullable UUID player) {
        // The same player in another dimension gets a separate set.
        return Iff.key(level, player) + "|" + level.dimension().location();
    }

    /** Record a mark, merging with a nearby one of the same kind (don't carpet the log). */
    public static void mark(ServerLevel level, @Nullable UUID side, BlockPos pos, byte kind, String label) {
        mark(level, side, pos, kind, label, level.getGameTime());
    }

    /** Record a mark at an explicit game time. */
    public static void mark(ServerLevel level, @Nullable UUID side, BlockPos pos, byte kind, String label, long gameTime) {
        Store s = store(level);
        LinkedHashMap<Integer, Mark> m = s.bySide.computeIfAbsent(sideKey(level, side), k -> new LinkedHashMap<>());
        // The store is marked dirty even when the merge below changes nothing.
        s.setDirty();
        for (Mark mk : m.values()) {
            // A mark of the same kind within 8 blocks (squared distance under 64) counts as the
            // same target, and the first match in insertion order takes the update.
            if (mk.kind() == kind && mk.pos().distSqr(pos) < 8 * 8) {
                // Re-spot refreshes the clock — unless a newer sighting is already on it.
                if (mk.time() <= gameTime) m.put(mk.id(), new Mark(mk.id(), pos.immutable(), kind, label, gameTime, 0));
                return;
            }
        }
        int id = s.nextId++;
        m.put(id, new Mark(id, pos.immutable(), kind, label, gameTime, 0));
        AdvancedWar.LOGGER.info("[recon] {} spotted at {}: {}", kind, pos.toShortString(), label);
        // Only new marks are logged and awarded, never refreshes, and manual pins earn nothing.
        if (kind != MANUAL) Awards.spotted(level, side);
        // Cap at 128 marks, dropping the oldest.
        while (m.size() > 128) m.remove(m.keySet().iterator().next());
    }

    /** A side's live marks (expired ones are dropped as a side effect). */
    public static List<Mark> marks(ServerLevel level, UUID player) {
        Store s = store(level);
        LinkedHashMap<Integer, Mark> m = s.bySide.get(sideKey(level, player));
        if (m == null) return List.of();
        long now = level.getGameTime();
        Iterator<Mark> it = m.values().iterator();
        // Only marks strictly older than LIFETIME are dropped. Example: a mark from tick 1000 is
        // still returned at 7000 and dropped at 7001.
        while (it.hasNext()) if (now - it.next().time() > LIFETIME) { it.remove(); s.setDirty(); }
        // Returns a copy, so callers cannot change the store through it.
        return new ArrayList<>(m.values());
    }

    /** Stamp the marks within {@code r} of a strike as hit; returns how many were stamped. */
    public static int hit(ServerLevel level, UUID side, Vec3 at, double r) {
        Store s = store(level);
        LinkedHashMap<Integer, Mark> m = s.bySide.get(sideKey(level, side));
        if (m == null) return 0;
        int n = 0;
        long now = level.getGameTime();
        // Iterates a copy so the map can be written inside the loop.
        for (Mark mk : List.copyOf(m.values())) {
            double dx = mk.pos().getX() + 0.5 - at.x;
            double dz = mk.pos().getZ() + 0.5 - at.z;
            if (mk.kind() == MANUAL) continue; // manual pins are never stamped
            // The test is a horizontal circle of radius r around the strike, measured to the block
            // centre, plus a vertical window of 24 blocks.
            if (dx * dx + dz * dz > r * r || Math.abs(mk.pos().getY() - at.y) > 24) continue;
            m.put(mk.id(), new Mark(mk.id(), mk.pos(), mk.kind(), mk.label(), mk.time(), now)); // hit stamp booked, age kept
            n++;
        }
        if (n > 0) s.setDirty();
        return n;
    }

    /** Drop a mark by id. */
    public static void forget(ServerLevel level, UUID player, int id) {
        Store s = store(level);
        LinkedHashMap<Integer, Mark> m = s.bySide.get(sideKey(level, player));
        if (m != null && m.remove(id) != null) s.setDirty();
    }

    // ---- the spotter's camera -------------------------------------------------

    private static boolean hidden(ServerLevel level, Entity drone, @Nullable UUID myside, BlockPos pos) {
        // This is the 3D distance from the drone to the target's block centre.
        if (drone.position().distanceTo(Vec3.atCenterOf(pos)) < 16) return false; // nets don't hide within 16 blocks
        return netted(level, myside, pos);
    }

    /**
     * Camouflage nets conceal what sits <em>under</em> them from the aerial view:
     * each (position, side, game day) is hidden four times in five.
     */
    private static boolean netted(ServerLevel level, @Nullable UUID myside, BlockPos pos) {
        if (!CamoNetBlock.covered(level, pos)) return false;
        // The roll changes once per 24000 ticks of day time.
        long day = level.getDayTime() / 24000L;
        // Mixing position, day and side key fixes the outcome for that triple, so repeated scans
        // on one day agree, while two sides may see the same net differently.
        long h = HashCommon.mix(pos.asLong() ^ day * 0x9E3779B97F4A7C15L
                ^ (myside == null ? 0 : Iff.key(level, myside).hashCode()));
        // floorMod keeps the remainder non-negative for negative hashes. Only remainder 0, one
        // case in five, shows the target.
        return Math.floorMod(h, 5) != 0;
    }

    /**
     * Sweep the drone's view: everything reportable within {@code range} blocks
     * horizontally and in line of sight is marked for {@code myside}. Returns entries found.
     */
    public static int scan(ServerLevel level, Entity drone, @Nullable UUID myside, double range) {
        // Writes straight into this side's marks.
        return scan(level, drone, myside, range, (pos, kind, label) -> mark(level, myside, pos, kind, label));
    }

    /** Receives what a scan finds. */
    @FunctionalInterface
    public interface Sink {
        void mark(BlockPos pos, byte kind, String label);
    }

    /** {@link #scan} with the writer abstracted. */
    public static int scan(ServerLevel level, Entity drone, @Nullable UUID myside, double range, Sink sink) {
        // The drone's position serves as its eye; the search box reaches 200 blocks below and only
        // 4 above it.
        Vec3 eye = drone.position();
        int found = 0;

        // Mobile things: players, vehicles, hostile mobs, drones in the air.
        AABB box = new AABB(eye.x - range, eye.y - 200, eye.z - range, eye.x + range, eye.y + 4, eye.z + range);
        for (Entity e : level.getEntities(drone, box, en -> en.isAlive() && !en.isSpectator())) {
            // Range is horizontal, and line of sight is tested to the centre of the bounding box.
            if (horiz(eye, e.position()) > range || !inView(level, drone, e.getBoundingBox().getCenter())) continue;
            if (hidden(level, drone, myside, e.blockPosition())) continue; // in a camouflage net — keep looking
            byte kind;
            String label;
            if (e instanceof Player p) {
                // Own and friendly players are skipped only when the side is known. Creative
                // players are always skipped, because && binds tighter than ||.
                if (myside != null && (p.getUUID().equals(myside) || Jamming.friendly(level, myside, p.getUUID())) || p.isCreative()) continue;
                kind = TROOPS;
                label = p.getGameProfile().getName();
            } else if (e instanceof VehicleEntity v) {
                // Unowned vehicles are always reported.
                if (myside != null && v.owner() != null && (v.owner().equals(myside) || Jamming.friendly(level, myside, v.owner()))) continue;
                kind = LAUNCHER;
                label = v.getTypeName().getString();
            } else if (e instanceof Enemy && e instanceof LivingEntity) {
                // Hostile mobs.
                kind = TROOPS;
                // Hostile mobs are reported to every side with no friend check.
                label = e.getType().getDescription().getString();
            } else if (e instanceof AirTarget at) {
                // Drones only.
                if (at.getTargetClass() != AirDefense.TargetClass.DRONE || !at.isValidAirTarget()) continue;
                if (myside != null && at.getSide() != null && Jamming.friendly(level, myside, at.getSide())) continue;
                kind = DRONE;
                label = e.getType().getDescription().getString();
            } else continue;
            sink.mark(e.blockPosition(), kind, label);
            found++;
        }

        // Emplaced things: block entities in the loaded chunks underneath the area.
        int r = (int) Math.ceil(range);
        // Flooring before the shift maps negative coordinates to the right chunk. Example: x =
        // -0.5 floors to -1, which is chunk -1.
        int cx0 = (int) Math.floor(eye.x - r) >> 4, cx1 = (int) Math.floor(eye.x + r) >> 4;
        int cz0 = (int) Math.floor(eye.z - r) >> 4, cz1 = (int) Math.floor(eye.z + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // Only chunks already loaded are read; a scan never loads a chunk.
            if (!level.hasChunk(cx, cz)) continue;
            LevelChunk chunk = level.getChunk(cx, cz);
            for (var be : chunk.getBlockEntities().values()) {
                BlockPos pos = be.getBlockPos();
                if (horiz(eye, Vec3.atCenterOf(pos)) > range) continue;
                // The cheap type test runs before the owner test and the ray cast.
                Found f = found(level, be);
                if (f == null) continue;
                if (myside != null && f.owner() != null && (f.owner().equals(myside) || Jamming.friendly(level, myside, f.owner())))
                    continue;
                // Aimed 1.2 above the block centre; with inView's 1.6 slack, a ray stopping on the
                // block's top face still counts.
                if (!inView(level, drone, Vec3.atCenterOf(pos).add(0, 1.2, 0))) continue;
                if (hidden(level, drone, myside, pos)) continue;
                sink.mark(pos, f.kind(), label(be));
                found++;
            }
        }
        return found;
    }

    /**
     * A null owner means the thing is reported to every side.
     */
    private record Found(@Nullable UUID owner, byte kind) {}

    @Nullable
    private static Found found(ServerLevel level, BlockEntity be) {
        if (be instanceof MlrsBlockEntity m) return new Found(m.owner(), LAUNCHER);
        if (be instanceof LaunchPadBlockEntity b) return new Found(b.owner(), LAUNCHER);
        if (be instanceof GeranLauncherBlockEntity g) return new Found(g.owner(), LAUNCHER);
        if (be instanceof SamSiteBlockEntity s) return new Found(s.getOwner(), AIR_DEFENCE);
        if (be instanceof GunAdBlockEntity g2) return new Found(g2.owner(), AIR_DEFENCE);
        if (be instanceof CommandPostBlockEntity cp) return new Found(cp.owner(), AIR_DEFENCE);
        if (be instanceof EwDomeBlockEntity ew) return new Found(ew.owner(), AIR_DEFENCE);
        if (be instanceof InterceptorStationBlockEntity i) return new Found(i.owner(), AIR_DEFENCE);
        // Decoys read as the kind they imitate.
        if (be instanceof DecoyBlockEntity d) return new Found(d.owner(), d.kind().mark);
        // Poles and towers are not reported.
        if (be instanceof PowerNodeBlockEntity p
                && p.kind() != PowerKind.POLE
                && p.kind() != PowerKind.TOWER) {
            // Infrastructure ownership comes from the power grid node, not the block entity, and
            // with no node the thing is unowned.
            var n = PowerGrid.get(level).node(be.getBlockPos());
            return new Found(n == null ? null : n.owner(), INFRA);
        }
        return null;
    }

    private static String label(BlockEntity be) {
        // A decoy is labelled with the name of what it imitates, so its mark reads like the real
        // thing.
        return be instanceof DecoyBlockEntity d
                ? Component.translatable(d.kind().realName).getString()
                : be.getBlockState().getBlock().getName().getString();
    }

    /**
     * Marks everything reportable in the patch {@code [x0,x0+size)²} for {@code side}:
     * enemy players and vehicles, and emplaced block entities. Only things on open
     * ground are seen, and camouflage nets hide them. With {@code xray} players and
     * decoys are skipped, leaves don't count as cover and nets don't hide.
     */
    public static int fromSpace(ServerLevel level, UUID side, int x0, int z0, int size, boolean xray) {
        int n = 0;
        // Covers the full build height. Entities are taken with no range or line-of-sight test,
        // unlike scan.
        AABB box = new AABB(x0, level.getMinBuildHeight(), z0,
                x0 + size, level.getMaxBuildHeight(), z0 + size);
        for (Entity e : level.getEntities((Entity) null, box, en -> en.isAlive() && !en.isSpectator())) {
            byte kind;
            String label;
            if (e instanceof Player p) {
                // With xray, every player is skipped.
                if (xray || p.isCreative() || p.getUUID().equals(side) || Jamming.friendly(level, side, p.getUUID())) continue;
                kind = TROOPS;
                label = p.getGameProfile().getName();
            } else if (e instanceof VehicleEntity v) {
                if (v.owner() != null && (v.owner().equals(side) || Jamming.friendly(level, side, v.owner()))) continue;
                kind = LAUNCHER;
                label = v.getTypeName().getString();
            } else continue;
            BlockPos pos = e.blockPosition();
            if (open(level, pos, xray) && (xray || !netted(level, side, pos))) { mark(level, side, pos, kind, label); n++; }
        }
        // The chunk range covers blocks x0 to x0+size-1. Example: x0 = 32 and size = 32 give
        // chunks 2 to 3.
        for (int cx = x0 >> 4; cx <= (x0 + size - 1) >> 4; cx++)
            for (int cz = z0 >> 4; cz <= (z0 + size - 1) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk c = level.getChunk(cx, cz);
                for (var be : c.getBlockEntities().values()) {
                    Found f = found(level, be);
                    if (f == null) continue;
                    if (xray && be instanceof DecoyBlockEntity) continue; // decoys are skipped in xray mode
                    if (f.owner() != null && (f.owner().equals(side) || Jamming.friendly(level, side, f.owner()))) continue;
                    BlockPos pos = be.getBlockPos();
                    // In xray mode open() ignores leaves and no net roll is made.
                    if (!open(level, pos, xray) || !xray && netted(level, side, pos)) continue;
                    mark(level, side, pos, f.kind(), label(be));
                    n++;
                }
            }
        return n;
    }

    /** True when nothing motion-blocking stands above {@code p} (leaves ignored when {@code ignoreLeaves}). */
    private static boolean open(ServerLevel level, BlockPos p, boolean ignoreLeaves) {
        Heightmap.Types t = ignoreLeaves
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                : Heightmap.Types.MOTION_BLOCKING;
        // getHeight gives the y just above the highest blocking block. Example: with ground
        // topping out at 64 it gives 65, so a player at 65 passes (65 ≤ 66), but a block at 66
        // above them gives 67 and fails.
        return level.getHeight(t, p.getX(), p.getZ()) <= p.getY() + 1;
    }

    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean inView(ServerLevel level, Entity drone, Vec3 p) {
        HitResult h = level.clip(new ClipContext(drone.position(), p, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, drone));
        // A ray that stops within 1.6 blocks of the point still counts as seeing it. Fluid.NONE
        // means water never hides a target.
        return h.getType() == HitResult.Type.MISS || h.getLocation().distanceTo(p) < 1.6;
    }
}
