/*
 * Carries one launch-pad command from a client to the server: the pad's position, an integer
 * action code and a target position, serialized in that order by a composite codec.
 */
package com.talvitia.advancedwar.network;

import com.talvitia.advancedwar.AdvancedWar;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server launch-pad control. */
public record PadActionPayload(BlockPos pos, int action, BlockPos target) implements CustomPacketPayload {

    /**
     * These codes are what Network.handlePad switches on, and that handler reads target only for
     * SET_TARGET, though target is always encoded.
     */
    public static final int SET_TARGET = 0;
    public static final int LAUNCH = 1;
    public static final int ABORT = 2;

    public static final Type<PadActionPayload> TYPE = new Type<>(AdvancedWar.id("pad_action"));

    /**
     * The action travels as a VAR_INT, so any int decodes; codes other than 0–2 reach the
     * handler's empty default case and do nothing.
     */
    public static final StreamCodec<ByteBuf, PadActionPayload> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, PadActionPayload::pos,
        ByteBufCodecs.VAR_INT, PadActionPayload::action,
        BlockPos.STREAM_CODEC, PadActionPayload::target,
        PadActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
