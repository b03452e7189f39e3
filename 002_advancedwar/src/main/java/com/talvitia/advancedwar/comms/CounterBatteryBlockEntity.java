/*
 * Runs a counter-battery radar mast. On the server, serverTick does three things once a second, on
 * a tick offset derived from the mast's position: it draws power, updates the powered flag and
 * drops stale entries from the seen map. While the mast is powered and has an owner, scan runs
 * every SCAN ticks. It collects traceable missiles in a box and filters them by hostility,
 * horizontal range, facing sector, height and line of sight, then records each one in seen. fix
 * turns a missile's launch position into a jittered ground point, adds it to the owner's
 * ReconMarks, raises the fix count and may warn the owner. clientTick only spins the dish while
 * powered. The owner, owner name, powered flag and fix count are saved and synced.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.side.Relation;
import com.talvitia.advancedwar.world.AirDefense;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A counter-battery radar mast. While powered and owned it scans a forward sector for hostile
 * rockets and ballistic missiles in line of sight, traces each one back to an approximate launch
 * point (less precise with range) and marks that point in the owner's recon marks, warning the
 * owner at most once a minute.
 */
public class CounterBatteryBlockEntity extends BlockEntity {
    /**
     * Horizontal scan radius in blocks, also shown in the status line.
     */
    public static final int RANGE = 1000;
    /** Maximum distance to a launch point that can still be traced. */
    public static final int TRACE = 1500;
    /**
     * Degrees either side of the facing direction, so the status reports 120 for the full sector.
     */
    public static final int HALF_SECTOR = 60;
    /**
     * Power drawn on each once-per-second check through Power.draw.
     */
    public static final float LOAD = 15.0F;

    /**
     * A scan runs on ticks divisible by 5.
     */
    private static final int SCAN = 5;
    /**
     * A seen entry is removed once it is more than 600 ticks old. Purging only happens on the
     * once-per-second tick, so an entry can last up to 19 ticks longer.
     */
    private static final int FORGET = 600;

    @Nullable
    private UUID owner;
    @Nullable
    private String ownerName;
    private boolean powered;
    private int fixes;
    /**
     * Missile UUID mapped to the game time it was recorded. A missile in the map is skipped by
     * scan.
     */
    private final Map<UUID, Long> seen = new HashMap<>();
    /**
     * Starting at -1000 makes now - warnedAt at least 60 from tick 0 on, so the first fix can
     * always warn.
     */
    private long warnedAt = -1000L;
    /** Client-side dish rotation. */
    public float sweep;
    /**
     * Holds sweep's value from before the latest clientTick.
     */
    public float sweepO;

    public CounterBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(CommsRegistry.CBR_BE.get(), pos, state);
    }

    public Direction facing() {
        // Unlike CommsBlockEntity.facing there is no fallback: getValue throws if the state has no
        // FACING.
        return getBlockState().getValue(CounterBatteryBlock.FACING);
    }

    public boolean powered() {
        return powered;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(Player p) {
        // The name is stored alongside the UUID so status and the log can show it without looking
        // the player up.
        owner = p.getUUID();
        ownerName = p.getGameProfile().getName();
        sync();
    }

    public void status(Player p) {
        Component who = ownerName == null
                ? Component.translatable("message.advancedwar.sam_no_owner")
                : Component.literal(ownerName);
        // Arguments are the full sector width, the range, the fix count and the owner label,
        // followed by the power status.
        p.displayClientMessage(Component.translatable("message.advancedwar.cbr.status", HALF_SECTOR * 2,
                        RANGE, fixes, who)
                .withStyle(ChatFormatting.AQUA)
                .append(" · ")
                .append(Power.status(powered, LOAD)), true);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CounterBatteryBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        long t = sl.getGameTime();
        // floorMod of the position hash gives an offset from 0 to 19 even for negative hashes (a
        // hash of -3 gives 17), which spreads masts across different ticks.
        if (t % 20L == Math.floorMod(pos.hashCode(), 20)) {
            boolean p = Power.draw(sl, pos, LOAD, 1);
            if (p != be.powered) {
                be.powered = p;
                be.sync();
            }
            // Purges only on the same once-a-second tick as the power check.
            be.seen.values().removeIf(at -> t - at > FORGET);
        }
        // No owner means no scan, since the marks and warnings are both tied to the owner.
        if (be.powered && be.owner != null && t % SCAN == 0L) {
            be.scan(sl, t);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, CounterBatteryBlockEntity be) {
        be.sweepO = be.sweep;
        if (be.powered) {
            // powered reaches the client through sync, so the dish stops turning once power is
            // lost.
            be.sweep += 0.03F;
        }
    }

    private boolean hostile(ServerLevel level, @Nullable UUID other) {
        Relation r = Iff.relation(level, owner, other);
        // An UNKNOWN relation counts as hostile, so missiles from unidentified sides are still
        // traced.
        return r == Relation.HOSTILE || r == Relation.UNKNOWN;
    }

    /** Live rockets and ballistic missiles; interceptors, submunitions, reentry vehicles and
     *  space launches are ignored. */
    private static boolean traceable(MissileEntity m) {
        MissileType t = m.getMissileType();
        return m.isAlive() && !m.isInterceptor() && !m.isSubmunition() && !m.isReentryVehicle()
                && !t.isSpace() && (t.isRocket() || AirDefense.isBallistic(m));
    }

    private void scan(ServerLevel level, long now) {
        // The sensor point is 3 blocks above the bottom centre of the block.
        Vec3 me = Vec3.atBottomCenterOf(worldPosition).add(0, 3, 0);
        Direction f = facing();
        // cos 60° is 0.5, the lowest bearing cosine that is accepted.
        double cosHalf = Math.cos(Math.toRadians(HALF_SECTOR));
        // The square box spans the full build height plus 256 so high missiles are caught. The
        // circular range check comes later.
        AABB box = new AABB(me.x - RANGE, level.getMinBuildHeight(), me.z - RANGE,
                me.x + RANGE, level.getMaxBuildHeight() + 256, me.z + RANGE);
        for (MissileEntity m : level.getEntitiesOfClass(MissileEntity.class, box, CounterBatteryBlockEntity::traceable)) {
            if (seen.containsKey(m.getUUID()) || !hostile(level, m.getSide())) {
                continue;
            }
            Vec3 p = m.position();
            double dx = p.x - me.x;
            double dz = p.z - me.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Horizontal distance must be between 8 and RANGE.
            if (d > RANGE || d < 8) {
                continue;
            }
            // The dot product with the facing step divided by d is the cosine of the bearing.
            // Facing south (0,1) with dx=5 and dz=10 gives 10/11.18 ≈ 0.89, which passes. With
            // dx=10 and dz=5 it gives 0.45, which is rejected. The missile must also be at least 6
            // blocks above the sensor point.
            if ((dx * f.getStepX() + dz * f.getStepZ()) / d < cosHalf || p.y < me.y + 6) {
                continue;
            }
            if (!AirDefense.lineOfSight(level, me, p)) {
                continue;
            }
            // The missile is recorded before fix, so even if fix bails out it is not re-examined
            // until FORGET removes it.
            seen.put(m.getUUID(), now);
            fix(level, me, m, now);
        }
    }

    private void fix(ServerLevel level, Vec3 me, MissileEntity m, long now) {
        Vec3 from = m.getLaunchPos();
        // A zero launch position is treated as no recorded launch.
        if (from.equals(Vec3.ZERO)) {
            return;
        }
        double dist = Math.hypot(from.x - me.x, from.z - me.z);
        // TRACE is larger than RANGE, so a launch up to 1500 blocks away can be traced from a
        // missile within 1000.
        if (dist > TRACE) {
            return;
        }
        int lx = Mth.floor(from.x);
        int lz = Mth.floor(from.z);
        // Where the launch column is loaded, skip launches made well above the ground.
        boolean loaded = level.hasChunk(lx >> 4, lz >> 4);
        // In an unloaded column this check is skipped, so launches made high above the ground
        // there are still marked.
        if (loaded && from.y - level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) > 12) {
            return;
        }
        // The error is seeded per 6-block cell and per day, so repeated fixes from the same
        // place on the same day land on the same square; it grows with distance.
        long day = level.getDayTime() / 24000L;
        RandomSource r = RandomSource.create(Math.floorDiv(lx, 6) * -7046029254386353131L
                ^ Math.floorDiv(lz, 6) * -4417276706812531889L ^ day);
        // The offset is uniform over a disc because of the square root. Its radius is 2 + 0.012 ×
        // dist: 14 blocks at 1000, 8 at 500.
        double a = r.nextDouble() * Math.PI * 2;
        double off = (2 + dist * 0.012) * Math.sqrt(r.nextDouble());
        double x = from.x + Math.cos(a) * off;
        double z = from.z + Math.sin(a) * off;
        int ix = Mth.floor(x);
        int iz = Mth.floor(z);
        // The mark sits on the surface of the jittered column when it is loaded, and otherwise at
        // the launch height.
        int y = level.hasChunk(ix >> 4, iz >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, ix, iz) : Mth.floor(from.y);
        BlockPos at = new BlockPos(ix, y, iz);
        boolean rocket = m.getMissileType().isRocket();
        ReconMarks.mark(level, owner, at, (byte) 1,
                Component.translatable(rocket ? "message.advancedwar.cbr.mark_rocket"
                        : "message.advancedwar.cbr.mark_missile").getString());
        // fixes counts only launches that reached a mark, and sync pushes the new count to
        // clients.
        fixes++;
        sync();
        AdvancedWar.LOGGER.info("[cbr] {} at {} traces a {} to {} ({} blocks)", ownerName,
                worldPosition.toShortString(), m.getMissileType().id, at.toShortString(), (int) dist);
        // At most one warning to the owner every 60 ticks.
        if (now - warnedAt >= 60 && owner != null
                && level.getPlayerByUUID(owner) instanceof ServerPlayer p) {
            warnedAt = now;
            // A null target position gives the warning without impact coordinates.
            Vec3 down = m.getTargetPos();
            Component name = Component.translatable(m.getMissileType().translationKey());
            p.displayClientMessage((down == null
                            ? Component.translatable("message.advancedwar.cbr.warn",
                                    name, at.getX(), at.getZ())
                            : Component.translatable("message.advancedwar.cbr.warn_impact",
                                    name, at.getX(), at.getZ(), Mth.floor(down.x), Mth.floor(down.z)))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (ownerName != null) {
            tag.putString("OwnerName", ownerName);
        }
        // seen and warnedAt are not saved, so after a reload recent missiles can be fixed again.
        tag.putBoolean("Powered", powered);
        tag.putInt("Fixes", fixes);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        powered = tag.getBoolean("Powered");
        fixes = tag.getInt("Fixes");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Clients get the full saved state, which is what drives the dish and the powered display.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
