// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean a, boolean b);
}
