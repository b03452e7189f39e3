// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.dimension;

/** Stand-in: only the parts of a dimension type the mod reads, plus the build height. */
public record DimensionType(java.util.OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    public boolean hasFixedTime() { return fixedTime.isPresent(); }
}
