// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries that argument types may look up while the command tree is built. */
public interface CommandBuildContext extends HolderLookup.Provider {
}
