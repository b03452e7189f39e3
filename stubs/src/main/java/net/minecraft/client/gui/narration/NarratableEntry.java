// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.gui.narration;

/** Something the narrator can read; the stand-in reads nothing aloud. */
public interface NarratableEntry {
}
