// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The client's end of the connection: in one process it hands commands and chat to the server. */
public class ClientPacketListener implements ClientGamePacketListener {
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

    /** The server asks the client to view through an entity (or its own player again). */
    @Override
    public void handleSetCamera(ClientboundSetCameraPacket packet) {
        Entity entity = packet.getEntity(minecraft.level);
        if (entity != null) {
            minecraft.setCameraEntity(entity);
        }
    }

    /** Nothing to copy: in one process the client shows the server's own block entities. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }

    private ServerPlayer serverPlayer(IntegratedServer server) {
        if (server == null || minecraft.player == null) {
            return null;
        }
        return server.getPlayerList().getPlayer(minecraft.player.getUUID());
    }
}
