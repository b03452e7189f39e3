/*
 * Keeps intercontinental missiles alive while they are off the map, and keeps chunks loaded around
 * missiles that are still flying. goToSpace serialises a missile into a Virtual record, discards
 * the entity and announces the strike. tick then counts each record down, pins the chunks at the
 * re-entry point and the target, and spawns a fresh entity at the re-entry point. Separately, a
 * static weak set of live missiles filled by track() is walked by tickTracked, which renews
 * short-lived chunk tickets under and ahead of each missile. The Virtual list is saved and
 * restored through the SavedData load/save pair.
 */
package com.talvitia.advancedwar.world;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Полёт ракет через космос.
 *
 * Полёт «виртуальный»: ракету сериализуем в SavedData, отсчитываем
 * оставшееся время, держим ticket'ы над точкой входа и целью, а затем
 * заново создаём entity на точке входа, и она штатно долетает до цели.
 */
public final class FlightManager extends SavedData {

    /**
     * Tickets of this type expire after 300 ticks unless re-added, so every caller must keep
     * renewing them while the chunk is needed.
     */
    public static final TicketType<ChunkPos> FLIGHT_TICKET =
        TicketType.create("warmissiles_flight", Comparator.comparingLong(ChunkPos::toLong), 300);

    private static final String NAME = "warmissiles_flights";

    /**
     * One missile in space: its saved entity tag, the curve parameter where it re-enters, the
     * countdown, and the re-entry and target points used for chunk tickets and messages.
     */
    private static final class Virtual {
        CompoundTag entity;
        double reentryS;
        int ticksLeft;
        net.minecraft.world.phys.Vec3 reentryPos;
        net.minecraft.world.phys.Vec3 target;
        /**
         * Extra ticks spent waiting for the re-entry chunk after the countdown hit zero; it is not
         * written by save, so it starts at zero after a load.
         */
        int waited;
    }

    private final List<Virtual> flights = new ArrayList<>();

    /**
     * Returns this level's instance, loading it from the "warmissiles_flights" data file the first
     * time, or creating an empty one.
     */
    public static FlightManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(FlightManager::new, FlightManager::load, null), NAME);
    }

    // ---- chunk keep-alive for active missiles ----

    /** Активные ракеты (добавляются через track()), слабые ссылки. */
    private static final java.util.Set<MissileEntity> TRACKED =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The set is static and shared by every level, and its weak keys let collected entities drop
     * out without an explicit untrack.
     */
    public static void track(MissileEntity m) { TRACKED.add(m); }

    /**
     * A read-only view of the live set, not a snapshot, so it changes as missiles are tracked or
     * cleaned up.
     */
    public static Collection<MissileEntity> tracked() {
        return Collections.unmodifiableSet(TRACKED);
    }

    /** Раз в 10 тиков продлеваем ticket'ы под ракетой и впереди по курсу. */
    public static void tickTracked(ServerLevel level) {
        // Renewing every 10 ticks stays well inside the 300-tick ticket lifetime.
        if (TRACKED.isEmpty() || (level.getGameTime() % 10) != 0) return;
        java.util.Iterator<MissileEntity> it = TRACKED.iterator();
        while (it.hasNext()) {
            MissileEntity m = it.next();
            // Removed missiles are pruned here, during iteration, through the iterator, which
            // avoids a concurrent modification error.
            if (m.isRemoved()) { it.remove(); continue; }
            // Missiles in other levels are skipped and left for that level's own call.
            if (m.level() != level) continue;
            keepLoaded(level, m.position(), m.getDeltaMovement());
        }
    }

    public static void keepLoaded(ServerLevel level, net.minecraft.world.phys.Vec3 pos,
                                  net.minecraft.world.phys.Vec3 vel) {
        // Текущая позиция и две точки по курсу (через 4 и 12 тиков полёта);
        // повторный ticket на тот же чанк подряд не ставим.
        long last = Long.MIN_VALUE;
        // Example: pos.x = 5 and vel.x = 1 give x = 5, 9 and 17, that is chunks 0, 0 and 1, so two
        // tickets are added. Only back-to-back repeats are skipped.
        for (double k : new double[] {0.0, 4.0, 12.0}) {
            net.minecraft.world.phys.Vec3 p = pos.add(vel.scale(k));
            // Flooring before the arithmetic shift maps negative coordinates to the correct chunk:
            // x = -0.5 floors to -1, and -1 >> 4 is -1.
            ChunkPos cp = new ChunkPos(Mth.floor(p.x) >> 4, Mth.floor(p.z) >> 4);
            if (cp.toLong() != last) {
                last = cp.toLong();
                ticket(level, cp);
            }
        }
    }

    public static void ticket(ServerLevel level, ChunkPos chunk) {
        // The chunk is also the ticket key, and level 2 makes the ticket keep a small area around
        // the chunk loaded, not just the chunk itself.
        level.getChunkSource().addRegionTicket(FLIGHT_TICKET, chunk, 2, chunk);
    }

    public int inFlight() { return flights.size(); }

    public void goToSpace(ServerLevel level, MissileEntity m) {
        // Re-entry is placed 300 blocks above the build limit, and s is the curve parameter that
        // findReentryS returns for that height.
        double reY = level.getMaxBuildHeight() + 300;
        double s = m.findReentryS(reY);
        // Example: an arc of 9000 blocks gives 150 ticks in space, while 2000 blocks would give
        // 33, so the 60-tick floor applies.
        double len = m.arcLength(m.getBezierS(), s);

        Virtual v = new Virtual();
        v.entity = new CompoundTag();
        // The tag must be taken before discard() so the full state can be reloaded later in tick.
        m.saveWithoutId(v.entity);
        v.reentryS = s;
        v.reentryPos = m.pointAt(s);
        // Without a target, messages and chunk tickets use the re-entry point instead.
        v.target = m.getTargetPos() == null ? v.reentryPos : m.getTargetPos();
        // время в космосе ~ длина дуги до точки входа / 60, не меньше 60 тиков
        v.ticksLeft = Math.max(60, (int) (len / 60.0));
        flights.add(v);
        setDirty();
        m.discard();

        AdvancedWar.LOGGER.info("[flight] {} goes to space, reentry at {} in {} ticks",
            m.getMissileType().id, v.reentryPos, v.ticksLeft);

        // Example: 150 ticks gives 7 + 6 = 13 seconds in the announcement.
        int seconds = v.ticksLeft / 20 + 6;
        Component msg = Component.translatable("message.advancedwar.icbm_space",
            Component.translatable(m.getMissileType().translationKey()),
            (int) v.target.x, (int) v.target.z, seconds).withStyle(ChatFormatting.RED);
        // Sent to every player in the level as a chat message, whereas the re-entry warning in
        // tick goes to the action bar.
        for (ServerPlayer p : level.players()) p.displayClientMessage(msg, false);
    }

    public void tick(ServerLevel level) {
        if (flights.isEmpty()) return;
        Iterator<Virtual> it = flights.iterator();
        while (it.hasNext()) {
            Virtual v = it.next();
            // ticksLeft keeps falling below zero while the re-entry chunk is awaited.
            v.ticksLeft--;

            // держим чанки над точкой входа и целью
            if (v.ticksLeft < 100) {
                // Tickets are renewed every tick once fewer than 100 remain, and also throughout
                // the chunk wait, so both areas stay loaded across spawning.
                ticket(level, new ChunkPos(Mth.floor(v.reentryPos.x) >> 4, Mth.floor(v.reentryPos.z) >> 4));
                ticket(level, new ChunkPos(Mth.floor(v.target.x) >> 4, Mth.floor(v.target.z) >> 4));
            }

            // The warning fires only on the tick the count drops from 60 to 59.
            if (v.ticksLeft == 59) {
                Component reentry = Component.translatable("message.advancedwar.icbm_reentry",
                    (int) v.target.x, (int) v.target.z)
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
                for (ServerPlayer p : level.players()) p.displayClientMessage(reentry, true);
            }

            if (v.ticksLeft > 0) continue;

            // ждём загрузки чанка точки входа, но не дольше 200 тиков
            int cx = Mth.floor(v.reentryPos.x) >> 4;
            int cz = Mth.floor(v.reentryPos.z) >> 4;
            // The post-increment lets waited run from 0 to 199 over 200 skipped ticks; on the next
            // tick 200 < 200 fails and the missile is spawned even if the chunk is still missing.
            if (!level.hasChunk(cx, cz) && v.waited++ < 200) continue;

            MissileEntity m = new MissileEntity(ModRegistry.MISSILE.get(), level);
            // load restores the saved state first, and resumeAt then moves the missile to the
            // re-entry parameter, so the order matters.
            m.load(v.entity);
            m.resumeAt(v.reentryS);
            level.addFreshEntity(m);

            AdvancedWar.LOGGER.info("[flight] {} re-enters at {}", m.getMissileType().id, m.position());
            // Removing through the iterator is required while looping over flights, and setDirty
            // makes the shorter list persist.
            it.remove();
            setDirty();
        }
    }

    // ---- persistence ----

    private static FlightManager load(CompoundTag tag, HolderLookup.Provider lookup) {
        FlightManager fm = new FlightManager();
        // With no "Flights" list, an empty list comes back, so the manager starts with no flights.
        ListTag list = tag.getList("Flights", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            Virtual v = new Virtual();
            v.entity = c.getCompound("Entity");
            v.reentryS = c.getDouble("S");
            v.ticksLeft = c.getInt("Ticks");
            v.reentryPos = new net.minecraft.world.phys.Vec3(c.getDouble("RX"), c.getDouble("RY"), c.getDouble("RZ"));
            v.target = new net.minecraft.world.phys.Vec3(c.getDouble("TX"), c.getDouble("TY"), c.getDouble("TZ"));
            fm.flights.add(v);
        }
        return fm;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Each Virtual is written as one compound; the curve parameter, countdown and both points
        // use the same keys that load reads.
        ListTag list = new ListTag();
        for (Virtual v : flights) {
            CompoundTag c = new CompoundTag();
            c.put("Entity", v.entity);
            c.putDouble("S", v.reentryS);
            c.putInt("Ticks", v.ticksLeft);
            c.putDouble("RX", v.reentryPos.x); c.putDouble("RY", v.reentryPos.y); c.putDouble("RZ", v.reentryPos.z);
            c.putDouble("TX", v.target.x);     c.putDouble("TY", v.target.y);     c.putDouble("TZ", v.target.z);
            list.add(c);
        }
        tag.put("Flights", list);
        return tag;
    }
}
