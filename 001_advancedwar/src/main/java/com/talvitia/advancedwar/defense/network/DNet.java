/*
 * Declares the single client-to-server payload that carries a player's FPV drone steering,
 * together with its stream codec and the handler that applies it. The codec writes the entity id
 * as a varint, then the three position doubles, yaw, pitch and one flags byte, and reads them back
 * in the same order. On receipt, the handler looks up the id in the sender's level and forwards
 * the values only when the entity is an FpvDroneEntity.
 */
package com.talvitia.advancedwar.defense.network;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The defense system's networking.
 *
 * <ul>
 *   <li><b>Client → server: {@link FpvControl}</b> — a controlling player's
 *       steering for their FPV drone (desired position/heading + flags). The
 *       server applies it to the drone entity.</li>
 * </ul>
 */
public final class DNet {

    private DNet() {}

    /** Controller → server: steer my FPV drone. */
    public record FpvControl(int id, double x, double y, double z, float yaw, float pitch, int flags)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FpvControl> TYPE =
                new CustomPacketPayload.Type<>(AdvancedWar.id("fpv_control"));
        /**
         * Writer and reader must keep the same field order or every later field is misread. Flags
         * travel as one byte, so only the low 8 bits survive and readByte sign-extends them, e.g.
         * flags 200 arrives as -56.
         */
        public static final StreamCodec<FriendlyByteBuf, FpvControl> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.id);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.yaw);
                    buf.writeFloat(p.pitch);
                    buf.writeByte(p.flags);
                },
                buf -> new FpvControl(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat(), buf.readByte()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Registers the defense payloads. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to the registrar is the version label attached to these payload
        // registrations.
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(FpvControl.TYPE, FpvControl.STREAM_CODEC, DNet::handleFpv);
    }

    /**
     * Senders that are not a ServerPlayer are ignored. The id is resolved only in the sender's own
     * level, so a missing id or a non-drone entity is dropped silently. The sender is passed on to
     * applyControl with the steering values.
     */
    private static void handleFpv(FpvControl p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        net.minecraft.world.entity.Entity e = sp.serverLevel().getEntity(p.id());
        if (e instanceof FpvDroneEntity drone) {
            drone.applyControl(sp, new Vec3(p.x(), p.y(), p.z()), p.yaw(), p.pitch(), p.flags());
        }
    }
}
