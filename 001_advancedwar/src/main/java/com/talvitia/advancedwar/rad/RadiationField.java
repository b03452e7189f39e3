package com.talvitia.advancedwar.rad;

import com.talvitia.advancedwar.AdvancedWar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative radiation field of a level.
 * Each source is a contamination plume running from the point of detonation along a random
 * horizontal bearing, decaying on a half-life.
 */
public final class RadiationField extends SavedData {

    /**
     * Key under which this data is stored in the level's data storage. Renaming it leaves plumes
     * saved under the old key unread.
     */
    private static final String NAME = "advancedwar_radiation";

    /** One contamination plume. */
    public record Source(Vec3 center, Vec3 plume, float radius, float rate, long start, float halfLife) {

        /** Sv/h contributed by this plume at a world position, at game time {@code now}. */
        float rateAt(Vec3 p, long now) {
            double d = distanceToSegment(p, center, plume);
            // Returning at the rim also keeps k from going negative, where k * k would start
            // growing again.
            if (d >= radius) return 0;
            double k = 1.0 - d / radius;                 // falls off quadratically toward the rim
            // Halves once per half-life. Two half-lives after start it is 0.25.
            double decay = Math.pow(0.5, (now - start) / (double) halfLife);
            return (float) (rate * k * k * decay);
        }

        boolean spent(long now) {
            // Measured at the plume's axis, its hottest point. A 10 Sv/h plume is spent after
            // about 16.6 half-lives (10 * 0.5^16.6 ≈ 1e-4).
            return rate * Math.pow(0.5, (now - start) / (double) halfLife) < 1e-4;
        }
    }

    private final List<Source> sources = new ArrayList<>();

    /** The level's radiation data, created on first access. */
    public static RadiationField get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(RadiationField::new, RadiationField::load, null), NAME);
    }

    /**
     * Start a plume: detonation at {@code center}, stretched 1.5 radii along a random horizontal bearing.
     */
    public void add(ServerLevel level, Vec3 center, float radius, float rate, float halfLife) {
        // Uniform bearing in [0, 2π). The plume end keeps the center's height.
        double a = level.random.nextDouble() * Math.PI * 2;
        Vec3 plume = center.add(Math.cos(a) * radius * 1.5, 0, Math.sin(a) * radius * 1.5);
        sources.add(new Source(center, plume, radius, rate, level.getGameTime(), halfLife));
        AdvancedWar.LOGGER.info("[rad] contamination at {} radius {} rate {} Sv/h, plume to {}",
            BlockPos.containing(center).toShortString(), (int) radius, rate, BlockPos.containing(plume).toShortString());
        // Without this the new plume is not written when the level saves.
        setDirty();
    }

    /** Sum of every plume's contribution at a point. */
    public float rate(Vec3 p, long now) {
        float r = 0;
        for (Source s : sources) r += s.rateAt(p, now);
        return r;
    }

    public boolean isEmpty() {
        return sources.isEmpty();
    }

    /**
     * Returns the backing list itself. Changes made through it are not marked dirty.
     */
    public List<Source> sources() {
        return sources;
    }

    /** Drop plumes that have decayed to nothing; marks the data dirty only when something was removed. */
    public void prune(long now) {
        boolean changed = false;
        for (Iterator<Source> it = sources.iterator(); it.hasNext(); ) {
            if (it.next().spent(now)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) setDirty();
    }

    /** Horizontal distance from a point to a segment, plus a penalty for height well above the segment's start. */
    static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
        Vec3 ap = new Vec3(p.x - a.x, 0, p.z - a.z);
        double len2 = ab.lengthSqr();
        // Clamping t to 0..1 measures to the nearest point of the segment, not of the infinite
        // line. A near-zero-length segment measures to its start.
        double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1, ap.dot(ab) / len2));
        double dx = ap.x - ab.x * t;
        double dz = ap.z - ab.z * t;
        // Up to 40 blocks above the center costs nothing; beyond that height counts at half weight.
        double dy = Math.max(0, p.y - a.y - 40) * 0.5;
        return Math.sqrt(dx * dx + dz * dz + dy * dy);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag list = new ListTag();
        for (Source s : sources) {
            CompoundTag c = new CompoundTag();
            c.putDouble("X", s.center().x);
            c.putDouble("Y", s.center().y);
            c.putDouble("Z", s.center().z);
            c.putDouble("PX", s.plume().x);
            c.putDouble("PY", s.plume().y);
            c.putDouble("PZ", s.plume().z);
            c.putFloat("Radius", s.radius());
            c.putFloat("Rate", s.rate());
            c.putLong("Start", s.start());
            c.putFloat("HalfLife", s.halfLife());
            list.add(c);
        }
        tag.put("Sources", list);
        return tag;
    }

    private static RadiationField load(CompoundTag tag, HolderLookup.Provider reg) {
        RadiationField f = new RadiationField();
        // A missing or mistyped list comes back empty, so the field loads with no plumes.
        for (Tag t : tag.getList("Sources", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            f.sources.add(new Source(
                new Vec3(c.getDouble("X"), c.getDouble("Y"), c.getDouble("Z")),
                new Vec3(c.getDouble("PX"), c.getDouble("PY"), c.getDouble("PZ")),
                c.getFloat("Radius"), c.getFloat("Rate"), c.getLong("Start"), c.getFloat("HalfLife")));
        }
        return f;
    }
}
