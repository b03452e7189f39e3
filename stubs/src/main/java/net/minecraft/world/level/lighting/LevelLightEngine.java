// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.lighting;

/** The stand-in computes no light, so there is never light work waiting. */
public class LevelLightEngine {
    public boolean hasLightWork() { return false; }
}
