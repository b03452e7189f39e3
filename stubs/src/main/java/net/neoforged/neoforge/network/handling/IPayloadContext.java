// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the receiving side's player (the ServerPlayer on the server, the LocalPlayer on the client). */
public interface IPayloadContext {
    Player player();
}
