package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The MRLS platforms. They share one block entity and one renderer, switching parts by
 * {@link MlrsBlock#kind}. Tubes point along +Z of the pack.
 */
public enum MlrsKind {
    /**
     * Constructor order: id, default round, alt round, ticks between shots, minimum range, yaw
     * slew, elevation slew, model scale, main layout, alt layout. GRAD's pack holds 4 x 10 = 40
     * tubes.
     */
    GRAD("grad", MissileTypes.GRAD, null, 10, 25, 3.5f, 1.6f, 0.75f,
            new Layout(
                    new Vec3(0, 1.36, -1.75),
                    new Vec3(0, 1.38, 0),
                    4, 10, 0.165f, 0.165f,
                    3.0f,
                    -0.75f,
                    3.0f),
            null),

    TORNADO("tornado", MissileTypes.TORNADO, null, 24, 60, 2.2f, 1.0f, 0.62f,
            new Layout(
                    new Vec3(0, 1.58, -4.3),
                    new Vec3(0, 0.95, 0),
                    3, 4, 0.42f, 0.42f,
                    7.6f,
                    -0.7f,
                    2.0f),
            null),

    /** Fires GMLRS by default; the alternate load is a single ATACMS. */
    HIMARS("himars", MissileTypes.GMLRS, MissileTypes.ATACMS, 22, 40, 3.0f, 1.4f, 0.75f,
            new Layout(
                    new Vec3(0, 1.36, -1.9),
                    new Vec3(0, 0.62, -1.35),
                    2, 3, 0.34f, 0.34f,
                    4.1f,
                    0.15f,
                    0.0f),
            new Layout(
                    new Vec3(0, 1.36, -1.9),
                    new Vec3(0, 0.62, -1.35),
                    1, 1, 0,    0,
                    4.1f,
                    0.15f,
                    0)),

    TOS("tos", MissileTypes.TOS, null, 8, 20, 2.6f, 1.4f, 0.75f,
            new Layout(
                    new Vec3(0, 1.32, -0.6),
                    new Vec3(0, 0.78, -1.7),
                    4, 6, 0.3f, 0.3f,
                    4.4f,
                    -0.25f,
                    0.0f),
            null);

    public final String id;
    public final MissileType rocket;
    /** Non-null if {@link #altLayout alt loads} field a different round (HIMARS: an ATACMS). */
    public final @Nullable MissileType alt;
    /** ticks between shots */
    public final int interval;
    /** minimum range (blocks) */
    public final int minRange;
    /** slew rates per tick for yaw and elevation */
    public final float slewYaw, slewElev;
    /** model units -> world blocks */
    public final float scale;
    /**
     * Used for the default load, and also for the alt load whenever altLayout is null.
     */
    public final Layout layout;
    /** Set only when {@link #alt} differs in geometry. */
    private final @Nullable Layout altLayout;

    /**
     * One pack: turntable offset on the truck, pivot offset on the turntable, a grid of
     * {@code rows} x {@code cols} tubes spaced {@code dx}/{@code dy}, and the muzzle depth
     * {@code rear + length} along pack +Z. {@code stowElev} is the elevation when idle.
     */
    public record Layout(Vec3 turntable, Vec3 pivot, int rows, int cols, float dx, float dy,
                         float length, float rear, float stowElev) {
        public int tubes() { return rows * cols; }

        /** tube {@code i}'s muzzle position in the pack's frame */
        public Vec3 tube(int i) {
            // Row-major: index i fills a row of cols before moving up. Valid i is 0 to tubes() -
            // 1.
            int r = i / cols, c = i % cols;
            // The grid is centred on the pack axis. GRAD tube 0: x = (0 - 4.5) * 0.165 = -0.7425,
            // y = (0 - 1.5) * 0.165 = -0.2475, z = -0.75 + 3.0 = 2.25.
            return new Vec3((c - (cols - 1) / 2.0) * dx, (r - (rows - 1) / 2.0) * dy, rear + length);
        }
    }

    MlrsKind(String id, MissileType rocket, @Nullable MissileType alt,
             int interval, int minRange, float slewYaw, float slewElev, float scale,
             Layout layout, @Nullable Layout altLayout) {
        this.id = id;
        this.rocket = rocket;
        this.alt = alt;
        this.interval = interval;
        this.minRange = minRange;
        this.slewYaw = slewYaw;
        this.slewElev = slewElev;
        this.scale = scale;
        this.layout = layout;
        this.altLayout = altLayout;
    }

    /**
     * An alt load without its own geometry falls back to the main layout.
     */
    public Layout layout(boolean altLoad) { return altLoad && altLayout != null ? altLayout : layout; }

    public int capacity(boolean altLoad) { return layout(altLoad).tubes(); }

    /**
     * Without an alt round, an alt load fires the default round.
     */
    public MissileType round(boolean altLoad) { return altLoad && alt != null ? alt : rocket; }

    // ==================================================================================
    //                                        MATH
    // ==================================================================================

    /**
     * Elevation scales with distance relative to {@code range}, capped so the line to an
     * 800-block-high point above the target is not exceeded, and clamped to [25, 55].
     */
    public static float elevationFor(double dist, int range) {
        // Max(1, range) avoids dividing by zero. Beyond range, t stays at 1.
        double t = Math.min(1.0, dist / Math.max(1, range));
        // The base elevation runs from 42 at the truck to 55 at range. With dist 400 and range
        // 800, t = 0.5 and el = 48.5.
        double el = 42.0 + 13.0 * t;
        // At dist 2000 this cap is atan(0.4), about 21.8, which the clamp lifts to 25. Max(1,
        // dist) keeps dist 0 finite.
        el = Math.min(el, Math.toDegrees(Math.atan(800.0 / Math.max(1.0, dist))));
        return (float) Mth.clamp(el, 25.0, 55.0);
    }

    /** heading in degrees: 0 = +Z, 90 = +X */
    public static float heading(double dx, double dz) {
        // Argument order (dx, dz) makes +Z read as 0 and +X as 90. The result lies in (-180, 180].
        return (float) Math.toDegrees(Math.atan2(dx, dz));
    }

    /**
     * Tube {@code i}'s muzzle in world space, built the same way the renderer draws it
     * (tube -> pivot -> turntable, then the truck).
     */
    public Vec3 muzzle(BlockPos pos, float truckHeading, boolean altLoad,
                       int i, float yaw, float elev) {
        Layout l = layout(altLoad);
        // Same order as the renderer: elevate the tube about X first, then add the pivot, slew by
        // yaw relative to the truck, add the turntable, and finally turn by the truck heading.
        // Reordering these steps moves the muzzle off the drawn tube.
        Vec3 off = l.tube(i)
                .xRot((float) Math.toRadians(elev)).add(l.pivot)
                .yRot((float) Math.toRadians(yaw - truckHeading)).add(l.turntable)
                .yRot((float) Math.toRadians(truckHeading));
        // Scaling comes after composing, as the renderer scales before drawing. The origin is the
        // block's bottom centre, matching the renderer's (0.5, 0, 0.5).
        return Vec3.atBottomCenterOf(pos).add(off.scale(scale));
    }

    /** unit vector along the bore for the given yaw and elevation */
    public static Vec3 direction(float yaw, float elev) {
        // Yaw 0 and elev 0 give +Z. Positive elev raises the bore.
        return new Vec3(0, 0, 1).xRot((float) Math.toRadians(elev)).yRot((float) Math.toRadians(yaw));
    }
}
