/*
 * Runs one surface-to-air missile battery: the server tick draws site power, then every fourth
 * tick scans for air targets, ranks them by threat, picks a track, sounds the siren and launches
 * interceptors (or an anti-satellite missile). Scan counts, engagement counts and decoy marks are
 * kept here and merged with a cached command post, which shares tracks, sweep counts and shots
 * across sites. Every state change goes through sync(), which sends the saveAdditional fields to
 * clients through getUpdateTag and getUpdatePacket. The client tick then slews the turret toward
 * the synced track id, and loadAdditional starts a muzzle flash when the synced ammo drops.
 */
package com.talvitia.advancedwar.block;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.AdNetwork;
import com.talvitia.advancedwar.ad.CommandPostBlockEntity;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.space.Orbits;
import com.talvitia.advancedwar.world.AirDefense;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SamSiteBlockEntity extends BlockEntity {
    /**
     * Each key is written to NBT, matched back in loadAdditional, and used to build the
     * translation key "message.advancedwar.sam_mode_" + key in status().
     */
    public enum Mode {
        HOSTILE("hostile"),
        HOSTILE_AIR("hostile_air"),
        EXERCISE("exercise"),
        OFF("off"),
        ENEMY("enemy");

        public final String key;

        Mode(String k) {
            key = k;
        }

        /**
         * The cycle order differs from declaration order: HOSTILE, ENEMY, HOSTILE_AIR, EXERCISE,
         * OFF, then back to HOSTILE.
         */
        Mode next() {
            return switch (this) {
                case HOSTILE -> ENEMY;
                case ENEMY -> HOSTILE_AIR;
                case HOSTILE_AIR -> EXERCISE;
                case EXERCISE -> OFF;
                case OFF -> HOSTILE;
            };
        }
    }

    private Mode mode = Mode.HOSTILE;
    private int ammo;
    private boolean powered;
    @Nullable
    private UUID owner;
    @Nullable
    private String ownerName;

    /**
     * Ticks until the next launch; set to the block's reload ticks after each shot and counted
     * down every server tick.
     */
    private int cooldown;
    /**
     * Ticks until the siren may sound again; set to 240 when it plays.
     */
    private int sirenCooldown;
    /**
     * Entity id the turret aims at, or -1 for none; it is saved and synced so the client tick can
     * look the entity up.
     */
    private int trackId = -1;
    /**
     * Interceptor entity id mapped to target entity id; counts salvos only when there is no
     * command post, and entries go once the interceptor entity no longer exists.
     */
    private final Map<Integer, Integer> engaged = new HashMap<>();
    /**
     * Entity id mapped to scan count from the last sweep; each sweep replaces the whole map, so a
     * target missed for one sweep starts counting again from zero.
     */
    private Map<Integer, Integer> tracks = new HashMap<>();
    /**
     * Decoys that have earned this battery's suspicion via radar discrimination — kept here so the
     * turret only "solves" the problem once per target instead of rolling every tick.
     */
    private final Set<Integer> decoys = new HashSet<>();
    @Nullable
    private BlockPos post;
    /**
     * Starts far in the past so the first post() call always does a lookup.
     */
    private long postChecked = -1000L;

    /** Turret render state, interpolated client-side. Degrees. */
    public float yaw;
    public float yawO;
    public float pitch = 30f;
    public float pitchO = 30f;
    /**
     * Client-only countdown set to 10 when a synced ammo drop is seen.
     */
    public int fireFlash;

    public SamSiteBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.SAM_SITE_BE.get(), pos, state);
    }

    /**
     * Assumes the block at this position is a SamSiteBlock; the cast fails otherwise.
     */
    public SamSiteBlock block() {
        return (SamSiteBlock) getBlockState().getBlock();
    }

    public int getAmmo() {
        return ammo;
    }

    public int getTrackId() {
        return trackId;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean powered() {
        return powered;
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        sync();
    }

    public void addAmmo(int n) {
        ammo += n;
        sync();
    }

    /**
     * Clearing tracks forces every target to build up its scan count again under the new mode's
     * rules.
     */
    public void setMode(Mode m) {
        if (mode == m) return;
        mode = m;
        tracks.clear();
        sync();
    }

    /**
     * The command post coordinating this battery — cached, looked up again every 100 ticks or when the
     * cached one vanished.
     */
    private @Nullable CommandPostBlockEntity post(ServerLevel sl) {
        long t = sl.getGameTime();
        // Example: checked at tick 1000, the next lookup comes at tick 1101 unless the cached
        // post's block entity is gone first.
        if (t - postChecked > 100 || (post != null && !(sl.getBlockEntity(post) instanceof CommandPostBlockEntity))) {
            postChecked = t;
            CommandPostBlockEntity p = AdNetwork.postFor(sl, worldPosition, owner);
            post = p == null ? null : p.getBlockPos();
        }
        // Checks the block entity again, because the cached position can outlive the post between
        // lookups.
        return post != null && sl.getBlockEntity(post) instanceof CommandPostBlockEntity cp ? cp : null;
    }

    public void cycleMode() {
        mode = mode.next();
        tracks.clear();
        sync();
    }

    /**
     * Sends an action-bar line with ammo, capacity, mode name, radius and owner, followed by the
     * power status for this interceptor's load.
     */
    public void status(Player player) {
        SamSiteBlock blk = block();
        Component ow = ownerName == null ? Component.translatable("message.advancedwar.sam_no_owner") : Component.literal(ownerName);
        player.displayClientMessage(Component.translatable("message.advancedwar.sam_status",
                        ammo, blk.capacity(),
                        Component.translatable("message.advancedwar.sam_mode_" + mode.key),
                        blk.radius(), ow)
                        .withStyle(ChatFormatting.AQUA)
                        .append(" · ").append(Power.status(powered, Power.samLoad(blk.interceptor.id))),
                true);
    }

    /**
     * Order matters: timers first, then power, then the 4-tick radar sweep, ranking, siren, and at
     * most one launch per sweep.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SamSiteBlockEntity be) {
        if (be.cooldown > 0) {
            be.cooldown--;
        }
        if (be.sirenCooldown > 0) {
            be.sirenCooldown--;
        }
        // Site power: re-draw roughly once a second and cache the result for the renderer and the tick.
        if (level.getGameTime() % 20L == Math.floorMod(pos.hashCode(), 20)) {
            // OFF draws no power, so a switched-off site reads as unpowered but still falls
            // through to the OFF branch below.
            boolean now = be.mode != Mode.OFF
                    && Power.draw(level, pos, Power.samLoad(be.block().interceptor.id), 0);
            if (now != be.powered) {
                be.powered = now;
                be.sync();
            }
        }
        if (!be.powered && be.mode != Mode.OFF) {
            // No power: the whole battery is dark — no radar, no engagement, no siren.
            // OFF stays "switched off", not unpowered.
            be.setTrack(-1);
            return;
        }
        // The rest runs only on game ticks divisible by 4, so a scan count of N means roughly N·4
        // ticks of tracking.
        if (level.getGameTime() % 4L != 0L) return;
        ServerLevel sl = (ServerLevel) level;
        CommandPostBlockEntity cp = be.post(sl);
        // Report this site to its command post.
        if (cp != null) cp.reportSite(pos, sl.getGameTime());
        if (be.mode == Mode.OFF) {
            be.setTrack(-1);
            return;
        }
        AirDefense.Profile prof = be.block().profile();
        Vec3 site = Vec3.atCenterOf(pos);
        Vec3 radar = site.add(0, 3, 0);

        // Drops engagements whose interceptor entity is gone, so the local salvo count below only
        // counts missiles still flying.
        be.engaged.entrySet().removeIf(e -> sl.getEntity(e.getKey()) == null);

        Map<Integer, Integer> seen = new HashMap<>();
        Map<Entity, Double> ranked = new HashMap<>();
        Entity closest = null;
        double closestD = Double.MAX_VALUE;
        boolean airborne = false;

        // The box is only a coarse filter; the exact spherical range and line-of-sight check
        // follow.
        for (Entity e : sl.getEntities((Entity) null, new AABB(pos).inflate(prof.detect(), prof.detect(), prof.detect()),
                en -> en.isAlive() && be.isCandidate(en))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double d = c.distanceTo(site);
            if (d > prof.detect() || !AirDefense.lineOfSight(sl, radar, c)) continue;
            // Scan count grows by one per sweep; a target with a parent track inherits the parent's count.
            int scans = be.tracks.getOrDefault(e.getId(), 0);
            if (e instanceof AirTarget at && at.getParentTrackId() >= 0) {
                // Example: own count 2, parent count 5, giving 6 after the increment, so a child
                // split off a tracked parent does not restart from zero.
                scans = Math.max(scans, be.tracks.getOrDefault(at.getParentTrackId(), 0));
            }
            scans++;
            // The command post's sweep count counts too; the larger one wins.
            if (cp != null) {
                cp.reportTrack(sl, e);
                scans = Math.max(scans, cp.sweeps(e.getId(), sl.getGameTime()));
            }
            seen.put(e.getId(), scans);
            if (d < closestD) {
                closestD = d;
                closest = e;
            }
            // Entities that are detected but not engageable still count for the closest fallback
            // and keep their scan count.
            Double score = be.engageable(sl, e, d, scans, site, prof, cp);
            if (score == null) continue;
            if (e instanceof AirTarget) {
                airborne = true;
            }
            ranked.put(e, score);
        }

        // Hostile tracks held only by the command post (other sites' detections).
        if (cp != null) {
            for (CommandPostBlockEntity.Track tr : cp.tracks()) {
                if (seen.containsKey(tr.id()) || !tr.hostile()) continue;
                Entity e = sl.getEntity(tr.id());
                if (e == null || !e.isAlive() || !be.isCandidate(e)) continue;
                Double score = be.engageable(sl, e, e.getBoundingBox().getCenter().distanceTo(site), Integer.MAX_VALUE, site, prof, cp);
                if (score == null) continue;
                if (e instanceof AirTarget) {
                    airborne = true;
                }
                ranked.put(e, score);
            }
        }

        be.tracks = seen;
        // A decoy is forgotten as soon as this battery loses sight of it.
        be.decoys.retainAll(seen.keySet());
        // Engage order: lowest score (most dangerous) first.
        List<Entity> order = new ArrayList<>(ranked.keySet());
        order.sort(Comparator.comparingDouble(ranked::get));
        // Falls back to the closest detected entity, so the turret can aim at something it will
        // not shoot.
        be.setTrack(!order.isEmpty() ? order.get(0).getId() : closest != null ? closest.getId() : -1);

        // The siren plays only when a ranked target is an AirTarget; hostile mobs alone never
        // trigger it.
        if (airborne && be.sirenCooldown <= 0) {
            be.sirenCooldown = 240;
            sl.playSound(null, pos, ModRegistry.SND_SIREN.get(), SoundSource.BLOCKS, 24f, 1f);
        }

        if (be.ammo <= 0 || be.cooldown > 0) return;
        // Walks targets from most to least dangerous and fires at the first one that has fewer
        // interceptors on it than its salvo size, then stops, so each sweep launches at most one
        // missile.
        for (Entity pick : order) {
            int need = pick instanceof AirTarget at ? AirDefense.salvo(prof, at.getEvasion()) : 1;
            // With a command post the count covers every site's shots; without one, only this
            // battery's live interceptors count.
            long have = cp != null ? cp.engaged(pick.getId())
                    : be.engaged.values().stream().filter(v -> v == pick.getId()).count();
            if (have >= need) continue;
            MissileEntity shot = be.fire(sl, pick);
            if (cp != null) cp.shot(shot.getId(), pick.getId());
            be.setTrack(pick.getId());
            return;
        }
        // Nothing left to shoot at in the air: an A-235 battery may go for a satellite instead.
        if (be.block().interceptor.id.equals("a235")
                && (be.mode == Mode.HOSTILE || be.mode == Mode.ENEMY)) {
            // The last argument is true only in HOSTILE mode; Orbits.asatTarget decides what that
            // changes.
            Orbits.Sat sat = Orbits.asatTarget(sl, be.owner, pos,
                    be.mode == Mode.HOSTILE);
            if (sat != null) be.fireAsat(sl, sat);
        }
    }

    /** Launches an anti-satellite missile at the given satellite. */
    private void fireAsat(ServerLevel sl, Orbits.Sat sat) {
        MissileType mt = block().interceptor;
        // The missile starts above the block's bottom centre, higher than the 11.2-block vertical
        // origin used in fire().
        Vec3 origin = Vec3.atBottomCenterOf(worldPosition).add(0, 12.399999999999999, 0);
        MissileEntity missile = MissileEntity.launchAsat(sl, mt, origin, sat.id);
        missile.setSide(owner);
        sl.addFreshEntity(missile);
        // Registers the engagement with the orbital tracker, passing this site's position and
        // owner.
        Orbits.get(sl).engage(sl, sat, worldPosition, owner);
        ammo--;
        cooldown = block().reloadTicks();
        AdvancedWar.LOGGER.info("[sam] {} fires at satellite {}-{}", mt.id, sat.kind.id, sat.number);
        sl.playSound(null, worldPosition, ModRegistry.SND_SAM_LAUNCH.get(), SoundSource.BLOCKS, 12f, 0.9f);
        sl.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), origin.x, origin.y, origin.z, 30, 0.8, 0.5, 0.8, 0.12);
        sl.sendParticles(ParticleTypes.FLAME, origin.x, origin.y, origin.z, 10, 0.3, 0.3, 0.3, 0.05);
        sync();
    }

    /** Threat score (lower = more dangerous) when this target may be engaged this sweep, else null. */
    private @Nullable Double engageable(ServerLevel sl, Entity e, double d, int scans, Vec3 site,
                                        AirDefense.Profile prof, @Nullable CommandPostBlockEntity cp) {
        // Gates run in order: range band, scan count, threat geometry, then for AirTargets class
        // skill, minimum altitude and decoy discrimination, and finally maximum speed.
        if (d > prof.radius() || d < prof.minRange()) return null;
        if (scans < prof.trackScans()) return null;
        if (!isThreat(e, site, prof)) return null;
        if (e instanceof AirTarget at) {
            if (prof.skill(at.getTargetClass()) <= 0) return null;       // this battery can't take it
            if (e.getBoundingBox().getCenter().y < site.y + prof.minAlt()) return null;
            if (at.isDecoy() && discriminate(sl, e, prof, cp)) return null;
        }
        // Threat scoring: more dangerous = closer & faster.
        double speed = e instanceof AirTarget ? e.getDeltaMovement().length() : 0;
        if (speed > prof.maxTargetSpeed()) return null;
        // Example: d = 60 at speed 2 gives 30; at speed 0.1 the floor of 0.5 gives 120; a
        // non-AirTarget has speed 0, so its score is 2·d and it ranks behind fast missiles at the
        // same distance.
        return d / Math.max(0.5, speed);
    }

    /** Rolls to recognise a decoy; once recognised it stays marked here and at the command post. */
    private boolean discriminate(ServerLevel sl, Entity e, AirDefense.Profile prof,
                                 @Nullable CommandPostBlockEntity cp) {
        // A decoy already known here or at the post is rejected without a new roll.
        if (decoys.contains(e.getId()) || (cp != null && cp.isDecoy(e.getId()))) return true;
        // Below build height a decoy is easier to pick out.
        float chance = prof.discrimination() * (e.getY() < sl.getMaxBuildHeight() ? 2.2f : 1f);
        if (sl.random.nextFloat() < Math.min(0.95f, chance)) {
            decoys.add(e.getId());
            if (cp != null) cp.markDecoy(e.getId());
            AdvancedWar.LOGGER.info("[sam] {} radar picks out a decoy at {}",
                    block().interceptor.id, e.blockPosition().toShortString());
            return true;
        }
        return false;
    }

    /** May this battery consider the target at all, mode-wise — and IFF-wise? (Decoys included.) */
    private boolean isCandidate(Entity e) {
        if (e instanceof AirTarget at) {
            // Invalid or small AirTargets are never candidates in any mode, EXERCISE included.
            if (!at.isValidAirTarget() || at.isSmallTarget()) return false;
            if (mode == Mode.EXERCISE) return true;
            return level instanceof ServerLevel sl
                    && Iff.engage(sl, owner, at.getSide(), mode != Mode.ENEMY);
        }
        // Non-AirTarget entities are considered only in HOSTILE_AIR, and only these six mob types.
        return mode == Mode.HOSTILE_AIR && (e instanceof Phantom || e instanceof Ghast || e instanceof Blaze
                || e instanceof Vex
                || e instanceof WitherBoss
                || e instanceof EnderDragon);
    }

    /** A real threat: heading for this site, or projected to fall near it. Anything else always counts. */
    private boolean isThreat(Entity e, Vec3 site, AirDefense.Profile prof) {
        if (!(e instanceof AirTarget at)) return true;
        Vec3 impact = at.getPredictedImpact();
        if (impact != null) {
            double dx = impact.x - site.x;
            double dz = impact.z - site.z;
            // Only horizontal distance counts: a predicted impact within 1.1 times the engagement
            // radius makes the target a threat.
            return Math.sqrt(dx * dx + dz * dz) < prof.radius() * 1.1;
        }
        Vec3 toSite = site.subtract(e.position());
        // A positive dot product means the velocity has a component toward the site; targets
        // inside 40% of the radius count whatever their heading.
        return e.getDeltaMovement().dot(toSite) > 0 || toSite.length() < prof.radius() * 0.4;
    }

    /**
     * Syncs only on a real change, so the per-sweep setTrack calls cost nothing while the track
     * holds.
     */
    private void setTrack(int id) {
        if (id != trackId) {
            trackId = id;
            sync();
        }
    }

    private MissileEntity fire(ServerLevel sl, Entity target) {
        SamSiteBlock blk = block();
        MissileType mt = blk.interceptor;
        Vec3 origin = Vec3.atBottomCenterOf(worldPosition).add(0, 1.2, 0);
        // Launch toward the target's horizontal bearing.
        Vec3 toT = target.position().subtract(origin);
        // The floor of 0.001 avoids dividing by zero when the target sits straight above the
        // launcher.
        double horiz = java.lang.Math.max(0.001, java.lang.Math.sqrt(toT.x * toT.x + toT.z * toT.z));
        Vec3 dir = switch (mt.id) {
            // Vertical-launch types rise straight up from the top of the launcher.
            case "s400" -> {
                origin = origin.add(0, 7.6, 0);
                yield new Vec3(0, 1, 0);
            }
            case "s500" -> {
                origin = origin.add(0, 8.0, 0);
                yield new Vec3(0, 1, 0);
            }
            case "a235" -> {
                origin = origin.add(0, 11.2, 0);
                yield new Vec3(0, 1, 0);
            }
            // The tilted types share one formula: a unit direction along the target's horizontal
            // bearing at elevation el, with the origin pushed that far along it; for example,
            // patriot at 38° gives about 0.79 horizontal and 0.62 vertical, moved 4 blocks.
            case "thaad" -> {
                double el = java.lang.Math.toRadians(68);
                origin = origin.add(new Vec3(toT.x / horiz * java.lang.Math.cos(el), java.lang.Math.sin(el),
                        toT.z / horiz * java.lang.Math.cos(el)).scale(6));
                yield new Vec3(toT.x / horiz * java.lang.Math.cos(el), java.lang.Math.sin(el),
                        toT.z / horiz * java.lang.Math.cos(el));
            }
            case "patriot" -> {
                double el = java.lang.Math.toRadians(38);
                origin = origin.add(new Vec3(toT.x / horiz * java.lang.Math.cos(el), java.lang.Math.sin(el),
                        toT.z / horiz * java.lang.Math.cos(el)).scale(4));
                yield new Vec3(toT.x / horiz * java.lang.Math.cos(el), java.lang.Math.sin(el),
                        toT.z / horiz * java.lang.Math.cos(el));
            }
            default -> {
                double el = java.lang.Math.toRadians(58);
                origin = origin.add(new Vec3(toT.x / horiz * java.lang.Math.cos(el), java.lang.Math.sin(el),
                        toT.z / horiz * java.lang.Math.cos(el)).scale(2));
                yield new Vec3(toT.x / horiz * java.lang.Math.cos(el), java.lang.Math.sin(el),
                        toT.z / horiz * java.lang.Math.cos(el));
            }
        };
        // The interceptor is given its target entity here; the final argument is null.
        MissileEntity m = MissileEntity.launchInterceptor(sl, mt, origin, dir, target, null);
        // The interceptor flies for the battery owner's side.
        m.setSide(owner);
        sl.addFreshEntity(m);
        // Keyed by the new missile's id so the pruning step can drop it once the missile entity is
        // gone.
        engaged.put(m.getId(), target.getId());
        ammo--;
        cooldown = blk.reloadTicks();
        AdvancedWar.LOGGER.info("[sam] {} fires at {} ({})", mt.id,
                target instanceof MissileEntity tm ? tm.getMissileType().id : target.getType().toShortString(),
                target.position());
        sl.playSound(null, worldPosition, ModRegistry.SND_SAM_LAUNCH.get(), SoundSource.BLOCKS, 12f,
                0.95f + sl.random.nextFloat() * 0.1f);
        sl.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), origin.x, origin.y, origin.z, 30, 0.8, 0.5, 0.8, 0.12);
        sl.sendParticles(ParticleTypes.FLAME, origin.x, origin.y, origin.z, 10, 0.3, 0.3, 0.3, 0.05);
        sync();
        return m;
    }

    /**
     * Keeps the previous angles for interpolation, then moves toward the tracked entity, or back
     * to 30° pitch when there is none.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, SamSiteBlockEntity be) {
        be.yawO = be.yaw;
        be.pitchO = be.pitch;
        if (be.fireFlash > 0) {
            be.fireFlash--;
        }
        Entity t = be.trackId >= 0 ? level.getEntity(be.trackId) : null;
        float wantYaw = be.yaw;
        float wantPitch = 30f;
        if (t != null) {
            Vec3 d = t.position().subtract(Vec3.atCenterOf(pos));
            // atan2(x, z) gives the yaw in degrees; when nothing is tracked the current yaw is
            // kept.
            wantYaw = (float) Math.toDegrees(Math.atan2(d.x, d.z));
            wantPitch = 38f;
        }
        // Slew at a limited rate.
        be.yaw += Mth.clamp(Mth.wrapDegrees(wantYaw - be.yaw), -6f, 6f);
        be.pitch += Mth.clamp(wantPitch - be.pitch, -2f, 2f);
    }

    /**
     * setChanged marks the chunk for saving; sendBlockUpdated with flag 3 causes an update packet
     * built from getUpdatePacket.
     */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putInt("Ammo", ammo);
        tag.putString("Mode", mode.key);
        tag.putInt("Track", trackId);
        tag.putBoolean("Powered", powered);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (ownerName != null) {
            tag.putString("OwnerName", ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // The old ammo must be read before it is overwritten so the client can spot a spent round.
        int previousAmmo = ammo;
        ammo = tag.getInt("Ammo");
        // Unknown or missing mode keys load as HOSTILE.
        mode = Mode.HOSTILE;
        for (Mode m : Mode.values()) {
            if (m.key.equals(tag.getString("Mode"))) {
                mode = m;
            }
        }
        // A tag with no Mode but Aircraft set to true loads as HOSTILE_AIR.
        if (!tag.contains("Mode") && tag.getBoolean("Aircraft")) {
            mode = Mode.HOSTILE_AIR;
        }
        trackId = tag.contains("Track") ? tag.getInt("Track") : -1;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        powered = tag.getBoolean("Powered");
        // Client-side muzzle flash: started by an ammo sync that shows a round was spent.
        if (level != null && level.isClientSide && ammo < previousAmmo) {
            fireFlash = 10;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Reuses saveAdditional, so clients receive the same fields that are saved to disk.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
