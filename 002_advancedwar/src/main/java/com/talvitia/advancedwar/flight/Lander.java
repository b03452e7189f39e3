package com.talvitia.advancedwar.flight;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Landing: the airframe provides the glide and the bleed; this decides which
 * leg the approach is in, when the wheels meet the runway, and when to go
 * round again.
 */
public final class Lander {

    /**
     * The leg is stored as a byte.
     */
    public static final int OUT = 0, FINAL = 1, FLARE = 2, ROLLOUT = 3;

    public int leg;
    public String event;

    private static final double CIRCLE = 60.0;

    public enum Result { AIR, GROUND, DONE }

    /** Enter the approach. */
    public void start() {
        leg = OUT;
    }

    /**
     * One tick of landing.
     *
     * {@code groundAhead} is the local ground height at the point we fly over;
     * the approach keeps a margin above it.
     */
    public Result tick(FixedWing w, Runway rw, Vec3 pos,
                       double groundAhead, double approach, double brake) {
        // event is cleared every tick and set only on the tick something happens.
        event = null;
        double along = rw.along(pos);
        double ty = rw.touchdown.y;

        switch (leg) {
            case OUT -> {
                // Far out: fly the circuit. Every turn is a circle of radius
                // v²/(g·tan bank); you join it tangentially or not at all.
                Vec3 fix = rw.fix();
                double dist = Math.hypot(fix.x - pos.x, fix.z - pos.z);
                double high = pos.y - fix.y;
                // canLose is the height that can be shed over dist at 60% of max dive. With
                // maxDive 20, 100 blocks out that is about 21.3. The turn radius uses 80% of
                // maxBank: speed 1.0 at maxBank 45 gives about 22.9 blocks.
                double canLose = dist * Math.tan(Math.toRadians(w.p.maxDive() * 0.6));
                // Bank-limited turn radius at this speed
                double turnR = w.speed * w.speed
                        / (FixedWing.G * Math.tan(Math.toRadians(w.p.maxBank() * 0.8)));
                // The extra 6 blocks give margin before choosing to circle.
                if (high > canLose + 6.0) {
                    // Too high to make the runway: circle the fix at CIRCLE
                    // blocks while descending
                    Vec3 radial = new Vec3(pos.x - fix.x, 0.0, pos.z - fix.z);
                    // The 1-block floor avoids dividing by zero right over the fix.
                    double r = Math.max(1.0, radial.length());
                    radial = radial.scale(1.0 / r);
                    Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
                    // Inside the circle the radial part pushes out, and outside it pulls in. At r
                    // = 35 the raw 1.0 caps at 0.9, and the cap always leaves some tangent, so the
                    // plane keeps circling.
                    Vec3 h = tangent.add(radial.scale(Mth.clamp((CIRCLE - r) / 25.0, -0.9, 0.9)));
                    w.fly(pos.y, FixedWing.headingOf(h), fix.y, approach * 1.15);
                } else if (along < rw.finalLen - 10.0) {
                    // Arriving with height to give: fly the circuit on the
                    // side the plane already is, instead of a U-turn across
                    double side = rw.cross(pos) >= 0.0 ? 1.0 : -1.0;
                    // across points to the plane's side of the centreline. The entry point is 2.5
                    // turn radii before final and 2 turn radii to the side.
                    Vec3 across = new Vec3(rw.dir.z, 0.0, -rw.dir.x).scale(side);
                    Vec3 out = rw.touchdown.subtract(rw.dir.scale(rw.finalLen + 2.5 * turnR))
                            .add(across.scale(2.0 * turnR));
                    w.fly(pos.y, FixedWing.headingOf(out.subtract(pos)),
                            Math.max(fix.y, groundAhead + 8.0), approach * 1.2);
                } else {
                    // Base: head for a point on final in front of us rather
                    // than the threshold
                    w.fly(pos.y, rw.trackHeading(pos, rw.finalLen * 0.5),
                            Math.max(fix.y, groundAhead + 8.0), approach * 1.2);
                }

                // Turn for final when close to the line, low enough and
                // pointing the right way
                boolean pointing = Math.abs(Mth.wrapDegrees(w.heading - rw.heading())) < 60.0;
                // All four conditions must hold on the same tick for final to begin.
                if (high < 14.0 && along > rw.finalLen * 0.7 && pointing
                        && Math.abs(rw.cross(pos)) < 80.0) {
                    leg = FINAL;
                    event = "on final, " + (int) along + " out";
                }
            }

            case FINAL -> {
                // Chase the glide slope by error
                double glide = rw.glideY(along);
                double wantY = glide + Math.abs(rw.cross(pos)) * 0.25; // stay higher while off the centreline
                if (along > 25.0) wantY = Math.max(wantY, groundAhead + 4.0); // never below the ground before the runway

                // The base path is the glide slope, plus 3° per block of height error clamped to
                // -8..6. At 2 blocks low it is -slope + 6.
                double path = -rw.slope + Mth.clamp((wantY - pos.y) * 3.0, -8.0, 6.0);
                // Track the centreline: steer onto it progressively
                w.flyPath(rw.trackHeading(pos, Mth.clamp(along * 0.45, 12.0, 40.0)),
                        path, along > 60.0 ? approach * 1.15 : approach);

                // Checked gates → go round. A hit gate aborts and reverts to OUT.
                boolean tooHigh = along < 50.0 && pos.y - glide > 10.0;
                // Alignment is only checked in the last 15 blocks.
                boolean offLine = along < 15.0 && !rw.lined(pos, w.heading, 4.0, 15.0);
                if (tooHigh || offLine || along < -5.0) {
                    // Any abort other than too high, including passing 5 blocks beyond the
                    // touchdown point, is reported as not lined up.
                    goRound(tooHigh ? "too high" : "not lined up");
                    break;
                }

                // The flare starts within 1.5 blocks of touchdown height and within 25 blocks of
                // the touchdown point.
                if (pos.y - ty < 1.5 && along < 25.0) {
                    leg = FLARE;
                    event = String.format(Locale.ROOT,
                            "flares %.0f out, %.1f up", along, pos.y - ty);
                } else if (along < 3.0) {
                    // Still too high this close to the threshold: abort
                    goRound("too high over the threshold");
                }
            }

            case FLARE -> {
                w.flareTo(pos.y, ty, rw.heading());
                // This is the height one tick ahead. Touchdown happens once it would be within
                // 0.25 of runway height.
                double vy = pos.y + (w.velocity().y);
                if (vy <= ty + 0.25) {
                    touchdown(w);
                    return Result.GROUND;
                }
                if (along < -10.0) goRound("floated past the touchdown point");
            }

            default -> { // ROLLOUT
                w.rollout(rw.heading(), brake);
                Vec3 left = rw.stop.subtract(pos);
                // Done when nearly stopped, or within 0.3 blocks of the stop point measured along
                // the runway.
                if (w.speed < 0.04 || (left.x * rw.dir.x + left.z * rw.dir.z) <= 0.3)
                    return Result.DONE;
                return Result.GROUND;
            }
        }
        return Result.AIR;
    }

    /** Wheels down, on the line: hand over to rolling-on-the-ground physics. */
    public void touchdown(FixedWing w) {
        w.touchdown();
        leg = ROLLOUT;
        event = "touches down";
    }

    /** True while on final or flaring and over the touchdown zone of this runway. */
    public boolean onRunway(Runway rw, Vec3 at) {
        // Only final and flare count, never rollout.
        if (leg != FINAL && leg != FLARE) return false;
        double along = rw.along(at);
        return along > -12.0 && along < 25.0 && Math.abs(rw.cross(at)) < 4.0;
    }

    private void goRound(String why) {
        leg = OUT;
        event = "goes round (" + why + ")";
    }

    public void save(CompoundTag tag) {
        // Only the leg is stored; event is not.
        tag.putByte("Leg", (byte) leg);
    }

    public void load(CompoundTag tag) {
        leg = tag.getByte("Leg");
    }
}
