// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
