package com.talvitia.advancedwar.network;

import com.talvitia.advancedwar.block.LaunchPadBlockEntity;
import com.talvitia.advancedwar.client.ClientHooksProxy;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Network {

    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar carries version "1". A codec change here
        // or in RemoteNet needs a new version string.
        PayloadRegistrar r = event.registrar("1");

        // Server → client explosion effect.
        r.playToClient(FxPayload.TYPE, FxPayload.STREAM_CODEC,
            (p, ctx) -> ClientHooksProxy.handleFx(p));

        // Client → server pad action: validate, then command the pad blockentity.
        r.playToServer(PadActionPayload.TYPE, PadActionPayload.STREAM_CODEC, Network::handlePad);

        // Handheld-remote networking: status push, and requests from the screen.
        RemoteNet.register(r);
    }

    private static void handlePad(PadActionPayload p, IPayloadContext ctx) {
        // Payloads that arrive without a server player are dropped.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // Simple validation: within 64 blocks of the pad, else ignore.
        if (player.distanceToSqr(p.pos().getCenter()) > 64.0 * 64.0) return;
        // Any block entity other than a launch pad at that position is ignored.
        if (!(player.level().getBlockEntity(p.pos()) instanceof LaunchPadBlockEntity pad)) return;

        switch (p.action()) {
            case PadActionPayload.SET_TARGET -> pad.setTarget(p.target(), player);
            case PadActionPayload.LAUNCH -> pad.startCountdown(player);
            case PadActionPayload.ABORT -> pad.abort(player);
            // Unknown action codes are ignored without a reply.
            default -> {}
        }
    }
}
