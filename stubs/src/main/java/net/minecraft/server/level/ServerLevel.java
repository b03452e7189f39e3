// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The server's world engine: the flat world of Level plus ticking (time, scheduled block ticks,
 * block entities through their tickers, entities and their passengers), players, chunk tickets,
 * the chunk load event and saved data.
 */
public class ServerLevel extends Level {
    /** Chunks kept loaded around each player (radius in chunks). */
    private static final int PLAYER_CHUNK_RADIUS = 4;
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    private final PriorityQueue<ScheduledTick> blockTicks = new PriorityQueue<>();
    /** Where changed chunks are kept (blocks and block entities), or null for a world in memory. */
    @Nullable private final Path chunkFile;
    /** Kept chunks not made yet, by ChunkPos.asLong. */
    private final Map<Long, CompoundTag> keptChunks = new HashMap<>();

    private record ScheduledTick(BlockPos pos, Block block, long due, long order) implements Comparable<ScheduledTick> {
        @Override public int compareTo(ScheduledTick o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order);
        }
    }

    /** Blocks, block entities and the level's clock are kept in chunks.dat beside the data folder.
     * @param dataFolder where SavedData files live (the world's data folder), or null to keep them in memory */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, @Nullable Path dataFolder) {
        super(dimension, false, null);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, new DimensionDataStorage(dataFolder, server.registryAccess()));
        // Blocks and block entities go to a single chunks.dat beside the data folder, unlike
        // Minecraft's region files. The game time and day time are kept there too, rather than in
        // level.dat.
        this.chunkFile = dataFolder == null ? null : dataFolder.resolveSibling("chunks.dat");
        if (chunkFile != null && Files.exists(chunkFile)) {
            try {
                CompoundTag root = NbtIo.readCompressed(chunkFile, NbtAccounter.unlimitedHeap());
                store.gameTime = root.getLong("GameTime");
                store.dayTime = root.getLong("DayTime");
                ListTag list = root.getList("Chunks", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag c = list.getCompound(i);
                    keptChunks.put(ChunkPos.asLong(c.getInt("X"), c.getInt("Z")), c);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return chunkSource.getDataStorage(); }

    /** A chunk is made: what the world folder kept of it comes back, then the load event (new only if nothing was kept). */
    @Override protected void onChunkLoaded(LevelChunk chunk) {
        CompoundTag kept = keptChunks.remove(chunk.getPos().toLong());
        if (kept != null) chunk.read(kept, registryAccess());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, kept == null));
    }


    /**
     * Any loaded position counts here, unlike Minecraft, which also needs the chunk to be at
     * entity-ticking level.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }


    // ---------------------------------------------------------------- players and entities
    @Override public List<ServerPlayer> players() { return players; }

    @Nullable public Entity getEntity(UUID id) { return getEntityByUuid(id); }

    public void addNewPlayer(ServerPlayer p) { addPlayer(p); }

    public void addDuringTeleport(Entity e) {
        if (e instanceof ServerPlayer p) addPlayer(p);
        else addFreshEntity(e);
    }

    private void addPlayer(ServerPlayer p) {
        Entity old = getEntity(p.getUUID());
        if (old != null) removeEntityNow(old);
        addFreshEntity(p);
        if (!players.contains(p)) players.add(p);
        loadAround(p); // the player's chunks load as they join
    }

    /**
     * A fixed nine by nine square of chunks is loaded around the player, whatever the view
     * distance, and these chunks are never unloaded.
     */
    private void loadAround(ServerPlayer p) {
        int cx = p.blockPosition().getX() >> 4, cz = p.blockPosition().getZ() >> 4;
        for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++)
            for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++) getChunk(cx + dx, cz + dz);
    }

    public void removePlayerImmediately(ServerPlayer p, Entity.RemovalReason reason) {
        p.remove(reason);
        players.remove(p);
        removeEntityNow(p);
    }

    /** Fluids do not flow in the stand-in world, so fluid ticks are dropped. */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    /**
     * Block entities tick before entities here, while Minecraft ticks entities first. There are no
     * random block ticks, no fluid ticks and no weather.
     */
    public void tick(BooleanSupplier haveTime) {
        advanceTime();
        chunkSource.tick();
        for (ServerPlayer p : new ArrayList<>(players)) loadAround(p);
        long now = getGameTime();
        while (!blockTicks.isEmpty() && blockTicks.peek().due() <= now) {
            ScheduledTick t = blockTicks.poll();
            BlockState s = getBlockState(t.pos());
            if (s.is(t.block())) s.tick(this, t.pos(), random);
        }
        for (LevelChunk c : loadedChunks()) {
            for (BlockEntity be : new ArrayList<>(c.getBlockEntities().values())) tickBlockEntity(be);
        }
        for (Entity e : allEntities()) {
            if (e.isRemoved() || e.isPassenger()) continue;
            tickNonPassenger(e);
        }
        purgeRemoved();
        players.removeIf(Entity::isRemoved);
    }

    private <T extends BlockEntity> void tickBlockEntity(T be) {
        if (be.isRemoved() || be.getLevel() != this) return;
        BlockPos pos = be.getBlockPos();
        BlockState s = getBlockState(pos);
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = s.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null && getBlockEntity(pos) == be) ticker.tick(this, pos, s, be);
    }

    public void tickNonPassenger(Entity e) {
        e.setOldPosAndRot();
        e.tickCount++;
        e.tick();
        for (Entity p : new ArrayList<>(e.getPassengers())) tickPassenger(e, p);
    }

    private void tickPassenger(Entity vehicle, Entity p) {
        if (p.isRemoved() || p.getVehicle() != vehicle) {
            p.stopRiding();
            return;
        }
        p.setOldPosAndRot();
        p.tickCount++;
        p.rideTick();
        for (Entity q : new ArrayList<>(p.getPassengers())) tickPassenger(p, q);
    }

    // ---------------------------------------------------------------- particles (nothing is drawn)
    /** Returns how many players would have been sent the particles (those within 32 blocks). */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players) if (p.distanceToSqr(x, y, z) < 32 * 32) n++;
        return n;
    }

    // ---------------------------------------------------------------- saving
    public void save(@Nullable ProgressListener progress, boolean flush, boolean skip) {
        // Progress and flush are ignored, and skip only skips the saved data, so chunks.dat is
        // still written; in Minecraft, skip leaves the level unsaved.
        if (!skip) getDataStorage().save();
        if (chunkFile == null) return;
        ListTag list = new ListTag();
        for (LevelChunk c : loadedChunks()) {
            CompoundTag t = c.write(registryAccess());
            if (t == null) continue;
            t.putInt("X", c.getPos().x);
            t.putInt("Z", c.getPos().z);
            list.add(t);
        }
        list.addAll(keptChunks.values());
        CompoundTag root = new CompoundTag();
        root.put("Chunks", list);
        root.putLong("GameTime", store.gameTime);
        root.putLong("DayTime", store.dayTime);
        try {
            Files.createDirectories(chunkFile.getParent());
            NbtIo.writeCompressed(root, chunkFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
