/*
 * Keeps one dome's switch state, owner and power flag, checks its power on the server and sends
 * that state to clients. The server tick asks Power.draw for 80 units only while the dome is on.
 * It caches the answer in powered and syncs when that answer changes. jamming() combines both
 * flags, and both the hum and the client sparks depend on it. The dome is added to Jamming when it
 * loads on the server and removed when it is removed or its chunk unloads.
 */
package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.power.Power;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An electronic-warfare dome in the level. It draws power itself and registers
 * with {@link Jamming}; it jams within {@link #RADIUS} while switched on and
 * powered.
 */
public class EwDomeBlockEntity extends BlockEntity {
    public static final int RADIUS = 96;

    /**
     * Defaults to true, and loadAdditional keeps that default when a saved tag has no On key.
     */
    private boolean on = true;
    @Nullable
    private UUID owner;
    @Nullable
    private String ownerName;
    /**
     * Cached result of the last power check; only serverTick changes it, so it can lag the real
     * supply by up to 20 ticks.
     */
    private boolean powered;

    public EwDomeBlockEntity(BlockPos pos, BlockState state) {
        super(AdRegistry.EW_DOME_BE.get(), pos, state);
    }

    // --- jammer contract -------------------------------------------------
    public boolean isOn() {
        return on;
    }

    public boolean powered() {
        return powered;
    }

    /**
     * Checking on as well as powered makes switching off take effect at once, before the next
     * power check clears powered.
     */
    public boolean jamming() {
        return on && powered;
    }

    public int radius() {
        return RADIUS;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        sync();
    }

    // --- interaction -----------------------------------------------------
    /** Toggles the dome; the first use claims it if it has no owner. */
    public void toggle(Player player) {
        // Ownership is claimed before the flip, so the first player to use an unowned dome becomes
        // its owner whether it ends up on or off.
        if (owner == null) {
            setOwner(player);
        }
        on = !on;
        sync();
        status(player);
    }

    public void status(Player player) {
        Component who = ownerName == null
                ? Component.translatable("message.advancedwar.sam_no_owner")
                : Component.literal(ownerName);
        // The true flag sends the text to the action bar; 80.0f matches the amount drawn in
        // serverTick.
        player.displayClientMessage(Component.translatable("message.advancedwar.ew_status",
                        Component.translatable(on ? "message.advancedwar.ew_on"
                                : "message.advancedwar.ew_off"),
                        RADIUS, who)
                .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GRAY)
                .append(" · ").append(Power.status(powered, 80.0f)), true);
    }

    // --- ticking ---------------------------------------------------------
    public static void serverTick(Level level, BlockPos pos, BlockState state, EwDomeBlockEntity be) {
        // Runs once every 20 ticks at a phase taken from the position, which spreads domes over
        // different ticks; floorMod keeps the phase in 0..19 even for a negative hash, e.g. hash
        // -7 gives 13, while -7 % 20 gives -7 and would never match.
        if (level.getGameTime() % 20 == Math.floorMod(pos.hashCode(), 20)) {
            // Short-circuit: a dome that is off skips the draw and reads as unpowered.
            boolean now = be.on && Power.draw(level, pos, 80.0f, 1);
            // Syncing only on a change avoids sending a block update every second.
            if (now != be.powered) {
                be.powered = now;
                be.sync();
            }
        }
        // All jamming domes hum on the same ticks, every 40 game ticks.
        if (be.jamming() && level.getGameTime() % 40 == 0L) {
            level.playSound(null, pos, AdRegistry.SND_EW_HUM.get(), SoundSource.BLOCKS, 0.7f, 1.0f);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, EwDomeBlockEntity be) {
        // About one client tick in six spawns a spark at a random angle on a 0.4-block circle
        // around the block centre, 2.3 to 2.8 blocks above its base.
        if (be.jamming() && level.random.nextInt(6) == 0) {
            double a = level.random.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5 + Math.cos(a) * 0.4, pos.getY() + 2.3 + level.random.nextDouble() * 0.5,
                    pos.getZ() + 0.5 + Math.sin(a) * 0.4, 0.0D, 0.0D, 0.0D);
        }
    }

    // --- jammer registration --------------------------------------------
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            Jamming.addDome(sl, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel sl) {
            Jamming.removeDome(sl, worldPosition);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Removing the dome on chunk unload as well as on removal keeps unloaded domes out of
        // Jamming; onLoad adds them back when the chunk returns.
        if (level instanceof ServerLevel sl) {
            Jamming.removeDome(sl, worldPosition);
        }
    }

    // --- sync + persistence ----------------------------------------------
    private void sync() {
        setChanged();
        if (level != null) {
            // Flag 3 notifies neighbours and sends the change to clients, who receive the tag
            // built by getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("On", on);
        tag.putBoolean("Powered", powered);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (ownerName != null) {
            tag.putString("OwnerName", ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing On key reads as on, matching the field default; a missing Powered key reads as
        // false.
        on = !tag.contains("On") || tag.getBoolean("On");
        powered = tag.getBoolean("Powered");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reusing saveAdditional gives clients on, powered and the owner name, which clientTick
        // and status read.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
