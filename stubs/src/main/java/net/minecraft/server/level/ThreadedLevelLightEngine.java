// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
}
