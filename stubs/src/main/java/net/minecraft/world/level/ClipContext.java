// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext ctx) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = ctx;
    }


    public VoxelShape getBlockShape(BlockState s, BlockGetter level, BlockPos pos) { return block.get(s, level, pos, collisionContext); }

    public VoxelShape getFluidShape(FluidState f, BlockGetter level, BlockPos pos) {
        if (!fluid.canPick(f)) return Shapes.empty();
        // A source always gets a full-height box here. Vanilla uses the fluid's own height, 8/9
        // for a source without the same fluid above it.
        return Shapes.box(0, 0, 0, 1, f.isSource() ? 1.0 : Math.max(1, f.getAmount()) / 9.0, 1);
    }

    /** Steps through the blocks along the ray (voxel walk) and keeps the nearest block or fluid hit. */
    static BlockHitResult traverse(BlockGetter level, ClipContext ctx) {
        Vec3 a = ctx.from, b = ctx.to;
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0E-14) return miss(a, b);
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        int ex = (int) Math.floor(b.x), ey = (int) Math.floor(b.y), ez = (int) Math.floor(b.z);
        int sx = d.x > 0 ? 1 : d.x < 0 ? -1 : 0, sy = d.y > 0 ? 1 : d.y < 0 ? -1 : 0, sz = d.z > 0 ? 1 : d.z < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y, tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (a.x - Math.floor(a.x)) : a.x - Math.floor(a.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (a.y - Math.floor(a.y)) : a.y - Math.floor(a.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (a.z - Math.floor(a.z)) : a.z - Math.floor(a.z));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int guard = 0;
        // The walk gives up after 100000 cells and reports a miss. Vanilla's traversal has no such
        // cap and runs to the end of the ray.
        while (guard++ < 100000) {
            p.set(x, y, z);
            BlockHitResult hit = hitAt(level, ctx, p.immutable(), a, b);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty) {
                if (tx < tz) { x += sx; tx += tdx; } else { z += sz; tz += tdz; }
            } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        return miss(a, b);
    }

    @Nullable
    private static BlockHitResult hitAt(BlockGetter level, ClipContext ctx, BlockPos pos, Vec3 a, Vec3 b) {
        if (level.isOutsideBuildHeight(pos)) return null;
        BlockState s = level.getBlockState(pos);
        BlockHitResult bh = ctx.getBlockShape(s, level, pos).clip(a, b, pos);
        BlockHitResult fh = ctx.getFluidShape(s.getFluidState(), level, pos).clip(a, b, pos);
        if (bh == null) return fh;
        if (fh == null) return bh;
        return a.distanceToSqr(bh.getLocation()) <= a.distanceToSqr(fh.getLocation()) ? bh : fh;
    }

    private static BlockHitResult miss(Vec3 a, Vec3 b) {
        Vec3 d = a.subtract(b);
        return BlockHitResult.miss(b, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(b));
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL;

        VoxelShape get(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return switch (this) {
                case OUTLINE -> s.getShape(level, pos, ctx);
                case VISUAL -> s.getVisualShape(level, pos, ctx);
                default -> s.getCollisionShape(level, pos, ctx);
            };
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState f) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> f.isSource();
                case ANY -> !f.isEmpty();
                case WATER -> f.is(net.minecraft.tags.FluidTags.WATER);
            };
        }
    }
}
