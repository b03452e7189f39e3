/*
 * Handles the recon tablet, the comms terminal and drone control on the server, and sends each
 * player a snapshot of what they can see. It registers three client-to-server payloads and one
 * server-to-client payload. Tablet and fire-mission requests may name a comms terminal, which has
 * to pass the range and friendliness check in terminal(). Without a terminal they act through the
 * player, and a fire mission then also needs a tablet held in either hand. Each accepted tablet or
 * fire-mission request is answered with snapshot(), which gathers marks, own drones, net members,
 * tracks, shooters, the fire journal, satellite views and warnings into a size-capped MarksData
 * whose writer and reader must stay in step field by field.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.CommandPostBlockEntity;
import com.talvitia.advancedwar.api.RemoteLaunchable;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static handlers, the snapshot builder and the payload records; the private
 * constructor keeps it from being instantiated.
 */
public final class ReconNet {
    private ReconNet() {
    }

    /**
     * Registers each payload with its codec and handler under registrar version "1". The three
     * play-to-server payloads run on the handlers below, and MarksData, the single play-to-client
     * payload, is handed straight to ReconClientHooks.marks on the receiving side.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(MavicControl.TYPE, MavicControl.STREAM_CODEC, ReconNet::mavic);
        r.playToServer(TabletAction.TYPE, TabletAction.STREAM_CODEC, ReconNet::tablet);
        r.playToServer(FireMission.TYPE, FireMission.STREAM_CODEC, ReconNet::fireMission);
        r.playToClient(MarksData.TYPE, MarksData.STREAM_CODEC, (p, ctx) -> ReconClientHooks.marks(p));
    }

    private static void mavic(MavicControl p, IPayloadContext ctx) {
        // A context whose player is not a server player gets no reply at all, and every handler
        // here starts with this same guard.
        if (!(ctx.player() instanceof ServerPlayer sp)) {
            return;
        }
        // The payload id is an entity network id looked up in the sender's own level. Anything
        // other than a MavicEntity is ignored, and the sender is passed on so that applyControl
        // sees who is steering.
        if (sp.level().getEntity(p.id()) instanceof MavicEntity d) {
            d.applyControl(sp, new Vec3(p.x(), p.y(), p.z()), p.yaw(), p.pitch(), p.flags());
        }
    }

    /** Resolve a comms terminal the player may use: in range and owned by them or an ally. */
    @Nullable
    private static CommsBlockEntity terminal(ServerPlayer sp, BlockPos tp) {
        // The range check compares squared distance to the block centre against 64, which is 8
        // blocks: a player 9 blocks away gives 81 > 64 and is refused. The block entity must also
        // be a comms terminal.
        ServerLevel level = sp.serverLevel();
        if (sp.distanceToSqr(Vec3.atCenterOf(tp)) > 64.0 || !(level.getBlockEntity(tp) instanceof CommsBlockEntity be)) {
            return null;
        }
        // Ownership comes from the comms grid node at that position. A missing node or a node
        // without an owner is accepted, and access is refused only when the owner is not friendly
        // to the player according to Iff.
        CommsGrid.Node node = CommsGrid.get(level).node(tp);
        if (node != null && node.owner() != null && !Iff.friendly(level, node.owner(), sp.getUUID())) {
            return null;
        }
        return be;
    }

    private static void fireMission(FireMission p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) {
            return;
        }
        // A fire mission can be authorised in two ways: by a named terminal that terminal()
        // accepts, or, when no terminal is named, by a tablet in either hand. A named terminal
        // that is rejected never falls back to the tablet, and neither refusal sends a snapshot.
        ServerLevel level = sp.serverLevel();
        CommsBlockEntity terminal = null;
        if (p.terminal().isPresent()) {
            terminal = terminal(sp, p.terminal().get());
            if (terminal == null) {
                return; // machine is gone / not yours -- refuse
            }
        } else if (!(sp.getMainHandItem().getItem() instanceof TabletItem)
                && !(sp.getOffhandItem().getItem() instanceof TabletItem)) {
            return; // without a terminal, a held tablet is required
        }
        // The chosen set mixes key types, taking block positions straight from the payload and
        // UUIDs for ship entities, so FireControl.fire receives both kinds in one set. Repeated
        // positions collapse into one entry.
        Set<Object> chosen = new HashSet<>(p.blocks());
        // Ship ids are entity network ids; any that no longer resolve in this level are skipped
        // rather than failing the whole mission.
        for (int id : p.ships()) {
            Entity e = level.getEntity(id);
            if (e != null) {
                chosen.add(e.getUUID());
            }
        }
        // The device key picks the net the order goes through: the terminal's position, or the
        // player's UUID when firing from a tablet. snapshot chooses its CommsNet.netOf key the
        // same way.
        Object device = terminal != null ? terminal.getBlockPos() : sp.getUUID();
        FireControl.fire(level, sp, device, p.target(), chosen, false);
        // The reply is built after firing, so it carries shooter states and journal entries as
        // they stand once FireControl.fire has returned.
        PacketDistributor.sendToPlayer(sp, snapshot(level, sp, terminal));
    }

    private static void tablet(TabletAction p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) {
            return;
        }
        ServerLevel level = sp.serverLevel();
        // The client's offhand flag chooses which hand is read. The stack is touched only by
        // SET_TARGET without a terminal, and only if it really is a TabletItem.
        ItemStack tablet = p.offhand() ? sp.getOffhandItem() : sp.getMainHandItem();
        CommsBlockEntity terminal = null;
        // A named terminal that fails terminal() aborts the whole request, including the refresh
        // snapshot at the end.
        if (p.terminal().isPresent()) {
            // acting through a comms terminal instead of a held tablet
            terminal = terminal(sp, p.terminal().get());
            if (terminal == null) {
                return;
            }
        }
        // Action codes are the constants on TabletAction. Every branch, including unknown codes,
        // falls through to the snapshot reply below.
        switch (p.action()) {
            case TabletAction.REQUEST -> { /* just refresh */ }
            case TabletAction.SET_TARGET -> {
                if (terminal != null) {
                    // On the terminal path the target is kept on the terminal, and the reported
                    // distance is measured from the terminal block, truncated to int. Example:
                    // terminal at (0,64,0) and target (30,64,40) give distSqr 2500, shown as 50.
                    terminal.setTarget(p.pos());
                    sp.displayClientMessage(Component.translatable("message.advancedwar.target_set",
                            p.pos().getX(), p.pos().getY(), p.pos().getZ(),
                            (int) Math.sqrt(terminal.getBlockPos().distSqr(p.pos()))).withStyle(ChatFormatting.GREEN), true);
                } else if (tablet.getItem() instanceof TabletItem) {
                    // On the tablet path the target is stored as an item data component on the
                    // held stack, as an immutable position, and the distance is measured from the
                    // player's block position. With neither a terminal nor a tablet in the chosen
                    // hand, nothing is set and no message appears.
                    tablet.set(ModRegistry.TARGET.get(), p.pos().immutable());
                    sp.displayClientMessage(Component.translatable("message.advancedwar.target_set",
                            p.pos().getX(), p.pos().getY(), p.pos().getZ(),
                            (int) Math.sqrt(sp.blockPosition().distSqr(p.pos()))).withStyle(ChatFormatting.GREEN), true);
                }
            }
            // Pushes the target to the launch pads linked by the remotes the player carries.
            case TabletAction.TO_REMOTE -> toRemote(sp, p.pos());
            // Marks are stored per player UUID, with the player's profile name as the label; marks
            // made from this action always get kind byte 4.
            case TabletAction.MARK -> ReconMarks.mark(level, sp.getUUID(), p.pos(), (byte) 4, sp.getGameProfile().getName());
            // For FORGET, arg carries the mark id, the same value sent to the client as
            // MarkInfo.id.
            case TabletAction.FORGET -> ReconMarks.forget(level, sp.getUUID(), p.arg());
            case TabletAction.TAKE_MAVIC -> {
                // For TAKE_MAVIC, arg is the drone's entity network id. The confirmation appears
                // only when takeOver returns true.
                if (level.getEntity(p.arg()) instanceof MavicEntity d && d.takeOver(sp)) {
                    sp.displayClientMessage(Component.translatable("message.advancedwar.mavic_control"), true);
                }
            }
            case TabletAction.AUTO -> {
                if (terminal != null) {
                    // arg 1 forces auto mode on, arg 2 forces it off, and any other value toggles
                    // it: arg 0 while auto is on gives false. Without a terminal this action only
                    // refreshes the snapshot.
                    boolean on = p.arg() == 1 || (p.arg() != 2 && !terminal.auto());
                    terminal.setAuto(on);
                    // The message and its colour read auto() back after setAuto, so they show the
                    // state the terminal actually holds.
                    sp.displayClientMessage(Component.translatable(terminal.auto()
                            ? "message.advancedwar.fire.auto_on" : "message.advancedwar.fire.auto_off")
                            .withStyle(terminal.auto() ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
                }
            }
            default -> {
            }
        }
        // The snapshot is built with the same terminal that was resolved above, so the client's
        // view matches the device it acted through.
        PacketDistributor.sendToPlayer(sp, snapshot(level, sp, terminal));
    }

    /** Sends a target to the pads linked by every RemoteItem in the inventory. */
    private static void toRemote(ServerPlayer sp, BlockPos target) {
        // n counts pads updated, not remotes: two remotes each linked to three loaded pads give 6.
        // A pad linked from two remotes is set and counted twice.
        int n = 0;
        // Only the main inventory list is scanned; a remote in the offhand or armour slots is not
        // examined.
        for (ItemStack s : sp.getInventory().items) {
            if (!(s.getItem() instanceof RemoteItem)) {
                continue;
            }
            // A remote stack that has no pad list yet is skipped.
            List<GlobalPos> pads = s.get(ModRegistry.PADS.get());
            if (pads == null) {
                continue;
            }
            for (GlobalPos g : pads) {
                // Each pad is resolved in its own dimension. A pad in an unknown dimension, in an
                // unloaded chunk, or whose block entity is not RemoteLaunchable is skipped
                // silently.
                ServerLevel l = sp.server.getLevel(g.dimension());
                if (l != null && l.isLoaded(g.pos()) && l.getBlockEntity(g.pos()) instanceof RemoteLaunchable rl) {
                    rl.setTargetQuiet(target);
                    n++;
                }
            }
        }
        // The message is green with the pad count when at least one pad took the target, and red
        // when none did.
        sp.displayClientMessage((n > 0
                ? Component.translatable("message.advancedwar.tablet_sent", n)
                : Component.translatable("message.advancedwar.tablet_no_remote")
        ).withStyle(n > 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }

    /**
     * Builds the whole client view for one player, relative to the terminal when one is given. All
     * ages are game ticks, computed as now minus the stored time: a mark made at tick 1000 and
     * read at tick 1600 has age 600.
     */
    public static MarksData snapshot(ServerLevel level, ServerPlayer sp,
                                     @Nullable CommsBlockEntity terminal) {
        long now = level.getGameTime();
        List<MarkInfo> marks = new ArrayList<>();
        for (ReconMarks.Mark m : ReconMarks.marks(level, sp.getUUID())) {
            // hit is sent as a flag, so any positive hit count becomes true.
            marks.add(new MarkInfo(m.id(), m.pos(), m.kind(), m.label(), (int) (now - m.time()), m.hit() > 0));
        }
        List<DroneInfo> drones = new ArrayList<>();
        // The search box is the player's one-block box inflated by 1024 on each horizontal side
        // and 512 vertically, about 2049 by 1025 by 2049 blocks.
        AABB box = new AABB(sp.blockPosition()).inflate(1024, 512, 1024);
        for (Entity e : level.getEntities((Entity) null, box,
                en -> en instanceof OrlanEntity || en instanceof MavicEntity)) {
            // Only drones whose side equals the player's UUID are added, and the cap is checked
            // before each one, so the list holds at most 64 entries. Foreign drones use up
            // iterations but not slots.
            if (drones.size() >= 64) {
                break;
            }
            if (e instanceof OrlanEntity o && sp.getUUID().equals(o.getSide())) {
                // Orlan drones are sent as type 0 with their phase as state; Mavic drones as type
                // 1 with their mode.
                drones.add(new DroneInfo(o.getId(), (byte) 0, o.blockPosition(), (byte) o.phase()));
            } else if (e instanceof MavicEntity m && sp.getUUID().equals(m.getSide())) {
                drones.add(new DroneInfo(m.getId(), (byte) 1, m.blockPosition(), (byte) m.mode()));
            }
        }
        // Own air tracks from the net's command posts, other players in the net, and the remaining net nodes.
        List<TrackInfo> tracks = new ArrayList<>();
        List<UnitInfo> units = new ArrayList<>();
        List<NodeInfo> nodes = new ArrayList<>();
        // A null net leaves tracks, units, nodes, shooters and the journal empty, and the member
        // count is reported as 0.
        CommsNet.Net net = CommsNet.netOf(
                level, terminal != null ? terminal.getBlockPos() : sp.getUUID());
        if (net != null) {
            // seen removes repeated tracks by id across command posts, so a track reported by two
            // posts appears once.
            Set<Integer> seen = new HashSet<>();
            for (var m : net.members()) {
                switch (m.type) {
                    // Type 3 members are keyed by block position. Each one becomes a node and,
                    // when its chunk is loaded and the block there is a command post, also adds
                    // that post's own tracks.
                    case 3 -> {
                        BlockPos pp = (BlockPos) m.key;
                        if (nodes.size() < 512) {
                            nodes.add(new NodeInfo(pp, m.type, m.jammed));
                        }
                        if (level.isLoaded(pp) && level.getBlockEntity(pp)
                                instanceof CommandPostBlockEntity cp) {
                            for (CommandPostBlockEntity.Track t : cp.ownTracks()) {
                                if (tracks.size() < 512 && seen.add(t.id())) {
                                    // BlockPos.containing floors each coordinate of the track's
                                    // position.
                                    tracks.add(new TrackInfo(t.id(), BlockPos.containing(t.pos()), t.kind(), t.hostile()));
                                }
                            }
                        }
                    }
                    case 4 -> {
                        // Type 4 members are players keyed by UUID. The viewer is left out, only
                        // players found in this level are listed, and such members never appear as
                        // nodes.
                        if (units.size() < 256 && m.key instanceof UUID u && !u.equals(sp.getUUID())
                                && level.getPlayerByUUID(u) instanceof ServerPlayer o) {
                            units.add(new UnitInfo(o.getGameProfile().getName(), o.blockPosition()));
                        }
                    }
                    default -> {
                        if (nodes.size() < 512) {
                            // Every other member type becomes a plain node at the block containing
                            // the member's position.
                            nodes.add(new NodeInfo(BlockPos.containing(m.pos), m.type, m.jammed));
                        }
                    }
                }
            }
        }
        // Shooters in the net and the latest fire journal entries of its side.
        List<ShooterInfo> shooters = new ArrayList<>();
        List<JournalInfo> journal = new ArrayList<>();
        if (net != null) {
            // At most 128 shooters and the first 8 journal entries that FireControl returns for
            // the net's side are kept.
            for (var x : FireControl.shooters(level, net)) {
                if (shooters.size() >= 128) {
                    break;
                }
                shooters.add(new ShooterInfo(x.pos(), x.entityId(), x.name(), x.loaded(), x.state(), x.loadedName()));
            }
            for (var j : FireControl.journal(net.side)) {
                if (journal.size() >= 8) {
                    break;
                }
                journal.add(new JournalInfo((int) (now - j.time()), j.shooter(), j.target(), j.result(), j.auto()));
            }
        }
        // Satellite views are computed from the terminal's position when a terminal is used,
        // otherwise from the player's block.
        BlockPos at = terminal != null ? terminal.getBlockPos() : sp.blockPosition();
        List<SatInfo> sats = new ArrayList<>();
        for (Orbits.View v : Orbits.views(level, sp.getUUID(), at)) {
            if (sats.size() >= 24) {
                break;
            }
            // The kind is sent as the enum ordinal, so the order of the Orbits view kinds is part
            // of the wire format.
            sats.add(new SatInfo((byte) v.kind().ordinal(), v.name(), v.rel(), v.up(), v.secs(), v.side()));
        }
        List<WarnInfo> warnings = new ArrayList<>();
        // Warnings are looked up per player; at most 6 are kept, and a null destination becomes an
        // empty Optional.
        for (Orbits.Warning w : Orbits.warnings(level, sp.getUUID())) {
            if (warnings.size() >= 6) {
                break;
            }
            warnings.add(new WarnInfo((int) (now - w.time()), w.from(), Optional.ofNullable(w.to()), w.type()));
        }
        // net carries the member count. auto is true only for a terminal in auto mode, so a tablet
        // view always reports it as off.
        return new MarksData(marks, drones, net == null ? 0 : net.members().size(), net != null && net.hq(),
                tracks, units, nodes, shooters, journal, terminal != null && terminal.auto(), sats, warnings);
    }

    // ---- payloads --------------------------------------------------------

    /** Client -> server: control input for a Mavic drone. */
    public record MavicControl(int id, double x, double y, double z, float yaw, float pitch, int flags)
            implements CustomPacketPayload {
        /**
         * Wire layout is a varint id, three doubles, two floats and one byte of flags. readByte
         * sign-extends, so flags read back unchanged only within 0 to 127: 200 would arrive as
         * -56.
         */
        public static final Type<MavicControl> TYPE = new Type<>(AdvancedWar.id("mavic_control"));
        public static final StreamCodec<FriendlyByteBuf, MavicControl> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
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

    /** Client -> server: tablet and terminal menu actions. {@code pos} doubles as target / mark pos. */
    public record TabletAction(int action, BlockPos pos, int arg, boolean offhand,
                               Optional<BlockPos> terminal) implements CustomPacketPayload {
        /**
         * These codes travel as the action varint and are dispatched by the switch in
         * ReconNet.tablet; any other value is treated like REQUEST.
         */
        public static final int REQUEST = 0;
        public static final int SET_TARGET = 1;
        public static final int TO_REMOTE = 2;
        public static final int MARK = 3;
        public static final int FORGET = 4;
        public static final int TAKE_MAVIC = 5;
        /** arg: 1 = on, 2 = off, anything else = toggle. */
        public static final int AUTO = 6;
        public static final Type<TabletAction> TYPE = new Type<>(AdvancedWar.id("tablet_action"));
        /**
         * The composite codec encodes fields in the listed order. The optional terminal is written
         * as a presence flag followed by the position only when it is present.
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

    /** Client -> server: a fire mission on a target with the chosen shooter blocks and ships.
     *  A present terminal fires through that terminal's net; without one a held tablet is required. */
    public record FireMission(BlockPos target, List<BlockPos> blocks, List<Integer> ships,
                              Optional<BlockPos> terminal)
            implements CustomPacketPayload {
        public static final Type<FireMission> TYPE = new Type<>(AdvancedWar.id("fire_mission"));
        /**
         * Each list is limited to 64 entries by its codec, which bounds how many blocks and ships
         * one request can name.
         */
        public static final StreamCodec<ByteBuf, FireMission> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, FireMission::target,
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(64)), FireMission::blocks,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), FireMission::ships,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), FireMission::terminal,
                FireMission::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * age is ticks since the mark was made; hit is true once the stored hit count is positive.
     */
    public record MarkInfo(int id, BlockPos pos, byte kind, String label, int age, boolean hit) {
    }

    /**
     * entity and pos come straight from FireControl.shooters; loaded, state and the two names are
     * passed through unchanged.
     */
    public record ShooterInfo(BlockPos pos, int entity, Component name, int loaded,
                              int state, Component loadedName) {
    }

    /**
     * age is in ticks since the journal entry was recorded; auto is copied from the entry.
     */
    public record JournalInfo(int age, Component shooter, BlockPos target, Component result, boolean auto) {
    }

    /**
     * type 0 pairs with an Orlan phase and type 1 with a Mavic mode, both narrowed to a byte.
     */
    public record DroneInfo(int id, byte type, BlockPos pos, byte state) {
    }

    /**
     * pos is the block containing the track's exact position; id is the key used to remove
     * repeated tracks.
     */
    public record TrackInfo(int id, BlockPos pos, byte kind, boolean hostile) {
    }

    public record UnitInfo(String name, BlockPos pos) {
    }

    /**
     * type is the comms member type, so type 3 nodes are command posts.
     */
    public record NodeInfo(BlockPos pos, byte type, boolean jammed) {
    }

    public record SatInfo(byte kind, Component name, byte rel, boolean up, int secs, Component side) {
    }

    /**
     * to is empty when the warning has no destination; age is in ticks since the warning was
     * recorded.
     */
    public record WarnInfo(int age, BlockPos from, Optional<BlockPos> to, String type) {
    }

    /**
     * net is the comms net member count, 0 without a net; hq and auto are false when there is no
     * net or no terminal respectively.
     */
    public record MarksData(List<MarkInfo> marks, List<DroneInfo> drones, int net, boolean hq,
                            List<TrackInfo> tracks, List<UnitInfo> units, List<NodeInfo> nodes,
                            List<ShooterInfo> shooters, List<JournalInfo> journal, boolean auto,
                            List<SatInfo> sats, List<WarnInfo> warnings) implements CustomPacketPayload {
        public static final Type<MarksData> TYPE = new Type<>(AdvancedWar.id("recon_marks"));
        /**
         * The codec works on RegistryFriendlyByteBuf because the component codec used for names
         * needs that buffer type. The writer emits the sections in a fixed order, each list
         * prefixed by a varint count, and the reader has to consume them in exactly that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarksData> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.marks.size());
                    for (MarkInfo m : p.marks) {
                        buf.writeVarInt(m.id);
                        buf.writeBlockPos(m.pos);
                        buf.writeByte(m.kind);
                        // writeUtf refuses strings longer than its limit, so mark labels must stay
                        // within 64 characters, and unit names and warning types within 32.
                        buf.writeUtf(m.label, 64);
                        buf.writeVarInt(m.age);
                        buf.writeBoolean(m.hit);
                    }
                    buf.writeVarInt(p.drones.size());
                    for (DroneInfo d : p.drones) {
                        buf.writeVarInt(d.id);
                        buf.writeByte(d.type);
                        buf.writeBlockPos(d.pos);
                        buf.writeByte(d.state);
                    }
                    // The member count and HQ flag sit between the drone and track sections, and
                    // the reader takes them in the same place.
                    buf.writeVarInt(p.net);
                    buf.writeBoolean(p.hq);
                    buf.writeVarInt(p.tracks.size());
                    for (TrackInfo t : p.tracks) {
                        buf.writeVarInt(t.id);
                        buf.writeBlockPos(t.pos);
                        buf.writeByte(t.kind);
                        buf.writeBoolean(t.hostile);
                    }
                    buf.writeVarInt(p.units.size());
                    for (UnitInfo u : p.units) {
                        buf.writeUtf(u.name, 32);
                        buf.writeBlockPos(u.pos);
                    }
                    buf.writeVarInt(p.nodes.size());
                    for (NodeInfo n : p.nodes) {
                        buf.writeBlockPos(n.pos);
                        buf.writeByte(n.type);
                        buf.writeBoolean(n.jammed);
                    }
                    buf.writeVarInt(p.shooters.size());
                    for (ShooterInfo x : p.shooters) {
                        buf.writeBlockPos(x.pos);
                        buf.writeVarInt(x.entity);
                        // Shooter names and loaded names are full text components, not plain
                        // strings, so styling and translation keys reach the client.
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
                        // The optional destination is a boolean presence flag, followed by the
                        // position only when it is present.
                        buf.writeBoolean(w.to.isPresent());
                        w.to.ifPresent(buf::writeBlockPos);
                        buf.writeUtf(w.type, 32);
                    }
                },
                buf -> {
                    // Each decoded count is clamped before its list is allocated, so a corrupt
                    // count cannot size a huge list. snapshot's caps for drones, tracks, units,
                    // nodes, shooters, journal, satellites and warnings are at or below these
                    // clamps.
                    int n = Math.min(buf.readVarInt(), 512);
                    List<MarkInfo> marks = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        marks.add(new MarkInfo(buf.readVarInt(), buf.readBlockPos(),
                                buf.readByte(), buf.readUtf(64), buf.readVarInt(), buf.readBoolean()));
                    }
                    int m = Math.min(buf.readVarInt(), 64);
                    List<DroneInfo> drones = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) {
                        drones.add(new DroneInfo(buf.readVarInt(), buf.readByte(),
                                buf.readBlockPos(), buf.readByte()));
                    }
                    // The member count and HQ flag are read here, between the drones and the
                    // tracks, to match the writer.
                    int net = buf.readVarInt();
                    boolean hq = buf.readBoolean();
                    int nt = Math.min(buf.readVarInt(), 512);
                    List<TrackInfo> tracks = new ArrayList<>(nt);
                    for (int i = 0; i < nt; i++) {
                        tracks.add(new TrackInfo(buf.readVarInt(), buf.readBlockPos(),
                                buf.readByte(), buf.readBoolean()));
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
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                buf.readVarInt(), buf.readVarInt(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));
                    }
                    int nj = Math.min(buf.readVarInt(), 64);
                    List<JournalInfo> journal = new ArrayList<>(nj);
                    for (int i = 0; i < nj; i++) {
                        journal.add(new JournalInfo(buf.readVarInt(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                buf.readBlockPos(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                buf.readBoolean()));
                    }
                    // The terminal auto flag comes after the journal and before the satellites, in
                    // the writer's order.
                    boolean auto = buf.readBoolean();
                    int nsat = Math.min(buf.readVarInt(), 64);
                    List<SatInfo> sats = new ArrayList<>(nsat);
                    for (int i = 0; i < nsat; i++) {
                        sats.add(new SatInfo(buf.readByte(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                buf.readByte(), buf.readBoolean(), buf.readVarInt(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));
                    }
                    int nw = Math.min(buf.readVarInt(), 16);
                    List<WarnInfo> warnings = new ArrayList<>(nw);
                    for (int i = 0; i < nw; i++) {
                        int age = buf.readVarInt();
                        BlockPos from = buf.readBlockPos();
                        // The presence flag decides whether a position follows, mirroring the
                        // writer's ifPresent.
                        Optional<BlockPos> to = buf.readBoolean()
                                ? Optional.of(buf.readBlockPos()) : Optional.empty();
                        warnings.add(new WarnInfo(age, from, to, buf.readUtf(32)));
                    }
                    return new MarksData(marks, drones, net, hq, tracks, units, nodes,
                            shooters, journal, auto, sats, warnings);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
