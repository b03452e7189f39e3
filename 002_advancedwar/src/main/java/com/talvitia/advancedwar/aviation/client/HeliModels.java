package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.aviation.HeliKind;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;

import org.joml.Matrix4f;

/**
 * The helicopter airframes, built once per {@link HeliKind} as cached
 * MeshBuilder output. Coordinates are block units with +Z forward.
 * <p>
 * Layout (block units):
 * <ul>
 * <li>KA-52: coaxial rotors (two decks 0.8 apart), stub wings with a
 *     Vikhr pack on each outer station</li>
 * <li>AH-64: single main rotor + tail rotor 8 blocks aft, stub wings
 *     with up to four missiles on each outer station</li>
 * </ul>
 */
public final class HeliModels {
    private HeliModels() {}

    // shared hardpoint positions (block units, body-local) used by the
    // render layer — must match the mesh geometry
    public static final float AXIS = 1.5f;       // deck y (mount y)
    public static final float HUB = 3.9f;        // rotor hub height above mount
    public static final float HUB2 = 4.7f;       // KA-52 upper hub
    public static final float WING_Y = 1.4f;
    public static final float INNER_X = 1.7f;    // ±: inner weapon stations (rockets)
    public static final float OUTER_X = 2.6f;    // ±: outer weapon stations (missiles)
    public static final float WING_Z = 0.4f;
    public static final float TAIL_ROTOR_X = 0.45f; // starboard offset
    public static final float TAIL_ROTOR_Y = 3.1f;
    public static final float TAIL_ROTOR_Z = -8f;

    /**
     * Each mesh stays null until first requested and is then reused. clear() nulls them all so the
     * next request rebuilds.
     */
    private static Mesh ka52, ah64, gear, rotor3, rotor4, tailRotor, pod, vikhrPack;

    public static void clear() { ka52 = ah64 = gear = rotor3 = rotor4 = tailRotor = pod = vikhrPack = null; }

    /**
     * Any kind other than AH64 gets the KA-52 airframe.
     */
    public static Mesh body(final HeliKind k) {
        if (k == HeliKind.AH64) { if (ah64 == null) ah64 = apache(); return ah64; }
        if (ka52 == null) ka52 = alligator();
        return ka52;
    }

    // ---- airframe -------------------------------------------------------------

    private static Mesh alligator() {
        final MeshBuilder b = new MeshBuilder(13.5f);
        final float h = AXIS;

        // fuselage
        b.transform(new Matrix4f().translate(0, h, 0).rotateX((float) Math.PI / 2));
        b.lathe(new Profile()
                .at(-2.6f, 0).at(-2.6f, 0.75f).to(1.5f, 1.05f).to(4.2f, 1.1f)
                .to(1.4f, 0.95f).ogive(1.6f, 0.15f, 7).close(),
                20, MeshBuilder.BODY, 0.85f, 1.2f, false);
        // tail boom
        b.lathe(new Profile().at(-7.6f, 0).at(-7.6f, 0.28f).to(5f, 0.62f),
                14, MeshBuilder.BODY, 0.9f, 1f, false);
        // Resets the transform so the following absolute-coordinate parts are not rotated. Every
        // transform in these builders is closed this way before the next free-standing part.
        b.transform(null);

        // chin turret ball
        ball(b, 0, h - 0.95f, 5f, 0.38f);

        // canopy
        b.hexa(new float[][]{
                {-0.85f,h+0.55f,2.0f},{-0.75f,h+0.45f,4.6f},
                {0.85f,h+0.55f,2.0f},{0.75f,h+0.45f,4.6f},
                {-0.6f,h+1.35f,2.4f},{-0.45f,h+1f,4f},
                {0.6f,h+1.35f,2.4f},{0.45f,h+1f,4f}}, MeshBuilder.GLASS);

        // engine nacelles, stub wings and tail fins, per side
        for (final float s : new float[]{-1, 1}) {
            // Nacelles sit ±0.95 out and 1.05 above the deck, turned onto Z like the fuselage.
            b.transform(new Matrix4f().translate(s * 0.95f, h + 1.05f, 0)
                    .rotateX((float) Math.PI / 2));
            b.lathe(new Profile().at(-1.8f, 0.3f).to(0.4f, 0.45f).to(2.6f, 0.45f)
                    .at(1.2f, 0.3f), 12, MeshBuilder.BODY, 1f, 1f, false);
            b.latheLocal(Profile.nozzle(-1.8f, 0.24f, 0.3f, 0.3f), 10, MeshBuilder.BLACK);
            b.transform(null);
            BomberModels.wing(b, s, 0.8f, 3.0f, -0.5f, 1.3f, -0.2f, 1.0f,
                    1.4f, 0.22f, 0.14f, MeshBuilder.FIN);
            BomberModels.wing(b, s, 0.3f, 1.8f, -7.4f, -6.4f, -7.4f, -6.7f,
                    h + 0.25f, 0.12f, 0.08f, MeshBuilder.FIN);
            BomberModels.fin(b, s * 1.85f, h - 0.4f, h + 1.2f, -7.6f, -6.5f, -7.7f, -6.9f,
                    0.08f, MeshBuilder.FIN);
        }
        BomberModels.fin(b, 0, h + 0.5f, h + 2f, -7.6f, -6f, -7.8f, -7f, 0.12f, MeshBuilder.FIN);

        // rotor mast up to the upper hub
        b.transform(new Matrix4f().translate(0, h + 1.2f, 0));
        // The mast starts at h + 1.2 = 2.7 and is 4.7 − 1.5 − 1.2 + 0.2 = 2.2 long. It ends at
        // 4.9, 0.2 above HUB2, where the renderer places the upper rotor.
        b.cylinder(0, HUB2 - h - 1.2f + 0.2f, 0.16f, 10, MeshBuilder.METAL, false);
        b.transform(null);

        // gearbox fairing on top of the fuselage
        b.hexa(new float[][]{
                {-0.55f,h+1.0f,-1.4f},{-0.55f,h+1.0f,1.5f},
                {0.55f,h+1.0f,-1.4f},{0.55f,h+1.0f,1.5f},
                {-0.3f,h+1.7f,-0.9f},{-0.3f,h+1.7f,0.9f},
                {0.3f,h+1.7f,-0.9f},{0.3f,h+1.7f,0.9f}}, MeshBuilder.BODY);

        // side gun
        b.aabb(-1.35f, h - 0.55f, 0.5f, -1.0f, h - 0.25f, 2.6f, MeshBuilder.METAL);
        return b.build();
    }

    private static Mesh apache() {
        final MeshBuilder b = new MeshBuilder(15.5f);
        final float h = AXIS;

        // fuselage and tail boom
        b.transform(new Matrix4f().translate(0, h, 0).rotateX((float) Math.PI / 2));
        b.lathe(new Profile()
                .at(-2f, 0).at(-2f, 0.7f).to(2f, 0.95f).to(4f, 0.85f)
                .to(1.6f, 0.6f).ogive(0.9f, 0.25f, 6).close(),
                18, MeshBuilder.BODY, 0.75f, 1.2f, false);
        b.lathe(new Profile().at(-8.8f, 0).at(-8.8f, 0.25f).to(6.8f, 0.55f),
                14, MeshBuilder.BODY, 0.9f, 1f, false);
        b.transform(null);

        // chin sensor ball
        ball(b, 0, h - 0.2f, 6.6f, 0.42f);

        // tandem cockpit: front canopy, then the raised rear canopy
        b.hexa(new float[][]{
                {-0.55f,h+0.45f,3.4f},{-0.45f,h+0.3f,5.6f},
                {0.55f,h+0.45f,3.4f},{0.45f,h+0.3f,5.6f},
                {-0.4f,h+1.05f,3.7f},{-0.3f,h+0.75f,5.2f},
                {0.4f,h+1.05f,3.7f},{0.3f,h+0.75f,5.2f}}, MeshBuilder.GLASS);
        b.hexa(new float[][]{
                {-0.55f,h+0.75f,1.6f},{-0.5f,h+0.65f,3.5f},
                {0.55f,h+0.75f,1.6f},{0.5f,h+0.65f,3.5f},
                {-0.4f,h+1.45f,1.9f},{-0.35f,h+1.15f,3.2f},
                {0.4f,h+1.45f,1.9f},{0.35f,h+1.15f,3.2f}}, MeshBuilder.GLASS);

        // engine nacelles, stub wings and tail stabilisers, per side
        for (final float s : new float[]{-1, 1}) {
            // Nacelles sit ±1.05 out and 0.75 above the deck, turned onto Z like the fuselage.
            b.transform(new Matrix4f().translate(s * 1.05f, h + 0.75f, 0)
                    .rotateX((float) Math.PI / 2));
            b.lathe(new Profile().at(-1.6f, 0.3f).to(0.6f, 0.42f).to(2.4f, 0.42f)
                    .at(1.4f, 0.3f), 12, MeshBuilder.BODY, 1f, 1f, false);
            b.latheLocal(Profile.nozzle(-1.6f, 0.24f, 0.32f, 0.3f), 10, MeshBuilder.BLACK);
            b.transform(null);
            BomberModels.wing(b, s, 0.7f, 2.9f, -0.4f, 1.2f, -0.2f, 1.0f,
                    1.4f, 0.2f, 0.12f, MeshBuilder.FIN);
            BomberModels.wing(b, s, 0.2f, 1.7f, -8.7f, -7.6f, -8.6f, -7.9f,
                    h - 0.1f, 0.1f, 0.06f, MeshBuilder.FIN);
        }
        // vertical tail fin
        BomberModels.fin(b, 0, h + 0.3f, h + 2.4f, -8.9f, -7.4f, -9.2f, -8.4f,
                0.14f, MeshBuilder.FIN);

        // rotor mast up to the hub
        b.transform(new Matrix4f().translate(0, h + 1.0f, 0));
        // The mast starts at h + 1.0 = 2.5 and is 3.9 − 1.5 − 1.0 + 0.15 = 1.55 long. It ends at
        // 4.05, 0.15 above HUB, where the renderer places the main rotor.
        b.cylinder(0, HUB - h - 1.0f + 0.15f, 0.17f, 10, MeshBuilder.METAL, false);
        b.transform(null);

        // chin gun barrel and mount
        b.aabb(-0.1f, h - 1.0f, 3.4f, 0.1f, h - 0.8f, 5.4f, MeshBuilder.METAL);
        b.aabb(-0.25f, h - 0.95f, 3.0f, 0.25f, h - 0.6f, 3.6f, MeshBuilder.METAL);
        return b.build();
    }

    private static void ball(final MeshBuilder b, final float x, final float y, final float z,
                             final float r) {
        // a small sphere (half-circle lathe) for the chin ball
        final Profile p = new Profile();
        // Nine points from angle 0 to π trace a half circle on the positive side. i = 0 gives (−r,
        // 0), i = 4 gives (0, r) and i = 8 gives (r, 0).
        for (int i = 0; i <= 8; i++) {
            final double a = Math.PI * i / 8;
            p.at((float) -(r * Math.cos(a)), (float) (r * Math.sin(a)));
        }
        b.transform(new Matrix4f().translate(x, y, z));
        b.lathe(p, 12, MeshBuilder.GLASS, 1f, 1f, false);
        b.transform(null);
    }

    // ---- drivetrain -----------------------------------------------------------

    /** A multi-blade rotor in the local XZ plane, turning about +Y, hub
     *  at the origin. */
    public static Mesh rotor(final int blades) {
        // Only 3- and 4-blade rotors are kept; the draw path asks for no other count.
        if (blades == 3 && rotor3 != null) return rotor3;
        if (blades == 4 && rotor4 != null) return rotor4;
        final MeshBuilder b = new MeshBuilder(1f);
        final float r = 7.25f;       // rotor radius (14.5 blocks diameter)
        for (int i = 0; i < blades; i++) {
            // Blades are spaced 2π / blades apart: 120° for three, 90° for four.
            b.transform(new Matrix4f().rotateY((float) (Math.PI * 2 * i / blades)));
            // Each blade runs from 0.2 out to r. It narrows from 0.44 to 0.36 wide and from 0.08
            // to 0.06 thick.
            b.hexa(new float[][]{
                    {0.2f,-0.04f,-0.22f},{0.2f,-0.04f,0.22f},
                    {r,-0.03f,-0.18f},{r,-0.03f,0.18f},
                    {0.2f,0.04f,-0.22f},{0.2f,0.04f,0.22f},
                    {r,0.03f,-0.18f},{r,0.03f,0.18f}}, MeshBuilder.BLACK);
            b.transform(null);
        }
        b.cylinder(-0.15f, 0.15f, 0.3f, 10, MeshBuilder.METAL, false);   // hub
        final Mesh m = b.build();
        if (blades == 3) rotor3 = m; else rotor4 = m;
        return m;
    }

    public static Mesh tailRotor() {
        if (tailRotor == null) {
            final MeshBuilder b = new MeshBuilder(1f);
            for (int i = 0; i < 4; i++) {        // 4 narrow blades, spinning about +X
                // Quarter turns about X (0°, 90°, 180°, 270°) spread the four blades. Each reaches
                // from 0.1 to 1.4 along its local Y.
                b.transform(new Matrix4f().rotateX((float) (Math.PI / 2 * i)));
                b.hexa(new float[][]{
                        {-0.03f,0.1f,-0.1f},{-0.03f,0.1f,0.1f},
                        {0.03f,0.1f,-0.1f},{0.03f,0.1f,0.1f},
                        {-0.02f,1.4f,-0.08f},{-0.02f,1.4f,0.08f},
                        {0.02f,1.4f,-0.08f},{0.02f,1.4f,0.08f}}, MeshBuilder.BLACK);
                b.transform(null);
            }
            tailRotor = b.build();
        }
        return tailRotor;
    }

    // ---- pylons + gear --------------------------------------------------------

    /** A rocket pod, local at its wing station. */
    public static Mesh pod() {
        if (pod == null) {
            final MeshBuilder b = new MeshBuilder(2.1f);
            // Turned onto Z like the fuselage, so the pod lies fore and aft at its station.
            b.transform(new Matrix4f().rotateX((float) Math.PI / 2));
            b.lathe(new Profile()
                    .at(-1.1f, 0).at(-1.1f, 0.25f).to(0.15f, 0.27f).to(1.7f, 0.27f)
                    .ogive(0.35f, 0.12f, 5), 12, MeshBuilder.METAL, 1f, 1f, false);
            b.transform(null);
            pod = b.build();
        }
        return pod;
    }

    /** A Vikhr pack: six tubes in two rows of three, local at its station. */
    public static Mesh vikhrPack() {
        if (vikhrPack == null) {
            final MeshBuilder b = new MeshBuilder(3f);
            for (int row = 0; row < 2; row++) for (int col = 0; col < 3; col++) {
                // Tubes are 0.15 apart in X and Y and 0.15 across (radius 0.075), so neighbours
                // touch. Each tube spans 3 blocks along Z, centred on the station.
                b.transform(new Matrix4f().translate((col - 1) * 0.15f, -row * 0.15f, 0)
                        .rotateX((float) Math.PI / 2));
                b.cylinder(-1.5f, 1.5f, 0.075f, 8, MeshBuilder.METAL, false);
                b.transform(null);
            }
            vikhrPack = b.build();
        }
        return vikhrPack;
    }

    /** Wheeled landing gear — drawn only when requested by the renderer. */
    public static Mesh gear() {
        // One gear mesh serves both kinds, in body-local units under the renderer's k.scale.
        if (gear == null) {
            final MeshBuilder b = new MeshBuilder(1f);
            for (final float s : new float[]{-1, 1}) {           // main gear legs
                // Main legs are 0.1 wide at x = ±1.2 and reach from the wheel centre at 0.3 up to
                // 1.0.
                b.aabb(s * 1.2f - 0.05f, 0.3f, 2.4f, s * 1.2f + 0.05f, 1.0f, 2.5f,
                        MeshBuilder.METAL);
                // The second argument is the wheel's centre height. At 0.3, equal to the radius,
                // the tyre rests on y = 0; the tail wheel below does the same at 0.2.
                wheel(b, s * 1.2f, 0.3f, 2.45f, 0.3f, 0.2f);
            }
            b.aabb(-0.04f, 0.2f, -7f, 0.04f, 1.3f, -6.9f, MeshBuilder.METAL); // tail wheel strut
            wheel(b, 0, 0.2f, -6.95f, 0.2f, 0.12f);
            gear = b.build();
        }
        return gear;
    }

    private static void wheel(final MeshBuilder b, final float x, final float r,
                              final float z, final float rr, final float w) {
        // rotateZ by π/2 turns local Y onto −X, so the cylinder's width w lies along the axle.
        b.transform(new Matrix4f().translate(x, r, z).rotateZ((float) Math.PI / 2));
        b.cylinder(-w / 2, w / 2, rr, 10, MeshBuilder.BLACK, false);
        b.transform(null);
    }
}
