/*
 * Keeps the state of one bomber pad: the loaded bomb type and count, the target point and optional
 * area, whether the aircraft is home, and the launch, rearm and replacement timers. Players fill
 * and empty the pad through load and unload, then a rising redstone edge or a remote tryStart arms
 * a countdown. serverTick lowers that countdown and calls sortie, which spawns the aircraft and
 * marks the pad empty and away. aircraftBack or aircraftLost then brings the pad back into
 * service. Each state change goes through sync, which marks the block dirty and pushes the full
 * saved tag to clients.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.api.TargetArea;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One bomber airfield.  Bombs of a single type are loaded onto the pad; a redstone pulse or a
 * remote order starts a countdown, after which the aircraft takes off on a sortie.  When it comes
 * back it must rearm before flying again; when it is lost a replacement arrives after a long delay.
 */
public class AirfieldBlockEntity extends BlockEntity implements RemoteLaunchable {

    /** Engine start-up delay before a scrambled sortie takes off. */
    public static final int START_TICKS = 60;
    /** Time before a returned aircraft may fly again. */
    private static final int REARM_TICKS = 20 * 30;
    /** Time until a lost aircraft is replaced. */
    private static final int REPLACE_TICKS = 6000;
    /** Nearest/farthest a target may be from the pad, in blocks. */
    public static final int MIN_RANGE = 150;
    public static final int MAX_RANGE = 4000;

    /**
     * Player who placed or claimed the pad; sortie uses it as the aircraft's side when no operator
     * is recorded.
     */
    private @Nullable UUID owner;
    /**
     * Last player who started a sortie through tryStart; redstone starts pass no player and leave
     * it unchanged.
     */
    private @Nullable UUID operator;
    /**
     * Bomb type id, resolved through MissileTypes; unload clears only the count, so this id
     * outlives an emptied pad.
     */
    private @Nullable String bomb;
    private int bombs;
    private @Nullable BlockPos target;
    private @Nullable com.talvitia.advancedwar.api.TargetArea area;

    /**
     * False from takeoff until the aircraft lands or a replacement arrives.
     */
    private boolean home = true;          // aircraft available to launch
    /**
     * Last redstone level seen, kept for rising-edge detection in onRedstone.
     */
    private boolean powered;
    /**
     * -1 when idle; otherwise the ticks left before serverTick launches the sortie.
     */
    private int countdown = -1;
    /**
     * Game time at which rearming ends; it starts at 0, so a new pad is ready at once.
     */
    private long readyAt;
    /** Game time at which a lost aircraft is replaced ({@code -1} = not lost). */
    private long replacedAt = -1;

    public AirfieldBlockEntity(BlockPos pos, BlockState state) {
        super(AviationRegistry.AIRFIELD_BE.get(), pos, state);
    }

    /** Which bomber this pad holds. */
    public Airframe airframe() {
        // Falls back to SU34 when the block at this position is not an AirfieldBlock.
        return getBlockState().getBlock() instanceof AirfieldBlock a ? a.airframe : Airframe.SU34;
    }

    /** How many of {@code bomb} this airframe carries. */
    public int capacity(MissileType bomb) {
        return airframe().capacity(bomb);
    }

    public boolean home() {
        return home;
    }

    public int bombs() {
        return bombs;
    }

    @Override
    public @Nullable UUID owner() {
        return owner;
    }

    public @Nullable MissileType bombType() {
        // Null when the stored id no longer resolves to a known type.
        return bomb == null ? null : MissileTypes.byIdOrNull(bomb);
    }

    public Direction runway() {
        return getBlockState().getValue(AirfieldBlock.FACING);
    }

    public void setOwner(Player p) {
        owner = p.getUUID();
        sync();
    }

    /** Load bombs from a stack.  A pad carries one bomb type; a different one is refused until
     *  this one is unloaded, and only up to the airframe's capacity is taken.  Returns how many
     *  were taken. */
    public int load(MissileType bomb, int available, Player p) {
        if (!home || countdown >= 0) return refuse(p, "message.advancedwar.airfield_away");
        // A different type is refused only while bombs are aboard; an empty pad takes any type and
        // replaces the stored id.
        if (this.bombs > 0 && !bomb.id.equals(this.bomb))
            return refuse(p, "message.advancedwar.airfield_mixed");
        if (capacity(bomb) <= 0) return refuse(p, "message.advancedwar.airfield_wrong_bomb");
        // Example: an SU34 takes 6 fab500; with 4 aboard and a stack of 10, n = min(10, 6 - 4) =
        // 2. A full pad gives n = 0 and is refused.
        int n = Math.min(available, capacity(bomb) - this.bombs);
        if (n <= 0) return refuse(p, "message.advancedwar.airfield_full");
        this.bomb = bomb.id;
        this.bombs += n;
        sync();
        level.playSound(null, worldPosition, net.minecraft.sounds.SoundEvents.PISTON_CONTRACT,
                net.minecraft.sounds.SoundSource.BLOCKS, 1, 0.6f);
        p.displayClientMessage(Component.translatable("message.advancedwar.airfield_loaded",
                Component.translatable(bomb.translationKey()), this.bombs, capacity(bomb))
                .withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    /** Hand the bombs back. */
    public void unload(Player p) {
        if (!home || countdown >= 0 || bombs <= 0 || bombType() == null) return;
        // contents yields one stack per bomb; anything the inventory cannot take is dropped at the
        // player.
        for (ItemStack stack : contents())
            if (!p.getInventory().add(stack)) p.drop(stack, false);
        bombs = 0;
        sync();
    }

    /** The loaded bombs as items, one stack per bomb; empty while the aircraft is away. */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        MissileType t = bombType();
        if (t != null && home)
            for (int i = 0; i < bombs; i++) out.add(new ItemStack(ModRegistry.missileItem(t)));
        return out;
    }

    public void setTarget(BlockPos t, @Nullable TargetArea a, Player p) {
        // setTargetQuiet clears the area, so the area must be set after it; in the reverse order
        // the area would be lost.
        setTargetQuiet(t);
        setTargetArea(a);
        // Straight-line distance truncated to whole blocks, e.g. 300.9 shows as 300.
        int d = (int) Math.sqrt(t.distSqr(worldPosition));
        Component msg = a == null
                ? Component.translatable("message.advancedwar.pad_target", t.getX(), t.getY(), t.getZ(), d)
                : Component.translatable("message.advancedwar.area_target",
                        a.width(), a.depth(), t.getX(), t.getZ(), d);
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.GREEN), true);
    }

    public void status(Player p) {
        MissileType t = bombType();
        Component load = t != null && bombs != 0
                ? Component.translatable("message.advancedwar.airfield_bombs",
                        Component.translatable(t.translationKey()), bombs)
                : Component.translatable("message.advancedwar.airfield_no_bombs");
        Component tgt = target == null ? Component.translatable("message.advancedwar.geran_no_target")
                : area != null
                ? Component.translatable("message.advancedwar.area_short",
                        area.width(), area.depth(), target.getX(), target.getZ())
                : Component.literal(target.getX() + " " + target.getZ());
        // A missing aircraft counts as lost once a replacement time is set, and as flying
        // otherwise. A home aircraft is rearming until readyAt, then ready.
        String state = !home
                ? replacedAt >= 0 ? "message.advancedwar.airfield_lost" : "message.advancedwar.airfield_flying"
                : level.getGameTime() < readyAt ? "message.advancedwar.airfield_rearming"
                : "message.advancedwar.airfield_ready";
        p.displayClientMessage(Component.translatable("message.advancedwar.airfield_status",
                Component.translatable("entity.advancedwar." + airframe().id),
                Component.translatable(state), load, tgt).withStyle(ChatFormatting.AQUA), true);
    }

    private int refuse(Player p, String key) {
        // Null-tolerant, so callers without a player can still get the 0 result.
        if (p != null) p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return 0;
    }

    /** Starts a sortie on a rising redstone edge. */
    public void onRedstone(boolean on) {
        // Only a rising edge starts a sortie, so a held signal does not relaunch. The start passes
        // no player and no extra delay, giving a countdown of START_TICKS.
        if (on && !powered) {
            Component err = tryStart(null, 0);
            if (err != null)
                AdvancedWar.LOGGER.info("[airfield] {} refuses redstone start: {}", worldPosition.toShortString(),
                        err.getString());
        }
        powered = on;
    }

    @Override
    public String remoteLoadedKey() {
        MissileType t = bombType();
        // An empty key signals that nothing is loaded.
        return t != null && bombs != 0 ? t.translationKey() : "";
    }

    @Override
    public int remoteLoadedCount() {
        return home ? bombs : 0;
    }

    @Override
    public int remoteState() {
        // Codes: 1 counting down, 2 away, rearming or empty, 3 no target, 5 too close, 4 too far,
        // 0 ready. Earlier checks take precedence.
        if (countdown >= 0) return 1;
        // Code 2 also covers an empty pad and the rearm window before readyAt.
        if (!home || bombs <= 0 || level.getGameTime() < readyAt) return 2;
        if (target == null) return 3;
        // Distance is measured between block positions. Example: a target 100 blocks from an SU34
        // pad is under its 150 minimum and returns 5.
        double d = Math.sqrt(target.distSqr(worldPosition));
        if (d < airframe().minRange) return 5;
        if (d > airframe().maxRange) return 4;
        return 0;
    }

    @Override
    public int getCountdown() {
        return countdown;
    }

    @Override
    public @Nullable BlockPos getTarget() {
        return target;
    }

    @Override
    public void setTargetQuiet(BlockPos t) {
        target = t.immutable();
        area = null;
        sync();
    }

    @Override
    public void setTargetArea(@Nullable TargetArea a) {
        area = a;
        sync();
    }

    @Override
    public @Nullable TargetArea getTargetArea() {
        return area;
    }

    @Override
    public @Nullable Component tryStart(@Nullable Player player, int delay) {
        // The checks run in the same order as remoteState, and only the first failure is reported.
        if (countdown >= 0) return Component.translatable("message.advancedwar.airfield_busy");
        if (!home) return Component.translatable("message.advancedwar.airfield_away");
        if (level.getGameTime() < readyAt) return Component.translatable("message.advancedwar.airfield_rearming");
        if (bombs <= 0 || bombType() == null) return Component.translatable("message.advancedwar.airfield_no_bombs");
        if (target == null) return Component.translatable("message.advancedwar.airfield_no_target");
        double d = Math.sqrt(target.distSqr(worldPosition));
        if (d < airframe().minRange)
            return Component.translatable("message.advancedwar.airfield_too_close", airframe().minRange);
        if (d > airframe().maxRange)
            return Component.translatable("message.advancedwar.airfield_too_far", airframe().maxRange);
        // A null player keeps the previously recorded operator instead of clearing it.
        operator = player != null ? player.getUUID() : operator;
        // Example: a delay of 40 gives a countdown of 100 ticks.
        countdown = delay + START_TICKS;
        sync();
        level.playSound(null, worldPosition, (SoundEvent) ModRegistry.SND_JET.get(), SoundSource.BLOCKS, 4, 0.6f);
        if (player != null)
            player.displayClientMessage(Component.translatable("message.advancedwar.airfield_scramble")
                    .withStyle(ChatFormatting.GOLD), true);
        return null;
    }

    @Override
    public boolean abortQuiet() {
        // Returns false when no countdown is running, so callers can tell whether anything was
        // cancelled.
        if (countdown < 0) return false;
        countdown = -1;
        sync();
        return true;
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AirfieldBlockEntity be) {
        // Reports to fire control every tick, whatever the pad's state.
        FireControl.report(level, pos, be);
        // The replacement check runs before the countdown check. The new aircraft arrives with no
        // bombs, though the stored bomb id stays.
        if (!be.home && be.replacedAt >= 0 && level.getGameTime() >= be.replacedAt) {
            be.home = true;
            be.replacedAt = -1;
            be.bombs = 0;
            be.sync();
            AdvancedWar.LOGGER.info("[airfield] {} gets a new aircraft", pos.toShortString());
        }
        if (be.countdown < 0) return;
        // keep the pad's chunk loaded while the countdown runs
        if (level.getGameTime() % 20 == 0) FlightManager.ticket(level, new ChunkPos(pos));
        // Post-decrement: a countdown of 60 returns on 60 ticks and launches on the next, when it
        // reads 0.
        if (be.countdown-- > 0) return;
        be.sortie(level);
    }

    /** Launch the aircraft with the whole load at the current target. */
    private void sortie(ServerLevel level) {
        MissileType t = bombType();
        // Cleared first so that the countdown ends even when the launch is abandoned below.
        countdown = -1;
        // Re-checked because the target, load or home state may have changed during the countdown;
        // failing this, the pad just resyncs.
        if (t == null || target == null || bombs <= 0 || !home) {
            sync();
            return;
        }
        // The aircraft fights for the operator who started it, or for the owner if nobody has.
        UUID side = operator != null ? operator : owner;
        AircraftEntity a = AircraftEntity.sortie(level, airframe(), worldPosition, runway(), t, bombs,
                Vec3.atCenterOf(target), area, side);
        level.addFreshEntity(a);
        AdvancedWar.LOGGER.info("[airfield] {} {} sortie with {} x{} for {}{}",
                worldPosition.toShortString(), airframe().id, t.id, bombs, target.toShortString(),
                area == null ? "" : " over a square of " + area.width() + "x" + area.depth());
        // The bombs now ride with the aircraft; the pad keeps none until aircraftBack returns the
        // leftovers.
        home = false;
        bombs = 0;
        sync();
    }

    /** The aircraft landed with {@code bombsLeft} bombs still aboard. */
    public void aircraftBack(int bombsLeft) {
        home = true;
        bombs = bombsLeft;
        // Bombs still aboard are kept for the next sortie. REARM_TICKS is 600 ticks, 30 seconds at
        // 20 ticks per second.
        readyAt = level.getGameTime() + REARM_TICKS;
        sync();
    }

    /** The aircraft was destroyed; a replacement arrives after {@link #REPLACE_TICKS}. */
    public void aircraftLost() {
        // home is already false from sortie; serverTick flips it back once this time, 6000 ticks
        // later, is reached.
        replacedAt = level.getGameTime() + REPLACE_TICKS;
        setChanged();
    }

    private void sync() {
        setChanged();
        // Flag 3 both notifies neighbours and sends the update to clients, whose packet carries
        // getUpdateTag.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) tag.putUUID("Owner", owner);
        if (operator != null) tag.putUUID("Operator", operator);
        if (bomb != null) tag.putString("Bomb", bomb);
        tag.putInt("Bombs", bombs);
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        if (area != null) area.save(tag, "Area");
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
        area = TargetArea.load(tag, "Area");
        // Tags without a Home, Countdown or ReplacedAt entry load as home, idle and not lost.
        home = !tag.contains("Home") || tag.getBoolean("Home");
        powered = tag.getBoolean("Powered");
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        readyAt = tag.getLong("ReadyAt");
        replacedAt = tag.contains("ReplacedAt") ? tag.getLong("ReplacedAt") : -1;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // Clients receive the full saved state, including the owner, operator, target and timers.
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
