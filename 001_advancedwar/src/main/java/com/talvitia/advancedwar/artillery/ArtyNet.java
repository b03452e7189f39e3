/*
 * Defines one client-to-server packet that carries MLRS control commands and routes each one to
 * the block entity at the packet's position. register binds the record's stream codec and the
 * handle method to the packet type. handle runs for each received packet. It drops the packet
 * unless it came from a server player within 64 blocks of the position and that position holds an
 * MlrsBlockEntity, and otherwise dispatches on the action code.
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

/**
 * Artillery packets, registered through RegisterPayloadHandlersEvent.
 */
public final class ArtyNet {

    private ArtyNet() {}

    /**
     * Single MLRS/TOS control packet. Action: 0=set target(pos), 1=set salvo(value), 2=fire, 3=abort,
     * 4=pack.
     */
    public record MlrsAction(BlockPos pos, int action, BlockPos target, int value) implements CustomPacketPayload {

        /**
         * Action codes; the switch in handle matches on these constants, so a client must send the
         * same numbers.
         */
        public static final int SET_TARGET = 0;
        public static final int SET_SALVO = 1;
        public static final int FIRE = 2;
        public static final int ABORT = 3;
        public static final int PACK = 4;

        public static final CustomPacketPayload.Type<MlrsAction> TYPE =
                new CustomPacketPayload.Type<>(AdvancedWar.id("mlrs_action"));

        /**
         * Wire order is pos, action, target, value, and every packet carries all four fields even
         * when its action reads only some of them, as FIRE does.
         */
        public static final StreamCodec<ByteBuf, MlrsAction> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, MlrsAction::pos,
                ByteBufCodecs.VAR_INT, MlrsAction::action,
                BlockPos.STREAM_CODEC, MlrsAction::target,
                ByteBufCodecs.VAR_INT, MlrsAction::value,
                MlrsAction::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // "1" is the network version string for every payload registered through this registrar.
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(MlrsAction.TYPE, MlrsAction.STREAM_CODEC, ArtyNet::handle);
    }

    private static void handle(final MlrsAction packet, final IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) {
            return;
        }
        // Compares squared distances to avoid a square root: a player 70 blocks away gives 4900 >
        // 4096, and the packet is dropped.
        if (player.distanceToSqr(packet.pos().getCenter()) > 64.0 * 64.0) {
            return;
        }
        if (!(player.level().getBlockEntity(packet.pos()) instanceof MlrsBlockEntity be)) {
            return;
        }
        switch (packet.action()) {
            case MlrsAction.SET_TARGET -> be.setTarget(packet.target(), player);
            case MlrsAction.SET_SALVO -> be.setSalvo(packet.value());
            case MlrsAction.FIRE -> be.fire(player);
            case MlrsAction.ABORT -> be.abort(player);
            case MlrsAction.PACK -> be.pack(player);
            // Any other action code is ignored without a reply.
            default -> {}
        }
    }
}
