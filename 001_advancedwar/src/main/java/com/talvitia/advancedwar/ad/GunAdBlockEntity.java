package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.power.Power;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.world.AirDefense;
import com.talvitia.advancedwar.world.Awards;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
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

/**
 * Gun air-defense site (Pantsir, Gepard — kind from the block). It scans for air targets, reports
 * itself and its tracks to the owning side's command post and engages with a Monte-Carlo burst
 * model (dispersion from range, evasion and speed). Kinds with missile capacity also launch
 * interceptors.
 */
public class GunAdBlockEntity extends BlockEntity {

    /** HOSTILE = air targets Iff marks hostile; HOSTILE_AIR = also flying hostile mobs;
     *  OFF = silent — no detection, no firing, but the site is still reported to the command post. */
    public enum Mode {
        HOSTILE("hostile"), HOSTILE_AIR("hostile_air"), OFF("off"),
        /** Engage only air targets Iff counts as enemies. */
        ENEMY("enemy");

        /**
         * Written to NBT under "Mode" and used as the suffix of the sam_mode_ lang key. Changing a
         * key makes saved sites load as HOSTILE and breaks the status text.
         */
        public final String key;
        Mode(String key) { this.key = key; }

        /**
         * The cycle order differs from the declaration order: HOSTILE, ENEMY, HOSTILE_AIR, OFF,
         * then back to HOSTILE.
         */
        Mode next() {
            return switch (this) {
                case HOSTILE -> ENEMY;
                case HOSTILE_AIR -> OFF;
                case OFF -> HOSTILE;
                case ENEMY -> HOSTILE_AIR;
            };
        }
    }

    /** Damage type of the autocannon hits. */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, AdvancedWar.id("anti_aircraft"));

    /** A track must be seen on this many consecutive 4-tick radar scans before it can be engaged. */
    private static final int MIN_DETECTIONS = 2;
    /** Extra per-block dispersion from radar tracking error. */
    private static final double TRACK_ERROR = 0.012;
    /** Small targets are only detected within this distance. */
    private static final double SMALL_TARGET_RANGE = 40.0;

    private int ammo;
    private int missiles;
    private Mode mode = Mode.HOSTILE;
    @Nullable private UUID owner;        // the side used for friend-or-foe decisions
    @Nullable private String ownerName;
    private int targetId = -1;
    private int trackId = -1;            // what the client turret follows
    /** id → consecutive scans seen, for the detection-confidence gate; rebuilt each scan so
     *  entities that drop out of the radar envelope fall to zero. */
    private Map<Integer, Integer> tracks = new HashMap<>();
    /**
     * Entries are purged on each scan tick once the missile entity is gone. Live entries count
     * against a target's salvo limit.
     */
    private final Map<Integer, Integer> engaged = new HashMap<>(); // missile id → target id
    private float yaw;
    private float elevation = 10f;
    private int burstLeft, cooldown, missileCooldown;

    // render-smoothed turret angles (client)
    public float cYaw, cYawO, cElev = 10f, cElevO = 10f;
    public float radarSpin, radarSpinO;
    @Nullable private BlockPos post;   // cached command post position

    public GunAdBlockEntity(BlockPos pos, BlockState state) {
        super(AdRegistry.GUN_AD_BE.get(), pos, state);
    }

    public GunAdKind kind() { return ((GunAdBlock) getBlockState().getBlock()).kind; }

    public int ammo() { return ammo; }
    public Mode mode() { return mode; }

    /** Sets the mode and drops the current tracks. */
    public void setMode(Mode m) {
        if (mode == m) return;
        mode = m;
        tracks.clear();
        sync();
    }
    /** Game time of the last command post lookup. */
    private long postChecked = -1000;
    /**
     * Changes only on this site's staggered power tick, so it can trail a mode change or a power
     * loss by up to 19 ticks.
     */
    private boolean powered;

    /** The owning side's command post for this site, looked up again every 100 ticks or when the
     *  cached one is gone; null when there is none. */
    @Nullable private CommandPostBlockEntity post(ServerLevel sl) {
        long now = sl.getGameTime();
        // postChecked starts at -1000, so the first call always looks up. A cached position whose
        // block entity is no longer a command post forces an early lookup.
        if (now - postChecked > 100 || (post != null && !(sl.getBlockEntity(post) instanceof CommandPostBlockEntity))) {
            postChecked = now;
            CommandPostBlockEntity cp = AdNetwork.postFor(sl, worldPosition, owner);
            post = cp == null ? null : cp.getBlockPos();
        }
        // Re-reads the block entity, so a post broken between lookups yields null.
        return post != null && sl.getBlockEntity(post) instanceof CommandPostBlockEntity cp ? cp : null;
    }

    public int missiles() { return missiles; }
    public boolean powered() { return powered; }
    public int trackId() { return trackId; }
    @Nullable public UUID owner() { return owner; }

    public void setOwner(Player p) {
        owner = p.getUUID();
        ownerName = p.getGameProfile().getName();
        sync();
    }

    /** Adds up to n rounds, capped by the magazine; returns how many were taken. */
    public int addRounds(int n) {
        // Returns 0 when the magazine is already full, and the caller keeps the rest.
        int k = Math.min(n, kind().ammoCap - ammo);
        ammo += k;
        sync();
        return k;
    }

    /** Adds up to n interceptors, capped by the kind's capacity; returns how many were taken. */
    public int addMissiles(int n) {
        int k = Math.min(n, kind().missileCap - missiles);
        missiles += k;
        sync();
        return k;
    }

    /** Cycles HOSTILE → ENEMY → HOSTILE_AIR → OFF → HOSTILE. */
    public void cycleMode() {
        mode = mode.next();
        tracks.clear();
        sync();
    }

    public void status(Player p) {
        var k = kind();
        var who = ownerName == null ? Component.translatable("message.advancedwar.sam_no_owner")
                : Component.literal(ownerName);
        var msg = k.missileCap > 0
                ? Component.translatable("message.advancedwar.gunad_status_missiles",
                ammo, k.ammoCap, missiles, k.missileCap,
                Component.translatable("message.advancedwar.sam_mode_" + mode.key), who)
                : Component.translatable("message.advancedwar.gunad_status", ammo, k.ammoCap,
                Component.translatable("message.advancedwar.sam_mode_" + mode.key), who);
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.AQUA)
                .append(" · ").append(Power.status(powered, 0.04f * 1_000)), true);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GunAdBlockEntity be) {
        ServerLevel sl = (ServerLevel) level;
        // Cooldowns run before any early return, so they still count down while unpowered or OFF.
        if (be.cooldown > 0) be.cooldown--;
        if (be.missileCooldown > 0) be.missileCooldown--;
        // Power draw once a second, staggered per site by position.
        if (level.getGameTime() % 20 == Math.floorMod(pos.hashCode(), 20)) {
            // OFF never draws power, so powered drops to false within 20 ticks of switching off.
            // floorMod keeps the phase in 0..19 for negative hashes.
            boolean p = be.mode != Mode.OFF && Power.draw(
                    level, pos, 0.04f * 1_000, 0);
            if (p != be.powered) {
                be.powered = p;
                be.sync();
            }
        }
        // A freshly placed or loaded site with powered false stays idle until its first draw tick.
        if (!be.powered && be.mode != Mode.OFF) {
            be.targetId = -1;
            be.setTrack(-1);
            return;
        }
        if (be.mode == Mode.OFF) {
            // silent, no detection — but still reported to the command post.
            be.targetId = -1;
            be.setTrack(-1);
            if (level.getGameTime() % 4 == 0 && be.post(sl) instanceof CommandPostBlockEntity cp) {
                cp.reportSite(pos, sl.getGameTime());
            }
            return;
        }
        GunAdKind k = be.kind();
        Vec3 site = Vec3.atBottomCenterOf(pos);
        Vec3 radar = site.add(0, 3, 0);

        if (level.getGameTime() % 4 == 0) {
            // ~5 Hz radar scan, reported to the command post.
            be.engaged.entrySet().removeIf(e -> sl.getEntity(e.getKey()) == null);
            be.scan(sl, radar);
            if (be.post(sl) instanceof CommandPostBlockEntity cp) {
                cp.reportSite(pos, sl.getGameTime());
                // Reports every id in tracks, including those seen only once or beyond weapon
                // reach.
                for (int id : be.tracks.keySet()) if (sl.getEntity(id) instanceof Entity e) cp.reportTrack(sl, e);
            }
        }

        // targetId changes only on scan ticks, so between scans the same target keeps being
        // engaged.
        Entity t = be.targetId >= 0 ? sl.getEntity(be.targetId) : null;
        if (t == null || !t.isAlive() || t instanceof AirTarget at && !at.isValidAirTarget()) {
            be.targetId = -1;
            be.burstLeft = 0;
            return;
        }

        Vec3 muzzle = site.add(0, 1.7, 0);
        Vec3 tp = t.getBoundingBox().getCenter();
        Vec3 tv = t.getDeltaMovement();
        double d = tp.distanceTo(muzzle);
        // tv is in blocks per tick, so d / shellSpeed is the shell flight time in ticks. For
        // example, Pantsir at d = 96 flies 2 ticks, so a target moving 1 block/tick is led by 2
        // blocks.
        Vec3 aim = tp.add(tv.scale(d / k.shellSpeed));   // lead the shells
        Vec3 to = aim.subtract(muzzle);
        float wantYaw = (float) Math.toDegrees(Math.atan2(to.x, to.z));
        float wantElev = (float) Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        // Turns at most slew degrees per tick. At 11 (Pantsir), a 180° swing takes 17 ticks.
        be.yaw += Mth.clamp(Mth.wrapDegrees(wantYaw - be.yaw), -k.slew, k.slew);
        be.elevation += Mth.clamp(wantElev - be.elevation, -k.slew, k.slew);
        // Fire is allowed only within 3° on both axes, after this tick's slew.
        boolean aligned = Math.abs(Mth.wrapDegrees(wantYaw - be.yaw)) < 3
                && Math.abs(wantElev - be.elevation) < 3;
        double speed = tv.length();

        boolean small = t instanceof AirTarget st && st.isSmallTarget();
        // Interceptors: targets beyond 3/4 of gun range and inside missile range, not too fast and
        // not small. One missile per target, two for highly evasive ones; missiles already in
        // flight at the target count against that.
        if (k.missileCap > 0 && be.missiles > 0 && be.missileCooldown == 0 && d > k.gunRange * 0.75 && d < GunAdKind.MISSILE_RANGE
                && speed <= GunAdKind.MISSILE_MAX_SPEED && !small) {
            // Pantsir window: 67.5 < d < 170 blocks. This check runs before the gun gate, so
            // launches happen even when unaligned or out of rounds.
            int id = t.getId();
            long already = be.engaged.values().stream().filter(v -> v == id).count();
            // Evasion strictly above 0.4 allows two missiles. Non-AirTarget entities get one.
            int salvo = t instanceof AirTarget air ? (air.getEvasion() > 0.4f ? 2 : 1) : 1;
            if (already < salvo) be.fireMissile(sl, t, site);
        }
        // Guns fire only when aligned, in range and loaded.
        if (!aligned || d > k.gunRange || be.ammo <= 0) {
            // An interrupted burst sets no cooldown, so a fresh burst starts on the next aligned
            // tick.
            be.burstLeft = 0;
            return;
        }
        if (be.burstLeft <= 0 && be.cooldown == 0) {
            be.burstLeft = k.burst;
            sl.playSound(null, pos,
                    k == GunAdKind.PANTSIR
                            ? AdRegistry.SND_PANTSIR_BURST.get()
                            : AdRegistry.SND_GEPARD_BURST.get(),
                    SoundSource.BLOCKS, 6f, 0.95f + sl.random.nextFloat() * 0.1f);
        }
        if (be.burstLeft <= 0) return;
        // For example, Pantsir with 40 left in the burst but 3 rounds in the magazine fires 3.
        int n = Math.min(k.roundsPerTick, Math.min(be.burstLeft, be.ammo));
        be.burstLeft -= n;
        be.ammo -= n;
        // Pantsir fires 40 rounds at 4 per tick over 10 ticks, then waits 6. Gepard fires 24 at 1
        // per tick.
        if (be.burstLeft <= 0) be.cooldown = 6; // burst recovery (~0.3 s)

        // Monte-Carlo hits: the dispersion σ grows with range, target evasion and speed; each round
        // hits with the chance that a Gaussian spread of σ lands within the target radius.
        double evasion = t instanceof AirTarget air ? air.getEvasion() * 1.5 : 0.4;
        // The 0.15 floor keeps s above zero for the division below. Example: Pantsir at d = 80
        // gives 80 × 0.0195 = 1.56, plus 0.4 for a non-AirTarget and 0.25 at speed 1, so s = 2.21.
        double s = Math.max(0.15, d * (k.sigma + TRACK_ERROR)) + evasion + speed * 0.25;
        double r = targetRadius(t);
        // With r = 1 and s = 1, p = 1 − e^−0.5 ≈ 0.39 per round.
        double p = 1 - Math.exp(-r * r / (2 * s * s));
        int hits = 0;
        for (int i = 0; i < n; i++) if (sl.random.nextDouble() < p) hits++;
        if (hits > 0) be.hit(sl, t, hits);
        // tracers spread by the same dispersion
        AdNet.tracers(sl, muzzle, aim, n, k.shellSpeed, pos, (float) s);
        be.setChanged();
    }

    /** Effective lethal radius of a target in blocks: from the missile type's size for missiles,
     *  from the bounding box otherwise. */
    private static double targetRadius(Entity t) {
        if (t instanceof MissileEntity m) {
            var mt = m.getMissileType();
            // Floors are 0.3 for missiles and 0.15 otherwise, so the smallest targets still have a
            // nonzero hit chance.
            return Math.max(0.3, Math.sqrt(mt.length * mt.diameter) * 0.35);
        }
        return Math.max(0.15, Math.sqrt(t.getBbWidth() * t.getBbHeight()) * 0.5);
    }

    private void hit(ServerLevel sl, Entity t, int hits) {
        GunAdKind k = kind();
        if (t instanceof MissileEntity m) {
            // Each hit rolls separately, and the first success destroys the missile. With Pantsir
            // (0.16) and 3 hits, the kill chance is 1 − 0.84³ ≈ 0.41.
            for (int i = 0; i < hits; i++) if (sl.random.nextFloat() < k.missileKillPerHit) {
                AdvancedWar.LOGGER.info("[gunad] {} shoots down {} at {}", k.id, m.getMissileType().id, m.position());
                m.destroyByInterceptor(sl);
                Awards.intercept(sl, owner, m);
                return;
            }
            return;
        }
        // Clears the hurt cooldown, so hits on consecutive ticks are not swallowed by
        // invulnerability frames.
        t.invulnerableTime = 0;
        var src = new DamageSource(sl.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE));
        boolean wasAlive = t.isAlive();
        t.hurt(src, hits * k.damage);
        // Awards only a transition from alive to down, so hitting an already dead target awards
        // nothing.
        if (wasAlive && (!t.isAlive() || t instanceof AirTarget at && !at.isValidAirTarget())) {
            AdvancedWar.LOGGER.info("[gunad] {} shoots down {} at {}", k.id, t.getType().toShortString(), t.position());
            Awards.intercept(sl, owner, t);
        }
    }

    private void fireMissile(ServerLevel sl, Entity victim, Vec3 site) {
        Vec3 origin = site.add(0, 2, 0);
        Vec3 to = victim.position().subtract(origin);
        // The floor avoids division by zero for a target straight overhead.
        double h = Math.max(0.001, Math.sqrt(to.x * to.x + to.z * to.z));
        // launch at least 20° up
        double elev = Math.toRadians(Math.max(20, elevation));
        // The horizontal unit vector scaled by cos plus sin on y gives a unit direction.
        Vec3 dir = new Vec3(to.x / h * Math.cos(elev), Math.sin(elev), to.z / h * Math.cos(elev));
        var m = MissileEntity.launchInterceptor(
                sl, MissileTypes.PANTSIR, origin.add(dir.scale(1.5)), dir, victim, null);
        m.setSide(owner);
        sl.addFreshEntity(m);
        // Recorded so later ticks count this missile toward the target's salvo.
        engaged.put(m.getId(), victim.getId());
        missiles--;
        missileCooldown = 10; // ~0.5 s between launches
        sl.playSound(null, worldPosition, ModRegistry.SND_SAM_LAUNCH.get(), SoundSource.BLOCKS, 8f, 1.25f);
        sl.sendParticles(ModRegistry.LAUNCH_SMOKE.get(), origin.x, origin.y, origin.z, 16, 0.5, 0.3, 0.5, 0.1);
        AdvancedWar.LOGGER.info("[gunad] pantsir missile at {} ({})",
                victim instanceof MissileEntity vm ? vm.getMissileType().id : victim.getType().toShortString(),
                victim.position());
        sync();
    }

    private void scan(ServerLevel sl, Vec3 radar) {
        GunAdKind k = kind();
        // Missile range is used only while missiles remain. An empty launcher falls back to gun
        // range.
        double reach = k.missileCap > 0 && missiles > 0 ? GunAdKind.MISSILE_RANGE : k.gunRange;
        Map<Integer, Integer> seen = new HashMap<>();
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity e : sl.getEntities((Entity) null, new AABB(worldPosition).inflate(k.radarRange),
                en -> en.isAlive() && candidate(sl, en))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double d = c.distanceTo(radar);
            // The query box is a cube, so corner entities beyond radarRange are dropped here.
            // Distance is measured from the radar, 3 blocks above the base.
            if (d > k.radarRange || !AirDefense.lineOfSight(sl, radar, c)) continue; // terrain screen
            if (e instanceof AirTarget at && at.isSmallTarget() && d > SMALL_TARGET_RANGE) continue; // small targets only seen up close
            // persistence: the detection-confidence gate (see MIN_DETECTIONS)
            int scans = tracks.getOrDefault(e.getId(), 0) + 1;
            seen.put(e.getId(), scans);
            if (d > reach || scans < MIN_DETECTIONS) continue;
            double speed = e.getDeltaMovement().length();
            // too fast for the guns (and for the interceptors, where fitted)
            if (speed > Math.max(k.maxTargetSpeed, k.missileCap > 0 ? GunAdKind.MISSILE_MAX_SPEED : 0)) continue;
            // Example: a target at 100 blocks moving 2/tick scores 50 and beats one hovering at
            // 60, which scores 120.
            double score = d / Math.max(0.5, speed); // prefer close and slow targets
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        // Entities not seen this scan are dropped, so their count restarts at 1.
        tracks = seen;
        targetId = best == null ? -1 : best.getId();
        setTrack(targetId);
    }

    private boolean candidate(ServerLevel sl, Entity e) {
        // Decoy filtering uses only the cached post. With none cached, decoys pass this check.
        if (e instanceof AirTarget t) {
            // decoys the cached command post knows about are ignored
            if (t.isDecoy() && post != null && sl.getBlockEntity(post) instanceof CommandPostBlockEntity cp
                    && cp.isDecoy(e.getId())) return false;
            return t.isValidAirTarget() && Iff.engage(sl, owner, t.getSide(), mode != Mode.ENEMY);
        }
        // Flying hostile mobs, only in HOSTILE_AIR.
        if (mode != Mode.HOSTILE_AIR) return false;
        return e instanceof Phantom || e instanceof Ghast
                || e instanceof Blaze || e instanceof Vex
                || e instanceof WitherBoss
                || e instanceof EnderDragon;
    }

    private void setTrack(int id) {
        if (id != trackId) {
            trackId = id;
            sync();
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, GunAdBlockEntity be) {
        be.cYawO = be.cYaw;
        be.cElevO = be.cElev;
        be.radarSpinO = be.radarSpin;
        // radarSpin grows by 9 each tick and never wraps.
        be.radarSpin += be.mode != Mode.OFF && be.powered ? 9f : 0f; // the dish spins only while active
        GunAdKind k = be.kind();
        Entity t = be.trackId >= 0 ? level.getEntity(be.trackId) : null;
        float wantYaw = be.cYaw, wantElev = 10f;
        if (t != null) {
            Vec3 d = t.getBoundingBox().getCenter().subtract(Vec3.atBottomCenterOf(pos).add(0, 1.7, 0));
            wantYaw = (float) Math.toDegrees(Math.atan2(d.x, d.z));
            wantElev = (float) Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        }
        be.cYaw += Mth.clamp(Mth.wrapDegrees(wantYaw - be.cYaw), -k.slew, k.slew);
        // Only the drawn barrel is held to −5..85 degrees.
        be.cElev += Mth.clamp(Mth.clamp(wantElev, -5f, 85f) - be.cElev, -k.slew, k.slew);
    }

    private void sync() {
        setChanged();
        // Flag 3 notifies neighbours and sends the update to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putInt("Ammo", ammo);
        tag.putInt("Missiles", missiles);
        tag.putString("Mode", mode.key);
        tag.putInt("Track", trackId);
        tag.putBoolean("Powered", powered);
        if (owner != null) tag.putUUID("Owner", owner);
        if (ownerName != null) tag.putString("OwnerName", ownerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        ammo = tag.getInt("Ammo");
        missiles = tag.getInt("Missiles");
        // A missing or unknown key falls back to HOSTILE.
        mode = Mode.HOSTILE;
        for (Mode m : Mode.values()) if (m.key.equals(tag.getString("Mode"))) mode = m;
        // targetId, tracks, engaged and cooldowns are not saved, so a loaded site re-acquires
        // through scans.
        trackId = tag.contains("Track") ? tag.getInt("Track") : -1;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : null;
        powered = tag.getBoolean("Powered");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // The client receives every saved field: ammo, mode, track, powered and owner.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, reg);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
