package com.talvitia.advancedwar.flight;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Rotary flight. The body tilts toward the wanted acceleration at a limited
 * rate, and the tilt of the rotor is what accelerates the airframe
 * horizontally. Climb and sink are commanded separately.
 *
 * State: airframe velocity + body attitude. The body needs a moment to settle
 * onto the commanded tilt, which is the lag you feel.
 */
public final class Rotorcraft {

    public static final double G = 0.06;

    public final Params p;
    public Vec3 vel = Vec3.ZERO;
    public double heading;
    public double pitch, roll; // degrees; + pitch = nose down

    public record Params(double maxSpeed, double maxTilt,
                         double tiltRate, double yawRate,
                         double climb, double sink) {}

    public Rotorcraft(Params p) {
        this.p = p;
    }

    /**
     * One tick toward a desired horizontal velocity and altitude.
     *
     * @param face yaw target for a facing independent of the course, such as
     *             strafing flight. Null means the nose follows the direction
     *             of travel.
     */
    public void fly(double y, Vec3 want, double wantY, Double face) {
        Vec3 vh = new Vec3(vel.x, 0.0, vel.z);
        // The wanted acceleration is 7% of the horizontal velocity error per tick.
        Vec3 a = new Vec3(want.x - vh.x, 0.0, want.z - vh.z).scale(0.07);
        // The acceleration the maximum tilt can give: maxTilt 20 gives about 0.0218 blocks/tick².
        double aMax = G * Math.tan(Math.toRadians(p.maxTilt));
        if (a.length() > aMax) a = a.normalize().scale(aMax);

        Vec3 fwd = FixedWing.dirOf(heading);
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        // The tilt needed for that acceleration, the inverse of the tilt-to-acceleration step
        // below.
        double pitchCmd = Math.toDegrees(Math.atan(a.dot(fwd) / G));
        double rollCmd = Math.toDegrees(Math.atan(a.dot(right) / G));
        // Tilt is rate limited, so acceleration lags the command.
        pitch += Mth.clamp(pitchCmd - pitch, -p.tiltRate, p.tiltRate);
        roll += Mth.clamp(rollCmd - roll, -p.tiltRate, p.tiltRate);

        // The tilted rotor accelerates the body along the thrust vector
        Vec3 acc = fwd.scale(G * Math.tan(Math.toRadians(pitch)))
                .add(right.scale(G * Math.tan(Math.toRadians(roll))));
        // Drag removes 1.2% of horizontal speed per tick, then speed is capped at maxSpeed.
        vh = vh.add(acc).subtract(vh.scale(0.012));
        if (vh.length() > p.maxSpeed) vh = vh.normalize().scale(p.maxSpeed);

        // Vertical speed aims at 7% of the altitude error, within -sink..climb, and changes by at
        // most 0.035 per tick.
        double vyCmd = Mth.clamp((wantY - y) * 0.07, -p.sink, p.climb);
        double vy = vel.y + Mth.clamp(vyCmd - vel.y, -0.035, 0.035);
        vel = new Vec3(vh.x, vy, vh.z);

        double wantHeading = face != null ? face
                : vh.length() > 0.25 ? FixedWing.headingOf(vh) : heading;
        // Below 0.25 speed the heading holds unless face is given, so a near hover does not swing
        // the nose. Yaw is limited to yawRate per tick.
        heading = Mth.wrapDegrees(heading + Mth.clamp(Mth.wrapDegrees(wantHeading - heading), -p.yawRate, p.yawRate));
    }

    /** Settle onto a landing spot: drift over it while sinking at a limited rate. */
    public void settle(Vec3 pos, Vec3 onto) {
        Vec3 to = onto.subtract(pos);
        // Drift toward the spot at 15% of the distance, at most 0.4 blocks/tick.
        Vec3 want = new Vec3(to.x, 0.0, to.z).scale(0.15);
        if (want.length() > 0.4) want = want.normalize().scale(0.4);
        fly(pos.y, want, onto.y, null);
        // Sink is limited to 12% of the height above the spot, between 0.05 and 0.25: 1 block
        // above allows 0.12. It only restricts sinking, never climbing.
        vel = new Vec3(vel.x, Math.max(vel.y,
                -Math.max(0.05, Math.min(0.25, (pos.y - onto.y) * 0.12))), vel.z);
    }

    /** Engine gone: a spinning, falling descent. */
    public void autorotateBroken() {
        // Spins 14° a tick. Roll grows to 35. Fall speed grows 0.05 a tick up to 0.9, and
        // horizontal speed decays 3% a tick.
        heading = Mth.wrapDegrees(heading + 14.0);
        roll = Mth.clamp(roll + 0.6, -35.0, 35.0);
        vel = new Vec3(vel.x * 0.97, Math.max(-0.9, vel.y - 0.05), vel.z * 0.97);
    }

    public void save(CompoundTag tag) {
        // Params are not stored. load leaves the state untouched and returns false when there is
        // no Flight tag.
        CompoundTag t = new CompoundTag();
        t.putDouble("VX", vel.x);
        t.putDouble("VY", vel.y);
        t.putDouble("VZ", vel.z);
        t.putDouble("Heading", heading);
        t.putDouble("Pitch", pitch);
        t.putDouble("Roll", roll);
        tag.put("Flight", t);
    }

    public boolean load(CompoundTag tag) {
        if (!tag.contains("Flight")) return false;
        CompoundTag t = tag.getCompound("Flight");
        vel = new Vec3(t.getDouble("VX"), t.getDouble("VY"), t.getDouble("VZ"));
        heading = t.getDouble("Heading");
        pitch = t.getDouble("Pitch");
        roll = t.getDouble("Roll");
        return true;
    }
}
