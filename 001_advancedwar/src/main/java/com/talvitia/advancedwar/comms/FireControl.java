package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.api.RaidHooks;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.naval.ShipEntity;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.side.Sides;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Comms-network fire control. The terminal UI lists every shooter on a net — launchers and ships alike — and
 * one {@link #fire} call executes a mission for the chosen shooters. Fire missions are journalled per side; an
 * optional AUTO mode lets a TERMINAL engage fresh spotted targets by itself.
 */
public final class FireControl {
    /** Ticks between automatic-fire passes. */
    public static final int AUTO_PERIOD = 100;
    /** A mark is only a target this long after it was made. */
    public static final int AUTO_FRESH = 1200;
    /** An already-engaged mark is not re-fired at before this long. */
    public static final int AUTO_REPEAT = 20 * 60;

    /** One shooter as the terminal sees it: identity, place, and live readiness. */
    public record Shooter(Object key, BlockPos pos, int entityId, Component name, int loaded, int state,
            Component loadedName) {
    }

    /** One fire mission as it was launched, for the terminal's journal — by hand or by automatic fire. */
    public record Entry(long time, Component shooter, BlockPos target, Component result, boolean auto) {
    }

    /** The journal keeps this many of a side's recent missions. */
    public static final int JOURNAL = 24;

    /** Recent fire missions per side (not persisted). */
    private static final java.util.Map<String, java.util.Deque<Entry>> LOG = new java.util.HashMap<>();
    /** Marks a side's automatic fire has already ordered at, with the time it did (not persisted). */
    private static final java.util.Map<String, java.util.Map<Long, Long>> ENGAGED = new java.util.HashMap<>();
    /** Next time an enemy-side terminal node may open fire again. */
    private static final java.util.Map<net.minecraft.core.BlockPos, Long> ENEMY_NEXT = new java.util.HashMap<>();

    private FireControl() {
    }

    public static void init() {
        // A strike dissolves reconnaissance marks near where it lands.
        RaidHooks.STRUCK.add(FireControl::struck);
        // Automatic-fire TERMINALs engage fresh spotted marks on their own.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Runs per level once every AUTO_PERIOD ticks, at game times 37, 137, 237 and so on.
            if (e.getLevel() instanceof ServerLevel sl && sl.getGameTime() % AUTO_PERIOD == 37) auto(sl);
        });
        // The journal and the auto-fire bookkeeping last one server session.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            LOG.clear();
            ENGAGED.clear();
            ENEMY_NEXT.clear();
        });
    }

    /**
     * Reports a shooter with a known owner to its comms net once a second.
     */
    public static void report(Level level, BlockPos pos, RemoteLaunchable rl) {
        if (!(level instanceof ServerLevel sl)) return;
        // Reports happen on ticks with remainder 3, once a second. A shooter with no owner is
        // never reported.
        if (sl.getGameTime() % 20 != 3 || rl.owner() == null) return;
        // Type 6 is the member type shooters() reads back as a block launcher keyed by its
        // position.
        CommsNet.report(sl, pos.immutable(), Vec3.atCenterOf(pos).add(0, 2, 0), rl.owner(), 96, (byte) 6);
    }

    /** Shooters on a net — loaded RemoteLaunchables and ShipEntities — sorted by position. */
    public static List<Shooter> shooters(ServerLevel level, CommsNet.Net net) {
        List<Shooter> out = new ArrayList<>();
        for (CommsNet.Member m : net.members()) {
            // Launchers are type 6 members keyed by BlockPos, and ships are type 5 members keyed
            // by UUID. Unloaded positions are skipped before the block entity is read.
            if (m.type == 6 && m.key instanceof BlockPos p && level.isLoaded(p)
                    && level.getBlockEntity(p) instanceof RemoteLaunchable rl) {
                String lk = rl.remoteLoadedKey();
                out.add(new Shooter(p, p, -1, ((BlockEntity) rl).getBlockState().getBlock().getName(),
                        rl.remoteLoadedCount(), rl.remoteState(),
                        lk.isEmpty() ? Component.empty() : Component.translatable(lk)));
            } else if (m.type == 5 && m.key instanceof UUID u && level.getEntity(u) instanceof ShipEntity ship) {
                // 1 = firing, 0 = ready, 2 = empty
                int st = ship.firing() ? 1 : ship.loaded() > 0 ? 0 : 2;
                // The entity id is kept so fire() can find the ship again by id.
                out.add(new Shooter(u, ship.blockPosition(), ship.getId(), ship.getName(),
                        ship.loaded(), st, Component.translatable(MissileTypes.KALIBR.translationKey())));
            }
        }
        // fire() follows this packed-position order, so it decides which shooter gets which
        // stagger delay. A ship sorts by where it is now.
        out.sort(java.util.Comparator.comparingLong(s -> s.pos().asLong()));
        return out;
    }

    /**
     * Fires the chosen shooters at a grid target (launch starts staggered by 10 per shooter already fired),
     * journals the results and sends the player a summary. Returns the number that actually launched.
     */
    public static int fire(ServerLevel level, @Nullable ServerPlayer p, Object device, BlockPos target, Collection<Object> chosen, boolean auto) {
        return fire(level, p, device, target, null, chosen, auto);
    }

    /**
     * The same, with an optional target area: launchers that take one get it after the point (setting
     * a point clears the area); a refusal puts the old point and area back.
     */
    public static int fire(ServerLevel level, @Nullable ServerPlayer p, Object device, BlockPos target, @Nullable TargetArea area,
                           Collection<Object> chosen, boolean auto) {
        CommsNet.Net net = CommsNet.netOf(level, device);
        if (net == null) {
            if (p != null) p.displayClientMessage(Component.translatable("message.advancedwar.fire.no_net").withStyle(ChatFormatting.RED), true);
            return 0;
        }
        int fired = 0, tried = 0;
        // Only loaded shooters now on the net are considered. Chosen keys outside that list are
        // ignored and are not counted in tried.
        for (Shooter s : shooters(level, net)) {
            if (!chosen.contains(s.key())) continue;
            tried++;
            boolean launched = false;
            Component result;
            if (s.key() instanceof BlockPos pos && level.getBlockEntity(pos) instanceof RemoteLaunchable rl) {
                BlockPos old = rl.getTarget();
                TargetArea oldArea = rl.getTargetArea();
                rl.setTargetQuiet(target);
                if (area != null) rl.setTargetArea(area);
                // The new target goes in before the state is read, so the state is read with this
                // target set. On a refusal only a non-null previous target is put back.
                int st = rl.remoteState();
                // States 4, 5 and 2 refuse without calling tryStart. The message key is built from
                // the state number.
                if (st == 4 || st == 5 || st == 2) {
                    if (old != null) rl.setTargetQuiet(old);
                    if (old != null) rl.setTargetArea(oldArea);
                    result = Component.translatable("message.advancedwar.fire.state." + st);
                } else {
                    // Each launch waits 10 more than the one before it that went, so the third
                    // shooter to launch gets a delay of 20. tryStart returns null on success,
                    // otherwise the reason, which becomes the result.
                    Component why = rl.tryStart(p, fired * 10);
                    if (why == null) { fired++; launched = true; result = Component.translatable("message.advancedwar.fire.launched"); }
                    else result = why;
                }
            } else if (level.getEntity(s.entityId()) instanceof ShipEntity ship) {
                // An empty ship reports the same message as a launcher in state 2.
                if (ship.loaded() <= 0) { result = Component.translatable("message.advancedwar.fire.state.2"); }
                else { ship.setTarget(target, p); ship.startFire(p); fired++; launched = true;
                    result = Component.translatable("message.advancedwar.fire.launched"); }
            } else {
                // A shooter that has gone since the listing is counted in tried but is neither
                // fired nor journalled.
                continue;
            }
            // Manual commands are journalled whatever the outcome; automatic ones only when they fired.
            if (!auto || launched) log(net.side, new Entry(level.getGameTime(), s.name(), target, result, auto));
        }
        // Logged only when at least one shooter launched.
        if (fired > 0) AdvancedWar.LOGGER.info("[fire] {} mission at {}: {} of {} launched",
                auto ? "automatic" : "manual", target.toShortString(), fired, tried);
        if (p != null) {
            // The summary shows fired of tried and the target's X and Z. It is green if anything
            // launched, gold otherwise.
            p.displayClientMessage(Component.translatable("message.advancedwar.fire.sent",
                    fired, tried, target.getX(), target.getZ()).withStyle(fired > 0 ? ChatFormatting.GREEN : ChatFormatting.GOLD), true);
        }
        return fired;
    }

    /** Records a fire mission in a side's journal (newest first). */
    private static void log(String side, Entry e) {
        // Newest entries go first. Once more than JOURNAL are held the oldest drop off, so a 25th
        // mission evicts the first.
        java.util.Deque<Entry> d = LOG.computeIfAbsent(side, k -> new java.util.ArrayDeque<>());
        d.addFirst(e);
        while (d.size() > JOURNAL) d.removeLast();
    }

    /** A side's recent fire missions, newest first — the terminal's fire journal. */
    public static List<Entry> journal(String side) {
        java.util.Deque<Entry> d = LOG.get(side);
        // Returns a copy, so callers cannot change the journal. A side with no missions yet gets
        // an empty list.
        return d == null ? List.of() : new java.util.ArrayList<>(d);
    }

    /** A strike dissolves reconnaissance marks of the striking side nearby. */
    private static void struck(Entity e, net.minecraft.world.phys.Vec3 at) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // The striking side comes from a missile, a sea drone or an air target. Any other entity
        // has no side and clears nothing.
        java.util.UUID side = e instanceof com.talvitia.advancedwar.entity.MissileEntity m ? m.getSide()
                : e instanceof com.talvitia.advancedwar.naval.SeaDroneEntity sd ? sd.side()
                : e instanceof com.talvitia.advancedwar.api.AirTarget t ? t.getSide() : null;
        if (side == null) return;
        // Marks within 10.0 of the impact point are hit, and n counts them.
        int n = com.talvitia.advancedwar.recon.ReconMarks.hit(level, side, at, 10.0);
        if (n > 0) AdvancedWar.LOGGER.info("[fire] strike at {} hits {} mark(s)",
                net.minecraft.core.BlockPos.containing(at).toShortString(), n);
    }

    /** Does this shooter carry a nuclear round? Such shooters are never fired automatically. */
    private static boolean nuclear(ServerLevel level, net.minecraft.core.BlockPos p) {
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(p);
        if (be instanceof com.talvitia.advancedwar.block.LaunchPadBlockEntity pad) {
            com.talvitia.advancedwar.missile.MissileType t = pad.missileType();
            // A pad with no missile type counts as not nuclear.
            return t != null && t.isNuclear();
        }
        // A Poseidon tube counts as nuclear whatever it holds.
        return be instanceof com.talvitia.advancedwar.naval.PoseidonTubeBlockEntity;
    }

    /**
     * One automatic-fire pass: each powered AUTO TERMINAL fires its net's loaded, idle, lethal, non-nuclear
     * shooters at the freshest unengaged mark of its own side. The first shooter that launches wins; one
     * engagement per terminal per pass.
     */
    private static void auto(ServerLevel level) {
        long now = level.getGameTime();
        for (CommsGrid.Node node : CommsGrid.get(level).nodes()) {
            // Terminals with no owner, or in unloaded chunks, never fire automatically.
            if (node.kind != CommsKind.TERMINAL || node.owner() == null || !level.isLoaded(node.pos)) continue;
            if (!(level.getBlockEntity(node.pos) instanceof CommsBlockEntity term)
                    || !term.auto() || !term.powered()) continue;
            // Enemy rate limit: at most one automatic fire per ENEMY_FIRE_PAUSE seconds per node; a pause of
            // zero or less keeps enemy terminals from firing automatically at all.
            boolean enemy = Sides.AI.equals(node.owner());
            // Config seconds become ticks, so a setting of 30 gives a pause of 600.
            int pause = Config.ENEMY_FIRE_PAUSE.get() * 20;
            // A node with no recorded fire may fire at once.
            if (enemy && (pause <= 0 || now < ENEMY_NEXT.getOrDefault(node.pos, 0L))) continue;
            CommsNet.Net net = CommsNet.netOf(level, node.pos);
            if (net == null) continue;
            // Engagements are kept per side, so all terminals of one side share them and will not
            // all fire at the same mark.
            java.util.Map<Long, Long> engaged = ENGAGED.computeIfAbsent(net.side, k -> new java.util.HashMap<>());
            // Both AUTO_REPEAT and AUTO_FRESH are 1200 ticks. A forgotten mark is engaged again
            // only if it is still younger than AUTO_FRESH at that point.
            engaged.values().removeIf(t -> now - t > AUTO_REPEAT); // forget old engagements, allow a second look
            // Only loaded shooters not already firing (state 1) are candidates.
            List<Shooter> ready = shooters(level, net).stream()
                    .filter(s -> s.loaded() > 0 && s.state() != 1)
                    // non-lethal launchers are never fired automatically
                    .filter(s -> !(s.key() instanceof BlockPos p && level.getBlockEntity(p) instanceof RemoteLaunchable rl
                            && !rl.lethal()))
                    // nuclear launchers and Poseidon tubes are never fired automatically
                    .filter(s -> !(s.key() instanceof BlockPos p && nuclear(level, p)))
                    .toList();
            if (ready.isEmpty()) continue;
            // Only the owner's marks of kinds 1, 2, 5 and 6 count. Each must be under 1200 ticks
            // old, not yet hit, and at a position not already engaged.
            List<ReconMarks.Mark> targets = ReconMarks.marks(level, node.owner()).stream()
                    .filter(m -> m.kind() == 1 || m.kind() == 2 || m.kind() == 5 || m.kind() == 6)
                    .filter(m -> now - m.time() < AUTO_FRESH && m.hit() == 0 && !engaged.containsKey(m.pos().asLong()))
                    .sorted(java.util.Comparator.comparingLong(m -> -m.time())) // freshest first
                    .toList();
            targets:
            for (ReconMarks.Mark m : targets) {
                for (Shooter s : ready) {
                    // Shooters are tried one at a time with no player, so nobody is messaged. If
                    // none of them launches at this mark, the next freshest mark is tried.
                    if (fire(level, null, node.pos, m.pos(), List.of(s.key()), true) > 0) {
                        // Keyed by the mark's packed position, the same key the filter above
                        // checks.
                        engaged.put(m.pos().asLong(), now);
                        if (enemy) ENEMY_NEXT.put(node.pos, now + pause); // start the pause at the fire
                        break targets; // one engagement per terminal per pass
                    }
                }
            }
        }
    }

}
