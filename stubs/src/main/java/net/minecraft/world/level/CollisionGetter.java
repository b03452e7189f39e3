// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    /** The world-placed collision shapes of the blocks touching the box. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7) - 1, x1 = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            p.set(x, y, z);
            if (isOutsideBuildHeight(p)) continue;
            VoxelShape s = getBlockState(p).getCollisionShape(this, p, ctx);
            if (s.isEmpty()) continue;
            VoxelShape moved = s.move(x, y, z);
            for (AABB b : moved.toAabbs()) {
                if (b.intersects(box)) { out.add(moved); break; }
            }
        }
        return out;
    }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /**
     * Only block shapes count here, unlike Minecraft, whose check also fails on colliding entities
     * and on the world border.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
}
