/*
 * Defines the single custom payload that makes a client open a comms block's terminal, and wires
 * it into NeoForge networking. The record's codec is BlockPos's own stream codec mapped onto the
 * record, so the wire form is just the position. register must run during the payload registration
 * event for the type to be sendable.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.AdvancedWar;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network payloads of the comms net. */
public final class CommsPackets {

    private CommsPackets() {
    }

    /** Tells the client to open the terminal of the comms block at the given position. */
    public record OpenTerminal(BlockPos pos) implements CustomPacketPayload {

        public static final Type<OpenTerminal> TYPE =
                new Type<>(AdvancedWar.id("open_terminal"));
        /**
         * Encoding reads pos(), and decoding wraps the decoded position with the record
         * constructor.
         */
        public static final StreamCodec<ByteBuf, OpenTerminal> STREAM_CODEC = BlockPos.STREAM_CODEC
                .map(OpenTerminal::new, OpenTerminal::pos);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads registered here share protocol version "1". playToClient accepts them only from
        // server to client, and the handler passes just the decoded position on to the client
        // hook.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(OpenTerminal.TYPE, OpenTerminal.STREAM_CODEC,
                (payload, ctx) -> CommsClientHooks.openTerminal(payload.pos()));
    }
}
