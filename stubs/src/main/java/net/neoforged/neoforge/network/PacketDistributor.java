// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads between the client and the integrated server of this one process: each payload is
 * encoded through its codec, decoded and handed to the other side's handler at once.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    /** From the client to the server; the server's handler sees the client player's ServerPlayer. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc == null ? null : mc.player;
        MinecraftServer server = mc == null ? null : mc.getSingleplayerServer();
        ServerPlayer player = local == null || server == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (player == null) throw new IllegalStateException("Cannot send a payload to the server without a connection");
        NetworkRegistry.deliver(true, payload, player, player.registryAccess());
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(true, p, player, player.registryAccess());
    }

    /**
     * From the server to one player's client. Only the client of this process has a connection: a
     * payload for any other player (one without a client here) goes nowhere.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc == null ? null : mc.player;
        if (local == null || !local.getUUID().equals(player.getUUID())) return;
        NetworkRegistry.deliver(false, payload, local, player.registryAccess());
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(false, p, local, player.registryAccess());
    }
}
