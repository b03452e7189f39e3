// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class IronBarsBlock extends Block {
    public IronBarsBlock(Properties p) { super(p); }

    @Override
    protected MapCodec<? extends IronBarsBlock> codec() { return simpleCodec(IronBarsBlock::new); }
}
