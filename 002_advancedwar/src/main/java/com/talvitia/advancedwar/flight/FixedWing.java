package com.talvitia.advancedwar.flight;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The shared aircraft model. Every fixed-wing class is a tuning of this:
 * a turn-rate limited bank-to-turn airframe with inertial pitch and
 * throttle.
 *
 * State is speed (blocks/tick), heading and flight-path angle in degrees. The
 * airframe only turns as fast as its bank rate allows; the commanded bank
 * leads the commanded heading by how far the bank still has to swing.
 */
public final class FixedWing {

    /**
     * Gravity in blocks per tick squared. Turn rate, the speed lost or gained on a climb or dive,
     * and the landing turn radius all scale with it.
     */
    public static final double G = 0.06;

    public final Params p;
    public double speed;   // blocks/tick
    public double heading; // degrees, 0 = +Z, 90 = -X
    public double gamma;   // flight path angle, degrees up
    public double bank;    // actual, degrees; + = right
    public double rotate;  // rotation angle while on the ground

    public record Params(double cruise, double min, double max,
                         double maxBank, double rollRate,
                         double maxClimb, double maxDive,
                         double pitchRate, double accel, double alpha0) {}

    public FixedWing(Params p) {
        this.p = p;
    }

    /**
     * Derives the state from a velocity, wings level. Below 1.0E-6 speed the path angle is 0
     * instead of dividing by zero. The clamp keeps rounding from pushing asin out of its domain.
     * Rotate and flare are left as they were.
     */
    public FixedWing from(Vec3 v) {
        speed = v.length();
        heading = headingOf(v);
        gamma = speed < 1.0E-6 ? 0.0
                : Math.toDegrees(Math.asin(Mth.clamp(v.y / speed, -1.0, 1.0)));
        bank = 0.0;
        return this;
    }

    // --- soft commands: each controller asks for something, the plane flies ---------

    public void fly(double y, double wantHeading, double wantY, double wantSpeed) {
        steer(wantHeading, p.maxBank);
        // Vertical speed limits at the current speed: at speed 1.0 and maxClimb 20 the climb limit
        // is about 0.342 blocks/tick.
        double vzMax = speed * Math.sin(Math.toRadians(p.maxClimb));
        double vzMin = -speed * Math.sin(Math.toRadians(p.maxDive));
        // A plane in a bank has less lift left over for climbing
        vzMax *= Math.cos(Math.toRadians(bank));
        // Altitude error becomes a vertical speed at 0.05 per block, so being 20 blocks low asks
        // for 1.0, then the limits apply.
        double vz = Mth.clamp((wantY - y) * 0.05, vzMin, vzMax);
        // The speed floor of 0.05 keeps the division finite when nearly stopped, and the clamp
        // keeps asin defined.
        pathTo(Math.toDegrees(Math.asin(Mth.clamp(vz / Math.max(0.05, speed), -1.0, 1.0))), p.pitchRate);
        throttle(wantSpeed);
        // Outside the flare, leftover flare nose-up fades by 0.3 a tick. Rotate is a ground-only
        // attitude, so it is zeroed in flight.
        flare = Math.max(0.0, flare - 0.3);
        rotate = 0.0;
    }

    /** Fly a flight-path angle (final approach) instead of a target altitude. */
    public void flyPath(double wantHeading, double wantGamma, double wantSpeed) {
        steer(wantHeading, p.maxBank);
        // The requested angle is held to the airframe's own climb and dive limits and to its
        // normal pitch rate.
        pathTo(Mth.clamp(wantGamma, -p.maxDive, p.maxClimb), p.pitchRate);
        throttle(wantSpeed);
        flare = Math.max(0.0, flare - 0.3);
        rotate = 0.0;
    }

    /**
     * Pursuit: bank toward the target and pitch the flight path at it.
     *
     * @param pitchRate how fast the flight path may change, degrees per tick.
     */
    public void pursue(Vec3 pos, Vec3 target, double pitchRate, double wantSpeed) {
        Vec3 d = target.subtract(pos);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        steer(headingOf(d), p.maxBank);
        // The pitch rate comes from the caller rather than p.pitchRate, so pursuit can pitch
        // faster or slower than normal flight.
        pathTo(Mth.clamp(Math.toDegrees(Math.atan2(d.y, h)), -p.maxDive, p.maxClimb), pitchRate);
        throttle(wantSpeed);
    }

    /**
     * Engine-out descent: the bank steepens and the plane falls out of the
     * sky in a spiral. {@code sign} is ±1, the direction of the spiral.
     */
    public void spiral(int sign) {
        // Bank grows 2.5 a tick up to ±80, so from level it is fully banked after 32 ticks. Speed
        // may climb to 1.2 × max here, above what throttle allows.
        bank = Mth.clamp(bank + sign * 2.5, -80.0, 80.0);
        heading = Mth.wrapDegrees(heading + turnRate());
        gamma = Math.max(-60.0, gamma - 0.9);
        speed = Math.min(p.max * 1.2, speed + 0.02);
    }

    // --- controls ------------------------------------------------------------------

    private void steer(double wantHeading, double maxBank) {
        // wrapDegrees turns the error the short way, within -180..180.
        double err = Mth.wrapDegrees(wantHeading - heading);
        // Heading will sweep through the bank angle we hold while the wings
        // level: lead the commanded bank by that, then roll at the roll rate
        double lead = turnRate() * Math.abs(bank) / p.rollRate * 0.5;
        // The gain of 1.6 means a 10° error beyond the lead asks for 16° of bank, capped at
        // maxBank. Bank then moves at most rollRate per tick, and the turn uses the new bank.
        double cmd = Mth.clamp((err - lead) * 1.6, -maxBank, maxBank);
        bank += Mth.clamp(cmd - bank, -p.rollRate, p.rollRate);
        heading = Mth.wrapDegrees(heading + turnRate());
    }

    private void pathTo(double wantGamma, double rate) {
        gamma += Mth.clamp(wantGamma - gamma, -rate, rate);
    }

    private void throttle(double wantSpeed) {
        // Slowing may be up to 1.5 × as quick as speeding up. The gravity term takes speed on a
        // climb and adds it in a dive: at gamma 30 it is 0.015 a tick.
        double dv = Mth.clamp(wantSpeed - speed, -p.accel * 1.5, p.accel)
                - G * Math.sin(Math.toRadians(gamma)) * 0.5;
        // Throttle never takes speed below 0.9 × min or above max.
        speed = Mth.clamp(speed + dv, p.min * 0.9, p.max);
    }

    /** How fast the nose swings right now, degrees per tick: g·tan(bank) / v. */
    public double turnRate() {
        // The 0.2 speed floor keeps the rate finite when nearly stopped. At bank 30 and speed 1.0
        // this is about 1.98° per tick.
        return Math.toDegrees(G * Math.tan(Math.toRadians(bank)) / Math.max(0.2, speed));
    }

    // --- ground handling -----------------------------------------------------------

    /**
     * Ground roll along the runway heading, wings level, rotating once past
     * rotation speed. Returns true once the airframe is flying.
     */
    public boolean takeoffRoll(double runwayHeading) {
        heading = runwayHeading;
        bank = 0.0;
        gamma = 0.0;
        // Rotation starts above 1.05 × min, and the nose rises 0.7 a tick up to 9. Liftoff needs
        // 1.2 × min and rotate at least 7, about ten ticks of rotating, then leaves at gamma 4.
        speed = Math.min(p.max, speed + p.accel * 1.4);
        double vr = p.min * 1.05;
        if (speed > vr) rotate = Math.min(9.0, rotate + 0.7);
        if (speed >= p.min * 1.2 && rotate >= 7.0) {
            gamma = 4.0;
            return true;
        }
        return false;
    }

    /**
     * Builds 0.6 a tick up to 6 in flareTo. Fades 0.3 a tick in fly and flyPath and 0.5 in
     * rollout. Touchdown moves it into rotate and clears it.
     */
    private double flare; // nose-up caused by a flare, degrees; folds into the attitude

    /**
     * Round-out just above the ground: raise the nose a few degrees and
     * feather the sink to a gentle touchdown.
     */
    public void flareTo(double y, double groundY, double runwayHeading) {
        steer(runwayHeading, 6.0); // straight down the runway line, before the wheels go down
        double above = y - groundY;
        // Sink is a quarter of the height above ground, never under 0.07: at 2 blocks up it is
        // 0.5, easing as the wheels near.
        double vz = -Math.max(0.07, above * 0.25);
        pathTo(Math.toDegrees(Math.asin(Mth.clamp(vz / Math.max(0.05, speed), -1.0, 1.0))), p.pitchRate * 2.0);
        // While flaring, speed bleeds toward a floor of 0.85 × min, below throttle's in-flight
        // floor.
        speed = Math.max(p.min * 0.85, speed - p.accel * 0.6);
        // Hold the rotated nose once gamma is back to ~0. Ramp in over a few
        // ticks so the round-out starts from level flight.
        flare = Math.min(6.0, flare + 0.6);
    }

    public void rollout(double runwayHeading, double brake) {
        heading = runwayHeading;
        bank = 0.0;
        gamma = 0.0;
        flare = Math.max(0.0, flare - 0.5);
        rotate = Math.max(0.0, rotate - 0.6);
        // The brake is a per-tick loss, and speed never goes below zero.
        speed = Math.max(0.0, speed - brake);
    }

    public void touchdown() {
        // The ground attitude starts at flare + alpha, so pitch(true) picks up where pitch(false)
        // left off when gamma is about 0.
        rotate = flare + alpha();
        flare = 0.0;
        gamma = 0.0;
        bank = 0.0;
    }

    // --- deriving -------------------------------------------------------------------

    public Vec3 velocity() {
        // Same convention as dirOf: heading 0 is +Z, 90 is -X.
        double h = Math.toRadians(heading);
        double g = Math.toRadians(gamma);
        return new Vec3(-Math.sin(h) * Math.cos(g), Math.sin(g), Math.cos(h) * Math.cos(g))
                .scale(speed);
    }

    /** Angle of attack: fuller as the speed bleeds off. */
    public double alpha() {
        // t is 0 at cruise and 1 at min, floored at 0 above cruise and capped at 1.4. With cruise
        // 1.0, min 0.6 and speed 0.8, t is 0.5 and alpha is alpha0 + 3. The 0.01 floor guards
        // cruise == min.
        double t = Mth.clamp((p.cruise - speed) / Math.max(0.01, p.cruise - p.min), 0.0, 1.4);
        return p.alpha0 + 6.0 * t;
    }

    /** Nose attitude for the body pose: flight-path + alpha (+flare), or rotation on the ground. */
    public float pitch(boolean onGround) {
        return (float) (onGround ? rotate : gamma + alpha() + flare);
    }

    // --- geometry helpers -----------------------------------------------------------

    public static double headingOf(Vec3 d) {
        // Inverse of dirOf, giving degrees in -180..180.
        return Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    public static Vec3 dirOf(double heading) {
        double h = Math.toRadians(heading);
        return new Vec3(-Math.sin(h), 0.0, Math.cos(h));
    }

    // --- persistence ----------------------------------------------------------------

    public void save(CompoundTag tag) {
        // Flare and Params are not stored. load leaves the state untouched and returns false when
        // there is no Flight tag.
        CompoundTag t = new CompoundTag();
        t.putDouble("Speed", speed);
        t.putDouble("Heading", heading);
        t.putDouble("Gamma", gamma);
        t.putDouble("Bank", bank);
        t.putDouble("Rotate", rotate);
        tag.put("Flight", t);
    }

    public boolean load(CompoundTag tag) {
        if (!tag.contains("Flight")) return false;
        CompoundTag t = tag.getCompound("Flight");
        speed = t.getDouble("Speed");
        heading = t.getDouble("Heading");
        gamma = t.getDouble("Gamma");
        bank = t.getDouble("Bank");
        rotate = t.getDouble("Rotate");
        return true;
    }
}
