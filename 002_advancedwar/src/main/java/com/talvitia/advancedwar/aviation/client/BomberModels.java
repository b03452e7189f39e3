/*
 * Builds the client meshes for two bombers, each as a body mesh and a separate landing-gear mesh,
 * and exposes the axis heights and weapon pylon offsets that belong to them. Each getter runs its
 * MeshBuilder only while its cached static field is null and returns the cached mesh after that.
 * clear() empties all four caches, so the next call to each getter rebuilds. Fuselage and nose
 * parts are lathed under a temporary transform that places them at the axis height. Wings, fins,
 * boxes and canopies are given absolute coordinates, through the shared wing and fin helpers or
 * direct box and hexa calls.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;

import org.joml.Matrix4f;

/**
 * 轰炸机模型：Tu-22M3 与 B-52。
 *
 * <p>每机两件网格：机体（{@link #tu22m3()}/{@link #b52()}）与起落架
 * （{@link #tu22m3Gear()}/{@link #b52Gear()}），首次调用时生成并缓存。
 */
public final class BomberModels {
    private BomberModels() {}

    private static final float TU_TEX = 42.5f, B52_TEX = 48.5f;

    /**
     * One cached mesh per getter. Null means the mesh has not been built yet or clear() has run
     * since.
     */
    private static Mesh tu, tuGear, b52, b52Gear;

    /** 清除缓存的网格。 */
    public static void clear() {
        tu = null;
        tuGear = null;
        b52 = null;
        b52Gear = null;
    }

    /** Tu-22M3 与 B-52 的机身轴线高度（Y）。 */
    public static final float TU_AXIS = 2.9f, B52_AXIS = 3.4f;

    /** Tu-22M3 的 4 个挂点偏移。 */
    public static final float[][] TU_PYLONS = {
            {1.9f, 1.4000001f, -1.0f}, {-1.9f, 1.4000001f, -1.0f},
            {1.9f, 1.4000001f, -3.6f}, {-1.9f, 1.4000001f, -3.6f}
    };

    /** B-52 的挂点偏移：两侧各两排，每排 3 个，共 12 个。 */
    public static final float[][] B52_PYLONS;
    static {
        // Fills the right side (s = 1) first, so indices 0 to 5 have positive X and 6 to 11
        // negative X. Within a side, the three points of row 0 come before those of row 1.
        // Example: s = 1, row 1, k = 2 gives (4.6, about 3.98, 2.7).
        float[][] p = new float[12][];
        int i = 0;
        for (float s : new float[]{1f, -1f}) {
            for (int row = 0; row < 2; row++) {
                // Row 1 sits 0.2 further back in Z and 0.62 lower. Within a row, k moves each
                // point 0.6 outward (X 4 − 0.6, 4, 4 + 0.6) and 0.15 back.
                float zOff = row == 0 ? 0.0f : 0.2f;
                for (int k = 0; k < 3; k++) {
                    p[i++] = new float[]{s * (4f + (k - 1) * 0.6f), 4.6000004f - row * 0.62f, 3.2f - zOff - k * 0.15f};
                }
            }
        }
        B52_PYLONS = p;
    }

    /** Tu-22M3 机体网格：机身、机头、双喷口、进气道、机翼、平尾、垂尾、背鳍与座舱。 */
    public static Mesh tu22m3() {
        // The builder below runs only on the first call or after clear(). Every other call returns
        // the cached mesh.
        if (tu != null) return tu;
        MeshBuilder m = new MeshBuilder(TU_TEX);
        float a = TU_AXIS;
        // The lathed parts are placed at axis height a. Parts added after the transform is reset
        // carry a in their own Y values.
        m.transform(new org.joml.Matrix4f().translate(0, a, 0).rotateX((float) (Math.PI / 2)));

        // 机身
        m.lathe(new Profile().at(-21.2f, 0).at(-21.2f, 0.9f).to(3f, 1.45f).to(24f, 1.55f).to(5f, 1.4f),
                24, MeshBuilder.BODY, 1, 1.12f, false);
        // 机头雷达罩
        m.lathe(new Profile().at(10.8f, 0).at(10.8f, 1.4f).to(3.4f, 1.25f).ogive(7f, 0.06f, 9).close(),
                24, MeshBuilder.BODY, 1, 1.05f, false);
        // 两台发动机的尾喷口
        for (float s : new float[]{-1f, 1f}) {
            // Each nozzle gets its own transform, 0.75 to either side and 0.2 below the axis, set
            // in place of the fuselage transform. The reset after each nozzle leaves the boxes and
            // wings that follow in absolute coordinates.
            m.transform(new org.joml.Matrix4f().translate(s * 0.75f, a - 0.2f, 0).rotateX((float) (Math.PI / 2)));
            m.latheLocal(Profile.nozzle(-20.6f, 0.55f, 0.68f, 1.3f), 16, MeshBuilder.BLACK);
            m.transform(null);
        }
        m.transform(null);

        // s = −1 is the left side and 1 the right. The intake boxes are given as min and max
        // corners, so mirroring them needs the negated pair with the order swapped rather than a
        // multiplication by s.
        for (float s : new float[]{-1f, 1f}) {
            // 进气道及其进气口
            m.aabb(s == -1 ? -2.75f : 1.15f, a - 1.25f, -6.0f, s == -1 ? -1.15f : 2.75f, a + 0.95f, 7.0f, MeshBuilder.BODY);
            // The intake face is a black slab 0.05 deep at Z 7.0, the front of the intake box,
            // inset 0.05 from the box on each side.
            m.aabb(s == -1 ? -2.7f : 1.2f, a - 1.2f, 7.0f, s == -1 ? -1.2f : 2.7f, a + 0.9f, 7.05f, MeshBuilder.BLACK);
            // 机翼：固定段 + 外段
            wing(m, s, 1.5f, 6.2f, -6.5f, 5.0f, -4.5f, 1.0f, a + 0.55f, 0.6f, 0.4f, MeshBuilder.FIN);
            wing(m, s, 6.2f, 11.7f, -4.6f, 0.9f, -11.6f, -9.3f, a + 0.55f, 0.36f, 0.12f, MeshBuilder.FIN);
            // 机翼铰接处
            m.aabb(s == -1 ? -6.6f : 5.8f, a + 0.25f, -2f, s == -1 ? -5.8f : 6.6f, a + 0.85f, 0.4f, MeshBuilder.METAL);
            // 平尾
            wing(m, s, 1.0f, 7.2f, -21.0f, -15.4f, -21.4f, -19.6f, a + 0.3f, 0.3f, 0.1f, MeshBuilder.FIN);
        }
        // 垂尾
        fin(m, 0, a + 1.2f, a + 8.0f, -21.2f, -12.0f, -21.6f, -18.6f, 0.4f, MeshBuilder.FIN);
        // 背鳍
        m.hexa(new float[][]{{-0.3f, a + 1.2f, -14.0f}, {-0.3f, a + 1.2f, 2.0f}, {0.3f, a + 1.2f, -14.0f},
                {0.3f, a + 1.2f, 2.0f}, {-0.12f, a + 2.2f, -13.0f}, {-0.12f, a + 1.3f, 1.0f},
                {0.12f, a + 2.2f, -13.0f}, {0.12f, a + 1.3f, 1.0f}}, MeshBuilder.FIN);
        // 座舱
        m.hexa(new float[][]{{-0.95f, a + 1.0f, 11.6f}, {-0.8f, a + 0.9f, 15.4f}, {0.95f, a + 1.0f, 11.6f},
                {0.8f, a + 0.9f, 15.4f}, {-0.6f, a + 1.75f, 12.2f}, {-0.45f, a + 1.4f, 14.6f},
                {0.6f, a + 1.75f, 12.2f}, {0.45f, a + 1.4f, 14.6f}}, MeshBuilder.GLASS);
        // The built mesh is cached before it is returned, so later calls skip the build.
        tu = m.build();
        return tu;
    }

    /** Tu-22M3 起落架：前起落架单轮，两侧主起落架各 3 轮。 */
    public static Mesh tu22m3Gear() {
        if (tuGear != null) return tuGear;
        MeshBuilder m = new MeshBuilder(1.0f);
        // Each wheel is centred at a height equal to its radius, so its lowest point rests at Y 0.
        // Here the nose wheel has radius 0.42 at height 0.42.
        m.aabb(-0.09f, 0.42f, 14.3f, 0.09f, 1.9000001f, 14.5f, MeshBuilder.METAL);
        wheel(m, 0, 0.42f, 14.4f, 0.42f, 0.7f);
        for (float s : new float[]{-1f, 1f}) {
            // The main struts stand at X ±3.4, and each carries three wheels spaced 1.2 apart in
            // Z.
            m.aabb(s * 3.4f - 0.12f, 0.6f, -2.2f, s * 3.4f + 0.12f, 2.6000001f, -1.8f, MeshBuilder.METAL);
            for (float z : new float[]{-0.8f, -2.0f, -3.2f}) {
                wheel(m, s * 3.4f, 0.55f, z, 0.55f, 0.9f);
            }
        }
        tuGear = m.build();
        return tuGear;
    }

    /** B-52 机体网格：机身、机头、上单翼、四个双发吊舱、平尾、垂尾与座舱。 */
    public static Mesh b52() {
        if (b52 != null) return b52;
        MeshBuilder m = new MeshBuilder(B52_TEX);
        float a = B52_AXIS;
        m.transform(new org.joml.Matrix4f().translate(0, a, 0).rotateX((float) (Math.PI / 2)));
        // 机身
        m.lathe(new Profile().at(-24.2f, 0).at(-24.2f, 0.7f).to(8f, 1.65f).to(30f, 1.75f),
                20, MeshBuilder.BODY, 1, 1.3f, false);
        // 机头
        m.lathe(new Profile().at(13.8f, 0).at(13.8f, 1.65f).to(6f, 1.45f).ogive(4.2f, 0.25f, 8).close(),
                20, MeshBuilder.BODY, 1, 1.25f, false);
        // From here on, coordinates are absolute. wy puts the wing 1.7 above the fuselage axis, at
        // Y 5.1.
        m.transform(null);
        float wy = a + 1.7f;
        for (float s : new float[]{-1f, 1f}) {
            wing(m, s, 1.2f, 28.2f, -4.0f, 8.0f, -15.5f, -11.6f, wy, 0.9f, 0.25f, MeshBuilder.FIN);
            // 每侧两个吊舱，每个吊舱并排两台发动机
            for (float px : new float[]{8.6f, 16.0f}) {
                // 该展向位置处的机翼前缘 Z
                float le = 8.0f - (px - 1.2f) * 0.7259259f;
                // 0.7259259 is the slope of the main wing's leading edge: (8.0 − (−11.6)) / (28.2
                // − 1.2) = 19.6 / 27. For px = 8.6, le is about 2.63 and pz is about 3.63, one
                // unit ahead of the edge.
                float pz = le + 1.0f;
                // 吊架
                m.aabb(s * px - 0.15f, wy - 1.2f, pz - 3.0f, s * px + 0.15f, wy - 0.2f, pz - 0.6f, MeshBuilder.FIN);
                // Each pod holds two engines 1.2 apart. Each engine gets its own transform 1.7
                // below the wing, and the transform is reset before the intake box, which is given
                // in absolute coordinates.
                for (float off : new float[]{-0.6f, 0.6f}) {
                    m.transform(new org.joml.Matrix4f().translate(s * px + off, wy - 1.7f, 0).rotateX((float) (Math.PI / 2)));
                    m.lathe(new Profile().at(pz - 4.6f, 0.38f).to(4.6f, 0.52f).at(pz, 0.52f), 14, MeshBuilder.METAL,
                            1, 1, false);
                    m.latheLocal(Profile.nozzle(pz - 4.6f, 0.3f, 0.36f, 0.4f), 12, MeshBuilder.BLACK);
                    m.transform(null);
                    // 进气口
                    m.aabb(s * px + off - 0.42f, wy - 2.12f, pz, s * px + off + 0.42f, wy - 1.28f, pz + 0.05f,
                            MeshBuilder.BLACK);
                }
            }
            // 平尾
            wing(m, s, 1.0f, 8.4f, -24.0f, -18.0f, -24.4f, -21.6f, a + 0.6f, 0.4f, 0.15f, MeshBuilder.FIN);
        }
        // 垂尾
        fin(m, 0, a + 1.4f, a + 9.0f, -24.4f, -15.2f, -24.8f, -20.8f, 0.45f, MeshBuilder.FIN);
        // 座舱
        m.hexa(new float[][]{{-1.25f, a + 1.4f, 17.2f}, {-1.05f, a + 1.25f, 19.6f}, {1.25f, a + 1.4f, 17.2f},
                {1.05f, a + 1.25f, 19.6f}, {-1.0f, a + 2.1f, 17.6f}, {-0.8f, a + 1.75f, 19.0f},
                {1.0f, a + 2.1f, 17.6f}, {0.8f, a + 1.75f, 19.0f}}, MeshBuilder.GLASS);
        b52 = m.build();
        return b52;
    }

    /** B-52 起落架：机身下前后两组各 4 轮，翼尖各一个辅助轮。 */
    public static Mesh b52Gear() {
        if (b52Gear != null) return b52Gear;
        MeshBuilder m = new MeshBuilder(1.0f);
        // Two bogies, at Z 9.5 and −3.0, each with a strut on either side at X ±1.1. Each strut
        // carries wheels 0.7 ahead of it and 0.7 behind it.
        for (float z : new float[]{9.5f, -3.0f}) {
            for (float s : new float[]{-1f, 1f}) {
                m.aabb(s * 1.1f - 0.12f, 0.6f, z - 0.15f, s * 1.1f + 0.12f, 2.4f, z + 0.15f, MeshBuilder.METAL);
                wheel(m, s * 1.1f, 0.6f, z + 0.7f, 0.6f, 0.5f);
                wheel(m, s * 1.1f, 0.6f, z - 0.7f, 0.6f, 0.5f);
            }
        }
        for (float s : new float[]{-1f, 1f}) {
            // Outrigger struts sit at X ±24, under the wing near its tip, and each carries one
            // small wheel.
            m.aabb(s * 24.0f - 0.08f, 0.35f, -10.0f, s * 24.0f + 0.08f, 4.4f, -9.8f, MeshBuilder.METAL);
            wheel(m, s * 24.0f, 0.35f, -9.9f, 0.35f, 0.3f);
        }
        b52Gear = m.build();
        return b52Gear;
    }

    /** 以 (x, y, z) 为中心、轴沿 X 的机轮。 */
    private static void wheel(MeshBuilder m, float x, float y, float z, float radius, float width) {
        // The quarter turn about Z aligns the cylinder with X. The cylinder spans −width/2 to
        // width/2, centred on (x, y, z).
        m.transform(new org.joml.Matrix4f().translate(x, y, z).rotateZ((float) (Math.PI / 2)));
        m.cylinder(-width / 2f, width / 2f, radius, 12, MeshBuilder.BLACK, false);
        m.transform(null);
    }

    /** 水平翼面：s 为左右侧（±1），给出翼根/翼尖的展向位置、后缘/前缘 Z 与厚度。 */
    static void wing(MeshBuilder b, float s, float rootX, float tipX, float rootTE, float rootLE, float tipTE,
            float tipLE, float y, float rootT, float tipT, MeshBuilder.Region r) {
        // Spanwise positions are mirrored by s, then the two ends are ordered so that x0 < x1.
        // Example: s = −1, root 1.5, tip 6.2 gives xa = −1.5 and xb = −6.2. rootFirst is then
        // false, so x0 = −6.2 takes the tip's edges and thickness.
        float xa = s * rootX;
        float xb = s * tipX;
        float x0 = Math.min(xa, xb);
        float x1 = Math.max(xa, xb);
        // 顶点按 X 从小到大排列
        boolean rootFirst = xa < xb;
        float te0 = rootFirst ? rootTE : tipTE;
        float le0 = rootFirst ? rootLE : tipLE;
        float t0 = rootFirst ? rootT : tipT;
        float te1 = rootFirst ? tipTE : rootTE;
        float le1 = rootFirst ? tipLE : rootLE;
        float t1 = rootFirst ? tipT : rootT;
        b.hexa(new float[][]{{x0, y - t0 / 2f, te0}, {x0, y - t0 / 2f, le0}, {x1, y - t1 / 2f, te1},
                {x1, y - t1 / 2f, le1}, {x0, y + t0 / 2f, te0}, {x0, y + t0 / 2f, le0}, {x1, y + t1 / 2f, te1},
                {x1, y + t1 / 2f, le1}}, r);
    }

    /** 垂直翼面：从 y0 到 y1，翼尖厚度为翼根的一半。 */
    static void fin(MeshBuilder b, float x, float y0, float y1, float rootTE, float rootLE, float tipTE, float tipLE,
            float t, MeshBuilder.Region r) {
        // The bottom corners at y0 lie t/2 to either side of x, and the top corners at y1 lie t/4
        // to either side, so the fin tapers. The corner order matches the wing helper, with Y in
        // place of X.
        b.hexa(new float[][]{{x - t / 2f, y0, rootTE}, {x - t / 2f, y0, rootLE}, {x + t / 2f, y0, rootTE},
                {x + t / 2f, y0, rootLE}, {x - t / 4f, y1, tipTE}, {x - t / 4f, y1, tipLE},
                {x + t / 4f, y1, tipTE}, {x + t / 4f, y1, tipLE}}, r);
    }
}
