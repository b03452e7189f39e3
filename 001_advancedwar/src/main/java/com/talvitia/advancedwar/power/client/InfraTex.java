/*
 * Gives names to the sixteen cells of a 4x4 texture atlas as UV regions. cell() computes each
 * region once, when the class loads, so meshes can pick a material just by naming a region.
 */
package com.talvitia.advancedwar.power.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;

import net.minecraft.resources.ResourceLocation;

/** UV regions of the shared infrastructure atlas ({@code textures/entity/infra.png}). */
public final class InfraTex {

    public static final ResourceLocation TEXTURE = AdvancedWar.id("textures/entity/infra.png");

    private InfraTex() {}

    /** A 4x4 grid; {@code u0,v0,u1,v1} are cell {@code (cx,cy)} inset by 1/256 on each side. */
    private static MeshBuilder.Region cell(int cx, int cy) {
        // Each cell is pulled in by 1/256 on every side, so that filtering at a cell edge doesn't
        // sample the neighbouring cell. For example, cell(1,0) gives u from 0.25+0.0039=0.2539 to
        // 0.4961, and v from 0.0039 to 0.2461.
        float e = 1f / 256f;
        return new MeshBuilder.Region(cx / 4f + e, cy / 4f + e, (cx + 1) / 4f - e, (cy + 1) / 4f - e);
    }

    /**
     * cx is the column along u and cy is the row along v, so each block of four constants is one
     * row of the atlas, read left to right.
     */
    public static final MeshBuilder.Region OLIVE = cell(0, 0);
    public static final MeshBuilder.Region OLIVE_DARK = cell(1, 0);
    public static final MeshBuilder.Region CONCRETE = cell(2, 0);
    public static final MeshBuilder.Region CONCRETE_DARK = cell(3, 0);

    public static final MeshBuilder.Region WOOD = cell(0, 1);
    public static final MeshBuilder.Region GALV = cell(1, 1);
    public static final MeshBuilder.Region PORCELAIN = cell(2, 1);
    public static final MeshBuilder.Region CABLE = cell(3, 1);

    public static final MeshBuilder.Region SOLAR = cell(0, 2);
    public static final MeshBuilder.Region CABINET = cell(1, 2);
    public static final MeshBuilder.Region HAZARD = cell(2, 2);
    public static final MeshBuilder.Region GRILLE = cell(3, 2);

    public static final MeshBuilder.Region LAMP_GREEN = cell(0, 3);
    public static final MeshBuilder.Region LAMP_RED = cell(1, 3);
    public static final MeshBuilder.Region SIGN = cell(2, 3);
    public static final MeshBuilder.Region COPPER = cell(3, 3);
}
