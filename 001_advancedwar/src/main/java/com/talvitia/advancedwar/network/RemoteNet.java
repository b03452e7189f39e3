/*
 * Serves the handheld remote's screen over three payloads: Request and Action arrive from the
 * client, and Status goes back. Both server handlers first require a RemoteItem in the hand the
 * packet names, and they answer with a PadInfo for every pad stored on that stack. Each pad is
 * found through one resolver that loads and tickets its chunk, so every status build touches the
 * chunk of every bound pad. Action indices are positions in the stack's pad list, in the order
 * that Status lists them.
 */
package com.talvitia.advancedwar.network;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.RemoteLaunchable;
import com.talvitia.advancedwar.client.ClientHooksProxy;
import com.talvitia.advancedwar.item.RemoteItem;
import com.talvitia.advancedwar.world.FlightManager;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Networking for the handheld remote control. The remote stores pads as dimension-qualified
 * {@link GlobalPos}, so the pads are resolved on the server and the result pushed back to the screen.
 *
 * <p>Flow: the screen asks for status → the server resolves every bound pad, loading its chunk and
 * placing a ticket via {@link FlightManager#ticket} → actions (set target / launch / abort / unbind)
 * operate on the selected indices → status is re-sent so the screen reflects the result.
 */
public final class RemoteNet {

    /**
     * These are the Action.action codes; the first three share their values with PadActionPayload,
     * but UNBIND exists only here and edits the remote's stored list rather than a pad.
     */
    public static final int SET_TARGET = 0;
    public static final int LAUNCH = 1;
    public static final int ABORT = 2;
    public static final int UNBIND = 3;

    /* Extra pad states reported to the screen. */
    public static final int MISSING = 6, OTHER_DIMENSION = 7;

    private RemoteNet() {}

    /**
     * Registers on the registrar that Network.register passes in, so these payloads share its
     * version string.
     */
    public static void register(PayloadRegistrar r) {
        r.playToServer(Request.TYPE, Request.STREAM_CODEC, RemoteNet::handleRequest);
        r.playToServer(Action.TYPE, Action.STREAM_CODEC, RemoteNet::handleAction);
        r.playToClient(Status.TYPE, Status.STREAM_CODEC,
                (p, ctx) -> ClientHooksProxy.handleRemoteStatus(p));
    }

    /**
     * Returns the stack in the requested hand only if it holds a RemoteItem, otherwise
     * ItemStack.EMPTY, which both handlers treat as a reason to ignore the packet.
     */
    private static ItemStack remoteInHand(ServerPlayer player, boolean offhand) {
        ItemStack s = player.getItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        return s.getItem() instanceof RemoteItem ? s : ItemStack.EMPTY;
    }

    /**
     * A request naming a hand without a remote gets no reply at all.
     */
    private static void handleRequest(Request p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ItemStack stack = remoteInHand(player, p.offhand());
        if (!stack.isEmpty()) sendStatus(player, stack);
    }

    /**
     * Builds one PadInfo per stored pad in list order, so index i on the screen equals index i in
     * RemoteItem.pads, which Action indices depend on.
     */
    private static void sendStatus(ServerPlayer player, ItemStack stack) {
        List<PadInfo> list = new ArrayList<>();
        for (GlobalPos gp : RemoteItem.pads(stack)) list.add(info(player, gp));
        PacketDistributor.sendToPlayer(player, new Status(list));
    }

    /** Resolve a stored position to its pad, loading the chunk, or null if the dimension or pad is missing. */
    private static RemoteLaunchable pad(ServerPlayer player, GlobalPos gp) {
        // An unknown dimension yields null, which info reports as MISSING and the actions skip or
        // count as refused.
        ServerLevel level = player.server.getLevel(gp.dimension());
        if (level == null) return null;
        BlockPos pos = gp.pos();
        // Loads the chunk when it is not loaded yet, so the block entity lookup below can find the
        // pad.
        if (!level.isLoaded(pos)) level.getChunk(pos);
        ChunkPos cp = new ChunkPos(pos);
        // Keeps the pad's chunk ticketed.
        FlightManager.ticket(level, cp);
        // Any block entity that is not a RemoteLaunchable, and an empty position, both resolve to
        // null.
        return level.getBlockEntity(pos) instanceof RemoteLaunchable pad ? pad : null;
    }

    private static PadInfo info(ServerPlayer player, GlobalPos gp) {
        RemoteLaunchable pad = pad(player, gp);
        // A missing pad still keeps its stored position, with an empty key, zero count, countdown
        // -1 and no aim.
        if (pad == null) return new PadInfo(gp, "", 0, MISSING, -1, Optional.empty());
        int state = pad.remoteState();
        // A ready pad in a dimension other than the player's is reported as such.
        if (state == 0 && !gp.dimension().equals(player.level().dimension())) {
            state = OTHER_DIMENSION;
        }
        // getTarget may be null, and Optional.ofNullable turns that into an empty aim.
        return new PadInfo(gp, pad.remoteLoadedKey(), pad.remoteLoadedCount(), state,
                pad.getCountdown(), Optional.ofNullable(pad.getTarget()));
    }

    private static void handleAction(Action p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ItemStack stack = remoteInHand(player, p.offhand());
        if (stack.isEmpty()) return;

        // The list is read once; the index filtering, every lookup and the UNBIND rebuild all use
        // this snapshot.
        List<GlobalPos> pads = RemoteItem.pads(stack);
        // Drop indices outside the current binding; keep the order they were sent in.
        Set<Integer> idx = new LinkedHashSet<>();
        // Duplicates collapse too: with three pads, sent indices [2, 0, 2, 9] become the ordered
        // set {2, 0}.
        for (int i : p.indices()) if (i >= 0 && i < pads.size()) idx.add(i);
        // The stagger is held to 0–200 ticks, so a sent 500 becomes 200 and -5 becomes 0.
        int interval = Mth.clamp(p.interval(), 0, 200);

        switch (p.action()) {
            case SET_TARGET -> {
                // Only resolved pads are counted, so the message reports n rather than idx.size().
                int n = 0;
                for (int i : idx) {
                    RemoteLaunchable pad = pad(player, pads.get(i));
                    if (pad != null) { pad.setTargetQuiet(p.target()); n++; }
                }
                BlockPos t = p.target();
                player.displayClientMessage(Component.translatable("message.advancedwar.remote_targeted",
                        n, t.getX(), t.getY(), t.getZ()).withStyle(ChatFormatting.GREEN), true);
            }
            case LAUNCH -> {
                int ok = 0, failed = 0;
                Component reason = null;
                for (int i : idx) {
                    RemoteLaunchable pad = pad(player, pads.get(i));
                    // The delay passed to tryStart is ok * interval: with interval 20, the first
                    // three pads that accept get 0, 20 and 40, and a refused pad does not advance
                    // the stagger.
                    Component err = pad == null
                            ? Component.translatable("message.advancedwar.remote_missing")
                            : pad.tryStart(player, ok * interval);
                    // A null error means started; only the first refusal reason is kept for the
                    // message, and later ones are just counted.
                    if (err == null) { ok++; }
                    else { failed++; if (reason == null) reason = err; }
                }
                // With no failures, including when no index survived filtering, the plain message
                // reports ok; otherwise the partial message carries ok, failed and the first
                // reason.
                Component msg = failed == 0
                        ? Component.translatable("message.advancedwar.remote_launch", ok)
                                .withStyle(ChatFormatting.GOLD)
                        : Component.translatable("message.advancedwar.remote_launch_partial", ok, failed, reason)
                                .withStyle(ChatFormatting.YELLOW);
                player.displayClientMessage(msg, true);
                // This logs every launch request, even one that started nothing, with the clamped
                // interval.
                AdvancedWar.LOGGER.info("[remote] {} launches {} pads ({} refused), interval {} ticks",
                        player.getGameProfile().getName(), ok, failed, interval);
            }
            case ABORT -> {
                int n = 0;
                for (int i : idx) {
                    RemoteLaunchable pad = pad(player, pads.get(i));
                    // A pad counts only when abortQuiet returns true.
                    if (pad != null && pad.abortQuiet()) n++;
                }
                player.displayClientMessage(Component.translatable("message.advancedwar.remote_aborted", n)
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            case UNBIND -> {
                List<GlobalPos> left = new ArrayList<>();
                // Keeps every unselected pad in its original order; resolution is not needed, so
                // missing or unreachable entries can be removed too.
                for (int i = 0; i < pads.size(); i++) if (!idx.contains(i)) left.add(pads.get(i));
                RemoteItem.setPads(stack, left);
                // The reported count is the number of valid distinct indices removed.
                player.displayClientMessage(Component.translatable("message.advancedwar.remote_unbound_n", idx.size())
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            // Unknown codes change nothing but still get the status reply below.
            default -> {}
        }
        // Always send the updated status back.
        sendStatus(player, stack);
    }

    /** Client → server: the remote's screen asks for the status of its bound pads. */
    public record Request(boolean offhand) implements CustomPacketPayload {
        /**
         * The single boolean picks which hand the server checks for the remote.
         */
        public static final Type<Request> TYPE = new Type<>(AdvancedWar.id("remote_request"));
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC =
                ByteBufCodecs.BOOL.map(Request::new, Request::offhand);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Apply {@link #action()} to the pads at {@link #indices()}. */
    public record Action(boolean offhand, int action, List<Integer> indices, BlockPos target, int interval)
            implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(AdvancedWar.id("remote_action"));
        /**
         * Indices are a VAR_INT list limited to 16 entries, and target is sent even for actions
         * that ignore it; interval is clamped by the server, not by this codec.
         */
        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Action::offhand,
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), Action::indices,
                BlockPos.STREAM_CODEC, Action::target,
                ByteBufCodecs.VAR_INT, Action::interval,
                Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One screen row: state is the pad's remoteState, MISSING or OTHER_DIMENSION, and aim is the
     * pad's target if it has one.
     */
    public record PadInfo(GlobalPos pos, String loaded, int count, int state, int countdown,
                          Optional<BlockPos> aim) {
        public static final StreamCodec<ByteBuf, PadInfo> STREAM_CODEC = StreamCodec.composite(
                GlobalPos.STREAM_CODEC, PadInfo::pos,
                ByteBufCodecs.STRING_UTF8, PadInfo::loaded,
                ByteBufCodecs.VAR_INT, PadInfo::count,
                ByteBufCodecs.VAR_INT, PadInfo::state,
                ByteBufCodecs.VAR_INT, PadInfo::countdown,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), PadInfo::aim,
                PadInfo::new);

        public boolean hasTarget() {
            return aim.isPresent();
        }

        /**
         * With no aim this returns BlockPos.ZERO, so check hasTarget first to tell a real origin
         * target from none.
         */
        public BlockPos target() {
            return aim.orElse(BlockPos.ZERO);
        }
    }

    /** Server → client: the current state of every bound pad, in binding order. */
    public record Status(List<PadInfo> pads) implements CustomPacketPayload {
        public static final Type<Status> TYPE = new Type<>(AdvancedWar.id("remote_status"));
        /**
         * The PadInfo list is limited to 16 entries, which bounds how many pads one status can
         * carry.
         */
        public static final StreamCodec<ByteBuf, Status> STREAM_CODEC =
                PadInfo.STREAM_CODEC.apply(ByteBufCodecs.list(16)).map(Status::new, Status::pads);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
