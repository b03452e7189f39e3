package com.talvitia.advancedwar.base;

/** Tiers of enemy base. {@code half} is the base's half-extent in blocks. */
public enum BaseKind {
    /**
     * Half-extents grow with tier. A GARRISON spans about 184 blocks across.
     */
    OUTPOST("outpost", 22), BATTALION("battalion", 38), BRIGADE("brigade", 58), GARRISON("garrison", 92);

    public final String id;
    public final int half;

    BaseKind(String id, int half) { this.id = id; this.half = half; }

    public static BaseKind byId(String id) {
        for (BaseKind k : values()) if (k.id.equals(id)) return k;
        // Unknown ids fall back to OUTPOST, so this never returns null.
        return OUTPOST;
    }

    public static BaseKind forWave(int wave) {
        // Waves 1-2 give OUTPOST, 3-4 BATTALION, 5-7 BRIGADE, and 8 or more GARRISON. Zero or
        // negative waves give OUTPOST.
        return wave >= 8 ? GARRISON : wave >= 5 ? BRIGADE : wave >= 3 ? BATTALION : OUTPOST;
    }
}
