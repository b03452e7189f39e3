// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands;

/** Whoever a command runs for and whom its messages reach (a player, the server console, ...). */
public interface CommandSource {
}
