package com.talvitia.advancedwar.comms;

/**
 * A kind of comms node.
 */
public enum CommsKind {
    /** Command centre. */
    HQ("command_center", 256, 20f),
    /** Radio relay tower. */
    RADIO("radio_relay", 0, 5f), // range is height-dependent, see rangeAt()
    /** Combat terminal. */
    TERMINAL("combat_terminal", 24, 2f),
    /** Satellite comms station (see {@link com.talvitia.advancedwar.space.Orbits}). */
    SATCOM("satcom_station", 48, 8f);

    /**
     * This id is the persisted "Kind" value. Renaming it makes saved nodes load as TERMINAL.
     */
    public final String id;
    /** Nominal radius to a neighbouring node; 0 — set by height (see {@link #rangeAt}). */
    public final int range;
    /** Power drawn from the power grid. */
    public final float power;

    CommsKind(String id, int range, float power) {
        this.id = id;
        this.range = range;
        this.power = power;
    }

    /**
     * Radius to a neighbour node. For a relay it depends on the height above sea level (Y=63):
     * 250 blocks plus 2.5 per block of height, clamped to 200..700. Other nodes have a flat
     * {@link #range}.
     */
    public int rangeAt(int y) {
        if (this != RADIO) return range;
        // y=63 gives 250. y=100 gives 250+93=343. y=43 clamps to 200. y=243 would give 700 and is
        // clamped there.
        return Math.max(200, Math.min(700, 250 + (int) Math.round(2.5 * (y - 63))));
    }

    public static CommsKind byId(String id) {
        for (CommsKind k : values()) if (k.id.equals(id)) return k;
        // Any unmatched id, including an empty one, falls back here instead of failing the load.
        return TERMINAL; // unknown — conservatively the weakest node
    }
}
