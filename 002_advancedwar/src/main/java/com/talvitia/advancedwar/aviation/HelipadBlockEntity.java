package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The block entity of a {@link HelipadBlock}: holds the loaded missiles and rockets and the
 * target, and launches a {@link HeliEntity} after a countdown — idle → countdown → airborne.
 *
 * <p>One {@link HeliEntity} flies at a time. When it comes back it lands with whatever it has
 * left and the pad re-arms for {@link #REARM_TICKS}. When it is lost, a replacement airframe
 * appears on the pad after {@link #REPLACE_TICKS}, carrying nothing.
 */
public class HelipadBlockEntity extends BlockEntity implements RemoteLaunchable {
    /** Spool-up for the rotors: {@value} ticks from commit to airborne. */
    public static final int START_TICKS = 40;
    /** Turnaround after landing (30 s). */
    public static final int REARM_TICKS = 600;
    /** After an airframe is lost, before a replacement appears on the pad (5 min). */
    public static final int REPLACE_TICKS = 6000;
    /** Closest target accepted, in blocks. */
    public static final int MIN_RANGE = 120;
    /** Farthest target accepted, in blocks. */
    public static final int MAX_RANGE = 2500;

    @Nullable private UUID owner;
    /** The last player to start a flight; the flight's side falls back to the owner. */
    @Nullable private UUID operator;
    private int missiles;
    private int rockets;
    @Nullable private BlockPos target;
    /** Is the airframe on the pad? Takeoff clears it; a landing or replacement sets it. */
    private boolean home = true;
    private boolean powered;
    /** Ticks to launch; {@code -1} when idle. */
    private int countdown = -1;
    /** Game time the re-arm finishes; launches are refused until then. */
    private long readyAt;
    /** Game time a replacement airframe reaches the pad; {@code -1} when whole. */
    private long replacedAt = -1;

    public HelipadBlockEntity(BlockPos pos, BlockState state) {
        super(AviationRegistry.HELIPAD_BE.get(), pos, state);
    }

    /** The {@link HeliKind} this pad parks — read off the block, never stored. */
    public HeliKind kind() {
        // A block that is not a HelipadBlock falls back to KA52.
        return getBlockState().getBlock() instanceof HelipadBlock b ? b.kind : HeliKind.KA52;
    }

    public boolean home() { return home; }
    public int missiles() { return missiles; }
    public int rockets() { return rockets; }

    // ===== owner ================================================================================

    @Override @Nullable public UUID owner() { return owner; }

    public void setOwner(Player p) {
        owner = p.getUUID();
        sync();
    }

    // ===== loading ==============================================================================

    /**
     * Loads up to {@code n} stores of {@code t} as this kind's missiles or rockets and returns
     * how many were taken; {@code 0} when refused.
     */
    public int load(MissileType t, int n, Player p) {
        // Stores are fixed once a countdown begins, because the launch reads them when it ends.
        if (!home || countdown >= 0) return refuse(p, "message.advancedwar.heli.away");
        if (!kind().carries(t)) return refuse(p, "message.advancedwar.uav.wrong_weapon");
        boolean missile = t == kind().missile;
        // With 4 missile stores and 3 loaded, room is 1; asking for 5 takes 1.
        int room = missile ? kind().missiles - missiles : kind().rockets - rockets;
        int take = Math.min(n, room);
        // Also refuses n <= 0, as well as a full store.
        if (take <= 0) return refuse(p, "message.advancedwar.airfield_full");
        if (missile) missiles += take; else rockets += take;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.0F, 0.9F);
        p.displayClientMessage(Component.translatable("message.advancedwar.heli.loaded",
                missiles, kind().missiles, rockets, kind().rockets)
                .withStyle(ChatFormatting.GREEN), true);
        return take;
    }

    /**
     * Hands everything loaded back to the player, dropping what doesn't fit. Only while the
     * airframe is on the pad and no countdown runs.
     */
    public void unload(Player p) {
        if (!home || countdown >= 0) return;
        for (ItemStack s : contents()) {
            if (!p.getInventory().add(s)) p.drop(s, false);
        }
        // Cleared after the stacks are handed out, since contents() is built from these counts.
        missiles = rockets = 0;
        sync();
    }

    /** Everything on board, as stacks to hand back. */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        if (!home) return out;
        // Stacks of at most 8 missiles and 16 rockets: 20 rockets give 16 + 4. Away gives an empty
        // list.
        for (int n = missiles; n > 0;) {
            int s = Math.min(n, 8);
            out.add(new ItemStack(ModRegistry.missileItem(kind().missile), s));
            n -= s;
        }
        for (int n = rockets; n > 0;) {
            int s = Math.min(n, 16);
            out.add(new ItemStack(ModRegistry.missileItem(kind().rocket), s));
            n -= s;
        }
        return out;
    }

    // ===== target & GUI =========================================================================

    public void setTarget(BlockPos t, Player p) {
        setTargetQuiet(t);
        // The distance shown is truncated to whole blocks.
        p.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
                t.getX(), t.getY(), t.getZ(), (int) Math.sqrt(t.distSqr(worldPosition)))
                .withStyle(ChatFormatting.GREEN), true);
    }

    public void status(Player p) {
        String state = !home ? (replacedAt >= 0
                        ? "message.advancedwar.airfield_lost" : "message.advancedwar.airfield_flying")
                : level.getGameTime() < readyAt
                        ? "message.advancedwar.airfield_rearming" : "message.advancedwar.airfield_ready";
        Component tgt = target == null ? Component.translatable("message.advancedwar.geran_no_target")
                : Component.literal(target.getX() + " " + target.getZ());
        p.displayClientMessage(Component.translatable("message.advancedwar.heli.status",
                Component.translatable("entity.advancedwar." + kind().id), Component.translatable(state),
                missiles, rockets, tgt).withStyle(ChatFormatting.AQUA), true);
    }

    /** Shared refusal path so every fail reads the same way. */
    private int refuse(@Nullable Player p, String key) {
        if (p != null) p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return 0;
    }

    // ===== redstone & launch (RemoteLaunchable) =================================================

    public void onRedstone(boolean on) {
        // Starts only on the rising edge; the start result is dropped, so a refused redstone start
        // gives no message.
        if (on && !powered) tryStart(null, 0);
        powered = on;
    }

    /** The airframe is back and down. */
    public void heliBack(int missilesLeft, int rocketsLeft) {
        if (home) return;               // already landed (or already rebuilt) — nothing to do
        home = true;
        missiles = missilesLeft;
        rockets = rocketsLeft;
        // Landing at game time T re-arms at T + 600.
        readyAt = level.getGameTime() + REARM_TICKS;
        sync();
    }

    /** The airframe was knocked down; the launcher is down with it until a replacement lands. */
    public void heliLost() {
        // Ignored while home. home stays false until serverTick brings the replacement, and the
        // set replacedAt makes status read "lost".
        if (home) return;
        replacedAt = level.getGameTime() + REPLACE_TICKS;
        sync();
    }

    @Override
    public String remoteLoadedKey() {
        // Missiles win when both are loaded; nothing loaded gives an empty key.
        return missiles > 0 ? kind().missile.translationKey()
                : rockets > 0 ? kind().rocket.translationKey() : "";
    }

    /**
     * Zero while away, because the stores fly with the airframe.
     */
    @Override public int remoteLoadedCount() { return home ? missiles + rockets : 0; }

    /** 1 counting down, 2 away, rearming or empty, 3 no target, 5 too close, 4 too far, 0 ready. */
    @Override
    public int remoteState() {
        // Too close (5) is tested before too far (4).
        if (countdown >= 0) return 1;
        if (!home || missiles + rockets <= 0 || level.getGameTime() < readyAt) return 2;
        if (target == null) return 3;
        double d = Math.sqrt(target.distSqr(worldPosition));
        if (d < MIN_RANGE) return 5;
        if (d > MAX_RANGE) return 4;
        return 0;
    }

    @Override public int getCountdown() { return countdown; }
    @Override @Nullable public BlockPos getTarget() { return target; }
    @Override public void setTargetQuiet(BlockPos t) {
        target = t.immutable();
        sync();
    }

    @Override
    @Nullable
    public Component tryStart(@Nullable Player player, int extra) {
        // The order of checks decides which refusal is shown. Range is the straight 3D distance
        // between block positions, so height counts as well.
        if (countdown >= 0) return Component.translatable("message.advancedwar.airfield_busy");
        if (!home) return Component.translatable("message.advancedwar.heli.away");
        if (level.getGameTime() < readyAt) return Component.translatable("message.advancedwar.airfield_rearming");
        // Either store alone is enough for a sortie.
        if (missiles + rockets <= 0) return Component.translatable("message.advancedwar.heli.empty");
        if (target == null) return Component.translatable("message.advancedwar.airfield_no_target");
        double d = Math.sqrt(target.distSqr(worldPosition));
        if (d < MIN_RANGE) return Component.translatable("message.advancedwar.airfield_too_close", MIN_RANGE);
        if (d > MAX_RANGE) return Component.translatable("message.advancedwar.airfield_too_far", MAX_RANGE);
        // Redstone and remote starts pass no player, so the previous operator is kept and the
        // flight's side is unchanged.
        operator = player != null ? player.getUUID() : operator;
        // A remote delay adds to the spool-up: extra 20 gives countdown 60, airborne on the 61st
        // tick.
        countdown = extra + START_TICKS;
        sync();
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.advancedwar.heli.starting")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return null;
    }

    @Override
    public boolean abortQuiet() {
        if (countdown < 0) return false;
        countdown = -1;
        sync();
        return true;
    }

    // ===== ticking ==============================================================================

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, HelipadBlockEntity be) {
        // Reported every tick, before any early return, so fire control sees the pad while idle,
        // rearming or away.
        FireControl.report(level, pos, be);

        // A lost airframe is replaced on the pad once its time is up.
        if (!be.home && be.replacedAt >= 0 && level.getGameTime() >= be.replacedAt) {
            // With home set, a late heliBack or heliLost from the lost airframe returns at its
            // first check.
            be.home = true;
            be.replacedAt = -1;
            be.missiles = be.rockets = 0;   // the replacement carries nothing
            be.sync();
        }

        if (be.countdown < 0) return;
        // While a countdown runs, a ticket for the pad's chunk is requested once every 20 ticks.
        if (level.getGameTime() % 20L == 0L) FlightManager.ticket(level, new ChunkPos(pos));
        // Post-decrement: a countdown of 40 returns on 40 ticks (reads 40 down to 1) and launches
        // on the 41st, when it reads 0.
        if (be.countdown-- > 0) return;
        be.countdown = -1;
        // The countdown is used up without a flight if the target was cleared or the airframe
        // left; the sync shows the pad idle again.
        if (be.target == null || !be.home) { be.sync(); return; }

        // The flight flies for whoever started it, else for the owner.
        UUID side = be.operator != null ? be.operator : be.owner;
        HeliEntity h = HeliEntity.sortie(level, be.kind(), pos, Vec3.atCenterOf(be.target),
                be.missiles, be.rockets, side);
        level.addFreshEntity(h);
        AdvancedWar.LOGGER.info("[helipad] {} {} takes off for {}",
                pos.toShortString(), be.kind().id, be.target.toShortString());
        // The stores were handed to the HeliEntity above, so the pad is zeroed only after the
        // entity is added.
        be.home = false;                    // the launcher is empty from here
        be.missiles = be.rockets = 0;
        be.sync();
    }

    // ===== save =================================================================================

    private void sync() {
        setChanged();
        // Flag 3 notifies neighbours and sends the change to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) tag.putUUID("Owner", owner);
        if (operator != null) tag.putUUID("Operator", operator);
        tag.putInt("Missiles", missiles);
        tag.putInt("Rockets", rockets);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putBoolean("Home", home);
        tag.putBoolean("Powered", powered);
        tag.putInt("Countdown", countdown);
        tag.putLong("ReadyAt", readyAt);
        tag.putLong("ReplacedAt", replacedAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
        missiles = tag.getInt("Missiles");
        rockets = tag.getInt("Rockets");
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        // A missing tag means on the pad, matching the field default.
        home = !tag.contains("Home") || tag.getBoolean("Home");   // missing tag: airframe on the pad
        powered = tag.getBoolean("Powered");
        // A missing countdown loads as idle, and a missing ReplacedAt as whole.
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        readyAt = tag.getLong("ReadyAt");
        replacedAt = tag.contains("ReplacedAt") ? tag.getLong("ReplacedAt") : -1;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The client copy is the full save, owner and operator UUIDs included.
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
