// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of a player's connection; client and server share one process, so nothing goes on a wire. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** One process: a packet for this player's client is handed straight to the client's listener. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc == null ? null : mc.player;
        if (local == null || !local.getUUID().equals(player.getUUID())) return;
        if ((Object) local.connection instanceof ClientGamePacketListener client) {
            ((Packet<ClientGamePacketListener>) packet).handle(client);
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }
}
