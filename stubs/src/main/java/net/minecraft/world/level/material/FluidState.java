// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isFalling() { return falling; }
    public boolean isSource() { return type.isSource(this); }
    public boolean isSourceOfType(Fluid f) { return type == f && isSource(); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    /** Full height under the same fluid, else its own level. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : amount / 9.0F;
    }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    /**
     * This compares fields because the stub builds a new state on each call, while Minecraft keeps
     * one shared instance per state and compares by identity.
     */
    @Override public boolean equals(Object o) {
        return o instanceof FluidState s && s.type == type && s.amount == amount && s.falling == falling;
    }
    @Override public int hashCode() { return (type.hashCode() * 31 + amount) * 2 + (falling ? 1 : 0); }
}
