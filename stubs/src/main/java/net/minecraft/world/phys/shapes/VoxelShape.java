// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept as the union of its boxes (block-local coordinates). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public List<AABB> toAabbs() { return boxes; }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> l = new ArrayList<>();
        for (AABB b : boxes) l.add(b.move(x, y, z));
        return new VoxelShape(l);
    }

    public VoxelShape optimize() { return this; }


    public void forAllEdges(Shapes.DoubleLineConsumer c) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) c.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) c.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) c.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }

    /** Ray from a to b (world coordinates) against this shape placed at pos. */
    @Nullable
    public BlockHitResult clip(Vec3 a, Vec3 b, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = a.add(d.scale(0.001));
        for (AABB box : boxes) {
            if (box.move(pos).contains(probe)) {
                return new BlockHitResult(probe, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            }
        }
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB box : boxes) {
            double[] r = Shapes.enterFace(box.move(pos), a, b);
            if (r[0] >= 0 && r[0] < best) {
                best = r[0];
                bestFace = Shapes.face((int) r[1], d);
            }
        }
        if (bestFace == null) return null;
        return new BlockHitResult(a.lerp(b, best), bestFace, pos, false);
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
