/*
 * Grants the mod's advancements to server players when gameplay events happen, such as intercepts
 * and reconnaissance reports. A player UUID is resolved through the server's player list, and a
 * path inside the mod is resolved to a loaded advancement. Every criterion still remaining is then
 * awarded at once. A static map, shared across all calls, counts reports per player until clear
 * empties it.
 */
package com.talvitia.advancedwar.world;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.aviation.AircraftEntity;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Серверная выдача достижений мода по ситуациям геймплея (перехват,
 * разведка): достижение выдаётся сразу всеми оставшимися критериями.
 */
public final class Awards {
    /** Счётчик разведсводок по игрокам для достижения «recon». */
    private static final Map<UUID, Integer> SPOTTED = new HashMap<>();

    private Awards() {}

    /**
     * Null or non-player entities fail the instanceof pattern and are ignored, as are paths with
     * no loaded advancement and advancements already completed.
     */
    public static void grant(@Nullable Entity entity, String pathInMod) {
        if (!(entity instanceof ServerPlayer player)) return;
        AdvancementHolder holder = player.server.getAdvancements()
                .get(AdvancedWar.id(pathInMod));
        if (holder == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        if (progress.isDone()) return;
        // Awarding every remaining criterion completes the advancement, however many criteria its
        // definition lists.
        for (String crit : progress.getRemainingCriteria()) {
            player.getAdvancements().award(holder, crit);
        }
    }

    public static void grant(ServerLevel level, @Nullable UUID player, String pathInMod) {
        if (player != null) {
            // Offline players resolve to null, which the entity overload then ignores.
            grant(level.getServer().getPlayerList().getPlayer(player), pathInMod);
        }
    }

    /** Игрок-владелец зенитного комплекса сбил {@code victim}. */
    public static void intercept(ServerLevel level, @Nullable UUID side, Object victim) {
        if (side == null) return;
        grant(level, side, "first_intercept");
        if (victim instanceof AircraftEntity) {
            grant(level, side, "aircraft_down");
        }
        // Decoys never count, and only BALLISTIC or ICBM guidance qualifies here, so ROCKET
        // guidance earns nothing.
        if (victim instanceof MissileEntity m && !m.isDecoy()
                && (m.getMissileType().guidance == MissileType.Guidance.BALLISTIC
                || m.getMissileType().guidance == MissileType.Guidance.ICBM)) {
            grant(level, side, "ballistic_intercept");
        }
    }

    /** Разведсводка дошла до игрока, находящегося в сети. */
    public static void spotted(ServerLevel level, @Nullable UUID side) {
        // Reports for players who are not online are never counted.
        if (side == null || level.getServer().getPlayerList().getPlayer(side) == null) return;
        // merge stores 1 on the first report and adds one per report after that, so from the tenth
        // report on grant runs each time and returns early once the advancement is done.
        if (SPOTTED.merge(side, 1, Integer::sum) >= 10) {
            grant(level, side, "recon");
        }
    }

    /**
     * Every player's report count restarts from zero.
     */
    public static void clear() {
        SPOTTED.clear();
    }
}
