package com.talvitia.advancedwar.space;

/**
 * The kinds of satellite and their orbits. A <b>high</b> satellite has one long view window
 * shared by every region; a <b>low</b> one makes short passes whose timing differs per region.
 */
public enum SatKind {
    /** Keeps a side's comms up (see Orbits#commsUp). */
    COMMS("comms", true),
    /** Optical survey; no good at night or under rain. */
    OPTICAL("optical", false),
    /** Radar survey; works at night and in rain. */
    RADAR("radar", false),
    /** Missile warning: reports lift-offs to its side. */
    WARNING("warning", true);

    public final String id;
    public final boolean high;

    SatKind(String id, boolean high) { this.id = id; this.high = high; }

    /**
     * floorMod wraps any int into range, so -1 gives WARNING and 4 gives COMMS.
     */
    public static SatKind byIndex(int i) { SatKind[] v = values(); return v[Math.floorMod(i, v.length)]; }

    /**
     * Unknown ids fall back to COMMS rather than null, and Orbits.load relies on that.
     */
    public static SatKind byId(String id) {
        for (SatKind k : values()) if (k.id.equals(id)) return k;
        return COMMS;
    }
}
