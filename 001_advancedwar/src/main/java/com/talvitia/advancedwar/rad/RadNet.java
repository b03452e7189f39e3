/*
 * Defines the one client-bound payload, which carries a dosimeter readout, and registers it so
 * that each received packet is handed to RadClient.status. Radiation.tick fills it with the
 * computed dose rate, the stored dose and the protection multiplier.
 */
package com.talvitia.advancedwar.rad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.rad.client.RadClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Client-bound radiation status payload and its registration. */
public final class RadNet {
    private RadNet() {
    }

    /** Dosimeter readout: dose rate here, accumulated dose, protection factor. */
    public record Status(float rate, float dose, float protection) implements CustomPacketPayload {
        public static final Type<Status> TYPE = new Type<>(AdvancedWar.id("rad_status"));
        /**
         * Rate, dose and protection are written as three floats in that order and read back
         * through the canonical constructor, so any change to the record's fields must be mirrored
         * in this list.
         */
        public static final StreamCodec<ByteBuf, Status> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, Status::rate,
                ByteBufCodecs.FLOAT, Status::dose,
                ByteBufCodecs.FLOAT, Status::protection,
                Status::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Mod-bus listener, registered in {@link RadModule#init(net.neoforged.bus.api.IEventBus)}. */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // The payload is registered only for the server-to-client direction, and the handler
        // ignores the context and passes the decoded record straight on.
        r.playToClient(Status.TYPE, Status.STREAM_CODEC,
                (Status status, IPayloadContext ctx) -> RadClient.status(status));
    }
}
