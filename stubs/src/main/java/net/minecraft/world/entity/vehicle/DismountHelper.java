// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DismountHelper {
    /** A spot on the floor at pos where the entity type fits without touching blocks, or null. */
    @Nullable
    public static Vec3 findSafeDismountLocation(EntityType<?> type, CollisionGetter level, BlockPos pos,
                                                boolean ignoreDangerous) {
        double floor = topOf(level, pos);
        if (Double.isInfinite(floor)) {
            double below = topOf(level, pos.below());
            if (Double.isInfinite(below)) return null;
            floor = below - 1.0;
        }
        if (floor >= 1.0) return null;
        Vec3 at = new Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(at).deflate(1.0E-6);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    for (AABB a : level.getBlockState(p).getCollisionShape(level, p).toAabbs())
                        if (a.move(x, y, z).intersects(box)) return null;
                }
        return at;
    }

    /** Top of the block's collision shape within its cell (0..1), or -infinity when it has none. */
    private static double topOf(CollisionGetter level, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        double top = Double.NEGATIVE_INFINITY;
        for (AABB a : shape.toAabbs()) top = Math.max(top, a.maxY);
        return top;
    }
}
