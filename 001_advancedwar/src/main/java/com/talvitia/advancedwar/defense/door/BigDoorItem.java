package com.talvitia.advancedwar.defense.door;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Places a big door / silo hatch as a multiblock. The controller cell goes on the clicked block if it is
 * replaceable, otherwise on the block in front of the clicked face. Sneaking with a horizontal hatch
 * anchors on the clicked block and breaks it to make room.
 */
public class BigDoorItem extends BlockItem {

	private final DoorKind kind;

	public BigDoorItem(BigDoorBlock block, Item.Properties props) {
		super(block, props);
		this.kind = block.kind;
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		Level level = ctx.getLevel();
		Player player = ctx.getPlayer();
		BigDoorBlock block = (BigDoorBlock) getBlock();

		// The door faces back toward the player placing it.
		Direction facing = ctx.getHorizontalDirection().getOpposite();
		BlockPos clicked = ctx.getClickedPos();

		// Replace mode: sneaking with a horizontal door anchors on the clicked block itself.
		boolean replaceMode = kind.horizontal && player != null && player.isShiftKeyDown();
		// A replaceable clicked block, such as grass, is taken over. Otherwise the anchor sits
		// against the clicked face.
		BlockPos anchor = replaceMode || level.getBlockState(clicked).canBeReplaced()
				? clicked : clicked.relative(ctx.getClickedFace());

		// Validate the whole footprint before committing anything.
		for (int u = 0; u < kind.width; u++) {
			for (int v = 0; v < kind.height; v++) {
				BlockPos p = kind.cell(anchor, facing, u, v);
				if (replaceMode && p.equals(clicked)) {
					// The clicked block is what we're replacing: it must be breakable.
					if (level.getBlockState(p).getDestroySpeed(level, p) < 0.0f) return fail(player);
					continue;
				}
				// Every cell must already be replaceable and inside the world's height limits, or
				// nothing is placed.
				if (!level.getBlockState(p).canBeReplaced() || !level.isInWorldBounds(p)) return fail(player);
			}
		}
		// Entities that block building must not end up inside the new solid multiblock.
		BlockPos a = kind.cell(anchor, facing, 0, 0);
		BlockPos b = kind.cell(anchor, facing, kind.width - 1, kind.height - 1);
		AABB box = new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
				Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
		// Only entities that block building count; items and spectators do not stop placement.
		if (!level.getEntities((Entity) null, box, e -> e.isAlive() && !e.isSpectator() && e.blocksBuilding).isEmpty())
			return fail(player);

		if (!level.isClientSide) {
			// Break the clicked block first so its cell can be laid down (replace mode only).
			if (replaceMode && !level.getBlockState(clicked).isAir())
				level.destroyBlock(clicked, !(player != null && player.isCreative()));
			// Keeps existing cells' onRemove from dismantling while the new cells are laid.
			BigDoorBlock.mutating = true;
			try {
				for (int u = 0; u < kind.width; u++)
					for (int v = 0; v < kind.height; v++)
						level.setBlock(kind.cell(anchor, facing, u, v), block.cellState(facing, u, v), 3);
			} finally {
				BigDoorBlock.mutating = false;
			}
			BlockState s = block.cellState(facing, kind.controllerU(), kind.controllerV());
			level.playSound(null, anchor, s.getSoundType(level, anchor, player).getPlaceSound(), SoundSource.BLOCKS, 1.5f, 0.7f);
			ItemStack stack = ctx.getItemInHand();
			// With no player, for example when placed by a dispenser, the stack is still used up.
			if (player == null || !player.isCreative()) stack.shrink(1);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	private InteractionResult fail(Player player) {
		if (player != null) {
			player.displayClientMessage(Component.translatable("message.advancedwar.door_no_room", kind.width, kind.height)
					.withStyle(ChatFormatting.RED), true);
		}
		return InteractionResult.FAIL;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
		lines.add(Component.translatable("tooltip.advancedwar.door_size", kind.width, kind.height).withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("tooltip.advancedwar.resistance", Math.round(kind.resistance)).withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("tooltip.advancedwar." + kind.id).withStyle(ChatFormatting.DARK_GRAY));
		lines.add(Component.translatable(kind.horizontal
						? "tooltip.advancedwar.hatch_help" : "tooltip.advancedwar.door_help").withStyle(ChatFormatting.DARK_GRAY));
	}
}
