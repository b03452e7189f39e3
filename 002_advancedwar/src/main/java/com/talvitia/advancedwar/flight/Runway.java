package com.talvitia.advancedwar.flight;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A runway and its approach fix: touchdown point, landing direction, glidepath. */
public final class Runway {
    public final Vec3 touchdown;   // first-contact point
    public final Vec3 stop;        // stop end of the strip
    public final Vec3 dir;         // horizontal unit, landing direction (roll-out heading)
    public final double slope;     // approach glidepath, degrees
    public final double finalLen;  // final-approach-fix distance from touchdown, blocks

    public Runway(Vec3 stop, Vec3 takeoffDir, double length, double slope, double finalLen) {
        // Flattened to the horizontal plane. A vertical or zero takeoffDir normalizes to the zero
        // vector, which leaves dir at zero.
        Vec3 out = new Vec3(takeoffDir.x, 0, takeoffDir.z).normalize();
        this.stop = stop;
        // Touchdown lies length blocks from stop along the takeoff direction. For example, stop
        // (0,64,0), takeoffDir (1,0,0) and length 100 give touchdown (100,64,0) and dir (-1,0,0).
        this.touchdown = stop.add(out.scale(length));
        this.dir = out.scale(-1);
        this.slope = slope;
        this.finalLen = finalLen;
    }

    /** Landing-approach heading (degrees), opposite to takeoff. */
    public double heading() {
        return FixedWing.headingOf(dir);
    }

    /** Blocks from `p` to touchdown along the landing direction (positive on the approach side). */
    public double along(Vec3 p) {
        Vec3 d = touchdown.subtract(p);
        // Horizontal dot product; height is ignored. With the example runway, p at x=150 gives 50.
        return d.x * dir.x + d.z * dir.z;
    }

    /** Signed blocks right of/left of the extended centreline. */
    public double cross(Vec3 p) {
        Vec3 d = p.subtract(touchdown);
        // 2D cross product, zero on the centreline. With dir (-1,0,0), p 10 blocks toward +z gives
        // +10.
        return d.x * dir.z - d.z * dir.x;
    }

    /** The final approach fix: {@code finalLen} blocks before touchdown, on the glidepath. */
    public Vec3 fix() {
        return touchdown.subtract(dir.scale(finalLen))
                        .add(0, finalLen * Math.tan(Math.toRadians(slope)), 0);
    }

    /** Glidepath altitude at {@code along} blocks from touchdown. */
    public double glideY(double along) {
        // Clamped so that points past touchdown return touchdown height.
        return touchdown.y + Math.max(0, along) * Math.tan(Math.toRadians(slope));
    }

    /** Course to put you back on the centreline, aiming {@code lookahead} blocks ahead along it. */
    public double trackHeading(Vec3 p, double lookahead) {
        double s = along(p);
        // Aim point lies lookahead blocks down the line from p's projection, but never more than 5
        // blocks past touchdown. For example, s=100 and lookahead=30 aim 70 blocks before
        // touchdown.
        Vec3 onLine = touchdown.subtract(dir.scale(Math.max(-5, s - lookahead)));
        return FixedWing.headingOf(onLine.subtract(p));
    }

    /** Cleared to descend: inside the lateral box AND aligned with the runway. */
    public boolean lined(Vec3 p, double heading, double maxCross, double maxAngle) {
        // Both bounds are strict. wrapDegrees makes headings 359 and 1 differ by 2, not 358.
        return Math.abs(cross(p)) < maxCross
                && Math.abs(Mth.wrapDegrees(heading - heading())) < maxAngle;
    }
}
