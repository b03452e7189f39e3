// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The client's view of a level. In one process it shares the server level's blocks and block entities;
 * its entities are its own client copies of the server's (players aside: the local player is the
 * client's own), fed each entity tick with what the server's packets would carry: the entity added
 * (same type, id, UUID, position and rotation), its changed synched data, its moves, motion and
 * passengers, and its removal.
 */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private final Level shown;
    /** The client copies by id (the server entity's id). */
    private final Map<Integer, Tracked> tracked = new ConcurrentSkipListMap<>();

    /** A server entity, its client copy and what was last sent of it. */
    private static final class Tracked {
        final Entity server;
        final Entity copy;
        double x, y, z;
        float yRot, xRot, yHeadRot;
        Vec3 motion;
        List<Entity> passengers = List.of();

        Tracked(Entity server, Entity copy) {
            this.server = server;
            this.copy = copy;
            sent();
        }

        void sent() {
            x = server.getX(); y = server.getY(); z = server.getZ();
            yRot = server.getYRot(); xRot = server.getXRot(); yHeadRot = server.getYHeadRot();
            motion = server.getDeltaMovement();
        }
    }

    public ClientLevel(Level shown) {
        super(shown.dimension(), true, shown);
        this.shown = shown;
    }

    @Override
    public RegistryAccess registryAccess() {
        return shown.registryAccess();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        AbstractClientPlayer player = Minecraft.getInstance().player;
        return player == null ? List.of() : List.of(player);
    }

    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }

    // ---------------------------------------------------------------- entities: the client copies and the local player
    @Override
    @Nullable
    public Entity getEntity(int id) {
        Tracked t = tracked.get(id);
        if (t != null) return t.copy;
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getId() == id ? player : null;
    }

    /** The client copies and the local player (Level's entity queries answer from these). */
    @Override
    protected List<Entity> allEntities() {
        List<Entity> l = new ArrayList<>(tracked.size() + 1);
        for (Tracked t : tracked.values()) if (!t.copy.isRemoved()) l.add(t.copy);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.level() == this) l.add(player);
        return l;
    }

    /** The client adds no entity of its own: entities come from the server (vanilla answers false here too). */
    @Override
    public boolean addFreshEntity(Entity e) {
        return false;
    }

    /**
     * The client's entity tick: first what the server's packets carry (see receive), then each copy that rides
     * nothing ticks with its passengers; then, as the local player's move-vehicle packet does, the vehicle it
     * drives goes to the server where the client moved it. The local player itself is ticked by Minecraft.tick.
     */
    public void tickEntities() {
        receive();
        LocalPlayer local = Minecraft.getInstance().player;
        for (Tracked t : new ArrayList<>(tracked.values())) {
            Entity e = t.copy;
            if (e.isRemoved() || e.isPassenger()) continue;
            tickNonPassenger(e, local);
        }
        if (local != null && local.isPassenger()) {
            Entity root = null;
            for (Tracked t : tracked.values()) if (t.copy.hasPassenger(local)) root = t.copy.getRootVehicle();
            Tracked t = root == null ? null : tracked.get(root.getId());
            if (t != null && !t.server.isRemoved() && root.isControlledByLocalInstance()) {
                t.server.absMoveTo(root.getX(), root.getY(), root.getZ(), root.getYRot(), root.getXRot());
                t.sent();
            }
        }
    }

    private void tickNonPassenger(Entity e, @Nullable LocalPlayer local) {
        e.setOldPosAndRot();
        e.tickCount++;
        e.tick();
        for (Entity p : e.getPassengers()) tickPassenger(e, p, local);
    }

    private void tickPassenger(Entity vehicle, Entity p, @Nullable LocalPlayer local) {
        if (p == local) { // ticked by Minecraft.tick; only placed on its seat here
            vehicle.positionRider(p);
            return;
        }
        if (p.isRemoved() || p.getVehicle() != vehicle) {
            p.stopRiding();
            return;
        }
        p.setOldPosAndRot();
        p.tickCount++;
        p.rideTick();
        for (Entity q : p.getPassengers()) tickPassenger(p, q, local);
    }

    /**
     * What the server's entity packets carry, read straight from the server's entities: a copy for each new one
     * (players aside), its changed synched data (SynchedEntityData.packDirty → assigned, onSyncedDataUpdated called),
     * its new position and rotation (lerpTo, unless the copy is moved by this client), motion (lerpMotion),
     * passengers, and the copy's removal when the server's entity is gone. The local player takes the id of the
     * server's player it stands for, as the login packet gives it.
     */
    private void receive() {
        LocalPlayer local = Minecraft.getInstance().player;
        Player serverPlayer = local == null ? null : shown.getPlayerByUUID(local.getUUID());
        if (serverPlayer != null && local.getId() != serverPlayer.getId()) local.setId(serverPlayer.getId());
        Map<Integer, Entity> now = new HashMap<>();
        for (Entity s : shown.getEntities((Entity) null, EVERYWHERE)) {
            if (s instanceof Player) continue;
            now.put(s.getId(), s);
            Tracked t = tracked.get(s.getId());
            if (t != null && t.server != s) { // another entity under the same id: the old one is gone
                removeCopy(t);
                t = null;
            }
            if (t == null) {
                addCopy(s);
            } else {
                update(t);
            }
        }
        for (Tracked t : new ArrayList<>(tracked.values())) {
            if (now.get(t.copy.getId()) != t.server) removeCopy(t);
        }
        for (Tracked t : tracked.values()) {
            List<Entity> passengers = new ArrayList<>();
            for (Entity p : t.server.getPassengers()) {
                Entity c = p == serverPlayer ? local : p instanceof Player ? null : getEntity(p.getId());
                if (c != null) passengers.add(c);
            }
            if (passengers.equals(t.passengers)) continue;
            for (Entity p : t.copy.getPassengers()) p.stopRiding();
            for (Entity p : passengers) p.startRiding(t.copy, true);
            t.passengers = passengers;
        }
    }

    private void addCopy(Entity s) {
        Entity c = s.getType().create(this);
        if (c == null) return;
        c.setId(s.getId());
        c.setUUID(s.getUUID());
        c.syncPacketPositionCodec(s.getX(), s.getY(), s.getZ());
        c.moveTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot());
        c.setYHeadRot(s.getYHeadRot());
        if (c instanceof LivingEntity l && s instanceof LivingEntity sl) l.yBodyRot = sl.yBodyRot;
        c.setDeltaMovement(s.getDeltaMovement());
        c.setOnGround(s.onGround());
        Tracked t = new Tracked(s, c);
        tracked.put(s.getId(), t);
        c.onAddedToLevel();
        assign(t);
    }

    private void update(Tracked t) {
        Entity s = t.server, c = t.copy;
        assign(t);
        if (s.getX() != t.x || s.getY() != t.y || s.getZ() != t.z || s.getYRot() != t.yRot || s.getXRot() != t.xRot) {
            if (!c.isControlledByLocalInstance()) c.lerpTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot(), 3);
            c.setOnGround(s.onGround());
        }
        if (s.getYHeadRot() != t.yHeadRot) c.setYHeadRot(s.getYHeadRot());
        if (!s.getDeltaMovement().equals(t.motion)) c.setDeltaMovement(s.getDeltaMovement()); // what lerpMotion does
        t.sent();
    }

    /** The server entity's changed synched values, set on the copy as the set-entity-data packet does. */
    private static void assign(Tracked t) {
        List<SynchedEntityData.DataValue<?>> values = t.server.getEntityData().packDirty();
        if (values == null) return;
        SynchedEntityData data = t.copy.getEntityData();
        for (SynchedEntityData.DataValue<?> v : values) assignValue(data, v);
        t.copy.onSyncedDataUpdated(values);
    }

    private static <T> void assignValue(SynchedEntityData data, SynchedEntityData.DataValue<T> v) {
        EntityDataAccessor<T> accessor = v.serializer().createAccessor(v.id());
        data.set(accessor, v.value(), true);
    }

    private void removeCopy(Tracked t) {
        tracked.remove(t.copy.getId(), t);
        t.copy.ejectPassengers();
        t.copy.setRemoved(Entity.RemovalReason.DISCARDED);
        t.copy.onRemovedFromLevel();
    }
}
