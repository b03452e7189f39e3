// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.util.datafix;

/** Kinds of saved data that data fixers upgrade; the stand-in upgrades nothing, so no kind is named. */
public enum DataFixTypes {
}
