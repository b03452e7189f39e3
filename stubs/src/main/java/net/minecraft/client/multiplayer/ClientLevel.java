// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's view of a level. In one process it shares the server level's store, so it shows
 * the same blocks, block entities and entities; its only own entity is the local player.
 */
public class ClientLevel extends Level {
    private final Level shown;

    public ClientLevel(Level shown) {
        super(shown.dimension(), true, shown);
        this.shown = shown;
    }

    @Override
    public RegistryAccess registryAccess() {
        return shown.registryAccess();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        AbstractClientPlayer player = Minecraft.getInstance().player;
        return player == null ? List.of() : List.of(player);
    }

    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }
}
