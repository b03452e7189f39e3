// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER("upper"), LOWER("lower");

    private final String name;

    DoubleBlockHalf(String name) { this.name = name; }

    @Override public String toString() { return name; }
    @Override public String getSerializedName() { return name; }
}
