package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.recon.ReconRegistry;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ground Control Station: the airfield for a UAV.
 * Holds the weapons while the UAV is home, keeps a target, launches after a
 * countdown and takes the UAV back when it returns.
 *
 * While the UAV is out, it reports its status here, so the HUD can show it.
 */
public class GcsBlockEntity extends BlockEntity implements RemoteLaunchable {
   /**
    * Countdown length in ticks before take-off; at 20 ticks per second, 60 ticks is 3 seconds.
    */
   public static final int START_TICKS = 60;
   /**
    * Wait after the UAV returns before the next launch is allowed; 600 ticks is 30 seconds.
    */
   public static final int REARM_TICKS = 600;
   public static final int REPLACE_TICKS = 6000; // vehicle lost -> new one shipped here
   /** Maximum target distance in blocks. */
   public static final int MAX_RANGE = 6000;

   @Nullable private UUID owner;
   @Nullable private UUID operator;
   @Nullable private UUID uavId;

   private int missiles;
   private int bombs;
   @Nullable private BlockPos target;
   private boolean home = true;
   private boolean powered;
   /**
    * -1 means no countdown is running; 0 or more means a launch is pending, which also blocks
    * loading and unloading.
    */
   private int countdown = -1;
   /**
    * Game time before which tryStart refuses with the rearming message; 0 means no wait is active.
    */
   private long readyAt;
   /** Game time the replacement vehicle arrives, -1 while none is pending. */
   private long replacedAt = -1;
   /** Last status reported by the UAV, for the HUD. */
   private int uPhase = -1;
   private int uLink;
   private int uFuel;
   private int uMissiles;
   private int uBombs;
   private int uSpotted;
   private boolean uDamaged;
   private BlockPos uPos = BlockPos.ZERO;

   public GcsBlockEntity(BlockPos pos, BlockState state) {
      super(AviationRegistry.GCS_BE.get(), pos, state);
   }

   public UavKind kind() {
      return getBlockState().getBlock() instanceof GcsBlock b ? b.kind : UavKind.REAPER;
   }

   public Direction runway() {
      return getBlockState().getValue(GcsBlock.FACING);
   }

   public boolean home() { return home; }
   public int missiles() { return missiles; }
   public int bombs() { return bombs; }
   @Override @Nullable public UUID owner() { return owner; }
   @Nullable public UUID uavId() { return uavId; }
   public int uavPhase() { return uPhase; }
   public int uavLink() { return uLink; }
   public int uavFuel() { return uFuel; }
   public int uavMissiles() { return uMissiles; }
   public int uavBombs() { return uBombs; }
   public int uavSpotted() { return uSpotted; }
   public boolean uavDamaged() { return uDamaged; }

   /** Where the UAV was last reported. ZERO == never reported. */
   public BlockPos uavPos() { return uPos; }

   /**
    * Always false before the block has a level.
    */
   public boolean rearming() { return level != null && level.getGameTime() < readyAt; }

   /**
    * Needs !home because replacedAt goes back to -1 only when the replacement arrives in
    * serverTick.
    */
   public boolean replacing() { return !home && replacedAt >= 0; }

   public void setOwner(Player p) { owner = p.getUUID(); sync(); }

   /**
    * Loads missiles or bombs from the player's hand while the UAV is home.
    * Returns how many were taken.
    */
   public int load(MissileType t, int available, Player p) {
      // Refused during a countdown too, because launch hands the current counts to the aircraft.
      if (!home || countdown >= 0) return refuse(p, "message.advancedwar.uav.away");
      boolean bomb = t == MissileTypes.GBU12;
      // && binds tighter than ||, so missiles must match this kind's missile, and bombs need a
      // kind with bomb capacity.
      if (!bomb && t != kind().missile || bomb && kind().bombs <= 0) {
         return refuse(p, "message.advancedwar.uav.wrong_weapon");
      }
      // Free capacity, e.g. 4 missile slots holding 3 with 16 offered takes only 1.
      int room = bomb ? kind().bombs - bombs : kind().missiles - missiles;
      int n = Math.min(available, room);
      if (n <= 0) return refuse(p, "message.advancedwar.airfield_full");
      if (bomb) bombs += n; else missiles += n;
      sync();
      level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1f, 0.8f);
      p.displayClientMessage(Component.translatable("message.advancedwar.uav.loaded",
         missiles, kind().missiles, bombs, kind().bombs).withStyle(ChatFormatting.GREEN), true);
      return n;
   }

   /**
    * Gives the stored weapons back to the player; whatever does not fit is dropped.
    */
   public void unload(Player p) {
      if (!home || countdown >= 0) return;
      for (ItemStack s : contents()) {
         if (!p.getInventory().add(s)) p.drop(s, false);
      }
      bombs = 0;
      missiles = 0;
      sync();
   }

   /** Weapons stored in the block; empty while the UAV is out. */
   public List<ItemStack> contents() {
      List<ItemStack> out = new ArrayList<>();
      if (!home) return out; // riding a vehicle that can fall out of the sky
      if (missiles > 0) out.add(new ItemStack(ModRegistry.missileItem(kind().missile), missiles));
      if (bombs > 0) out.add(new ItemStack(ModRegistry.missileItem(MissileTypes.GBU12), bombs));
      return out;
   }

   /**
    * Sets the target and tells the player its coordinates and distance.
    */
   public void setTarget(BlockPos t, Player p) {
      setTargetQuiet(t);
      p.displayClientMessage(Component.translatable("message.advancedwar.pad_target",
         t.getX(), t.getY(), t.getZ(), (int)Math.sqrt(t.distSqr(worldPosition))).withStyle(ChatFormatting.GREEN), true);
   }

   private int refuse(@Nullable Player p, String key) {
      if (p != null) p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
      return 0;
   }

   /** Edge-triggered: starts only on a rising signal. */
   public void onRedstone(boolean on) {
      // Rising edge only: a steady signal does not start again; the refusal message from tryStart
      // is dropped.
      if (on && !powered) tryStart(null, 0);
      powered = on;
   }

   @Nullable
   public UavEntity uav(ServerLevel level) {
      // Null when no id is stored, the entity is not loaded in this level, or it is dead.
      return uavId != null && level.getEntity(uavId) instanceof UavEntity u && u.isAlive() ? u : null;
   }

   /**
    * Called by the UAV with its current state; syncs to clients only on a
    * notable change.
    */
   public void uavStatus(UavEntity u) {
      // Fuel is tracked in units of 20, and only a change of 5 units (100 raw fuel) or more counts
      // as notable; movement counts only beyond 8 blocks (distSqr > 64).
      int fuel = u.fuel() / 20;
      boolean changed = uPhase != u.phase() || uLink != u.link() || uMissiles != u.missiles()
         || uBombs != u.bombs() || uDamaged != u.damaged() || Math.abs(fuel - uFuel) >= 5
         || uSpotted != u.spotted() || uPos.distSqr(u.blockPosition()) > 64;
      if (!changed) return;
      uPhase = u.phase();
      uLink = u.link();
      uFuel = fuel;
      uMissiles = u.missiles();
      uBombs = u.bombs();
      uDamaged = u.damaged();
      uSpotted = u.spotted();
      uPos = u.blockPosition();
      sync();
   }

   /** Whether a report from this UAV id belongs to this station. */
   private boolean mine(UUID id) {
      // Reports are ignored while home, so a duplicate back or lost report does nothing; with no
      // id stored, any id is accepted.
      return !home && (uavId == null || uavId.equals(id));
   }

   public void uavBack(UUID id, int missilesLeft, int bombsLeft) {
      if (!mine(id)) return;
      home = true;
      uavId = null;
      uPhase = -1;
      missiles = missilesLeft;
      bombs = bombsLeft;
      // Returned weapons stay in the rack, but no launch is possible until REARM_TICKS have
      // passed.
      readyAt = level.getGameTime() + REARM_TICKS;
      sync();
   }

   /** UAV destroyed; a replacement arrives after REPLACE_TICKS. */
   public void uavLost(UUID id) {
      if (!mine(id)) return;
      // home stays false; serverTick brings the replacement home once replacedAt is reached.
      uavId = null;
      uPhase = -1;
      replacedAt = level.getGameTime() + REPLACE_TICKS;
      sync();
   }

   @Override public String remoteLoadedKey() {
      // Missiles take precedence over bombs; an empty string when the rack holds neither.
      return missiles > 0 ? kind().missile.translationKey()
         : bombs > 0 ? MissileTypes.GBU12.translationKey() : "";
   }

   @Override public int remoteLoadedCount() {
      // While the UAV is out, the counts come from its last report instead of the rack.
      return home ? missiles + bombs : uMissiles + uBombs;
   }

   // --- RemoteLaunchable ---
   @Override public int remoteState() {
      // State codes: 1 counting down, 2 waiting for a replacement or rearming, 3 no target, 4 out
      // of range, 0 ready or airborne.
      if (countdown >= 0) return 1;
      if (!home) return replacedAt >= 0 ? 2 : 0;
      if (rearming()) return 2;
      if (target == null) return 3;
      if (Math.sqrt(target.distSqr(worldPosition)) > MAX_RANGE) return 4;
      return 0;
   }
   @Override public int getCountdown() { return countdown; }
   @Nullable @Override public BlockPos getTarget() { return target; }
   @Override public void setTargetQuiet(BlockPos t) {
      target = t.immutable();
      sync();
      // While airborne, a new target also moves the live UAV's orbit to the block centre.
      if (!home && level instanceof ServerLevel sl && uav(sl) instanceof UavEntity u) u.setOrbit(Vec3.atCenterOf(t));
   }
   @Nullable @Override public Component tryStart(@Nullable Player player, int delay) {
      if (countdown >= 0) return Component.translatable("message.advancedwar.airfield_busy");
      // With the UAV out and no loss pending, this returns null without starting a countdown.
      if (!home) return replacedAt < 0 ? null : Component.translatable("message.advancedwar.airfield_lost");
      if (rearming()) return Component.translatable("message.advancedwar.airfield_rearming");
      if (target == null) return Component.translatable("message.advancedwar.airfield_no_target");
      // Straight-line distance, so a target 6000 blocks away passes and one 6001 away fails.
      if (Math.sqrt(target.distSqr(worldPosition)) > MAX_RANGE) {
         return Component.translatable("message.advancedwar.airfield_too_far", MAX_RANGE);
      }
      // A redstone start (null player) keeps the previous operator.
      operator = player != null ? player.getUUID() : operator;
      // The caller's delay adds to the fixed countdown, e.g. delay 40 gives 100 ticks.
      countdown = delay + START_TICKS;
      sync();
      level.playSound(null, worldPosition, ReconRegistry.SND_ORLAN.get(), SoundSource.BLOCKS, 3.0f, 0.6f);
      if (player != null) player.displayClientMessage(Component.translatable("message.advancedwar.uav.starting")
         .withStyle(ChatFormatting.GOLD), true);
      return null;
   }
   @Override public boolean abortQuiet() {
      if (countdown < 0) return false;
      countdown = -1;
      sync();
      return true;
   }
   @Override public boolean lethal() { return false; }

   public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, GcsBlockEntity be) {
      FireControl.report(level, pos, be);
      // Replacement vehicle arrives once the wait after a loss is over.
      if (!be.home && be.replacedAt >= 0 && level.getGameTime() >= be.replacedAt) {
         be.home = true;
         be.replacedAt = -1;
         be.bombs = 0; // a lost vehicle takes its rack with it
         be.missiles = 0;
         be.sync();
         AdvancedWar.LOGGER.info("[gcs] {} gets a new {}",
            pos.toShortString(), be.kind().id);
      }
      // Everything below runs only while a countdown is pending.
      if (be.countdown < 0) return;

      // Refresh the chunk ticket once a second during the countdown.
      if (level.getGameTime() % 20 == 0) FlightManager.ticket(level, new ChunkPos(pos));

      // Post-decrement: a countdown of 60 returns for 60 ticks and launches on the 61st.
      if (be.countdown-- > 0) return;
      be.launch(level);
   }

   /**
    * Spawns the UAV on the runway and hands it the stored weapons.
    */
   private void launch(ServerLevel level) {
      countdown = -1;
      // Countdown is cleared and synced even when nothing takes off.
      if (target == null || !home) { sync(); return; }
      // The UAV's side is the last operator, else the owner; both may be null.
      var side = operator != null ? operator : owner;
      UavEntity u = UavEntity.takeOff(level, kind(), worldPosition, runway(),
         Vec3.atCenterOf(target), missiles, bombs, side);
      level.addFreshEntity(u);
      uavId = u.getUUID();
      home = false;
      bombs = 0;
      missiles = 0; // on the aircraft now; the rack only holds what comes back
      AdvancedWar.LOGGER.info("[gcs] {} {} takes off for {}",
         worldPosition.toShortString(), kind().id, target.toShortString());
      sync();
   }

   private void sync() {
      setChanged();
      // Flag 3 updates neighbours and sends the new data to clients.
      if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
   }

   @Override
   protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
      super.saveAdditional(tag, lookup);
      if (owner != null) tag.putUUID("Owner", owner);
      if (operator != null) tag.putUUID("Operator", operator);
      if (uavId != null) tag.putUUID("Uav", uavId);
      tag.putInt("Missiles", missiles);
      tag.putInt("Bombs", bombs);
      if (target != null) tag.put("Target", NbtUtils.writeBlockPos(target));
      tag.putBoolean("Home", home);
      tag.putBoolean("Powered", powered);
      tag.putInt("Countdown", countdown);
      tag.putLong("ReadyAt", readyAt);
      tag.putLong("ReplacedAt", replacedAt);
      // Index order must match loadAdditional, which reads exactly 10 entries.
      tag.putIntArray("Status", new int[]{
         uPhase, uLink, uFuel, uMissiles, uBombs, uSpotted, uDamaged ? 1 : 0,
         uPos.getX(), uPos.getY(), uPos.getZ()
      });
   }

   @Override
   protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
      super.loadAdditional(tag, lookup);
      owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
      operator = tag.hasUUID("Operator") ? tag.getUUID("Operator") : null;
      uavId = tag.hasUUID("Uav") ? tag.getUUID("Uav") : null;
      missiles = tag.getInt("Missiles");
      bombs = tag.getInt("Bombs");
      target = NbtUtils.readBlockPos(tag, "Target").orElse(null);
      // Tags without these keys load as home, idle and with no replacement pending.
      home = !tag.contains("Home") || tag.getBoolean("Home");
      powered = tag.getBoolean("Powered");
      countdown = tag.contains("Countdown") ? tag.getInt("Countdown") : -1;
      readyAt = tag.getLong("ReadyAt");
      replacedAt = tag.contains("ReplacedAt") ? tag.getLong("ReplacedAt") : -1;
      int[] s = tag.getIntArray("Status");
      // Arrays of any other length are ignored and the status fields keep their defaults.
      if (s.length == 10) {
         uPhase = s[0];
         uLink = s[1];
         uFuel = s[2];
         uMissiles = s[3];
         uBombs = s[4];
         uSpotted = s[5];
         uDamaged = s[6] != 0;
         uPos = new BlockPos(s[7], s[8], s[9]);
      }
   }

   @Override
   public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
      CompoundTag tag = new CompoundTag();
      // The full save goes to clients so the HUD sees the UAV status and weapon counts.
      saveAdditional(tag, lookup);
      return tag;
   }

   @Override
   public Packet<ClientGamePacketListener> getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }
}
