/*
 * Builds drone meshes in code and keeps each one in a static field after its first request. `body`
 * picks the ORION or MQ9 airframe and builds it through `build`. `build` lathes the fuselage,
 * canopy blister, exhaust and prop hub around the fuselage axis, then adds the sensor ball, wings
 * and fins. `gear` and `prop` are separate meshes so the renderer can leave gear out or spin the
 * prop. `clear` empties all four caches so they rebuild on the next request.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.aviation.UavKind;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;

import net.minecraft.util.Mth;
import org.joml.Matrix4f;

/** Procedural UAV airframes built lazily from lathed profiles and cached. */
public final class UavModels {
    /** Height of the fuselage axis above the origin. */
    public static final float AXIS = 1.1f;

    /** Weapon pylon points (x, y, z): right/left pairs, from inboard to outboard. */
    public static final float[][] PYLONS = {
            {2.6f, 0.85f, 0.4f}, {-2.6f, 0.85f, 0.4f},
            {4.4f, 0.90000004f, 0.3f}, {-4.4f, 0.90000004f, 0.3f},
            {6.0f, 0.95000005f, 0.25f}, {-6.0f, 0.95000005f, 0.25f},
    };

    /**
     * Caches for the four meshes. Each stays null until its builder first runs, and `clear` sets
     * them back to null.
     */
    private static Mesh mq9;
    private static Mesh orion;
    private static Mesh gear;
    private static Mesh prop;

    private UavModels() {}

    public static void clear() {
        mq9 = orion = gear = prop = null;
    }

    public static Mesh body(UavKind kind) {
        // The assignment inside each branch stores a freshly built mesh, so each airframe is built
        // only once until `clear`; the lengths 8 and 11 must match the prop hub offset used in
        // `UavClient.draw`.
        return kind == UavKind.ORION
                ? orion = orion != null ? orion : build(8.0f, 16.0f, 0.42f, true)
                : (mq9 = mq9 != null ? mq9 : build(11.0f, 20.0f, 0.55f, false));
    }

    /**
     * Fuselage length, wing span, fuselage radius; vTail picks the steeper tail angle
     * and leaves out the ventral fin.
     */
    private static Mesh build(float len, float span, float r, boolean vTail) {
        MeshBuilder b = new MeshBuilder(len);
        float ax = AXIS;
        // The tail and nose sit at ±len/2, e.g. ±5.5 for MQ9.
        float tail = -len / 2;
        float nose = len / 2;

        // Fuselage.
        b.transform(new Matrix4f().translate(0, ax, 0).rotateX(Mth.HALF_PI));
        b.lathe(new Profile()
                .at(tail, 0).at(tail, r * 0.35f)
                .to(len * 0.32f, r).to(len * 0.50f, r)
                .to(len * 0.08f, r * 0.85f)
                .dome(1.2f, 6), 18, MeshBuilder.BODY, 1f, 1.1f, false);

        // Exhaust bell at the tail cone.
        b.latheLocal(Profile.nozzle(tail + len * 0.08f, r * 0.25f, r * 0.3f, 0.2f), 10, MeshBuilder.BLACK);
        b.transform(null);

        // Blister on top of the fuselage.
        b.transform(new Matrix4f().translate(0, ax + r * 0.55f, 0).rotateX(Mth.HALF_PI));
        b.lathe(new Profile()
                .at(nose - len * 0.36f, 0).at(nose - len * 0.36f, r * 0.2f)
                .to(len * 0.10f, r * 0.75f).to(len * 0.12f, r * 0.7f)
                .dome(1.0f, 5), 14, MeshBuilder.BODY, 1f, 0.8f, false);
        b.transform(null);

        // Chin sensor ball under the nose.
        b.transform(new Matrix4f()
                .translate(0, ax - r * 0.95f, nose - len * 0.12f));
        Profile turret = new Profile();
        // Nine points with phi running 0 to π trace a half circle of radius 0.30, so lathing it
        // yields a sphere.
        for (int i = 0; i <= 8; i++) {
            double phi = Math.PI * i / 8.0;
            turret.at((float) (-0.30 * Math.cos(phi)), (float) (0.30 * Math.sin(phi)));
        }
        b.lathe(turret, 12, MeshBuilder.GLASS, 1f, 1f, false);
        b.transform(null);
        // Turret neck.
        b.aabb(-0.08f, ax - r * 0.95f + 0.2f, nose - len * 0.12f - 0.08f,
                0.08f, ax - r * 0.5f, nose - len * 0.12f + 0.08f, MeshBuilder.METAL);

        // Wings, one per side.
        float hs = span / 2;
        // The two calls differ only in the side sign (1 and -1), which mirrors the wing.
        BomberModels.wing(b, 1f, r * 0.8f, hs, -0.6f, 1.0f, -0.25f, 0.45f,
                ax + r * 0.35f, 0.22f, 0.07f, MeshBuilder.FIN);
        BomberModels.wing(b, -1f, r * 0.8f, hs, -0.6f, 1.0f, -0.25f, 0.45f,
                ax + r * 0.35f, 0.22f, 0.07f, MeshBuilder.FIN);

        for (float side : new float[]{-1f, 1f}) {
            // Both tail fins hinge at the same height above the axis and lean outward by ±45
            // degrees, or ±52 when `vTail` is set.
            b.transform(new Matrix4f().translate(0, ax + r * 0.4f, 0)
                    .rotateZ(side * (float) Math.toRadians(vTail ? 52.0 : 45.0)));
            BomberModels.fin(b, 0, 0, len * 0.21f, tail + 0.1f, tail + len * 0.17f,
                    tail + 0.3f, tail + len * 0.08f, 0.09f, MeshBuilder.FIN);
            b.transform(null);
        }
        if (!vTail) {
            // Only non-V-tail airframes get this fin, hanging below the fuselage axis.
            BomberModels.fin(b, 0, ax - len * 0.16f, ax - r * 0.5f, tail + 0.15f,
                    tail + len * 0.12f, tail + 0.3f, tail + len * 0.06f, 0.08f, MeshBuilder.FIN);
        }

        // Prop hub at the tail (the propeller itself is drawn by the renderer).
        b.transform(new Matrix4f().translate(0, ax, 0).rotateX(Mth.HALF_PI));
        b.latheLocal(new Profile().at(tail - 0.45f, 0).at(tail - 0.45f, 0.02f)
                .to(0.3f, r * 0.3f).at(tail, r * 0.3f), 10, MeshBuilder.METAL);
        b.transform(null);
        return b.build();
    }

    /** Three-blade propeller; spins about the model Z axis. */
    public static Mesh prop() {
        if (prop == null) {
            MeshBuilder b = new MeshBuilder(1.0f);
            for (int i = 0; i < 3; i++) {
                // Three blades set 120 degrees apart about Z, each tapering from its root near the
                // hub out to its tip 1.25 away.
                b.transform(new Matrix4f().rotateZ((float) (2 * Math.PI * i / 3.0)));
                b.hexa(new float[][]{
                        {-0.09f, 0.05f, -0.03f}, {-0.09f, 0.05f, 0.03f},
                        {0.09f, 0.05f, -0.03f}, {0.09f, 0.05f, 0.03f},
                        {-0.05f, 1.25f, -0.02f}, {-0.05f, 1.25f, 0.02f},
                        {0.05f, 1.25f, -0.02f}, {0.05f, 1.25f, 0.02f},
                }, MeshBuilder.BLACK);
                b.transform(null);
            }
            prop = b.build();
        }
        return prop;
    }

    /** Landing gear: one front leg and two side legs, each with a wheel. */
    public static Mesh gear() {
        if (gear == null) {
            MeshBuilder b = new MeshBuilder(1.0f);
            // The gear uses fixed coordinates not scaled by fuselage length, so both airframes
            // share one gear mesh: a nose leg at z 3.6–3.7 and mains at x ±1.3.
            b.aabb(-0.04f, 0.2f, 3.6f, 0.04f, 0.70000005f, 3.7f, MeshBuilder.METAL);
            wheel(b, 0f, 0.2f, 3.65f, 0.2f, 0.12f);
            for (float s : new float[]{-1f, 1f}) {
                b.aabb(s * 1.3f - 0.04f, 0.25f, -0.4f, s * 1.3f + 0.04f, 1.0f, -0.3f, MeshBuilder.METAL);
                wheel(b, s * 1.3f, 0.25f, -0.35f, 0.25f, 0.14f);
            }
            gear = b.build();
        }
        return gear;
    }

    private static void wheel(MeshBuilder b, float x, float y, float z, float r, float w) {
        // The quarter turn about Z stands the wheel upright. The translate puts its centre at the
        // bottom of its leg, e.g. (0, 0.2, 3.65) for the nose wheel.
        b.transform(new Matrix4f().translate(x, y, z).rotateZ(Mth.HALF_PI));
        b.cylinder(-w / 2, w / 2, r, 10, MeshBuilder.BLACK, false);
        b.transform(null);
    }
}
