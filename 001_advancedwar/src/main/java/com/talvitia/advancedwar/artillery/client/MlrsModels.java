/*
 * Builds and caches procedural meshes for four MLRS vehicle kinds. The mesh types are a chassis
 * base, a march base without jacks, a turntable, a launcher pack and a rocket nose, and each is
 * built once with a MeshBuilder. Results go into one static map whose key is a mesh prefix plus
 * the kind id, plus "_alt" for the alternate HIMARS load. Shared helpers set a builder transform,
 * emit geometry and then reset the transform to null. marchBase sets the static marching flag so
 * that jack() emits nothing while a base builder runs.
 */
package com.talvitia.advancedwar.artillery.client;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Procedural meshes for the four MLRS vehicles. */
public final class MlrsModels {

    private MlrsModels() {
    }

    /**
     * Keys are "base_", "march_", "turn_", "pack_" or "nose_" plus the kind id, so each mesh type
     * of a kind has its own entry. pack and nose append "_alt" whenever atacms is true, even for
     * kinds whose geometry ignores the flag, so such kinds may hold two identical entries.
     */
    private static final Map<String, Mesh> CACHE = new HashMap<>();

    /**
     * Drops every cached mesh, so the next call of each getter rebuilds it from scratch.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Built with marching false, so every jack() call inside the kind's base builder adds its leg
     * and pad.
     */
    public static Mesh base(MlrsKind k) {
        return CACHE.computeIfAbsent("base_" + k.id, x -> switch (k) {
            case GRAD -> gradBase();
            case TORNADO -> tornadoBase();
            case HIMARS -> himarsBase();
            case TOS -> tosBase();
        });
    }

    /** Base mesh built without the deployed jacks. */
    public static Mesh marchBase(MlrsKind k) {
        // Uses get/put instead of computeIfAbsent because the flag has to be raised around the
        // build. The finally block lowers it even if a builder throws, so later base() builds keep
        // their jacks. A failed build leaves nothing cached.
        Mesh m = CACHE.get("march_" + k.id);
        if (m == null) {
            marching = true;
            try {
                m = switch (k) {
                    case GRAD -> gradBase();
                    case TORNADO -> tornadoBase();
                    case HIMARS -> himarsBase();
                    case TOS -> tosBase();
                };
            } finally {
                marching = false;
            }
            CACHE.put("march_" + k.id, m);
        }
        return m;
    }

    /**
     * Read only by jack(); it is true only while marchBase is running a base builder.
     */
    private static boolean marching;

    /**
     * Arguments are plate radius, cheek outer x, cheek z span, pivot height, paint and dark
     * region. HIMARS and TOS place the cheek span wholly behind the plate centre, for example z
     * -1.75 to -0.95 for HIMARS.
     */
    public static Mesh turntable(MlrsKind k) {
        return CACHE.computeIfAbsent("turn_" + k.id, x -> switch (k) {
            case GRAD -> turntable(0.85f, 0.95f, -0.35f, 0.35f, 1.38f, VehicleTex.RU_GREEN, VehicleTex.RU_DARK);
            case TORNADO -> turntable(1.0f, 1.05f, -0.5f, 0.5f, 0.95f, VehicleTex.RU_GREEN, VehicleTex.RU_DARK);
            case HIMARS ->
                    turntable(0.95f, 1.12f, -1.75f, -0.95f, 0.72f, VehicleTex.NATO, VehicleTex.NATO_DARK);
            case TOS -> turntable(1.05f, 1.3f, -2.05f, -1.35f, 0.85f, VehicleTex.RU_GREEN, VehicleTex.RU_DARK);
        });
    }

    /**
     * The HIMARS pod is the only pack whose geometry depends on atacms; the other kinds ignore it
     * apart from the cache key.
     */
    public static Mesh pack(MlrsKind k, boolean atacms) {
        return CACHE.computeIfAbsent("pack_" + k.id + (atacms ? "_alt" : ""), x -> switch (k) {
            case GRAD -> gradPack();
            case TORNADO -> tornadoPack();
            case HIMARS -> himarsPod(atacms);
            case TOS -> tosPack();
        });
    }

    /**
     * Only the HIMARS radius depends on atacms. Length is a straight section of 0.6r plus a cap of
     * 0.8r for the blunt TOS nose or 2.6r for the ogive. For GRAD, r = 0.058 gives 0.0348 + 0.1508
     * = 0.1856, so the profile starts at z = 0.03 - 0.1856 = -0.1556. A quarter turn about X maps
     * local +Y onto +Z.
     */
    public static Mesh nose(MlrsKind k, boolean atacms) {
        return CACHE.computeIfAbsent("nose_" + k.id + (atacms ? "_alt" : ""), x -> {
            float r = switch (k) {
                case GRAD -> 0.058f;
                case TORNADO -> 0.15f;
                case HIMARS -> atacms ? 0.30f : 0.11f;
                case TOS -> 0.105f;
            };
            boolean blunt = k == MlrsKind.TOS;
            float len = r * 0.6f + (blunt ? r * 0.8f : r * 2.6f);
            MeshBuilder b = new MeshBuilder(1.0f);
            b.transform(new Matrix4f().translate(0, 0, 0.03f - len).rotateX((float) Math.PI / 2));
            Profile p = new Profile().at(0, r).to(r * 0.6f, r);
            if (blunt) p.dome(0.8f, 4);
            else p.ogive(r * 2.6f, r * 0.08f, 5);
            // Twelve lathe segments. The transform is reset afterwards so nothing else built with
            // this builder inherits the nose placement.
            b.latheLocal(p.close(), 12, VehicleTex.NOSE);
            b.transform(null);
            return b.build();
        });
    }

    /**
     * Fixed per-kind figures, not measured from the meshes; HIMARS and TOS share 7.2.
     */
    public static float length(MlrsKind k) {
        return switch (k) {
            case GRAD -> 7.4f;
            case TORNADO -> 12.2f;
            case HIMARS -> 7.2f;
            case TOS -> 7.2f;
        };
    }

    // ==================================================================
    //  shared primitives
    // ==================================================================

    public static void wheel(MeshBuilder b, float x, float z, float radius, float width) {
        // Raising the centre by the radius puts the tyre bottom on y = 0. A quarter turn about Z
        // lays the cylinder axis along X.
        b.transform(new Matrix4f().translate(x, radius, z).rotateZ((float) Math.PI / 2));
        b.cylinder(-width / 2, width / 2, radius, 16, VehicleTex.TIRE, false);
        // Rim and hub are narrower but stick out 0.012 and 0.04 past each tyre face so they show.
        // With the GRAD wheel (radius 0.6, width 0.4) the rim has radius 0.33 and spans ±0.212
        // along the axle.
        b.cylinder(-width / 2 - 0.012f, width / 2 + 0.012f, radius * 0.55f, 12, VehicleTex.RIM, false);
        b.cylinder(-width / 2 - 0.04f, width / 2 + 0.04f, radius * 0.18f, 8, VehicleTex.STEEL, false);
        b.transform(null);
    }

    /**
     * Mirrors one wheel to x = -track and x = +track at the same z.
     */
    public static void axle(MeshBuilder b, float track, float z, float radius, float width) {
        wheel(b, -track, z, radius, width);
        wheel(b, track, z, radius, width);
    }

    /** Cylinder running along Z from z0 to z1, centred on (x, y). */
    public static void tubeZ(MeshBuilder b, float x, float y, float z0, float z1, float r, int seg,
                             MeshBuilder.Region region) {
        // The translation has zero z, so z0 and z1 end up as world Z after the quarter turn about
        // X.
        b.transform(new Matrix4f().translate(x, y, 0).rotateX((float) Math.PI / 2));
        b.cylinder(z0, z1, r, seg, region, false);
        b.transform(null);
    }

    /** Hydraulic leg with foot pad; left out of march meshes. */
    public static void jack(MeshBuilder b, float x, float z, float top) {
        // Skipped entirely while a march base is being built.
        if (marching) return;
        // The leg is 0.14 square, rising from the top of the pad to top. The pad is 0.32 square
        // and 0.12 high and rests on y = 0.
        b.aabb(x - 0.07f, 0.12f, z - 0.07f, x + 0.07f, top, z + 0.07f, VehicleTex.STEEL);
        b.aabb(x - 0.16f, 0, z - 0.16f, x + 0.16f, 0.12f, z + 0.16f, VehicleTex.SOOT);
    }

    /** Turntable plate with two pivot cheeks. */
    private static Mesh turntable(float r, float cheekX, float z0, float z1, float pivotY,
                                  MeshBuilder.Region paint, MeshBuilder.Region dark) {
        // A dark disc from y 0 to 0.14 carries a painted disc of 0.8r up to y 0.20.
        MeshBuilder b = new MeshBuilder(1.0f);
        b.cylinder(0, 0.14f, r, 20, dark, false);
        b.cylinder(0.14f, 0.20f, r * 0.8f, 20, paint, false);
        for (float s : new float[]{-1, 1}) {
            // The left cheek spans -cheekX to -cheekX+0.14 and the right spans cheekX-0.14 to
            // cheekX, so both stay inside ±cheekX. For GRAD's 0.95 that is -0.95..-0.81 and
            // 0.81..0.95.
            float x0 = s < 0 ? -cheekX : cheekX - 0.14f;
            float x1 = x0 + 0.14f;
            // Each cheek tapers from a footprint 0.15 longer at each end at y 0.14 to exactly
            // z0..z1 at pivotY + 0.12.
            b.frustum(x0, z0 - 0.15f, x1, z1 + 0.15f, 0.14f, x0, z0, x1, z1, pivotY + 0.12f, paint);
        }
        return b.build();
    }

    /**
     * Tube centres and the rear and length values all come from the kind's layout, so pack
     * geometry follows that layout.
     */
    private static void tubes(MeshBuilder b, MlrsKind.Layout l, float r, MeshBuilder.Region paint) {
        for (int i = 0; i < l.tubes(); i++) {
            Vec3 t = l.tube(i);
            tubeZ(b, (float) t.x, (float) t.y, l.rear(), l.rear() + l.length(), r, 10, paint);
            // A 0.84r bore disc runs from 0.02 inside the muzzle to 0.004 past it, so its face
            // does not coincide with the tube end.
            tubeZ(b, (float) t.x, (float) t.y, l.rear() + l.length() - 0.02f,
                    l.rear() + l.length() + 0.004f, r * 0.84f, 10, VehicleTex.TUBE);
        }
    }

    // ==================================================================
    //  BM-21 Grad
    // ==================================================================

    private static Mesh gradBase() {
        // Three axles at z 2.25, -1.00 and -2.40, each with track 0.98 and wheel radius 0.60.
        MeshBuilder b = new MeshBuilder(1.0f);
        // 6x6 truck, hood toward +Z
        axle(b, 0.98f, 2.25f, 0.60f, 0.40f);
        axle(b, 0.98f, -1.00f, 0.60f, 0.40f);
        axle(b, 0.98f, -2.40f, 0.60f, 0.40f);
        b.aabb(-0.50f, 0.72f, -3.55f, 0.50f, 0.95f, 3.45f, VehicleTex.RU_DARK); // frame
        b.aabb(-1.20f, 0.60f, 3.45f, 1.20f, 0.85f, 3.66f, VehicleTex.RU_DARK); // bumper
        b.frustum(-0.78f, 2.35f, 0.78f, 3.55f, 0.95f, -0.68f, 2.40f, 0.68f, 3.42f, 1.86f, VehicleTex.RU_GREEN); // hood
        b.aabb(-0.60f, 1.05f, 3.50f, 0.60f, 1.72f, 3.54f, VehicleTex.GRILLE);
        for (float s : new float[]{-1, 1}) {
            // The two fenders mirror each other outward from x ±0.72. For s = -1 the base spans
            // -1.24 to -0.72 and the top -1.20 to -0.72; for s = +1 they span 0.72 to 1.24 and
            // 0.72 to 1.20.
            b.frustum(s * 0.72f - (s > 0 ? 0f : 0.52f), 1.62f, s * 0.72f + (s > 0 ? 0.52f : 0f),
                    3.05f, 1.0f, s * 0.72f - (s > 0 ? 0f : 0.48f), 1.75f, s * 0.72f + (s > 0 ? 0.48f : 0f),
                    2.85f, 1.42f, VehicleTex.RU_GREEN);
            tubeZ(b, s * 0.98f, 1.30f, 2.84f, 2.98f, 0.11f, 10, VehicleTex.LAMP);
            tubeZ(b, s * 1.02f, 0.78f, -0.15f, 0.85f, 0.22f, 12, VehicleTex.RU_DARK);
            // Rear jacks sit near the back of the bed at z -3.42; they disappear from the march
            // mesh.
            jack(b, s * 1.08f, -3.42f, 0.98f);
        }
        // cab
        b.aabb(-1.20f, 0.95f, 0.95f, 1.20f, 2.48f, 2.35f, VehicleTex.RU_GREEN);
        b.aabb(-1.23f, 2.48f, 0.90f, 1.23f, 2.56f, 2.40f, VehicleTex.RU_DARK);
        b.aabb(-1.08f, 1.74f, 2.35f, -0.06f, 2.34f, 2.37f, VehicleTex.GLASS);
        b.aabb(0.06f, 1.74f, 2.35f, 1.08f, 2.34f, 2.37f, VehicleTex.GLASS);
        b.aabb(1.20f, 1.74f, 1.40f, 1.215f, 2.30f, 2.20f, VehicleTex.GLASS);
        b.aabb(-1.215f, 1.74f, 1.40f, -1.20f, 2.30f, 2.20f, VehicleTex.GLASS);
        // cargo bed
        b.aabb(-1.20f, 0.95f, -3.60f, 1.20f, 1.36f, 0.85f, VehicleTex.RU_GREEN);
        b.aabb(-1.22f, 1.24f, -3.62f, 1.22f, 1.36f, 0.87f, VehicleTex.RU_DARK);
        // rack struts under the pivot + cab rear
        b.aabb(0.75f, 1.36f, -0.40f, 1.15f, 1.75f, 0.75f, VehicleTex.RU_DARK);
        b.aabb(-1.15f, 1.36f, -0.40f, -0.75f, 1.75f, 0.75f, VehicleTex.RU_DARK);
        tubeZ(b, 0.55f, 2.62f, 0.55f, 1.60f, 0.06f, 8, VehicleTex.SOOT);
        return b.build();
    }

    private static Mesh gradPack() {
        MlrsKind.Layout l = MlrsKind.GRAD.layout;
        MeshBuilder b = new MeshBuilder(1.0f);
        tubes(b, l, 0.078f, VehicleTex.RU_GREEN);
        // Half width and half height of the clamp bands that wrap the tube bundle.
        float w = 0.88500005f, h = 0.39000002f;
        for (float z : new float[]{-0.62f, 0.55f, 1.85f}) { // three bands
            b.aabb(-w, -h, z, w, h, z + 0.09f, VehicleTex.RU_DARK);
        }
        b.aabb(-0.55f, -h - 0.12f, -0.75f, 0.55f, -h, 2.0f, VehicleTex.RU_DARK); // trough
        // The bar is centred on the origin, so the pack's local origin is its pivot axis.
        b.aabb(-w, -0.08f, -0.08f, w, 0.08f, 0.08f, VehicleTex.STEEL); // pivot bar
        return b.build();
    }

    // ==================================================================
    //  Tornado
    // ==================================================================

    private static Mesh tornadoBase() {
        MeshBuilder b = new MeshBuilder(1.0f);
        // Four axles, a pair at the front and a pair at the rear.
        for (float z : new float[]{4.35f, 2.75f, -2.35f, -3.95f}) {
            axle(b, 1.18f, z, 0.75f, 0.50f);
        }
        b.aabb(-0.6f, 0.70f, -6.0f, 0.6f, 1.0f, 5.9f, VehicleTex.RU_DARK); // frame
        b.aabb(-1.55f, 0.72f, 5.95f, 1.55f, 1.0f, 6.12f, VehicleTex.RU_DARK); // bumper
        for (float s : new float[]{-1, 1}) {
            // Cab halves span x -1.5..-0.45 and 0.45..1.5, leaving the middle gap for the hood
            // built below.
            float x0 = s < 0 ? -1.5f : 0.45f, x1 = x0 + 1.05f;
            b.frustum(x0, 3.55f, x1, 5.95f, 1.0f, x0 + 0.03f, 3.6f, x1 - 0.03f, 5.8f, 2.75f, VehicleTex.RU_GREEN);
            b.aabb(x0 + 0.10f, 2.0f, 5.86f, x1 - 0.10f, 2.6f, 5.90f, VehicleTex.GLASS);
            // Side glass sits on the outer face of each cab half, chosen by the sign of s.
            b.aabb(s < 0 ? x0 - 0.01f : x1 - 0.005f, 2.0f, 4.2f,
                    s < 0 ? x0 + 0.005f : x1 + 0.01f, 2.55f, 5.4f, VehicleTex.GLASS);
            tubeZ(b, s * 1.30f, 1.25f, 5.90f, 6.05f, 0.12f, 10, VehicleTex.LAMP);
            // Two jacks per side, four in all, at the rear and near mid-length.
            jack(b, s * 1.32f, -5.85f, 1.02f);
            jack(b, s * 1.32f, 0.20f, 1.02f);
        }
        b.aabb(-0.45f, 1.0f, 3.8f, 0.45f, 2.15f, 5.95f, VehicleTex.RU_GREEN); // hood
        b.aabb(-0.38f, 1.2f, 5.95f, 0.38f, 2.0f, 5.99f, VehicleTex.GRILLE);
        // chassis module
        b.aabb(-1.5f, 1.0f, -6.0f, 1.5f, 1.58f, 3.55f, VehicleTex.RU_GREEN);
        b.aabb(-1.52f, 1.46f, -6.02f, 1.52f, 1.58f, 3.57f, VehicleTex.RU_DARK);
        // rack + compartment mass
        b.aabb(-1.5f, 1.58f, 1.9f, -0.85f, 2.3f, 3.5f, VehicleTex.RU_DARK);
        b.aabb(0.85f, 1.58f, 1.9f, 1.5f, 2.3f, 3.5f, VehicleTex.RU_DARK);
        b.aabb(-0.4f, 1.58f, 2.6f, 0.4f, 2.6f, 3.5f, VehicleTex.RU_GREEN);
        return b.build();
    }

    private static Mesh tornadoPack() {
        MlrsKind.Layout l = MlrsKind.TORNADO.layout;
        MeshBuilder b = new MeshBuilder(1.0f);
        tubes(b, l, 0.195f, VehicleTex.RU_GREEN);
        float w = 0.90f, h = 0.69f;
        // Four bands, each 0.14 deep, along the longer Tornado bundle.
        for (float z : new float[]{-0.50f, 1.80f, 4.20f, 6.40f}) { // four bands
            b.aabb(-w, -h, z, w, h, z + 0.14f, VehicleTex.RU_DARK);
        }
        b.aabb(-0.70f, -h - 0.16f, -0.70f, 0.70f, -h, 5.50f, VehicleTex.RU_DARK);
        b.aabb(-w, -0.10f, -0.10f, w, 0.10f, 0.10f, VehicleTex.STEEL);
        return b.build();
    }

    // ==================================================================
    //  M142 HIMARS
    // ==================================================================

    private static Mesh himarsBase() {
        MeshBuilder b = new MeshBuilder(1.0f);
        // 6x6 truck
        axle(b, 1.00f, 2.55f, 0.58f, 0.42f);
        axle(b, 1.00f, -1.25f, 0.58f, 0.42f);
        axle(b, 1.00f, -2.65f, 0.58f, 0.42f);
        b.aabb(-0.50f, 0.70f, -3.50f, 0.50f, 0.95f, 3.40f, VehicleTex.NATO_DARK); // frame
        b.aabb(-1.22f, 0.58f, 3.42f, 1.22f, 0.95f, 3.62f, VehicleTex.NATO_DARK); // bumper
        b.frustum(-1.22f, 1.85f, 1.22f, 3.45f, 0.95f, -1.18f, 1.85f, 1.18f, 3.15f, 2.95f, VehicleTex.NATO); // cab
        b.aabb(-1.20f, 2.95f, 1.85f, 1.20f, 3.02f, 3.15f, VehicleTex.NATO_DARK); // roof
        for (float s : new float[]{-1, 1}) {
            // The windshield is split at the centre line; the left pane spans -1.05..-0.08 and the
            // right 0.08..1.05.
            float x0 = s < 0 ? -1.05f : 0.08f, x1 = s < 0 ? -0.08f : 1.05f;
            // Panes are 0.02 thick. The bottom edge lies at z 3.285 and y 2.05 and the top edge at
            // z 3.172 and y 2.80, so each pane leans back by 0.113.
            b.hexa(new float[][]{
                    {x0, 2.05f, 3.285f}, {x0, 2.05f, 3.305f}, {x1, 2.05f, 3.285f}, {x1, 2.05f, 3.305f},
                    {x0, 2.80f, 3.172f}, {x0, 2.80f, 3.192f}, {x1, 2.80f, 3.172f}, {x1, 2.80f, 3.192f}},
                    VehicleTex.GLASS); // raked windshield
            b.aabb(s < 0 ? -1.215f : 1.20f, 2.0f, 2.1f, s < 0 ? -1.20f : 1.215f, 2.7f, 2.95f, VehicleTex.GLASS);
            tubeZ(b, s * 0.95f, 1.08f, 3.40f, 3.50f, 0.10f, 10, VehicleTex.LAMP);
            jack(b, s * 1.05f, -3.42f, 0.98f);
            tubeZ(b, s * 1.05f, 0.80f, 0.20f, 1.50f, 0.24f, 12, VehicleTex.NATO_DARK);
        }
        b.aabb(-0.72f, 1.02f, 3.42f, 0.72f, 1.62f, 3.47f, VehicleTex.GRILLE);
        b.aabb(-1.22f, 0.95f, -3.55f, 1.22f, 1.36f, 1.85f, VehicleTex.NATO); // rear deck
        b.aabb(-1.24f, 1.26f, -3.57f, 1.24f, 1.36f, 1.87f, VehicleTex.NATO_DARK);
        return b.build();
    }

    private static Mesh himarsPod(boolean atacms) {
        MlrsKind.Layout l = MlrsKind.HIMARS.layout(atacms);
        MeshBuilder b = new MeshBuilder(1.0f);
        // Rear and muzzle z come from the layout for the chosen load, so both pod lengths share
        // the code below.
        float z0 = l.rear(), z1 = l.rear() + l.length();
        b.aabb(-0.60f, -0.40f, z0, 0.60f, 0.40f, z1 - 0.02f, VehicleTex.KHAKI);
        if (atacms) {
            // The alternate load gets a single 0.84 by 0.72 face plate instead of per-tube caps.
            b.aabb(-0.42f, -0.36f, z1 - 0.02f, 0.42f, 0.36f, z1, VehicleTex.TUBE);
        } else {
            for (int i = 0; i < l.tubes(); i++) {
                Vec3 t = l.tube(i);
                // Each tube gets a 0.29 square cap centred on its layout position in the last 0.02
                // of the pod.
                b.aabb((float) t.x - 0.145f, (float) t.y - 0.145f, z1 - 0.02f,
                        (float) t.x + 0.145f, (float) t.y + 0.145f, z1, VehicleTex.TUBE);
            }
        }
        for (float s : new float[]{-1, 1}) {
            // Side rails on the top and bottom edges run 0.10 past the rear and 0.05 past the
            // muzzle, plus end frames at both ends of the pod.
            b.aabb(s * 0.60f - (s > 0 ? 0f : 0.08f), 0.40f, z0 - 0.10f,
                    s * 0.60f + (s > 0 ? 0.08f : 0f), 0.48f, z1 + 0.05f, VehicleTex.NATO);
            b.aabb(s * 0.60f - (s > 0 ? 0f : 0.08f), -0.48f, z0 - 0.10f,
                    s * 0.60f + (s > 0 ? 0.08f : 0f), -0.40f, z1 + 0.05f, VehicleTex.NATO);
            b.aabb(s * 0.60f - (s > 0 ? 0f : 0.10f), -0.48f, z0 - 0.15f,
                    s * 0.60f + (s > 0 ? 0.10f : 0f), 0.48f, z0 + 0.35f, VehicleTex.NATO_DARK);
            b.aabb(s * 0.60f - (s > 0 ? 0f : 0.06f), -0.48f, z1 - 0.30f,
                    s * 0.60f + (s > 0 ? 0.06f : 0f), 0.48f, z1, VehicleTex.NATO);
        }
        b.aabb(-0.68f, 0.48f, z0 - 0.1f, 0.68f, 0.56f, z0 + 0.6f, VehicleTex.NATO_DARK);
        // The pivot bar sits at the origin, as in the other packs.
        b.aabb(-0.68f, -0.08f, -0.10f, 0.68f, 0.08f, 0.10f, VehicleTex.STEEL);
        return b.build();
    }

    // ==================================================================
    //  TOS
    // ==================================================================

    private static Mesh tosBase() {
        MeshBuilder b = new MeshBuilder(1.0f);
        for (float s : new float[]{-1, 1}) {
            // Track runs are 0.57 wide, spanning x -1.75..-1.18 on the left and 1.18..1.75 on the
            // right.
            float x0 = s < 0 ? -1.75f : 1.18f, x1 = x0 + 0.57f;
            b.aabb(x0, 0, -3.15f, x1, 0.10f, 3.25f, VehicleTex.TRACK); // lower track run
            b.aabb(x0, 0.82f, -3.25f, x1, 0.95f, 3.30f, VehicleTex.TRACK); // upper track run
            // Sloped segments join the lower and upper runs at the front and rear ends.
            b.frustum(x0, 3.25f, x1, 3.30f, 0.05f, x0, 3.30f, x1, 3.48f, 0.82f, VehicleTex.TRACK);
            b.frustum(x0, -3.40f, x1, -3.15f, 0.05f, x0, -3.40f, x1, -3.25f, 0.82f, VehicleTex.TRACK);
            // Six road wheels at z -2.45 + i·0.95, the last at 2.30. They sit at x ±1.465, the
            // middle of each 0.57 track (1.18 + 0.285).
            for (int i = 0; i < 6; i++) {
                wheel(b, s * 1.465f, -2.45f + i * 0.95f, 0.36f, 0.46f);
            }
            // Smaller wheels at each end of the track, 0.30 radius at the front and 0.33 at the
            // rear.
            wheel(b, s * 1.465f, 3.05f, 0.30f, 0.40f);
            wheel(b, s * 1.465f, -3.05f, 0.33f, 0.40f);
            // fender + step
            b.aabb(s < 0 ? -1.80f : 1.18f, 0.95f, -3.30f, s < 0 ? -1.18f : 1.80f, 1.02f, 3.42f, VehicleTex.RU_GREEN);
            b.aabb(s < 0 ? -1.80f : 1.76f, 0.50f, -3.0f, s < 0 ? -1.76f : 1.80f, 1.0f, 3.2f, VehicleTex.RU_DARK);
        }
        b.aabb(-1.18f, 0.35f, -3.30f, 1.18f, 1.28f, 2.90f, VehicleTex.RU_GREEN); // hull
        // The plate's bottom edge runs from z 2.90 out to 3.62 and its top edge only to 2.96,
        // which slopes the front.
        b.hexa(new float[][]{ // sloped front plate
                {-1.18f, 0.50f, 2.90f}, {-1.18f, 0.50f, 3.62f}, {1.18f, 0.50f, 2.90f}, {1.18f, 0.50f, 3.62f},
                {-1.18f, 1.28f, 2.90f}, {-1.18f, 1.28f, 2.96f}, {1.18f, 1.28f, 2.90f}, {1.18f, 1.28f, 2.96f}},
                VehicleTex.RU_GREEN);
        b.aabb(-1.18f, 1.28f, -3.30f, 1.18f, 1.34f, -1.75f, VehicleTex.GRILLE); // rear deck grille
        b.aabb(-0.28f, 1.28f, 2.25f, 0.28f, 1.36f, 2.78f, VehicleTex.RU_DARK);
        tubeZ(b, -0.70f, 0.95f, -3.42f, -3.30f, 0.16f, 10, VehicleTex.SOOT); // muffler
        tubeZ(b, -0.55f, 1.0f, 3.35f, 3.50f, 0.09f, 8, VehicleTex.LAMP);
        tubeZ(b, 0.55f, 1.0f, 3.35f, 3.50f, 0.09f, 8, VehicleTex.LAMP);
        return b.build();
    }

    private static Mesh tosPack() {
        MlrsKind.Layout l = MlrsKind.TOS.layout;
        MeshBuilder b = new MeshBuilder(1.0f);
        // The enclosed box replaces per-tube barrels, so only the muzzle discs are drawn for each
        // tube.
        float z0 = l.rear(), z1 = l.rear() + l.length();
        // The top rectangle starts 0.35 further forward than the base, which slopes the rear of
        // the box.
        b.frustum(-1.20f, z0, 1.20f, z1 - 0.03f, -0.74f, -1.12f, z0 + 0.35f, 1.12f, z1 - 0.03f, 0.74f, VehicleTex.RU_GREEN);
        b.aabb(-1.24f, -0.70f, z0 + 0.40f, 1.24f, -0.30f, z1 - 0.25f, VehicleTex.RU_DARK);
        for (int i = 0; i < l.tubes(); i++) {
            Vec3 t = l.tube(i);
            // Discs run from 0.04 inside the front face to 0.004 past it, so their faces stay
            // clear of the box face at z1 - 0.03.
            tubeZ(b, (float) t.x, (float) t.y, z1 - 0.04f, z1 + 0.004f, 0.118f, 10, VehicleTex.TUBE);
        }
        // Two straps across the top, one near the rear and one near the muzzle end.
        b.aabb(-1.12f, 0.74f, z0 + 1.0f, 1.12f, 0.80f, z0 + 1.6f, VehicleTex.RU_DARK);
        b.aabb(-1.12f, 0.74f, z1 - 1.4f, 1.12f, 0.80f, z1 - 0.8f, VehicleTex.RU_DARK);
        b.aabb(-1.30f, -0.10f, -0.12f, 1.30f, 0.10f, 0.12f, VehicleTex.STEEL);
        return b.build();
    }
}
