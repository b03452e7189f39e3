// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties p) { super(p); }

    @Override
    protected MapCodec<FireBlock> codec() { return simpleCodec(FireBlock::new); }
}
