/*
 * Builds the sea drone and ship meshes with MeshBuilder, each once on first request, and keeps
 * each in its own static field until clear nulls all four. Coordinates are model units with the
 * bow toward +Z. The ship renderer draws the hull, superstructure and CIWS at one shared scale, so
 * the deck height of 4.5 here is where the deckhouse and hatches sit.
 */
package com.talvitia.advancedwar.naval.client;

import com.talvitia.advancedwar.artillery.client.MlrsModels;
import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;

import org.joml.Matrix4f;

public final class NavalModels {
    private NavalModels() { }

    /** Drops the cached meshes so they are rebuilt on next use. */
    public static void clear() { drone = hull = superstructure = ciws = null; }

    private static Mesh drone;

    /** Sea drone: a box hull tapering to a point at +Z, a deck cover, a periscope mast and a stern fin. */
    public static Mesh drone() {
        if (drone == null) {
            final MeshBuilder b = new MeshBuilder(1);
            b.aabb(-0.75F, -0.15F, -2.75F, 0.75F, 0.45F, 1.0F, VehicleTex.SOOT);
            // Each hexa lists its bottom corners, then its top corners, each layer as left-back,
            // left-front, right-back, right-front; this bow wedge starts on the box's front face
            // at z 1.0, x ±0.75, y -0.15 to 0.45, and narrows to a blunt end at z 2.75.
            b.hexa(new float[][]{
                    {-0.75F, -0.15F, 1.0F}, {-0.12F, 0.05F, 2.75F}, {0.75F, -0.15F, 1.0F}, {0.12F, 0.05F, 2.75F},
                    {-0.75F, 0.45F, 1.0F}, {-0.08F, 0.5F, 2.75F}, {0.75F, 0.45F, 1.0F}, {0.08F, 0.5F, 2.75F},
            }, VehicleTex.SOOT);
            b.aabb(-0.5F, 0.45F, -1.9F, 0.5F, 0.62F, 0.7F, VehicleTex.RU_DARK);
            b.aabb(-0.08F, 0.45F, 1.7F, 0.08F, 0.62F, 1.95F, VehicleTex.GLASS);
            b.aabb(-0.03F, 0.62F, -1.25F, 0.03F, 1.30F, -1.19F, VehicleTex.STEEL);
            b.aabb(-0.26F, 1.30F, -1.48F, 0.26F, 1.34F, -0.96F, VehicleTex.STEEL);
            // Stern block just behind the hull's rear face at z -2.75, with a thin steel plate
            // below it reaching down to y -0.45.
            b.aabb(-0.17F, 0.0F, -3.05F, 0.17F, 0.85F, -2.75F, VehicleTex.RU_DARK);
            b.aabb(-0.05F, -0.45F, -3.0F, 0.05F, 0.0F, -2.90F, VehicleTex.STEEL);
            drone = b.build();
        }
        return drone;
    }

    private static Mesh hull;

    /** Ship hull with its bow tapering to +Z, the forward gun mount and the row of deck hatches. */
    public static Mesh hull() {
        if (hull == null) {
            MeshBuilder b = new MeshBuilder(1);
            // The lower hull flares from ±3.5 at y -2.6 to ±4.6 at y 0.3, and the upper block
            // carries that face on out to ±5.5 at deck height 4.5, both from z -37 to 20.
            b.hexa(new float[][]{
                    {-3.5F, -2.6F, -37}, {-3.5F, -2.6F, 20},
                    {3.5F, -2.6F, -37}, {3.5F, -2.6F, 20},
                    {-4.6F, 0.3F, -37}, {-4.6F, 0.3F, 20}, {4.6F, 0.3F, -37}, {4.6F, 0.3F, 20},
            }, VehicleTex.SOOT);
            b.hexa(new float[][]{
                    {-4.6F, 0.3F, -37}, {-4.6F, 0.3F, 20}, {4.6F, 0.3F, -37}, {4.6F, 0.3F, 20},
                    {-5.5F, 4.5F, -37}, {-5.5F, 4.5F, 20}, {5.5F, 4.5F, -37}, {5.5F, 4.5F, 20},
            }, VehicleTex.STEEL);
            // Both bow pieces start from the faces at z 20, so they join the hull without gaps,
            // and narrow to a point between z 35.5 and 37.5.
            b.hexa(new float[][]{ // the bow
                    {-3.5F, -2.6F, 20}, {-0.2F, -1.2F, 35.5F}, {3.5F, -2.6F, 20}, {0.2F, -1.2F, 35.5F},
                    {-4.6F, 0.3F, 20}, {-0.2F, 0.3F, 36.4F}, {4.6F, 0.3F, 20}, {0.2F, 0.3F, 36.4F},
            }, VehicleTex.SOOT);
            b.hexa(new float[][]{
                    {-4.6F, 0.3F, 20}, {-0.2F, 0.3F, 36.4F}, {4.6F, 0.3F, 20}, {0.2F, 0.3F, 36.4F},
                    {-5.5F, 4.5F, 20}, {-0.25F, 5.2F, 37.5F}, {5.5F, 4.5F, 20}, {0.25F, 5.2F, 37.5F},
            }, VehicleTex.STEEL);
            // The gun mount's base sits on the deck at 4.5 and narrows to a top at 6.4.
            b.frustum(-1.6F, 22.5F, 1.6F, 25.8F, 4.5F, -1.15F, 22.8F, 1.15F, 25.2F, 6.4F, VehicleTex.STEEL);
            MlrsModels.tubeZ(b, 0, 5.6F, 25.2F, 31.5F, 0.14F, 10, VehicleTex.STEEL);
            // Two rows of four deck hatches.
            for (int s = 0; s < 8; ++s) {
                // Even s goes to the -1.1 side and odd s to the +1.1 side, and each pair steps 1.6
                // aft, so s 0 and 1 sit at z 1.5 and s 6 and 7 at z -3.3.
                float side = s % 2 == 0 ? -1.1F : 1.1F, z = 1.5F - (s / 2) * 1.6F;
                b.aabb(side - 0.6F, 4.5F, z - 0.6F, side + 0.6F, 4.62F, z + 0.6F, VehicleTex.TUBE);
            }
            hull = b.build();
        }
        return hull;
    }

    private static Mesh superstructure;

    /** Deckhouse, bridge with windows, mast with radar, and the funnel. */
    public static Mesh superstructure() {
        if (superstructure == null) {
            MeshBuilder b = new MeshBuilder(1);
            b.aabb(-4.2F, 4.5F, -14, 4.2F, 9, 10, VehicleTex.STEEL); // the house
            b.aabb(-3.6F, 9, 3, 3.6F, 12, 10, VehicleTex.STEEL); // the bridge
            b.aabb(-3.3F, 10.2F, 10, 3.3F, 11.4F, 10.06F, VehicleTex.GLASS); // forward windows
            b.aabb(-3.66F, 10.2F, 4, -3.6F, 11.4F, 9.5F, VehicleTex.GLASS); // side windows...
            b.aabb(3.6F, 10.2F, 4, 3.66F, 11.4F, 9.5F, VehicleTex.GLASS); // ...on both sides
            // The mast starts on the bridge roof at height 12 and runs 9.5 units up to 21.5, where
            // the radar bed and dish sit around z 5.
            b.transform(new Matrix4f().translate(0, 12, 5));
            b.cylinder(0, 9.5F, 0.35F, 8, VehicleTex.STEEL, false); // the mast
            b.transform(null);
            b.aabb(-1.4F, 19.8F, 4.6F, 1.4F, 20.6F, 5.4F, VehicleTex.RU_DARK); // radar bed
            b.aabb(-0.6F, 21, 4.7F, 0.6F, 21.5F, 5.3F, VehicleTex.LAMP); // radar dish
            b.aabb(-1.4F, 9, -12, 1.4F, 10.8F, -8, VehicleTex.STEEL); // the funnel...
            b.aabb(-1.3F, 10.8F, -11.9F, 1.3F, 10.9F, -8.1F, VehicleTex.GRILLE); // ...and its grille
            superstructure = b.build();
        }
        return superstructure;
    }

    private static Mesh ciws;

    /**
     * Built around its own base at the origin, so the ship renderer's offset and yaw place and
     * turn the whole mount.
     */
    public static Mesh ciws() {
        if (ciws == null) {
            final MeshBuilder b = new MeshBuilder(1);
            b.cylinder(0, 0.6F, 0.9F, 14, VehicleTex.STEEL, false);
            b.aabb(-0.55F, 0.6F, -0.7F, 0.55F, 1.5F, 0.7F, VehicleTex.STEEL);
            MlrsModels.tubeZ(b, 0, 1.05F, 0.7F, 2.6F, 0.16F, 8, VehicleTex.SOOT);
            ciws = b.build();
        }
        return ciws;
    }
}
