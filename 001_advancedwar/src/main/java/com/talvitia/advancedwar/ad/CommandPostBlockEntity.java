package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.block.SamSiteBlockEntity;
import com.talvitia.advancedwar.comms.CommsNet;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.world.AirDefense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Air-defense command post: a powered radar with a 400-block line-of-sight sweep. It builds the
 *  track picture used by its member sites and shares it with peer posts over the comms network. */
public class CommandPostBlockEntity extends BlockEntity {

    /** Range reported to the comms network. */
    public static final int NET_RANGE = 192;
    /**
     * Sweep radius in blocks. It is also the smallest range the scope reports.
     */
    public static final int RADAR = 400;
    /** A target unseen for this many ticks drops off the picture. */
    private static final int TRACK_TTL = 16;

    /** Track classes, sent to the scope as one byte. */
    public static final byte BALLISTIC = 0, CRUISE = 1, HYPERSONIC = 2, STRATEGIC = 3,
            DRONE = 4, ROCKET = 5, AIRCRAFT = 6, INTERCEPTOR = 7;

    /** A track on the post's picture: position, velocity, class and IFF result. */
    public record Track(int id, Vec3 pos, Vec3 vel, byte kind, boolean hostile, long seen) {}

    /**
     * Keyed by entity id. It is cleared whenever the post is unpowered.
     */
    private final Map<Integer, Track> tracks = new HashMap<>();
    /** Tracks shared by powered peer posts, refreshed each sweep. */
    private final Map<Integer, Track> shared = new HashMap<>();
    /** interceptor id → target id: who our shots already chase. */
    private final Map<Integer, Integer> shots = new HashMap<>();
    /** Targets flagged as decoys. */
    private final Set<Integer> decoys = new HashSet<>();
    /**
     * Site position → game time of its last report. Entries older than 100 ticks are dropped each
     * sweep.
     */
    private final Map<BlockPos, Long> members = new HashMap<>();
    /** Owner of the post, used for IFF decisions. */
    @Nullable
    private UUID owner;
    /** Owner display name, saved and synced to the client. */
    @Nullable
    private String ownerName;
    /** Ticks until the siren may sound again. */
    private int sirenCooldown;
    /** Antenna rotation — client-only visual, NOT persisted. */
    public float antenna;
    /**
     * Angle on the previous tick, kept so rendering can interpolate between ticks.
     */
    public float antennaO;
    /** Whether the last power draw succeeded; synced to the client. */
    private boolean powered;

    public CommandPostBlockEntity(BlockPos pos, BlockState state) {
        super(AdRegistry.COMMAND_POST_BE.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public boolean powered() {
        return powered;
    }

    @Nullable
    public String ownerName() {
        return ownerName;
    }

    public void setOwner(Player p) {
        owner = p.getUUID();
        ownerName = p.getGameProfile().getName();
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server side joins and leaves AdNetwork.
        if (level != null && !level.isClientSide) {
            AdNetwork.add(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            AdNetwork.remove(level, worldPosition);
        }
    }

    // ———————————————————————————————————————————————— membership

    /** Records a site as a member of this post, stamped with the given game time. */
    public void reportSite(BlockPos site, long time) {
        // Stores an immutable copy because the caller may pass a mutable position that changes
        // later.
        members.put(site.immutable(), time);
    }

    public Set<BlockPos> members() {
        return members.keySet();
    }

    // ———————————————————————————————————————————— tracking

    /** Records or refreshes the track of a detected entity. */
    public void reportTrack(ServerLevel level, Entity e) {
        byte kind = kindOf(e);
        // The side comes from AirTarget or MissileEntity. For vanilla flyers it stays null.
        UUID side = e instanceof AirTarget t ? t.getSide()
                : e instanceof MissileEntity m ? m.getSide() : null;
        // interceptors are never marked hostile
        boolean hostile = kind != INTERCEPTOR && Iff.engage(level, owner, side, true);
        tracks.put(e.getId(), new Track(e.getId(), e.getBoundingBox().getCenter(),
                e.getDeltaMovement(), kind, hostile, level.getGameTime()));
        // putIfAbsent keeps the earliest time. The entry is removed when the track ages out, so a
        // target that is lost and found again starts counting from zero.
        firstSeen.putIfAbsent(e.getId(), level.getGameTime());
    }

    /** Game time at which each current track was first seen. */
    private final Map<Integer, Long> firstSeen = new HashMap<>();

    /** Number of 4-tick sweeps the target has been tracked for; 0 if untracked. */
    public int sweeps(int targetId, long now) {
        Long t0 = firstSeen.get(targetId);
        // Example: first seen at tick 100, asked at tick 108, gives (8 / 4) + 1 = 3. Asked at tick
        // 100 itself, it gives 1.
        return t0 == null ? 0 : (int) ((now - t0) / 4) + 1;
    }

    /** Own tracks merged with shared ones; the own track wins on an id clash. */
    public Collection<Track> tracks() {
        // Returns the live map view when nothing is shared and a fresh list otherwise.
        if (shared.isEmpty()) {
            return tracks.values();
        }
        List<Track> all = new ArrayList<>(tracks.values());
        for (Track t : shared.values()) {
            if (!tracks.containsKey(t.id())) {
                all.add(t);
            }
        }
        return all;
    }

    /** Tracks from this post's own radar only. */
    public Collection<Track> ownTracks() {
        return tracks.values();
    }

    /** How many of our interceptors are already chasing this target. */
    public int engaged(int targetId) {
        int n = 0;
        for (int t : shots.values()) {
            if (t == targetId) {
                n++;
            }
        }
        return n;
    }

    /** A site reports the interceptor it just launched. */
    public void shot(int interceptorId, int targetId) {
        // Holds one entry per interceptor. Reporting the same interceptor again replaces its
        // target.
        shots.put(interceptorId, targetId);
    }

    public boolean isDecoy(int id) {
        return decoys.contains(id);
    }

    /** Flags a contact as a decoy. */
    public void markDecoy(int id) {
        decoys.add(id);
    }

    /** Sets every member site to a mode: 2 = off, 1 = hostile air, anything else = hostile. */
    public void setNetworkMode(ServerLevel level, int mode) {
        // Members that are neither SAM nor gun sites are skipped, but the log still counts them in
        // members.size().
        for (BlockPos p : members.keySet()) {
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof SamSiteBlockEntity sam) {
                sam.setMode(mode == 2 ? SamSiteBlockEntity.Mode.OFF
                        : mode == 1 ? SamSiteBlockEntity.Mode.HOSTILE_AIR
                                : SamSiteBlockEntity.Mode.HOSTILE);
            } else if (be instanceof GunAdBlockEntity gun) {
                gun.setMode(mode == 2 ? GunAdBlockEntity.Mode.OFF
                        : mode == 1 ? GunAdBlockEntity.Mode.HOSTILE_AIR
                                : GunAdBlockEntity.Mode.HOSTILE);
            }
        }
        AdvancedWar.LOGGER.info("[cp] {} sets {} sites to mode {}",
                worldPosition.toShortString(), members.size(), mode);
    }

    /**
     * Interceptors are checked before the AirTarget switch. The switch has no default, so a new
     * target class fails to compile until it is mapped here.
     */
    public static byte kindOf(Entity e) {
        if (e instanceof MissileEntity m && m.isInterceptor()) {
            return INTERCEPTOR;
        }
        if (e instanceof AirTarget t) {
            return switch (t.getTargetClass()) {
                case BALLISTIC -> BALLISTIC;
                case CRUISE -> CRUISE;
                case HYPERSONIC -> HYPERSONIC;
                case STRATEGIC -> STRATEGIC;
                case DRONE -> DRONE;
                case ROCKET -> ROCKET;
            };
        }
        return AIRCRAFT; // vanilla flyers count as aircraft
    }

    // —————————————————————————————————————————————————————————————— ticks

    public static void serverTick(Level level, BlockPos pos, BlockState state, CommandPostBlockEntity be) {
        // The cooldown runs down every tick, even while the post is unpowered.
        if (be.sirenCooldown > 0) be.sirenCooldown--;
        // draw power once a second (staggered by position); unpowered posts go dark
        if (level.getGameTime() % 20 == Math.floorMod(pos.hashCode(), 20)) {
            // floorMod keeps the slot in 0..19 for negative hashes. For example, a hash of -7
            // draws power on ticks where time % 20 is 13.
            boolean drawn = Power.draw(level, pos, 30.0f, 0);
            if (drawn && level instanceof ServerLevel serverLevel) {
                // The post reports to the comms network only on a successful draw, from the same
                // point 8 blocks above centre that the radar uses.
                CommsNet.report(serverLevel, pos.immutable(), Vec3.atCenterOf(pos).add(0, 8, 0), be.owner, NET_RANGE);
            }
            // The update is sent only when the state flips, not on every draw.
            if (drawn != be.powered) {
                be.powered = drawn;
                be.setChanged();
                level.sendBlockUpdated(pos, state, state, 3); // re-render the lamps (client)
            }
        }
        if (!be.powered) {
            be.tracks.clear(); // no power, no picture
            be.shared.clear();
            be.firstSeen.clear();
            return;
        }
        // A sweep runs every 4 ticks. sweeps() and TRACK_TTL both assume this period.
        if (level.getGameTime() % 4 != 0) return;

        ServerLevel sl = (ServerLevel) level;
        long now = sl.getGameTime();
        Vec3 radar = Vec3.atCenterOf(pos).add(0, 8, 0);
        boolean threat = false;

        // 360° sweep with terrain line-of-sight
        for (Entity e : sl.getEntities((Entity) null, new AABB(pos).inflate(RADAR),
                en -> en.isAlive() && visible(en))) {
            // The search box is a cube of half-width RADAR. This distance check trims it to a
            // sphere around the raised radar point.
            Vec3 c = e.getBoundingBox().getCenter();
            if (c.distanceTo(radar) > RADAR || !AirDefense.lineOfSight(sl, radar, c)) continue;
            be.reportTrack(sl, e);
        }

        // age out stale tracks (TTL 16 > the 4-tick sweep: one missed sweep is never a lost track)
        Iterator<Track> it = be.tracks.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            // A track also drops at once when its entity no longer exists in the level.
            if (now - t.seen() > TRACK_TTL || sl.getEntity(t.id()) == null) {
                it.remove();
                be.firstSeen.remove(t.id());
                continue;
            }
            // Only hostile missiles, rockets and drones sound the siren. Aircraft and interceptors
            // never do.
            if (t.hostile() && t.kind() != AIRCRAFT && t.kind() != INTERCEPTOR) {
                threat = true;
            }
        }

        // merge the tracks of powered peer posts on the comms network
        be.shared.clear();
        // A peer contributes only its own radar tracks, never its shared ones, so a track passes
        // at most one hop. Our own tracks win on an id clash.
        for (BlockPos q : CommsNet.peerPosts(sl, pos)) {
            // The isLoaded check skips a peer whose chunk is not loaded instead of fetching its
            // block entity.
            if (sl.isLoaded(q) && sl.getBlockEntity(q) instanceof CommandPostBlockEntity op && op.powered) {
                for (var t : op.tracks.values()) {
                    if (!be.tracks.containsKey(t.id())) {
                        be.shared.put(t.id(), t);
                    }
                }
            }
        }

        // Shots whose interceptor has gone stop counting toward engaged().
        be.shots.entrySet().removeIf(e -> sl.getEntity(e.getKey()) == null);
        be.decoys.removeIf(id -> sl.getEntity(id) == null);
        be.members.values().removeIf(t -> now - t > 100); // drop sites that stopped reporting
        if (threat && be.sirenCooldown <= 0) {
            // 240 ticks is 12 s between sirens.
            be.sirenCooldown = 240; // siren refractory period per post
            // At volume 24 the sound is heard from about 24 × 16 = 384 blocks away.
            sl.playSound(null, pos, ModRegistry.SND_SIREN.get(), SoundSource.BLOCKS, 24.0f, 0.95f);
        }
    }

    /** Entities the radar can track: interceptors, valid air targets and vanilla flying mobs. */
    private static boolean visible(Entity e) {
        if (e instanceof MissileEntity m && m.isInterceptor()) {
            return true;
        }
        if (e instanceof AirTarget t) {
            return t.isValidAirTarget();
        }
        return e instanceof Phantom
                || e instanceof Ghast
                || e instanceof WitherBoss
                || e instanceof EnderDragon;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, CommandPostBlockEntity be) {
        be.antennaO = be.antenna;
        if (be.powered) {
            be.antenna += 6.0f; // one revolution every 3 s
        }
    }

    /** Builds the scope data: blips relative to the post plus the status of member sites. */
    public AdNet.ScopeData snapshot(ServerLevel level) {
        List<AdNet.Blip> blips = new ArrayList<>();
        // Blip x and z are relative to the post's bottom centre. Height stays absolute.
        Vec3 c = Vec3.atBottomCenterOf(worldPosition);
        int threats = 0;
        for (Track t : tracks()) {
            // Flag bits: 1 hostile, 2 decoy, 4 already engaged.
            byte flags = 0;
            if (t.hostile()) flags |= 1;
            if (decoys.contains(t.id())) flags |= 2;
            if (engaged(t.id()) > 0) flags |= 4;
            // Unlike the siren check, this threat count also leaves out decoys.
            if (t.hostile() && t.kind() != INTERCEPTOR && t.kind() != AIRCRAFT
                    && !decoys.contains(t.id())) {
                threats++;
            }
            blips.add(new AdNet.Blip((float) (t.pos().x - c.x), (float) (t.pos().z - c.z),
                    (float) t.pos().y, (float) t.vel().x, (float) t.vel().z,
                    (float) t.vel().length(), t.kind(), flags));
        }
        List<AdNet.SiteInfo> sites = new ArrayList<>();
        // Starts at RADAR and grows to the largest detect range among member SAM sites.
        int range = RADAR;
        for (BlockPos p : members.keySet()) {
            var be = level.getBlockEntity(p);
            if (be instanceof SamSiteBlockEntity sam) {
                var prof = sam.block().profile();
                range = Math.max(range, prof.detect());
                sites.add(new AdNet.SiteInfo((float) (p.getX() + 0.5 - c.x),
                        (float) (p.getZ() + 0.5 - c.z), sam.block().interceptor.id, sam.getAmmo(),
                        sam.block().capacity(),
                        (byte) switch (sam.getMode()) {
                            // Codes 0–2 match the mode numbers used by setNetworkMode. Gun sites
                            // have no EXERCISE mode, so 3 appears only for SAM sites.
                            case HOSTILE -> 0;
                            case HOSTILE_AIR -> 1;
                            case OFF -> 2;
                            case EXERCISE -> 3;
                            case ENEMY -> 4;
                        },
                        (short) prof.radius()));
            } else if (be instanceof GunAdBlockEntity gun) {
                var k = gun.kind();
                sites.add(new AdNet.SiteInfo((float) (p.getX() + 0.5 - c.x),
                        (float) (p.getZ() + 0.5 - c.z), k.id, gun.ammo(), k.ammoCap,
                        (byte) switch (gun.mode()) {
                            case HOSTILE -> 0;
                            case HOSTILE_AIR -> 1;
                            case OFF -> 2;
                            case ENEMY -> 4;
                        },
                        (short) k.gunRange));
            }
        }
        return new AdNet.ScopeData(worldPosition, range, blips, sites, threats);
    }

    // ——————————————————————————————————————————————————— persistence

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Null fields are left out of the tag. loadAdditional turns an absent key back into null.
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (ownerName != null) {
            tag.putString("OwnerName", ownerName);
        }
        tag.putBoolean("Powered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        powered = tag.getBoolean("Powered");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // The sync tag carries the saved fields, which is how the client learns the powered state
        // for its lamps and antenna.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
