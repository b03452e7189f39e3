package com.talvitia.advancedwar.space.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.space.SatKind;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Satellite meshes built from the shared procedural mesh toolkit, one per kind, cached until cleared. */
public final class SpaceModels {
    public static final ResourceLocation TEXTURE = AdvancedWar.id("textures/entity/space.png");

    // 2x2 grid of atlas cells, each inset by 1/128 on every side
    private static MeshBuilder.Region cell(int cx, int cy) {
        // Each cell is inset by 1/128 so sampling never bleeds into a neighbour. For example,
        // cell(1,0) spans u 0.5078–0.9922 and v 0.0078–0.4922.
        float e = 1 / 128f;
        return new MeshBuilder.Region(cx / 2f + e, cy / 2f + e, (cx + 1) / 2f - e, (cy + 1) / 2f - e);
    }

    public static final MeshBuilder.Region FOIL = cell(0, 0);
    public static final MeshBuilder.Region SOLAR = cell(1, 0);
    public static final MeshBuilder.Region WHITE = cell(0, 1);
    public static final MeshBuilder.Region DISH = cell(1, 1);

    /**
     * Meshes are built lazily by get and stay cached until clear() empties this map.
     */
    private static final Map<SatKind, Mesh> MESHES = new EnumMap<>(SatKind.class);

    private SpaceModels() {}

    public static void clear() {
        MESHES.clear();
    }

    public static Mesh get(SatKind k) {
        return MESHES.computeIfAbsent(k, kk -> {
            MeshBuilder b = new MeshBuilder(1f);
            // This is a switch statement with no default, so a new SatKind without a case builds a
            // mesh with no shapes added.
            switch (kk) {
                case COMMS -> meridian(b);
                case OPTICAL -> persona(b);
                case RADAR -> kondor(b);
                case WARNING -> tundra(b);
            }
            return b.build();
        });
    }

    /** per-kind model scale in mesh units */
    public static float itemScale(SatKind k) {
        // A switch expression must cover every SatKind, so adding a kind fails to compile until it
        // gets a scale here.
        return switch (k) {
            case COMMS -> 0.12f;
            case OPTICAL -> 0.10f;
            case RADAR -> 0.095f;
            case WARNING -> 0.12f;
        };
    }

    /** model-local downward offset per kind so the art centres in the slot */
    public static float itemDrop(SatKind k) {
        // Only RADAR is shifted, in mesh units before the item scale is applied.
        return k == SatKind.RADAR ? 1.4f : 0.0f;
    }

    /** paired solar wings along x: a strut from ±from out 0.6, then a panel of the given span and width w */
    private static void wings(MeshBuilder b, float y, float from, float span, float w) {
        // The loop runs s = -1 and then s = +1 to mirror each wing. min/max keeps the corners
        // ordered on the negative side. With from 1.0 and span 5.2, the strut spans 1.0–1.6, the
        // panel 1.6–6.8, and the mirror −6.8 to −1.6.
        for (int s = -1; s <= 1; s += 2) {
            float x0 = s * from, x1 = s * (from + 0.6f);
            b.aabb(Math.min(x0, x1), y - 0.04f, -0.04f, Math.max(x0, x1), y + 0.04f, 0.04f, WHITE);
            float a = s * (from + 0.6f), c = s * (from + 0.6f + span);
            b.aabb(Math.min(a, c), y - 0.025f, -w / 2f, Math.max(a, c), y + 0.025f, w / 2f, SOLAR);
        }
    }

    /** reflector dish (disc + rim ring) aimed by the given transform */
    private static void dish(MeshBuilder b, Matrix4f at, float r, float d) {
        // The aim matrix applies only to the two latheLocal calls. It is reset to null afterwards
        // so later shapes are not moved.
        b.transform(at);
        b.latheLocal(new Profile().at(0, 0).at(0, r * 0.12f).at(d, r).at(d, 0), 24, DISH);
        b.latheLocal(new Profile().at(d, 0).at(d, 0.03f).at(d + r * 0.6f, 0.03f).at(d + r * 0.6f, 0.08f)
                .at(d + r * 0.7f, 0.08f).at(d + r * 0.7f, 0f), 6, WHITE);
        b.transform(null);
    }

    /** Comms: foil bus, long wings, two dishes */
    private static void meridian(MeshBuilder b) {
        b.aabb(-1.0f, -1.2f, -1f, 1f, 1.2f, 1f, FOIL);     // bus
        // The rim is 0.02 wider than the bus on every side so it caps the bus edges.
        b.aabb(-1.02f, 1.2f, -1.02f, 1.02f, 1.3f, 1.02f, WHITE); // top rim
        wings(b, 0.4f, 1.0f, 5.2f, 1.6f);
        // The main dish is mounted on the bus's bottom face at y = −1.2.
        dish(b, new Matrix4f().translate(0, -1.2f, 0.3f).rotateX((float) Math.PI), 1.1f, 0.35f);
        dish(b, new Matrix4f().translate(0.6f, -1.2f, -0.65f).rotateX((float) Math.toRadians(160)), 0.45f, 0.15f);
        // offset cylinder strut
        b.offset(-0.5f, 0.5f).cylinder(1.3f, 2.4f, 0.06f, 6, WHITE, false).offset(0, 0);
    }

    /** Optical: white telescope tube with a foil inner section, aft box with wings, and a paddle */
    private static void persona(MeshBuilder b) {
        // telescope tube
        b.lathe(new Profile().at(-3, 0).at(-3, 1.1f).to(5, 1.1f).to(0.1f, 1.18f).to(1.4f, 1.18f), 28, WHITE);
        b.latheLocal(new Profile().at(3.5f, 1.12f).at(3.5f, 0.9f).at(2.2f, 0.25f).at(2.2f, 0f), 20, FOIL);
        // aft box + wings
        b.aabb(-1f, -3.4f, -1f, 1f, -2.9f, 1f, FOIL);
        wings(b, -3.15f, 1f, 4.0f, 1.4f);
        // paddle
        b.aabb(-0.25f, 1.2f, 1.1f, 0.25f, 2.2f, 1.25f, FOIL);
    }

    /** Radar: slim bus, paired panels, big main reflector on a boom */
    private static void kondor(MeshBuilder b) {
        b.aabb(-0.8f, -1.6f, -0.8f, 0.8f, 0.6f, 0.8f, FOIL);  // bus
        b.aabb(-0.82f, 0.6f, -0.82f, 0.82f, 0.7f, 0.82f, WHITE);
        wings(b, -0.6f, 0.8f, 3.6f, 1.3f);
        // boom up to the main reflector
        b.aabb(-0.06f, 0.7f, -0.06f, 0.06f, 2.6f, 0.06f, WHITE);
        // The reflector sits at y = 2.6, the top of the boom above.
        dish(b, new Matrix4f().translate(0, 2.6f, 0.3f).rotateX((float) Math.toRadians(70)), 3.0f, 0.8f);
    }

    /** Early warning: box bus, wide panels, telescope, small dish */
    private static void tundra(MeshBuilder b) {
        b.aabb(-1.0f, -1.0f, -1f, 1f, 1.3f, 1f, FOIL);      // bus
        b.aabb(-1.02f, 1.3f, -1.02f, 1.02f, 1.4f, 1.02f, WHITE);
        wings(b, 0.2f, 1.0f, 4.4f, 1.5f);
        // telescope
        b.lathe(new Profile().at(-3.4f, 0).at(-3.4f, 0.55f).to(0.2f, 0.6f).to(2.2f, 0.6f).to(0, 0), 20, WHITE);
        b.latheLocal(new Profile().at(-3.4f, 0.5f).at(-3.4f, 0), 12, FOIL); // aperture
        // small dish
        dish(b, new Matrix4f().translate(0.55f, 1.4f, 0.55f), 0.35f, 0.1f);
    }
}
