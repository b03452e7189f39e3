package com.talvitia.advancedwar.defense.door;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The size + behaviour family of a multiblock blast door / silo hatch. Each kind is a rectangular
 * plane whose cells are all {@link BigDoorBlock}s; the geometry, resistance, hardness and animation
 * settings live here so one block class covers every size.
 */
public enum DoorKind {
	/**
	 * Arguments are id, width, height, horizontal, resistance, hardness, animTicks, anim.
	 */
	BLAST_DOOR("blast_door", 3, 3, false, 2500f, 40f, 50, Anim.SLIDE),
	BLAST_GATE("blast_gate", 5, 5, false, 2500f, 45f, 80, Anim.SPLIT),
	VAULT_DOOR("vault_door", 5, 5, false, 8000f, 55f, 150, Anim.VAULT),
	// Horizontal hatches lying flat.
	SILO_HATCH("silo_hatch", 3, 3, true, 2500f, 40f, 50, Anim.HINGE),
	SILO_HATCH_LARGE("silo_hatch_large", 5, 5, true, 8000f, 55f, 80, Anim.LID);

	/** How this kind animates. */
	public enum Anim { SLIDE, SPLIT, VAULT, HINGE, LID }

	public final String id;
	/** Columns across the plane (horizontal). */
	public final int width;
	/** Rows along the plane (up for walls, along the facing for hatches). */
	public final int height;
	/**
	 * False = a vertical wall door; rows go world-up. True = a horizontal hatch lying flat; rows go
	 * along the facing direction.
	 */
	public final boolean horizontal;
	public final float resistance;
	public final float hardness;
	/** Ticks to fully open/close. */
	public final int animTicks;
	public final Anim anim;

	DoorKind(String id, int width, int height, boolean horizontal, float resistance, float hardness, int animTicks, Anim anim) {
		this.id = id;
		this.width = width;
		this.height = height;
		this.horizontal = horizontal;
		this.resistance = resistance;
		this.hardness = hardness;
		this.animTicks = animTicks;
		this.anim = anim;
	}

	/** Controller (simulation) cell column. */
	public int controllerU() {
		// Example: width 5 gives column 2 and width 3 gives column 1; for even widths this rounds
		// toward column 0.
		return (width - 1) / 2;
	}

	/** Controller (simulation) cell row, measuring along the panel's local height axis. */
	public int controllerV() {
		// Wall doors anchor on the bottom row. Hatches anchor on the middle row: height 5 gives
		// row 2.
		return horizontal ? (height - 1) / 2 : 0;
	}

	/**
	 * Does this grid cell become air when the door is OPEN? All cells do, except the vault's four
	 * corners, which remain solid.
	 */
	public boolean passable(int u, int v) {
		if (anim != Anim.VAULT) return true;
		boolean edgeU = u == 0 || u == width - 1;
		boolean edgeV = v == 0 || v == height - 1;
		// Example: a 5 by 5 vault keeps (0,0), (4,0), (0,4) and (4,4) solid and clears the other
		// 21 cells.
		return !(edgeU && edgeV);
	}

	/** The direction along which cell columns ({@code u}) grow for the given facing. */
	public static Direction right(Direction facing) {
		// Example: facing NORTH makes u grow toward WEST.
		return facing.getCounterClockWise();
	}

	/** World position of cell (u, v) given the anchor (controller) cell and facing. */
	public BlockPos cell(BlockPos anchor, Direction facing, int u, int v) {
		// Example: a 3 by 3 wall facing NORTH anchored at (0,64,0) puts cell (0,0) at (1,64,0) and
		// cell (2,2) at (-1,66,0).
		BlockPos p = anchor.relative(right(facing), u - controllerU());
		return horizontal
				? p.relative(facing, v - controllerV())
				: p.above(v - controllerV());
	}

	/** Inverse of {@link #cell}: anchor position from one cell's position + its stored u/v. */
	public BlockPos anchor(BlockPos cell, Direction facing, int u, int v) {
		// Must stay the exact inverse of cell, or anchorOf finds no controller and clicks do
		// nothing.
		BlockPos p = cell.relative(right(facing), controllerU() - u);
		return horizontal
				? p.relative(facing, controllerV() - v)
				: p.above(controllerV() - v);
	}
}
