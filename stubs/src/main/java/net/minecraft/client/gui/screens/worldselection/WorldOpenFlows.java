// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Opening and creating saved worlds: the host loads the named world (its flat overworld, its saved data when the
 * folder exists); without a host to load worlds, opening reports failure and creating returns to the given screen.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    public void openWorld(String worldName, Runnable onFail) {
        if (!minecraft.loadWorld(worldName, null)) onFail.run();
    }

    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
            Function<RegistryAccess, WorldDimensions> dimensionGetter, Screen lastScreen) {
        if (!minecraft.loadWorld(levelName, levelSettings)) minecraft.setScreen(lastScreen);
    }
}
