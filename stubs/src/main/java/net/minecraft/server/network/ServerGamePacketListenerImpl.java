// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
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

    /** Vanilla packets have no client-side handler here yet: they are dropped. */
    public void send(Packet<?> packet) {}

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public ServerPlayer getPlayer() { return player; }
}
