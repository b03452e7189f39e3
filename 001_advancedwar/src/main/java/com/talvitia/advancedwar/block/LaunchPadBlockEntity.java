/*
 * Holds a launch pad's loaded missile, its optional satellite payload, the target, the countdown
 * and who started it. Players load and unload the pad and set its target. A countdown can start
 * from a player, from a rising redstone edge, or through the RemoteLaunchable interface, and it
 * runs through tryStart's checks. The server tick counts down, keeps the chunk loaded and plays
 * beeps, then spawns the missile entity and empties the pad. The client tick copies the synced
 * countdown and draws exhaust. Every state change goes through sync, which marks the entity dirty
 * and sends the full saved data to clients.
 */
package com.talvitia.advancedwar.block;

import com.talvitia.advancedwar.api.LaunchCountdownEvent;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.space.SatelliteItem;
import com.talvitia.advancedwar.world.Awards;
import com.talvitia.advancedwar.world.FlightManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stores the loaded missile item; {@link #missileType()} derives type and range from it.
 * A rising redstone edge starts the countdown.
 */
public class LaunchPadBlockEntity extends BlockEntity implements RemoteLaunchable {

    /**
     * An empty stack means nothing is loaded; missileType() is also null when the stack holds an
     * item that is not a MissileItem.
     */
    private ItemStack missile = ItemStack.EMPTY;
    /** Satellite loaded for a space launch. */
    private ItemStack payload = ItemStack.EMPTY;
    /**
     * Null until a player or remote caller sets it; a successful space-launch start overwrites it
     * with a fixed eastward point.
     */
    @Nullable private BlockPos target;
    /**
     * Saved and sent in the update tag, so a running countdown resumes after a reload and clients
     * see the server value after each sync.
     */
    private int countdown = -1;                       // -1 idle; >=0 ticking down to launch
    /**
     * Saved, so a pad that is still powered when it reloads does not see a fresh rising edge and
     * relaunch.
     */
    private boolean powered;                          // last redstone state (edge detect)
    /**
     * Set by tryStart and null for redstone or operator-less starts; launch uses it for the
     * missile's side and awards, else owner.
     */
    @Nullable private UUID operator;
    /** Owner of the pad; used for side attribution when no operator is known. */
    @Nullable private UUID owner;
    /**
     * Client-side copy of countdown, taken each client tick before the local decrement.
     */
    public int clientCountdown = -1;

    /**
     * tryStart adds its delay on top of this, so countdown can exceed it; beeps only play once
     * countdown is at or below it.
     */
    public static final int COUNTDOWN = 100;          // 5 s
    /**
     * Used both for the missile's spawn point and for the client plume height.
     */
    public static final double DECK = 0.375;          // launcher deck height above block bottom

    public LaunchPadBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.LAUNCH_PAD_BE.get(), pos, state);
    }

    public ItemStack getMissile()       { return missile; }
    public ItemStack getPayload()       { return payload; }
    @Nullable @Override public UUID owner()       { return owner; }

    @Nullable @Override public BlockPos getTarget()        { return target; }
    @Override public int getCountdown()                    { return countdown; }
    @Override public String remoteLoadedKey()              { MissileType t = missileType(); return t == null ? "" : t.translationKey(); }
    /**
     * A pad holds a single missile, so the count is 1 when the loaded item is a missile type and 0
     * otherwise.
     */
    @Override public int remoteLoadedCount()               { return missileType() == null ? 0 : 1; }

    public @Nullable MissileType missileType() {
        return missile.getItem() instanceof MissileItem mi ? mi.type : null;
    }

    /** Load a missile item. */
    public void load(ItemStack stack, Player player) {
        // Replaces the stored stack as given; the chat line appears only when the item maps to a
        // missile type.
        this.missile = stack;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.0F, 0.6F);
        MissileType t = missileType();
        if (t != null) {
            player.displayClientMessage(Component.translatable("message.advancedwar.loaded", Component.translatable(t.translationKey())), true);
        }
    }

    /** Load a satellite item into a space launcher. Returns true if accepted. */
    public boolean loadPayload(ItemStack stack, Player player) {
        // Refusal order: no space-capable carrier first, then a payload already present or a
        // countdown running.
        MissileType t = missileType();
        if (t == null || !t.isSpace()) {
            player.displayClientMessage(Component.translatable("message.advancedwar.payload.no_carrier")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!payload.isEmpty() || countdown >= 0) {
            player.displayClientMessage(Component.translatable("message.advancedwar.payload.busy")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        this.payload = stack;
        sync();
        level.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.0F, 0.8F);
        player.displayClientMessage(Component.translatable("message.advancedwar.payload.loaded",
                stack.getHoverName(), Component.translatable(t.translationKey()))
                .withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    public void unload(Player player) {
        // The payload goes back before the missile; each stack goes to the inventory, or drops at
        // the player when it does not fit.
        if (missile.isEmpty() || countdown >= 0) return;   // can't pull the missile mid-countdown
        if (!payload.isEmpty()) {
            if (!player.getInventory().add(payload)) player.drop(payload, false);
            payload = ItemStack.EMPTY;
        }
        if (!player.getInventory().add(missile)) player.drop(missile, false);
        missile = ItemStack.EMPTY;
        sync();
    }

    public void setOwner(Player p) { this.owner = p.getUUID(); setChanged(); }

    /** Set the pad's target and sync it, without messaging anyone. */
    @Override
    public void setTargetQuiet(BlockPos t) {
        // Stores an immutable copy, so a mutable position passed in cannot change the target
        // later.
        target = t.immutable();
        sync();
    }

    /** Set the pad's target and report coordinates and distance to the player. */
    public void setTarget(BlockPos t, Player player) {
        setTargetQuiet(t);
        // The distance is truncated to whole blocks; a 30 by 40 block offset reports 50.
        int dist = (int) Math.sqrt(horizontalDistSqr(t));
        player.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
                t.getX(), t.getY(), t.getZ(), dist)
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Height difference is ignored; range and minimum-distance checks use only X and Z.
     */
    private double horizontalDistSqr(BlockPos t) {
        double dx = t.getX() - worldPosition.getX(), dz = t.getZ() - worldPosition.getZ();
        return dx * dx + dz * dz;
    }

    /** Redstone: rising edge starts the countdown with no operator. */
    public void onRedstone(boolean signal) {
        // Only a false-to-true change starts; a repeated true does nothing, and refusals are
        // silent because there is no player.
        if (signal && !powered) startCountdown(null);
        powered = signal;
    }

    /** Start the countdown; reports the reason via chat if refused. */
    public void startCountdown(@Nullable Player player) {
        // A player start gets no extra delay.
        Component err = tryStart(player, 0);
        if (err != null && player != null) player.displayClientMessage(err.copy().withStyle(ChatFormatting.RED), true);
    }

    /** 0 ready · 1 counting · 2 empty/no satellite · 3 no target · 4 out of range · 5 too close. */
    @Override
    public int remoteState() {
        // Mirrors tryStart's check order, so 0 here means tryStart would succeed. A space pad
        // skips the target checks. A target 30 blocks away returns 5 whatever the range, because
        // the minimum is checked first.
        MissileType t = missileType();
        if (t == null) return 2;
        if (countdown >= 0) return 1;
        if (t.isSpace()) return payload.isEmpty() ? 2 : 0;
        if (target == null) return 3;
        double d = Math.sqrt(horizontalDistSqr(target));
        if (d < 40) return 5;
        if (d > t.range) return 4;
        return 0;
    }

    /**
     * Try to start the countdown. Returns the reason on refusal, or null on success.
     * {@code delay} lengthens the fuse.
     */
    @Nullable @Override
    public Component tryStart(@Nullable Player player, int delay) {
        // The first failing check sets err; the later branches are skipped.
        Component err = null;
        MissileType t = missileType();
        if (t == null) err = Component.translatable("message.advancedwar.pad_empty");
        else if (countdown >= 0) err = Component.translatable("message.advancedwar.pad_counting");
        else if (t.isSpace()) {
            // For space launches only a payload is required; a success also overwrites target.
            if (payload.isEmpty()) err = Component.translatable("message.advancedwar.payload.none");
            else target = worldPosition.offset(2500, 0, 0);   // space launches aim 2500 blocks east
        } else {
            if (target == null) err = Component.translatable("message.advancedwar.pad_no_target");
            else {
                double d = Math.sqrt(horizontalDistSqr(target));
                if (d < 40) err = Component.translatable("message.advancedwar.too_close");
                else if (d > t.range) err = Component.translatable("message.advancedwar.too_far", t.range);
            }
        }
        if (err != null) return err;
        // Overwritten on every successful start; a redstone start clears it, so the owner is
        // credited at launch.
        operator = player == null ? null : player.getUUID();
        // A negative delay is clamped to 0. With delay 40 the countdown is 140, and the first 40
        // ticks make no beeps.
        countdown = COUNTDOWN + Math.max(0, delay);
        sync();
        if (level instanceof ServerLevel sl) {
            FlightManager.ticket(sl, new ChunkPos(worldPosition));   // keep the pad's chunk loaded
            // The event carries the full countdown, including any added delay.
            NeoForge.EVENT_BUS.post(new LaunchCountdownEvent(sl, worldPosition, t, countdown));
        }
        // Strategic launches are announced to every player in the level.
        if (t.isStrategicClass() && level instanceof ServerLevel sl) {
            // Sent with overlay false, so it goes to chat rather than the action bar.
            Component line = Component.translatable("message.advancedwar.strategic_launch",
                    Component.translatable(t.translationKey()), worldPosition.getX(), worldPosition.getZ())
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            for (ServerPlayer p : sl.players()) p.displayClientMessage(line, false);
        }
        return null;   // success
    }

    /** Space launches are not lethal; everything else is. */
    @Override
    public boolean lethal() {
        // An empty pad also counts as lethal.
        MissileType t = missileType();
        return t == null || !t.isSpace();
    }

    @Override
    public boolean abortQuiet() {
        // Returns whether a countdown was actually cancelled; the missile and payload stay loaded.
        if (countdown < 0) return false;
        countdown = -1;
        sync();
        return true;
    }

    /** Abort the countdown. */
    public void abort(Player player) {
        // Silent when idle; otherwise it cancels like abortQuiet but tells the player.
        if (countdown < 0) return;
        countdown = -1;
        sync();
        player.displayClientMessage(Component.translatable("message.advancedwar.aborted")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, LaunchPadBlockEntity be) {
        // Periodic self-report to fire control.
        FireControl.report(level, pos, be);
        if (be.countdown < 0) return;
        // The chunk ticket is renewed every 20 ticks while counting down.
        if (be.countdown % 20 == 0) FlightManager.ticket((ServerLevel) level, new ChunkPos(pos));   // renew
        // From 100 this beeps at 100, 80, 60, 40 and 20, not at 0; the beep at 20 uses the higher
        // pitch.
        if (be.countdown % 20 == 0 && be.countdown > 0 && be.countdown <= COUNTDOWN) {
            level.playSound(null, pos, ModRegistry.SND_COUNTDOWN.get(), SoundSource.BLOCKS, 3.0F,
                    be.countdown <= 20 ? 1.4F : 1.0F);                               // rises into T-0
        }
        // A post-decrement, so launch happens on the tick that sees 0: a 100 countdown fires on
        // the 101st tick. The countdown is reset to idle before launching.
        if (be.countdown-- <= 0) {
            be.countdown = -1;
            be.launch((ServerLevel) level);
        }
    }

    /** Client: exhaust plume at the deck during the countdown. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, LaunchPadBlockEntity be) {
        // The client keeps decrementing its own copy between syncs, so the plume keeps going and
        // stops at 0.
        be.clientCountdown = be.countdown;
        if (be.countdown <= 0) return;
        be.countdown--;
        MissileType t = be.missileType();
        // The ring radius follows the missile diameter with a 0.6 floor, and is 1 when the type is
        // unknown.
        float r = t == null ? 1F : Math.max(0.6F, t.diameter);
        // On about half the ticks one cloud particle spawns on the ring, drifting outward and
        // slightly up.
        if (level.random.nextInt(2) == 0) {
            double ang = level.random.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.CLOUD,
                    pos.getX() + 0.5 + Math.cos(ang) * r, pos.getY() + DECK + 0.2,
                    pos.getZ() + 0.5 + Math.sin(ang) * r,
                    Math.cos(ang) * 0.08, 0.02, Math.sin(ang) * 0.08);
        }
    }

    private void launch(ServerLevel level) {
        MissileType t = missileType();
        // Returns without launching if the missile or target is gone; countdown is already -1, so
        // nothing retries.
        if (t == null || target == null) return;
        Vec3 deck = Vec3.atBottomCenterOf(worldPosition).add(0, DECK, 0);   // the launcher itself
        Vec3 aim = Vec3.atCenterOf(target);
        // An operator who is not in this level resolves to a null player.
        Player op = operator == null ? null : level.getPlayerByUUID(operator);
        MissileEntity m = MissileEntity.launchFromPad(level, t, deck, aim, op);
        // Side attribution: the operator, or the pad's owner.
        m.setSide(operator != null ? operator : owner);
        if (t.isSpace() && payload.getItem() instanceof SatelliteItem si) {
            // The satellite kind is passed as its enum ordinal.
            m.setPayload(si.kind.ordinal());
        }
        Awards.grant(level, operator != null ? operator : owner, "first_launch");
        level.addFreshEntity(m);
        // The stacks are cleared only after the entity is added; the launch consumes the missile
        // and payload.
        missile = ItemStack.EMPTY;
        payload = ItemStack.EMPTY;
        sync();
        boolean huge = t.isStrategicClass() || t.isSpace();
        level.playSound(null, worldPosition,
                huge ? ModRegistry.SND_LAUNCH_ICBM.get() : ModRegistry.SND_LAUNCH_BIG.get(),
                SoundSource.BLOCKS, huge ? 30.0F : 16.0F, 1.0F);
        // Ignition blast.
        float r = Math.max(1.5F, t.diameter * 2.5F);
        // Spread scales with missile size: diameter 1 gives r 2.5, and diameter 0.4 hits the 1.5
        // floor.
        level.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), deck.x, deck.y + 0.3, deck.z,
                huge ? 160 : 60, r, 0.3, r, 0.25);
        level.sendParticles(ParticleTypes.FLAME, deck.x, deck.y + 0.2, deck.z,
                40, r * 0.5, 0.1, r * 0.5, 0.15);
    }

    private void sync() {
        setChanged();
        // Flag 3 tells clients to refresh; they then receive getUpdatePacket, built from
        // getUpdateTag.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Empty stacks and null fields are not written; loadAdditional maps their absence back to
        // EMPTY or null.
        if (!missile.isEmpty()) tag.put("Missile", missile.save(reg));
        if (!payload.isEmpty()) tag.put("Payload", payload.save(reg));
        if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
        tag.putInt("Countdown", countdown);
        tag.putBoolean("Powered", powered);
        if (operator != null) tag.putUUID("Operator", operator);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        missile = tag.contains("Missile") ? ItemStack.parseOptional(reg, tag.getCompound("Missile")) : ItemStack.EMPTY;
        payload = tag.contains("Payload") ? ItemStack.parseOptional(reg, tag.getCompound("Payload")) : ItemStack.EMPTY;
        target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
        // A missing Countdown key loads as -1, which means idle.
        countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
        powered = tag.getBoolean("Powered");
        operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    /**
     * The update tag reuses the full save, so clients receive the stacks, target, countdown,
     * powered flag and both UUIDs.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) { CompoundTag t = new CompoundTag(); saveAdditional(t, reg); return t; }
    /**
     * The packet's contents come from getUpdateTag.
     */
    @Override public Packet<ClientGamePacketListener> getUpdatePacket()  { return ClientboundBlockEntityDataPacket.create(this); }
}
