// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.levelgen;

/** Stand-in: which world a new save gets; the stand-in world is always flat. */
public record WorldDimensions(boolean flat) {
}
