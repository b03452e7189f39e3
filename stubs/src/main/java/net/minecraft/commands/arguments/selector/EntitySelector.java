// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed target: a player name or UUID, or one of {@code @s @p @a @r} (selector options in brackets are
 * not supported).
 */
public class EntitySelector {
    private final int maxResults;
    @Nullable private final String playerName;
    @Nullable private final UUID entityUUID;
    private final char kind;

    /** {@code kind} is the selector letter ('s', 'p', 'a', 'r'), or 0 for a name or UUID. */
    public EntitySelector(int maxResults, @Nullable String playerName, @Nullable UUID entityUUID, char kind) {
        this.maxResults = maxResults;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.kind = kind;
    }

    public int getMaxResults() { return maxResults; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> result = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (p != null) result.add(p);
            return result;
        }
        if (entityUUID != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayer(entityUUID);
            if (p != null) result.add(p);
            return result;
        }
        if (kind == 's') {
            if (source.getEntity() instanceof ServerPlayer p) result.add(p);
            return result;
        }
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        if (kind == 'p') {
            Vec3 at = source.getPosition();
            all.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(at))).ifPresent(result::add);
        } else if (kind == 'r') {
            if (!all.isEmpty()) result.add(all.get(source.getLevel().getRandom().nextInt(all.size())));
        } else {
            result.addAll(all);
        }
        return result;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }
}
