// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private FluidState defaultState;

    /** Empty for the empty fluid, else a full (source-height) state. */
    public final FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, this instanceof EmptyFluid ? 0 : 8, false);
        return defaultState;
    }
    public boolean isSame(Fluid f) { return f == this; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
    public int getTickDelay(LevelReader level) { return 5; }
    protected abstract boolean isSource(FluidState s);
    protected abstract BlockState createLegacyBlock(FluidState s);
}
