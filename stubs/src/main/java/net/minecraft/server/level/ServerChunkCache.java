// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Chunks of a server level. Chunks load when first touched or when a ticket asks for them;
 * in the stand-in they stay loaded. Tickets are kept until removed or timed out.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final DimensionDataStorage dataStorage;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket> tickets = new ArrayList<>();

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value, long expires) {}

    public ServerChunkCache(ServerLevel level, DimensionDataStorage dataStorage) {
        this.level = level;
        this.dataStorage = dataStorage;
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        long expires = type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE;
        tickets.add(new Ticket(type, pos, distance, value, expires));
        int r = Math.max(0, distance - 1);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) level.getChunk(pos.x + dx, pos.z + dz);
    }


    /** Drops tickets whose time ran out. */
    void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.expires <= now);
    }
}
