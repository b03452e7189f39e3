package com.talvitia.advancedwar.comms.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.comms.CommsKind;
import com.talvitia.advancedwar.power.client.InfraTex;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Code-built meshes for comms units, built lazily and cached until {@link #clear()}.
 *
 * Region UVs index a 2×2 grid in comms.png.
 */
public final class CommsModels {
    public static final ResourceLocation TEXTURE = AdvancedWar.id("textures/entity/comms.png");

    /** Texture grid cell → UV region, inset slightly from the cell edges. */
    private static MeshBuilder.Region cell(int cx, int cy) {
        // The inset is 0.5/64 ≈ 0.0078 in UV on every side, so cell(1, 0) spans u 0.5078–0.9922
        // and v 0.0078–0.4922 and its edges stay clear of the neighbouring cell.
        float e = 0.5f / 64f;
        return new MeshBuilder.Region(cx / 2f + e, cy / 2f + e, (cx + 1) / 2f - e, (cy + 1) / 2f - e);
    }

    /** Display glass, used by {@link #screens()}. */
    public static final MeshBuilder.Region SCREEN = cell(0, 0);
    /** Camouflage cladding for the deployable parts. */
    public static final MeshBuilder.Region CAMO = cell(1, 0);
    /** Dish surfaces. */
    public static final MeshBuilder.Region DISH = cell(0, 1);
    /** Mast tubing. */
    public static final MeshBuilder.Region MAST = cell(1, 1);

    private static final Map<CommsKind, Mesh> MAIN = new EnumMap<>(CommsKind.class);
    private static final Map<CommsKind, Mesh> OWN = new EnumMap<>(CommsKind.class);
    private static Mesh screens;

    private CommsModels() {}

    /**
     * Every lazily built mesh must be nulled or removed here; a cached field that is left out
     * keeps its old mesh after clear().
     */
    public static void clear() {
        MAIN.clear();
        OWN.clear();
        screens = null;
        finderMain = null;
        finderOwn = null;
        finderArray = null;
        cbrMain = null;
        cbrOwn = null;
        cbrArray = null;
    }

    private static Mesh finderMain, finderOwn, finderArray;

    public static Mesh finderMain() {
        if (finderMain == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // main box and its lid
            b.aabb(-0.7f, 0.25f, -0.9f, 0.7f, 1.75f, 0.9f, InfraTex.OLIVE);
            b.aabb(-0.73f, 1.75f, -0.93f, 0.73f, 1.80f, 0.93f, InfraTex.OLIVE_DARK);
            // wheels and side grilles
            for (int s = -1; s <= 1; s += 2) {
                // The offset is set back to (0, 0) so later cylinders from this builder are not
                // shifted.
                b.offset(s * 0.62f, 0.30f).cylinder(0f, 0.25f, 0.24f, 12, InfraTex.CABLE, false).offset(0f, 0f);
                b.aabb(s * 0.7f - 0.02f, 0.9f, -0.4f, s * 0.7f + 0.02f, 1.4f, 0.2f, InfraTex.GRILLE);
            }
            beam(b, new Vector3f(0, 0.35f, 0.9f), new Vector3f(0, 0.35f, 1.8f), 0.08f, InfraTex.OLIVE_DARK); // drawbar
            b.aabb(-0.25f, 1.0f, 0.9f, 0.25f, 1.4f, 0.91f, InfraTex.SIGN);
            // mast socket
            b.aabb(-0.08f, 1.8f, -0.08f, 0.08f, 1.9f, 0.08f, InfraTex.GALV);
            finderMain = b.build();
        }
        return finderMain;
    }

    /** Mast pole between the box and the array. */
    public static Mesh finderOwn() {
        if (finderOwn == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // The pole runs from the top of the socket in finderMain (y 1.9) to the base of the
            // hub in finderArray (y 5.6). The three finder meshes line up only while these heights
            // agree.
            b.cylinder(1.9f, 5.6f, 0.07f, 10, MAST, false);
            finderOwn = b.build();
        }
        return finderOwn;
    }

    /** Hub with eight elements spread around it at the mast top. */
    public static Mesh finderArray() {
        if (finderArray == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.cylinder(5.6f, 5.75f, 0.12f, 12, InfraTex.GALV, false);
            for (int i = 0; i < 8; i++) {
                // Elements sit every 45° at radius 0.9: i = 0 gives (0, 0.9) and i = 2 gives (0.9,
                // 0).
                double a = 2 * Math.PI * i / 8;
                float x = (float) Math.sin(a) * 0.9f, z = (float) Math.cos(a) * 0.9f;
                beam(b, new Vector3f(0, 5.68f, 0), new Vector3f(x, 5.68f, z), 0.03f, InfraTex.GALV); // arm
                beam(b, new Vector3f(x, 5.2f, z), new Vector3f(x, 6.4f, z), 0.025f, InfraTex.CABLE); // vertical element
                b.aabb(x - 0.03f, 5.62f, z - 0.03f, x + 0.03f, 5.74f, z + 0.03f, InfraTex.PORCELAIN); // insulator
            }
            finderArray = b.build();
        }
        return finderArray;
    }

    private static Mesh cbrMain, cbrOwn, cbrArray;
    /** Tilt about local Z for the CBR meshes. */
    public static final float CBR_TURN_Z = -0.35f;

    public static Mesh cbrMain() {
        if (cbrMain == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // running gear on both sides
            for (int s = -1; s <= 1; s += 2) {
                b.aabb(s * 0.62f - 0.15f, 0f, -1.1f, s * 0.62f + 0.15f, 0.42f, 1.1f, InfraTex.CABLE);
                for (int i = 0; i < 5; i++) {
                    float z = -0.8f + i * 0.4f;
                    b.aabb(s * 0.78f - 0.01f, 0.13f, z - 0.07f, s * 0.78f + 0.01f, 0.27f, z + 0.07f, InfraTex.GALV);
                }
                b.aabb(s * 0.62f - 0.17f, 0.42f, -1.12f, s * 0.62f + 0.17f, 0.46f, 1.12f, InfraTex.OLIVE_DARK);
            }
            // hull and superstructure
            b.aabb(-0.6f, 0.30f, -1.05f, 0.6f, 1.0f, 1.0f, InfraTex.OLIVE);
            b.aabb(-0.56f, 1.0f, 0.42f, 0.56f, 1.48f, 1.0f, InfraTex.OLIVE);
            b.aabb(-0.46f, 1.16f, 1.0f, 0.46f, 1.38f, 1.012f, InfraTex.CABINET);
            b.aabb(-0.3f, 1.48f, 0.55f, 0.3f, 1.52f, 0.9f, InfraTex.GRILLE);
            b.aabb(-0.5f, 1.0f, -1.0f, -0.2f, 1.25f, -0.75f, InfraTex.CABINET);

            // turret ring and gun barrel
            b.offset(0f, -0.35f).cylinder(1.0f, 1.14f, 0.42f, 14, InfraTex.OLIVE_DARK, false).offset(0f, 0f);
            beam(b, new Vector3f(0f, 0.50f, 1.00f), new Vector3f(0f, 0.50f, 1.20f), 0.10f, InfraTex.OLIVE_DARK);
            cbrMain = b.build();
        }
        return cbrMain;
    }

    public static Mesh cbrOwn() {
        if (cbrOwn == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // camouflage panels on both hull sides
            for (int s = -1; s <= 1; s += 2) {
                // Each panel is 0.012 thick and centred on the hull side at x = ±0.6.
                b.aabb(s * 0.60f - 0.006f, 0.48f, -1.00f, s * 0.60f + 0.006f, 0.98f, 0.95f, CAMO);
            }
            // camouflage cover on the superstructure top
            b.aabb(-0.54f, 1.48f, 0.44f, 0.54f, 1.486f, 0.98f, CAMO);
            cbrOwn = b.build();
        }
        return cbrOwn;
    }

    public static Mesh cbrArray() {
        if (cbrArray == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // support post and cross-bar
            b.aabb(-0.14f, 1.14f, -0.14f, 0.14f, 1.5f, 0.14f, InfraTex.GALV);
            b.aabb(-0.55f, 1.48f, -0.1f, 0.55f, 1.6f, 0.1f, InfraTex.OLIVE_DARK);
            // brace behind the panel
            beam(b, new Vector3f(0f, 1.20f, -0.12f), new Vector3f(0f, 2.10f, -0.55f), 0.09f, InfraTex.GALV);

            // antenna panel, tilted back by 25°
            b.transform(new Matrix4f().translate(0f, 1.58f, 0.04f).rotateX((float) Math.toRadians(-25)));
            // backing plate
            b.aabb(-1.0f, 0.0f, -0.08f, 1.0f, 1.55f, 0.00f, InfraTex.OLIVE_DARK);
            // front face
            b.aabb(-0.94f, 0.06f, 0.00f, 0.94f, 1.49f, 0.04f, InfraTex.GRILLE);
            // frame
            b.aabb(-1.02f, 0.0f, -0.09f, -0.96f, 1.55f, 0.05f, InfraTex.GALV);
            b.aabb(0.96f, 0.0f, -0.09f, 1.02f, 1.55f, 0.05f, InfraTex.GALV);
            b.aabb(-1.02f, 1.52f, -0.09f, 1.02f, 1.58f, 0.05f, InfraTex.GALV);
            // The transform is cleared before build so nothing later in this builder is tilted.
            b.transform(null);
            cbrArray = b.build();
        }
        return cbrArray;
    }

    public static Mesh main(CommsKind k) {
        // A null kind throws NullPointerException. This switch statement has no default, so a kind
        // with no case gets an empty mesh, and that mesh is cached.
        return MAIN.computeIfAbsent(k, kk -> {
            MeshBuilder b = new MeshBuilder(1f);
            switch (kk) {
                case HQ -> hqMain(b);
                case RADIO -> radioMain(b);
                case TERMINAL -> terminalMain(b);
                case SATCOM -> satcomMain(b);
            }
            return b.build();
        });
    }

    /** Deployable parts: masts and dishes. */
    public static Mesh own(CommsKind k) {
        // The empty mesh built for TERMINAL is cached like the others, so it is not rebuilt on
        // later calls.
        return OWN.computeIfAbsent(k, kk -> {
            MeshBuilder b = new MeshBuilder(1f);
            switch (kk) {
                case HQ -> hqOwn(b);
                case RADIO -> radioOwn(b);
                case SATCOM -> satcomOwn(b);
                case TERMINAL -> { /* no deployable parts */ }
            }
            return b.build();
        });
    }

    /** Display glass only. */
    public static Mesh screens() {
        if (screens == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // The glass sits 0.004–0.006 in front of the monitor housing face at z -0.25 in
            // terminalMain, inside the housing's x range, so it does not share a plane with the
            // housing.
            b.aabb(-0.45f, 0.86f, -0.246f, -0.07f, 1.17f, -0.244f, SCREEN); // twin displays
            b.aabb(0.07f, 0.86f, -0.246f, 0.45f, 1.17f, -0.244f, SCREEN);
            screens = b.build();
        }
        return screens;
    }

    /** Lamp position in model space for each kind. */
    public static float[] lamp(CommsKind k) {
        // A new array is returned on each call, so a caller may change it without affecting other
        // callers. These switch expressions have no default, so a new CommsKind must be added here
        // and in itemScale before the code compiles.
        return switch (k) {
            case HQ -> new float[]{-0.9f, 2.0f, 1.12f };
            case RADIO -> new float[]{0.30f, 0.85f, 1.36f};
            case TERMINAL -> new float[]{0.42f, 0.83f, 0.30f};
            case SATCOM -> new float[]{0.74f, 1.30f, -0.75f};
        };
    }

    /** Mesh scale when rendered as an item. */
    public static float itemScale(CommsKind k) {
        return switch (k) {
            case HQ -> 0.32f;
            // RADIO's mast reaches y 11.7 and its guys spread to radius 4.2; 11.7 × 0.085 ≈ 0.99.
            case RADIO -> 0.085f;
            case TERMINAL -> 0.85f;
            case SATCOM -> 0.30f;
        };
    }

    // ---------- geometry ----------

    private static void hqMain(MeshBuilder b) {
        // skid rails
        b.aabb(-1.20f, 0.00f, -1.05f, -1.05f, 0.20f, 1.05f, InfraTex.OLIVE_DARK);
        b.aabb(1.05f, 0.00f, -1.05f, 1.20f, 0.20f, 1.05f, InfraTex.OLIVE_DARK);
        // roof
        b.aabb(-1.3f, 2.40f, -1.15f, 1.3f, 2.48f, 1.15f, InfraTex.OLIVE_DARK);
        // door with steps
        b.aabb(0.30f, 0.25f, 1.1f, 0.90f, 2.1f, 1.12f, InfraTex.OLIVE_DARK);
        b.aabb(0.30f, 0.0f, 1.12f, 0.90f, 0.22f, 1.45f, InfraTex.GALV);
        b.aabb(0.28f, 0.0f, 1.4f, 0.92f, 0.12f, 1.6f, InfraTex.GALV);
        // side wall fittings
        b.aabb(1.25f, 1.30f, -0.6f, 1.27f, 1.80f, 0.10f, InfraTex.CABLE);
        b.aabb(-1.27f, 1.30f, -0.6f, -1.25f, 1.80f, 0.10f, InfraTex.CABLE);
        // vent grille
        b.aabb(-0.6f, 0.90f, -1.3f, 0.6f, 1.7f, -1.1f, InfraTex.GRILLE);
        // sign panel
        b.aabb(-0.5f, 1.4f, 1.12f, -0.1f, 1.7f, 1.13f, InfraTex.SIGN);

        // roof mast
        b.offset(-0.7f, -0.5f).cylinder(2.48f, 4.6f, 0.07f, 10, InfraTex.GALV, false)
                                     .cylinder(4.6f, 6.2f, 0.05f, 8, InfraTex.GALV, false).offset(0f, 0f);
        beam(b, new Vector3f(-0.7f, 6.20f, -0.5f), new Vector3f(-0.7f, 6.60f, -0.5f), 0.02f, InfraTex.CABLE); // mast tip
        // whip antennas off the roof
        beam(b, new Vector3f(1.0f, 2.48f, -0.9f), new Vector3f(1.1f, 5.20f, -0.95f), 0.02f, InfraTex.CABLE);
        beam(b, new Vector3f(1.0f, 2.48f, 0.9f), new Vector3f(1.1f, 5.00f, 0.95f), 0.02f, InfraTex.CABLE);
        // cross-bar near the mast top with two vertical elements
        beam(b, new Vector3f(-1.3f, 5.90f, -0.5f), new Vector3f(-0.1f, 5.90f, -0.5f), 0.03f, InfraTex.GALV);
        beam(b, new Vector3f(-1.3f, 5.90f, -0.5f), new Vector3f(-1.3f, 6.40f, -0.5f), 0.02f, InfraTex.CABLE);
        beam(b, new Vector3f(-0.1f, 5.90f, -0.5f), new Vector3f(-0.1f, 6.40f, -0.5f), 0.02f, InfraTex.CABLE);
    }

    /** Camouflage cover and a small roof dish, lathed in a local frame and rotated into place. */
    private static void hqOwn(MeshBuilder b) {
        b.aabb(-1.25f, 0.20f, -1.1f, 1.25f, 2.40f, 1.10f, CAMO);
        // dish on the roof, tilted 35° about X
        b.transform(new Matrix4f().translate(0.6f, 2.48f, -0.4f).rotateX((float) Math.toRadians(35)));
        b.latheLocal(new Profile().at(0.00f, 0.00f).at(0.00f, 0.05f).at(0.08f, 0.05f).at(0.08f, 0.00f), 8, DISH); // hub
        b.latheLocal(new Profile().at(0.08f, 0.00f).at(0.08f, 0.10f).at(0.24f, 0.42f).at(0.24f, 0.00f), 18, DISH); // bowl
        b.transform(null);
    }

    private static void radioMain(MeshBuilder b) {
        // radio cabinet
        b.aabb(-0.5f, 0.0f, 0.5f, 0.5f, 1.0f, 1.35f, InfraTex.OLIVE);
        b.aabb(-0.53f, 1.0f, 0.47f, 0.53f, 1.05f, 1.38f, InfraTex.OLIVE_DARK); // lid
        b.aabb(0.5f, 0.30f, 0.70f, 0.515f, 0.80f, 1.15f, InfraTex.GRILLE);  // side grille
        b.aabb(-0.2f, 0.40f, 1.35f, 0.1f, 0.70f, 1.36f, InfraTex.SIGN);     // sign panel
        b.aabb(-0.35f, 0.0f, -0.35f, 0.35f, 0.12f, 0.35f, InfraTex.CONCRETE_DARK); // mast base slab
        // antenna at the mast top
        beam(b, new Vector3f(0.0f, 11.6f, -0.9f), new Vector3f(0.0f, 11.6f, 0.9f), 0.04f, InfraTex.GALV); // boom
        // The bound is 0.81, not 0.8, so float drift on the fifth step does not drop the element
        // near z 0.8. The loop places elements at -0.8, -0.4, 0, 0.4 and 0.8.
        for (float z = -0.8f; z <= 0.81f; z += 0.4f) {
            beam(b, new Vector3f(-0.35f, 11.6f, z), new Vector3f(0.35f, 11.6f, z), 0.02f, InfraTex.GALV);    // element
        }
        // guy wires to 3 anchors at 30°/150°/270°
        for (int i = 0; i < 3; i++) {
            // For i = 0 the anchor is (4.2·sin 30°, 4.2·cos 30°) ≈ (2.1, 3.64).
            double a = Math.toRadians(30 + i * 120);
            Vector3f anchor = new Vector3f((float) Math.sin(a) * 4.2f, 0.05f, (float) Math.cos(a) * 4.2f);
            beam(b, new Vector3f(0.0f, 8.0f, 0.0f), anchor, 0.018f, InfraTex.CABLE);
            // The copy matters because JOML's mul and add change the vector in place. Without it
            // the pad below would move. The 0.75 scale also applies to y, so the lower guy ends at
            // radius 3.15 and y ≈ 0.0875.
            beam(b, new Vector3f(0.0f, 4.0f, 0.0f), new Vector3f(anchor).mul(0.75f).add(0f, 0.05f, 0f), 0.018f, InfraTex.CABLE);
            b.aabb(anchor.x - 0.12f, 0.0f, anchor.z - 0.12f, anchor.x + 0.12f, 0.15f, anchor.z + 0.12f, InfraTex.CONCRETE);
        }
        // feed line from the cabinet up the mast
        beam(b, new Vector3f(0.12f, 0.9f, 0.5f), new Vector3f(0.1f, 10.4f, 0.05f), 0.025f, InfraTex.CABLE);
    }

    /** Three-stage mast with two dishes near the top. */
    private static void radioOwn(MeshBuilder b) {
        // The first stage starts at y 0.12, the top of the base slab in radioMain. The top stage
        // ends at 11.7, just above the antenna boom at 11.6.
        b.cylinder(0.12f, 4.2f, 0.090f, 10, MAST, false);
        b.cylinder(4.2f, 8.2f, 0.075f, 10, MAST, false);
        b.cylinder(8.2f, 11.7f, 0.060f, 10, MAST, false);
        // two dishes, one each side at different heights, lathed flat then rotated to face ±X
        for (int s = -1; s <= 1; s += 2) {
            // JOML applies the last translate first, in the rotated frame. The 0.08 step along
            // local Y therefore pushes each hub outward, clear of the 0.060 top-stage radius.
            // rotateZ(+90°) for s = -1 turns local +Y toward -X, and -90° for s = +1 turns it
            // toward +X.
            b.transform(new Matrix4f().translate(0f, s < 0 ? 10.4f : 10.9f, 0f)
                    .rotateZ((float) Math.toRadians(-90 * s)).translate(0f, 0.08f, 0f));
            b.latheLocal(new Profile().at(0.00f, 0.00f).at(0.00f, 0.06f).at(0.10f, 0.06f).at(0.10f, 0.00f), 8, DISH); // hub
            b.latheLocal(new Profile().at(0.10f, 0.00f).at(0.10f, 0.12f).at(0.32f, 0.50f).at(0.32f, 0.00f), 20, DISH);
            // The transform is cleared on each pass so the next dish is not placed relative to
            // this one.
            b.transform(null);
        }
    }

    private static void satcomMain(MeshBuilder b) {
        // trailer bed and wheels
        b.aabb(-0.78f, 0.42f, -1.30f, 0.78f, 0.50f, 1.30f, InfraTex.OLIVE_DARK);
        for (int s = -1; s <= 1; s += 2) {
            // rotateZ(90°) lays the cylinder axis along X, so the Y span -0.13..0.13 becomes a
            // wheel 0.26 wide, with radius 0.36, centred at x = ±0.86.
            b.transform(new Matrix4f().translate(s * 0.86f, 0.36f, -0.35f).rotateZ((float) Math.toRadians(90)));
            b.cylinder(-0.13f, 0.13f, 0.36f, 14, InfraTex.CABLE, false);
            b.transform(null);
        }
        // drawbar
        beam(b, new Vector3f(0.0f, 0.46f, 1.30f), new Vector3f(0.0f, 0.33f, 2.00f), 0.09f, InfraTex.OLIVE_DARK);

        // support legs with pads at the four corners
        for (int s = -1; s <= 1; s += 2) {
            for (int f = -1; f <= 1; f += 2) {
                beam(b, new Vector3f(s * 0.70f, 0.46f, f * 1.20f), new Vector3f(s * 0.70f, 0.02f, f * 1.20f), 0.07f, InfraTex.GALV);
                b.aabb(s * 0.70f - 0.10f, 0.0f, f * 1.20f - 0.10f, s * 0.70f + 0.10f, 0.03f, f * 1.20f + 0.10f, InfraTex.GALV);
            }
        }
        // pedestal and post
        b.offset(0f, 0.75f).cylinder(0.50f, 0.62f, 0.45f, 16, InfraTex.GALV, false)
                         .cylinder(0.62f, 1.40f, 0.15f, 10, InfraTex.GALV, false).offset(0f, 0f);
        b.aabb(0.75f, 0.62f, -1.00f, 0.765f, 1.42f, -0.45f, InfraTex.OLIVE_DARK);
        b.aabb(-0.20f, 0.90f, -1.27f, 0.20f, 1.25f, -1.255f, InfraTex.GRILLE);
        // roof plate
        b.aabb(-0.50f, 1.55f, -1.00f, 0.50f, 1.60f, -0.30f, InfraTex.OLIVE_DARK);
        // feed cable
        beam(b, new Vector3f(0.30f, 1.20f, -0.05f), new Vector3f(0.12f, 1.20f, 0.65f), 0.03f, InfraTex.CABLE);
    }

    /** Camouflaged cabin and a large dish tilted 40° about X. */
    private static void satcomOwn(MeshBuilder b) {
        b.aabb(-0.74f, 0.50f, -1.25f, 0.74f, 1.55f, -0.05f, CAMO);
        // rotateX(40°) tilts the dish axis from +Y to about (0, 0.77, 0.64), leaning toward +Z and
        // away from the cabin that ends at z -0.05.
        b.transform(new Matrix4f().translate(0f, 1.50f, 0.75f).rotateX((float) Math.toRadians(40)));
        b.latheLocal(new Profile().at(0.00f, 0.00f).at(0.00f, 0.09f).at(0.12f, 0.09f).at(0.12f, 0.00f), 8, DISH); // hub
        b.latheLocal(new Profile().at(0.12f, 0.00f).at(0.12f, 0.16f).at(0.42f, 1.20f).at(0.42f, 0.00f), 28, DISH); // bowl
        b.latheLocal(new Profile().at(0.42f, 0.00f).at(0.42f, 0.03f).at(1.30f, 0.03f).at(1.30f, 0.09f).at(1.42f, 0.09f).at(1.42f, 0.00f), 8, DISH); // rim
        b.transform(null);
    }

    /** Desk terminal with two monitors, keyboard and a small side unit. */
    private static void terminalMain(MeshBuilder b) {
        // desk body and top
        b.aabb(-0.5f, 0.0f, -0.35f, 0.5f, 0.78f, 0.38f, InfraTex.CABINET);
        b.aabb(-0.56f, 0.78f, -0.42f, 0.56f, 0.82f, 0.45f, InfraTex.OLIVE_DARK);

        // monitor housings behind the screens
        b.aabb(-0.48f, 0.82f, -0.32f, -0.04f, 1.2f, -0.25f, InfraTex.CABLE);
        b.aabb(0.04f, 0.82f, -0.32f, 0.48f, 1.2f, -0.25f, InfraTex.CABLE);
        // keyboard
        b.aabb(-0.28f, 0.82f, 0.05f, 0.22f, 0.845f, 0.24f, InfraTex.CABLE);

        // side unit
        b.aabb(0.30f, 0.82f, 0.05f, 0.46f, 0.90f, 0.22f, InfraTex.OLIVE);
        b.aabb(0.31f, 0.90f, 0.08f, 0.45f, 0.93f, 0.12f, InfraTex.CABLE);

        // front panel
        b.aabb(-0.45f, 0.10f, 0.38f, -0.05f, 0.70f, 0.39f, InfraTex.OLIVE_DARK);

    }

    // ---------- beam primitive ----------

    /** Square-section beam of width {@code t} from {@code a} to {@code c}, built as a hexahedron; degenerate beams are
     *  skipped. */
    static void beam(MeshBuilder b, Vector3f a, Vector3f c, float t, MeshBuilder.Region r) {
        Vector3f d = new Vector3f(c).sub(a);
        // A beam shorter than 1e-4 would give a zero direction, and normalize would then produce
        // NaN.
        if (d.lengthSquared() < 1e-8f) return;
        d.normalize();
        // A near-vertical direction crossed with +Y would be close to zero, so +X is used as the
        // reference once |d.y| exceeds 0.9.
        Vector3f up = Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // u and v are perpendicular to d and to each other, each of length t/2, so the
        // cross-section is t × t.
        Vector3f u = new Vector3f(d).cross(up).normalize().mul(t / 2);
        Vector3f v = new Vector3f(d).cross(u).normalize().mul(t / 2);
        float[][] k = new float[8][];
        for (int iy = 0; iy < 2; iy++) {
            for (int ix = 0; ix < 2; ix++) {
                for (int iz = 0; iz < 2; iz++) {
                    Vector3f p = new Vector3f(iy == 0 ? a : c)
                            .add(ix == 0 ? -u.x : u.x, ix == 0 ? -u.y : u.y, ix == 0 ? -u.z : u.z)
                            .add(iz == 0 ? -v.x : v.x, iz == 0 ? -v.y : v.y, iz == 0 ? -v.z : v.z);
                    // Corners 0–3 lie at the a end and 4–7 at the c end; within each end the index
                    // is ix·2 + iz. Changing this order changes which corners hexa joins.
                    k[iy * 4 + ix * 2 + iz] = new float[]{p.x, p.y, p.z};
                }
            }
        }
        b.hexa(k, r);
    }

}
