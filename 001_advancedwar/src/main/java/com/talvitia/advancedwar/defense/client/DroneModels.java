/*
 * Builds the meshes for the Geran, the FPV drone and its payloads, the interceptor, the launcher
 * rack and rails, and the interceptor station with its dish, all on one shared texture sheet. Each
 * getter builds its mesh with a MeshBuilder on the first call, stores it in a static field and
 * returns that same instance afterwards. clear() empties those fields, so the next calls rebuild.
 * Turning parts, the propellers and the dish, are separate meshes in the same coordinates as their
 * body, so a renderer can draw both under one pose and rotate only the moving part.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;

/**
 * Lazily built meshes for the drones, the Geran launcher and the
 * interceptor station, all mapped onto the one shared drone texture.
 */
public final class DroneModels {
    private DroneModels() {
    }

    /**
     * Nulls all thirteen cached meshes, so each getter builds afresh on its next call; nothing is
     * rebuilt here.
     */
    public static void clear() {
        geran = null;
        geranProp = null;
        fpv = null;
        fpvHeat = null;
        fpvFrag = null;
        fpvSpool = null;
        fpvProp = null;
        interceptor = null;
        interceptorProp = null;
        rack = null;
        rail = null;
        station = null;
        stationDish = null;
    }

    /* ── Geran ───────────────────────────────────────────────── */

    // Shrinks a texture region slightly so sampling stays inside it.
    private static MeshBuilder.Region inset(float u0, float v0, float u1, float v1) {
        // Each edge moves in by 0.0078125 of the sheet: GRAPHITE, asked for as (0, 0, 0.5, 0.5),
        // becomes (0.0078125, 0.0078125, 0.4921875, 0.4921875).
        float e = 0.0078125f;
        return new MeshBuilder.Region(u0 + e, v0 + e, u1 - e, v1 - e);
    }

    // Regions of the shared texture sheet.
    public static final MeshBuilder.Region GRAPHITE = inset(0f, 0f, 0.5f, 0.5f);
    /**
     * GRAPHITE, LIGHT and MILGREEN each take a 0.5 by 0.5 quarter of the sheet, while the quarter
     * at u 0.5..1, v 0..0.5 is cut into four 0.25 squares for CARBON, METAL, PROP and OLIVE.
     */
    public static final MeshBuilder.Region CARBON = inset(0.5f, 0f, 0.75f, 0.25f);
    public static final MeshBuilder.Region METAL = inset(0.75f, 0f, 1.0f, 0.25f);
    public static final MeshBuilder.Region PROP = inset(0.5f, 0.25f, 0.75f, 0.5f);
    public static final MeshBuilder.Region OLIVE = inset(0.75f, 0.25f, 1.0f, 0.5f);
    public static final MeshBuilder.Region LIGHT = inset(0f, 0.5f, 0.5f, 1.0f);
    public static final MeshBuilder.Region MILGREEN = inset(0.5f, 0.5f, 1.0f, 1.0f);

    private static Mesh geran, geranProp;

    public static Mesh geran() {
        if (geran == null) {
            MeshBuilder b = new MeshBuilder(3.5f);
            // Points run tail to nose along the lathe axis, which is local Y: the propeller sits
            // near y -1.9 and the renderer spins it about Y. The two points at -1.72 make the flat
            // back, and the hub cap below spans -1.86..-1.72 so it ends flush with it.
            Profile body = new Profile()
                    .at(-1.72f, 0)             // flat back of the engine
                    .at(-1.72f, 0.10f)
                    .at(-1.60f, 0.17f)
                    .at(-1.35f, 0.21f)
                    .at(0.70f, 0.25f)
                    .at(1.15f, 0.24f)
                    .ogive(0.60f, 0.03f, 6);
            b.latheLocal(body, 16, GRAPHITE);
            // The prop hub cap on the engine's flat back; the propeller
            // itself is a separate mesh so it can spin.
            b.cylinder(-1.86f, -1.72f, 0.07f, 10, METAL, false);
            // The two mirrored fins.
            b.fin(0, 0.18f, -1.66f, 2.35f, 1.07f, 0.55f, 1.8f, 0.05f, GRAPHITE);
            // The same fin turned 180°, giving the mirrored pair.
            b.fin(180, 0.18f, -1.66f, 2.35f, 1.07f, 0.55f, 1.8f, 0.05f, GRAPHITE);
            b.aabb(1.22f, -1.66f, -0.18f, 1.27f, -0.95f, 0.36f, GRAPHITE);
            b.aabb(-1.27f, -1.66f, -0.18f, -1.22f, -0.95f, 0.36f, GRAPHITE);
            b.aabb(-0.06f, 1.25f, -0.20f, 0.06f, 1.45f, -0.12f, METAL);
            geran = b.build();
        }
        return geran;
    }

    public static Mesh geranProp() {
        if (geranProp == null) {
            // Kept in the airframe's coordinates: the hub's -1.93..-1.86 continues the cap, and
            // both blade and hub are centred on x = z = 0, so drawGeran can add a turn about Y and
            // the blade spins in place.
            MeshBuilder b = new MeshBuilder(1.0f);
            // The blade and its hub.
            b.aabb(-0.42f, -1.90f, -0.035f, 0.42f, -1.87f, 0.035f, PROP);
            b.cylinder(-1.93f, -1.86f, 0.05f, 8, METAL, false);
            geranProp = b.build();
        }
        return geranProp;
    }

    /* ── FPV drone ───────────────────────────────────────────── */

    private static Mesh fpv, fpvHeat, fpvFrag, fpvSpool, fpvProp;

    public static Mesh fpv() {
        if (fpv == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // X frame: four arms at 45° steps.
            for (int i = 0; i < 4; i++) {
                b.box(45 + 90 * i, 0.03f, 0.20f, 0, 0.018f, -0.016f, 0.016f, CARBON);
            }
            b.aabb(-0.055f, 0, -0.08f, 0.055f, 0.045f, 0.085f, CARBON);
            b.aabb(-0.042f, 0.045f, -0.07f, 0.042f, 0.095f, 0.06f, OLIVE);
            b.aabb(-0.022f, 0.012f, 0.085f, 0.022f, 0.05f, 0.115f, PROP);
            b.aabb(-0.005f, 0.095f, -0.07f, 0.005f, 0.2f, -0.06f, PROP);
            // The four motors at the arm tips.
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(45 + 90 * i);
                float x = (float) (Math.cos(a) * 0.20), z = (float) (Math.sin(a) * 0.20);
                // Motor centres lie at radius 0.20 along the arm angles; for i = 0, x = z =
                // 0.20·cos 45° ≈ 0.141. The renderer places the props at the same radius and
                // angles, so the two must change together.
                b.offset(x, z).cylinder(0.018f, 0.055f, 0.026f, 10, METAL, false);
            }
            // The offset set in the loop stays on the builder, so it is returned to the origin
            // here; fpvSpool and station end the same way.
            fpv = b.offset(0, 0).build();
        }
        return fpv;
    }

    public static Mesh fpvProp() {
        if (fpvProp == null) {
            // One blade at y 0.055..0.062, resting on the motor tops at 0.055 and centred on the
            // origin; the renderer moves a copy to each motor and spins it there.
            fpvProp = new MeshBuilder(1f).aabb(-0.09f, 0.055f, -0.010f, 0.09f, 0.062f, 0.010f, PROP).build();
        }
        return fpvProp;
    }

    /* ── FPV warheads ────────────────────────────────────────── */

    public static Mesh fpvHeat() {
        if (fpvHeat == null) {
            // HEAT round slung under the airframe.
            Profile p = new Profile()
                    .at(-0.30f, 0).at(-0.30f, 0.02f)
                    .at(-0.05f, 0.022f).at(-0.02f, 0.045f)
                    .at(0.12f, 0.047f).at(0.20f, 0.03f)
                    .at(0.21f, 0.008f).at(0.32f, 0.006f).at(0.33f, 0.0f);
            // The profile runs from -0.30 to 0.33 along the lathe axis and closes to radius 0 at
            // both ends; the renderer turns it 90° about X to lie under the frame.
            fpvHeat = new MeshBuilder(1f).latheLocal(p, 12, OLIVE).build();
        }
        return fpvHeat;
    }

    public static Mesh fpvFrag() {
        if (fpvFrag == null) {
            // Squat fragmentation charge.
            Profile p = new Profile()
                    .at(-0.09f, 0).at(-0.09f, 0.04f)
                    .at(0.09f, 0.04f).at(0.09f, 0.02f)
                    .at(0.12f, 0.012f).at(0.13f, 0);
            fpvFrag = new MeshBuilder(1f).latheLocal(p, 12, OLIVE).build();
        }
        return fpvFrag;
    }

    public static Mesh fpvSpool() {
        if (fpvSpool == null) {
            // Fibre-optic spool and its flange.
            MeshBuilder b = new MeshBuilder(1f);
            // Both parts use offset (0, -0.09), which shifts them 0.09 along z; the flange, radius
            // 0.070, is wider than the 0.060 drum and sits around its lower end.
            b.offset(0, -0.09f).cylinder(-0.11f, 0, 0.060f, 12, LIGHT, false);
            b.offset(0, -0.09f).cylinder(-0.115f, -0.105f, 0.070f, 12, PROP, false);
            fpvSpool = b.offset(0, 0).build();
        }
        return fpvSpool;
    }

    /* ── Interceptor ─────────────────────────────────────────── */

    private static Mesh interceptor, interceptorProp;

    public static Mesh interceptor() {
        if (interceptor == null) {
            MeshBuilder b = new MeshBuilder(0.6f);
            Profile body = new Profile()
                    .at(-0.22f, 0)
                    .at(-0.22f, 0.04f)
                    .at(-0.15f, 0.065f)
                    .at(0.12f, 0.07f)
                    .ogive(0.16f, 0.01f, 5);
            b.latheLocal(body, 12, LIGHT);
            // Four arms at 45° steps.
            for (int i = 0; i < 4; i++) {
                b.box(45 + 90 * i, 0.05f, 0.17f, -0.14f, -0.10f, -0.012f, 0.012f, CARBON);
            }
            // The four motors at the arm tips.
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(45 + 90 * i);
                // Radius 0.17 matches the prop positions in drawInterceptor; the motors span y
                // -0.16..-0.06, just short of the blades at -0.05.
                float mx = (float) (Math.cos(a) * 0.17), mz = (float) (Math.sin(a) * 0.17);
                b.offset(mx, mz).cylinder(-0.16f, -0.06f, 0.025f, 8, METAL, false);
            }
            // Nose cap.
            b.offset(0, 0).latheLocal(new Profile().at(0.26f, 0.03f).at(0.29f, 0), 8, OLIVE);
            interceptor = b.build();
        }
        return interceptor;
    }

    public static Mesh interceptorProp() {
        if (interceptorProp == null) {
            interceptorProp = new MeshBuilder(1f)
                    .aabb(-0.07f, -0.05f, -0.008f, 0.07f, -0.045f, 0.008f, PROP).build();
        }
        return interceptorProp;
    }

    /* ── Launcher ────────────────────────────────────────────── */

    private static Mesh rack, rail, station, stationDish;

    public static Mesh rack() {
        if (rack == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // Chassis plate.
            b.aabb(-1.95f, 0.15f, -1.70f, 1.95f, 0.50f, 1.40f, MILGREEN);
            // Feet.
            b.aabb(-1.80f, 0, -1.50f, -1.40f, 0.15f, 1.20f, PROP);
            b.aabb(1.40f, 0, -1.50f, 1.80f, 0.15f, 1.20f, PROP);
            // Supports for the five rails, each pair higher than the last.
            for (int i = 0; i < 5; i++) {
                // Rails sit at x = -1.44, -0.72, 0, 0.72 and 1.44 and rise 0.16 per step, so for i
                // = 4 the rear support reaches 0.62 + 0.64 = 1.26 and the front one 1.94.
                // drawLauncher places the rails from railOffset and railLift, so these supports
                // sit under them only while those give the same values.
                float x = (i - 2) * 0.72f;
                float lift = i * 0.16f;
                b.aabb(x - 0.05f, 0.50f, -1.50f, x + 0.05f, 0.62f + lift, -1.30f, METAL);
                b.aabb(x - 0.05f, 0.50f, 0.50f, x + 0.05f, 1.30f + lift, 0.62f, METAL);
            }
            // Crossbar across the raised supports.
            b.aabb(-1.80f, 1.20f, 0.45f, 1.80f, 1.30f, 0.65f, METAL);
            // Box on the rear corner.
            b.aabb(-1.90f, 0.50f, -1.65f, -1.60f, 1.00f, -1.20f, MILGREEN);
            rack = b.build();
        }
        return rack;
    }

    public static Mesh rail() {
        if (rail == null) {
            // Guide rail: a base channel and a ridge on top.
            MeshBuilder b = new MeshBuilder(1f);
            // The rail runs 3.4 along +z from its origin, which drawLauncher puts at the rear of
            // the rack before pitching it up.
            b.aabb(-0.07f, 0, 0, 0.07f, 0.05f, 3.4f, METAL);
            b.aabb(-0.02f, 0.05f, 0, 0.02f, 0.10f, 3.4f, METAL);
            rail = b.build();
        }
        return rail;
    }

    /* ── Interceptor station ─────────────────────────────────── */

    public static Mesh station() {
        if (station == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // The base.
            b.aabb(-0.5f, 0, -0.5f, 0.5f, 0.55f, 0.5f, MILGREEN);
            // Eight pads on top: two rows of four.
            for (int i = 0; i < 8; i++) {
                // Pad centres are x = -0.33, -0.11, 0.11, 0.33 by i % 4, with z = -0.12 for the
                // first four and 0.12 for the rest; drawStation puts the stored interceptors on
                // this same grid.
                float x = -0.33f + (i % 4) * 0.22f, z = i < 4 ? -0.12f : 0.12f;
                b.aabb(x - 0.09f, 0.55f, z - 0.10f, x + 0.09f, 0.62f, z + 0.10f, PROP);
            }
            // The mast carrying the dish.
            b.offset(0.38f, 0.38f).cylinder(0.55f, 1.35f, 0.035f, 8, METAL, false);
            // The mast stands at (0.38, 0.38) and runs from the top of the base at 0.55 up to
            // 1.35, where the dish mount begins.
            station = b.offset(0, 0).build();
        }
        return station;
    }

    public static Mesh stationDish() {
        if (stationDish == null) {
            // Built at its final height but centred on x = z = 0, so drawStation only shifts it
            // onto the mast at (0.38, 0.38) and turns it about Y there; the mount's 1.30..1.35
            // overlaps the mast top.
            MeshBuilder b = new MeshBuilder(1f);
            // The radar panel and its mount.
            b.aabb(-0.22f, 1.32f, -0.02f, 0.22f, 1.55f, 0.02f, LIGHT);
            b.aabb(-0.03f, 1.30f, -0.06f, 0.03f, 1.35f, 0, METAL);
            stationDish = b.build();
        }
        return stationDish;
    }
}
