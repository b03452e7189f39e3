// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The stand-in world: block states kept by chunk (a flat world is generated on first touch),
 * block entities, entities, time, weather and game rules. A client level may share a server
 * level's store so it shows the same world.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Store store;
    private DamageSources damageSources;
    private int updateDepth;

    /** What two levels showing the same world share. */
    protected static final class Store {
        Level owner;
        final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>(); // mixed hashes: chunk keys don't collide
        final Map<Integer, Entity> entitiesById = new ConcurrentSkipListMap<>();
        final Map<UUID, Entity> entitiesByUuid = new ConcurrentHashMap<>();
        final DimensionType type = new DimensionType(java.util.OptionalLong.empty(), true, false, -64, 384);
        final GameRules gameRules = new GameRules();
        public long gameTime;
        public long dayTime;
        boolean raining;
        boolean thundering;
        Difficulty difficulty = Difficulty.NORMAL;
        final BlockPos spawnPos = new BlockPos(0, 64, 0);
        final float spawnAngle = 0.0F;
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, @Nullable Level shareWith) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.store = shareWith != null ? shareWith.store : new Store();
        if (store.owner == null) store.owner = this;
    }

    // ---------------------------------------------------------------- basics
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return store.type; }
    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    @Override public int getHeight() { return store.type.height(); }
    @Override public int getMinBuildHeight() { return store.type.minY(); }
    public int getSeaLevel() { return 63; }
    public long getGameTime() { return store.gameTime; }
    public long getDayTime() { return store.dayTime; }
    protected void advanceTime() {
        store.gameTime++;
        if (store.gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) store.dayTime++;
    }
    /**
     * Decided by day time alone, unlike Minecraft, which uses how dark the sky is and never counts
     * day in dimensions with fixed time.
     */
    public boolean isDay() { long t = store.dayTime % 24000L; return t < 12542L || t >= 23460L; }
    public boolean isRaining() { return store.raining; }
    public boolean isThundering() { return store.raining && store.thundering; }
    public GameRules getGameRules() { return store.gameRules; }
    public BlockPos getSharedSpawnPos() { return store.spawnPos; }
    public float getSharedSpawnAngle() { return store.spawnAngle; }
    public Difficulty getDifficulty() { return store.difficulty; }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }
    @Nullable public MinecraftServer getServer() { return null; }
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    // ---------------------------------------------------------------- chunks and blocks
    @Override public boolean hasChunk(int x, int z) { return store.chunks.containsKey(ChunkPos.asLong(x, z)); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }

    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk c = store.chunks.get(key);
        if (c == null) {
            c = new LevelChunk(store.owner, new ChunkPos(x, z));
            store.chunks.put(key, c);
            store.owner.onChunkLoaded(c);
        }
        return c;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Loaded chunks (a copy). */
    protected List<LevelChunk> loadedChunks() { return new ArrayList<>(store.chunks.values()); }

    /** Called on the level that owns the store when a chunk is first made; the server posts the load event. */
    protected void onChunkLoaded(LevelChunk chunk) {}

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Gives plain air above and below the build range, where Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {}

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Always makes the chunk, unlike Minecraft, which gives the minimum build height when the
        // chunk is not loaded.
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now != state) return true;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | 32);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState ns = getBlockState(np);
                BlockState upd = ns.updateShape(d.getOpposite(), state, this, np, pos);
                if (upd == ns) continue;
                if (upd.isAir() && !ns.isAir()) destroyBlock(np, (f & 32) == 0, null, recursionLeft - 1);
                else setBlock(np, upd, f, recursionLeft - 1);
            }
        }
        return true;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Nesting past 256 is dropped silently, unlike Minecraft's neighbour updater, which queues
        // updates up to a far larger chain limit; faces are also visited in enum order rather than
        // Minecraft's west, east, down, up, north, south.
        if (updateDepth > 256) return;
        updateDepth++;
        try {
            for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos);
        } finally {
            updateDepth--;
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos from) {
        if (isOutsideBuildHeight(pos)) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, from, false);
    }

    /** Tells listeners (clients) that a block changed; the shared store needs nothing more. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    public boolean removeBlock(BlockPos pos, boolean moved) {
        FluidState f = getFluidState(pos);
        return setBlock(pos, f.createLegacyBlock(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState s = getBlockState(pos);
        if (s.isAir()) return false;
        FluidState f = getFluidState(pos);
        levelEvent(2001, pos, Block.getId(s));
        if (drop) Block.dropResources(s, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, f.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    // ---------------------------------------------------------------- redstone
    public int getSignal(BlockPos pos, Direction dir) {
        BlockState s = getBlockState(pos);
        int i = s.getSignal(this, pos, dir);
        return s.isRedstoneConductor(this, pos) ? Math.max(i, getDirectSignalTo(pos)) : i;
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            best = Math.max(best, getBlockState(np).getDirectSignal(this, np, d));
        }
        return best;
    }

    public boolean hasSignal(BlockPos pos, Direction dir) { return getSignal(pos, dir) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (hasSignal(pos.relative(d), d)) return true;
        return false;
    }

    // ---------------------------------------------------------------- block ticks
    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    // ---------------------------------------------------------------- entities
    @Nullable public Entity getEntity(int id) { return store.entitiesById.get(id); }

    @Nullable protected Entity getEntityByUuid(UUID id) { return store.entitiesByUuid.get(id); }

    /** Every entity in this world (a copy, removed ones left out). */
    protected List<Entity> allEntities() {
        List<Entity> l = new ArrayList<>(store.entitiesById.size());
        for (Entity e : store.entitiesById.values()) if (!e.isRemoved()) l.add(e);
        return l;
    }

    public abstract List<? extends Player> players();

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (id.equals(p.getUUID())) return p;
        return null;
    }

    /**
     * Posts no join event, unlike NeoForge's server level, where EntityJoinLevelEvent can cancel
     * the add.
     */
    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved() || store.entitiesById.containsKey(e.getId())) return false;
        if (store.entitiesByUuid.containsKey(e.getUUID())) return false;
        store.entitiesById.put(e.getId(), e);
        store.entitiesByUuid.put(e.getUUID(), e);
        e.onAddedToLevel();
        return true;
    }

    /** Takes the entity out of this world at once (it may be added to another). */
    protected void removeEntityNow(Entity e) {
        store.entitiesById.remove(e.getId(), e);
        store.entitiesByUuid.remove(e.getUUID(), e);
    }

    /** Drops entities that were removed from the maps. */
    protected void purgeRemoved() {
        store.entitiesById.values().removeIf(Entity::isRemoved);
        store.entitiesByUuid.values().removeIf(Entity::isRemoved);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    /**
     * Scans only whole entities, so multipart pieces such as dragon parts are never returned,
     * unlike Minecraft.
     */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> c, AABB box) { return getEntitiesOfClass(c, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> c, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(c), box, filter);
    }

    // ---------------------------------------------------------------- explosions
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction mode) {
        return explode(source, x, y, z, radius, false, mode);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction mode) {
        // TNT always maps to destroying with decay, where Minecraft chooses between that and plain
        // destruction by a game rule.
        Explosion.BlockInteraction bi = mode == ExplosionInteraction.TNT
                ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
        // No ExplosionEvent.Start is posted, so no listener can cancel the blast as it can under
        // NeoForge.
        Explosion e = new Explosion(this, source, x, y, z, radius, fire, bi);
        e.explode();
        e.finalizeExplosion(true);
        return e;
    }

    public enum ExplosionInteraction { NONE, TNT }

    // ---------------------------------------------------------------- sound and particles (nothing to hear or see)
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}


    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}

    @Override
    public void close() {}
}
