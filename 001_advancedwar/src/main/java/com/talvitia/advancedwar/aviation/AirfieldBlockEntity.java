/*
 * Keeps the state of one airfield block: an owner, one type of loaded bomb and its count, a
 * target, and a cycle of idle, countdown, away, then rearm or replacement. Players act through
 * load, unload, setTarget and status, while redstone and remote callers go through onRedstone and
 * tryStart, which run every launch check before arming the countdown. serverTick reports to
 * FireControl each tick, restores a lost aircraft once its replacement time passes, and counts
 * down to sortie, which spawns the AircraftEntity and marks the airfield away. The aircraft later
 * calls aircraftBack or aircraftLost; most changes go through sync so clients and saved data
 * follow.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * An airfield. It holds bombs and a target and, after a countdown, sends an aircraft on a
 * {@link #sortie}. While the aircraft is away nothing can be loaded; if it is lost, a new one
 * is available after {@value #REPLACE_TICKS} ticks.
 */
public class AirfieldBlockEntity extends BlockEntity implements RemoteLaunchable {
    /** Delay added to every start, in ticks. */
    public static final int START_TICKS = 60;
    /** Rearm time after the aircraft returns, in ticks. */
    private static final int REARM_TICKS = 600;
    /** Time until a lost aircraft is replaced, in ticks. */
    private static final int REPLACE_TICKS = 6000;
    /** No-go inside this / beyond this. */
    public static final int MIN_RANGE = 150;
    public static final int MAX_RANGE = 4000;

    /**
     * Set by setOwner; the side given to the aircraft when no operator has been recorded.
     */
    @Nullable private UUID owner;
    /**
     * Last player who started a sortie through tryStart; a start with no player keeps the earlier
     * value.
     */
    @Nullable private UUID operator;
    /** Missile type id of the loaded bombs. */
    @Nullable private String bomb;
    /**
     * Count of loaded bombs; sortie sets it to 0 and aircraftBack sets it to whatever came back.
     */
    private int bombs;
    @Nullable private BlockPos target;
    /**
     * False from sortie until aircraftBack or the replacement in serverTick; load, unload and
     * tryStart refuse while it is false.
     */
    private boolean home = true;
    /**
     * Last redstone level seen, kept so that only a rising edge starts a sortie; it is also saved.
     */
    private boolean powered;
    /**
     * Ticks left before the sortie, or -1 when no countdown runs; tryStart sets it to delay +
     * START_TICKS.
     */
    private int countdown = -1;
    /** Game time when rearm completes. */
    private long readyAt;
    /** Game time when the lost aircraft is replaced; -1 if not lost. */
    private long replacedAt = -1;

    public AirfieldBlockEntity(BlockPos pos, BlockState state) {
        super(AviationRegistry.AIRFIELD_BE.get(), pos, state);
    }

    /** Number of bombs of the given type the aircraft can carry. */
    public static int capacity(MissileType t) {
        // Two ids have their own limits; any other id gets 8.
        return switch (t.id) {
            case "fab500" -> 6;
            case "fab1500" -> 2;
            default -> 8;
        };
    }

    public boolean home() {
        return home;
    }

    public int bombs() {
        return bombs;
    }

    @Override
    @Nullable
    public UUID owner() {
        return owner;
    }

    @Nullable
    public MissileType bombType() {
        // Resolves the stored id on each call; an id that is no longer known gives null, which
        // contents, unload and tryStart treat as having no bombs.
        return bomb == null ? null : MissileTypes.byIdOrNull(bomb);
    }

    /** Runway heading. */
    public Direction runway() {
        return getBlockState().getValue(AirfieldBlock.FACING);
    }

    public void setOwner(Player p) {
        owner = p.getUUID();
        sync();
    }

    /** @return bombs accepted */
    public int load(MissileType t, int available, Player p) {
        // Loading is refused while the aircraft is away or a countdown is running.
        if (!home || countdown >= 0) {
            return refuse(p, "message.advancedwar.airfield_away");
        }
        // One bomb type at a time: a different type needs the current load removed first.
        if (bombs > 0 && !t.id.equals(bomb)) {
            return refuse(p, "message.advancedwar.airfield_mixed");
        }
        // Takes as many as fit. For example, capacity 6 with 4 loaded and 5 available gives min(5,
        // 2) = 2; a full airfield or 0 available gives n <= 0 and a refusal.
        int n = Math.min(available, capacity(t) - bombs);
        if (n <= 0) {
            return refuse(p, "message.advancedwar.airfield_full");
        }
        // Set even when bombs was 0, so an empty airfield takes on the new type.
        bomb = t.id;
        bombs += n;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 1f, 0.6f);
        p.displayClientMessage(Component.translatable("message.advancedwar.airfield_loaded",
                Component.translatable(t.translationKey()), bombs, capacity(t))
                        .withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    public void unload(Player p) {
        // Only unloads at home, with no countdown and with bombs of a known type.
        if (!home || countdown >= 0 || bombs <= 0 || bombType() == null) {
            return;
        }
        // Each bomb is its own one-item stack; a stack that does not fit the inventory is dropped
        // at the player.
        for (ItemStack s : contents()) {
            if (!p.getInventory().add(s)) {
                p.drop(s, false);
            }
        }
        // The bomb id is kept, but with bombs at 0 the next load may replace it.
        bombs = 0;
        sync();
    }

    /**
     * Gives one stack per bomb, or an empty list while away or when the type is unknown.
     */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        MissileType t = bombType();
        if (t != null && home) {
            for (int i = 0; i < bombs; i++) {
                out.add(new ItemStack(ModRegistry.missileItem(t)));
            }
        }
        return out;
    }

    public void setTarget(BlockPos t, Player p) {
        setTargetQuiet(t);
        // The distance shown is the straight 3D distance, cut down to an int.
        p.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
                t.getX(), t.getY(), t.getZ(),
                (int) Math.sqrt(t.distSqr(worldPosition))).withStyle(ChatFormatting.GREEN), true);
    }

    public void status(Player p) {
        MissileType t = bombType();
        Component load = t == null || bombs == 0
                ? Component.translatable("message.advancedwar.airfield_no_bombs")
                : Component.translatable("message.advancedwar.airfield_bombs",
                        Component.translatable(t.translationKey()), bombs);
        Component tgt = target == null
                ? Component.translatable("message.advancedwar.geran_no_target")
                : Component.literal(target.getX() + " " + target.getZ());
        // Away splits into lost, where aircraftLost has set replacedAt, or flying; at home, the
        // airfield rearms until readyAt and is ready after that.
        String state = !home ? (replacedAt >= 0 ? "message.advancedwar.airfield_lost"
                : "message.advancedwar.airfield_flying")
                : level.getGameTime() < readyAt ? "message.advancedwar.airfield_rearming"
                : "message.advancedwar.airfield_ready";
        p.displayClientMessage(Component.translatable("message.advancedwar.airfield_status",
                Component.translatable(state), load, tgt).withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * A null player gets no message; it returns 0 so that load can report 0 bombs accepted.
     */
    private int refuse(Player p, String key) {
        if (p != null) {
            p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
        return 0;
    }

    // --- automation -----------------------------------------------------------------------

    /** Rising edge tries to start a sortie; a refusal is only logged. */
    public void onRedstone(boolean on) {
        // Only the off-to-on change tries a start; no player is passed, so no message is shown and
        // operator stays as it was.
        if (on && !powered) {
            Component err = tryStart(null, 0);
            if (err != null) {
                AdvancedWar.LOGGER.info(
                        "[airfield] {} refuses redstone start: {}", worldPosition.toShortString(), err.getString());
            }
        }
        // Updated after the check, so a steady signal starts a sortie at most once.
        powered = on;
    }

    // --- RemoteLaunchable -----------------------------------------------------------------

    @Override
    public String remoteLoadedKey() {
        MissileType t = bombType();
        return t == null || bombs == 0 ? "" : t.translationKey();
    }

    @Override
    public int remoteLoadedCount() {
        // Hides the count while the aircraft is away.
        return home ? bombs : 0;
    }

    @Override
    public int remoteState() {
        // Checks run in this order, so a counting-down airfield reports 1 even if its target is
        // out of range, and a target 100 blocks away reports 5.
        if (countdown >= 0) {
            return 1; // counting down
        }
        if (!home || bombs <= 0) {
            return 2; // nothing to launch
        }
        if (target == null) {
            return 3; // no target
        }
        double d = Math.sqrt(target.distSqr(worldPosition));
        if (d < MIN_RANGE) {
            return 5; // target too close
        }
        if (d > MAX_RANGE) {
            return 4; // target too far
        }
        return 0; // ready
    }

    @Override
    public int getCountdown() {
        return countdown;
    }

    @Override
    @Nullable
    public BlockPos getTarget() {
        return target;
    }

    @Override
    public void setTargetQuiet(BlockPos t) {
        // Stored as an immutable position, so a mutable position passed in cannot change it later.
        target = t.immutable();
        sync();
    }

    @Override
    @Nullable
    public Component tryStart(@Nullable Player player, int delay) {
        // Returns the message of the first check that fails; null means the countdown has started.
        if (countdown >= 0) {
            return Component.translatable("message.advancedwar.airfield_busy");
        }
        if (!home) {
            return Component.translatable("message.advancedwar.airfield_away");
        }
        // readyAt starts at 0, so a new airfield never reads as rearming.
        if (level.getGameTime() < readyAt) {
            return Component.translatable("message.advancedwar.airfield_rearming");
        }
        if (bombs <= 0 || bombType() == null) {
            return Component.translatable("message.advancedwar.airfield_no_bombs");
        }
        if (target == null) {
            return Component.translatable("message.advancedwar.airfield_no_target");
        }
        // Straight-line distance; for example, offsets of 3000 and 4000 on two axes give 5000,
        // which is beyond MAX_RANGE.
        double dist = Math.sqrt(target.distSqr(worldPosition));
        if (dist < MIN_RANGE) {
            return Component.translatable("message.advancedwar.airfield_too_close", MIN_RANGE);
        }
        if (dist > MAX_RANGE) {
            return Component.translatable("message.advancedwar.airfield_too_far", MAX_RANGE);
        }

        // A null player keeps the previous operator for the sortie's side.
        operator = player != null ? player.getUUID() : operator;
        // For example, a delay of 40 gives a countdown of 100 ticks.
        countdown = delay + START_TICKS;
        sync();
        level.playSound(null, worldPosition,
                ModRegistry.SND_JET.get(),
                SoundSource.BLOCKS, 4f, 0.6f);
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.advancedwar.airfield_scramble")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return null;
    }

    @Override
    public boolean abortQuiet() {
        if (countdown < 0) {
            return false;
        }
        countdown = -1;
        sync();
        return true;
    }

    // --- ticking --------------------------------------------------------------------------

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AirfieldBlockEntity be) {
        // Runs every tick, whatever the state.
        FireControl.report(level, pos, be);
        // replacedAt is set only by aircraftLost; the replacement comes home empty.
        if (!be.home && be.replacedAt >= 0 && level.getGameTime() >= be.replacedAt) {
            be.home = true;
            be.replacedAt = -1;
            be.bombs = 0;
            be.sync();
            AdvancedWar.LOGGER.info("[airfield] {} gets a new aircraft", pos.toShortString());
        }

        if (be.countdown < 0) {
            return;
        }
        // While a countdown runs, FlightManager.ticket is called for this chunk once every 20 game
        // ticks.
        if (level.getGameTime() % 20 == 0) {
            FlightManager.ticket(level, new ChunkPos(pos));
        }
        // Post-decrement: a countdown of 60 returns on 60 ticks, and the sortie runs on the 61st,
        // when it reads 0.
        if (be.countdown-- > 0) {
            return;
        }
        be.sortie(level);
    }

    private void sortie(ServerLevel level) {
        MissileType t = bombType();
        // Cleared first, so even the early return below ends the countdown.
        countdown = -1;
        // Bombs, target and home are checked again at launch; if any fails, no aircraft flies.
        if (t == null || target == null || bombs <= 0 || !home) {
            // Nothing to fly; only the countdown is cleared.
            sync();
            return;
        }
        // The side is the operator if one was recorded, otherwise the owner.
        UUID side = operator != null ? operator : owner;
        AircraftEntity a = AircraftEntity.sortie(level, worldPosition, runway(), t, bombs,
                Vec3.atCenterOf(target), side);
        level.addFreshEntity(a);
        AdvancedWar.LOGGER.info("[airfield] {} sortie with {} x{} for {}", worldPosition.toShortString(),
                t.id, bombs, target.toShortString());
        // The aircraft now carries the bombs, so the airfield shows none until aircraftBack.
        home = false;
        bombs = 0;
        sync();
    }

    /** The aircraft is back with the given bombs; starts the rearm time. */
    public void aircraftBack(int bombsLeft) {
        // Restores the bombs that returned; for example, a return at game time 1000 makes the
        // airfield ready at 1600.
        home = true;
        bombs = bombsLeft;
        readyAt = level.getGameTime() + REARM_TICKS;
        sync();
    }

    /** The aircraft is lost; schedules its replacement. */
    public void aircraftLost() {
        // home stays false; serverTick restores it once the game time reaches replacedAt.
        replacedAt = level.getGameTime() + REPLACE_TICKS;
        setChanged();
    }

    /**
     * Marks the data for saving and, once the entity is in a level, sends a block update so
     * clients receive getUpdateTag.
     */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // --- persistence ----------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Optional fields are written only when set; loadAdditional reads a missing key as null.
        if (owner != null) tag.putUUID("Owner", owner);
        if (operator != null) tag.putUUID("Operator", operator);
        if (bomb != null) tag.putString("Bomb", bomb);
        tag.putInt("Bombs", bombs);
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
        bomb = tag.contains("Bomb") ? tag.getString("Bomb") : null;
        bombs = tag.getInt("Bombs");
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        // A missing Home key defaults to true, and missing Countdown and ReplacedAt keys default
        // to -1, matching the field initialisers.
        home = !tag.contains("Home") || tag.getBoolean("Home");
        powered = tag.getBoolean("Powered");
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        readyAt = tag.getLong("ReadyAt");
        replacedAt = tag.contains("ReplacedAt") ? tag.getLong("ReplacedAt") : -1;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The client copy reuses the full save data, owner and operator UUIDs included.
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients get the same fields that
        // saveAdditional writes.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
