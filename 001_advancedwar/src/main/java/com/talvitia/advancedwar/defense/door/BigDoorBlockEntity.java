package com.talvitia.advancedwar.defense.door;

import com.talvitia.advancedwar.defense.registry.DRegistry;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The simulation core of a multiblock blast/silo door, attached to the controller cell.
 * Owns the door's phase (closed / opening / open / closing), the animation progress, redstone
 * triggering, obstruction checking and the open<->solid toggling of every cell. The renderer reads
 * {@link #openness} to drive its animation.
 */
public class BigDoorBlockEntity extends BlockEntity {

	/**
	 * Phase values are stored as plain ints in NBT, so their numbers must stay fixed.
	 */
	public static final int CLOSED = 0, OPENING = 1, OPEN = 2, CLOSING = 3;

	private int phase = CLOSED;
	private int progress;       // 0 .. kind.animTicks while animating
	private boolean powered;    // last seen neighbour redstone (for edge detection)
	private long autoCloseAt = -1L; // gametime to close automatically, or -1
	public float progressO;     // previous progress, for render interpolation

	public BigDoorBlockEntity(BlockPos pos, BlockState state) {
		super(DRegistry.BIG_DOOR_BE.get(), pos, state);
	}

	public BigDoorBlock block() {
		return (BigDoorBlock) getBlockState().getBlock();
	}

	public DoorKind kind() {
		return block().kind;
	}

	public Direction facing() {
		return getBlockState().getValue(BigDoorBlock.FACING);
	}

	public int phase() {
		return phase;
	}

	/** 0 closed .. 1 fully open, interpolated for smooth rendering. */
	public float openness(float partial) {
		// Example: animTicks 50, progress 25 gives 0.5 while OPENING and also 0.5 while CLOSING.
		int n = kind().animTicks;
		float p = progressO + (progress - progressO) * partial;
		return switch (phase) {
			case OPENING -> Math.min(1.0f, p / n);
			case OPEN -> 1.0f;
			case CLOSING -> Math.max(0.0f, 1.0f - p / n);
			default -> 0.0f;
		};
	}

	public void toggle(@Nullable Player player) {
		// A closed or closing door is opened; an open or opening door is closed.
		if (phase == CLOSED || phase == CLOSING) {
			open();
		} else {
			close(player);
		}
	}

	public void open() {
		if (phase == OPEN || phase == OPENING) return;
		// Reversing mid-close mirrors progress so the door carries on from where it is. Example:
		// animTicks 50, closing at 20 (openness 0.6) becomes opening at 30 (openness 0.6).
		progress = phase == CLOSING ? kind().animTicks - progress : 0;
		phase = OPENING;
		sound(true);
		sync();
	}

	/**
	 * Begin closing. If anything is in the doorway the close is refused: a warning sound plays and the
	 * player, if any, gets a message. Returns true if the close proceeded or the door is already closing.
	 */
	public boolean close(@Nullable Player player) {
		// Returns true when already closed, so the auto-close in serverTick clears its schedule.
		if (phase == CLOSED || phase == CLOSING) return true;
		if (obstructed()) {
			level.playSound(null, worldPosition, DRegistry.SND_DOOR_DENIED.get(), SoundSource.BLOCKS, 1.5f, 1.0f);
			if (player != null)
				player.displayClientMessage(Component.translatable("message.advancedwar.door_obstructed")
						.withStyle(ChatFormatting.RED), true);
			return false;
		}
		// Restore solidity only when fully open; while still opening the cells have not been cleared yet.
		if (phase == OPEN) setCells(true);
		// Same mirroring as in open, so a half-open door closes from its current position.
		progress = phase == OPENING ? kind().animTicks - progress : 0;
		phase = CLOSING;
		sound(false);
		sync();
		return true;
	}

	/**
	 * Open this door as part of a rocket launch sequence: open the hatch, sound the alarm and schedule
	 * an automatic close once the launch has passed plus a safety margin.
	 *
	 * @param ticksToLaunch ticks from now until the launch (door stays open through this).
	 */
	public void openForLaunch(int ticksToLaunch) {
		open();
		// Stay open through the launch, then a safety margin before sealing again.
		autoCloseAt = level.getGameTime() + ticksToLaunch + 160L;
		level.playSound(null, worldPosition, DRegistry.SND_SILO_ALARM.get(), SoundSource.BLOCKS, 6.0f, 1.0f);
		setChanged();
	}

	private void sound(boolean opening) {
		SoundEvent s = switch (kind().anim) {
			case VAULT -> DRegistry.SND_VAULT_DOOR.get();
			case HINGE, LID -> opening ? DRegistry.SND_HATCH_OPEN.get() : DRegistry.SND_HATCH_CLOSE.get();
			default -> opening ? DRegistry.SND_DOOR_OPEN.get() : DRegistry.SND_DOOR_CLOSE.get();
		};
		float vol = kind().width >= 5 ? 4.0f : 2.5f; // louder for the wide doors
		level.playSound(null, worldPosition, s, SoundSource.BLOCKS, vol, 0.95f + level.random.nextFloat() * 0.1f);
	}

	/** The volume covered by all cells of the door (used for the obstruction check). */
	private AABB openingBox() {
		DoorKind k = kind();
		Direction f = facing();
		BlockPos a = k.cell(worldPosition, f, 0, 0);
		BlockPos b = k.cell(worldPosition, f, k.width - 1, k.height - 1);
		return new AABB(
				Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
				Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
	}

	/** True if a foreign solid block or any live, non-item, non-spectator entity is in the doorway. */
	private boolean obstructed() {
		DoorKind k = kind();
		Direction f = facing();
		for (int u = 0; u < k.width; u++) {
			for (int v = 0; v < k.height; v++) {
				BlockPos p = k.cell(worldPosition, f, u, v);
				if (p.equals(worldPosition)) continue; // controller cell is us
				BlockState s = level.getBlockState(p);
				if (!s.is(block()) && !s.canBeReplaced()) return true; // a real block blocks the seal
			}
		}
		// Shrinking the box keeps entities that only touch its outer faces from counting as
		// inside.
		for (Entity e : level.getEntities((Entity) null, openingBox().deflate(0.05),
				e -> !(e instanceof ItemEntity) && !e.isSpectator())) {
			if (e.isAlive()) return true;
		}
		return false;
	}

	/**
	 * Switch the passable cells between solid {@link BigDoorBlock} cells (closed) and air (open), and set
	 * the controller's OPEN state. Non-passable cells, e.g. vault corners, stay solid. {@link BigDoorBlock#onRemove}
	 * dismantling is suppressed while we mutate.
	 */
	private void setCells(boolean solid) {
		DoorKind k = kind();
		Direction f = facing();
		BigDoorBlock b = block();
		// Clearing cells to air would otherwise trigger onRemove and tear down the whole door.
		BigDoorBlock.mutating = true;
		try {
			for (int u = 0; u < k.width; u++)
				for (int v = 0; v < k.height; v++) {
					if (!k.passable(u, v)) continue; // vault corners remain solid pillars
					BlockPos p = k.cell(worldPosition, f, u, v);
					if (p.equals(worldPosition)) continue; // controller keeps its block entity
					if (solid) {
						// Restore the wall only onto replaceable blocks.
						if (level.getBlockState(p).canBeReplaced()) level.setBlock(p, b.cellState(f, u, v), 3);
					} else if (level.getBlockState(p).is(b)) {
						level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
					}
				}
			// This runs after the loop, so the controller flips OPEN only once the other cells are
			// set.
			level.setBlock(worldPosition, getBlockState().setValue(BigDoorBlock.OPEN, !solid), 3);
		} finally {
			BigDoorBlock.mutating = false;
		}
	}

	/** True if any cell of the panel receives a redstone signal. */
	private boolean signal() {
		DoorKind k = kind();
		Direction f = facing();
		for (int u = 0; u < k.width; u++)
			for (int v = 0; v < k.height; v++)
				if (level.hasNeighborSignal(k.cell(worldPosition, f, u, v))) return true;
		return false;
	}

	/* ---- ticking ---- */

	public void serverTick() {
		// Progress advances on the server; reaching animTicks commits the phase change and syncs
		// it.
		if (phase == OPENING || phase == CLOSING) {
			progress++;
			if (progress >= kind().animTicks) {
				progress = kind().animTicks;
				if (phase == OPENING) {
					phase = OPEN;
					setCells(false); // passable from here on
				} else {
					phase = CLOSED;   // already set solid at start of close
				}
				sync();
			}
		}
		// Poll redstone every few ticks and react to changes.
		if (level.getGameTime() % 4 == 0) {
			boolean p = signal();
			if (p != powered) {
				powered = p;
				setChanged();
				if (p) open(); else close(null);
			}
		}
		// Auto-close once the scheduled time has passed, regardless of redstone state.
		if (autoCloseAt >= 0 && level.getGameTime() >= autoCloseAt) {
			if (close(null)) autoCloseAt = -1;
			else autoCloseAt = level.getGameTime() + 20L; // re-poll until the doorway is clear
			setChanged();
		}
	}

	public void clientTick() {
		// The client advances progress itself between sync packets and stops at animTicks, so
		// rendering stays smooth.
		progressO = progress;
		if (phase == OPENING || phase == CLOSING)
			if (progress < kind().animTicks) progress++;
	}

	/** Register horizontal doors with the silo hatch index. */
	@Override
	public void onLoad() {
		super.onLoad();
		// Only horizontal kinds are indexed. Removal runs for every kind, since it cannot hurt.
		if (level instanceof ServerLevel sl && kind().horizontal) SiloHatches.add(sl, worldPosition);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		if (level instanceof ServerLevel sl) SiloHatches.remove(sl, worldPosition);
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		if (level instanceof ServerLevel sl) SiloHatches.remove(sl, worldPosition);
	}

	private void sync() {
		setChanged();
		// Flag 2 sends the update to clients, which then receive getUpdatePacket and run
		// loadAdditional.
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	/* ---- persistence ---- */

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
		super.saveAdditional(tag, reg);
		tag.putInt("Phase", phase);
		tag.putInt("Progress", progress);
		tag.putBoolean("Powered", powered);
		tag.putLong("AutoClose", autoCloseAt);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
		super.loadAdditional(tag, reg);
		int oldPhase = phase;
		// This also runs on the client for every sync packet, not only on world load.
		phase = tag.getInt("Phase");
		progress = tag.getInt("Progress");
		powered = tag.getBoolean("Powered");
		// getLong returns 0 for a missing key, which would schedule an immediate close; hence the
		// -1 default.
		autoCloseAt = tag.contains("AutoClose") ? tag.getLong("AutoClose") : -1L;
		if (phase != oldPhase) progressO = progress; // don't interpolate across a phase change
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
		CompoundTag tag = new CompoundTag();
		// The update tag carries the full state so clients can compute openness.
		saveAdditional(tag, reg);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public String toString() {
		return "advancedwar:" + kind().id + "@" + worldPosition.toShortString() + " phase " + phase;
	}
}
