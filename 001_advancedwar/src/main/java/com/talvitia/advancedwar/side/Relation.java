package com.talvitia.advancedwar.side;

/**
 * The relations between two entities.
 */
public enum Relation {
    /** The same entity, or the same allegiance. */
    OWN,
    /** Allied sides, or players sharing a scoreboard team. */
    ALLY,
    /** Neither friendly nor hostile. */
    NEUTRAL,
    /** Known to be enemies. */
    HOSTILE,
    /** No known relation. */
    UNKNOWN;

    /** Only OWN and ALLY count as friendly. */
    public boolean friendly() { return this == OWN || this == ALLY; }
}
