// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import javax.annotation.Nullable;

/**
 * Unlike the game's packet, this stub has no stream codec.
 */
public class ClientboundSetCameraPacket implements Packet<ClientGamePacketListener> {
    private final int cameraId;

    public ClientboundSetCameraPacket(Entity camera) { this.cameraId = camera.getId(); }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleSetCamera(this); }

    @Nullable public Entity getEntity(Level level) { return level.getEntity(cameraId); }
}
