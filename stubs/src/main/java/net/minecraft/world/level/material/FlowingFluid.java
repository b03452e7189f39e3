// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();
    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }
}
