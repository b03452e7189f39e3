/*
 * Runs a powered dish block entity that periodically marks hostile comms members and jamming
 * emitters as recon marks for its owner. Each mark gets a random offset whose size depends on
 * whether a friendly partner dish is near. A static per-dimension set of finder positions, filled
 * in onLoad and emptied in setRemoved, lets each sweep find partners without scanning the world.
 * serverTick checks power once a second and, when the dish is powered and owned, calls sweep,
 * which calls fix for each candidate. Owner, power and fix count are saved and sent to clients
 * through sync.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.side.Relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Direction finder: a spinning dish that locates hostile emitters. A lone dish fixes roughly; a
 * powered friendly dish within 400 blocks sharpens the fix. Fixes are placed as recon marks near
 * their sources.
 */
public class DirectionFinderBlockEntity extends BlockEntity {

    /**
     * Maximum distance in blocks, measured from the dish point used in sweep, at which an emitter
     * can be fixed.
     */
    public static final int RANGE = 800;
    /**
     * Other dishes count as partners only within this many blocks of this finder's block.
     */
    public static final int PARTNER = 400;
    public static final int SWEEP = 200; // a fix every 10 s
    /**
     * Power requested from Power.draw on each check, also shown in the status line.
     */
    public static final float LOAD = 10f;

    /**
     * Shared by all finders on the server; only server-side block entities add or remove
     * themselves.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> FINDERS = new HashMap<>();

    @Nullable
    private UUID owner;
    @Nullable
    private String ownerName;
    /**
     * Last result of Power.draw. It gates sweeps on the server and dish spin on the client.
     */
    private boolean powered;
    /**
     * Number of marks placed by the latest sweep, shown by status.
     */
    private int found;
    /**
     * spin grows while powered; spinO keeps the value from before the current client tick's step.
     */
    public float spin;
    public float spinO;

    public DirectionFinderBlockEntity(BlockPos pos, BlockState state) {
        super(CommsRegistry.FINDER_BE.get(), pos, state);
    }

    public Direction facing() {
        return getBlockState().getValue(DirectionFinderBlock.FACING);
    }

    public boolean powered() {
        return powered;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(Player p) {
        owner = p.getUUID();
        ownerName = p.getGameProfile().getName();
        sync();
    }

    /**
     * Shown on the action bar: range, last fix count, owner name or the no-owner text, then the
     * power status for LOAD.
     */
    public void status(Player p) {
        Component who = ownerName == null ? Component.translatable("message.advancedwar.sam_no_owner")
                : Component.literal(ownerName);
        p.displayClientMessage(Component.translatable("message.advancedwar.finder.status", RANGE, found, who)
                .withStyle(ChatFormatting.AQUA).append(" · ").append(Power.status(powered, LOAD)), true);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            // Stores an immutable copy so the set entry cannot change after insertion.
            FINDERS.computeIfAbsent(sl.dimension(), k -> new HashSet<>()).add(worldPosition.immutable());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel sl) {
            Set<BlockPos> s = FINDERS.get(sl.dimension());
            if (s != null) s.remove(worldPosition);
        }
    }

    /**
     * Empties the registry for every dimension at once.
     */
    public static void clear() {
        FINDERS.clear();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DirectionFinderBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        long t = sl.getGameTime();
        // floorMod maps the position hash into 0..19 even when the hash is negative. Each finder
        // therefore checks power once every 20 ticks at its own phase, not all on the same tick.
        if (t % 20 == Math.floorMod(pos.hashCode(), 20)) {
            boolean p = Power.draw(sl, pos, LOAD, 1);
            // Only a change in power triggers sync, avoiding a client update every second.
            if (p != be.powered) {
                be.powered = p;
                be.sync();
            }
        }
        // Multiplying by 31 gives the sweep a phase distinct from the power check, and an
        // overflowing product still lands in 0..199 through floorMod. Sweeps need an owner because
        // every mark is placed for the owner.
        if (be.powered && be.owner != null && t % SWEEP == Math.floorMod(pos.hashCode() * 31, SWEEP)) {
            be.sweep(sl);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, DirectionFinderBlockEntity be) {
        be.spinO = be.spin;
        // Steps by 2.5 per tick only while powered, so an unpowered dish stands still.
        if (be.powered) be.spin += 2.5f;
    }

    private boolean hostile(ServerLevel level, @Nullable UUID other) {
        Relation r = Iff.relation(level, owner, other);
        // UNKNOWN counts as hostile, so emitters with an unknown relation are fixed too.
        return r == Relation.HOSTILE || r == Relation.UNKNOWN;
    }

    /** One sweep: place fixes on every hostile emitter in range. */
    private void sweep(ServerLevel level) {
        // Distances are measured from a point six blocks above the block's bottom centre, not from
        // the block itself.
        Vec3 me = Vec3.atBottomCenterOf(worldPosition).add(0, 6, 0);
        int partners = 0;
        for (BlockPos p : FINDERS.getOrDefault(level.dimension(), Set.of())) {
            // Compared squared: 400 × 400 = 160000, so a dish 399 blocks away counts and one 401
            // blocks away does not.
            if (p.equals(worldPosition) || p.distSqr(worldPosition) > (double) PARTNER * PARTNER) continue;
            // Dishes in unloaded chunks are skipped before their block entity is looked up.
            if (!level.isLoaded(p)) continue;
            if (!(level.getBlockEntity(p) instanceof DirectionFinderBlockEntity o) || !o.powered) continue;
            // Only friendly dishes count as partners.
            if (!Iff.friendly(level, owner, o.owner)) continue;
            partners++;
        }
        // A partner cuts the error from 8% to 2% of distance; more than one partner makes no
        // further difference.
        double err = partners > 0 ? 0.02 : 0.08;
        // Day index: a day time of 50000 gives day 2. It reseeds every fix's offset once per day.
        long day = level.getDayTime() / 24000;
        int n = 0;
        for (CommsNet.Member m : CommsNet.members(level)) {
            // Members of type 2, unowned members and non-hostile members are never fixed.
            if (m.type == 2 || m.owner == null || !hostile(level, m.owner)) continue;
            String label = switch (m.type) {
                case 0 -> "message.advancedwar.finder.hq";
                case 1 -> "message.advancedwar.finder.relay";
                case 3 -> "message.advancedwar.finder.radar";
                case 5 -> "message.advancedwar.finder.ship";
                case 6 -> "message.advancedwar.finder.battery";
                case 7 -> "message.advancedwar.finder.drone";
                default -> "message.advancedwar.finder.radio";
            };
            // The member's key hash seeds the offset, so the same member lands at the same spot
            // for the whole day.
            if (fix(level, me, m.pos, m.key.hashCode(), day, err, label)) n++;
        }
        for (Jamming.Emitter e : Jamming.emitters(level)) {
            if (!hostile(level, e.owner())) continue;
            if (fix(level, me, e.pos(), e.key().hashCode(), day, err,
                    e.airborne() ? "message.advancedwar.finder.air_jammer" : "message.advancedwar.finder.jammer")) n++;
        }
        // Clients are updated only when the count changes.
        if (n != found) {
            found = n;
            sync();
        }
        if (n > 0) AdvancedWar.LOGGER.info("[finder] {} at {} fixes {} emitter(s) ({} partner(s))",
                owner, worldPosition.toShortString(), n, partners);
    }

    /** Places one fix if the emitter is in range; returns whether a mark was placed. */
    private boolean fix(ServerLevel level, Vec3 me, Vec3 at, int key, long day, double err, String label) {
        double d = me.distanceTo(at);
        // Emitters closer than 4 blocks or beyond RANGE are rejected and not counted.
        if (d > RANGE || d < 4) return false;
        // Error vector: stable direction per target per day, magnitude = err × distance,
        // so a close target is well pinned and a far one is a blob.
        RandomSource r = RandomSource.create((long) key * -7046029254386353131L ^ day ^ (err < 0.05 ? 1 : 2));
        // The seed above mixes target key, day, and whether a partner was present, so a partnered
        // and a lone fix of one target use different draws. a is a uniform angle.
        double a = r.nextDouble() * Math.PI * 2;
        // The square root of a uniform draw spreads points evenly over the disc of radius d × err
        // instead of bunching them at the centre. For example, d = 300 and err 0.08 give at most
        // 24 blocks of offset; with a partner, at most 6.
        double off = d * err * Math.sqrt(r.nextDouble());
        double x = at.x + Math.cos(a) * off;
        double z = at.z + Math.sin(a) * off;
        // In a loaded chunk the mark sits on the motion-blocking surface of the offset column;
        // otherwise it keeps the emitter's own height. Shifting by 4 turns block coordinates into
        // chunk coordinates.
        int y = level.hasChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z))
                : (int) at.y;
        // The label is resolved to a plain string here on the server before being stored with the
        // mark.
        ReconMarks.mark(level, owner, BlockPos.containing(x, y, z), (byte) 6,
                Component.translatable(label).getString());
        return true;
    }

    /**
     * setChanged flags the entity for saving, and sendBlockUpdated sends getUpdatePacket to
     * clients tracking this block.
     */
    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        if (owner != null) tag.putUUID("Owner", owner);
        if (ownerName != null) tag.putString("OwnerName", ownerName);
        tag.putBoolean("Powered", powered);
        tag.putInt("Found", found);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        powered = tag.getBoolean("Powered");
        // Absent keys read as false and 0, so an empty tag loads as unpowered with no fixes.
        found = tag.getInt("Found");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        // Clients receive the same fields as the save: owner, owner name, powered and found.
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
