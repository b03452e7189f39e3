package com.talvitia.advancedwar.side;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Identify-Friend-or-Foe queries between two entities, resolved from side
 * membership and scoreboard teams.
 */
public final class Iff {
    private Iff() {}

    /** Resolves the relation between two entities. Branch order matters. */
    public static Relation relation(ServerLevel level, @Nullable UUID a, @Nullable UUID b) {
        // 0. The same entity is always OWN.
        if (a != null && a.equals(b)) return Relation.OWN;
        // Either id may still be null when the registry is queried here.
        Sides reg = Sides.get(level.getServer());
        Side sa = reg.sideOf(a), sb = reg.sideOf(b);
        // 1. Two known sides: their standing decides.
        if (sa != null && sb != null) return reg.between(sa, sb);
        // 2. An AI side is hostile to anything not on an AI side.
        boolean aiA = sa != null && sa.ai(), aiB = sb != null && sb.ai();
        // Reached only when at most one side is known. An AI side against a side-less or null
        // entity is therefore HOSTILE, not UNKNOWN.
        if (aiA != aiB) return Relation.HOSTILE;
        // 3. Two entities on no side: allies when they share a scoreboard team.
        if (a != null && b != null && sa == null && sb == null) {
            // Having no team, or no resolvable name, yields UNKNOWN rather than NEUTRAL.
            return sameTeam(level.getServer(), a, b) ? Relation.ALLY : Relation.UNKNOWN;
        }
        // 4. Anything else has no known relation.
        return Relation.UNKNOWN;
    }

    /** True only for OWN or ALLY; a missing entity is never friendly. */
    public static boolean friendly(ServerLevel l, @Nullable UUID a, @Nullable UUID b) {
        // Null ids are rejected first, so friendly(null, null) is false.
        return a != null && b != null && relation(l, a, b).friendly();
    }

    /**
     * Whether the shooter may fire at the target: always when HOSTILE, and when
     * UNKNOWN only if {@code unidentified} allows it.
     */
    public static boolean engage(ServerLevel l, @Nullable UUID shooter, @Nullable UUID target, boolean unidentified) {
        Relation r = relation(l, shooter, target);
        // && binds tighter than ||. NEUTRAL, OWN and ALLY are never engaged.
        return r == Relation.HOSTILE || r == Relation.UNKNOWN && unidentified;
    }

    /**
     * The IFF key of an entity: its side, else its scoreboard team, else its own
     * UUID.
     */
    public static String key(ServerLevel l, @Nullable UUID who) {
        if (who == null) return "none";
        Side s = Sides.get(l.getServer()).sideOf(who);
        if (s != null) return "side:" + s.id;
        MinecraftServer server = l.getServer();
        String name = Sides.nameOf(server, who);
        PlayerTeam team = name == null ? null : server.getScoreboard().getPlayersTeam(name);
        // The prefixes keep side ids, team names and UUIDs from colliding.
        return team != null ? "team:" + team.getName() : "p:" + who;
    }

    private static boolean sameTeam(MinecraftServer s, UUID a, UUID b) {
        String na = Sides.nameOf(s, a), nb = Sides.nameOf(s, b);
        if (na == null || nb == null) return false;
        PlayerTeam ta = s.getScoreboard().getPlayersTeam(na);
        // The null check stops two team-less players from matching as null == null.
        return ta != null && ta == s.getScoreboard().getPlayersTeam(nb);
    }
}
