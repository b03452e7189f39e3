package com.talvitia.advancedwar.block.part;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible block filling one cell of a big model's footprint. It stores its offset from the master
 * and passes interactions, breaking, sounds and resistance on to the master.
 *
 * @see Footprints
 * @see Parts
 */
public class PartBlock extends Block {

    /** Largest offset of a part from its master on the x and z axes. */
    public static final int REACH = 10;

    /** Largest offset of a part above its master. */
    public static final int HEIGHT = 15;

    /** Offsets on x and z are stored shifted by REACH, so that -REACH is stored as 0. */
    public static final IntegerProperty DX =IntegerProperty.create("dx", 0, REACH * 2);

    /**
     * DY is stored unshifted because parts are only ever at or above the master's level.
     */
    public static final IntegerProperty DY =IntegerProperty.create("dy", 0, HEIGHT);

    public static final IntegerProperty DZ =IntegerProperty.create("dz", 0, REACH * 2);

    /** Set when the part is placed into a water source. */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public PartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default: offset zero, not waterlogged.
        registerDefaultState(stateDefinition.any().setValue(DX, REACH).setValue(DY, 0).setValue(DZ, REACH).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DX, DY, DZ, WATERLOGGED);
    }

    // ---------- offsets ----------

    /** The part state for this offset, or {@code null} if the offset is out of range. */
    @Nullable
    public static BlockState at(BlockState part, int dx, int dy, int dz) {
        // Checked first because setValue throws for values outside a property's range. For
        // example, dx = -10 is stored as 0 and dx = 10 as 20, while dx = 11 returns null.
        if (Math.abs(dx) > REACH || Math.abs(dz) > REACH || dy < 0 || dy > HEIGHT) {
            return null;
        }
        return part.setValue(DX, dx + REACH).setValue(DY, dy).setValue(DZ, dz + REACH);
    }

    public static int dx(BlockState state) {
        return state.getValue(DX) - REACH;
    }

    public static int dy(BlockState state) {
        return state.getValue(DY);
    }

    public static int dz(BlockState state) {
        return state.getValue(DZ) - REACH;
    }

    /** Position of the master this part belongs to. */
    public static BlockPos master(BlockPos pos, BlockState state) {
        // For example, a part at (105,64,98) with DX=12, DY=3, DZ=8 has offsets (2,3,-2), so its
        // master is at (103,61,100).
        return pos.offset(-dx(state), -dy(state), -dz(state));
    }

    /** Position of the master when a part is at pos, else pos itself: items used on a part act on the master. */
    public static BlockPos master(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof PartBlock ? master(pos, state) : pos;
    }

    /** The footprint cell this part fills, or null if the master has no such cell. */
    @Nullable
    private static Footprints.Cell cell(BlockGetter level, BlockPos pos, BlockState state) {
        // The lookup goes through the master's footprint, so a part whose offset the current
        // master does not use counts as having no cell.
        Footprints.Footprint footprint = Footprints.of(level.getBlockState(master(pos, state)));
        return footprint == null ? null : footprint.at(dx(state), dy(state), dz(state));
    }

    // ---------- shapes ----------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {

        // Outline of the whole model, moved to this cell; empty without a master holding this cell.
        Footprints.Footprint footprint = Footprints.of(level.getBlockState(master(pos, state)));
        if (footprint == null || footprint.at(dx(state), dy(state), dz(state)) == null) {
            return Shapes.empty();
        }

        // The outline is in master coordinates, so it is moved back by this part's offset. Aiming
        // at any part then shows the whole model.
        return footprint.outline().move(-dx(state), -dy(state),-dz(state));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {

        // Only living entities collide, with this cell's own box; everything else passes through.
        if (! (context instanceof EntityCollisionContext ec) || !(ec.getEntity() instanceof LivingEntity)) {
            return Shapes.empty();
        }

        Footprints.Cell c = cell(level, pos, state);
        return c == null ? Shapes.empty() : c.box();
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged part holds a still water source.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The part is invisible, so it lets skylight through and casts no shade.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // This returns false for every path type, so mobs never plan a route through a part.
        return false;
    }

    // ---------- interactions: passed on to the master ----------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);

        // For a part with no master, PASS lets normal handling go on.
        if (Footprints.of(masterState) == null) {
            return InteractionResult.PASS;
        }

        // The hit is moved to the master's position so the master handles it as a hit on itself.
        return masterState.useWithoutItem(level, player, hit.withPosition(masterPos));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);

        if (Footprints.of(masterState) == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        return masterState.useItemOn(stack, level, player, hand, hit.withPosition(masterPos));
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);

        if (Footprints.of(masterState) != null) {
            masterState.attack(level, masterPos, player);
        }
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Mining speed is the master's.
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);

        // 1.0: a part without a master breaks at once.
        return Footprints.of(masterState) == null ? 1.0F : masterState.getDestroyProgress(player, level, masterPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the master; it drops only outside creative and with the right tool.
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);

        // Nothing happens on the client; the server removes the master and sends the change.
        if (!level.isClientSide && Footprints.of(masterState) != null) {

            // This is read before removeBlock, which clears the block entity that dropResources
            // needs.
            BlockEntity blockEntity = level.getBlockEntity(masterPos);
            if (!player.isCreative() && player.hasCorrectToolForDrops(masterState, level, masterPos)) {
                Block.dropResources(masterState, level, masterPos, blockEntity, player,player.getMainHandItem());
            }
            // Particles are sent for the master here because removeBlock plays none.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, masterPos,Block.getId(masterState));

            // The removal is done without drops, since drops were handled above.
            level.removeBlock(masterPos, false);
        }

        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A part removed by other means breaks its master too, if the master's chunk is loaded.
        if (!level.isClientSide && !newState.is(this) && !moved) {
            BlockPos masterPos = master(pos, state);
            BlockState masterState = level.getBlockState(masterPos);

            // Parts next to a changed block recheck their cell in updateShape, so once the master
            // is gone they turn to air or water.
            if (Footprints.of(masterState) != null && level.isLoaded(masterPos)) {
                level.destroyBlock(masterPos, true);
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // ---------- updates ----------

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState other, LevelAccessor level,
                                     BlockPos pos, BlockPos otherPos) {

        if (state.getValue(WATERLOGGED)) {
            // The water tick is scheduled so that nearby water flows as it does around other
            // waterlogged blocks.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }

        // Master's chunk not loaded: keep the part as it is.
        if (level instanceof Level serverLevel && !serverLevel.isLoaded(master(pos, state))) {
            return state;
        }

        // Keep the part while the master's footprint still has this cell; otherwise it becomes water or air.
        if (cell(level, pos, state) != null) {
            return state;
        }

        // A waterlogged part leaves its water source behind.
        return state.getValue(WATERLOGGED) ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos,
                                       Player player) {
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);
        // Pick-block gives the master's item.
        return Footprints.of(masterState) == null ? ItemStack.EMPTY :masterState.getCloneItemStack(target, level, masterPos, player);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {

        // The master's resistance; none without a master.
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);
        return Footprints.of(masterState) == null ? 0.0F : masterState.getExplosionResistance(level, masterPos, explosion);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        BlockPos masterPos = master(pos, state);
        BlockState masterState = level.getBlockState(masterPos);
        // A part without a master sounds like metal.
        return Footprints.of(masterState) == null ? SoundType.METAL :masterState.getSoundType(level, masterPos, entity);
    }
}
