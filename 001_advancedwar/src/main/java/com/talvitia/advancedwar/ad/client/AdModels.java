/*
 * Builds the meshes for the package's vehicles, dome and handheld item from boxes, cylinders and
 * lathed profiles through MeshBuilder. Each getter builds its Mesh on the first call, keeps it in
 * a static field and returns that same instance until clear() nulls the fields; the next call then
 * builds it again. AdClient calls clear when renderers are registered. The muzzle methods return
 * points, in the same coordinates, at the barrel ends of pantsirWeapons and gepardGuns.
 */
package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.defense.client.DroneModels;

public final class AdModels {
    /**
     * Cached meshes; null means either not built yet or cleared.
     */
    private static Mesh pantsirBase, pantsirTurret, pantsirSearch, pantsirWeapons, pantsirRadar;
    private static Mesh gepardBase, gepardTurret, gepardSearch, gepardGuns, gepardRadar;
    private static Mesh ewDome;
    private static Mesh stupor;
    public static final float PANTSIR_PIVOT = 1.35f;
    public static final float GEPARD_PIVOT = 1.0f;

    private AdModels() {
    }

    /**
     * Only drops the references; nothing is rebuilt until a getter is called again.
     */
    public static void clear() {
        pantsirBase = pantsirTurret = pantsirSearch = pantsirWeapons = pantsirRadar = null;
        gepardBase = gepardTurret = gepardSearch = gepardGuns = gepardRadar = null;
        stupor = null;
        ewDome = null;
    }

    public static Mesh pantsirBase() {
        if (pantsirBase == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // Hull 2.6 by 2.6 and 0.45 high.
            b.aabb(-1.3f, 0f, -1.3f, 1.3f, 0.45f, 1.3f, DroneModels.MILGREEN);
            // Four 0.2-wide corner blocks spanning -1.25 to -1.05 and 1.05 to 1.25 in x and z,
            // inset 0.05 from the hull edge and starting just below y 0.
            for (float x : new float[]{-1.25f, 1.05f})
                for (float z : new float[]{-1.25f, 1.05f})
                    b.aabb(x, -0.02f, z, x + 0.2f, 0.12f, z + 0.2f, DroneModels.PROP);
            b.cylinder(0.45f, 0.6f, 0.7f, 16, DroneModels.METAL, false);
            pantsirBase = b.build();
        }
        return pantsirBase;
    }

    public static Mesh pantsirTurret() {
        if (pantsirTurret == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-0.6f, 0.6f, -0.9f, 0.6f, 1.9f, 0.7f, DroneModels.MILGREEN);
            b.aabb(-0.5f, 0.6f, -1.35f, 0.5f, 1.45f, -0.9f, DroneModels.MILGREEN);
            b.aabb(-0.62f, 1.85f, -0.95f, 0.62f, 1.92f, 0.72f, DroneModels.PROP);
            // The cylinder's 1.9 to 2.25 span runs from the turret top up to y 2.25, where the
            // panels in pantsirSearch begin.
            b.cylinder(1.9f, 2.25f, 0.07f, 8, DroneModels.METAL, false);
            b.aabb(0.6f, 0.8f, -0.6f, 0.62f, 1.6f, 0.1f, DroneModels.PROP);
            b.aabb(-0.62f, 0.8f, -0.6f, -0.6f, 1.6f, 0.1f, DroneModels.PROP);
            pantsirTurret = b.build();
        }
        return pantsirTurret;
    }

    public static Mesh pantsirSearch() {
        if (pantsirSearch == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-0.95f, 2.25f, -0.06f, 0.95f, 2.8f, 0.04f, DroneModels.PROP);
            b.aabb(-0.9f, 2.3f, -0.12f, 0.9f, 2.75f, -0.06f, DroneModels.MILGREEN);
            pantsirSearch = b.build();
        }
        return pantsirSearch;
    }

    public static Mesh pantsirRadar() {
        if (pantsirRadar == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.latheLocal(new Profile().at(0, 0).at(0, 0.42f).at(0.1f, 0.42f).at(0.12f, 0.38f).at(0.12f, 0),
                    20, DroneModels.PROP);
            pantsirRadar = b.build();
        }
        return pantsirRadar;
    }

    public static Mesh pantsirWeapons() {
        if (pantsirWeapons == null) {
            MeshBuilder b = new MeshBuilder(1f);
            // Built once with s = -1 and once with s = 1, so the geometry is mirrored in x.
            for (int s : new int[]{-1, 1}) {
                for (int col = 0; col < 2; col++)
                    for (int row = 0; row < 3; row++) {
                        // Two columns at |x| 0.75 and 0.94 and three rows at y 0.05, 0.23 and 0.41
                        // give six tubes per side. Each tube is 0.17 by 0.16 and runs from z -0.9
                        // to 2.0, with a slightly smaller cap out to 2.03.
                        float x = s * (0.75f + col * 0.19f), y = 0.05f + row * 0.18f;
                        b.aabb(x - 0.085f, y - 0.08f, -0.9f, x + 0.085f, y + 0.08f, 2.0f, DroneModels.MILGREEN);
                        b.aabb(x - 0.06f, y - 0.055f, 2.0f, x + 0.06f, y + 0.055f, 2.03f, DroneModels.PROP);
                    }
                // Gun housing centred at |x| 0.88 below the tubes. Two barrels sit 0.06 either
                // side of it and run out to z 2.55, with end pieces from 2.45 to 2.62.
                float gx = s * 0.88f;
                b.aabb(gx - 0.15f, -0.34f, -0.6f, gx + 0.15f, -0.12f, 0.45f, DroneModels.MILGREEN);
                for (float off : new float[]{-0.06f, 0.06f}) {
                    b.aabb(gx + off - 0.03f, -0.26f, 0.45f, gx + off + 0.03f, -0.2f, 2.55f, DroneModels.PROP);
                    b.aabb(gx + off - 0.04f, -0.27f, 2.45f, gx + off + 0.04f, -0.19f, 2.62f, DroneModels.GRAPHITE);
                }
            }
            pantsirWeapons = b.build();
        }
        return pantsirWeapons;
    }

    public static float[][] pantsirMuzzles() {
        // x ±0.88 matches the gun centre gx, y -0.23 is the middle of the barrels' -0.26 to -0.2
        // span, and z 2.65 lies just past the end pieces at 2.62. A new array is returned on each
        // call.
        return new float[][]{{-0.88f, -0.23f, 2.65f}, {0.88f, -0.23f, 2.65f}};
    }

    public static Mesh gepardBase() {
        if (gepardBase == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-1.25f, 0f, -1.6f, 1.25f, 0.4f, 1.6f, DroneModels.OLIVE);
            b.aabb(-1.35f, 0f, -1.5f, -1.2f, 0.32f, 1.5f, DroneModels.PROP);
            b.aabb(1.2f, 0f, -1.5f, 1.35f, 0.32f, 1.5f, DroneModels.PROP);
            b.cylinder(0.4f, 0.5f, 0.75f, 16, DroneModels.METAL, false);
            gepardBase = b.build();
        }
        return gepardBase;
    }

    public static Mesh gepardTurret() {
        if (gepardTurret == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-0.85f, 0.5f, -1.0f, 0.85f, 1.35f, 0.9f, DroneModels.OLIVE);
            b.aabb(-0.7f, 1.35f, -0.9f, 0.7f, 1.5f, 0.4f, DroneModels.OLIVE);
            b.aabb(-0.86f, 0.6f, -0.4f, -0.84f, 1.2f, 0.5f, DroneModels.PROP);
            b.aabb(0.84f, 0.6f, -0.4f, 0.86f, 1.2f, 0.5f, DroneModels.PROP);
            // The offset is set for this cylinder and then reset to 0, 0 before build, the same
            // way ewDome and stupor reset it before building.
            b.offset(0, -0.8f).cylinder(1.5f, 2.0f, 0.06f, 8, DroneModels.METAL, false);
            b.offset(0, 0);
            gepardTurret = b.build();
        }
        return gepardTurret;
    }

    public static Mesh gepardSearch() {
        if (gepardSearch == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-0.65f, 1.95f, -0.05f, 0.65f, 2.45f, 0.05f, DroneModels.LIGHT);
            b.aabb(-0.55f, 2.0f, 0.05f, 0.55f, 2.4f, 0.1f, DroneModels.LIGHT);
            b.aabb(-0.03f, 2.15f, 0.1f, 0.03f, 2.25f, 0.45f, DroneModels.METAL);
            gepardSearch = b.build();
        }
        return gepardSearch;
    }

    public static Mesh gepardRadar() {
        if (gepardRadar == null)
            gepardRadar = new MeshBuilder(1f)
                    .latheLocal(new Profile().at(0, 0).at(0, 0.36f).at(0.06f, 0.36f).at(0.16f, 0.20f).at(0.16f, 0),
                            18, DroneModels.LIGHT).build();
        return gepardRadar;
    }

    public static Mesh gepardGuns() {
        if (gepardGuns == null) {
            MeshBuilder b = new MeshBuilder(1f);
            for (int s : new int[]{-1, 1}) {
                // Each side's gun sits at x ±1.1: a body box, a 0.09-wide barrel from z 0.65 to
                // 3.55, an end piece from 3.45 to 3.72, and a box under the body.
                float x = s * 1.1f;
                b.aabb(x - 0.17f, -0.26f, -0.7f, x + 0.17f, 0.26f, 0.65f, DroneModels.OLIVE);
                b.aabb(x - 0.045f, -0.045f, 0.65f, x + 0.045f, 0.045f, 3.55f, DroneModels.PROP);
                b.aabb(x - 0.07f, -0.07f, 3.45f, x + 0.07f, 0.07f, 3.72f, DroneModels.GRAPHITE);
                b.aabb(x - 0.1f, -0.4f, -0.4f, x + 0.1f, -0.26f, 0.3f, DroneModels.PROP);
            }
            gepardGuns = b.build();
        }
        return gepardGuns;
    }

    public static float[][] gepardMuzzles() {
        // Points at x ±1.1 on the barrel axis y 0, with z 3.75 just past the end pieces at 3.72.
        return new float[][]{{-1.1f, 0, 3.75f}, {1.1f, 0, 3.75f}};
    }

    public static Mesh ewDome() {
        if (ewDome == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-0.42f, 0f, -0.42f, 0.42f, 0.45f, 0.42f, DroneModels.MILGREEN);
            b.aabb(-0.3f, 0.45f, -0.3f, 0.3f, 0.6f, 0.3f, DroneModels.PROP);
            b.cylinder(0.6f, 2.1f, 0.06f, 10, DroneModels.METAL, false);
            // Eight parts, with the first argument stepping 0, 45, and so on up to 315, an even
            // spread over a full turn.
            for (int i = 0; i < 8; i++)
                b.box(i * 45f, 0.24f, 0.29f, 2.0f, 2.7f, -0.1f, 0.1f, DroneModels.PROP);
            b.cylinder(1.98f, 2.02f, 0.30f, 16, DroneModels.METAL, false);
            b.latheLocal(new Profile().at(2.7f, 0.25f).at(2.82f, 0.23f).at(2.92f, 0.16f).at(2.98f, 0.06f).at(3.0f, 0),
                    16, DroneModels.LIGHT);
            b.cylinder(2.68f, 2.72f, 0.30f, 16, DroneModels.METAL, false);
            // Four thin cylinders offset to (±0.36, ±0.36), just inside the corners of the
            // 0.84-wide base box.
            for (float x : new float[]{-0.36f, 0.36f})
                for (float z : new float[]{-0.36f, 0.36f})
                    b.offset(x, z).cylinder(0.45f, 1.5f, 0.015f, 6, DroneModels.METAL, false);
            // Offset reset to 0, 0 before build.
            ewDome = b.offset(0, 0).build();
        }
        return ewDome;
    }

    public static Mesh stupor() {
        if (stupor == null) {
            MeshBuilder b = new MeshBuilder(1f);
            b.aabb(-0.03f, -0.45f, -0.12f, 0.03f, -0.15f, 0.02f, DroneModels.PROP);
            b.aabb(-0.05f, -0.15f, -0.05f, 0.05f, 0.35f, 0.08f, DroneModels.GRAPHITE);
            b.aabb(-0.03f, -0.06f, -0.2f, 0.03f, 0.03f, -0.05f, DroneModels.PROP);
            b.aabb(-0.045f, 0.02f, -0.15f, 0.045f, 0.22f, -0.05f, DroneModels.OLIVE);
            b.aabb(-0.02f, -0.08f, 0.08f, 0.02f, 0.3f, 0.11f, DroneModels.PROP);
            b.aabb(-0.14f, 0.35f, -0.12f, 0.14f, 0.45f, 0.16f, DroneModels.GRAPHITE);
            // Three cylinders placed by offset at (-0.07, 0.08), (0.07, 0.08) and (0, -0.05).
            for (float[] a : new float[][]{{-0.07f, 0.08f}, {0.07f, 0.08f}, {0.0f, -0.05f}})
                b.offset(a[0], a[1]).cylinder(0.45f, 0.64f, 0.045f, 10, DroneModels.LIGHT, false);
            // Offset reset before build, as in ewDome.
            stupor = b.offset(0, 0).build();
        }
        return stupor;
    }
}
