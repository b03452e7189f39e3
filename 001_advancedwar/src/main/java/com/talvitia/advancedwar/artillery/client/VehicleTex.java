/*
 * Splits vehicles.png into a 4 by 4 grid of material cells and gives each cell a named UV region
 * for mesh building. cell turns a column and row into a region inset from the cell's edges, and
 * the constants are laid out row by row.
 */
package com.talvitia.advancedwar.artillery.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;

import net.minecraft.resources.ResourceLocation;

/**
 * UV cells of {@code vehicles.png}: one atlas split into a 4x4 grid of material
 * cells.
 */
public final class VehicleTex {

    private VehicleTex() {}

    public static final ResourceLocation TEXTURE =
            AdvancedWar.id("textures/entity/vehicles.png");

    private static MeshBuilder.Region cell(int cx, int cy) {
        // Small inset so sampling stays off the neighbouring cell's edge.
        float e = 1f / 256f;
        // With e = 1/256, cell(1, 2) gives 0.25 + e, 0.5 + e, 0.5 − e and 0.75 − e: column 1
        // covers the second quarter, row 2 the third.
        return new MeshBuilder.Region(cx / 4f + e, cy / 4f + e, (cx + 1) / 4f - e, (cy + 1) / 4f - e);
    }

    // Row 0 — body paint.
    public static final MeshBuilder.Region RU_GREEN  = cell(0, 0);
    public static final MeshBuilder.Region RU_DARK   = cell(1, 0);
    public static final MeshBuilder.Region NATO       = cell(2, 0);
    public static final MeshBuilder.Region NATO_DARK = cell(3, 0);

    // Row 1.
    public static final MeshBuilder.Region TIRE    = cell(0, 1);
    public static final MeshBuilder.Region RIM     = cell(1, 1);
    public static final MeshBuilder.Region GLASS   = cell(2, 1);
    public static final MeshBuilder.Region STEEL   = cell(3, 1);

    // Row 2.
    public static final MeshBuilder.Region TUBE    = cell(0, 2);
    public static final MeshBuilder.Region TRACK   = cell(1, 2);
    public static final MeshBuilder.Region CANVAS  = cell(2, 2);
    public static final MeshBuilder.Region LAMP    = cell(3, 2);

    // Row 3.
    public static final MeshBuilder.Region KHAKI   = cell(0, 3);
    public static final MeshBuilder.Region SOOT    = cell(1, 3);
    public static final MeshBuilder.Region GRILLE  = cell(2, 3);
    public static final MeshBuilder.Region NOSE    = cell(3, 3);
}
