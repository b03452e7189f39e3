package com.talvitia.advancedwar.power;

/**
 * The whole set of things that can sit on a grid and what they do to it.
 *
 * <p>Everything is in kW. The grid's unit is KJ = 1 kW for one second; Forge Energy is
 * {@link PowerGrid#FE_PER_KJ} to the KJ. Fuel is litres.
 */
public enum PowerKind {

    /* ------------------------------------------------------------------ */
    /* Generation                                                         */
    /* ------------------------------------------------------------------ */

    /**
     * Burns diesel from its tank; 200 kW at full. A 100 L tank buys 400 kWh.
     */
    DIESEL("diesel_generator", 200f, 8, 1.45f, true, false, 24),

    /**
     * 12 kW in full sun.
     */
    SOLAR("solar_panel", 12f, 4, 1.00f, true, false, 24),

    /** Storage only; charged from the surplus on its net. */
    BATTERY("battery_bank", 0f, 6, 1.75f, true, false, 24),

    /* ------------------------------------------------------------------ */
    /* Distribution                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Low-voltage pole.
     */
    POLE("power_pole", 0f, 10, 7.25f, true, false, 32),

    /**
     * High-voltage tower. Feeds no consumers directly.
     */
    TOWER("power_tower", 0f, 0, 12.6f, false, true, 80),

    /**
     * Joins low and high voltage, and feeds consumers around it.
     */
    SUBSTATION("substation", 0f, 16, 2.85f, true, true, 80),


    /**
     * Effectively unlimited power.
     */
    CREATIVE("creative_generator", 100_000f, 8, 1.45f, true, false, 24),

    /**
     * A Forge Energy sink that feeds the grid, up to 100 kW.
     */
    FE("fe_converter", 0f, 6, 1.2f, true, false, 24);

    /* ------------------------------------------------------------------ */

    /** Registry path and item name. */
    public final String id;
    /** Generation, in kW, at full. 0 for anything that cannot make power by itself. */
    public final float output;
    /** Radius, in blocks, within which it feeds consumers. */
    public final int supply;
    /** Height of the attachment point above the base, so the model and the wire land together. */
    public final float attach;
    /** Whether it is a low-voltage node. */
    public final boolean lv;
    /** Whether it is a high-voltage node. */
    public final boolean hv;
    /** Longest span a wire may be stretched between two of this. */
    public final int span;

    /**
     * Order: id, kW at full, supply radius, attach height, lv, hv, span.
     */
    PowerKind(String id, float output, int supply, float attach, boolean lv, boolean hv, int span) {
        this.id = id;
        this.output = output;
        this.supply = supply;
        this.attach = attach;
        this.lv = lv;
        this.hv = hv;
        this.span = span;
    }

    public boolean generates() {
        // BATTERY is not counted here, though a balance can draw from it.
        return this == DIESEL || this == SOLAR || this == CREATIVE || this == FE;
    }

    /**
     * The longest span for a wire between two kinds, or 0 when the pair cannot be joined at
     * all: both high-voltage, or both low-voltage with the span capped at 32 blocks.
     */
    public static int span(PowerKind a, PowerKind b) {
        // High voltage is tested first, so two substations get 80 rather than the 32 cap.
        // SUBSTATION–POLE gives 32, TOWER–POLE gives 0 and DIESEL–POLE gives 24.
        if (a.hv && b.hv) {
            return Math.min(a.span, b.span);
        }
        if (a.lv && b.lv) {
            return Math.min(32, Math.min(a.span, b.span));
        }
        return 0;
    }

    public static PowerKind byOrdinal(int i) {
        PowerKind[] v = values();
        // Wraps any int: -1 gives FE and 8 gives DIESEL.
        return v[Math.floorMod(i, v.length)];
    }
}
