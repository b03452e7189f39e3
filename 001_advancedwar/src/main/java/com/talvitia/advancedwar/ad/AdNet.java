/*
 * Carries the air defense traffic between server and client: three payload records with their
 * codecs, a registration method, and the server-side handler for scope buttons. A client scope
 * sends ScopeAction. scopeAction checks that the sender is near a command post, applies a mode
 * change when the action is 0 to 2, and otherwise changes nothing. Once those checks pass it
 * always answers with a fresh ScopeData snapshot, which is why -1 works as a plain refresh. Server
 * gun code calls tracers() to send one Tracers packet to each nearby player. Both client-bound
 * payloads are handed to AdClientHooks.
 */
package com.talvitia.advancedwar.ad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.client.AdClientHooks;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Air defense packets: the scope picture, the scope controls, and the gun tracers. */
public final class AdNet {
    private AdNet() {}

    /**
     * All three payloads share the registrar version "1". The byte layouts below carry no version
     * of their own, so any codec change must be made on both ends.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Tracers.TYPE, Tracers.STREAM_CODEC,
                (tracers, ctx) -> AdClientHooks.tracers(tracers));
        r.playToClient(ScopeData.TYPE, ScopeData.STREAM_CODEC,
                (data, ctx) -> AdClientHooks.scope(data));
        // This is the only payload accepted from clients, so it is the only input here that needs
        // range and distance checks.
        r.playToServer(ScopeAction.TYPE, ScopeAction.STREAM_CODEC, AdNet::scopeAction);
    }

    /** A scope button: a mode change (0 to 2), or -1 to re-send the data. */
    private static void scopeAction(ScopeAction p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // Compares squared distances to avoid a square root: 48 squared is 2304, measured from the
        // centre of the post block.
        if (sp.distanceToSqr(p.post().getCenter()) > 48 * 48) return; // the post has to be near
        // If the position no longer holds a command post, the handler returns without sending any
        // reply.
        if (!(sp.level().getBlockEntity(p.post()) instanceof CommandPostBlockEntity cp)) return;
        ServerLevel level = sp.serverLevel();
        // Any action outside 0 to 2, including REQUEST, or a value such as 3, leaves the mode
        // alone and falls through to the resend.
        if (p.action() >= 0 && p.action() <= 2) cp.setNetworkMode(level, p.action());
        PacketDistributor.sendToPlayer(sp, cp.snapshot(level)); // fresh picture with the control state
    }

    /** Tracers for every player within 320 blocks of the muzzle. */
    public static void tracers(ServerLevel level, Vec3 from, Vec3 aim, int rounds, float speed, BlockPos gun, float spread) {
        Tracers p = new Tracers(gun, from, aim, rounds, speed, spread);
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(from) < 320.0 * 320.0) {
                PacketDistributor.sendToPlayer(player, p);
            }
        }
    }


    /** One track on the scope. */
    public record Blip(float dx, float dz, float y, float vx, float vz, float speed, byte kind, byte flags) {
        /**
         * The flags are bits and can be combined: HOSTILE and ENGAGED together give 5, and
         * is(ENGAGED) tests 5 & 4 = 4, which is non-zero and so true.
         */
        public static final byte HOSTILE = 1;
        public static final byte DECOY = 2;
        public static final byte ENGAGED = 4;

        public boolean is(byte f) { return (flags & f) != 0; }

        /**
         * Writes six floats and then two bytes, 26 bytes per blip. read must consume them in
         * exactly this order.
         */
        static void write(FriendlyByteBuf b, Blip x) {
            b.writeFloat(x.dx);
            b.writeFloat(x.dz);
            b.writeFloat(x.y);
            b.writeFloat(x.vx);
            b.writeFloat(x.vz);
            b.writeFloat(x.speed);
            b.writeByte(x.kind);
            b.writeByte(x.flags);
        }

        /**
         * Java evaluates arguments from left to right, so the reads line up with the fields in
         * write order.
         */
        static Blip read(FriendlyByteBuf b) {
            return new Blip(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readByte(), b.readByte());
        }
    }

    /** One air defense site on the scope. */
    public record SiteInfo(float dx, float dz, String type, int ammo, int capacity, byte mode, short radius) {
        /**
         * type is capped at 32 characters and radius is sent as 16 bits, so only values from
         * -32768 to 32767 come back unchanged.
         */
        static void write(FriendlyByteBuf b, SiteInfo s) {
            b.writeFloat(s.dx);
            b.writeFloat(s.dz);
            b.writeUtf(s.type, 32);
            b.writeVarInt(s.ammo);
            b.writeVarInt(s.capacity);
            b.writeByte(s.mode);
            b.writeShort(s.radius);
        }

        static SiteInfo read(FriendlyByteBuf b) {
            return new SiteInfo(b.readFloat(), b.readFloat(), b.readUtf(32), b.readVarInt(),
                    b.readVarInt(), b.readByte(), b.readShort());
        }
    }

    /** The picture a scope is watching: its tracks, its sites and the threat count. */
    public record ScopeData(BlockPos post, int range, List<Blip> blips, List<SiteInfo> sites, int threats) implements CustomPacketPayload {
        public static final Type<ScopeData> TYPE = new Type<>(AdvancedWar.id("scope_data"));

        public static final StreamCodec<FriendlyByteBuf, ScopeData> STREAM_CODEC = StreamCodec.of(
                (b, d) -> {
                    b.writeBlockPos(d.post);
                    b.writeVarInt(d.range);
                    // At most 2048 blips and 512 sites are written; any extra entries are dropped.
                    // The count written always equals the number of entries that follow it.
                    b.writeVarInt(Math.min(d.blips.size(), 2048));
                    for (Blip x : d.blips.subList(0, Math.min(d.blips.size(), 2048))) Blip.write(b, x);
                    b.writeVarInt(Math.min(d.sites.size(), 512));
                    for (SiteInfo s : d.sites.subList(0, Math.min(d.sites.size(), 512))) SiteInfo.write(b, s);
                    b.writeVarInt(d.threats);
                },
                b -> {
                    BlockPos post = b.readBlockPos();
                    int range = b.readVarInt();
                    // The reader applies the same caps, which bounds the list allocation even if a
                    // larger count arrives.
                    int n = Math.min(b.readVarInt(), 2048);
                    List<Blip> blips = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) blips.add(Blip.read(b));
                    int m = Math.min(b.readVarInt(), 512);
                    List<SiteInfo> sites = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) sites.add(SiteInfo.read(b));
                    // threats is read last to match its position in the encoder.
                    return new ScopeData(post, range, blips, sites, b.readVarInt());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A button on the scope: a mode change, or -1 to re-send the picture. */
    public record ScopeAction(BlockPos post, int action) implements CustomPacketPayload {
        public static final int REQUEST = -1;
        public static final Type<ScopeAction> TYPE = new Type<>(AdvancedWar.id("scope_action"));

        /**
         * Encodes the position first and the action as a var-int after it. Negative actions such
         * as REQUEST still round-trip.
         */
        public static final StreamCodec<ByteBuf, ScopeAction> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ScopeAction::post,
                ByteBufCodecs.VAR_INT, ScopeAction::action,
                ScopeAction::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A burst of tracers from a gun. */
    public record Tracers(BlockPos gun, Vec3 from, Vec3 aim, int rounds, float speed, float spread) implements CustomPacketPayload {
        public static final Type<Tracers> TYPE = new Type<>(AdvancedWar.id("tracers"));

        /**
         * from is sent as doubles but aim as floats, so aim loses precision. rounds is sent as one
         * signed byte, so it comes back unchanged only for values from -128 to 127.
         */
        public static final StreamCodec<FriendlyByteBuf, Tracers> STREAM_CODEC = StreamCodec.of(
                (b, t) -> {
                    b.writeBlockPos(t.gun);
                    b.writeDouble(t.from.x);
                    b.writeDouble(t.from.y);
                    b.writeDouble(t.from.z);
                    b.writeFloat((float) t.aim.x);
                    b.writeFloat((float) t.aim.y);
                    b.writeFloat((float) t.aim.z);
                    b.writeByte(t.rounds);
                    b.writeFloat(t.speed);
                    b.writeFloat(t.spread);
                },
                b -> new Tracers(b.readBlockPos(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vec3(b.readFloat(), b.readFloat(), b.readFloat()), b.readByte(), b.readFloat(), b.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
