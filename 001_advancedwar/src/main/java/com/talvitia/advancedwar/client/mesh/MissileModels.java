/*
 * Builds client-side 3D models for missile types out of procedural geometry and keeps one model
 * per type id in a static cache. get() checks the cache, and on a miss build() picks a per-type
 * factory by the type's id string. Each factory makes a Stages helper and calls stage() once per
 * separable stage to get a fresh MeshBuilder. It fills that builder with lathed profiles, fins,
 * boxes and nozzles, then calls done(), which packs the stage meshes, per-stage bottom positions
 * and nozzle radii into a MissileModel. clear() empties the cache so later get() calls rebuild,
 * and warmAll() fills it for every registered type.
 */
package com.talvitia.advancedwar.client.mesh;

import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

import static com.talvitia.advancedwar.client.mesh.MeshBuilder.ACCENT;
import static com.talvitia.advancedwar.client.mesh.MeshBuilder.BLACK;
import static com.talvitia.advancedwar.client.mesh.MeshBuilder.BODY;
import static com.talvitia.advancedwar.client.mesh.MeshBuilder.FIN;
import static com.talvitia.advancedwar.client.mesh.MeshBuilder.GLASS;
import static com.talvitia.advancedwar.client.mesh.MeshBuilder.METAL;

/** Builds and caches the procedural 3D model for every missile type; multi-stage rockets get one mesh per stage. */
public final class MissileModels {

    /**
     * The class only offers static members and is never instantiated.
     */
    private MissileModels() {}

    /**
     * Shared cache keyed by MissileType.id. It gains one entry per distinct id requested and keeps
     * it until clear() runs.
     */
    private static final Map<String, MissileModel> CACHE = new HashMap<>();

    /**
     * Returns the model for the type's id, building it on first request. Two types carrying the
     * same id therefore share one model.
     */
    public static MissileModel get(MissileType t) {
        // computeIfAbsent stores build(t) under t.id, so each factory runs at most once per id
        // between clear() calls.
        return CACHE.computeIfAbsent(t.id, k -> build(t));
    }

    /**
     * Drops every cached model, so the next get() for any type rebuilds its meshes from scratch.
     */
    public static void clear() { CACHE.clear(); }

    // ---------- plumbing ----------

    private static final class Stages {
        /**
         * Overall model length. It is handed unchanged to every MeshBuilder that stage() creates
         * and to the finished MissileModel.
         */
        final float length;
        /**
         * Finished stage meshes in the order their stages were started. The builder being filled
         * is only appended here when the next stage() call or done() runs.
         */
        final List<Mesh> meshes = new ArrayList<>();
        /**
         * Kept parallel to meshes: entry i holds the bottom position and nozzle radius passed to
         * the stage() call that produced mesh i.
         */
        final List<Float> bottoms = new ArrayList<>(), nozzles = new ArrayList<>();
        /**
         * Builder for the stage currently being filled; null until the first stage() call.
         */
        MeshBuilder cur;
        /**
         * Reference radius set by the constructor and passed on to the model. Factories with
         * several radii pass the first-stage value, e.g. oreshnik, minuteman, topolM and df41 pass
         * R0 rather than an upper-stage radius.
         */
        float radius;
        /**
         * Extra mesh handed to the model beside the stages. Only soyuz() assigns it, so every
         * other model receives null here.
         */
        Mesh piece;
        /**
         * Value that accompanies piece. Every factory except soyuz() leaves it at 0; soyuz() sets
         * it to the booster distance D.
         */
        float pieceX;

        /**
         * Starts with no builder: stage() must run before any geometry can be added or done() can
         * be called.
         */
        Stages(float length, float radius) { this.length = length; this.radius = radius; }

        /**
         * Starts a new stage. Any builder in progress is built and appended to meshes before a
         * fresh one replaces it, so geometry for an earlier stage must be added before this call.
         * Returns the new builder for the caller to fill.
         */
        MeshBuilder stage(float bottomY, float nozzleR) {
            // Skipped on the first call, when there is no previous stage to flush.
            if (cur != null) meshes.add(cur.build());
            // Every stage builder gets the same overall length, and the factories give stage
            // geometry in whole-missile positions, e.g. df21d's second stage starts its profile at
            // 5.5 rather than 0.
            cur = new MeshBuilder(length);
            bottoms.add(bottomY);
            nozzles.add(nozzleR);
            return cur;
        }

        /**
         * Flushes the last stage and packs everything into the model. It needs at least one
         * earlier stage() call, because it builds cur. With k stage() calls, meshes, b and n all
         * end up with k entries.
         */
        MissileModel done() {
            meshes.add(cur.build());
            // Copies the boxed Float lists into primitive arrays of the same length for the model
            // constructor.
            float[] b = new float[bottoms.size()], n = new float[nozzles.size()];
            for (int i = 0; i < b.length; i++) { b[i] = bottoms.get(i); n[i] = nozzles.get(i); }
            return new MissileModel(meshes, b, n, length, radius, piece, pieceX);
        }
    }

    /**
     * Maps a type id to its factory. Ids with no case fall back to the igla model instead of
     * failing, so an unlisted type still gets a model.
     */
    private static MissileModel build(MissileType t) {
        return switch (t.id) {
            case "igla" -> igla();
            case "stinger" -> stinger();
            case "kornet" -> kornet();
            case "javelin" -> javelin();
            case "spike" -> spike();
            case "nlaw" -> nlaw();
            case "atacms" -> atacms();
            case "iskander" -> iskander();
            case "df21d" -> df21d();
            case "tomahawk" -> tomahawk();
            case "kalibr" -> kalibr();
            case "storm_shadow" -> stormShadow();
            case "kinzhal" -> kinzhal();
            case "zircon" -> zircon();
            case "oreshnik" -> oreshnik();
            case "minuteman" -> minuteman();
            case "trident" -> trident();
            case "topol_m" -> topolM();
            case "sarmat" -> sarmat();
            case "soyuz" -> soyuz();
            case "df41" -> df41();
            case "s400" -> s400();
            case "patriot" -> patriot();
            case "tamir" -> tamir();
            case "pantsir" -> pantsir();
            case "poseidon" -> poseidon();
            case "thaad" -> thaad();
            case "s500" -> s500();
            case "a235" -> a235();
            case "grad" -> grad();
            case "tos" -> tos();
            case "tornado" -> tornado();
            case "gmlrs" -> gmlrs();
            // Four bomb ids share one parameterised factory and differ only in length, radius and
            // wing span, e.g. fab500 gets L=2.47, R=0.2 and a span of 1.2.
            case "fab250" -> glideBomb(1.96f, 0.1625f, 0.95f);
            case "fab500" -> glideBomb(2.47f, 0.2f, 1.2f);
            case "fab1500" -> glideBomb(3.0f, 0.29f, 1.45f);
            case "jdam_er" -> glideBomb(2.25f, 0.135f, 1.1f);
            // Reached for any id without its own case above.
            default -> igla();
        };
    }

    /**
     * Single stage. Reading each to() length as added to the last position, the body runs 0.03 +
     * 1.30 + 0.020 = 1.35, exactly where the glass dome profile starts. The dome starts at radius
     * R*0.97, the same radius the body ends on, so the two meet without a step.
     */
    private static MissileModel igla() {
        float L = 1.57f, R = 0.036f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.022f);
        b.latheLocal(Profile.nozzle(0.03f, 0.014f, 0.024f, 0.030f), 12, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.03f).at(0.03f, R).to(1.30f, R).to(0.020f, R * 0.97f), 16, BODY);
        b.latheLocal(new Profile().at(1.35f, R * 0.97f).dome(0.90f, 5), 16, GLASS);          // seeker dome
        // Thin metal probe spanning 1.37 + 0.15 + 0.035 = 1.555 and ending at radius 0.0, just
        // short of L = 1.57.
        b.latheLocal(new Profile().at(1.37f, 0.006f).to(0.15f, 0.005f).to(0.035f, 0.0f), 8, METAL);
        // These three fins are rooted at radius 0.004 at position 1.38, on the probe rather than
        // on the body surface at R = 0.036.
        b.fins(3, 90f, 0.004f, 1.38f, 0.025f, 0.012f, 0.015f, 0.010f, 0.002f, METAL);
        // Two fins on the body surface at 1.22, at a 0° start angle, while the tail set below uses
        // 45°.
        b.fins(2, 0f, R, 1.22f, 0.070f, 0.028f, 0.030f, 0.030f, 0.003f, FIN);
        b.fins(4, 45f, R, 0.030f, 0.110f, 0.055f, 0.080f, 0.020f, 0.003f, FIN);             // tail fins
        return s.done();
    }

    /**
     * The body ends at 0.03 + 1.32 + 0.06 = 1.41, the start of the dome, and both use radius
     * R*0.95 there.
     */
    private static MissileModel stinger() {
        float L = 1.52f, R = 0.035f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.022f);
        b.latheLocal(Profile.nozzle(0.03f, 0.014f, 0.025f, 0.030f), 12, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.03f).at(0.03f, R).to(1.32f, R).to(0.06f, R * 0.95f), 16, BODY);
        b.latheLocal(new Profile().at(1.41f, R * 0.95f).dome(1.00f, 6), 16, GLASS);
        b.fins(4, 0f, R, 1.18f, 0.08f, 0.03f, 0.03f, 0.035f, 0.003f, FIN);                  // control fins
        b.fins(4, 45f, R, 0.03f, 0.10f, 0.06f, 0.08f, 0.015f, 0.003f, FIN);
        return s.done();
    }

    /**
     * The body ends at 0.04 + 0.90 + 0.14 = 1.08, where the metal probe starts. The probe then
     * reaches 1.08 + 0.10 + 0.02 = 1.20 = L.
     */
    private static MissileModel kornet() {
        float L = 1.20f, R = 0.076f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.030f);
        b.lathe(new Profile().at(0, 0).at(0, 0.05f).at(0.04f, R).to(0.90f, R).ogive(0.14f, 0.02f, 5), 18, BODY);
        b.latheLocal(new Profile().at(1.08f, 0.022f).to(0.10f, 0.018f).to(0.02f, 0.0f), 10, METAL);
        // This box and the next are identical except for the 90° and 270° angles, so they mirror
        // each other across the body.
        b.box(90f, R - 0.01f, R + 0.035f, 0.55f, 0.62f, -0.02f, 0.02f, BLACK);
        b.box(270f, R - 0.01f, R + 0.035f, 0.55f, 0.62f, -0.02f, 0.02f, BLACK);
        b.fins(2, 0f, R, 0.86f, 0.08f, 0.05f, 0.04f, 0.03f, 0.004f, FIN);
        b.fins(4, 45f, R, 0.02f, 0.20f, 0.11f, 0.12f, 0.06f, 0.003f, FIN);
        // A short glass piece of radius 0.03 lying between -0.01 and 0, just behind the body's
        // base.
        b.latheLocal(new Profile().at(-0.01f, 0).at(-0.01f, 0.03f).at(0.0f, 0.03f), 10, GLASS);
        return s.done();
    }

    /**
     * The body ends at 0.02 + 0.95 + 0.03 = 1.00, where the glass dome begins.
     */
    private static MissileModel javelin() {
        float L = 1.10f, R = 0.0635f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.030f);
        b.latheLocal(Profile.nozzle(0.02f, 0.02f, 0.035f, 0.030f), 12, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.05f).at(0.02f, R).to(0.95f, R).to(0.03f, R * 0.96f), 18, BODY);
        b.latheLocal(new Profile().at(1.00f, R * 0.96f).dome(1.10f, 6), 18, GLASS);
        // Eight fins starting at 22.5°, offset from the 45° start angle of the four-fin set behind
        // them.
        b.fins(8, 22.5f, R, 0.50f, 0.12f, 0.09f, 0.07f, 0.05f, 0.003f, FIN);               // spring-out fins
        b.fins(4, 45f, R, 0.02f, 0.09f, 0.08f, 0.06f, 0.03f, 0.003f, FIN);
        return s.done();
    }

    /**
     * The body ends at 0.02 + 0.98 + 0.05 = 1.05, the dome start. The black box below spans
     * 1.08–1.14, ahead of that point.
     */
    private static MissileModel spike() {
        float L = 1.20f, R = 0.085f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.035f);
        b.latheLocal(Profile.nozzle(0.02f, 0.025f, 0.040f, 0.030f), 12, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.06f).at(0.02f, R).to(0.98f, R).to(0.05f, R * 0.90f), 18, BODY);
        b.latheLocal(new Profile().at(1.05f, R * 0.90f).dome(0.90f, 6), 18, GLASS);
        // Spans only R*0.2 to R*0.8 (about 0.017 to 0.068), inside the body radius rather than
        // standing proud of it.
        b.box(0f, R * 0.2f, R * 0.8f, 1.08f, 1.14f, -0.02f, 0.02f, BLACK);
        b.fins(4, 45f, R, 0.42f, 0.20f, 0.14f, 0.12f, 0.06f, 0.004f, FIN);
        b.fins(4, 0f, R, 0.02f, 0.08f, 0.06f, 0.05f, 0.03f, 0.003f, FIN);
        return s.done();
    }

    /**
     * The body profile sums to 0.03 + 0.75 + 0.17 = 0.95, the full length L.
     */
    private static MissileModel nlaw() {
        float L = 0.95f, R = 0.075f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.030f);
        b.latheLocal(Profile.nozzle(0.02f, 0.02f, 0.035f, 0.020f), 12, BLACK);
        // Unlike kornet's body, this profile calls close() after the ogive.
        b.lathe(new Profile().at(0, 0).at(0, 0.055f).at(0.03f, R).to(0.75f, R).ogive(0.17f, 0.03f, 5).close(), 18, BODY);
        b.box(90f, R - 0.005f, R + 0.004f, 0.50f, 0.64f, -0.04f, 0.04f, ACCENT);
        b.fins(4, 45f, R, 0.02f, 0.12f, 0.09f, 0.08f, 0.04f, 0.003f, FIN);
        b.fins(2, 0f, R, 0.55f, 0.10f, 0.05f, 0.06f, 0.03f, 0.003f, FIN);
        return s.done();
    }

    /**
     * Single stage with one rail at 180°. Its body profile reaches 0.05 + 2.55 + 1.28 = 3.88 of L
     * = 3.98.
     */
    private static MissileModel atacms() {
        float L = 3.98f, R = 0.305f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.20f);
        b.latheLocal(Profile.nozzle(0.02f, 0.12f, 0.20f, 0.18f), 20, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.28f).at(0.05f, R).to(2.55f, R).to(1.28f, 0.03f).close(), 24, BODY);
        b.fins(4, 45f, R, 0.05f, 0.62f, 0.34f, 0.20f, 0.34f, 0.025f, FIN);                 // control fins
        b.box(180f, R - 0.01f, R + 0.035f, 0.70f, 2.40f, -0.04f, 0.04f, METAL);            // side rail
        return s.done();
    }

    /**
     * The body profile reaches 0.35 + 4.60 + 2.35 = 7.30 = L. The two rails differ only in angle
     * (0° and 180°).
     */
    private static MissileModel iskander() {
        float L = 7.30f, R = 0.46f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.30f);
        b.latheLocal(Profile.nozzle(0.02f, 0.20f, 0.32f, 0.25f), 24, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.40f).at(0.35f, R).to(4.60f, R).ogive(2.35f, 0.04f, 10).close(), 28, BODY);
        b.fins(4, 45f, R, 0.10f, 0.90f, 0.32f, 0.35f, 0.45f, 0.03f, FIN);
        b.box(0f, R - 0.01f, R + 0.03f, 0.60f, 4.60f, -0.05f, 0.05f, METAL);               // side rails
        b.box(180f, R - 0.01f, R + 0.03f, 0.60f, 4.60f, -0.05f, 0.05f, METAL);
        return s.done();
    }

    /**
     * The first stage ends at 0.20 + 5.30 = 5.50, equal to the bottom passed to the second stage()
     * call. The second stage reaches 5.5 + 2.60 + 0.15 = 8.25, where both the shroud and the fins
     * start.
     */
    private static MissileModel df21d() {
        float L = 10.7f, R = 0.70f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.45f);
        b.latheLocal(Profile.nozzle(0.02f, 0.30f, 0.48f, 0.35f), 24, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.60f).at(0.20f, R).to(5.30f, R), 28, BODY);
        // Reassigning b here means the first-stage builder has already been built into meshes;
        // nothing more can be added to it.
        b = s.stage(5.5f, 0.35f);                                                          // second stage
        b.lathe(new Profile().at(5.5f, 0).at(5.5f, R).to(2.60f, R).to(0.15f, R * 0.95f), 28, BODY);
        b.lathe(new Profile().at(8.25f, R * 0.95f).to(1.60f, 0.32f).to(0.80f, 0.05f).close(), 28, BODY);   // warhead shroud
        b.fins(4, 45f, R * 0.95f, 8.25f, 0.45f, 0.18f, 0.20f, 0.25f, 0.03f, FIN);
        return s.done();
    }

    /**
     * The booster body ends at 0.05 + 0.60 = 0.65, the cruise stage's bottom. The cruise nozzle
     * starts at 0.67, the same 0.02 above its stage bottom that first-stage nozzles sit above 0.
     */
    private static MissileModel tomahawk() {
        // booster separates; the cruise stage then flies with wings + tail fins
        float L = 6.25f, R = 0.26f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.18f);                                 // booster
        b.latheLocal(Profile.nozzle(0.02f, 0.12f, 0.19f, 0.15f), 20, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.22f).at(0.05f, R).to(0.60f, R), 24, BODY);
        b = s.stage(0.65f, 0.10f);                                         // cruise stage
        b.latheLocal(Profile.nozzle(0.67f, 0.08f, 0.12f, 0.020f), 16, BLACK);
        b.lathe(new Profile().at(0.65f, 0).at(0.65f, 0.20f).at(0.80f, R).to(4.90f, R).ogive(0.70f, 0.06f, 8).close(), 24, BODY);
        // The wings are rooted at R*0.6, inside the body radius, so their roots are buried in the
        // body.
        b.fin(0f, R * 0.6f, 3.00f, 0.36f, 1.34f, 0.30f, 0.03f, 0.03f, FIN);              // wings
        b.fin(180f, R * 0.6f, 3.00f, 0.36f, 1.34f, 0.30f, 0.03f, 0.03f, FIN);
        b.fins(4, 45f, R, 0.72f, 0.36f, 0.33f, 0.20f, 0.16f, 0.02f, FIN);                // tail fins
        b.box(90f, R - 0.04f, R + 0.12f, 1.35f, 2.05f, -0.13f, 0.13f, METAL);            // air intake
        // Thinner black box at 2.02–2.06, ending just past the intake's front end at 2.05, and
        // narrower (±0.11 against ±0.13).
        b.box(90f, R + 0.02f, R + 0.12f, 2.02f, 2.06f, -0.11f, 0.11f, BLACK);
        return s.done();
    }

    /**
     * Booster fins are added before the second stage() call, so they belong to the first mesh and
     * are separated with the booster. The cruise nozzle sits at 0.97, that is the stage bottom
     * 0.95 plus 0.02.
     */
    private static MissileModel kalibr() {
        // finned booster separates; the cruise stage carries wings, tail fins and an air intake
        float L = 6.20f, R = 0.2665f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.18f);                                 // booster
        b.latheLocal(Profile.nozzle(0.02f, 0.12f, 0.20f, 0.16f), 20, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.23f).at(0.05f, R).to(0.85f, R), 24, BODY);
        b.fins(4, 45f, R, 0.05f, 0.40f, 0.22f, 0.25f, 0.12f, 0.02f, FIN);
        b = s.stage(0.95f, 0.10f);                                         // cruise stage
        b.latheLocal(Profile.nozzle(0.97f, 0.08f, 0.12f, 0.020f), 16, BLACK);
        b.lathe(new Profile().at(0.95f, 0).at(0.95f, 0.20f).at(1.10f, R).to(4.25f, R).ogive(0.95f, 0.04f, 9).close(), 24, BODY);
        b.fin(0f, R * 0.6f, 3.20f, 0.40f, 1.45f, 0.26f, 0.08f, 0.03f, FIN);
        b.fin(180f, R * 0.6f, 3.20f, 0.40f, 1.45f, 0.26f, 0.08f, 0.03f, FIN);
        b.fins(4, 45f, R, 1.00f, 0.34f, 0.30f, 0.18f, 0.14f, 0.02f, FIN);
        b.box(90f, R - 0.04f, R + 0.11f, 1.60f, 2.30f, -0.12f, 0.12f, METAL);
        b.box(90f, R + 0.02f, R + 0.11f, 2.27f, 2.31f, -0.10f, 0.10f, BLACK);
        return s.done();
    }

    /**
     * The body profile sums to 0.35 + 3.65 + 0.75 + 0.35 = 5.10 = L.
     */
    private static MissileModel stormShadow() {
        // flattened body (squashed by sz on one axis)
        float L = 5.10f, R = 0.315f;
        float sz = 0.76f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.10f);
        // The extra arguments pass the squash factor sz into the lathe; the fins below treat the
        // 90°/270° direction as the narrowed one.
        b.lathe(new Profile().at(0, 0).at(0, 0.18f).at(0.35f, R).to(3.65f, R).to(0.75f, R * 0.55f).to(0.35f, 0.03f).close(),
                24, BODY, 1.0f, sz, true);
        b.latheLocal(Profile.nozzle(0.02f, 0.10f, 0.12f, 0.04f), 14, BLACK);               // exhaust
        b.fin(0f, R * 0.7f, 2.20f, 0.70f, 1.20f, 0.30f, 0.50f, 0.035f, FIN);               // wings
        b.fin(180f, R * 0.7f, 2.20f, 0.70f, 1.20f, 0.30f, 0.50f, 0.035f, FIN);
        b.fin(0f, R, 0.20f, 0.45f, 0.36f, 0.25f, 0.20f, 0.02f, FIN);                       // tail fins
        b.fin(180f, R, 0.20f, 0.45f, 0.36f, 0.25f, 0.20f, 0.02f, FIN);
        // The dorsal and ventral fins are rooted at R*sz (0.315 × 0.76 ≈ 0.239), while the 0°/180°
        // fins use the full R, matching the flattened cross-section.
        b.fin(90f, R * sz, 0.20f, 0.45f, 0.30f, 0.25f, 0.22f, 0.02f, FIN);                 // dorsal/ventral fins
        b.fin(270f, R * sz, 0.20f, 0.45f, 0.30f, 0.25f, 0.22f, 0.02f, FIN);
        // The pylon's radial span also starts from R*sz, so it meets the flattened top rather than
        // the full radius.
        b.box(90f, R * sz - 0.04f, R * sz + 0.10f, 0.90f, 1.60f, -0.14f, 0.14f, METAL);    // drop pylon
        b.box(90f, R * sz + 0.02f, R * sz + 0.10f, 1.57f, 1.61f, -0.12f, 0.12f, BLACK);
        return s.done();
    }

    /**
     * The body profile reaches 0.25 + 4.40 + 2.55 = 7.20 = L.
     */
    private static MissileModel kinzhal() {
        float L = 7.20f, R = 0.50f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.32f);
        b.latheLocal(Profile.nozzle(0.02f, 0.22f, 0.34f, 0.25f), 24, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.44f).at(0.25f, R).to(4.40f, R).ogive(2.55f, 0.03f, 12).close(), 28, BODY);
        b.fins(4, 45f, R, 0.05f, 0.85f, 0.42f, 0.38f, 0.47f, 0.035f, FIN);
        b.box(90f, R - 0.01f, R + 0.035f, 0.90f, 4.40f, -0.05f, 0.05f, METAL);             // mounting rail
        return s.done();
    }

    /**
     * The hypersonic stage body reaches 2.60 + 3.90 + 0.25 + 0.05 = 6.80, where the nose profile
     * starts. The nose then ends at 6.80 + 2.20 = 9.0 = L.
     */
    private static MissileModel zircon() {
        // booster separates; the slender upper stage has a ring air inlet
        float L = 9.0f, R = 0.35f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.25f);                                 // launch booster
        b.latheLocal(Profile.nozzle(0.02f, 0.16f, 0.26f, 0.20f), 20, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.30f).at(0.08f, R).to(2.30f, R), 24, BODY);
        b.fins(4, 45f, R, 0.05f, 0.60f, 0.30f, 0.30f, 0.30f, 0.025f, FIN);
        b = s.stage(2.45f, 0.18f);                                         // hypersonic stage
        // Nozzle at 2.47, which is the stage bottom 2.45 plus the usual 0.02.
        b.latheLocal(Profile.nozzle(2.47f, 0.16f, 0.24f, 0.020f), 18, BLACK);
        b.lathe(new Profile().at(2.45f, 0).at(2.45f, 0.30f).at(2.60f, R).to(3.90f, R)
                .to(0.25f, R * 1.08f).to(0.05f, R * 0.80f), 24, BODY);
        b.lathe(new Profile().at(6.80f, R * 0.80f).to(2.20f, 0.020f).close(), 24, BODY);
        // The black ring at 6.72–6.75 steps from R*1.05 down to R*0.85, around the joint where the
        // body meets the nose.
        b.latheLocal(new Profile().at(6.72f, R * 1.05f).at(6.75f, R * 0.85f), 24, BLACK);  // ring inlet
        b.fins(4, 45f, R, 2.55f, 0.55f, 0.24f, 0.30f, 0.26f, 0.020f, FIN);
        return s.done();
    }

    /**
     * The second stage narrows from R0 to R1 over its first 0.3 and runs to 5.7 + 0.3 + 2.7 = 8.7,
     * where the nose profile begins. Only the first stage carries the pair of rails.
     */
    private static MissileModel oreshnik() {
        float L = 12.5f, R0 = 0.90f, R1 = 0.86f;
        Stages s = new Stages(L, R0);
        MeshBuilder b = s.stage(0, 0.60f);
        b.latheLocal(Profile.nozzle(0.02f, 0.28f, 0.62f, 0.45f), 28, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, R0 * 0.9f).at(0.20f, R0).to(5.30f, R0), 32, BODY);
        b.box(0f, R0 - 0.02f, R0 + 0.07f, 0.50f, 5.20f, -0.09f, 0.09f, METAL);
        b.box(180f, R0 - 0.02f, R0 + 0.07f, 0.50f, 5.20f, -0.09f, 0.09f, METAL);
        b = s.stage(5.7f, 0.45f);
        b.latheLocal(Profile.nozzle(5.72f, 0.22f, 0.50f, 0.35f), 28, BLACK);
        b.lathe(new Profile().at(5.7f, 0).at(5.7f, R0).to(0.3f, R1).to(2.70f, R1), 32, BODY);
        b.lathe(new Profile().at(8.70f, R1).to(1.00f, R1).ogive(2.7f, 0.12f, 12).dome(0.6f, 3), 32, BODY);
        return s.done();
    }

    /**
     * The stages chain exactly: 0.2 + 7.30 = 7.5 (second bottom), 7.5 + 0.5 + 3.60 = 11.6 (third
     * bottom), 11.6 + 2.50 = 14.10 (nose start). The nose reaches 14.10 + 0.60 + 2.40 + 1.10 =
     * 18.20 = L.
     */
    private static MissileModel minuteman() {
        // solid-fuel ICBM — three-stage stack
        float L = 18.20f, R0 = 0.925f, R1 = 0.66f;
        Stages s = new Stages(L, R0);
        MeshBuilder b = s.stage(0, 0.60f);                                 // first stage, 4 nozzles
        for (int i = 0; i < 4; i++) {
            // The angles are 45°, 135°, 225° and 315°, so the nozzles sit on the diagonals. For i
            // = 0 the offset is (0.297, 0.297), 0.42 from the axis.
            float a = (float) Math.toRadians(45 + 90 * i);
            b.offset((float) Math.cos(a) * 0.42f, (float) Math.sin(a) * 0.42f);
            b.latheLocal(Profile.nozzle(0.02f, 0.14f, 0.30f, 0.45f), 16, BLACK);
        }
        // Clears the offset left by the last nozzle (at 315°) before the body and rail are added.
        b.offset(0, 0);
        b.lathe(new Profile().at(0, 0).at(0, R0 * 0.9f).at(0.2f, R0).to(7.30f, R0), 32, BODY);
        b.box(0f, R0 - 0.02f, R0 + 0.06f, 0.60f, 7.20f, -0.08f, 0.08f, METAL);
        b = s.stage(7.5f, 0.45f);                                          // second stage
        b.latheLocal(Profile.nozzle(7.52f, 0.20f, 0.45f, 0.30f), 24, BLACK);
        b.lathe(new Profile().at(7.5f, 0).at(7.5f, R0).to(0.5f, R1).to(3.60f, R1), 32, BODY);
        b = s.stage(11.6f, 0.40f);                                         // third stage
        b.latheLocal(Profile.nozzle(11.62f, 0.18f, 0.40f, 0.25f), 24, BLACK);
        b.lathe(new Profile().at(11.6f, 0).at(11.6f, R1).to(2.50f, R1), 32, BODY);
        b.lathe(new Profile().at(14.10f, R1).to(0.60f, R1).to(2.40f, 0.28f).to(1.10f, 0.03f).close(), 32, BODY);   // nose cone
        return s.done();
    }

    /**
     * The stages chain exactly: 0.15 + 6.45 = 6.60 and 6.6 + 2.5 = 9.1. The third stage has no
     * nozzle profile, unlike the first two.
     */
    private static MissileModel trident() {
        // long, slim, three stages — a submarine-launched silhouette
        float L = 13.40f, R = 1.055f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.70f);
        b.latheLocal(Profile.nozzle(0.02f, 0.35f, 0.72f, 0.50f), 28, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, R * 0.92f).at(0.15f, R).to(6.45f, R), 32, BODY);
        b = s.stage(6.60f, 0.50f);
        b.latheLocal(Profile.nozzle(6.62f, 0.25f, 0.52f, 0.25f), 24, BLACK);
        b.lathe(new Profile().at(6.6f, 0).at(6.6f, R).to(2.50f, R), 32, BODY);
        b = s.stage(9.10f, 0.35f);                                         // third stage with nose
        b.lathe(new Profile().at(9.1f, 0).at(9.1f, R).to(2.30f, R).to(0.90f, R * 0.72f).dome(0.5f, 6), 32, BODY);
        // The metal spike starts at 12.60 and has a small bulge to radius 0.10 before ending at
        // radius 0.
        b.latheLocal(new Profile().at(12.60f, 0.05f).to(0.85f, 0.035f).to(0.05f, 0.10f).to(0.030f, 0.0f), 10, METAL);     // nose spike
        return s.done();
    }

    /**
     * The second stage starts at 8.4 and reaches 8.4 + 0.5 + 4.5 = 13.4, the third stage's bottom.
     * The third stage then reaches 13.4 + 3.4 + 0.6 + 5.3 = 22.7 = L. Only the first stage carries
     * fins.
     */
    private static MissileModel topolM() {
        // slim solid-fuel ICBM
        float L = 22.70f, R0 = 0.975f, R1 = 0.805f, R2 = 0.79f;
        Stages s = new Stages(L, R0);
        MeshBuilder b = s.stage(0, 0.65f);
        b.latheLocal(Profile.nozzle(0.02f, 0.30f, 0.70f, 0.55f), 28, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, R0 * 0.9f).at(0.25f, R0).to(8.10f, R0), 32, BODY);
        b.fins(4, 45f, R0, 0.30f, 1.20f, 0.40f, 1.0f, 0.10f, 0.04f, FIN);                  // tail fins
        b = s.stage(8.40f, 0.50f);
        b.latheLocal(Profile.nozzle(8.42f, 0.25f, 0.55f, 0.35f), 28, BLACK);
        b.lathe(new Profile().at(8.4f, 0).at(8.4f, R0).to(0.5f, R1).to(4.50f, R1), 32, BODY);
        b = s.stage(13.40f, 0.45f);
        b.latheLocal(Profile.nozzle(13.42f, 0.22f, 0.48f, 0.30f), 28, BLACK);
        b.lathe(new Profile().at(13.4f, 0).at(13.4f, R2).to(3.40f, R2).to(0.60f, R2).ogive(5.3f, 0.06f, 14).close(), 32, BODY);
        return s.done();
    }

    /**
     * The second stage body reaches 19.9 + 8.80 = 28.70, where the upper profile begins. That
     * profile reaches 28.70 + 2.00 + 2.40 + 2.2 = 35.30 = L before the dome.
     */
    private static MissileModel sarmat() {
        // large liquid-fuel ICBM
        float L = 35.30f, R = 1.50f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 1.10f);                                 // first stage, 4 nozzles
        for (int i = 0; i < 4; i++) {
            float a = (float) Math.toRadians(45 + 90 * i);
            // Four nozzles on the diagonals, 0.72 from the axis.
            b.offset((float) Math.cos(a) * 0.72f, (float) Math.sin(a) * 0.72f);
            b.latheLocal(Profile.nozzle(0.05f, 0.18f, 0.50f, 1.00f), 18, BLACK);
        }
        // Resets the offset so the body and rails are not placed at the last nozzle's position.
        b.offset(0, 0);
        b.lathe(new Profile().at(0, 0).at(0, R * 0.95f).at(0.3f, R).to(19.40f, R), 36, BODY);
        b.box(90f, R - 0.02f, R + 0.10f, 0.80f, 19.20f, -0.12f, 0.12f, METAL);
        b.box(270f, R - 0.02f, R + 0.10f, 0.80f, 19.20f, -0.12f, 0.12f, METAL);
        b = s.stage(19.9f, 0.70f);                                         // second stage
        b.latheLocal(Profile.nozzle(19.95f, 0.25f, 0.75f, 0.70f), 28, BLACK);
        b.lathe(new Profile().at(19.9f, 0).at(19.9f, R).to(8.80f, R), 36, BODY);
        b.lathe(new Profile().at(28.70f, R).to(2.00f, R).to(2.40f, R * 0.72f).ogive(2.2f, 0.25f, 10).dome(0.6f, 4), 36, BODY);
        return s.done();
    }

    private static MissileModel soyuz() {
        // strap-on boosters, core and second stage drop in turn
        float L = 46.30f, D = 2.30f;
        // The reference radius 1.48 is given directly rather than taken from a local variable.
        Stages s = new Stages(L, 1.48f);
        // A lone booster is built into its own builder and mesh outside the stage list. pieceX = D
        // matches the distance at which the four stage-one boosters are placed below.
        MeshBuilder one = new MeshBuilder(L);
        soyuzBooster(one);
        s.piece = one.build();
        s.pieceX = D;

        // All four strap-on boosters go into this one stage mesh, so they separate together.
        MeshBuilder b = s.stage(0, 0.85f);                                  // 4 strap-on boosters
        for (int i = 0; i < 4; i++) {
            // JOML post-multiplies, so each booster is first tilted 2° about Z at its own origin,
            // then moved out D = 2.30 along X, then turned 90°·i about Y. For example, i = 1
            // places it a quarter turn from i = 0.
            b.transform(new Matrix4f().rotateY((float) Math.toRadians(90 * i)).translate(D, 0, 0)
                    .rotateZ((float) Math.toRadians(2f)));
            soyuzBooster(b);
        }
        // Clears the builder's transform before the next stage() call flushes this booster stage.
        b.transform(null);
        // The core also starts at bottom 0, so the first two entries in bottoms are both 0.
        b = s.stage(0, 0.75f);                                              // core: 4 engines + 4 verniers
        // Each pass places one main engine on a diagonal at 0.40 and one vernier at 0°, 90°, 180°
        // or 270° at 0.85, using two offsets.
        for (int i = 0; i < 4; i++) {
            float a = (float) Math.toRadians(45 + 90 * i);
            b.offset((float) Math.cos(a) * 0.40f, (float) Math.sin(a) * 0.40f);
            b.latheLocal(Profile.nozzle(0.02f, 0.11f, 0.30f, 0.75f), 14, BLACK);
            a = (float) Math.toRadians(90 * i);
            b.offset((float) Math.cos(a) * 0.85f, (float) Math.sin(a) * 0.85f);
            b.latheLocal(Profile.nozzle(0.02f, 0.05f, 0.13f, 0.40f), 10, BLACK);
        }
        b.offset(0, 0);
        // Core profile: 0.25 + 14.00 + 5.50 + 6.60 + 0.75 = 27.10, where the truss boxes begin.
        b.lathe(new Profile().at(0, 0).at(0, 0.98f).at(0.25f, 1.03f).to(14.00f, 1.03f)
                .to(5.50f, 1.475f).to(6.60f, 1.475f).to(0.75f, 1.33f).close(), 36, BODY);
        // Twelve boxes at 30° steps cover the whole circle between 27.10 and 27.80, at radius
        // 1.24–1.32, just inside the 1.33 ring.
        for (int i = 0; i < 12; i++)                                        // interstage truss
            b.box(30 * i, 1.24f, 1.32f, 27.10f, 27.80f, -0.04f, 0.04f, METAL);
        // The ring runs 27.75 + 0.05 = 27.80, exactly the second stage's bottom.
        b.lathe(new Profile().at(27.75f, 0).at(27.75f, 1.33f).to(0.05f, 1.33f).close(), 36, METAL);   // separation ring
        b = s.stage(27.8f, 0.60f);                                          // second stage — 4 nozzles
        for (int i = 0; i < 4; i++) {
            float a = (float) Math.toRadians(45 + 90 * i);
            b.offset((float) Math.cos(a) * 0.45f, (float) Math.sin(a) * 0.45f);
            // These nozzles start at 27.85, 0.05 above the stage bottom.
            b.latheLocal(Profile.nozzle(27.85f, 0.08f, 0.24f, 0.55f), 12, BLACK);
        }
        b.offset(0, 0);
        // The upper stage and fairing reach 27.80 + 6.70 + 0.60 + 6.50 + 4.7 = 46.30 = L.
        b.lathe(new Profile().at(27.80f, 0).at(27.80f, 1.33f).to(6.70f, 1.33f)
                .to(0.60f, 1.65f).to(6.50f, 1.65f).ogive(4.7f, 0.12f, 12).dome(0.5f, 3), 36, BODY);     // fairing nose
        return s.done();
    }

    /** One Soyuz strap-on booster at its local origin; transform the builder to place it around the core. */
    private static void soyuzBooster(MeshBuilder b) {
        // Nozzles on the diagonals 0.42 from the booster's own axis. They are drawn in local
        // coordinates, so any transform the caller has set moves them with the booster.
        for (int i = 0; i < 4; i++) {                                       // 4 nozzles
            float a = (float) Math.toRadians(45 + 90 * i);
            b.offset((float) Math.cos(a) * 0.42f, (float) Math.sin(a) * 0.42f);
            b.latheLocal(Profile.nozzle(0.02f, 0.11f, 0.30f, 0.75f), 12, BLACK);
        }
        // Resets only the offset; a transform set by the caller stays in force for the body and
        // fin.
        b.offset(0, 0);
        // The booster body spans 0.60 + 14.40 + 4.6 = 19.60 from its base and narrows from radius
        // 1.34 to 0.62 before the ogive tip.
        b.lathe(new Profile().at(0, 0).at(0, 1.22f).to(0.60f, 1.34f).to(14.40f, 0.62f)
                .ogive(4.6f, 0.05f, 8).close(), 28, BODY);
        // One fin per booster, drawn in the local frame, so the caller's rotation turns it
        // together with its booster.
        b.fin(0f, 1.28f, 0.20f, 1.60f, 0.85f, 0.60f, 0.50f, 0.07f, FIN);    // stabilizer fin
    }

    /**
     * The stages start at 9.0 and 14.5, and the last one reaches 14.5 + 0.3 + 2.2 + 4.0 = 21.0 =
     * L. Each upper stage first narrows to the next radius (R0 → R1 → R2).
     */
    private static MissileModel df41() {
        // three-stage ICBM
        float L = 21.00f, R0 = 1.12f, R1 = 1.00f, R2 = 0.90f;
        Stages s = new Stages(L, R0);
        MeshBuilder b = s.stage(0, 0.75f);
        b.latheLocal(Profile.nozzle(0.02f, 0.35f, 0.80f, 0.60f), 28, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, R0 * 0.9f).at(0.25f, R0).to(8.60f, R0), 32, BODY);
        b = s.stage(9.00f, 0.60f);
        b.latheLocal(Profile.nozzle(9.02f, 0.28f, 0.62f, 0.40f), 28, BLACK);
        b.lathe(new Profile().at(9.0f, 0).at(9.0f, R0).to(0.4f, R1).to(5.0f, R1), 32, BODY);
        b = s.stage(14.50f, 0.50f);
        b.latheLocal(Profile.nozzle(14.52f, 0.22f, 0.52f, 0.30f), 28, BLACK);
        b.lathe(new Profile().at(14.5f, 0).at(14.5f, R1).to(0.3f, R2).to(2.20f, R2).ogive(4.0f, 0.10f, 12).close(), 32, BODY);
        return s.done();
    }

    /**
     * The body profile reaches 0.05 + 6.15 + 1.30 = 7.50 = L.
     */
    private static MissileModel s400() {
        // SAM with four tail fins
        float L = 7.50f, R = 0.2575f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.17f);
        b.latheLocal(Profile.nozzle(0.02f, 0.10f, 0.18f, 0.15f), 20, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.22f).at(0.05f, R).to(6.15f, R).ogive(1.30f, 0.02f, 9).close(), 24, BODY);
        b.fins(4, 45f, R, 0.05f, 0.75f, 0.42f, 0.35f, 0.45f, 0.025f, FIN);
        b.box(0f, R - 0.01f, R + 0.03f, 0.90f, 6.00f, -0.035f, 0.035f, METAL);             // side rail
        return s.done();
    }

    /**
     * The body profile reaches 0.04 + 4.40 + 0.76 = 5.20 = L.
     */
    private static MissileModel patriot() {
        // slim PAC-3 interceptor
        float L = 5.20f, R = 0.145f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.10f);
        b.latheLocal(Profile.nozzle(0.02f, 0.06f, 0.11f, 0.10f), 18, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.12f).at(0.04f, R).to(4.40f, R).ogive(0.76f, 0.03f, 8).close(), 22, BODY);
        b.fins(4, 45f, R, 0.04f, 0.55f, 0.32f, 0.30f, 0.25f, 0.02f, FIN);                  // tail fins
        // The band spans 4.05 to 4.27 at R*1.02, standing slightly proud of the body.
        b.latheLocal(new Profile().at(4.05f, R * 1.02f).to(0.22f, R * 1.02f), 22, BLACK); // band below the nose
        return s.done();
    }

    /**
     * The body profile reaches 0.03 + 2.50 + 0.47 = 3.00 = L. The tail fins and canards both start
     * at 45°, so the canards line up with the tail fins.
     */
    private static MissileModel tamir() {
        // small fast body with cruciform fins
        float L = 3.00f, R = 0.080f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.055f);
        b.latheLocal(Profile.nozzle(0.02f, 0.035f, 0.060f, 0.060f), 16, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.07f).at(0.03f, R).to(2.50f, R).ogive(0.47f, 0.012f, 7).close(), 18, BODY);
        b.fins(4, 45f, R, 0.03f, 0.35f, 0.12f, 0.20f, 0.12f, 0.012f, FIN);                 // tail fins
        b.fins(4, 45f, R, 2.30f, 0.14f, 0.07f, 0.06f, 0.05f, 0.008f, FIN);                 // four small canards
        return s.done();
    }

    /**
     * Booster and dart share one stage mesh. The booster tapers to r at 0.03 + 1.35 + 0.08 = 1.46,
     * and the dart profile starts at 1.43, overlapping it by 0.03. The dart ends at 1.43 + 1.40 +
     * 0.37 = 3.20 = L.
     */
    private static MissileModel pantsir() {
        // booster section carrying a slimmer dart
        float L = 3.20f, R = 0.085f, r = 0.045f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.060f);
        b.latheLocal(Profile.nozzle(0.02f, 0.04f, 0.065f, 0.060f), 14, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.075f).at(0.03f, R).to(1.35f, R).to(0.08f, r).close(), 16, BODY);
        b.fins(4, 45f, R, 0.04f, 0.40f, 0.16f, 0.22f, 0.20f, 0.012f, FIN);
        b.lathe(new Profile().at(1.43f, 0).at(1.43f, r).to(1.40f, r).ogive(0.37f, 0.008f, 6).close(), 14, BODY);   // dart
        // The dart's fins are rooted at the slimmer radius r = 0.045 near its nose end.
        b.fins(4, 0f, r, 2.55f, 0.12f, 0.06f, 0.05f, 0.04f, 0.008f, FIN);
        return s.done();
    }

    /**
     * The shroud profile starts at -0.1, behind the body's base at 0, and stays between radius
     * 0.60 and 0.66, around the narrow tail.
     */
    private static MissileModel poseidon() {
        // large underwater drone
        float L = 20.00f, R = 0.80f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.40f);
        b.latheLocal(new Profile().at(-0.1f, 0.35f).at(-0.1f, 0.62f).to(1.4f, 0.66f).to(0.05f, 0.60f), 22, METAL);    // propulsor shroud
        // The body widens from 0.30 to 0.62 and then to R over 2.20 + 1.50 before its long
        // straight section.
        b.lathe(new Profile().at(0, 0).at(0, 0.30f).to(2.20f, 0.62f).to(1.50f, R).to(14.40f, R).dome(1.4f, 8), 26, BODY);
        b.fins(4, 0f, 0.62f, 1.60f, 1.80f, 0.80f, 1.2f, 0.40f, 0.05f, FIN);                // tail fins
        return s.done();
    }

    /**
     * The profile reaches 0.55 + 4.00 + 0.25 + 1.00 + 0.37 = 6.17 = L. It widens to 0.19 behind
     * the nose taper, and no fins are added.
     */
    private static MissileModel thaad() {
        // single-stage interceptor
        float L = 6.17f, R = 0.17f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.12f);
        b.latheLocal(Profile.nozzle(0.02f, 0.07f, 0.13f, 0.12f), 16, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.27f).to(0.55f, R).to(4.00f, R).to(0.25f, 0.19f)
                .to(1.00f, 0.15f).ogive(0.37f, 0.02f, 6).close(), 20, BODY);
        return s.done();
    }

    /**
     * The body profile reaches 0.04 + 6.20 + 1.36 = 7.60 = L.
     */
    private static MissileModel s500() {
        // single-stage SAM
        float L = 7.60f, R = 0.26f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.18f);
        b.latheLocal(Profile.nozzle(0.02f, 0.10f, 0.20f, 0.16f), 18, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.24f).at(0.04f, R).to(6.20f, R).ogive(1.36f, 0.015f, 8).close(), 22, BODY);
        b.fins(4, 45f, R, 0.05f, 0.70f, 0.22f, 0.50f, 0.10f, 0.02f, FIN);                  // tail fins
        // The front fins start at 5.95, on the ogive section that begins at 6.24, so their roots
        // use the reduced radius R*0.9.
        b.fins(4, 45f, R * 0.9f, 5.95f, 0.30f, 0.10f, 0.15f, 0.10f, 0.012f, FIN);         // front control fins
        return s.done();
    }

    /**
     * The first stage ends at 0.06 + 5.25 + 0.24 = 5.55, the second stage's bottom, tapered to r +
     * 0.02, just wider than that stage's radius r. The second stage reaches 5.55 + 3.00 + 1.45 =
     * 10.00 = L.
     */
    private static MissileModel a235() {
        // two-stage interceptor
        float L = 10.00f, R = 0.50f, r = 0.36f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.34f);
        b.latheLocal(Profile.nozzle(0.02f, 0.20f, 0.40f, 0.30f), 22, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.46f).at(0.06f, R).to(5.25f, R).to(0.24f, r + 0.02f), 24, BODY);
        b.fins(4, 45f, R, 0.10f, 1.10f, 0.35f, 0.80f, 0.20f, 0.03f, FIN);
        b = s.stage(5.55f, 0.24f);                                         // second stage
        b.latheLocal(Profile.nozzle(5.57f, 0.12f, 0.26f, 0.22f), 18, BLACK);
        b.lathe(new Profile().at(5.55f, 0).at(5.55f, r).to(3.00f, r).ogive(1.45f, 0.03f, 8).close(), 22, BODY);
        return s.done();
    }

    /**
     * The body profile reaches 0.02 + 2.28 + 0.57 = 2.87 = L.
     */
    private static MissileModel grad() {
        // unguided 122 mm rocket
        float L = 2.87f, R = 0.061f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.045f);
        b.latheLocal(Profile.nozzle(0.02f, 0.03f, 0.05f, 0.045f), 12, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.055f).at(0.02f, R).to(2.28f, R).ogive(0.57f, 0.006f, 6).close(), 14, BODY);
        b.fins(4, 45f, R, 0.01f, 0.22f, 0.075f, 0.20f, 0f, 0.008f, FIN);
        // The band covers 2.06–2.10 at R + 0.01, just proud of the body.
        b.cylinder(2.06f, 2.10f, R + 0.01f, 14, METAL, false);     // band
        return s.done();
    }

    /**
     * The narrow motor section r runs to 0.03 + 1.90 = 1.93 and widens to R over 0.08. The profile
     * totals 3.30 = L.
     */
    private static MissileModel tos() {
        // heavy unguided rocket with a wider warhead section
        float L = 3.30f, R = 0.110f, r = 0.090f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.07f);
        b.latheLocal(Profile.nozzle(0.02f, 0.05f, 0.08f, 0.06f), 14, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, r - 0.01f).at(0.03f, r).to(1.90f, r).to(0.08f, R).to(0.95f, R)
                .ogive(0.34f, 0.04f, 5).close(), 16, BODY);
        // The fins are rooted at the motor radius r, not the wider warhead radius R.
        b.fins(4, 45f, r, 0.02f, 0.30f, 0.11f, 0.26f, 0.02f, 0.01f, FIN);
        return s.done();
    }

    /**
     * The body profile reaches 0.04 + 6.55 + 1.01 = 7.60 = L. The canards at 6.75 sit on the
     * ogive, hence the root radius R*0.9.
     */
    private static MissileModel tornado() {
        // MLRS rocket with tail fins and canards
        float L = 7.60f, R = 0.150f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.11f);
        b.latheLocal(Profile.nozzle(0.02f, 0.07f, 0.12f, 0.10f), 18, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.14f).at(0.04f, R).to(6.55f, R).ogive(1.01f, 0.012f, 8).close(), 20, BODY);
        b.fins(4, 45f, R, 0.03f, 0.55f, 0.24f, 0.45f, 0.04f, 0.016f, FIN);
        b.fins(4, 45f, R * 0.9f, 6.75f, 0.18f, 0.09f, 0.10f, 0.05f, 0.010f, FIN);
        b.cylinder(5.60f, 5.66f, R + 0.01f, 20, METAL, false);     // band
        return s.done();
    }

    /** Glide bomb: streamlined body with tail fins, a mounting rail and wings hung below the rail. */
    private static MissileModel glideBomb(float L, float R, float wingSpan) {
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.010f);
        b.lathe(new Profile().at(0, 0).at(0, R * 0.42f).to(L * 0.20f, R).to(L * 0.48f, R)
                .ogive(L * 0.32f, 0.02f, 10).close(), 24, BODY);
        // Tail fins are rooted at R*0.45, on the narrowed rear section that starts at radius
        // R*0.42.
        b.fins(4, 45f, R * 0.45f, 0.02f, L * 0.15f, R * 1.2f, L * 0.08f, L * 0.06f, 0.02f, FIN);
        b.box(270f, R - 0.02f, R + 0.07f, L * 0.26f, L * 0.80f, -0.06f, 0.06f, METAL);     // mounting rail
        // wings, offset below the rail
        b.offset(0, -(R + 0.07f));
        b.fin(0f, 0.010f, L * 0.40f, L * 0.16f, wingSpan, L * 0.11f, L * 0.03f, 0.020f, FIN);
        b.fin(180f, 0.010f, L * 0.40f, L * 0.16f, wingSpan, L * 0.11f, L * 0.03f, 0.020f, FIN);
        // Clears the offset before done(), so it does not carry into anything added later.
        b.offset(0, 0);
        return s.done();
    }

    /**
     * The body profile reaches 0.03 + 3.25 + 0.66 = 3.94 = L. The canards at 3.20 sit at R*0.95,
     * on the ogive start at 3.28.
     */
    private static MissileModel gmlrs() {
        float L = 3.94f, R = 0.1135f;
        Stages s = new Stages(L, R);
        MeshBuilder b = s.stage(0, 0.080f);
        b.latheLocal(Profile.nozzle(0.02f, 0.05f, 0.09f, 0.070f), 16, BLACK);
        b.lathe(new Profile().at(0, 0).at(0, 0.105f).at(0.03f, R).to(3.25f, R).ogive(0.66f, 0.010f, 7).close(), 18, BODY);
        b.fins(4, 45f, R, 0.02f, 0.34f, 0.15f, 0.30f, 0.02f, 0.010f, FIN);                 // tail fins
        b.fins(4, 45f, R * 0.95f, 3.20f, 0.14f, 0.07f, 0.07f, 0.04f, 0.008f, FIN);         // canards
        return s.done();
    }

    /** Builds and caches the models of all missile types up front. */
    public static void warmAll() {
        // Each get() call fills the cache for one type, so later lookups skip building. An id that
        // appears twice in the list is built only once.
        for (MissileType t : MissileTypes.all()) get(t);
    }
}
