// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.util;

/** Receives progress reports of long tasks (e.g. saving); the stand-in passes it through. */
public interface ProgressListener {
}
