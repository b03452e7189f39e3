/*
 * Carries one effect event from the server to a client: an integer kind, a world position and a
 * radius. The composite codec serializes it, and the registered type identifies it on the wire.
 */
package com.talvitia.advancedwar.network;

import com.talvitia.advancedwar.AdvancedWar;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server→client: play the explosion effect at (x,y,z). */
public record FxPayload(int kind, double x, double y, double z, float radius) implements CustomPacketPayload {

    public static final int SMALL = 0, BIG = 1, NUKE = 2, AIRBURST = 3, THERMOBARIC = 4, TSUNAMI = 5;

    public static final Type<FxPayload> TYPE = new Type<>(AdvancedWar.id("fx"));

    /**
     * The fields are written in this order (kind as a VAR_INT, then x, y and z as doubles, then
     * radius as a float) and are read back in the same order into the canonical constructor, so
     * reordering any line breaks decoding.
     */
    public static final StreamCodec<ByteBuf, FxPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, FxPayload::kind,
        ByteBufCodecs.DOUBLE, FxPayload::x,
        ByteBufCodecs.DOUBLE, FxPayload::y,
        ByteBufCodecs.DOUBLE, FxPayload::z,
        ByteBufCodecs.FLOAT, FxPayload::radius,
        FxPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
