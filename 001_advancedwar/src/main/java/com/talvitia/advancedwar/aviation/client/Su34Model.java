package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;

import org.joml.Matrix4f;

/**
 * The Su-34 airframe, assembled from the shared mesh kit: nose toward +Z, wings spanning X,
 * +Y up. The fixed parts live in {@link #body()}; the landing gear lives apart in
 * {@link #gear()} so the renderer can leave it out once the gear is up.
 *
 * Both meshes are built lazily and cached until {@link #clear()}.
 */
public final class Su34Model {

    /**
     * Holds the same value as h in body(), the fuselage axis height with the gear down.
     */
    public static final float AXIS = 2.2F;

    /** Pylon attach points in model units, in loading order. */
    public static final float[][] PYLONS = {
            {3.1F, 1.75F, -3.2F}, {-3.1F, 1.75F, -3.2F}, {1.35F, 1.2F, -1.2F}, {-1.35F, 1.2F, -1.2F},
            {4.4F, 1.8000001F, -4.1F}, {-4.4F, 1.8000001F, -4.1F}, {0.0F, 1.25F, 1.8F}, {0.0F, 1.25F, -5.0F},
    };

    private Su34Model() {
    }

    private static Mesh body;
    private static Mesh gear;

    /** Drops the cached meshes so they are rebuilt on next use. */
    public static void clear() {
        body = null;
        gear = null;
    }

    public static Mesh body() {
        if (body == null) {
            // Every part below is placed relative to h, so changing h moves the whole airframe up
            // or down.
            MeshBuilder b = new MeshBuilder(23.3F);
            float h = 2.2F;     // fuselage axis height above the (gear-down) ground

            // Fuselage.
            b.transform(new Matrix4f().translate(0, h, 0).rotateX((float) Math.PI / 2.0F));
            // The quarter turn about X carries local +Y onto +Z, so profile positions run from
            // tail (negative) to nose (positive).
            b.lathe(new Profile().at(-11.6F, 0.0F)
                    .at(-11.6F, 0.5F).to(2.6F, 0.95F).to(7.0F, 1.15F).to(5.5F, 1.1F), 24, MeshBuilder.BODY, 1.25F, 0.8F, false);
            // Second fuselage section, closed by an ogive.
            b.lathe(new Profile().at(3.5F, 0.0F)
                    .at(3.5F, 1.08F).to(4.2F, 0.98F).to(2.4F, 0.7F).ogive(1.6F, 0.05F, 7).close(),
                    24, MeshBuilder.BODY, 1.38F, 0.6F, false);
            // Slender centre body reaching past the tail.
            b.lathe(new Profile().at(-12.9F, 0.0F).at(-12.9F, 0.22F).to(1.9F, 0.32F).at(-11.0F, 0.32F),
                    12, MeshBuilder.BODY, 1.0F, 1.0F, false);
            // Clears the transform so parts placed later are not carried by the fuselage
            // transform.
            b.transform(null);

            // s = -1 and s = +1 build mirrored left and right copies of each part.
            for (float s : new float[] {-1.0F, 1.0F}) {
                // Engine nacelle with its nozzle.
                b.transform(new Matrix4f().translate(s * 1.35F, h - 0.35F, 0.0F).rotateX((float) Math.PI / 2.0F));
                b.lathe(new Profile().at(-11.3F, 0.5F).to(1.0F, 0.62F).to(10.8F, 0.64F).at(0.5F, 0.64F),
                        18, MeshBuilder.BODY, 1.0F, 1.0F, false);
                b.latheLocal(Profile.nozzle(-11.3F, 0.42F, 0.5F, 0.7F), 18, MeshBuilder.BLACK);
                // Must be cleared before the intake boxes, whose corners are given in plain model
                // coordinates.
                b.transform(null);
                // Intake box beside the fuselage, with a dark mouth at its front.
                b.aabb(s < 0 ? -2.0F : 0.7F, h - 1.0F, 0.4F, s < 0 ? -0.7F : 2.0F, h + 0.2F, 2.2F, MeshBuilder.BODY);
                // Inset 0.05 inside the intake on each side and only 0.03 deep at z 2.2 to 2.23,
                // so it reads as a dark face on the box's front.
                b.aabb(s < 0 ? -1.95F : 0.75F, h - 0.95F, 2.2F, s < 0 ? -0.75F : 1.95F, h + 0.15F, 2.23F, MeshBuilder.BLACK);
                // Main wing; the plate thins from root to tip.
                wing(b, s, 1.8F, 7.35F, -6.5F, -0.8F, -7.3F, -5.6F, h + 0.05F, 0.28F, 0.10F, MeshBuilder.FIN);
                // Canards ahead of the main wing.
                wing(b, s, 1.15F, 2.9F, 4.8F, 6.0F, 4.4F, 4.9F, h + 0.15F, 0.10F, 0.06F, MeshBuilder.FIN);

                // Tailplane and vertical fin.
                wing(b, s, 1.9F, 4.4F, -11.4F, -9.0F, -11.8F, -10.9F, h - 0.10F, 0.14F, 0.06F, MeshBuilder.FIN);
                // The fins stand at x ±1.55 and rise 3.3 units, from h + 0.4 to h + 3.7.
                fin(b, s * 1.55F, h + 0.4F, h + 3.7F, -11.0F, -7.4F, -11.7F, -10.2F, 0.14F, MeshBuilder.FIN);
            }

            // Canopy glass, then the spine fairing running back from it.
            b.hexa(new float[][] {
                    {-0.95F, h + 0.5F, 4.0F}, {-0.95F, h + 0.45F, 7.3F},
                    { 0.95F, h + 0.5F, 4.0F}, { 0.95F, h + 0.45F, 7.3F},
                    {-0.60F, h + 1.2F, 4.4F}, {-0.45F, h + 1.0F, 6.6F},
                    { 0.60F, h + 1.2F, 4.4F}, { 0.45F, h + 1.0F, 6.6F},
            }, MeshBuilder.GLASS);
            // Runs from z -6.0 to 4.1, overlapping the canopy's rear edge at z 4.0 so no gap shows
            // between them.
            b.hexa(new float[][] {
                    {-0.75F, h + 0.5F, -6.0F}, {-0.75F, h + 0.5F, 4.1F},
                    { 0.75F, h + 0.5F, -6.0F}, { 0.75F, h + 0.5F, 4.1F},
                    {-0.30F, h + 0.8F, -5.0F}, {-0.50F, h + 1.15F, 4.2F},
                    { 0.30F, h + 0.8F, -5.0F}, { 0.50F, h + 1.15F, 4.2F},
            }, MeshBuilder.BODY);

            body = b.build();
        }
        return body;
    }

    public static Mesh gear() {
        if (gear == null) {
            MeshBuilder b = new MeshBuilder(1.0F);
            // Nose leg and wheel.
            b.aabb(-0.07F, 0.35F, 7.9F, 0.07F, 1.7F, 8.05F, MeshBuilder.METAL);
            // With the centre at 0.35 and a radius of 0.34, the wheel's lowest point sits 0.01
            // above the ground plane.
            wheel(b, 0, 0.35F, 8.0F, 0.34F, 0.5F);
            // Main legs: strut to a twin-wheel bogie under the wings.
            for (float s : new float[] {-1.0F, 1.0F}) {
                // Each strut sits between its two bogie wheels, at z -3.4 to -3.6 against wheels
                // at -3.0 and -4.0.
                b.aabb(s * 1.5F - 0.08F, 0.45F, -3.6F, s * 1.5F + 0.08F, 1.6F, -3.4F, MeshBuilder.METAL);
                wheel(b, s * 1.5F, 0.45F, -3.0F, 0.45F, 0.36F);
                wheel(b, s * 1.5F, 0.45F, -4.0F, 0.45F, 0.36F);
            }
            gear = b.build();
        }
        return gear;
    }

    /**
     * The centre sits at height r; the quarter turn about Z lays the cylinder's axis along X, and
     * the wheel spans w across that axis.
     */
    private static void wheel(MeshBuilder b, float x, float r, float z, float rr, float w) {
        b.transform(new Matrix4f().translate(x, r, z).rotateZ((float) Math.PI / 2.0F));
        b.cylinder(-w / 2.0F, w / 2.0F, rr, 12, MeshBuilder.BLACK, false);
        b.transform(null);
    }

    /** A wing-like plate on side {@code s}, from root (te/le at root span) to tip (te/le at tip span). */
    private static void wing(MeshBuilder b, float s, float rootX, float tipX, float rootTE, float rootLE,
                             float tipTE, float tipLE, float y, float rootT, float tipT, MeshBuilder.Region r) {
        float xa = s * rootX;
        float xb = s * tipX;
        // Order the ends by x so the vertex layout is the same on both sides.
        float x0 = Math.min(xa, xb);
        float x1 = Math.max(xa, xb);
        // On the left side, rootX 1.8 and tipX 7.35 give xa -1.8 and xb -7.35, so the tip values
        // come first, at x0 = -7.35.
        boolean rootFirst = xa < xb;
        float te0 = rootFirst ? rootTE : tipTE;
        float le0 = rootFirst ? rootLE : tipLE;
        float t0 = rootFirst ? rootT : tipT;
        float te1 = rootFirst ? tipTE : rootTE;
        float le1 = rootFirst ? tipLE : rootLE;
        float t1 = rootFirst ? tipT : rootT;
        // The lower four corners are listed first, then the upper four; each plate is split evenly
        // above and below y.
        b.hexa(new float[][] {
                {x0, y - t0 / 2, te0}, {x0, y - t0 / 2, le0}, {x1, y - t1 / 2, te1}, {x1, y - t1 / 2, le1},
                {x0, y + t0 / 2, te0}, {x0, y + t0 / 2, le0}, {x1, y + t1 / 2, te1}, {x1, y + t1 / 2, le1},
        }, r);
    }

    /**
     * A vertical plate at x, full thickness t at its base y0, narrowing to t/2 at its top y1.
     */
    private static void fin(MeshBuilder b, float x, float y0, float y1, float rootTE, float rootLE,
                            float tipTE, float tipLE, float t, MeshBuilder.Region r) {
        b.hexa(new float[][] {
                {x - t / 2, y0, rootTE}, {x - t / 2, y0, rootLE}, {x + t / 2, y0, rootTE}, {x + t / 2, y0, rootLE},
                {x - t / 4, y1, tipTE}, {x - t / 4, y1, tipLE}, {x + t / 4, y1, tipTE}, {x + t / 4, y1, tipLE},
        }, r);
    }
}
