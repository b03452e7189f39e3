// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSetCamera(ClientboundSetCameraPacket packet);
}
