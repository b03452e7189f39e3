// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps joined players, operators and the view distance in memory; unlike the game's player list,
 * operators are never written to disk and the view distance stays at 10.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Lets a player join: saved data (if the world has some for them), connection, level, profile cache, then the logged-in event. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: the logged-out event, their data saved, then off the level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        ServerLevel level = player.serverLevel();
        player.stopRiding();
        level.removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /**
     * Player data lives under the server directory here, where the game keeps it in the world's
     * save folder.
     */
    private Path file(ServerPlayer player) {
        return server.getServerDirectory().resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /** Reads the player's saved data (playerdata/<uuid>.dat) into them, when there is some. */
    @Nullable
    public CompoundTag load(ServerPlayer player) {
        Path f = file(player);
        if (!Files.exists(f)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            // A failed read throws here, where the game logs a warning and goes on without the
            // data.
            throw new UncheckedIOException(e);
        }
    }

    protected void save(ServerPlayer player) {
        try {
            Path f = file(player);
            Files.createDirectories(f.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), f);
        } catch (IOException e) {
            // A failed write also throws, where the game only logs it.
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }

    public List<ServerPlayer> getPlayers() { return players; }
    @Nullable public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public int getViewDistance() { return viewDistance; }

    /** A message to every player. */
    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, actionBar);
    }
}
