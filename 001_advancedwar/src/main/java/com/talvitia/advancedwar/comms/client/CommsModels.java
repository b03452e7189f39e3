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
 * Meshes for the comms sets.
 *
 *   - {@link #main(CommsKind)}: the static body of each kind; {@link #screens()} is a separate
 *     mesh laid over it.
 *   - {@link #own(CommsKind)}: the textured extra parts of each kind (camo shell, dishes, mast).
 *   - the finder ({@link #finderMain()} / {@link #finderOwn()} / {@link #finderArray()}):
 *     the finder station's body, mast and antenna array.
 *
 * All meshes are built lazily, cached, and dropped by {@link #clear()}.
 */
public final class CommsModels {
    private CommsModels() {}

    public static final ResourceLocation TEXTURE =
            AdvancedWar.id("textures/entity/comms.png");

    /** Quadrant regions of the texture sheet, inset slightly to avoid bleeding. */
    private static MeshBuilder.Region cell(int cx, int cy) {
        // The sheet is a 2×2 grid of quadrants, each pulled in by 1/128 on every side. For
        // example, cell(1, 0) spans u 0.5078–0.9922 and v 0.0078–0.4922.
        float e = 1f / 128f;
        return new MeshBuilder.Region(cx / 2f + e, cy / 2f + e, (cx + 1) / 2f - e, (cy + 1) / 2f - e);
    }

    public static final MeshBuilder.Region SCREEN = cell(0, 0); // screen faces
    public static final MeshBuilder.Region CAMO   = cell(1, 0); // camouflaged shells
    public static final MeshBuilder.Region DISH   = cell(0, 1); // dishes
    public static final MeshBuilder.Region MAST   = cell(1, 1); // mast sections

    private static final Map<CommsKind, Mesh> MAIN = new EnumMap<>(CommsKind.class);
    private static final Map<CommsKind, Mesh> OWN = new EnumMap<>(CommsKind.class);
    private static Mesh screens;
    private static Mesh finderMain, finderOwn, finderArray;

    /** Drops all cached meshes so they are rebuilt on next use. */
    public static void clear() {
        MAIN.clear();
        OWN.clear();
        // Setting these fields to null makes each getter rebuild its mesh on the next call, the
        // same as the cleared maps.
        screens = finderMain = finderOwn = finderArray = null;
    }

    // ===================================================================== finder

    private static final int SEG = 12;

    /** The finder station's body: an olive box with lid, side drums, visor rail and roof stub. */
    public static Mesh finderMain() {
        if (finderMain == null) {
            MeshBuilder b = new MeshBuilder(1.0f);
            // The body box and its lid.
            b.aabb(-0.7f, 0.25f, -0.9f, 0.7f, 1.75f, 0.9f, InfraTex.OLIVE);
            b.aabb(-0.73f, 1.75f, -0.93f, 0.73f, 1.80f, 0.93f, InfraTex.OLIVE_DARK); // lid
            // A drum and a grille on each side.
            for (int s = -1; s <= 1; s += 2) {
                // The offset stays on the builder, so it is reset to 0,0 right after the drum;
                // otherwise the following grille and later parts would shift too.
                b.offset(s * 0.62f, 0.30f).cylinder(0f, 0.25f, 0.24f, SEG, InfraTex.CABLE, false).offset(0f, 0f);
                b.aabb(s * 0.7f - 0.02f, 0.9f, -0.4f, s * 0.7f + 0.02f, 1.4f, 0.2f, InfraTex.GRILLE);
            }
            // Rail sticking out of the front face.
            beam(b, new Vector3f(0f, 0.35f, 0.9f), new Vector3f(0f, 0.35f, 1.8f), 0.08f, InfraTex.OLIVE_DARK);
            b.aabb(-0.25f, 1.0f, 0.9f, 0.25f, 1.4f, 0.91f, InfraTex.SIGN);
            // Roof stub the mast stands on.
            b.aabb(-0.08f, 1.8f, -0.08f, 0.08f, 1.9f, 0.08f, InfraTex.GALV);
            finderMain = b.build();
        }
        return finderMain;
    }

    /** The finder's mast, rising from the roof to y 5.6. */
    public static Mesh finderOwn() {
        if (finderOwn == null) {
            MeshBuilder b = new MeshBuilder(1.0f);
            // The mast starts at the roof stub's top (y 1.9) and stops at the base of the array
            // hub (y 5.6). Changing either end needs the matching change in finderMain or
            // finderArray.
            b.cylinder(1.9f, 5.6f, 0.07f, 10, MAST, false);
            finderOwn = b.build();
        }
        return finderOwn;
    }

    /**
     * The finder's antenna array on top of the mast: a hub with 8 radial arms, each ending in a
     * vertical element with an insulator.
     */
    public static Mesh finderArray() {
        if (finderArray == null) {
            MeshBuilder b = new MeshBuilder(1.0f);
            // Hub at the mast top.
            b.cylinder(5.6f, 5.75f, 0.12f, SEG, InfraTex.GALV, false);
            int elements = 8;
            for (int i = 0; i < elements; i++) {
                // Arms are spaced 45° apart, starting along +z. For i = 1, x and z are both about
                // 0.64.
                double a = Math.PI * 2 * i / elements;
                float x = (float) Math.sin(a) * 0.9f, z = (float) Math.cos(a) * 0.9f;
                // Radial arm out to 0.9 m...
                beam(b, new Vector3f(0f, 5.68f, 0f), new Vector3f(x, 5.68f, z), 0.03f, InfraTex.GALV);
                // ...its vertical element and insulator.
                beam(b, new Vector3f(x, 5.2f, z), new Vector3f(x, 6.4f, z), 0.025f, InfraTex.CABLE);
                b.aabb(x - 0.03f, 5.62f, z - 0.03f, x + 0.03f, 5.74f, z + 0.03f, InfraTex.PORCELAIN);
            }
            finderArray = b.build();
        }
        return finderArray;
    }

    // ===================================================================== core

    /** The static body of each kind. Screens are a separate mesh (see {@link #screens()}). */
    public static Mesh main(CommsKind k) {
        // Each kind is built once on first request and then reused until clear(). The same applies
        // to own().
        return MAIN.computeIfAbsent(k, kk -> {
            MeshBuilder b = new MeshBuilder(1.0f);
            switch (kk) {
                case HQ -> hqMain(b);
                case RADIO -> radioMain(b);
                case TERMINAL -> terminalMain(b);
                case SATCOM -> satcomMain(b);
            }
            return b.build();
        });
    }

    /** The textured extra parts of each kind; empty for the terminal. */
    public static Mesh own(CommsKind k) {
        return OWN.computeIfAbsent(k, kk -> {
            MeshBuilder b = new MeshBuilder(1.0f);
            switch (kk) {
                case HQ -> hqOwn(b);
                case RADIO -> radioOwn(b);
                case SATCOM -> satcomOwn(b);
                // The terminal still gets a built, cached mesh, which is simply empty.
                case TERMINAL -> { /* no extra parts */ }
            }
            return b.build();
        });
    }

    /** The two screen faces of the terminal. */
    public static Mesh screens() {
        // The faces sit at z -0.246…-0.244, just in front of the housings' -0.25 face, so they do
        // not share a plane with it. Their x and y ranges stay inside each housing.
        if (screens == null) {
            MeshBuilder b = new MeshBuilder(1.0f);
            // Just in front of the terminal's two monitor housings.
            b.aabb(-0.45f, 0.86f, -0.246f, -0.07f, 1.17f, -0.244f, SCREEN);
            b.aabb(0.07f, 0.86f, -0.246f, 0.45f, 1.17f, -0.244f, SCREEN);
            screens = b.build();
        }
        return screens;
    }

    /** Status lamp position in model space. */
    public static float[] lamp(CommsKind k) {
        // A new array is returned on every call, so callers can change it without affecting other
        // calls.
        return switch (k) {
            case HQ -> new float[]{-0.9f, 2.0f, 1.12f};
            case RADIO -> new float[]{0.3f, 0.85f, 1.36f};
            case TERMINAL -> new float[]{0.42f, 0.83f, 0.3f};
            case SATCOM -> new float[]{0.74f, 1.3f, -0.75f};
        };
    }

    /** Scale at which each kind is rendered as an item. */
    public static float itemScale(CommsKind k) {
        return switch (k) {
            case HQ -> 0.32f;
            case RADIO -> 0.085f;
            case TERMINAL -> 0.85f;
            case SATCOM -> 0.3f;
        };
    }

    // --------- HQ — shelter with a telescopic antenna -------------------------

    private static void hqMain(MeshBuilder b) {
        b.aabb(-1.2f, 0f, -1.05f, -1.05f, 0.2f, 1.05f, InfraTex.OLIVE_DARK); // skid
        b.aabb(1.05f, 0f, -1.05f, 1.2f, 0.2f, 1.05f, InfraTex.OLIVE_DARK);  // skid
        b.aabb(-1.3f, 2.4f, -1.15f, 1.3f, 2.48f, 1.15f, InfraTex.OLIVE_DARK); // roof deck
        // door panel + steps at the front
        b.aabb(0.3f, 0.25f, 1.1f, 0.9f, 2.1f, 1.12f, InfraTex.OLIVE_DARK);
        b.aabb(0.3f, 0.0f, 1.12f, 0.9f, 0.22f, 1.45f, InfraTex.GALV);
        b.aabb(0.28f, 0.0f, 1.4f, 0.92f, 0.12f, 1.6f, InfraTex.GALV);
        // side handles
        b.aabb(1.25f, 1.3f, -0.6f, 1.27f, 1.8f, 0.1f, InfraTex.CABLE);
        b.aabb(-1.27f, 1.3f, -0.6f, -1.25f, 1.8f, 0.1f, InfraTex.CABLE);
        b.aabb(-0.6f, 0.9f, -1.3f, 0.6f, 1.7f, -1.1f, InfraTex.GRILLE); // vent louvers
        b.aabb(-0.5f, 1.4f, 1.12f, -0.1f, 1.7f, 1.13f, InfraTex.SIGN);  // id tag

        // -- the telescopic antenna: two mast sections on the roof --
        b.offset(-0.7f, -0.5f).cylinder(2.48f, 4.6f, 0.07f, 10, InfraTex.GALV, false)
                .cylinder(4.6f, 6.2f, 0.05f, 8, InfraTex.GALV, false).offset(0f, 0f);
        // The whip starts at 6.2, where the upper mast section ends, and at the same (-0.7, -0.5)
        // offset as the mast.
        beam(b, new Vector3f(-0.7f, 6.2f, -0.5f), new Vector3f(-0.7f, 6.6f, -0.5f), 0.02f, InfraTex.CABLE); // whip
        // cables rising from the roof
        beam(b, new Vector3f(1.0f, 2.48f, -0.9f), new Vector3f(1.1f, 5.2f, -0.95f), 0.02f, InfraTex.CABLE);
        beam(b, new Vector3f(1.0f, 2.48f, 0.9f), new Vector3f(1.1f, 5.0f, 0.95f), 0.02f, InfraTex.CABLE);
        // top crossbar + two elements
        beam(b, new Vector3f(-1.3f, 5.9f, -0.5f), new Vector3f(-0.1f, 5.9f, -0.5f), 0.03f, InfraTex.GALV);
        beam(b, new Vector3f(-1.3f, 5.9f, -0.5f), new Vector3f(-1.3f, 6.4f, -0.5f), 0.02f, InfraTex.CABLE);
        beam(b, new Vector3f(-0.1f, 5.9f, -0.5f), new Vector3f(-0.1f, 6.4f, -0.5f), 0.02f, InfraTex.CABLE);
    }

    private static void hqOwn(MeshBuilder b) {
        // the camouflaged shelter body
        b.aabb(-1.25f, 0.2f, -1.1f, 1.25f, 2.4f, 1.1f, CAMO);
        // small tilted dish on the roof
        b.transform(new Matrix4f().translate(0.6f, 2.48f, -0.4f).rotateX((float) Math.toRadians(35)));
        b.latheLocal(new Profile().at(0, 0).at(0, 0.05f).at(0.08f, 0.05f).at(0.08f, 0), 8, DISH);
        b.latheLocal(new Profile().at(0.08f, 0).at(0.08f, 0.1f).at(0.24f, 0.42f).at(0.24f, 0), 18, DISH);
        b.transform(null);
    }

    // --------- Radio — hut with a guyed mast ----------------------------------

    private static void radioMain(MeshBuilder b) {
        // hut beside the mast base, door facing +z
        b.aabb(-0.5f, 0f, 0.5f, 0.5f, 1.0f, 1.35f, InfraTex.OLIVE);        // body
        b.aabb(-0.53f, 1.0f, 0.47f, 0.53f, 1.05f, 1.38f, InfraTex.OLIVE_DARK); // roof lip
        b.aabb(0.5f, 0.3f, 0.7f, 0.515f, 0.8f, 1.15f, InfraTex.GRILLE);    // side vent
        b.aabb(-0.2f, 0.4f, 1.35f, 0.1f, 0.7f, 1.36f, InfraTex.SIGN);      // door sign
        b.aabb(-0.35f, 0f, -0.35f, 0.35f, 0.12f, 0.35f, InfraTex.CONCRETE_DARK); // mast footing

        float base = 11.6f;                 // crossarm height (y)
        float reach = 4.2f;                 // guy anchor radius
        float zFront = 0.9f;                // crossarm end (+z)
        float zBack = -0.9f;                // crossarm end (-z)

        // crossarm at the mast top: a spine along z with short rungs along x
        beam(b, new Vector3f(0f, base, zBack), new Vector3f(0f, base, zFront), 0.04f, InfraTex.GALV); // spine
        // The bound is 0.81 rather than 0.8 so float drift in the repeated += 0.4 cannot drop the
        // last rung. This yields five rungs at z -0.8, -0.4, 0, 0.4 and 0.8.
        for (float z = -0.8f; z <= 0.81f; z += 0.4f)
            beam(b, new Vector3f(-0.35f, base, z), new Vector3f(0.35f, base, z), 0.02f, InfraTex.GALV);

        // guy wires in three directions 120° apart, each with a concrete anchor
        for (int i = 0; i < 3; i++) {
            // The angles are 30°, 150° and 270°, so one guy points straight along -x and none lies
            // on the hut's +z side.
            double ang = Math.toRadians(30 + i * 120);
            // For i = 0 the anchor is at x = 2.1, z ≈ 3.64. The lower guy scales the whole vector
            // by 0.75, y included, so it ends at y 0.0375 + 0.05 = 0.0875.
            Vector3f anchor = new Vector3f((float) Math.sin(ang) * reach, 0.05f, (float) Math.cos(ang) * reach);
            // upper guy: from 8 m down to the anchor
            beam(b, new Vector3f(0f, 8.0f, 0f), anchor, 0.018f, InfraTex.CABLE);
            // lower guy: from 4 m down to a point 75 % of the way out
            beam(b, new Vector3f(0f, 4.0f, 0f), new Vector3f(anchor).mul(0.75f).add(0f, 0.05f, 0f), 0.018f, InfraTex.CABLE);
            b.aabb(anchor.x - 0.12f, 0f, anchor.z - 0.12f, anchor.x + 0.12f, 0.15f, anchor.z + 0.12f, InfraTex.CONCRETE);
        }
        beam(b, new Vector3f(0.12f, 0.9f, 0.5f), new Vector3f(0.1f, 10.4f, 0.05f), 0.025f, InfraTex.CABLE);          // feed line
    }

    private static void radioOwn(MeshBuilder b) {
        // three stacked mast sections from the footing up past the crossarm, thinning upward
        int straightSeg = 10;
        // Each row is {bottom y, top y, radius}. Each section starts where the last ends, and the
        // top one reaches 11.7, just above the crossarm at 11.6.
        float[][] sections = {{0.12f, 4.2f, 0.09f}, {4.2f, 8.2f, 0.075f}, {8.2f, 11.7f, 0.06f}};
        for (float[] sec : sections)
            b.cylinder(sec[0], sec[1], sec[2], straightSeg, MAST, false);
        // two dishes near the top, facing -x and +x at different heights
        for (int s = -1; s <= 1; s += 2) {
            // The trailing translate runs after the rotation, so it moves the mount 0.08 out from
            // the mast axis along the dish's own axis, just past the 0.06 mast radius. s = -1 sits
            // at 10.4, s = +1 at 10.9.
            b.transform(new Matrix4f().translate(0f, s < 0 ? 10.4f : 10.9f, 0f)
                    .rotateZ((float) Math.toRadians(-90 * s)).translate(0f, 0.08f, 0f));
            b.latheLocal(new Profile().at(0, 0).at(0, 0.06f).at(0.1f, 0.06f).at(0.1f, 0), 8, DISH); // mount
            b.latheLocal(new Profile().at(0.1f, 0).at(0.1f, 0.12f).at(0.32f, 0.5f).at(0.32f, 0), 20, DISH);
            // The transform stays on the builder until cleared, so each side resets it before the
            // next side or any later part.
            b.transform(null);
        }
    }

    // --------- Satcom — trailer with a dish -----------------------------------

    private static void satcomMain(MeshBuilder b) {
        // trailer bed
        b.aabb(-0.78f, 0.42f, -1.30f, 0.78f, 0.50f, 1.30f, InfraTex.OLIVE_DARK);
        // a wheel on each side
        for (int s = -1; s <= 1; s += 2) {
            // Rotating 90° about z turns the cylinder's axis onto x, giving a wheel 0.26 wide. Its
            // radius of 0.36 at centre height 0.36 puts its bottom at y 0.
            b.transform(new Matrix4f().translate(s * 0.86f, 0.36f, -0.35f).rotateZ((float) Math.toRadians(90)));
            b.cylinder(-0.13f, 0.13f, 0.36f, 14, InfraTex.CABLE, false);
            b.transform(null);
        }
        beam(b, new Vector3f(0f, 0.46f, 1.30f), new Vector3f(0f, 0.33f, 2.0f), 0.09f, InfraTex.OLIVE_DARK); // drawbar
        // corner jack legs with foot pads
        for (int s = -1; s <= 1; s += 2)
            for (int f = -1; f <= 1; f += 2) {
                beam(b, new Vector3f(s * 0.7f, 0.46f, f * 1.2f), new Vector3f(s * 0.7f, 0.02f, f * 1.2f), 0.07f, InfraTex.GALV);
                b.aabb(s * 0.7f - 0.1f, 0f, f * 1.2f - 0.1f, s * 0.7f + 0.1f, 0.03f, f * 1.2f + 0.1f, InfraTex.GALV); // foot
            }
        // the dish mount: pedestal and column rising from the bed
        b.offset(0f, 0.75f).cylinder(0.5f, 0.62f, 0.45f, 16, InfraTex.GALV, false)  // pedestal
                .cylinder(0.62f, 1.4f, 0.15f, 10, InfraTex.GALV, false).offset(0f, 0f); // column
        b.aabb(0.75f, 0.62f, -1.0f, 0.765f, 1.42f, -0.45f, InfraTex.OLIVE_DARK);          // side panel
        b.aabb(-0.2f, 0.9f, -1.27f, 0.2f, 1.25f, -1.255f, InfraTex.GRILLE);               // vent
        b.aabb(-0.5f, 1.55f, -1.0f, 0.5f, 1.6f, -0.3f, InfraTex.OLIVE_DARK);              // roof panel
        // cable from the equipment box to the dish column
        beam(b, new Vector3f(0.3f, 1.2f, -0.05f), new Vector3f(0.12f, 1.2f, 0.65f), 0.03f, InfraTex.CABLE);
    }

    private static void satcomOwn(MeshBuilder b) {
        // camouflaged equipment box on the bed
        b.aabb(-0.74f, 0.5f, -1.25f, 0.74f, 1.55f, -0.05f, CAMO);
        // tilted dish on top of the column
        b.transform(new Matrix4f().translate(0f, 1.5f, 0.75f).rotateX((float) Math.toRadians(40)));
        b.latheLocal(new Profile().at(0, 0).at(0, 0.09f).at(0.12f, 0.09f).at(0.12f, 0), 8, DISH);  // base
        b.latheLocal(new Profile().at(0.12f, 0).at(0.12f, 0.16f).at(0.42f, 1.2f).at(0.42f, 0), 28, DISH); // feed boom
        b.latheLocal(new Profile().at(0.42f, 0).at(0.42f, 0.03f).at(1.3f, 0.03f).at(1.3f, 0.09f).at(1.42f, 0.09f).at(1.42f, 0), 8, DISH); // reflector + rim
        b.transform(null);
    }

    // --------- Terminal — field workstation -----------------------------------

    private static void terminalMain(MeshBuilder b) {
        b.aabb(-0.5f, 0.0f, -0.35f, 0.5f, 0.78f, 0.38f, InfraTex.CABINET);   // case body
        b.aabb(-0.56f, 0.78f, -0.42f, 0.56f, 0.82f, 0.45f, InfraTex.OLIVE_DARK); // top
        b.aabb(-0.48f, 0.82f, -0.32f, -0.04f, 1.2f, -0.25f, InfraTex.CABLE);     // monitor housings
        b.aabb(0.04f, 0.82f, -0.32f, 0.48f, 1.2f, -0.25f, InfraTex.CABLE);
        b.aabb(-0.28f, 0.82f, 0.05f, 0.22f, 0.845f, 0.24f, InfraTex.CABLE);      // keyboard
        b.aabb(0.3f, 0.82f, 0.05f, 0.46f, 0.9f, 0.22f, InfraTex.OLIVE);          // side box

        b.aabb(0.31f, 0.9f, 0.08f, 0.45f, 0.93f, 0.12f, InfraTex.CABLE);             // strip on the side box
        b.aabb(-0.45f, 0.1f, 0.38f, -0.05f, 0.7f, 0.39f, InfraTex.OLIVE_DARK); // front panel
    }

    // ===================================================================== helpers

    /**
     * A square-section beam from a to c with side t. The cross-section axes are derived from the
     * beam direction (using world up, or x for near-vertical beams), and the 8 corners are passed
     * to {@link MeshBuilder#hexa}. Degenerate beams are skipped.
     */
    static void beam(MeshBuilder b, Vector3f a, Vector3f c, float t, MeshBuilder.Region region) {
        Vector3f d = new Vector3f(c).sub(a);
        // A beam shorter than about 1e-4 (squared length under 1e-8) adds nothing, because
        // normalizing a near-zero direction would give NaN corners.
        if (d.lengthSquared() < 1e-8f) return;
        d.normalize();
        // The reference axis must not be parallel to the beam, or the cross product would collapse
        // to zero. Beams steeper than |d.y| > 0.9 use x instead of world up.
        Vector3f up = Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // u is perpendicular to both the beam and the reference axis, scaled to half the side, so
        // the section spans t from -u to +u.
        Vector3f u = new Vector3f(d).cross(up).normalize().mul(t / 2f);
        // v = d × u is perpendicular to both d and u. Together they form a t-by-t square section;
        // for example, t = 0.08 puts the corners 0.04 out along each axis.
        Vector3f v = new Vector3f(d).cross(u).normalize().mul(t / 2f);
        float[][] k = new float[8][];
        // The corner index is iy*4 + ix*2 + iz, so 0–3 sit at a and 4–7 at c. Reordering these
        // loops or the index changes which corner hexa sees where.
        for (int iy = 0; iy < 2; iy++) for (int ix = 0; ix < 2; ix++) for (int iz = 0; iz < 2; iz++) {
            Vector3f p = new Vector3f(iy == 0 ? a : c)
                    .add(ix == 0 ? -u.x : u.x, ix == 0 ? -u.y : u.y, ix == 0 ? -u.z : u.z)
                    .add(iz == 0 ? -v.x : v.x, iz == 0 ? -v.y : v.y, iz == 0 ? -v.z : v.z);
            k[iy * 4 + ix * 2 + iz] = new float[]{p.x, p.y, p.z};
        }
        b.hexa(k, region);
    }
}
