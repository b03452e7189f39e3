// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server;

/** The server's tick rate state. The stand-in has no /tick command, so the game never freezes. */
public class ServerTickRateManager {
    public boolean isFrozen() { return false; }
    public boolean runsNormally() { return !isFrozen(); }
}
