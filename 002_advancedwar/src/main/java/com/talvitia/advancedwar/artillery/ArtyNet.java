/*
 * Defines and registers the one client-to-server payload that controls an MLRS block entity. A
 * packet carries the block position, an action code, a target position and an integer value. The
 * handler runs only for a server player within 64 blocks of a block entity of that type, then
 * passes the action on to it.
 */
package com.talvitia.advancedwar.artillery;

import com.talvitia.advancedwar.AdvancedWar;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ArtyNet {

    private ArtyNet() {
    }

    /**
     * target is read only by SET_TARGET and value only by SET_SALVO; other actions ignore them.
     */
    public record MlrsAction(BlockPos pos, int action, BlockPos target, int value) implements CustomPacketPayload {

        public static final int SET_TARGET = 0;

        public static final int SET_SALVO = 1;

        public static final int FIRE = 2;

        public static final int ABORT = 3;

        public static final int PACK = 4;

        public static final Type<MlrsAction> TYPE = new Type<>(AdvancedWar.id("mlrs_action"));

        public static final StreamCodec<ByteBuf, MlrsAction> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, MlrsAction::pos,
                ByteBufCodecs.VAR_INT, MlrsAction::action,
                BlockPos.STREAM_CODEC, MlrsAction::target,
                ByteBufCodecs.VAR_INT, MlrsAction::value,
                MlrsAction::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under payload version "1".
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(MlrsAction.TYPE, MlrsAction.STREAM_CODEC, ArtyNet::handle);
    }

    private static void handle(MlrsAction p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        // Compares squared distance to 64*64=4096, a 64-block radius from the block centre;
        // farther packets are dropped without reply.
        if (player.distanceToSqr(p.pos().getCenter()) > 64 * 64) return;
        // Also drops packets whose position holds no MlrsBlockEntity, for example after the block
        // is broken.
        if (!(player.level().getBlockEntity(p.pos()) instanceof MlrsBlockEntity be)) return;
        switch (p.action()) {
            case MlrsAction.SET_TARGET -> be.setTarget(p.target(), null, player);
            case MlrsAction.SET_SALVO -> be.setSalvo(p.value());
            case MlrsAction.FIRE -> be.fire(player);
            case MlrsAction.ABORT -> be.abort(player);
            case MlrsAction.PACK -> be.pack(player);
            // Unknown action codes are ignored.
            default -> {
            }
        }
    }
}
