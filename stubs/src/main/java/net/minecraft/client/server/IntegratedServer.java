// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The single-player server, run by the client in the same process; it has one overworld. */
public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;
    private final Path worldDirectory;
    private boolean paused;

    public IntegratedServer(Minecraft minecraft, Path worldDirectory, RegistryAccess.Frozen registries) {
        super(worldDirectory, registries);
        this.minecraft = minecraft;
        this.worldDirectory = worldDirectory;
    }

    @Override
    protected boolean initServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDirectory.resolve("data")));
        return true;
    }

    /** While the client shows a pause screen the server does not tick. */
    @Override
    public void tickServer(BooleanSupplier haveTime) {
        paused = minecraft.isPaused();
        if (!paused) {
            super.tickServer(haveTime);
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
