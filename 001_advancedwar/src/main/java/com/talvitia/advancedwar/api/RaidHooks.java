package com.talvitia.advancedwar.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Event hooks for activity in a raid. Each hook is a replaceable field that does nothing by
 * default; {@link #STRUCK} holds additional struck listeners.
 */
public final class RaidHooks {

    /** Notified when an entity is downed. */
    public static Consumer<Entity> downed = e -> {};
    /** Notified when an entity is struck, with its position. */
    public static BiConsumer<Entity, Vec3> struck = (e, at) -> {};

    /** Additional struck listeners. */
    public static final List<BiConsumer<Entity, Vec3>> STRUCK = new CopyOnWriteArrayList<>();

    private RaidHooks() {}

    /**
     * Replacing the downed field takes effect on the next call. Only one downed handler runs at a
     * time.
     */
    public static void downed(Entity e) { downed.accept(e); }

    public static void struck(Entity e, Vec3 at) {
        // The replaceable field runs first, then each entry of STRUCK in insertion order.
        struck.accept(e, at);
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners may be added or removed
        // during dispatch.
        for (BiConsumer<Entity, Vec3> l : STRUCK) {
            l.accept(e, at);
        }
    }
}
