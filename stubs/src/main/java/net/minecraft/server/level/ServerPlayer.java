// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private ClientInformation clientInformation;
    @Nullable private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(server, this);
        this.clientInformation = info;
        this.camera = this;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    // --- messages: printed to the console -------------------------------------------------
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /** A sound only this player hears: sound is not played here. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // --- camera -----------------------------------------------------------------------
    public Entity getCamera() { return camera == null ? this : camera; }

    public void setCamera(@Nullable Entity entity) {
        Entity next = entity == null ? this : entity;
        if (camera != next) {
            camera = next;
            if (connection != null) connection.send(new ClientboundSetCameraPacket(next));
            if (next != this) teleportTo(next.getX(), next.getY(), next.getZ());
        }
    }

    @Override
    public void tick() {
        Entity cam = getCamera();
        if (cam != this) {
            if (cam.isAlive() && !isShiftKeyDown()) {
                absMoveTo(cam.getX(), cam.getY(), cam.getZ(), cam.getYRot(), cam.getXRot());
            } else {
                setCamera(this);
            }
        }
        super.tick();
    }

    // --- movement between places -------------------------------------------------------
    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection != null) connection.teleport(x, y, z, getYRot(), getXRot());
        else moveTo(x, y, z, getYRot(), getXRot());
    }

    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        stopRiding();
        // Changing level only moves the player from one level to the other. Unlike Minecraft, no
        // respawn packet is sent and no dimension-change event is posted.
        if (newLevel != level()) {
            ServerLevel old = serverLevel();
            old.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(newLevel);
            moveTo(x, y, z, yRot, xRot);
            newLevel.addDuringTeleport(this);
        } else if (connection != null) {
            connection.teleport(x, y, z, yRot, xRot);
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
    }

    @Override
    public void die(DamageSource source) {
        // The death message is printed only for this player, unlike Minecraft, which broadcasts it
        // to all players when the showDeathMessages rule is on.
        if (!dead) sendSystemMessage(source.getLocalizedDeathMessage(this));
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        // Only the counter rises, so a dead player is never removed, unlike Minecraft, which
        // removes a dying entity once deathTime reaches 20.
        deathTime++;
    }
}
