// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, BlockPos.ZERO, 0.0F, gameProfile);
        this.clientLevel = clientLevel;
    }

    /** The game mode is the one the server keeps for this player. */
    @Override
    public boolean isSpectator() {
        ServerPlayer player = serverPlayer();
        return player != null && player.isSpectator();
    }

    @Override
    public boolean isCreative() {
        ServerPlayer player = serverPlayer();
        return player != null && player.isCreative();
    }

    /** The view widening from flying and sprinting, then as ComputeFovModifierEvent listeners change it. */
    public float getFieldOfViewModifier() {
        float f = getAbilities().flying ? 1.1F : 1.0F;
        f *= (getSpeed() / getAbilities().getWalkingSpeed() + 1.0F) / 2.0F;
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(this, f);
        NeoForge.EVENT_BUS.post(event);
        return event.getNewFovModifier();
    }

    private ServerPlayer serverPlayer() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUUID());
    }
}
