package com.talvitia.advancedwar.raid;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of a decoy launcher: remembers who placed it and when, so the decoy can
 * inflate over {@link #INFLATE_TICKS} after placement.
 */
public class DecoyBlockEntity extends BlockEntity {

    /** Ticks a freshly placed decoy takes to inflate fully. */
    public static final int INFLATE_TICKS = 70;

    @Nullable
    private UUID owner;
    private long placed;

    public DecoyBlockEntity(BlockPos pos, BlockState state) {
        super(RaidRegistry.DECOY_BE.get(), pos, state);
    }

    public DecoyKind kind() {
        // Falls back to GRAD when the block here is no DecoyBlock.
        return getBlockState().getBlock() instanceof DecoyBlock b ? b.kind : DecoyKind.GRAD;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(Player p) {
        owner = p.getUUID();
        // Game time, the same clock inflation() compares against.
        placed = p.level().getGameTime();
        setChanged();
        // Flag 3 sends the block update to clients, carrying the placement time that starts their
        // inflation.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** 0 = just placed, 1 = fully inflated; 1 as well without a placement time or level. */
    public float inflation(float partial) {
        // 0 also covers data saved without "Placed", since getLong returns 0 for a missing key.
        // Such decoys show fully inflated.
        if (placed == 0 || level == null) return 1;
        // 35 ticks after placement this gives 35 / 70 = 0.5.
        return Mth.clamp((level.getGameTime() - placed + partial) / INFLATE_TICKS, 0, 1);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putLong("Placed", placed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        placed = tag.getLong("Placed");
    }

    // Only the placement time goes to the client; the owner stays on the server.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The client's loadAdditional finds no "Owner" key here, so owner() is null on the client.
        tag.putLong("Placed", placed);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
