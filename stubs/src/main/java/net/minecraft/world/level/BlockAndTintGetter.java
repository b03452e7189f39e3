// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {
    /**
     * Plain light: sky light is 15 in columns open to the sky and 0 below cover; block light is the
     * brightest emission at the position or next to it (one less through a neighbour).
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
                BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
                if (getBlockState(p).canOcclude() && !getBlockState(p).isAir()) return 0;
            }
            return 15;
        }
        int best = getBlockState(pos).getLightEmission();
        for (Direction d : Direction.values()) best = Math.max(best, getBlockState(pos.relative(d)).getLightEmission() - 1);
        return Math.max(0, best);
    }
}
