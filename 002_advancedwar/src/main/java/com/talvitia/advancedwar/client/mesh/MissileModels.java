/*
 * Turns each missile type into a MissileModel built from CPU meshes and caches the result under
 * the type's id. get looks the id up in CACHE and, on a miss, runs build, which switches on the id
 * to pick a builder method; warmAll fills the cache for every type from MissileTypes.all(), and
 * clear empties it so the next get rebuilds. Each builder creates a Stages collector, calls stage
 * once per section, draws lathed profiles, fins and boxes into the MeshBuilder it gets back, and
 * ends with done. done turns the collected meshes and the per-stage bottom and nozzle values into
 * the model.
 */
package com.talvitia.advancedwar.client.mesh;

import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/** Baut die Raketen-Typen als CPU-Meshes und hält sie je Typ-ID im Cache. */
public final class MissileModels {
    /**
     * Shared static state keyed by MissileType.id, so two types with the same id get the same
     * model object. Entries stay until clear is called; there is no size limit or eviction.
     */
    private static final Map<String, MissileModel> CACHE = new HashMap<>();

    private MissileModels() {}

    /** Liefert das Modell des Typs; beim ersten Zugriff wird es gebaut und gecacht. */
    public static MissileModel get(MissileType t) {
        // build runs only when the id has no entry, so each model is built once per id between
        // clears. t.id is read first, so a null type throws a NullPointerException.
        return CACHE.computeIfAbsent(t.id, k -> build(t));
    }

    /** Verwirft alle gecachten Modelle, sie werden beim nächsten Zugriff neu gebaut. */
    public static void clear() {
        // Models that callers already got from get stay usable; only the map drops its references
        // to them.
        CACHE.clear();
    }

    //  ───── Baumeister ─────

    /** Sammelt die Meshes der einzelnen Stufen samt Unterkante und Düsenradius je Stufe. */
    private static final class Stages {
        /**
         * length is handed to every stage's MeshBuilder, not just the first. meshes, bottoms and
         * nozzles are filled in step, so index i of each list describes the same stage.
         */
        final float length; final List<Mesh> meshes = new ArrayList<>();
        final List<Float> bottoms = new ArrayList<>(); final List<Float> nozzles = new ArrayList<>();
        /**
         * cur is null until the first stage call and then always holds the stage still being
         * drawn. radius is passed through to the model unchanged.
         */
        MeshBuilder cur; float radius;
        Stages(float length, float radius) { this.length = length; this.radius = radius; }
        /** Laufende Stufe abschließen und eine neue anfangen; bottomY = Unterkante der Stufe,
         *  nozzleR = Radius der zugehörigen Düse. */

        MeshBuilder stage(float bottomY, float nozzleR) {
            // The previous stage's mesh is built only when the next stage starts, so a builder
            // returned earlier must not be drawn into after this call. On the first call cur is
            // null and nothing is added.
            if (cur != null) meshes.add(cur.build());
            cur = new MeshBuilder(length);
            // The bottom and nozzle values are stored when the stage opens, while its mesh is
            // stored later, at the next stage call or in done; the lists still line up one entry
            // per stage.
            bottoms.add(bottomY); nozzles.add(nozzleR);
            return cur;
        }
        //  optionales Einzelteil (z. B. ein seitlicher Booster) mit seinem seitlichen Abstand
        Mesh piece; float pieceX;
        /**
         * Requires at least one earlier stage call; otherwise cur is null and cur.build() throws.
         * piece and pieceX stay null and 0 unless a builder sets them, and only soyuz does.
         */
        MissileModel done() {
            meshes.add(cur.build());
            // The boxed Float lists are copied into float arrays of the same length as meshes,
            // ready for the MissileModel constructor.
            float[] b = new float[bottoms.size()], n = new float[nozzles.size()];
            for (int i = 0; i < b.length; i++) { b[i] = bottoms.get(i); n[i] = nozzles.get(i); }
            return new MissileModel(meshes, b, n, length, radius, piece, pieceX);
        }
    }

    /**
     * Each case picks the builder for one id. Several ids share a builder with different size
     * arguments, such as the fab and heli rocket entries.
     */
    private static MissileModel build(MissileType t) {
        return switch (t.id) {
            //  — MANPADS & Panzerabwehr
            case "igla"     -> igla();
            case "stinger"  -> stinger();
            case "kornet"   -> kornet();
            case "javelin"  -> javelin();
            case "spike"    -> spike();
            case "nlaw"     -> nlaw();
            // — taktisch ballistisch
            case "atacms"   -> atacms();
            case "iskander" -> iskander();
            case "df21d"    -> df21d();
            // — Marschflugkörper
            case "tomahawk"    -> tomahawk();
            case "kalibr"      -> kalibr();
            case "storm_shadow"-> stormShadow();
            // — Hyperschall
            case "kinzhal"  -> kinzhal();
            case "zircon"   -> zircon();
            case "oreshnik" -> oreshnik();
            // — strategisch
            case "minuteman" -> minuteman();
            case "trident"   -> trident();
            case "topol_m"   -> topolM();
            case "sarmat"    -> sarmat();
            case "soyuz"     -> soyuz();
            case "df41"      -> df41();
            case "s400"         -> s400();
            case "patriot"      -> patriot();
            case "tamir"        -> tamir();
            case "pantsir"      -> pantsir();
            case "poseidon"     -> poseidon();
            case "thaad"        -> thaad();
            case "s500"         -> s500();
            case "a235"         -> a235();
            case "grad"         -> grad();
            case "tos"          -> tos();
            case "tornado"      -> tornado();
            case "gmlrs"        -> gmlrs();
            // glideBomb takes length, body radius and wing span. For example, fab500 gets a 2.47
            // long, 0.2 radius body with a 1.2 span.
            case "fab250"       -> glideBomb(1.96f, 0.1625f, 0.95f);
            case "fab500"       -> glideBomb(2.47f, 0.2f, 1.2f);
            case "fab1500"      -> glideBomb(3.0f, 0.29f, 1.45f);
            case "jdam_er"      -> glideBomb(2.25f, 0.135f, 1.1f);
            case "mk82"         -> lowDragBomb(2.21f, 0.1365f);
            // hellfire and kh_bpla run the same builder but are cached under separate ids, so each
            // gets its own identical model.
            case "hellfire",
                 "kh_bpla"      -> hellfire();
            case "vikhr"        -> vikhr();
            case "s8"           -> heliRocket(1.57f, 0.04f);
            case "hydra70"      -> heliRocket(1.06f, 0.035f);
            case "gbu12"        -> paveway(3.27f, 0.1365f);
            // Any id not listed falls back to the igla model, which is then cached under that
            // unknown id.
            default             -> igla();
        };
    }

    private static MissileModel igla() {
        // L is passed both as the model length and as every stage's MeshBuilder length; R is the
        // body radius that fins and the seeker use.
        float L = 1.57f, R = 0.036f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.022f);
        b.latheLocal(Profile.nozzle(0.03f, 0.014f, 0.024f, 0.03f), 12, MeshBuilder.BLACK);
        // The body profile steps add up to 0.03 + 1.3 + 0.02 = 1.35, the height where the glass
        // dome below begins, so the seeker starts where the body ends.
        b.lathe(new Profile().at(0, 0).at(0, 0.03f).at(0.03f, R).to(1.3f, R).to(0.02f, R * 0.97f), 16, MeshBuilder.BODY);
        //  Suchkopf-Haube

        b.latheLocal(new Profile().at(1.35f, R * 0.97f).dome(0.9f, 5), 16, MeshBuilder.GLASS);
        //  Spitze vor dem Sucher
        b.latheLocal(new Profile().at(1.37f, 0.006f).to(0.15f, 0.005f).to(0.035f, 0), 8, MeshBuilder.METAL);
        // Two small groups of fins sit near the nose at 1.38 and 1.22. The tail group follows at
        // 0.03.
        b.fins(3, 90, 0.004f, 1.38f, 0.025f, 0.012f, 0.015f, 0.01f, 0.002f, MeshBuilder.METAL);
        b.fins(2, 0, R, 1.22f, 0.07f, 0.028f, 0.03f, 0.03f, 0.003f, MeshBuilder.FIN);
        //  Heckflossen
        b.fins(4, 45, R, 0.03f, 0.11f, 0.055f, 0.08f, 0.02f, 0.003f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel stinger() {
        float L = 1.52f, R = 0.035f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.022f);
        b.latheLocal(Profile.nozzle(0.03f, 0.014f, 0.025f, 0.03f), 12, MeshBuilder.BLACK);
        // The steps add up to 0.03 + 1.32 + 0.06 = 1.41, which is where the glass dome starts.
        b.lathe(new Profile().at(0, 0).at(0, 0.03f).at(0.03f, R).to(1.32f, R).to(0.06f, R * 0.95f), 16, MeshBuilder.BODY);
        //  Suchkopf-Haube

        b.latheLocal(new Profile().at(1.41f, R * 0.95f).dome(1.0f, 6), 16, MeshBuilder.GLASS);
        b.fins(4, 0, R, 1.18f, 0.08f, 0.03f, 0.03f, 0.035f, 0.003f, MeshBuilder.FIN);
        b.fins(4, 45, R, 0.03f, 0.1f, 0.06f, 0.08f, 0.015f, 0.003f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel kornet() {
        float L = 1.2f, R = 0.076f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.03f);
        // The steps add up to 0.04 + 0.9 + 0.14 = 1.08, the height where the metal tip profile
        // begins.
        b.lathe(new Profile().at(0, 0).at(0, 0.05f).at(0.04f, R).to(0.9f, R).ogive(0.14f,0.02f,5), 18, MeshBuilder.BODY);
        //  Spitze
        b.latheLocal(new Profile().at(1.08f, 0.022f).to(0.1f, 0.018f).to(0.02f, 0), 10, MeshBuilder.METAL);
        // The boxes at 90 and 270 use the same sizes, so they form a mirrored pair on opposite
        // sides of the body.
        b.box(90, R-0.01f, R+0.035f, 0.55f, 0.62f, -0.02f, 0.02f, MeshBuilder.BLACK);
        b.box(270, R-0.01f, R+0.035f, 0.55f, 0.62f, -0.02f, 0.02f, MeshBuilder.BLACK);
        b.fins(2, 0, R, 0.86f, 0.08f, 0.05f, 0.04f, 0.03f, 0.004f, MeshBuilder.FIN);
        b.fins(4, 45, R, 0.02f, 0.2f, 0.11f, 0.12f, 0.06f, 0.003f, MeshBuilder.FIN);
        //  Glasscheibe am Heck
        b.latheLocal(new Profile().at(-.01f,0).at(-.01f,0.03f).at(0,0.03f), 10, MeshBuilder.GLASS);
        return s.done();
    }

    private static MissileModel javelin() {
        float L = 1.1f, R = 0.0635f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.03f);
        b.latheLocal(Profile.nozzle(0.02f, 0.02f, 0.035f, 0.03f), 12, MeshBuilder.BLACK);
        // The steps add up to 0.02 + 0.95 + 0.03 = 1.0, where the seeker dome starts.
        b.lathe(new Profile().at(0,0).at(0, 0.05f).at(0.02f, R).to(0.95f, R).to(0.03f, R * 0.96f), 18, MeshBuilder.BODY);
        b.latheLocal(new Profile().at(1.0f, R * 0.96f).dome(1.1f, 6), 18, MeshBuilder.GLASS);
        // The eight fins sit mid-body at height 0.5, and the four below at the tail, 0.02.
        b.fins(8, 22.5f, R, 0.5f, 0.12f, 0.09f, 0.07f, 0.05f, 0.003f, MeshBuilder.FIN);
        b.fins(4, 45, R, 0.02f, 0.09f, 0.08f, 0.06f, 0.03f, 0.003f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel spike() {
        float L = 1.2f, R = 0.085f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.035f);
        b.latheLocal(Profile.nozzle(0.02f, 0.025f, 0.04f, 0.03f), 12, MeshBuilder.BLACK);
        // The steps add up to 0.02 + 0.98 + 0.05 = 1.05, the dome start; the seeker box at 1.08 to
        // 1.14 then sits on the dome.
        b.lathe(new Profile().at(0,0).at(0, 0.06f).at(0.02f, R).to(0.98f, R).to(0.05f, R * 0.9f), 18, MeshBuilder.BODY);
        b.latheLocal(new Profile().at(1.05f, R * 0.9f).dome(0.9f, 6), 18, MeshBuilder.GLASS);
        //  Sucher-Block am Dome
        b.box(0, R*0.2f, R*0.8f, 1.08f, 1.14f, -0.02f, 0.02f, MeshBuilder.BLACK);
        b.fins(4, 45, R, 0.42f, 0.2f, 0.14f, 0.12f, 0.06f, 0.004f, MeshBuilder.FIN);
        b.fins(4, 0, R, 0.02f, 0.08f, 0.06f, 0.05f, 0.03f, 0.003f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel nlaw() {
        float L = 0.95f, R = 0.075f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.03f);
        b.latheLocal(Profile.nozzle(0.02f, 0.02f, 0.035f, 0.02f), 12, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, 0.055f).at(0.03f, R).to(0.75f, R).ogive(0.17f,0.03f,5).close(), 18, MeshBuilder.BODY);
        b.box(90, R-0.005f, R+0.004f, 0.5f, 0.64f, -0.04f, 0.04f, MeshBuilder.ACCENT);
        b.fins(4, 45, R, 0.02f, 0.12f, 0.09f, 0.08f, 0.04f, 0.003f, MeshBuilder.FIN);
        b.fins(2, 0, R, 0.55f, 0.1f, 0.05f, 0.06f, 0.03f, 0.003f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel atacms() {
        float L = 3.98f, R = 0.305f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.2f);
        b.latheLocal(Profile.nozzle(0.02f, 0.12f, 0.20f, 0.18f), 20, MeshBuilder.BLACK);
        // The steps reach 0.05 + 2.55 + 1.28 = 3.88, where the nose has narrowed to radius 0.03.
        b.lathe(new Profile().at(0,0).at(0, 0.28f).at(0.05f, R).to(2.55f, R).to(1.28f, 0.03f).close(), 24, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.05f, 0.62f, 0.34f, 0.2f, 0.34f, 0.025f, MeshBuilder.FIN);
        b.box(180, R-0.01f, R+0.035f, 0.7f, 2.4f, -0.04f, 0.04f, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel iskander() {
        float L = 7.3f, R = 0.46f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.3f);
        b.latheLocal(Profile.nozzle(0.02f, 0.2f, 0.32f, 0.25f), 24, MeshBuilder.BLACK);
        // The steps add up to 0.35 + 4.6 + 2.35 = 7.3, which equals L, so the ogive nose ends at
        // the model's full length.
        b.lathe(new Profile().at(0,0).at(0, 0.40f).at(0.35f, R).to(4.6f, R).ogive(2.35f,0.04f,10).close(), 28, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.1f, 0.9f, 0.32f, 0.35f, 0.45f, 0.03f, MeshBuilder.FIN);
        b.box(0, R-0.01f, R+0.03f, 0.6f, 4.6f, -0.05f, 0.05f, MeshBuilder.METAL);
        b.box(180, R-0.01f, R+0.03f, 0.6f, 4.6f, -0.05f, 0.05f, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel df21d() {
        float L = 10.7f, R = 0.70f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.45f);
        b.latheLocal(Profile.nozzle(0.02f, 0.3f, 0.48f, 0.35f), 24, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, 0.6f).at(0.2f, R).to(5.3f, R), 28, MeshBuilder.BODY);
        // The second stage starts at 5.5, the end of the first stage's body: 0.2 + 5.3.
        b = s.stage(5.5f, 0.35f);
        b.lathe(new Profile().at(5.5f,0).at(5.5f, R).to(2.6f, R).to(0.15f, R*0.95f), 28, MeshBuilder.BODY);
        // The nose starts at 8.25 = 5.5 + 2.6 + 0.15, where the previous profile ends; the fins
        // are placed at the same height.
        b.lathe(new Profile().at(8.25f, R*0.95f).to(1.6f, 0.32f).to(0.8f, 0.05f).close(), 28, MeshBuilder.BODY);
        b.fins(4, 45, R*0.95f, 8.25f, 0.45f, 0.18f, 0.2f, 0.25f, 0.03f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel tomahawk() {
        float L = 6.25f, R = 0.26f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.18f);
        //  Booster-Stufe unten
        b.latheLocal(Profile.nozzle(0.02f, 0.12f, 0.19f, 0.15f), 20, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, 0.22f).at(0.05f, R).to(0.6f, R), 24, MeshBuilder.BODY);
        // The cruise stage starts at 0.65 = 0.05 + 0.6, the top of the booster body.
        b = s.stage(0.65f, 0.1f); //  Marschkörper
        // The nozzle starts 0.02 above the stage bottom, the same gap as the first stage's nozzle
        // at 0.02 above 0.
        b.latheLocal(Profile.nozzle(0.67f,0.08f,0.12f, 0.02f), 16, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0.65f,0).at(0.65f, 0.2f).at(0.8f,R).to(4.9f, R).ogive(0.7f,0.06f,8).close(), 24, MeshBuilder.BODY);
        // Both wings use the same sizes at 0 and 180, so they mirror each other across the body.
        b.fin(0, R*0.6f, 3.0f, 0.36f, 1.34f, 0.3f, 0.03f, 0.03f, MeshBuilder.FIN); //  Tragflächen
        b.fin(180, R*0.6f, 3.0f, 0.36f, 1.34f, 0.3f, 0.03f, 0.03f, MeshBuilder.FIN);
        b.fins(4, 45, R, 0.72f, 0.36f, 0.33f, 0.2f, 0.16f, 0.02f, MeshBuilder.FIN);
        b.box(90, R-0.04f, R+0.12f, 1.35f, 2.05f, -0.13f, 0.13f, MeshBuilder.METAL);
        b.box(90, R+0.02f, R+0.12f, 2.02f, 2.06f, -0.11f, 0.11f, MeshBuilder.BLACK);
        return s.done();
    }

    private static MissileModel kalibr() {
        float L = 6.2f, R = 0.2665f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.18f);
        //  Booster-Stufe unten
        b.latheLocal(Profile.nozzle(0.02f, 0.12f, 0.20f, 0.16f), 20, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, 0.23f).at(0.05f, R).to(0.85f, R), 24, MeshBuilder.BODY);
        b.fins(4,45,R,0.05f,0.40f,0.22f,0.25f,0.12f,0.02f, MeshBuilder.FIN);
        // This stage starts at 0.95, while the booster body ends at 0.05 + 0.85 = 0.9, leaving a
        // 0.05 gap between the two meshes.
        b = s.stage(0.95f, 0.1f);
        b.latheLocal(Profile.nozzle(0.97f,0.08f,0.12f, 0.02f), 16, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0.95f,0).at(0.95f, 0.20f).at(1.1f,R).to(4.25f, R).ogive(0.95f,0.04f,9).close(), 24, MeshBuilder.BODY);
        b.fin(0, R*0.6f, 3.2f, 0.4f, 1.45f, 0.26f, 0.08f, 0.03f, MeshBuilder.FIN); //  Tragflächen
        b.fin(180, R*0.6f, 3.2f, 0.4f, 1.45f, 0.26f, 0.08f, 0.03f, MeshBuilder.FIN);
        b.fins(4, 45, R, 1.0f, 0.34f, 0.3f, 0.18f, 0.14f, 0.02f, MeshBuilder.FIN);
        b.box(90, R-0.04f, R+0.11f, 1.6f, 2.3f, -0.12f, 0.12f, MeshBuilder.METAL);
        b.box(90, R+0.02f, R+0.11f, 2.27f, 2.31f, -0.10f, 0.10f, MeshBuilder.BLACK);
        return s.done();
    }

    private static MissileModel stormShadow() {
        float L = 5.1f, R = 0.315f, sz = 0.76f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0,0.1f);
        // The steps add up to 0.35 + 3.65 + 0.75 + 0.35 = 5.1, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.18f).at(0.35f, R).to(3.65f, R).to(0.75f, R*0.55f).to(0.35f,0.03f).close(), 24, MeshBuilder.BODY, 1.0f, sz, true); //  Rumpf abgeflacht (sz)
        b.latheLocal(Profile.nozzle(0.02f,0.1f,0.12f, 0.04f), 14, MeshBuilder.BLACK);
        //  Tragflächen
        b.fin(0, R*0.7f, 2.2f, 0.7f, 1.2f, 0.3f, 0.5f, 0.035f, MeshBuilder.FIN);
        b.fin(180, R*0.7f, 2.2f, 0.7f, 1.2f, 0.3f, 0.5f, 0.035f, MeshBuilder.FIN);
        //  Heckruder
        b.fin(0, R, 0.2f, 0.45f, 0.36f, 0.25f, 0.2f, 0.02f, MeshBuilder.FIN);
        b.fin(180, R, 0.2f, 0.45f, 0.36f, 0.25f, 0.2f, 0.02f, MeshBuilder.FIN);
        // The rudders at 90 and 270 sit at radius R*sz = 0.2394 instead of R, matching the
        // flattened hull on that axis. The boxes below use R*sz for the same reason.
        b.fin(90, R*sz, 0.2f, 0.45f, 0.30f, 0.25f, 0.22f, 0.02f, MeshBuilder.FIN);
        b.fin(270, R*sz, 0.2f, 0.45f, 0.30f, 0.25f, 0.22f, 0.02f, MeshBuilder.FIN);
        b.box(90, R*sz-0.04f, R*sz+0.10f, 0.9f,1.6f, -0.14f, 0.14f, MeshBuilder.METAL);
        b.box(90, R*sz+0.02f, R*sz+0.10f, 1.57f, 1.61f, -0.12f, 0.12f, MeshBuilder.BLACK);
        return s.done();
    }

    private static MissileModel kinzhal() {
        float L = 7.2f, R = 0.50f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.32f);
        b.latheLocal(Profile.nozzle(0.02f, 0.22f, 0.34f, 0.25f), 24, MeshBuilder.BLACK);
        // The steps add up to 0.25 + 4.4 + 2.55 = 7.2, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.44f).at(0.25f, R).to(4.4f, R).ogive(2.55f,0.03f,12).close(), 28, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.05f, 0.85f, 0.42f, 0.38f, 0.47f, 0.035f, MeshBuilder.FIN);
        b.box(90, R-0.01f, R+0.035f, 0.9f, 4.4f, -0.05f, 0.05f, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel zircon() {
        float L = 9.0f, R = 0.35f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.25f);
        b.latheLocal(Profile.nozzle(0.02f, 0.16f, 0.26f, 0.20f), 20, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, 0.3f).at(0.08f, R).to(2.3f, R), 24, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.05f, 0.6f, 0.30f, 0.30f, 0.30f, 0.025f, MeshBuilder.FIN);
        //  zweite Stufe
        b = s.stage(2.45f, 0.18f);
        b.latheLocal(Profile.nozzle(2.47f, 0.16f, 0.24f, 0.02f), 18, MeshBuilder.BLACK);
        // The steps add up to 2.6 + 3.9 + 0.25 + 0.05 = 6.8, where the nose profile on the next
        // line starts. The black ring at 6.72 to 6.75 sits just below that seam.
        b.lathe(new Profile().at(2.45f,0).at(2.45f, 0.3f).at(2.6f,R).to(3.9f, R).to(0.25f,R*1.08f).to(0.05f,R*0.8f), 24, MeshBuilder.BODY);
        b.lathe(new Profile().at(6.8f,R*0.8f).to(2.2f, 0.02f).close(), 24, MeshBuilder.BODY);
        b.latheLocal(new Profile().at(6.72f,R*1.05f).at(6.75f,R*0.85f), 24, MeshBuilder.BLACK);
        b.fins(4, 45, R, 2.55f, 0.55f, 0.24f, 0.3f, 0.26f, 0.02f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel oreshnik() {
        float L = 12.5f, R0 = 0.9f, R1 = 0.86f;
        Stages s = new Stages(L, R0); MeshBuilder b = s.stage(0, 0.6f);
        b.latheLocal(Profile.nozzle(0.02f, 0.28f, 0.62f, 0.45f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, R0*0.9f).at(0.2f, R0).to(5.3f, R0), 32, MeshBuilder.BODY);
        //  zwei Kabelkanäle
        b.box(0, R0-0.02f, R0+0.07f, 0.5f, 5.2f, -0.09f, 0.09f, MeshBuilder.METAL);
        b.box(180, R0-0.02f, R0+0.07f, 0.5f, 5.2f, -0.09f, 0.09f, MeshBuilder.METAL);
        // The second stage starts at 5.7, while the first body ends at 0.2 + 5.3 = 5.5.
        b = s.stage(5.7f, 0.45f);
        b.latheLocal(Profile.nozzle(5.72f,0.22f,0.5f, 0.35f), 28, MeshBuilder.BLACK);
        // The body narrows from R0 to R1 over 0.3, then runs straight to 5.7 + 0.3 + 2.7 = 8.7,
        // where the nose profile starts.
        b.lathe(new Profile().at(5.7f,0).at(5.7f, R0).to(0.3f, R1).to(2.7f, R1), 32, MeshBuilder.BODY);
        b.lathe(new Profile().at(8.7f, R1).to(1.0f, R1).ogive(2.7f,0.12f,12).dome(0.6f,3), 32, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel minuteman() {
        float L = 18.2f, R0 = 0.925f, R1 = 0.66f;
        Stages s = new Stages(L, R0); MeshBuilder b = s.stage(0, 0.6f);
        //  vier Düsen im Ring
        for (int i=0;i<4;i++) { float a=(float)Math.toRadians(45+90*i);
            b.offset((float)Math.cos(a)*0.42f,(float)Math.sin(a)*0.42f); b.latheLocal(Profile.nozzle(0.02f,0.14f,0.30f, 0.45f), 16, MeshBuilder.BLACK); }
        // The offset is set back to the axis before the centred body and the later parts are
        // drawn.
        b.offset(0,0);
        b.lathe(new Profile().at(0,0).at(0, R0*0.9f).at(0.2f, R0).to(7.3f, R0), 32, MeshBuilder.BODY);
        b.box(0, R0-0.02f, R0+0.06f, 0.6f, 7.2f, -0.08f, 0.08f, MeshBuilder.METAL);
        // The second stage starts at 0.2 + 7.3 = 7.5, the top of the first body.
        b = s.stage(7.5f, 0.45f);
        b.latheLocal(Profile.nozzle(7.52f,0.20f,0.45f, 0.3f), 24, MeshBuilder.BLACK);
        b.lathe(new Profile().at(7.5f,0).at(7.5f, R0).to(0.5f, R1).to(3.6f, R1), 32, MeshBuilder.BODY);
        // The third stage starts at 7.5 + 0.5 + 3.6 = 11.6. Its nose profile starts at 11.6 + 2.5
        // = 14.1.
        b = s.stage(11.6f, 0.4f);
        b.latheLocal(Profile.nozzle(11.62f,0.18f,0.40f, 0.25f), 24, MeshBuilder.BLACK);
        b.lathe(new Profile().at(11.6f,0).at(11.6f, R1).to(2.5f, R1), 32, MeshBuilder.BODY);
        b.lathe(new Profile().at(14.1f, R1).to(0.6f, R1).to(2.4f, 0.28f).to(1.1f,0.03f).close(), 32, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel trident() {
        float L = 13.4f, R = 1.055f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.7f);
        b.latheLocal(Profile.nozzle(0.02f, 0.35f, 0.72f, 0.5f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, R*0.92f).at(0.15f, R).to(6.45f, R), 32, MeshBuilder.BODY);
        // The stage bottoms follow the body ends: 0.15 + 6.45 = 6.6, then 6.6 + 2.5 = 9.1 for the
        // third stage.
        b = s.stage(6.6f, 0.5f);
        b.latheLocal(Profile.nozzle(6.62f,0.25f,0.52f, 0.25f), 24, MeshBuilder.BLACK);
        b.lathe(new Profile().at(6.6f,0).at(6.6f, R).to(2.5f, R), 32, MeshBuilder.BODY);
        b = s.stage(9.1f, 0.35f);
        b.lathe(new Profile().at(9.1f,0).at(9.1f, R).to(2.3f, R).to(0.9f, R*0.72f).dome(0.5f,6), 32, MeshBuilder.BODY);
        //  Spitze vor dem Dome
        b.latheLocal(new Profile().at(12.6f,0.05f).to(0.85f, 0.035f).to(0.05f, 0.1f).to(0.03f,0), 10, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel topolM() {
        float L = 22.7f, R0 = 0.975f, R1 = 0.805f, R2 = 0.79f;
        Stages s = new Stages(L, R0); MeshBuilder b = s.stage(0, 0.65f);
        b.latheLocal(Profile.nozzle(0.02f, 0.3f, 0.70f, 0.55f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, R0*0.9f).at(0.25f, R0).to(8.1f, R0), 32, MeshBuilder.BODY);
        b.fins(4, 45, R0, 0.3f, 1.2f, 0.4f, 1.0f, 0.1f, 0.04f, MeshBuilder.FIN);
        b = s.stage(8.4f, 0.5f);
        b.latheLocal(Profile.nozzle(8.42f,0.25f,0.55f, 0.35f), 28, MeshBuilder.BLACK);
        // to(0.5f, R1) narrows the body from R0 = 0.975 to R1 = 0.805 over 0.5, so the stage is
        // thinner than the one below.
        b.lathe(new Profile().at(8.4f,0).at(8.4f, R0).to(0.5f, R1).to(4.5f, R1), 32, MeshBuilder.BODY);
        b = s.stage(13.4f, 0.45f);
        b.latheLocal(Profile.nozzle(13.42f,0.22f,0.48f, 0.3f), 28, MeshBuilder.BLACK);
        // The steps add up to 13.4 + 3.4 + 0.6 + 5.3 = 22.7, which equals L.
        b.lathe(new Profile().at(13.4f,0).at(13.4f, R2).to(3.4f, R2).to(0.6f, R2).ogive(5.3f, 0.06f, 14).close(), 32, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel sarmat() {
        float L = 35.3f, R = 1.50f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 1.1f);
        for (int i=0;i<4;i++) { float a=(float)Math.toRadians(45+90*i); //  vier Düsen im Ring
            b.offset((float)Math.cos(a)*0.72f,(float)Math.sin(a)*0.72f); b.latheLocal(Profile.nozzle(0.05f,0.18f,0.5f, 1.0f), 18, MeshBuilder.BLACK); }
        b.offset(0,0);
        b.lathe(new Profile().at(0,0).at(0, R*0.95f).at(0.3f, R).to(19.4f, R), 36, MeshBuilder.BODY);
        b.box(90, R-0.02f, R+0.1f, 0.8f, 19.2f, -0.12f, 0.12f, MeshBuilder.METAL);
        b.box(270, R-0.02f, R+0.1f, 0.8f, 19.2f, -0.12f, 0.12f, MeshBuilder.METAL);
        // The first body ends at 0.3 + 19.4 = 19.7, and this stage starts 0.2 higher. Its straight
        // part ends at 19.9 + 8.8 = 28.7, where the nose profile starts.
        b = s.stage(19.9f, 0.7f);
        b.latheLocal(Profile.nozzle(19.95f,0.25f,0.75f, 0.7f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(19.9f,0).at(19.9f, R).to(8.8f, R), 36, MeshBuilder.BODY);
        b.lathe(new Profile().at(28.7f, R).to(2.0f, R).to(2.4f, R*0.72f).ogive(2.2f, 0.25f, 10).dome(0.6f,4), 36, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel soyuz() {
        float L = 46.3f, D = 2.3f; //  D = seitlicher Abstand der Booster
        // The single booster is built in its own MeshBuilder outside the stage list, so it is not
        // part of meshes and reaches the model only as piece with side distance pieceX = D = 2.3.
        Stages s = new Stages(L, 1.48f); MeshBuilder one = new MeshBuilder(L); soyuzBooster(one); s.piece = one.build(); s.pieceX = D; //  einzelner Booster als eigenes Teil
        // The first stage holds the four strap-on boosters and starts at 0. The core stage opened
        // below also starts at 0.
        MeshBuilder b = s.stage(0, 0.85f);
        //  vier Booster rundum, leicht nach außen geneigt
        for (int i=0;i<4;i++) { b.transform(new Matrix4f().rotateY((float)Math.toRadians(90*i)).translate(D,0,0).rotateZ((float)Math.toRadians(2))); soyuzBooster(b); }
        // The transform is cleared before stage() builds this builder's mesh and opens the next
        // one.
        b.transform(null);
        b = s.stage(0, 0.75f);
        for (int i=0;i<4;i++) { float a=(float)Math.toRadians(45+90*i); //  Hauptdüsen
            b.offset((float)Math.cos(a)*0.40f,(float)Math.sin(a)*0.40f); b.latheLocal(Profile.nozzle(0.02f,0.11f,0.30f, 0.75f), 14, MeshBuilder.BLACK);
            // a is reused. The main nozzles sit at 45 + 90i degrees and radius 0.40, while the
            // vernier nozzles sit at 90i degrees and radius 0.85, so the two rings alternate.
            a=(float)Math.toRadians(90*i); b.offset((float)Math.cos(a)*0.85f,(float)Math.sin(a)*0.85f); b.latheLocal(Profile.nozzle(0.02f,0.05f,0.13f, 0.4f), 10, MeshBuilder.BLACK); } //  Vernier
        b.offset(0,0);
        // The steps add up to 0.25 + 14.0 + 5.5 + 6.6 + 0.75 = 27.1, where the strut boxes begin.
        b.lathe(new Profile().at(0,0).at(0, 0.98f).at(0.25f, 1.03f).to(14.0f, 1.03f).to(5.5f, 1.475f).to(6.6f, 1.475f).to(0.75f, 1.33f).close(), 36, MeshBuilder.BODY);
        // Twelve boxes at 30° steps go all the way round; each spans 27.1 to 27.8.
        for (int i=0;i<12;i++) b.box(30*i, 1.24f, 1.32f, 27.1f, 27.8f, -0.04f, 0.04f, MeshBuilder.METAL); //  Gitterstreben zur Oberstufe
        b.lathe(new Profile().at(27.75f,0).at(27.75f, 1.33f).to(0.05f, 1.33f).close(), 36, MeshBuilder.METAL);
        // The upper stage starts at 27.8, the top of the struts.
        b = s.stage(27.8f, 0.6f);
        for (int i=0;i<4;i++) { float a=(float)Math.toRadians(45+90*i);
            b.offset((float)Math.cos(a)*0.45f,(float)Math.sin(a)*0.45f); b.latheLocal(Profile.nozzle(27.85f,0.08f,0.24f, 0.55f), 12, MeshBuilder.BLACK); }
        b.offset(0,0);
        b.lathe(new Profile().at(27.8f,0).at(27.8f, 1.33f).to(6.7f, 1.33f).to(0.6f, 1.65f).to(6.5f, 1.65f).ogive(4.7f, 0.12f, 12).dome(0.5f,3), 36, MeshBuilder.BODY);
        return s.done();
    }

    private static void soyuzBooster(MeshBuilder b) {
        // Draws into whatever builder it is given, so a transform already set on that builder also
        // applies here. Only the offset is reset at the end, not the transform.
        for (int i=0;i<4;i++) { float a=(float)Math.toRadians(45+90*i);
            b.offset((float)Math.cos(a)*0.42f,(float)Math.sin(a)*0.42f); b.latheLocal(Profile.nozzle(0.02f,0.11f,0.30f, 0.75f), 12, MeshBuilder.BLACK); }
        b.offset(0,0);
        b.lathe(new Profile().at(0,0).at(0, 1.22f).to(0.6f, 1.34f).to(14.4f, 0.62f).ogive(4.6f,0.05f,8).close(), 28, MeshBuilder.BODY);
        // A single fin at angle 0 is added per booster; in soyuz the outer transform turns it with
        // its booster.
        b.fin(0, 1.28f, 0.2f, 1.6f, 0.85f, 0.6f, 0.5f, 0.07f, MeshBuilder.FIN);
    }

    private static MissileModel df41() {
        float L = 21.0f, R0 = 1.12f, R1 = 1.00f, R2 = 0.90f;
        Stages s = new Stages(L, R0); MeshBuilder b = s.stage(0, 0.75f);
        b.latheLocal(Profile.nozzle(0.02f, 0.35f, 0.8f, 0.6f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, R0*0.9f).at(0.25f, R0).to(8.6f, R0), 32, MeshBuilder.BODY);
        // The stage bottoms 9.0 and 14.5 each lie above the previous body end: 0.25 + 8.6 = 8.85,
        // and 9.0 + 0.4 + 5.0 = 14.4.
        b = s.stage(9.0f, 0.6f);
        b.latheLocal(Profile.nozzle(9.02f,0.28f,0.62f, 0.4f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(9.0f,0).at(9.0f, R0).to(0.4f, R1).to(5.0f, R1), 32, MeshBuilder.BODY);
        b = s.stage(14.5f, 0.5f);
        b.latheLocal(Profile.nozzle(14.52f,0.22f,0.52f, 0.3f), 28, MeshBuilder.BLACK);
        b.lathe(new Profile().at(14.5f,0).at(14.5f, R1).to(0.3f, R2).to(2.2f,R2).ogive(4.0f, 0.1f, 12).close(), 32, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel s400() {
        float L = 7.5f, R = 0.2575f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.17f);
        b.latheLocal(Profile.nozzle(0.02f, 0.1f, 0.18f, 0.15f), 20, MeshBuilder.BLACK);
        // The steps add up to 0.05 + 6.15 + 1.3 = 7.5, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.22f).at(0.05f, R).to(6.15f, R).ogive(1.3f,0.02f,9).close(), 24, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.05f, 0.75f, 0.42f, 0.35f, 0.45f, 0.025f, MeshBuilder.FIN);
        b.box(0, R-0.01f, R+0.03f, 0.9f, 6.0f, -0.035f, 0.035f, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel patriot() {
        float L = 5.2f, R = 0.145f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.1f);
        b.latheLocal(Profile.nozzle(0.02f, 0.06f, 0.11f, 0.1f), 18, MeshBuilder.BLACK);
        // The steps add up to 0.04 + 4.4 + 0.76 = 5.2, which equals L. The dark band drawn later
        // covers 4.05 to 4.27, just below the ogive.
        b.lathe(new Profile().at(0,0).at(0, 0.12f).at(0.04f, R).to(4.4f, R).ogive(0.76f,0.03f,8).close(), 22, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.04f, 0.55f, 0.32f, 0.3f, 0.25f, 0.02f, MeshBuilder.FIN);
        //  dunkles Band am Vorderteil
        b.latheLocal(new Profile().at(4.05f, R*1.02f).to(0.22f, R*1.02f), 22, MeshBuilder.BLACK);
        return s.done();
    }

    private static MissileModel tamir() {
        float L = 3.0f, R = 0.08f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.055f);
        b.latheLocal(Profile.nozzle(0.02f, 0.035f, 0.06f, 0.06f), 16, MeshBuilder.BLACK);
        // The steps add up to 0.03 + 2.5 + 0.47 = 3.0, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.07f).at(0.03f, R).to(2.5f, R).ogive(0.47f,0.012f,7).close(), 18, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.03f, 0.35f, 0.12f, 0.2f, 0.12f, 0.012f, MeshBuilder.FIN);
        b.fins(4, 45, R, 2.3f, 0.14f, 0.07f, 0.06f, 0.05f, 0.008f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel pantsir() {
        float L = 3.2f, R = 0.085f, r = 0.045f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.06f);
        b.latheLocal(Profile.nozzle(0.02f, 0.04f, 0.065f, 0.06f), 14, MeshBuilder.BLACK);
        // The booster reaches 0.03 + 1.35 + 0.08 = 1.46 and ends at radius r. The sustainer starts
        // at 1.43, overlapping it by 0.03, and ends at 1.43 + 1.4 + 0.37 = 3.2, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.075f).at(0.03f, R).to(1.35f, R).to(0.08f, r).close(), 16, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.04f, 0.4f, 0.16f, 0.22f, 0.2f, 0.012f, MeshBuilder.FIN);
        //  schlanker Marschteil vor dem Booster
        b.lathe(new Profile().at(1.43f,0).at(1.43f, r).to(1.4f, r).ogive(0.37f,0.008f,6).close(), 14, MeshBuilder.BODY);
        b.fins(4, 0, r, 2.55f, 0.12f, 0.06f, 0.05f, 0.04f, 0.008f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel poseidon() {
        float L = 20.0f, R = 0.8f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.4f);
        //  Mantel um den Antrieb
        b.latheLocal(new Profile().at(-0.1f, 0.35f).at(-0.1f, 0.62f).to(1.4f, 0.66f).to(0.05f, 0.6f), 22, MeshBuilder.METAL);
        b.lathe(new Profile().at(0,0).at(0, 0.3f).to(2.2f, 0.62f).to(1.5f, R).to(14.4f, R).dome(1.4f,8), 26, MeshBuilder.BODY);
        b.fins(4, 0, 0.62f, 1.6f, 1.8f, 0.8f, 1.2f, 0.4f, 0.05f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel thaad() {
        float L = 6.17f, R = 0.17f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.12f);
        b.latheLocal(Profile.nozzle(0.02f, 0.07f, 0.13f, 0.12f), 16, MeshBuilder.BLACK);
        // The steps add up to 0.55 + 4.0 + 0.25 + 1.0 + 0.37 = 6.17, which equals L; the short
        // widening to 0.19 lies between two narrower sections.
        b.lathe(new Profile().at(0,0).at(0, 0.27f).to(0.55f, R).to(4.0f, R).to(0.25f, 0.19f).to(1.0f, 0.15f).ogive(0.37f,0.02f,6).close(), 20, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel s500() {
        float L = 7.6f, R = 0.26f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.18f);
        b.latheLocal(Profile.nozzle(0.02f, 0.1f, 0.2f, 0.16f), 18, MeshBuilder.BLACK);
        // The steps add up to 0.04 + 6.2 + 1.36 = 7.6, which equals L. The front fins at 5.95 use
        // R*0.9.
        b.lathe(new Profile().at(0,0).at(0, 0.24f).at(0.04f, R).to(6.2f, R).ogive(1.36f,0.015f,8).close(), 22, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.05f, 0.7f, 0.22f, 0.5f, 0.1f, 0.02f, MeshBuilder.FIN);
        b.fins(4, 45, R*0.9f, 5.95f, 0.3f, 0.1f, 0.15f, 0.1f, 0.012f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel a235() {
        float L = 10.0f, R = 0.50f, r = 0.36f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.34f);
        b.latheLocal(Profile.nozzle(0.02f, 0.2f, 0.4f, 0.3f), 22, MeshBuilder.BLACK);
        // The booster ends at 0.06 + 5.25 + 0.24 = 5.55, tapered to r + 0.02. That height is where
        // the second stage begins.
        b.lathe(new Profile().at(0,0).at(0, 0.46f).at(0.06f, R).to(5.25f, R).to(0.24f, r+0.02f), 24, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.1f, 1.1f, 0.35f, 0.8f, 0.2f, 0.03f, MeshBuilder.FIN);
        b = s.stage(5.55f, 0.24f);
        b.latheLocal(Profile.nozzle(5.57f,0.12f,0.26f, 0.22f), 18, MeshBuilder.BLACK);
        // The steps add up to 5.55 + 3.0 + 1.45 = 10.0, which equals L.
        b.lathe(new Profile().at(5.55f,0).at(5.55f, r).to(3.0f, r).ogive(1.45f,0.03f,8).close(), 22, MeshBuilder.BODY);
        return s.done();
    }

    private static MissileModel grad() {
        float L = 2.87f, R = 0.061f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.045f);
        b.latheLocal(Profile.nozzle(0.02f, 0.03f, 0.05f, 0.045f), 12, MeshBuilder.BLACK);
        // The steps add up to 0.02 + 2.28 + 0.57 = 2.87, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.055f).at(0.02f, R).to(2.28f, R).ogive(0.57f,0.006f,6).close(), 14, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.01f, 0.22f, 0.075f, 0.2f, 0.0f, 0.008f, MeshBuilder.FIN);
        b.cylinder(2.06f, 2.1f, R+0.01f, 14, MeshBuilder.METAL, false); //  Ring um den Rumpf
        return s.done();
    }

    private static MissileModel tos() {
        float L = 3.3f, R = 0.110f, r = 0.090f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.07f);
        b.latheLocal(Profile.nozzle(0.02f, 0.05f, 0.08f, 0.06f), 14, MeshBuilder.BLACK);
        // The rear body has radius r = 0.09 and widens to R = 0.11 over 0.08. The profile adds up
        // to 0.03 + 1.9 + 0.08 + 0.95 + 0.34 = 3.3, which equals L, so the fins use r.
        b.lathe(new Profile().at(0,0).at(0, r-.01f).at(0.03f, r).to(1.9f, r).to(0.08f, R).to(0.95f,R).ogive(0.34f,0.04f,5).close(), 16, MeshBuilder.BODY);
        b.fins(4, 45, r, 0.02f, 0.3f, 0.11f, 0.26f, 0.02f, 0.01f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel tornado() {
        float L = 7.6f, R = 0.15f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.11f);
        b.latheLocal(Profile.nozzle(0.02f, 0.07f, 0.12f, 0.1f), 18, MeshBuilder.BLACK);
        // The steps add up to 0.04 + 6.55 + 1.01 = 7.6, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.14f).at(0.04f, R).to(6.55f, R).ogive(1.01f,0.012f,8).close(), 20, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.03f, 0.55f, 0.24f, 0.45f, 0.04f, 0.016f, MeshBuilder.FIN);
        b.fins(4, 45, R * 0.9f, 6.75f, 0.18f, 0.09f, 0.1f, 0.05f, 0.01f, MeshBuilder.FIN);
        b.cylinder(5.6f, 5.66f, R+0.01f, 20, MeshBuilder.METAL, false); //  Ring um den Rumpf
        return s.done();
    }

    /**
     * Every length is a fraction of L, so the profile fractions 0.20 + 0.48 + 0.32 = 1.0 put the
     * nose at L. For fab250 (L = 1.96) the cylinder starts at 0.392 and the box spans 0.51 to
     * 1.57.
     */
    private static MissileModel glideBomb(float L, float R, float span) {
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.01f);
        b.lathe(new Profile().at(0,0).at(0, R*0.42f).to(L*0.20f, R).to(L*0.48f, R).ogive(L*0.32f,0.02f,10).close(), 24, MeshBuilder.BODY);
        //  Heckflossen
        b.fins(4, 45, R*0.45f, 0.02f, L*0.15f, R*1.2f, L*0.08f, L*0.06f, 0.02f, MeshBuilder.FIN);
        b.box(270, R-0.02f, R+0.07f, L*0.26f, L*0.8f, -0.06f, 0.06f, MeshBuilder.METAL);
        //  Gleitflügel unter dem Aufsatz
        b.offset(0, -(R+0.07f));
        b.fin(0, 0.01f, L * 0.40f, L*0.16f, span, L*0.11f, L*0.03f, 0.02f, MeshBuilder.FIN);
        b.fin(180, 0.01f, L * 0.40f, L*0.16f, span, L*0.11f, L*0.03f, 0.02f, MeshBuilder.FIN);
        b.offset(0,0);
        return s.done();
    }

    private static MissileModel hellfire() {
        float L = 1.63f, R = 0.089f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.04f);
        b.latheLocal(Profile.nozzle(0.02f, 0.035f, 0.05f, 0.04f), 12, MeshBuilder.BLACK);
        // The glass dome starts at L*0.86, about 1.40, close to where the body cylinder ends.
        b.lathe(new Profile().at(0,0).at(0, R*0.9f).at(0.02f, R).to(L*0.86f, R), 18, MeshBuilder.BODY);
        b.lathe(new Profile().at(L * 0.86f, R).dome(1.0f,7), 18, MeshBuilder.GLASS);
        b.fins(4, 0, R, L * 0.38f, L*0.2f, R*1.1f, L*0.1f, L*0.05f, 0.012f, MeshBuilder.FIN);
        b.fins(4, 45, R, 0.02f, L*0.1f, R*0.9f, L*0.06f, L*0.02f, 0.01f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel vikhr() {
        float L = 2.75f, R = 0.065f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.03f);
        b.latheLocal(Profile.nozzle(0.02f, 0.03f, 0.045f, 0.05f), 12, MeshBuilder.BLACK);
        // The cylinder and the ogive use the fractions 0.8 and 0.2 of L, so the body length scales
        // with L.
        b.lathe(new Profile().at(0,0).at(0, R*0.9f).at(0.02f, R).to(L*0.8f, R).ogive(L*0.2f,0.01f,8).close(), 16, MeshBuilder.BODY);
        b.fins(4, 45, R*0.95f, L * 0.78f, L*0.06f, R*0.9f, L*0.04f, L*0.01f, 0.01f, MeshBuilder.FIN);
        b.fins(4, 0, R, 0.02f, L*0.08f, R*1.4f, L*0.06f, L*0.02f, 0.01f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel heliRocket(float L, float R) {
        // The sizes scale with the arguments. For s8, R = 0.04 gives nozzle radii 0.02 and 0.028,
        // and the ogive takes 0.28 of L.
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.02f);
        b.latheLocal(Profile.nozzle(0.02f, R*0.5f, R*0.7f, 0.03f), 10, MeshBuilder.BLACK);
        b.lathe(new Profile().at(0,0).at(0, R*0.9f).at(0.02f, R).to(L*0.72f, R).ogive(L*0.28f,0.005f,7).close(), 12, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.01f, L*0.08f, R*2.2f, L*0.06f, L*0.01f, 0.006f, MeshBuilder.FIN);
        return s.done();
    }

    private static MissileModel paveway(float L, float R) {
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.01f);
        // The profile ends at 0.12 + 0.50 + 0.20 = 0.82 of L with radius R*0.45. The glass seeker
        // starts at that height and radius.
        b.lathe(new Profile().at(0,0).at(0, R*0.55f).to(L*0.12f, R).to(L*0.50f, R).ogive(L*0.20f,R*0.45f,8), 24, MeshBuilder.BODY);
        b.lathe(new Profile().at(L * 0.82f, R*0.45f).to(L*0.10f, R*0.45f).dome(1.0f,6), 16, MeshBuilder.GLASS); //  Sucher
        b.fins(4, 45, R*0.42f, L * 0.86f, L*0.06f, R*0.9f, L*0.03f, L*0.02f, 0.012f, MeshBuilder.FIN);
        b.fins(4, 45, R*0.95f, 0.0f, L*0.16f, R*2.4f, L*0.10f, L*0.07f, 0.02f, MeshBuilder.FIN);
        b.box(270, R-0.02f, R+0.04f, L*0.4f, L*0.45f, -0.03f, 0.03f, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel lowDragBomb(float L, float R) {
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.01f);
        // The fractions 0.22 + 0.42 + 0.36 = 1.0 put the nose at L. For mk82 (L = 2.21) the two
        // lug boxes span about 0.93–1.04 and 1.37–1.48.
        b.lathe(new Profile().at(0,0).at(0, R*0.35f).to(L*0.22f, R).to(L*0.42f, R).ogive(L*0.36f,0.035f,10).close(), 24, MeshBuilder.BODY);
        b.fins(4, 45, R*0.4f, 0.0f, L*0.2f, R*1.15f, L*0.13f, L*0.05f, 0.015f, MeshBuilder.FIN);
        //  zwei Aufhängeösen
        b.box(270, R-0.02f, R+0.04f, L*0.42f, L*0.47f, -0.03f, 0.03f, MeshBuilder.METAL);
        b.box(270, R-0.02f, R+0.04f, L*0.62f, L*0.67f, -0.03f, 0.03f, MeshBuilder.METAL);
        return s.done();
    }

    private static MissileModel gmlrs() {
        float L = 3.94f, R = 0.1135f;
        Stages s = new Stages(L, R); MeshBuilder b = s.stage(0, 0.08f);
        b.latheLocal(Profile.nozzle(0.02f, 0.05f, 0.09f, 0.07f), 16, MeshBuilder.BLACK);
        // The steps add up to 0.03 + 3.25 + 0.66 = 3.94, which equals L.
        b.lathe(new Profile().at(0,0).at(0, 0.105f).at(0.03f, R).to(3.25f, R).ogive(0.66f,0.01f,7).close(), 18, MeshBuilder.BODY);
        b.fins(4, 45, R, 0.02f, 0.34f, 0.15f, 0.3f, 0.02f, 0.01f, MeshBuilder.FIN);
        b.fins(4, 45, R*0.95f, 3.2f, 0.14f, 0.07f, 0.07f, 0.04f, 0.008f, MeshBuilder.FIN); //  Steuerflossen vorn
        return s.done();
    }

    public static void warmAll() {
        // get builds only the ids that are missing, so a second call right after costs only map
        // lookups. After clear it rebuilds every listed type.
        for (MissileType t : MissileTypes.all()) get(t);
    }


}
