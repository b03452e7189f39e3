/*
 * Runs an air raid post: on the server, each post does a pass once every 20 ticks, at an offset
 * taken from its position hash. A pass draws power, counts valid hostile air targets within 400
 * blocks horizontally and, on the first sighting, flips the block's ACTIVE state and warns players
 * within 160 blocks. It then wails every 150 ticks and stands down after 600 ticks with no target.
 * An armed post also rolls one possible night raid per in-game day and hands it to
 * RaidManager.start. The client side only animates the rotor from the ACTIVE state, and owner,
 * arming, tallies and the planned raid are saved in NBT.
 */
package com.talvitia.advancedwar.raid;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.side.Iff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The air raid post. While powered it watches the surrounding airspace for hostile air targets and
 * sounds the alarm; when armed it also schedules night raids.
 */
public class SirenBlockEntity extends BlockEntity {

    /** Blocks. Horizontal scan radius. */
    public static final int WATCH = 400;
    /**
     * Blocks; the same 160 figure is the radius, written out in startAlarm and allClear, inside
     * which players get the alarm and all-clear messages.
     */
    public static final int WARN = 160;
    /** Ticks of clear sky before the siren stands down. */
    private static final int CLEAR_TICKS = 600;
    /** Ticks between wails while an alarm is on. */
    private static final int WAIL_TICKS = 150;

    /** Game time of each player's last alarm message, to avoid spamming them. */
    static final Map<UUID, Long> WARNED = new HashMap<>();

    /**
     * Stays null until the first toggle or setOwner call. While it is null, anyone may toggle the
     * post and the IFF filter in serverTick is skipped.
     */
    @Nullable private UUID owner;
    @Nullable private String ownerName;
    private boolean armed;
    private int raids;
    private int repelled;

    /**
     * -1 is not a real day, so the next planRaid always rolls afresh. A plannedTime of -1 means no
     * raid is pending today.
     */
    private long plannedDay = -1;
    private int plannedTime = -1;

    /**
     * These three fields are not saved, so after a reload alarm is false while the block may still
     * be ACTIVE. That is why the stand-down checks also test the ACTIVE state.
     */
    private boolean alarm;
    private long lastThreat;
    private long lastWail;

    /** Client-side rotor animation. */
    public float rotor, rotorO, spin;
    /**
     * This is refreshed on every server pass and only feeds status().
     */
    private boolean powered;

    public SirenBlockEntity(BlockPos pos, BlockState state) {
        super(RaidRegistry.SIREN_BE.get(), pos, state);
    }

    public void setOwner(Player p) {
        this.owner = p.getUUID();
        this.ownerName = p.getGameProfile().getName();
        setChanged();
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public boolean armed() {
        return armed;
    }

    public int raids() {
        return raids;
    }

    /** Use on the post: arm or disarm. Only for the post's owner (or ops). */
    public void toggleArmed(Player p) {
        // A non-owner passes only with permission level 2. An ownerless post lets anyone through,
        // and that player becomes its owner below.
        if (owner != null && !owner.equals(p.getUUID()) && !p.hasPermissions(2)) {
            p.displayClientMessage(Component.translatable(
                    "message.advancedwar.siren_not_yours",
                    ownerName == null ? "?" : ownerName).withStyle(ChatFormatting.RED), true);
            return;
        }
        if (owner == null) {
            setOwner(p);
        }
        armed = !armed;
        // Resetting the day forces a fresh roll on the next pass, so disarming and re-arming
        // discards any raid planned for tonight.
        plannedDay = -1;
        setChanged();
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[raid] post {} {} by {}",
                worldPosition.toShortString(), armed ? "armed" : "disarmed",
                p.getGameProfile().getName());
        p.displayClientMessage(Component.translatable(armed
                ? "message.advancedwar.siren_armed"
                : "message.advancedwar.siren_disarmed").withStyle(armed
                ? ChatFormatting.GOLD : ChatFormatting.GRAY), false);
        // Arming still succeeds when raids are off in the config; planRaid will just never
        // schedule one.
        if (armed && !Config.RAIDS.get()) {
            p.displayClientMessage(Component.translatable("message.advancedwar.raids_off")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
    }

    /** Shows the post's mode, raid tally, sky state and power. */
    public void status(Player p) {
        Component mode = Component.translatable(armed
                ? "message.advancedwar.siren_mode_armed"
                : "message.advancedwar.siren_mode_watch");
        Component sky = Component.translatable(alarm
                ? "message.advancedwar.siren_alarm"
                : "message.advancedwar.siren_calm");
        // The message goes to the action bar, coloured red during an alarm, with the power status
        // appended.
        p.displayClientMessage(Component.translatable("message.advancedwar.siren_status",
                mode, repelled, raids, sky).withStyle(alarm
                ? ChatFormatting.RED : ChatFormatting.AQUA)
                .append(" · ").append(Power.status(powered, 5f)), true);
    }

    /** Records a finished raid and whether it was repelled. */
    public void raidDone(boolean repelledIt) {
        raids++;
        if (repelledIt) {
            repelled++;
        }
        setChanged();
    }

    public void serverTick(BlockState state) {
        // floorMod keeps the offset in 0..19 even for negative hashes. For example, a hash of -3
        // gives offset 17, so passes run at game times 17, 37, 57 and so on, which spreads many
        // posts across different ticks.
        if (!(level instanceof ServerLevel sl) || sl.getGameTime() % 20 != Math.floorMod(worldPosition.hashCode(), 20)) {
            return;
        }
        long now = sl.getGameTime();
        powered = Power.draw(sl, worldPosition, 5f, 1);
        // Without power, an alarm is dropped at once instead of waiting out CLEAR_TICKS, but raid
        // planning still goes on.
        if (!powered) {
            if (alarm || state.getValue(SirenBlock.ACTIVE)) {
                allClear(sl, state);
            }
            if (armed) {
                planRaid(sl);
            }
            return;
        }

        Entity nearest = null;
        int threats = 0;
        double best = Double.MAX_VALUE;
        Vec3 c = Vec3.atCenterOf(worldPosition);
        // The box is a ±400 square horizontally and runs from the bottom of the world to 400 above
        // the build limit. Its corners are trimmed by the distance check below: a target at
        // dx=300, dz=300 is inside the box but about 424 blocks away, so it is skipped.
        AABB box = new AABB(c.x - WATCH, sl.getMinBuildHeight(), c.z - WATCH,
                c.x + WATCH, sl.getMaxBuildHeight() + WATCH, c.z + WATCH);
        for (Entity e : sl.getEntities((Entity) null, box,
                en -> en instanceof AirTarget at && at.isValidAirTarget()
                        && (owner == null || Iff.engage(sl, owner, at.getSide(), true)))) {
            double d = Math.hypot(e.getX() - c.x, e.getZ() - c.z);
            if (d > WATCH) {
                continue;
            }
            threats++;
            if (d < best) {
                best = d;
                nearest = e;
            }
        }

        // lastThreat is refreshed on every pass that sees a target, but startAlarm runs only on
        // the change from calm to alarm.
        if (threats > 0) {
            lastThreat = now;
            if (!alarm) {
                startAlarm(sl, state, nearest, threats);
            }
        } else if ((alarm || state.getValue(SirenBlock.ACTIVE)) && now - lastThreat > CLEAR_TICKS) {
            allClear(sl, state);
        }
        if (alarm && now - lastWail >= WAIL_TICKS) {
            lastWail = now;
            sl.playSound(null, worldPosition.above(3), RaidRegistry.SND_SIREN.get(),
                    SoundSource.BLOCKS, 12f, 1f);
        }
        if (armed) {
            planRaid(sl);
        }
    }

    private void startAlarm(ServerLevel sl, BlockState state, Entity nearest, int threats) {
        alarm = true;
        // Backdating lastWail makes the wail check in serverTick pass on this same pass, so the
        // first wail sounds immediately.
        lastWail = sl.getGameTime() - WAIL_TICKS;
        // Flag 3 notifies neighbours and syncs the new ACTIVE state to clients, which drives the
        // rotor animation.
        sl.setBlock(worldPosition, state.setValue(SirenBlock.ACTIVE, true), 3);
        Vec3 c = Vec3.atCenterOf(worldPosition);
        Component from = direction(nearest.getX() - c.x, nearest.getZ() - c.z);
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                "[raid] post {} sounds the alarm: {} targets, nearest {} blocks away",
                worldPosition.toShortString(), threats, (int) Math.hypot(
                        nearest.getX() - c.x, nearest.getZ() - c.z));
        Component msg = Component.translatable("message.advancedwar.air_raid_alarm", threats, from)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        for (ServerPlayer p : sl.players()) {
            // The distance is measured in 3D and compared squared, against 160².
            if (p.distanceToSqr(c) > 160.0 * 160.0) {
                continue;
            }
            Long last = WARNED.get(p.getUUID());
            // WARNED is static and shared by every post, so a player messaged within the last 400
            // ticks by any post is skipped.
            if (last != null && sl.getGameTime() - last < WATCH) {
                continue;
            }
            WARNED.put(p.getUUID(), sl.getGameTime());
            p.displayClientMessage(msg, false);
        }
    }

    private void allClear(ServerLevel sl, BlockState state) {
        alarm = false;
        sl.setBlock(worldPosition, state.setValue(SirenBlock.ACTIVE, false), 3);
        sl.playSound(null, worldPosition.above(3), RaidRegistry.SND_ALL_CLEAR.get(),
                SoundSource.BLOCKS, 8f, 1f);
        com.talvitia.advancedwar.AdvancedWar.LOGGER.info("[raid] post {}: all clear",
                worldPosition.toShortString());
        Vec3 c = Vec3.atCenterOf(worldPosition);
        for (ServerPlayer p : sl.players()) {
            if (p.distanceToSqr(c) <= 160.0 * 160.0) {
                p.displayClientMessage(Component.translatable("message.advancedwar.all_clear")
                        .withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    private void planRaid(ServerLevel sl) {
        // Returns early when raids are off, on Peaceful, or in a fixed-time dimension, where the
        // day counter would not mark out nights.
        if (!Config.RAIDS.get() || sl.getDifficulty() == Difficulty.PEACEFUL || sl.dimensionType().hasFixedTime()) {
            return;
        }
        long time = sl.getDayTime();
        // For example, a day time of 50000 gives day 2 and a time of day of 2000.
        long day = time / 24000L;
        int tod = (int) (time % 24000L);
        if (plannedDay != day) {
            plannedDay = day;
            // The roll happens once per day. With probability RAID_CHANCE it picks a time from
            // 13600 to 21999, otherwise -1. setChanged persists the roll so that a reload does not
            // reroll it.
            plannedTime = sl.random.nextDouble() < Config.RAID_CHANCE.get()
                    ? 13600 + sl.random.nextInt(8400) : -1;
            setChanged();
            if (plannedTime >= 0) {
                com.talvitia.advancedwar.AdvancedWar.LOGGER.info(
                        "[raid] post {}: a raid tonight at {}",
                        worldPosition.toShortString(), plannedTime);
            }
        }
        // plannedTime is cleared before start so the raid fires only once. If the time of day
        // skips past 23200 before a pass sees the window, for example by sleeping, tonight's raid
        // is lost.
        if (plannedTime >= 0 && tod >= plannedTime && tod < 23200) {
            plannedTime = -1;
            setChanged();
            RaidManager.start(sl, this, -1);
        }
    }

    /** How a dx/dz delta reads as a compass point. */
    public static Component direction(double dx, double dz) {
        String[] pts = {"s", "sw", "w", "nw", "n", "ne", "e", "se"};
        // atan2(-dx, dz) gives 0° for +z (south) and 90° for -x (west). Rounding to 45° steps then
        // indexes pts: dx=1, dz=0 gives -90°, step -2, floorMod 6, which is "e".
        double a = Math.toDegrees(Math.atan2(-dx, dz));
        int i = Math.floorMod((int) Math.round(a / 45.0), 8);
        return Component.translatable("dir.advancedwar." + pts[i]);
    }

    // ------------------------------------------------------------------ client

    public void clientTick(BlockState state) {
        rotorO = rotor;
        // spin eases 3% per tick toward 1 while ACTIVE and toward 0 otherwise, so the rotor winds
        // up and down smoothly. The rotor advances spin×47 degrees each tick.
        spin += ((state.getValue(SirenBlock.ACTIVE) ? 1f : 0f) - spin) * 0.03f;
        rotor = Mth.wrapDegrees(rotor + spin * 47f);
        // When wrapDegrees jumps the angle across ±180, rotorO is moved back by one step so
        // interpolation between the two values does not swing the long way round.
        if (Math.abs(rotor - rotorO) > 180f) {
            rotorO = rotor - spin * 47f;
        }
    }

    // ------------------------------------------------------------------ persistence

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (ownerName != null) {
            tag.putString("OwnerName", ownerName);
        }
        tag.putBoolean("Armed", armed);
        tag.putInt("Raids", raids);
        tag.putInt("Repelled", repelled);
        tag.putLong("PlannedDay", plannedDay);
        tag.putInt("PlannedTime", plannedTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        armed = tag.getBoolean("Armed");
        raids = tag.getInt("Raids");
        repelled = tag.getInt("Repelled");
        // When the keys are missing these default to -1, not the getters' 0, which would otherwise
        // read as a day-0 roll with a raid pending at time 0.
        plannedDay = tag.contains("PlannedDay") ? tag.getLong("PlannedDay") : -1;
        plannedTime = tag.contains("PlannedTime") ? tag.getInt("PlannedTime") : -1;
    }
}
