// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The client's end of the connection: in one process it hands commands and chat to the server. */
public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Runs a command (without its "/") as the player on the server. */
    public void sendCommand(String command) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        ServerPlayer player = serverPlayer(server);
        if (player != null) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        }
    }

    public void sendChat(String message) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        ServerPlayer player = serverPlayer(server);
        if (player != null) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("chat.type.text", player.getDisplayName(), message), false);
        }
    }

    private ServerPlayer serverPlayer(IntegratedServer server) {
        if (server == null || minecraft.player == null) {
            return null;
        }
        return server.getPlayerList().getPlayer(minecraft.player.getUUID());
    }
}
