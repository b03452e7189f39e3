package com.talvitia.advancedwar.defense.door;

import com.talvitia.advancedwar.defense.registry.DRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a big multiblock door or silo hatch. Every cell is a copy of this block with the same
 * horizontal facing; only its {@code u/v} offsets differ.
 * <ul>
 *   <li><b>Closed / opening / closing</b> — every cell is a full block that blocks entities and renders
 *       nothing itself.</li>
 *   <li><b>Open</b> — the passable cells (see {@link DoorKind#passable}) are cleared to air and the
 *       controller cell loses its collision.</li>
 * </ul>
 * The controller cell holds the {@link BigDoorBlockEntity}; every other cell routes clicks to it.
 */
public class BigDoorBlock extends Block implements EntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	/** Cell column across the plane (0..width-1) and row up the plane (0..height-1). */
	public static final IntegerProperty U = IntegerProperty.create("u", 0, 4);
	/**
	 * U and V cap at 4, so no kind may exceed 5 by 5 cells; setValue throws for an out-of-range
	 * value.
	 */
	public static final IntegerProperty V = IntegerProperty.create("v", 0, 4);
	public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

	public final DoorKind kind;
	/** Re-entrancy guard: true while a multiblock place/break is mutating neighbouring cells, so the
	 *  {@link #onRemove} chain reaction doesn't recurse. */
	static boolean mutating;

	public BigDoorBlock(DoorKind kind, BlockBehaviour.Properties props) {
		super(props);
		this.kind = kind;
		registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.NORTH).setValue(U, 0).setValue(V, 0).setValue(OPEN, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(FACING, U, V, OPEN);
	}

	/** Place every cell of the multiblock around the anchor (controller) cell. */
	public void placeAll(Level level, BlockPos anchor, Direction facing) {
		// Any existing cell's onRemove would otherwise dismantle the door while the cells are
		// being laid down.
		mutating = true;
		try {
			for (int u = 0; u < kind.width; u++)
				for (int v = 0; v < kind.height; v++)
					level.setBlock(kind.cell(anchor, facing, u, v), cellState(facing, u, v), 3);
		} finally {
			mutating = false;
		}
	}

	/** Does this cell coordinate hold the simulation controller? */
	public boolean isController(BlockState s) {
		// Example: a 3 by 3 wall has its controller at u=1, v=0, the bottom middle cell; a 5 by 5
		// hatch has it at 2, 2.
		return s.getValue(U) == kind.controllerU() && s.getValue(V) == kind.controllerV();
	}

	/** The default state for cell ({@code u}, {@code v}) with the given plane orientation. */
	public BlockState cellState(Direction facing, int u, int v) {
		return defaultBlockState().setValue(FACING, facing).setValue(U, u).setValue(V, v);
	}

	/** Anchor (controller) block position, derived from this cell's offsets. */
	public BlockPos anchorOf(BlockPos pos, BlockState s) {
		return kind.anchor(pos, s.getValue(FACING), s.getValue(U), s.getValue(V));
	}

	@Nullable
	public BigDoorBlockEntity controller(BlockGetter level, BlockPos pos, BlockState s) {
		// Null when the anchor cell no longer holds this door's block entity; every caller must
		// handle that.
		return level.getBlockEntity(anchorOf(pos, s)) instanceof BigDoorBlockEntity be ? be : null;
	}

	/* ---- geometry ---- */

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// Cells draw no model; the door's look comes from the controller's block entity via
		// openness.
		return RenderShape.INVISIBLE;
	}

	/** Every cell is a full-size outline so the whole door reads as one wall-sized object. */
	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return Shapes.block();
	}

	/** Closed cells are solid; open cells have no collision. */
	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// Only the controller ever has OPEN true; setCells turns the other passable cells into air
		// instead.
		return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
	}

	/** Open cells let skylight through; closed cells block it. */
	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return state.getValue(OPEN);
	}

	/* ---- interaction / drops ---- */

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Toggling runs on the server only; the client still reports success so the hand swings.
		if (!level.isClientSide) {
			BigDoorBlockEntity be = controller(level, pos, state);
			if (be != null) be.toggle(player);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Any destroyed cell pops the door as a single item; {@link #onRemove} then removes the
	 *  remaining cells without further drops. */
	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// The only drop comes from here, because getDrops is empty. Creative mode or the wrong
		// tool yields no item.
		if (!level.isClientSide && !player.isCreative() && player.hasCorrectToolForDrops(state))
			popResource(level, pos, new ItemStack(asItem()));
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		return List.of(); // handled in playerWillDestroy
	}

	/** Removing any one cell dismantles the whole multiblock. */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// A state change within this block, such as the controller's OPEN flip, keeps the door. So
		// does any change made while mutating is set.
		if (!level.isClientSide && !mutating && !newState.is(this)) {
			Direction f = state.getValue(FACING);
			BlockPos anchor = anchorOf(pos, state);
			mutating = true;
			try {
				for (int u = 0; u < kind.width; u++)
					for (int v = 0; v < kind.height; v++) {
						BlockPos p = kind.cell(anchor, f, u, v);
						// The cell at pos is already going, so it is skipped. The other removals
						// re-enter onRemove but stop at the mutating guard.
						if (!p.equals(pos) && level.getBlockState(p).is(this)) level.removeBlock(p, false);
					}
			} finally {
				mutating = false;
			}
		}
		super.onRemove(state, level, pos, newState, moved);
	}

	/* ---- block entity ---- */

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only the controller cell carries a block entity; every other cell returns null.
		return isController(state) ? new BigDoorBlockEntity(pos, state) : null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// The type check makes the casts below hold; non-controller cells never tick.
		if (type != DRegistry.BIG_DOOR_BE.get() || !isController(state)) return null;
		return level.isClientSide
				? (l, p, s, be) -> ((BigDoorBlockEntity) be).clientTick()
				: (l, p, s, be) -> ((BigDoorBlockEntity) be).serverTick();
	}
}
