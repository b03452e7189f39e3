package com.talvitia.advancedwar.flight;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The client half of a flying vehicle. The server sends absolute positions,
 * which arrive at uneven intervals; the client turns that stream into smooth
 * motion.
 *
 * The client estimates a velocity from the packets, extrapolates between
 * packets with it, and pulls the drawn position gently toward that
 * extrapolation instead of jumping to it.
 */
public final class FlightSync {

    // Snap when the drawn position is this far from a packet's position
    private static final double SNAP = 24.0;

    private Vec3 server;       // latest server position
    private Vec3 vel = Vec3.ZERO;
    private int since;         // client ticks since that packet
    private float yaw, pitch, roll;
    private boolean attitude;

    /** Record a server position packet. */
    public void packet(Entity e, double x, double y, double z) {
        Vec3 p = new Vec3(x, y, z);
        // The first packet only sets the position; velocity starts at zero. A new estimate more
        // than 3 blocks/tick from the old one (squared distance 9) replaces it. Otherwise velocity
        // moves 70% of the way toward it.
        if (server != null) {
            // Average the movement over the client ticks since the last packet
            Vec3 v = p.subtract(server).scale(1.0 / Math.max(1, since));
            // Big corrections land immediately; small ones are blended rather
            // than adopted, because one packet is a poor basis for a velocity
            vel = v.distanceToSqr(vel) > 9.0 ? v : vel.lerp(v, 0.7);
        }
        server = p;
        since = 0;
        // Only a genuine teleport should snap; anything smaller animates
        if (e.position().distanceToSqr(p) > SNAP * SNAP) e.setPos(p);
    }

    /**
     * Where the server has this plane now, extrapolated from the last packet
     * by up to four ticks. Null until a packet has arrived.
     */
    public Vec3 predicted() {
        // Capped at four ticks, so a long silence cannot carry the prediction far past the last
        // packet.
        return server == null ? null : server.add(vel.scale(Math.min(since, 4)));
    }

    /** Advance the rendered position one client tick toward the prediction. */
    public void tick(Entity e) {
        if (server == null) return;
        since++;
        // After five quiet ticks, velocity halves every tick.
        if (since > 5) vel = vel.scale(0.5); // gone quiet: stop drifting
        Vec3 want = predicted();
        Vec3 pos = e.position();
        // Follow the predicted track, easing onto a fresh course rather than
        // being pulled sideways toward one on every packet
        Vec3 next = pos.add(vel);
        // Each tick closes 35% of the gap between the coasted position and the prediction.
        next = next.add(want.subtract(next).scale(0.35));
        e.setPos(next);
        e.setDeltaMovement(vel);
    }

    /** Smooth the attitude the server reports. */
    public void attitude(Entity e, Vector3f a) {
        // The first report is taken as is; later ones move 55% of the way. Yaw and roll wrap so
        // 179 → -179 is a 2° change, while pitch does not wrap.
        if (!attitude) {
            yaw = a.x; pitch = a.y; roll = a.z; attitude = true;
        } else {
            yaw += Mth.wrapDegrees(a.x - yaw) * 0.55f;
            pitch += (a.y - pitch) * 0.55f;
            roll += Mth.wrapDegrees(a.z - roll) * 0.55f;
        }
        // Roll is not set on the entity; it is read through roll().
        e.setYRot(yaw);
        e.setXRot(pitch);
    }

    public float roll() {
        return roll;
    }

    public Vec3 velocity() {
        return vel;
    }
}
