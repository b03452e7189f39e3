// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB b) { return new VoxelShape(List.of(b)); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) { return join(a, b, BooleanOp.OR); }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        VoxelShape r = a;
        for (VoxelShape s : more) r = or(r, s);
        return r;
    }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return joinUnoptimized(a, b, op); }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op != BooleanOp.OR) throw new UnsupportedOperationException("only OR is kept by the stand-in");
        List<AABB> l = new ArrayList<>(a.boxes);
        l.addAll(b.boxes);
        return new VoxelShape(l);
    }

    static double[] enterFace(AABB box, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        double[] dd = {d.x, d.y, d.z}, o = {a.x, a.y, a.z};
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        double tmin = 0, tmax = 1;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dd[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return new double[]{-1, -1};
            } else {
                double t1 = (lo[i] - o[i]) / dd[i], t2 = (hi[i] - o[i]) / dd[i];
                if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
                if (t1 > tmin) { tmin = t1; axis = i; }
                if (t2 < tmax) tmax = t2;
                if (tmin > tmax) return new double[]{-1, -1};
            }
        }
        if (axis < 0) axis = 1;
        return new double[]{tmin, axis};
    }

    /** The face a ray with direction d enters through, on the given axis. */
    static Direction face(int axis, Vec3 d) {
        return switch (axis) {
            case 0 -> d.x > 0 ? Direction.WEST : Direction.EAST;
            case 2 -> d.z > 0 ? Direction.NORTH : Direction.SOUTH;
            default -> d.y > 0 ? Direction.DOWN : Direction.UP;
        };
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
