package com.talvitia.advancedwar.client.mesh;

import java.util.HashMap;
import java.util.Map;

/**
 * Procedural meshes for the surface-to-air launchers. Each launcher is two meshes:
 *
 * <ul>
 *   <li>a {@link #base} the launcher sits on;</li>
 *   <li>a {@link #turret} carrying the tubes or cells, placed at {@link #pivotY}.</li>
 * </ul>
 *
 * <p>Meshes are built with {@link MeshBuilder} and cached per id.
 */
public final class SamModels {
    private SamModels() {
    }

    /**
     * These are unsynchronised HashMaps, so base, turret and clear assume a single calling thread.
     */
    private static final Map<String, Mesh> BASES = new HashMap<>();
    private static final Map<String, Mesh> TURRETS = new HashMap<>();

    /** Drop cached meshes so the next request rebuilds them. */
    public static void clear() {
        // pivotY, rotates and elevation keep no cache and are unaffected.
        BASES.clear();
        TURRETS.clear();
    }

    /** The base for {@code id} (cached). */
    public static Mesh base(String id) {
        return BASES.computeIfAbsent(id, SamModels::buildBase);
    }

    /** The turret for {@code id} (cached). */
    public static Mesh turret(String id) {
        return TURRETS.computeIfAbsent(id, SamModels::buildTurret);
    }

    /** Height of the turret's pivot above the base origin (model units). */
    public static float pivotY(String id) {
        return switch (id) {
            // Unknown ids take the default here and in buildTurret, so they get the Iron Dome
            // pivot and turret. Keep the three ids in this first case in step with rotates.
            case "s400", "s500", "a235" -> 0.90f;
            case "patriot", "thaad" -> 1.05f;
            default -> 0.95f; // Iron Dome launcher
        };
    }

    /** {@code false} for the S-400, S-500 and A-235 launchers, {@code true} for all others. */
    public static boolean rotates(String id) {
        // These three ids also share the 0.90 pivot, which is the top of the pedestal block that
        // buildBase gives them.
        return !(id.equals("s400") || id.equals("s500") || id.equals("a235"));
    }

    /** Launch elevation in degrees above horizontal (THAAD is the steepest). */
    public static float elevation(String id) {
        return switch (id) {
            case "patriot" -> 38f;
            case "thaad" -> 68f;
            default -> 58f;
        };
    }

    // ---- base -------------------------------------------------------------------------------

    private static Mesh buildBase(String id) {
        // A body length of 1 makes absolute U equal to the height, so the ring at 0.56..0.74 maps
        // onto that slice of the region.
        MeshBuilder b = new MeshBuilder(1.0f);
        b.aabb(-0.50f, 0.0f, -0.50f, 0.50f, 0.50f, 0.50f, MeshBuilder.METAL);  // hull
        b.aabb(-0.55f, 0.50f, -0.55f, 0.55f, 0.56f, 0.55f, MeshBuilder.FIN); // deck plate
        // Posts start at -0.60 and 0.52 and are 0.08 wide, so they span 0.52..0.60 on both sides
        // of the axis.
        for (float sx : new float[]{-0.6f, 0.52f}) {
            for (float sz : new float[]{-0.6f, 0.52f}) b.aabb(sx, 0.0f, sz, sx + 0.08f, 0.52f, sz + 0.08f, MeshBuilder.BLACK); // corner posts
        }
        // Rotating launchers get a ring from the deck top at 0.56 up to 0.56 + 0.18 = 0.74. Fixed
        // ones get a pedestal reaching 0.90, their pivot height.
        if (rotates(id)) {
            // turret ring on top of the deck
            b.lathe(new Profile().at(0.56f, 0.0f).at(0.56f, 0.42f)
                            .to(0.18f, 0.42f).at(0.74f, 0.0f), 20, MeshBuilder.BLACK);
        } else {
            b.aabb(-0.62f, 0.56f, 0.45f, 0.62f, 0.90f, 0.60f, MeshBuilder.METAL); // pedestal block
        }
        return b.build();
    }

    // ---- turret (per-id) --------------------------------------------------------------------

    private static Mesh buildTurret(String id) {
        return switch (id) {
            case "s400" -> s400();
            case "s500" -> s500();
            case "a235" -> a235();
            case "patriot" -> patriot();
            case "thaad" -> thaad();
            default -> ironDome();
        };
    }

    // -- Round-tube launchers: lathed tubes with stiffener bands.

    private static Mesh s400() {
        float L = 7.6f, R = 0.36f; // 2x2 tube stack
        MeshBuilder b = new MeshBuilder(L);
        // 2x2 of round tubes (each lathed: flanges near both ends, straight body between).
        for (float ox : new float[]{-0.37f, 0.37f}) {
            for (float oz : new float[]{-0.37f, 0.37f}) {
                // The offset persists on the builder and shifts every later lathe and aabb, hence
                // the reset to 0, 0 before the bands.
                b.offset(ox, oz);
                b.lathe(new Profile().at(0.0f, 0.0f).at(0.0f, R).at(0.12f, R + 0.03f).to(0.20f, R + 0.03f).to(0.02f, R)
                         .to(L - 0.50f, R).to(0.02f, R + 0.03f).to(0.20f, R + 0.03f).to(0.08f, R).at(L, 0.0f), 20, MeshBuilder.BODY);
            }
        }
        b.offset(0, 0);
        // ±0.78 clears the outer flanges: a 0.37 centre plus a 0.39 flange radius reaches 0.76.
        for (float y : new float[]{1.5f, 3.8f, 6.0f}) b.aabb(-0.78f, y, -0.78f, 0.78f, y + 0.12f, 0.78f, MeshBuilder.METAL); // frame bands
        return b.build();
    }

    private static Mesh a235() {
        float L = 11.2f, R = 0.62f; // single large tube
        MeshBuilder b = new MeshBuilder(L);
        b.lathe(new Profile().at(0.0f, 0.0f).at(0.0f, R).at(0.20f, R + 0.05f).to(0.35f, R + 0.05f).to(0.03f, R)
                 .to(L - 0.80f, R).to(0.03f, R + 0.05f).to(0.35f, R + 0.05f).to(0.07f, R).at(L, 0.0f), 26, MeshBuilder.BODY);
        for (float y : new float[]{1.2f, 3.8f, 6.4f, 9.0f}) b.aabb(-0.72f, y, -0.72f, 0.72f, y + 0.16f, 0.72f, MeshBuilder.METAL); // stiffeners
        // The beam starts at z = 0.62, the tube radius R, so it sits on the tube surface.
        b.aabb(-0.20f, 0.4f, 0.62f, 0.20f, 10.6f, 0.78f, MeshBuilder.METAL); // beam along the +Z side
        return b.build();
    }

    private static Mesh s500() {
        float L = 8.0f, R = 0.42f; // two tubes side by side
        MeshBuilder b = new MeshBuilder(L);
        for (float ox : new float[]{-0.45f, 0.45f}) {
            b.offset(ox, 0);
            b.lathe(new Profile().at(0.0f, 0.0f).at(0.0f, R).at(0.15f, R + 0.04f).to(0.25f, R + 0.04f).to(0.02f, R)
                     .to(L - 0.60f, R).to(0.02f, R + 0.04f).to(0.25f, R + 0.04f).to(0.10f, R).at(L, 0.0f), 22, MeshBuilder.BODY);
        }
        b.offset(0, 0);
        // ±0.95 on X covers 0.45 + 0.46 (the flange radius) = 0.91. ±0.50 on Z covers the 0.46
        // flange.
        for (float y : new float[]{1.6f, 4.0f, 6.4f}) b.aabb(-0.95f, y, -0.50f, 0.95f, y + 0.14f, 0.50f, MeshBuilder.METAL);
        return b.build();
    }

    // -- Box launchers: a box body centred on the pivot with tube mouths on top.

    private static Mesh patriot() {
        float L = 5.6f, W = 0.62f; // quad box
        MeshBuilder b = new MeshBuilder(L);
        b.aabb(-W, 0.0f, -W, W, L, W, MeshBuilder.BODY); // launcher body
        // Tube centres sit at ±W/2 = ±0.31, and each mouth is 0.48 wide.
        for (float ox : new float[]{-W / 2, W / 2}) for (float oz : new float[]{-W / 2, W / 2}) {
            b.aabb(ox - 0.24f, L, oz - 0.24f, ox + 0.24f, L + 0.02f, oz + 0.24f, MeshBuilder.BLACK); // tube mouth
            b.aabb(ox - 0.14f, L + 0.02f, oz - 0.14f, ox + 0.14f, L + 0.03f, oz + 0.14f, MeshBuilder.ACCENT); // missile tip crown
        }
        // Hoops sit at 0.4, 1.6, 2.8, 4.0 and 5.2. The next one, at 6.4, would pass L.
        for (float y = 0.40f; y < L; y += 1.2f) b.aabb(-W - 0.04f, y, -W - 0.04f, W + 0.04f, y + 0.10f, W + 0.04f, MeshBuilder.METAL); // hoops
        b.aabb(-W - 0.10f, 0.3f, -0.20f, -W, 1.4f, 0.20f, MeshBuilder.METAL); // side arms
        b.aabb(W, 0.3f, -0.20f, W + 0.10f, 1.4f, 0.20f, MeshBuilder.METAL);
        return b.build();
    }

    private static Mesh thaad() {
        float L = 6.8f, W = 1.0f, D = 0.5f; // 4x2 cell array
        MeshBuilder b = new MeshBuilder(L);
        b.aabb(-W, 0.0f, -D, W, L, D, MeshBuilder.BODY); // cell shroud
        for (int x = 0; x < 4; x++) for (int z = 0; z < 2; z++) {
            // A 0.5 pitch from -0.75 to 0.75 on X and from -0.25 to 0.25 on Z tiles the 2 × 1
            // shroud top with eight cells.
            float ox = -W + 0.25f + x * 0.5f, oz = -D + 0.25f + z * 0.5f;
            b.aabb(ox - 0.21f, L, oz - 0.21f, ox + 0.21f, L + 0.02f, oz + 0.21f, MeshBuilder.BLACK);
            b.aabb(ox - 0.13f, L + 0.02f, oz - 0.13f, ox + 0.13f, L + 0.03f, oz + 0.13f, MeshBuilder.ACCENT);
        }
        // Hoops sit at 0.5, 2.1, 3.7 and 5.3.
        for (float y = 0.5f; y < L; y += 1.6f) b.aabb(-W - 0.04f, y, -D - 0.04f, W + 0.04f, y + 0.10f, D + 0.04f, MeshBuilder.METAL); // hoops
        b.aabb(-W - 0.12f, 0.3f, -0.20f, -W, 1.5f, 0.20f, MeshBuilder.METAL); // side arms
        b.aabb(W, 0.3f, -0.20f, W + 0.12f, 1.5f, 0.20f, MeshBuilder.METAL);
        return b.build();
    }

    private static Mesh ironDome() {
        float L = 3.3f, W = 0.80f, D = 0.65f; // 20-cell launcher pod
        MeshBuilder b = new MeshBuilder(L);
        b.aabb(-W, 0.0f, -D, W, L, D, MeshBuilder.BODY); // pod body
        for (int x = 0; x < 5; x++) for (int z = 0; z < 4; z++) {
            // Cells are inset 0.16 from each edge. X steps by 0.32 from -0.64 to 0.64, and Z steps
            // by about 0.327 from -0.49 to 0.49.
            float ox = -W + 0.16f + x * (2 * W - 0.32f) / 4, oz = -D + 0.16f + z * (2 * D - 0.32f) / 3;
            b.aabb(ox - 0.11f, L, oz - 0.11f, ox + 0.11f, L + 0.02f, oz + 0.11f, MeshBuilder.BLACK); // canister mouth
            b.aabb(ox - 0.05f, L + 0.02f, oz - 0.05f, ox + 0.05f, L + 0.03f, oz + 0.05f, MeshBuilder.GLASS); // seeker cap
        }
        b.aabb(-W - 0.05f, L - 0.3f, -D - 0.05f, W + 0.05f, L - 0.2f, D + 0.05f, MeshBuilder.METAL); // top band
        b.aabb(-W - 0.05f, 0.2f, -D - 0.05f, W + 0.05f, 0.3f, D + 0.05f, MeshBuilder.METAL); // base band
        return b.build();
    }
}
