// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import java.util.List;
import java.util.function.ToIntFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;
    protected final Properties properties;

    public BlockBehaviour(Properties p) {
        this.properties = p;
        this.hasCollision = p.hasCollision;
        this.explosionResistance = p.explosionResistance;
        this.soundType = p.soundType;
    }

    public Properties properties() { return properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected static <B extends Block> com.mojang.serialization.codecs.RecordCodecBuilder<B, Properties> propertiesCodec() {
        return Properties.CODEC.fieldOf("properties").forGetter(BlockBehaviour::properties);
    }

    // ---- overridable behaviour (called through BlockState) ----
    protected BlockState updateShape(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) { return state; }
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // WATER is always false and AIR follows hasCollision here; in Minecraft WATER asks whether
        // the fluid is water and AIR, like LAND, asks whether the collision shape is not a full
        // cube.
        return type == PathComputationType.LAND ? !state.isCollisionShapeFullBlock(null, BlockPos.ZERO) : type == PathComputationType.AIR && !hasCollision;
    }
    protected BlockState rotate(BlockState state, Rotation rot) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /** A full cube; air has no shape (rays and outlines pass through it). */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
    }
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return getCollisionShape(state, level, pos, ctx);
    }
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // This tests the collision shape; Minecraft tests the outline shape, so a full cube built
        // with noCollission lets skylight through here but blocks it there.
        return !state.isCollisionShapeFullBlock(level, pos) && state.getFluidState().isEmpty();
    }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moved) {}
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 0; }
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float f = state.getDestroySpeed(level, pos);
        if (f == -1.0F) return 0.0F;
        int i = player.hasCorrectToolForDrops(state, player.level(), pos) ? 30 : 100;
        return player.getDigSpeed(state, pos) / f / (float) i;
    }
    /** Without loot tables: a block drops its own item, unless it has no loot table. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable || state.getBlock().asItem() == net.minecraft.world.item.Items.AIR) return List.of();
        return List.of(new ItemStack(state.getBlock()));
    }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public static class Properties {
        public static final Codec<Properties> CODEC = Codec.unit(Properties::of);
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean noLootTable;
        boolean forceSolidOn;
        boolean dynamicShape;
        boolean ignitedByLava;
        boolean liquid;
        boolean replaceable;
        boolean isAir;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Always true here; Minecraft's default needs a sturdy top face and light emission below
         * 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, e) -> true;
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);

        private Properties() {}

        public static Properties of() { return new Properties(); }


        public Properties mapColor(MapColor c) { this.mapColor = c; return this; }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties sound(SoundType t) { this.soundType = t; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties strength(float hardness, float resistance) { return destroyTime(hardness).explosionResistance(resistance); }
        public Properties strength(float f) { return strength(f, f); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties destroyTime(float f) { this.destroyTime = f; return this; }
        public Properties explosionResistance(float f) { this.explosionResistance = Math.max(0.0F, f); return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties pushReaction(PushReaction r) { this.pushReaction = r; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Reference2ObjectArrayMap<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values, MapCodec<BlockState> codec) {
            super(owner, values, codec);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block b) { return owner == b; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean isAir() { return owner.properties.isAir; }
        public boolean liquid() { return owner.properties.liquid; }
        public boolean canBeReplaced() { return owner.properties.replaceable || isAir(); }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        /**
         * Minecraft decides this from whether the state is solid and always says false for cobwebs
         * and bamboo saplings; here only hasCollision and liquid count.
         */
        public boolean blocksMotion() { return owner.hasCollision && !liquid(); }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
            return owner.getExplosionResistance(asState(), level, pos, explosion);
        }
        public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) {
            return owner.getSoundType(asState(), level, pos, entity);
        }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(asState(), level, pos, ctx); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return owner.getCollisionShape(asState(), level, pos, ctx);
        }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getVisualShape(asState(), level, pos, ctx); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            VoxelShape s = getCollisionShape(level, pos);
            if (s.isEmpty()) return false;
            net.minecraft.world.phys.AABB b = s.bounds();
            // Any single box covering the unit cube passes, so a collision box(0, 0, 0, 16, 24,
            // 16) has maxY 1.5 and counts here; Minecraft needs the shape to equal the cube
            // exactly and says false.
            return s.toAabbs().size() == 1 && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
        }
        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }
        /**
         * dir is ignored and a full collision cube is needed; Minecraft checks only the asked
         * face, so a bottom slab's DOWN face is sturdy there but not here.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) { return isCollisionShapeFullBlock(level, pos); }
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties.isRedstoneConductor.test(asState(), level, pos); }
        public BlockState rotate(Rotation r) { return owner.rotate(asState(), r); }
        public BlockState updateShape(Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) {
            return owner.updateShape(asState(), dir, other, level, pos, otherPos);
        }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(asState(), level, pos, old, moved); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(asState(), level, pos, newState, moved); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block block, BlockPos from, boolean moved) {
            owner.neighborChanged(asState(), level, pos, block, from, moved);
        }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getSignal(asState(), level, pos, dir); }
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getDirectSignal(asState(), level, pos, dir); }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(asState(), params); }
        public ItemStack getCloneItemStack(HitResult target, LevelReader level, BlockPos pos, Player player) {
            return owner.getCloneItemStack(asState(), target, level, pos, player);
        }
        @Nullable
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof EntityBlock eb ? eb.getTicker(level, asState(), type) : null;
        }
    }
}
