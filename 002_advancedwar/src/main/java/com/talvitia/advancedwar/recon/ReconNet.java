/*
 * Handles the recon tablet's network traffic. It covers drone steering, tablet and terminal
 * actions, fire missions, target areas, and a per-player status snapshot sent back to the client.
 * Four payload types travel from client to server and one, MarksData, from server to client. Each
 * server handler checks that the sender is a ServerPlayer. Where a terminal position is given, it
 * also checks that the terminal is within reach and friendly before touching terminal, tablet or
 * world state. The tablet, fire-mission and area handlers then reply with a fresh snapshot built
 * by snapshot(), so the client screen always redraws from server state after an action.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.CommandPostBlockEntity;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.aviation.UavEntity;
import com.talvitia.advancedwar.comms.CommsBlockEntity;
import com.talvitia.advancedwar.comms.CommsGrid;
import com.talvitia.advancedwar.comms.CommsNet;
import com.talvitia.advancedwar.comms.FireControl;
import com.talvitia.advancedwar.item.RemoteItem;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.side.Iff;
import com.talvitia.advancedwar.space.Orbits;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Static holder only, with no instance state. Everything it needs is read from the level, the
 * player and the payload on each call.
 */
public final class ReconNet {
    private ReconNet() {}

    /**
     * Call once during payload registration. Every payload is registered under protocol version
     * "1", so client and server must agree on that string. The single client-bound payload is
     * handed straight to ReconClientHooks without looking at the context.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        var r = event.registrar("1");
        r.playToServer(MavicControl.TYPE, MavicControl.STREAM_CODEC, ReconNet::mavic);
        r.playToServer(TabletAction.TYPE, TabletAction.STREAM_CODEC, ReconNet::tablet);
        r.playToServer(FireMission.TYPE, FireMission.STREAM_CODEC, ReconNet::fireMission);
        r.playToServer(SetArea.TYPE, SetArea.STREAM_CODEC, ReconNet::setArea);
        r.playToClient(MarksData.TYPE, MarksData.STREAM_CODEC, (p, ctx) -> ReconClientHooks.marks(p));
    }

    // ---------- Mavic keys ----------

    public record MavicControl(int id, double x, double y, double z,
                               float yaw, float pitch, int flags) implements CustomPacketPayload {
        /**
         * Payload id for drone control input. It must match on both sides or the packet is not
         * recognised.
         */
        public static final Type<MavicControl> TYPE = new Type<>(AdvancedWar.id("mavic_control"));
        /**
         * Fields are written and read in the same fixed order: id, x, y, z, yaw, pitch, flags. Any
         * change to one side must be mirrored in the other. Only the low 8 bits of flags travel,
         * and readByte sign-extends them. Flags must stay in 0..127 to arrive unchanged; 0x80, for
         * example, comes back as -128.
         */
        public static final StreamCodec<FriendlyByteBuf, MavicControl> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The drone's entity id in the sender's level, as a VarInt.
                    buf.writeVarInt(p.id);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.yaw);
                    buf.writeFloat(p.pitch);
                    buf.writeByte(p.flags);
                },
                buf -> new MavicControl(buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Looks the entity up by id in the sender's own level only. A packet naming a missing entity,
     * or one that is not a MavicEntity, is dropped without reply. The sender is passed on along
     * with the raw position, angles and flags, and applyControl does everything else.
     */
    private static void mavic(MavicControl p, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer sp && sp.level().getEntity(p.id) instanceof MavicEntity drone) {
            drone.applyControl(sp, new Vec3(p.x, p.y, p.z), p.yaw, p.pitch, p.flags);
        }
    }

    // ---------- tablet actions ----------

    /**
     * A tablet or terminal action. {@code terminal} names the terminal the action goes through; without it the
     * action works on the tablet held in the hand chosen by {@code offhand}.
     */
    public record TabletAction(int action, BlockPos pos, int arg, boolean offhand,
                               Optional<BlockPos> terminal) implements CustomPacketPayload {
        /**
         * Action codes carried as a VarInt. REQUEST has no branch in tablet(), so it and any
         * unknown code only trigger the snapshot reply. The meaning of pos and arg depends on the
         * code: arg is a mark id for FORGET, an entity id for TAKE_MAVIC and an on/off/toggle
         * choice for AUTO.
         */
        public static final int REQUEST = 0, SET_TARGET = 1, TO_REMOTE = 2, MARK = 3, FORGET = 4, TAKE_MAVIC = 5,
                AUTO = 6;

        public static final Type<TabletAction> TYPE = new Type<>(AdvancedWar.id("tablet_action"));
        /**
         * The wire order is the field order listed here: action, pos, arg, offhand, then the
         * optional terminal.
         */
        public static final StreamCodec<ByteBuf, TabletAction> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TabletAction::action,
                BlockPos.STREAM_CODEC, TabletAction::pos,
                ByteBufCodecs.VAR_INT, TabletAction::arg,
                ByteBufCodecs.BOOL, TabletAction::offhand,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), TabletAction::terminal,
                TabletAction::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Fire mission: target, optional area and the chosen shooters (block positions and entity ids) in one packet. */
    public record FireMission(BlockPos target, Optional<TargetArea> area, List<BlockPos> blocks, List<Integer> ships,
                              Optional<BlockPos> terminal) implements CustomPacketPayload {
        /**
         * Payload id for a fire mission.
         */
        public static final Type<FireMission> TYPE = new Type<>(AdvancedWar.id("fire_mission"));
        /**
         * Each shooter list is limited to 64 entries by the list codec, and a longer list is
         * rejected rather than cut. Block shooters go by position and ship shooters by entity id;
         * fireMission() turns the ids into UUIDs.
         */
        public static final StreamCodec<ByteBuf, FireMission> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, FireMission::target,
                ByteBufCodecs.optional(TargetArea.STREAM_CODEC), FireMission::area,
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(64)), FireMission::blocks,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), FireMission::ships,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), FireMission::terminal,
                FireMission::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Target area: set on the terminal in reach, or else pinned on the tablet in the given hand. */
    public record SetArea(TargetArea area, boolean offhand, Optional<BlockPos> terminal) implements CustomPacketPayload {
        /**
         * Payload id for setting a target area.
         */
        public static final Type<SetArea> TYPE = new Type<>(AdvancedWar.id("set_area"));
        /**
         * The wire order is area, offhand flag, then the optional terminal position.
         */
        public static final StreamCodec<ByteBuf, SetArea> STREAM_CODEC = StreamCodec.composite(
                TargetArea.STREAM_CODEC, SetArea::area,
                ByteBufCodecs.BOOL, SetArea::offhand,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), SetArea::terminal,
                SetArea::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Runs one fire mission. It picks the sending device (terminal or the player), builds the set
     * of chosen shooters, hands everything to FireControl.fire, then replies with a snapshot.
     */
    private static void fireMission(FireMission p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.serverLevel();
        CommsBlockEntity terminal = null;
        // A mission leaves from a terminal in reach, or from a tablet held in either hand.
        if (p.terminal().isPresent()) {
            // An out-of-reach or unfriendly terminal drops the mission silently, with no snapshot
            // reply.
            terminal = terminal(sp, p.terminal().get());
            if (terminal == null) return;
        } else if (!(sp.getMainHandItem().getItem() instanceof TabletItem)
                && !(sp.getOffhandItem().getItem() instanceof TabletItem)) {
            return;
        }
        // The set mixes BlockPos entries and entity UUIDs. Entity ids that no longer resolve in
        // this level are skipped, so an empty chosen set is possible.
        Set<Object> chosen = new HashSet<>(p.blocks);
        for (int id : p.ships) {
            if (level.getEntity(id) instanceof Entity e) chosen.add(e.getUUID());
        }
        // The device key is the terminal's block position or the player's UUID. snapshot() uses
        // the same choice for CommsNet.netOf, so both see the same net.
        Object device = terminal != null ? terminal.getBlockPos() : sp.getUUID();
        // A missing area is passed on as null, so the mission is aimed at the single target block.
        FireControl.fire(level, sp, device, p.target(), p.area().orElse(null), chosen, false);
        // The reply lets the client's screen show the new journal and shooter state.
        PacketDistributor.sendToPlayer(sp, snapshot(level, sp, terminal));
    }

    /**
     * Stores a target area either on a reachable terminal or on the tablet in the chosen hand. It
     * then reports the area's size, centre and distance, and replies with a snapshot.
     */
    private static void setArea(SetArea p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.serverLevel();
        // The area is rebuilt from its corner coordinates through TargetArea.of rather than used
        // as received.
        TargetArea a = TargetArea.of(p.area.x0(), p.area.z0(), p.area.x1(), p.area.z1());
        // The player's block Y is passed as the height for the centre. The centre becomes the
        // single point target stored next to the area.
        BlockPos c = a.center(level, sp.getBlockY());
        CommsBlockEntity terminal = null;
        if (p.terminal().isPresent()) {
            terminal = terminal(sp, p.terminal().get());
            // A failed terminal check ends the handler with no message and no snapshot.
            if (terminal == null) return;
            // The terminal keeps both the area and its centre.
            terminal.setArea(a, c);
        } else {
            ItemStack tablet = p.offhand ? sp.getOffhandItem() : sp.getMainHandItem();
            // Without a tablet in the chosen hand, nothing is stored and no reply is sent.
            if (!(tablet.getItem() instanceof TabletItem)) return;
            tablet.set(ModRegistry.TARGET.get(), c);
            // Both components are set together. SET_TARGET in tablet() removes TARGET_AREA again,
            // so only the last command decides whether an area applies.
            tablet.set(ModRegistry.TARGET_AREA.get(), a);
        }
        // Distance in the message is measured from the terminal when one is used, else from the
        // player.
        BlockPos from = terminal != null ? terminal.getBlockPos() : sp.blockPosition();
        // Distance is the square root of distSqr, truncated to an int. From (0,64,0) to a centre
        // at (30,64,40), distSqr is 2500, which gives 50. The final true shows the message on the
        // action bar.
        sp.displayClientMessage(Component.translatable("message.advancedwar.area_set", a.width(), a.depth(),
                c.getX(), c.getZ(), (int) Math.sqrt(from.distSqr(c))).withStyle(ChatFormatting.GREEN), true);
        PacketDistributor.sendToPlayer(sp, snapshot(level, sp, terminal));
    }

    /**
     * Dispatches one tablet or terminal action by code. Every action that gets past the terminal
     * check ends with a snapshot reply.
     */
    private static void tablet(TabletAction p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.serverLevel();
        // The hand's stack is read up front but only used by SET_TARGET when no terminal was
        // given.
        ItemStack tablet = p.offhand ? sp.getOffhandItem() : sp.getMainHandItem();
        CommsBlockEntity terminal = null;
        if (p.terminal().isPresent()) {
            terminal = terminal(sp, p.terminal().get());
            // An unreachable or unfriendly terminal drops the whole packet, even for actions such
            // as MARK that never use the terminal.
            if (terminal == null) return;
        }
        switch (p.action) {
            // With a terminal the target goes there. Otherwise it goes to a tablet in the chosen
            // hand. With neither, only the snapshot is sent.
            case TabletAction.SET_TARGET -> {
                if (terminal != null) {
                    terminal.setTarget(p.pos);
                    sp.displayClientMessage(Component.translatable("message.advancedwar.target_set", p.pos.getX(),
                                    p.pos.getY(), p.pos.getZ(),
                                    (int) Math.sqrt(terminal.getBlockPos().distSqr(p.pos)))
                            .withStyle(ChatFormatting.GREEN), true);
                } else if (tablet.getItem() instanceof TabletItem) {
                    // Stores an immutable copy of the position in the item component.
                    tablet.set(ModRegistry.TARGET.get(), p.pos.immutable());
                    // Removing any earlier area makes this single block the tablet's whole target.
                    tablet.remove(ModRegistry.TARGET_AREA.get());
                    sp.displayClientMessage(Component.translatable("message.advancedwar.target_set", p.pos.getX(),
                                    p.pos.getY(), p.pos.getZ(),
                                    (int) Math.sqrt(sp.blockPosition().distSqr(p.pos)))
                            .withStyle(ChatFormatting.GREEN), true);
                }
            }
            // Ignores the terminal and the hand. It retargets every pad found on the remotes the
            // player carries.
            case TabletAction.TO_REMOTE -> toRemote(sp, p.pos);
            // Player marks use kind 4 and carry the player's name as their label.
            case TabletAction.MARK -> ReconMarks.mark(level, sp.getUUID(), p.pos, (byte) 4,
                    sp.getGameProfile().getName());
            // Here arg is the id of the mark to remove from this player's marks.
            case TabletAction.FORGET -> ReconMarks.forget(level, sp.getUUID(), p.arg);
            case TabletAction.TAKE_MAVIC -> {
                // Here arg is an entity id. The confirmation only appears when takeOver reports
                // success.
                if (level.getEntity(p.arg) instanceof MavicEntity drone && drone.takeOver(sp)) {
                    sp.displayClientMessage(Component.translatable("message.advancedwar.mavic_control"), true);
                }
            }
            case TabletAction.AUTO -> {
                if (terminal != null) {
                    // arg 1 forces auto on, arg 2 forces it off, and any other value toggles it.
                    // With arg 0 and auto currently on, on becomes false.
                    boolean on = p.arg == 1 || (p.arg != 2 && !terminal.auto());
                    terminal.setAuto(on);
                    // The message reads auto() back after setting it, so it reports the state the
                    // terminal actually ended in.
                    sp.displayClientMessage(Component.translatable(terminal.auto() ? "message.advancedwar.fire.auto_on"
                                    : "message.advancedwar.fire.auto_off")
                            .withStyle(terminal.auto() ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
                }
            }
            default -> {
            }
        }
        // Sent even for REQUEST, unknown codes, and branches that did nothing.
        PacketDistributor.sendToPlayer(sp, snapshot(level, sp, terminal));
    }

    /** The terminal if the player is within reach of it and its owner is friendly — null otherwise. */
    @Nullable
    private static CommsBlockEntity terminal(ServerPlayer sp, BlockPos tp) {
        ServerLevel level = sp.serverLevel();
        // The limit compares squared distance to the block centre, so 64 means 8 blocks.
        if (sp.distanceToSqr(Vec3.atCenterOf(tp)) > 64) return null;
        // Any other block entity, or none, at that position fails the check.
        if (!(level.getBlockEntity(tp) instanceof CommsBlockEntity be)) return null;
        CommsGrid.Node node = CommsGrid.get(level).node(tp);
        // Friendliness is only checked when the comms grid knows the node and it has an owner. A
        // node that is unknown or unowned passes.
        if (node != null && node.owner() != null && !Iff.friendly(level, node.owner(), sp.getUUID())) return null;
        return be;
    }

    /**
     * Sends one target to every launch pad linked on the remotes in the player's main inventory
     * list. Remotes in the offhand are not in that list and are not seen.
     */
    private static void toRemote(ServerPlayer sp, BlockPos target) {
        int n = 0;
        for (ItemStack s : sp.getInventory().items) {
            if (!(s.getItem() instanceof RemoteItem)) continue;
            // A remote with no linked pads is skipped.
            List<GlobalPos> pads = s.get(ModRegistry.PADS.get());
            if (pads == null) continue;
            for (var g : pads) {
                // Pads may be in other dimensions. They are resolved through the server, and a
                // dimension that is not found is skipped.
                ServerLevel l = sp.server.getLevel(g.dimension());
                // Unloaded pads and positions without a RemoteLaunchable block entity are skipped
                // and not counted.
                if (l != null && l.isLoaded(g.pos()) && l.getBlockEntity(g.pos()) instanceof RemoteLaunchable rl) {
                    rl.setTargetQuiet(target);
                    // n counts pads retargeted. A pad linked on two remotes is retargeted and
                    // counted twice.
                    n++;
                }
            }
        }
        // Reports the count in green, or a red notice when no pad was reached.
        sp.displayClientMessage((n > 0 ? Component.translatable("message.advancedwar.tablet_sent", n)
                : Component.translatable("message.advancedwar.tablet_no_remote")).withStyle(
                n > 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }

    // ---------- snapshot ----------

    public record MarkInfo(int id, BlockPos pos, byte kind, String label, int age, boolean hit) {}

    /**
     * type is 0 for Orlan, 1 for Mavic and 2 for a UAV, as set in snapshot(). state carries the
     * drone's phase or mode cast to a byte.
     */
    public record DroneInfo(int id, byte type, BlockPos pos, byte state) {}

    /** A node of the net with its type and whether it is jammed. */
    public record NodeInfo(BlockPos pos, byte type, boolean jammed) {}

    /** A shooter on the net: where it is, its entity id, name, load and state. */
    public record ShooterInfo(BlockPos pos, int entity, Component name, int loaded, int state, Component loadedName) {}

    /** A journal entry of the side's fire missions; age in ticks. */
    public record JournalInfo(int age, Component shooter, BlockPos target, Component result, boolean auto) {}

    /** A track reported by a command post on the net. */
    public record TrackInfo(int id, BlockPos pos, byte kind, boolean hostile) {}

    /** Another player who is on the net. */
    public record UnitInfo(String name, BlockPos pos) {}

    /** A satellite as seen from the terminal or the player. */
    public record SatInfo(byte kind, Component name, byte rel, boolean up, int secs, Component side) {}

    /** A warning for the player; age in ticks. */
    public record WarnInfo(int age, BlockPos from, Optional<BlockPos> to, String type) {}

    /** Everything the tablet wants on one screen. */
    public record MarksData(List<MarkInfo> marks, List<DroneInfo> drones, int net, boolean hq,
                            List<TrackInfo> tracks, List<UnitInfo> units,
                            List<NodeInfo> nodes, List<ShooterInfo> shooters, List<JournalInfo> journal,
                            boolean auto, List<SatInfo> sats, List<WarnInfo> warnings) implements CustomPacketPayload {
        /**
         * Payload id for the server-to-client snapshot.
         */
        public static final Type<MarksData> TYPE = new Type<>(AdvancedWar.id("recon_marks"));
        /**
         * Each list goes out as a VarInt count followed by its entries. The writer trims marks to
         * 512, drones to 64, tracks to 512, units to 256, nodes to 512 and shooters to 128, and
         * the reader clamps these counts to the same figures. Journal, satellites and warnings are
         * limited instead in snapshot() to 8, 24 and 6, which lie under the reader's limits of 64,
         * 64 and 16.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarksData> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The count written matches the subList below, so the reader consumes exactly
                    // the entries written.
                    buf.writeVarInt(Math.min(p.marks.size(), 512));
                    for (MarkInfo m : p.marks.subList(0, Math.min(p.marks.size(), 512))) {
                        buf.writeVarInt(m.id);
                        buf.writeBlockPos(m.pos);
                        buf.writeByte(m.kind);
                        // writeUtf refuses strings longer than 64 characters, so mark labels must
                        // fit that limit or encoding fails.
                        buf.writeUtf(m.label, 64);
                        buf.writeVarInt(m.age);
                        buf.writeBoolean(m.hit);
                    }
                    buf.writeVarInt(Math.min(p.drones.size(), 64));
                    for (DroneInfo d : p.drones.subList(0, Math.min(p.drones.size(), 64))) {
                        buf.writeVarInt(d.id);
                        buf.writeByte(d.type);
                        buf.writeBlockPos(d.pos);
                        buf.writeByte(d.state);
                    }
                    // net is the member count of the net, 0 when there is none.
                    buf.writeVarInt(p.net);
                    buf.writeBoolean(p.hq);
                    buf.writeVarInt(Math.min(p.tracks.size(), 512));
                    for (TrackInfo t : p.tracks.subList(0, Math.min(p.tracks.size(), 512))) {
                        buf.writeVarInt(t.id);
                        buf.writeBlockPos(t.pos);
                        buf.writeByte(t.kind);
                        buf.writeBoolean(t.hostile);
                    }
                    buf.writeVarInt(Math.min(p.units.size(), 256));
                    for (UnitInfo u : p.units.subList(0, Math.min(p.units.size(), 256))) {
                        // Unit names must fit in 32 characters.
                        buf.writeUtf(u.name, 32);
                        buf.writeBlockPos(u.pos);
                    }
                    buf.writeVarInt(Math.min(p.nodes.size(), 512));
                    for (NodeInfo n : p.nodes.subList(0, Math.min(p.nodes.size(), 512))) {
                        buf.writeBlockPos(n.pos);
                        buf.writeByte(n.type);
                        buf.writeBoolean(n.jammed);
                    }
                    buf.writeVarInt(Math.min(p.shooters.size(), 128));
                    for (ShooterInfo x : p.shooters.subList(0, Math.min(p.shooters.size(), 128))) {
                        buf.writeBlockPos(x.pos);
                        buf.writeVarInt(x.entity);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, x.name);
                        buf.writeVarInt(x.loaded);
                        buf.writeVarInt(x.state);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, x.loadedName);
                    }
                    buf.writeVarInt(p.journal.size());
                    for (JournalInfo j : p.journal) {
                        buf.writeVarInt(j.age);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, j.shooter);
                        buf.writeBlockPos(j.target);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, j.result);
                        buf.writeBoolean(j.auto);
                    }
                    buf.writeBoolean(p.auto);
                    buf.writeVarInt(p.sats.size());
                    for (SatInfo s : p.sats) {
                        buf.writeByte(s.kind);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, s.name);
                        buf.writeByte(s.rel);
                        buf.writeBoolean(s.up);
                        buf.writeVarInt(s.secs);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, s.side);
                    }
                    buf.writeVarInt(p.warnings.size());
                    for (WarnInfo w : p.warnings) {
                        buf.writeVarInt(w.age);
                        buf.writeBlockPos(w.from);
                        // An optional target goes out as a presence flag followed by the position
                        // only when present. The reader mirrors this.
                        buf.writeBoolean(w.to.isPresent());
                        w.to.ifPresent(buf::writeBlockPos);
                        // Warning types must fit in 32 characters.
                        buf.writeUtf(w.type, 32);
                    }
                },
                buf -> {
                    // The reader must follow the writer's field order exactly. A mismatch shifts
                    // every later field.
                    int n = Math.min(buf.readVarInt(), 512);
                    List<MarkInfo> marks = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        marks.add(new MarkInfo(buf.readVarInt(), buf.readBlockPos(), buf.readByte(),
                                buf.readUtf(64), buf.readVarInt(), buf.readBoolean()));
                    }
                    int m = Math.min(buf.readVarInt(), 64);
                    List<DroneInfo> drones = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) {
                        drones.add(new DroneInfo(buf.readVarInt(), buf.readByte(), buf.readBlockPos(),
                                buf.readByte()));
                    }
                    // Net size and HQ flag sit between the drone and track lists, as in the
                    // writer.
                    int net = buf.readVarInt();
                    boolean hq = buf.readBoolean();
                    int nt = Math.min(buf.readVarInt(), 512);
                    List<TrackInfo> tracks = new ArrayList<>(nt);
                    for (int i = 0; i < nt; i++) {
                        tracks.add(new TrackInfo(buf.readVarInt(), buf.readBlockPos(), buf.readByte(),
                                buf.readBoolean()));
                    }
                    int nu = Math.min(buf.readVarInt(), 256);
                    List<UnitInfo> units = new ArrayList<>(nu);
                    for (int i = 0; i < nu; i++) {
                        units.add(new UnitInfo(buf.readUtf(32), buf.readBlockPos()));
                    }
                    int nn = Math.min(buf.readVarInt(), 512);
                    List<NodeInfo> nodes = new ArrayList<>(nn);
                    for (int i = 0; i < nn; i++) {
                        nodes.add(new NodeInfo(buf.readBlockPos(), buf.readByte(), buf.readBoolean()));
                    }
                    int ns = Math.min(buf.readVarInt(), 128);
                    List<ShooterInfo> shooters = new ArrayList<>(ns);
                    for (int i = 0; i < ns; i++) {
                        shooters.add(new ShooterInfo(buf.readBlockPos(), buf.readVarInt(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readVarInt(),
                                buf.readVarInt(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));
                    }
                    int nj = Math.min(buf.readVarInt(), 64);
                    List<JournalInfo> journal = new ArrayList<>(nj);
                    for (int i = 0; i < nj; i++) {
                        journal.add(new JournalInfo(buf.readVarInt(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readBlockPos(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readBoolean()));
                    }
                    boolean auto = buf.readBoolean();
                    int nsat = Math.min(buf.readVarInt(), 64);
                    List<SatInfo> sats = new ArrayList<>(nsat);
                    for (int i = 0; i < nsat; i++) {
                        sats.add(new SatInfo(buf.readByte(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readByte(),
                                buf.readBoolean(), buf.readVarInt(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));
                    }
                    int nw = Math.min(buf.readVarInt(), 16);
                    List<WarnInfo> warnings = new ArrayList<>(nw);
                    for (int i = 0; i < nw; i++) {
                        int age = buf.readVarInt();
                        BlockPos from = buf.readBlockPos();
                        // Reads the position only when the presence flag was true, matching the
                        // writer.
                        var to = buf.readBoolean() ? Optional.of(buf.readBlockPos()) : Optional.<BlockPos>empty();
                        warnings.add(new WarnInfo(age, from, to, buf.readUtf(32)));
                    }
                    // Argument order follows the record, not the wire order.
                    return new MarksData(marks, drones, net, hq, tracks, units, nodes, shooters, journal,
                            auto, sats, warnings);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Builds one player's status view. It gathers their marks, friendly drones nearby, the net
     * they are on (reached via the terminal or their UUID), shooters, journal, satellites and
     * warnings. The result is sent by every tablet, fire-mission and area handler. Ages are
     * computed as game ticks since the stored time.
     */
    public static MarksData snapshot(ServerLevel level, ServerPlayer sp, @Nullable CommsBlockEntity terminal) {
        // A single time value so all ages in one snapshot are consistent.
        long now = level.getGameTime();
        List<MarkInfo> marks = new ArrayList<>();
        for (ReconMarks.Mark m : ReconMarks.marks(level, sp.getUUID())) {
            // A mark counts as hit when its hit count is above zero.
            marks.add(new MarkInfo(m.id(), m.pos(), m.kind(), m.label(), (int) (now - m.time()), m.hit() > 0));
        }
        List<DroneInfo> drones = new ArrayList<>();
        // The box starts as the player's block and grows by 1024 on each horizontal side and 512
        // up and down. That makes it 2049 by 1025 by 2049 blocks.
        AABB box = new AABB(sp.blockPosition()).inflate(1024, 512, 1024);
        // No entity is excluded. The predicate keeps only the three drone classes, so the loop
        // below sees nothing else.
        for (var e : level.getEntities((Entity) null, box,
                en -> en instanceof OrlanEntity || en instanceof MavicEntity || en instanceof UavEntity)) {
            // Orlan and Mavic drones must have the player's own UUID as their side. Allied
            // players' drones of these kinds are not listed.
            if (e instanceof OrlanEntity o && sp.getUUID().equals(o.getSide())) {
                drones.add(new DroneInfo(o.getId(), (byte) 0, o.blockPosition(), (byte) o.phase()));
            } else if (e instanceof MavicEntity m && sp.getUUID().equals(m.getSide())) {
                drones.add(new DroneInfo(m.getId(), (byte) 1, m.blockPosition(), (byte) m.mode()));
            } else if (e instanceof UavEntity u && !u.enemy() && u.getSide() != null
                    && Iff.friendly(level, u.getSide(), sp.getUUID())) {
                drones.add(new DroneInfo(u.getId(), (byte) 2, u.blockPosition(), (byte) u.phase()));
            }
        }
        List<TrackInfo> tracks = new ArrayList<>();
        List<UnitInfo> units = new ArrayList<>();
        List<NodeInfo> nodes = new ArrayList<>();
        // The net is found by the terminal's position when a terminal is used, else by the
        // player's UUID. This matches the device key in fireMission().
        CommsNet.Net net = CommsNet.netOf(level, terminal != null ? terminal.getBlockPos() : sp.getUUID());
        if (net != null) {
            // tracks are deduplicated by id across the command posts of the net
            Set<Integer> seen = new HashSet<>();
            for (CommsNet.Member m : net.members()) {
                // Type 4 members become units, type 3 become nodes plus a source of tracks, and
                // every other type becomes a plain node. Type 4 members never appear in the node
                // list.
                switch (m.type) {
                    case 4 -> {
                        // The player is left out of their own unit list, as are members not found
                        // as ServerPlayers in this level.
                        if (m.key instanceof UUID u && !u.equals(sp.getUUID())
                                && level.getPlayerByUUID(u) instanceof ServerPlayer o) {
                            units.add(new UnitInfo(o.getGameProfile().getName(), o.blockPosition()));
                        }
                    }
                    case 3 -> {
                        // The key of a type 3 member is used as its block position.
                        BlockPos pp = (BlockPos) m.key;
                        nodes.add(new NodeInfo(pp, m.type, m.jammed));
                        // Unloaded command posts still appear as nodes but add no tracks.
                        if (level.isLoaded(pp) && level.getBlockEntity(pp) instanceof CommandPostBlockEntity cp) {
                            for (CommandPostBlockEntity.Track t : cp.ownTracks()) {
                                // seen.add returns false for an id already taken from another
                                // post, so the first post listing a track wins.
                                if (seen.add(t.id())) {
                                    tracks.add(new TrackInfo(t.id(), BlockPos.containing(t.pos()), t.kind(),
                                            t.hostile()));
                                }
                            }
                        }
                    }
                    // Other members are placed by the block containing their position.
                    default -> nodes.add(new NodeInfo(BlockPos.containing(m.pos), m.type, m.jammed));
                }
            }
        }
        // shooters on the net and the side's latest journal entries
        List<ShooterInfo> shooters = new ArrayList<>();
        List<JournalInfo> journal = new ArrayList<>();
        if (net != null) {
            // Shooters and journal stay empty when there is no net.
            for (var sh : FireControl.shooters(level, net)) {
                shooters.add(new ShooterInfo(sh.pos(), sh.entityId(), sh.name(), sh.loaded(), sh.state(),
                        sh.loadedName()));
            }
            for (var j : FireControl.journal(net.side)) {
                // Only the first 8 journal entries in the order FireControl returns them are kept.
                if (journal.size() >= 8) break;
                journal.add(new JournalInfo((int) (now - j.time()), j.shooter(), j.target(), j.result(), j.auto()));
            }
        }
        // satellites as seen from the terminal, or from the player without one
        BlockPos at = terminal != null ? terminal.getBlockPos() : sp.blockPosition();
        List<SatInfo> sats = new ArrayList<>();
        for (Orbits.View v : Orbits.views(level, sp.getUUID(), at)) {
            // At most 24 satellites are sent.
            if (sats.size() >= 24) break;
            // The kind goes out as its enum ordinal in one byte, so the client must use the same
            // enum order.
            sats.add(new SatInfo((byte) v.kind().ordinal(), v.name(), v.rel(), v.up(), v.secs(), v.side()));
        }
        // warnings for the player, capped
        List<WarnInfo> warnings = new ArrayList<>();
        for (Orbits.Warning w : Orbits.warnings(level, sp.getUUID())) {
            // At most 6 warnings are sent.
            if (warnings.size() >= 6) break;
            warnings.add(new WarnInfo((int) (now - w.time()), w.from(),
                    Optional.ofNullable(w.to()), w.type()));
        }
        // Without a net, the size is 0 and hq is false. Without a terminal, auto is false.
        return new MarksData(marks, drones, net == null ? 0 : net.members().size(),
                net != null && net.hq(), tracks, units, nodes, shooters, journal,
                terminal != null && terminal.auto(), sats, warnings);
    }
}
