package com.talvitia.advancedwar.defense.drone;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.world.AirDefense;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Interceptor-station battery. Holds {@value #CAPACITY} interceptor drones and
 * launches them at {@code AirTarget}s.
 *
 * <p>Every 4 ticks it sweeps for air targets within {@value #DETECT} blocks that it
 * has radar line-of-sight to. A contact must be observed for {@value #TRACK_SCANS}
 * consecutive sweeps and be {@value #MIN_RANGE}&ndash;{@value #RADIUS} blocks away
 * before it is engaged. Contacts faster than {@value #MAX_TARGET_SPEED} blocks/tick
 * are ignored, and only closing contacts (or ones already near the site) are
 * considered. Among those, the lowest distance/speed score is picked.
 */
public class InterceptorStationBlockEntity extends BlockEntity {

    /** Kill box: max engagement distance. */
    public static final int   RADIUS        = 120;
    /** Detection: a watch volume larger than the kill box so the site builds track before an engage. */
    public static final int   DETECT        = 160;
    /** Minimum engagement distance (center-to-center). */
    public static final int   MIN_RANGE     = 5;
    /** Ammo capacity. */
    public static final int   CAPACITY      = 8;
    /** Ticks between shots. */
    public static final int   RELOAD        = 24;
    /** Sweeps a drone must be observed before we may engage (2 × 4 t ≈ 0.4 s). */
    public static final int   TRACK_SCANS   = 2;
    /** Max target speed for an interceptor (blocks/tick). Faster contacts are not engaged. */
    public static final float MAX_TARGET_SPEED = 3.9f;

    private int     ammo;
    /** Master toggle: off idles the dish and stops new engagements. */
    private boolean on = true;
    /** Last-seen power state. Drawn once per second. */
    private boolean powered;
    private @Nullable UUID   owner;
    private @Nullable String ownerName;
    private int cooldown;
    /** Drone entity id → target id, for in-flight drones. */
    private final Map<Integer, Integer> engaged = new HashMap<>();
    /** Contact id → consecutive sweeps observed. Server-only. */
    private Map<Integer, Integer> tracks = new HashMap<>();

    // client-only spin animation
    public float dish;
    public float dishO;
    /** Current track id (synced), or -1 — drives the tracking dish on clients. */
    private int trackId = -1;

    public InterceptorStationBlockEntity(BlockPos pos, BlockState state) {
        super(DRegistry.INTERCEPTOR_STATION_BE.get(), pos, state);
    }

    public int   ammo()      { return ammo; }
    public int   trackId()   { return trackId; }
    public @Nullable UUID owner() { return owner; }

    public void setOwner(Player p) {
        this.owner = p.getUUID();
        this.ownerName = p.getGameProfile().getName();
        sync();
    }

    /** Resupply by one drone, capped at {@link #CAPACITY}. Returns {@code false} when already full. */
    public boolean addAmmo() {
        if (ammo >= CAPACITY) return false;
        ammo++;
        sync();
        return true;
    }

    /** Flips the master toggle and reports the new status to the player. */
    public void toggle(Player p) {
        on = !on;
        // Turning the station either way drops all tracks, so contacts must be observed again
        // before an engage.
        tracks.clear();
        sync();
        status(p);
    }

    public void status(Player p) {
        Component who = ownerName == null ? Component.translatable("message.advancedwar.sam_no_owner")
                : Component.literal(ownerName);
        p.displayClientMessage(Component.translatable("message.advancedwar.station_status",
                        ammo, CAPACITY,
                        Component.translatable(on ? "message.advancedwar.station_on" : "message.advancedwar.station_off"),
                        RADIUS, who)
                .withStyle(ChatFormatting.AQUA)
                .append(" · ").append(Power.status(powered, 20.0F)), true);
    }

    // ---- server ----
    public static void serverTick(Level level, BlockPos pos, BlockState state, InterceptorStationBlockEntity be) {
        if (be.cooldown > 0) be.cooldown--;

        // Drawn once per second (never per tick) — an un-powered station neither scans nor fires.
        if (level.getGameTime() % 20L == Math.floorMod(pos.hashCode(), 20)) {
            // Runs on one tick in 20 per station, offset by a position hash so stations spread
            // their power draws; floorMod keeps the offset in 0–19 even for a negative hash.
            boolean p = be.on && Power.draw(level, pos, 20.0F, 1);
            // Syncs only on a change, so clients see the power state without a packet every
            // second.
            if (p != be.powered) { be.powered = p; be.sync(); }
        }
        // Placed after the cooldown tick and the power check, so reload counts every tick while
        // scanning happens only every fourth.
        if (level.getGameTime() % 4 != 0) return; // sweep 5×/s

        ServerLevel sl = (ServerLevel) level;
        // The dish goes idle, but the track counts are kept until the next powered sweep.
        if (!be.on || !be.powered) { be.setTrack(-1); return; }
        Vec3 site = Vec3.atCenterOf(pos);
        Vec3 radar = site.add(0, 1.5, 0); // radar dish above the block
        // An entry stays until its drone entity is gone from the level; until then it counts
        // toward the salvo on its target.
        be.engaged.entrySet().removeIf(e -> sl.getEntity(e.getKey()) == null); // spent drones free the slot

        // One sweep both builds the persistence track and picks the engage target, so a
        // long-range contact counts as observed while it flies through the watch ring.
        // The counter resets if it drops out of range.
        Map<Integer, Integer> seen = new HashMap<>();
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        // The box is a cube around the block corner; the distance check below trims it to a sphere
        // around the block center.
        AABB box = new AABB(pos).inflate(DETECT);
        for (Entity e : sl.getEntities((Entity) null, box,
                en -> en.isAlive() && en instanceof AirTarget)) {
            AirTarget t = (AirTarget) e;
            if (!t.isValidAirTarget()) continue;
            // IFF: skip contacts the owner must not engage.
            if (!Iff.engage(sl, be.owner, t.getSide(), true)) continue;

            Vec3 c = e.getBoundingBox().getCenter();
            double d = c.distanceTo(site);
            if (d > DETECT) continue;               // watch volume is larger than the kill box
            if (!AirDefense.lineOfSight(sl, radar, c)) continue; // radar line-of-sight: no blind shot over a hill

            // A contact seen on two sweeps in a row goes 1 then 2, and reaches TRACK_SCANS on the
            // second sweep.
            int scans = be.tracks.getOrDefault(e.getId(), 0) + 1;
            seen.put(e.getId(), scans);             // keeps building while it's in the watch ring
            // Counts are recorded before this range check, so a contact can reach TRACK_SCANS out
            // in the 120–160 ring and be engaged on the first sweep it enters the kill box.
            if (d > RADIUS || d < MIN_RANGE) continue;     // fire only inside the kill box
            if (scans < TRACK_SCANS) continue;      // observed long enough to count as tracked

            double speed = e.getDeltaMovement().length();
            if (speed > MAX_TARGET_SPEED) continue;   // too fast for an interceptor
            // Closing = moving toward the site, or already within half the kill box.
            boolean closing = e.getDeltaMovement().dot(site.subtract(e.position())) > 0 || d < RADIUS * 0.5;
            if (!closing) continue;
            // salvo discipline: two drones on an evasive target, a single shot otherwise. A contact
            // that already has its full salvo in flight (drones still flying at it) leaves the pick
            // to the others.
            int salvo = t.getEvasion() >= 0.3f ? 2 : 1;
            if (be.engaged.values().stream().filter(v -> v == e.getId()).count() >= salvo) continue;
            // The 0.5 floor avoids dividing by zero for a hovering contact. For example, 100
            // blocks at speed 2 scores 50, and 40 blocks at speed 0.1 scores 40 / 0.5 = 80, so the
            // faster, farther contact is chosen.
            double score = d / Math.max(0.5, speed);   // nearest and fastest first
            if (score < bestScore) { bestScore = score; best = e; }
        }
        // Contacts not seen in this sweep are dropped, so their count restarts at 1.
        be.tracks = seen;
        be.setTrack(best == null ? -1 : best.getId());
        // The track is published even when ammo or cooldown prevents a shot.
        if (best == null || be.ammo <= 0 || be.cooldown > 0) return;

        be.fire(sl, best);
    }

    private void fire(ServerLevel level, Entity target) {
        // The drone spawns 1.3 blocks above the block's bottom center, next to the dish.
        Vec3 p = Vec3.atBottomCenterOf(worldPosition).add(0, 1.3, 0);
        InterceptorDroneEntity d = InterceptorDroneEntity.launch(level, p, target, owner);
        level.addFreshEntity(d);
        // Keyed by the new drone's id so the sweep can free the slot once the drone is gone.
        engaged.put(d.getId(), target.getId());
        ammo--;
        cooldown = RELOAD;
        level.playSound(null, worldPosition, ModRegistry.SND_SAM_LAUNCH.get(), SoundSource.BLOCKS, 3F, 1.6F);
        level.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), p.x, p.y, p.z, 8, 0.3, 0.2, 0.3, 0.05);
        AdvancedWar.LOGGER.info("[interceptor] station {} launches at {} ({})",
                worldPosition.toShortString(), target.getType().toShortString(), target.position());
        sync();
    }

    private void setTrack(int id) {
        if (id != trackId) {
            trackId = id;
            sync();
        }
    }

    // ---- client ----
    public static void clientTick(Level level, BlockPos pos, BlockState state, InterceptorStationBlockEntity be) {
        be.dishO = be.dish;
        // Spins 24 per tick while locked, 6 while idle and powered, and stays still otherwise.
        be.dish += be.trackId >= 0 ? 24f : (be.on && be.powered) ? 6f : 0f; // lock vs idle sweep
    }

    private void sync() {
        setChanged();
        // Flag 3 also sends the change to clients. The update tag below carries the same fields as
        // a save.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Neither engaged nor tracks is saved, so both start empty after a load.
        tag.putInt("Ammo", ammo);
        tag.putBoolean("On", on);
        tag.putBoolean("Powered", powered);
        tag.putInt("Track", trackId);
        if (owner != null) tag.putUUID("Owner", owner);
        if (ownerName != null) tag.putString("OwnerName", ownerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        ammo = tag.getInt("Ammo");
        on = !tag.contains("On") || tag.getBoolean("On"); // missing key defaults to on
        powered = tag.getBoolean("Powered");
        // A missing key gives -1 rather than 0, since 0 can be a real entity id.
        trackId = tag.contains("Track") ? tag.getInt("Track") : -1;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
