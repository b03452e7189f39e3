/*
 * Produces the local-space meshes drawn for each power facility kind, plus a shared lamp mesh,
 * status bar mesh and the lamp and cable anchor points that line up with that geometry. mesh()
 * builds a kind's mesh on its first request, through build(), which picks one geometry method that
 * adds boxes, cylinders and hexahedra to a fresh MeshBuilder. The lamp and bar meshes are likewise
 * created on first use and kept in static fields. clear() empties every cache, so the next call
 * rebuilds from scratch. beam() is package-visible and gives the tower its square-section members
 * at any angle.
 */
package com.talvitia.advancedwar.power.client;

import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.power.PowerKind;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/**
 * 供电设施的程序化模型：各 {@link PowerKind} 的网格按需生成并缓存，另含指示灯、状态条、
 * 指示灯挂点与电缆挂点。全部沿格子局部坐标建模，材质取自 {@link InfraTex}。
 */
public final class PowerModels {
    /**
     * Filled only by mesh(); a kind absent here has not been requested since the last clear().
     */
    private static final Map<PowerKind, Mesh> MESHES = new EnumMap<>(PowerKind.class);
    /**
     * Created on first use by lamp(boolean) and bar(); null means not yet built.
     */
    private static Mesh lampOn;
    private static Mesh lampOff;
    private static Mesh bar;

    private PowerModels() {
    }

    /**
     * After this, mesh(), lamp() and bar() build new meshes on their next call instead of
     * returning the old ones.
     */
    public static void clear() {
        MESHES.clear();
        bar = null;
        lampOff = null;
        lampOn = null;
    }

    public static Mesh mesh(PowerKind k) {
        // computeIfAbsent runs build() once per kind; later calls return the same Mesh until
        // clear() runs.
        return MESHES.computeIfAbsent(k, PowerModels::build);
    }

    /** 机身指示灯（局部；开为绿、关为红）。 */
    public static Mesh lamp(boolean on) {
        // Only lampOn is tested because both lamp meshes are always created together here and
        // cleared together in clear().
        if (lampOn == null) {
            // A plate 0.1 wide and 0.08 tall, projecting 0.02 along +Z from z = 0, so it stands
            // out from a face placed at the anchor.
            lampOn = new MeshBuilder(1f).aabb(-0.05f, -0.04f, 0f, 0.05f, 0.04f, 0.02f, InfraTex.LAMP_GREEN).build();
            lampOff = new MeshBuilder(1f).aabb(-0.05f, -0.04f, 0f, 0.05f, 0.04f, 0.02f, InfraTex.LAMP_RED).build();
        }
        return on ? lampOn : lampOff;
    }

    /** 状态条（局部，沿 +X 长 1，绿色）。 */
    public static Mesh bar() {
        if (bar == null) {
            bar = new MeshBuilder(1f).aabb(0f, 0f, 0f, 1f, 0.06f, 0.012f, InfraTex.LAMP_GREEN).build();
        }
        return bar;
    }

    /**
     * 指示灯在机身上的挂点（局部 x/y/z）；没有指示灯的类型返回 null。
     */
    public static float[] lamp(PowerKind k) {
        // The z values equal the front faces of each model, e.g. the diesel +Z panel ends at 1.17
        // and the converter shell at 0.45, so the lamp lies on the surface. SOLAR, POLE and TOWER
        // fall to null, so callers must check for it.
        return switch (k) {
            case DIESEL, CREATIVE -> new float[]{0.2f, 1.24f, 1.17f};
            case SUBSTATION -> new float[]{-0.75f, 1.65f, 0.77f};
            case FE -> new float[]{0.2f, 0.8f, 0.45f};
            case BATTERY -> new float[]{-0.45f, 1.36f, 1.02f};
            default -> null;
        };
    }

    /** 电缆挂点（局部）；变电站按 hv 选三个高压挂点或一个低压挂点。 */
    public static List<Vector3f> attach(PowerKind k, boolean hv) {
        // The switch expression has no default, so it must name every PowerKind constant to
        // compile. Points match the geometry: the diesel point (-0.4, 1.66, -0.95) is the top
        // centre of its cable socket, and the substation high-voltage points sit inside the copper
        // terminals at x -0.45, 0, 0.45, z 0.2.
        return switch (k) {
            case DIESEL, CREATIVE -> List.of(new Vector3f(-0.4f, 1.66f, -0.95f));     // 头顶
            case SUBSTATION -> hv ? List.of(new Vector3f(-0.45f, 2.9f, 0.2f), new Vector3f(0f, 2.9f, 0.2f), new Vector3f(0.45f, 2.9f, 0.2f))
                    : List.of(new Vector3f(0f, 2.27f, -0.8f));
            case FE -> List.of(new Vector3f(0f, 1.16f, 0f));                          // 装置顶上方
            case BATTERY -> List.of(new Vector3f(0f, 1.86f, -0.6f));                  // 头顶
            case SOLAR -> List.of(new Vector3f(0.75f, 0.42f, -0.08f));
            case POLE -> List.of(new Vector3f(0f, 7.27f, 0f));
            case TOWER -> List.of(new Vector3f(-2.4f, 10.5f, 0f), new Vector3f(2.4f, 10.5f, 0f), new Vector3f(1.45f, 12.5f, 0f)); // 三相绝缘子串旁
        };
    }

    /** 该设施物品渲染的缩放。 */
    public static float itemScale(PowerKind k) {
        // Taller models get smaller factors so items come out at a similar size: the pole is 7.6
        // high and 7.6 × 0.125 = 0.95, while the tower reaches 14.7 and 14.7 × 0.066 ≈ 0.97.
        return switch (k) {
            case FE -> 0.8f;
            case SOLAR -> 0.46f;
            case POLE -> 0.125f;
            case TOWER -> 0.066f;
            default -> 0.4f;
        };
    }

    /**
     * Diesel and creative share one geometry. Each call starts a new builder, so cached meshes
     * never share builder state.
     */
    private static Mesh build(PowerKind k) {
        MeshBuilder b = new MeshBuilder(1f);
        switch (k) {
            case DIESEL, CREATIVE -> diesel(b);
            case SUBSTATION -> substation(b);
            case FE -> converter(b);
            case BATTERY -> battery(b);
            case SOLAR -> solar(b);
            case POLE -> pole(b);
            case TOWER -> tower(b);
        }
        return b.build();
    }

    /** 柴油发电机。 */
    private static void diesel(MeshBuilder b) {
        // 底盘轨、底板
        b.aabb(-0.56f, 0, -1.20f, -0.44f, 0.12f, 1.20f, InfraTex.OLIVE_DARK);
        // Boxes are given as min x, y, z then max x, y, z. Two rails 0.12 wide run the full 2.4
        // length under the base plate.
        b.aabb(0.44f, 0, -1.20f, 0.56f, 0.12f, 1.20f, InfraTex.OLIVE_DARK);
        b.aabb(-0.60f, 0.12f, -1.20f, 0.60f, 0.22f, 1.20f, InfraTex.OLIVE_DARK);
        // 机身 + 顶盖线
        b.aabb(-0.58f, 0.22f, -1.15f, 0.58f, 1.55f, 1.15f, InfraTex.OLIVE);
        // The roof lip reaches 0.03 past the body on every side to form a visible cap line.
        b.aabb(-0.61f, 1.55f, -1.18f, 0.61f, 1.60f, 1.18f, InfraTex.OLIVE_DARK);
        // -Z 端格栅
        b.aabb(-0.46f, 0.38f, -1.17f, 0.46f, 1.42f, -1.15f, InfraTex.GRILLE);
        // 两侧格栅与竖向接缝
        b.aabb(0.58f, 0.85f, -0.95f, 0.60f, 1.40f, -0.15f, InfraTex.GRILLE);
        b.aabb(-0.60f, 0.85f, -0.95f, -0.58f, 1.40f, -0.15f, InfraTex.GRILLE);
        // Thin vertical seam strips on each side, set 0.015 outside the body walls.
        b.aabb(0.58f, 0.30f, 0.10f, 0.595f, 1.45f, 0.12f, InfraTex.OLIVE_DARK);
        b.aabb(-0.595f, 0.30f, 0.10f, -0.58f, 1.45f, 0.12f, InfraTex.OLIVE_DARK);
        // +Z 端面板 + 标牌
        b.aabb(-0.36f, 0.45f, 1.15f, 0.36f, 1.38f, 1.17f, InfraTex.OLIVE_DARK);
        // The sign lies from z 1.17 to 1.18, directly on the front of the end panel.
        b.aabb(-0.30f, 0.95f, 1.17f, -0.05f, 1.20f, 1.18f, InfraTex.SIGN);
        // 短圆柱件
        b.offset(0.6f, 0.75f).cylinder(0.5f, 0.56f, 0.06f, 8, InfraTex.GALV, false).offset(0f, 0f);
        // +X 侧小箱件
        b.aabb(0.58f, 0.48f, 0.68f, 0.64f, 0.58f, 0.82f, InfraTex.OLIVE_DARK);
        // 排气竖管
        b.offset(0.28f, -0.72f).cylinder(1.6f, 1.93f, 0.07f, 10, InfraTex.OLIVE_DARK, false)
         .cylinder(1.93f, 1.96f, 0.10f, 10, InfraTex.OLIVE_DARK, false).offset(0f, 0f);
        // 顶部电缆接口
        b.aabb(-0.47f, 1.60f, -1.02f, -0.33f, 1.66f, -0.88f, InfraTex.CABLE);
    }

    /** 光伏板：支架 + 倾斜面板 + 控制箱。 */
    private static void solar(MeshBuilder b) {
        // 支腿与横梁
        for (float x : new float[]{-0.85f, 0.85f}) {
            // Front legs reach only 0.36 and rear legs 0.98, which gives the tilt that the panel
            // corners below follow.
            b.aabb(x - 0.04f, 0, 0.41f, x + 0.04f, 0.36f, 0.49f, InfraTex.GALV);
            b.aabb(x - 0.04f, 0, -0.49f, x + 0.04f, 0.98f, -0.41f, InfraTex.GALV);
        }
        // The cross beams are at the tops of the front and rear legs, 0.33–0.38 and 0.93–0.98, so
        // the panel rests on them.
        b.aabb(-0.95f, 0.33f, 0.42f, 0.95f, 0.38f, 0.48f, InfraTex.GALV);
        b.aabb(-0.95f, 0.93f, -0.48f, 0.95f, 0.98f, -0.42f, InfraTex.GALV);
        // 倾斜面板：沿法线加厚的六面体
        float th = 0.025f;
        // Direction along which the two panel faces are pushed apart; after normalising it is
        // scaled to th, so the faces are 2·th (0.05) apart.
        Vector3f n = new Vector3f(0f, 1f, 0.64f).normalize().mul(th);
        float[][] corners = new float[8][];
        // Index iy*4 + ix*2 + iz is the same layout beam() uses: iy picks the face (−n or +n), ix
        // the side x = ∓1, iz the edge. For iz = 0, s = 1 gives the high rear edge y 1.02, z
        // −0.52; for iz = 1 it gives the low front edge y 0.40, z 0.52.
        for (int iy = 0; iy < 2; iy++) {
            for (int ix = 0; ix < 2; ix++) {
                for (int iz = 0; iz < 2; iz++) {
                    float x = ix == 0 ? -1.0f : 1.0f;
                    float s = iz == 0 ? 1.0f : 0.0f;
                    float y = 0.40f + 0.62f * s;
                    float z = 0.52f - 1.04f * s;
                    float sign = iy == 0 ? -1 : 1;
                    corners[iy * 4 + ix * 2 + iz] = new float[]{
                            x + n.x * sign, y + n.y * sign, z + n.z * sign};
                }
            }
        }
        // The hexahedron is given eight precomputed corners instead of a box because the panel is
        // not axis-aligned.
        b.hexa(corners, InfraTex.SOLAR);
        // 控制箱
        b.aabb(0.60f, 0.08f, -0.25f, 0.90f, 0.42f, 0.05f, InfraTex.CABINET);
    }

    /** 电池柜。 */
    private static void battery(MeshBuilder b) {
        // Cabinet body 1.2 × 1.75 × 2.0, with a cap and a plinth each 0.02 wider on every side.
        b.aabb(-0.60f, 0, -1.0f, 0.60f, 1.75f, 1.0f, InfraTex.CABINET);
        b.aabb(-0.62f, 1.75f, -1.02f, 0.62f, 1.80f, 1.02f, InfraTex.CONCRETE_DARK);
        b.aabb(-0.62f, 0, -1.02f, 0.62f, 0.08f, 1.02f, InfraTex.CONCRETE_DARK);
        // 左右侧散热百叶
        b.aabb(0.60f, 1.20f, -0.80f, 0.615f, 1.55f, 0.80f, InfraTex.GRILLE);
        // Side louvres sit 0.015 outside the side walls at x ±0.60.
        b.aabb(-0.615f, 1.20f, -0.80f, -0.60f, 1.55f, 0.80f, InfraTex.GRILLE);
        // -Z 面格栅
        b.aabb(-0.40f, 0.85f, -1.14f, 0.40f, 1.45f, -1.0f, InfraTex.GRILLE);
        // +Z 面门缝、面板与标牌
        b.aabb(-0.01f, 0.10f, 1.0f, 0.01f, 1.70f, 1.015f, InfraTex.CONCRETE_DARK);
        // Door seam, panel and sign stack outwards from z 1.0 at 1.015, 1.012 and 1.014.
        b.aabb(-0.38f, 1.28f, 1.0f, 0.38f, 1.44f, 1.012f, InfraTex.OLIVE_DARK);
        b.aabb(0.12f, 0.75f, 1.0f, 0.38f, 1.00f, 1.014f, InfraTex.SIGN);
        // 顶部电缆接口
        b.aabb(-0.06f, 1.80f, -0.66f, 0.06f, 1.86f, -0.54f, InfraTex.CABLE);
    }

    /**
     * 电杆：木杆高 7.6，附水泥支撑、抱箍、杆顶件、横臂与标牌。
     */
    private static void pole(MeshBuilder b) {
        // The wooden shaft runs from 0 to 7.6 with radius 0.13; the later boxes are placed against
        // this radius.
        b.cylinder(0f, 7.6f, 0.13f, 10, InfraTex.WOOD, false);
        // 水泥支撑
        b.aabb(0.13f, 0f, -0.10f, 0.33f, 1.80f, 0.10f, InfraTex.CONCRETE);
        // 两道抱箍
        b.aabb(-0.15f, 0.55f, -0.15f, 0.35f, 0.62f, 0.15f, InfraTex.GALV);
        // The clamps span x −0.15 to 0.35, wrapping both the shaft and the concrete support at
        // 0.13–0.33.
        b.aabb(-0.15f, 1.45f, -0.15f, 0.35f, 1.52f, 0.15f, InfraTex.GALV);
        // 杆顶件
        b.aabb(-0.09f, 7.18f, -0.09f, 0.09f, 7.34f, 0.09f, InfraTex.GALV);
        // 沿 +Z 伸出的横臂
        b.aabb(-0.025f, 6.50f, 0.10f, 0.025f, 6.55f, 1.15f, InfraTex.GALV);
        // 横臂端部箱体 + 瓷件
        b.aabb(-0.12f, 6.40f, 1.00f, 0.12f, 6.50f, 1.34f, InfraTex.CABINET);
        // The porcelain part hangs just below the end box, 6.38–6.40 against the box bottom at
        // 6.40.
        b.aabb(-0.09f, 6.38f, 1.04f, 0.09f, 6.40f, 1.30f, InfraTex.PORCELAIN);
        // 标牌
        b.aabb(-0.10f, 2.20f, 0.13f, 0.10f, 2.45f, 0.14f, InfraTex.SIGN);
    }

    /**
     * 输电塔：四条收分塔腿与混凝土基础、各层水平环与斜撑、横担、三串绝缘子与塔顶避雷杆，
     * 横担沿 X 伸至 ±2.75。
     */
    private static void tower(MeshBuilder b) {
        // 四条塔腿（地面 ±1.15 → 11 处收至 ±0.38，再至 14.2）
        float[] levels = {0.30f, 3.20f, 6.20f, 9.00f, 11.0f};
        // sx and sz each take −1 and 1, giving one leg and one footing for each of the four
        // corners.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // Lower leg from the footing (±1.15) to ±0.38 at height 11, matching half() at
                // both ends so rings and braces meet the legs.
                beam(b, new Vector3f(sx * 1.15f, 0, sz * 1.15f), new Vector3f(sx * 0.38f, 11.0f, sz * 0.38f), 0.11f, InfraTex.GALV);
                // The upper leg narrows further to ±0.24 at 14.2, where half() no longer follows
                // it.
                beam(b, new Vector3f(sx * 0.38f, 11.0f, sz * 0.38f), new Vector3f(sx * 0.24f, 14.2f, sz * 0.24f), 0.08f, InfraTex.GALV);
                // 独立混凝土基础
                b.aabb(sx * 1.15f - 0.25f, -0.15f, sz * 1.15f - 0.25f, sx * 1.15f + 0.25f, 0.20f, sz * 1.15f + 0.25f, InfraTex.CONCRETE);
            }
        }
        // 水平环
        for (int i = 0; i < levels.length; i++) {
            // Ring half-width follows the leg line, e.g. y = 6.2 gives 1.15 − 0.77 × 6.2/11 ≈
            // 0.716.
            float y = levels[i];
            float w = half(y);
            ring(b, y, w);
            // 每个侧面的交叉斜撑
            if (i + 1 < levels.length) {
                float y2 = levels[i + 1];
                float w2 = half(y2);
                // For each face f, corner f at the lower level links to corner f+1 at the upper
                // one and back, forming an X.
                for (int f = 0; f < 4; f++) {
                    Vector3f a0 = corner(f, w, y), a1 = corner(f + 1, w, y);
                    Vector3f b0 = corner(f, w2, y2), b1 = corner(f + 1, w2, y2);
                    beam(b, a0, b1, 0.05f, InfraTex.GALV);
                    beam(b, a1, b0, 0.05f, InfraTex.GALV);
                }
            }
        }
        // 塔身上部两道环
        ring(b, 12.6f, 0.30f);
        ring(b, 14.2f, 0.24f);
        // 下横担（沿 x）+ 两侧斜撑
        beam(b, new Vector3f(-2.75f, 11.0f, -0.18f), new Vector3f(2.75f, 11.0f, -0.18f), 0.07f, InfraTex.GALV);
        beam(b, new Vector3f(-2.75f, 11.0f, 0.18f), new Vector3f(2.75f, 11.0f, 0.18f), 0.07f, InfraTex.GALV);
        // For each side, a diagonal runs from the body at 9.9 to the arm at 11, then short links
        // every 0.55 from 0.5 while below 2.7, inside the arm end at 2.75.
        for (int sx = -1; sx <= 1; sx += 2) {
            beam(b, new Vector3f(sx * 0.4f, 9.9f, 0f), new Vector3f(sx * 2.55f, 11.0f, 0f), 0.06f, InfraTex.GALV);
            // 两根横担梁之间的短连杆
            for (float d = 0.5f; d < 2.7f; d += 0.55f)
                beam(b, new Vector3f(sx * d, 11.0f, -0.18f), new Vector3f(sx * d, 11.0f, 0.18f), 0.04f, InfraTex.GALV);
        }
        // 上横担（沿 +x 单侧）+ 斜撑
        beam(b, new Vector3f(0.2f, 13.0f, -0.15f), new Vector3f(1.75f, 13.0f, -0.15f), 0.06f, InfraTex.GALV);
        // The upper arm reaches only to +x 1.75, on one side, for the third string at x 1.45.
        beam(b, new Vector3f(0.2f, 13.0f, 0.15f), new Vector3f(1.75f, 13.0f, 0.15f), 0.06f, InfraTex.GALV);
        beam(b, new Vector3f(0.3f, 12.2f, 0f), new Vector3f(1.6f, 13.0f, 0f), 0.05f, InfraTex.GALV);
        // 三相绝缘子串
        string(b, -2.4f, 11.0f, 10.5f);
        string(b, 2.4f, 11.0f, 10.5f);
        string(b, 1.45f, 13.0f, 12.5f);
        // 塔顶避雷杆
        beam(b, new Vector3f(0f, 14.2f, 0f), new Vector3f(0f, 14.7f, 0f), 0.06f, InfraTex.GALV);
        // 标牌
        b.aabb(-0.2f, 2.2f, 0.98f, 0.2f, 2.6f, 1.0f, InfraTex.SIGN);
    }

    /** 塔腿半宽：地面 1.15 收至 11 处 0.38。 */
    private static float half(float y) {
        // Linear taper: y = 0 gives 1.15, y = 5.5 gives 0.765, y = 11 gives 0.38; anything above
        // 11 stays 0.38.
        return y <= 11 ? 1.15f + (0.38f - 1.15f) * (y / 11f) : 0.38f;
    }

    /**
     * Indices 0–3 go around the square (−,−), (+,−), (+,+), (−,+); floorMod wraps f+1 = 4 back to
     * 0 so rings and braces close.
     */
    private static Vector3f corner(int i, float w, float y) {
        int[] sx = {-1, 1, 1, -1};
        int[] sz = {-1, -1, 1, 1};
        int a = Math.floorMod(i, 4);
        return new Vector3f(sx[a] * w, y, sz[a] * w);
    }

    private static void ring(MeshBuilder b, float y, float w) {
        // Four edges of section 0.06, joining each corner to the next around the square.
        for (int f = 0; f < 4; f++) beam(b, corner(f, w, y), corner(f + 1, w, y), 0.06f, InfraTex.GALV);
    }

    /** 一串绝缘子：芯杆 + 瓷裙 + 底端铜线夹。 */
    private static void string(MeshBuilder b, float x, float top, float bottom) {
        // Shifts the string horizontally to x; it is reset to 0,0 at the end so later parts on the
        // same builder are not shifted.
        b.offset(x, 0f);
        b.cylinder(bottom, top, 0.025f, 6, InfraTex.GALV, false);
        // Sheds start 0.06 above the bottom and repeat every 0.09 while below top − 0.04; for 10.5
        // to 11 that is 10.56, 10.65, 10.74, 10.83 and 10.92.
        for (float y = bottom + 0.06f; y < top - 0.04f; y += 0.09f) {
            b.cylinder(y, y + 0.035f, 0.11f, 10, InfraTex.PORCELAIN, false);
        }
        // The clamp spans bottom − 0.05 to bottom + 0.02, so it surrounds the cable anchor at the
        // string's lower end.
        b.cylinder(bottom - 0.05f, bottom + 0.02f, 0.05f, 8, InfraTex.COPPER, false);
        b.offset(0f, 0f);
    }

    /** 变电站：机房 + 顶部三根高压套管 + -Z 侧低压电缆。 */
    private static void substation(MeshBuilder b) {
        // 机房底座
        b.aabb(-1.05f, 0, -0.80f, 1.05f, 0.15f, 0.80f, InfraTex.CONCRETE);
        // Cabinet, roof slab and base; the roof overhangs the cabinet by 0.08.
        b.aabb(-1.0f, 0.15f, -0.75f, 1.0f, 1.90f, 0.75f, InfraTex.CABINET);
        b.aabb(-1.08f, 1.90f, -0.83f, 1.08f, 1.98f, 0.83f, InfraTex.OLIVE_DARK);
        // 底部警示条
        b.aabb(-1.005f, 0.15f, -0.755f, 1.005f, 0.30f, 0.755f, InfraTex.HAZARD);
        // +z 面两道门缝 + 标牌
        for (float x : new float[]{-0.34f, 0.32f}) {
            b.aabb(x, 0.35f, 0.75f, x + 0.02f, 1.8f, 0.765f, InfraTex.OLIVE_DARK);
        }
        b.aabb(0.55f, 1.20f, 0.75f, 0.85f, 1.50f, 0.77f, InfraTex.SIGN);
        // 两侧散热百叶
        b.aabb(1.0f, 0.50f, -0.5f, 1.015f, 1.4f, 0.5f, InfraTex.GRILLE);
        b.aabb(-1.015f, 0.50f, -0.5f, -1.0f, 1.4f, 0.5f, InfraTex.GRILLE);
        // 三根高压套管
        for (float x : new float[]{-0.45f, 0.0f, 0.45f}) {
            // z 0.2 puts the bushings where the high-voltage anchors in attach() expect them.
            b.offset(x, 0.2f);
            // 瓷芯 + 瓷裙 + 铜端子
            b.cylinder(1.98f, 2.82f, 0.06f, 10, InfraTex.PORCELAIN, false);
            // Sheds start at 2.08 every 0.13 while below 2.8: 2.08, 2.21, 2.34, 2.47, 2.60 and
            // 2.73, six per bushing.
            for (float y = 2.08f; y < 2.8f; y += 0.13f)
                b.cylinder(y, y + 0.03f, 0.11f, 10, InfraTex.PORCELAIN, false);
            b.cylinder(2.82f, 2.92f, 0.045f, 8, InfraTex.COPPER, false);
            b.offset(0f, 0f);
        }
        // 低压电缆沿 -Z 面竖直上行
        b.aabb(-0.08f, 0.15f, -0.86f, 0.08f, 2.30f, -0.76f, InfraTex.CABLE);
        // The clamp spans y 2.20–2.30 and z −0.88 to −0.72, containing the low-voltage anchor (0,
        // 2.27, −0.8).
        b.aabb(-0.1f, 2.20f, -0.88f, 0.1f, 2.30f, -0.72f, InfraTex.GALV);   // 电缆顶端卡箍
    }

    /** 转换器：方壳 + 顶部两根铜端子 + 正面标牌。 */
    private static void converter(MeshBuilder b) {
        // 主机方壳
        b.aabb(-0.45f, 0, -0.45f, 0.45f, 1.0f, 0.45f, InfraTex.CABINET);
        b.aabb(-0.47f, 1.0f, -0.47f, 0.47f, 1.04f, 0.47f, InfraTex.OLIVE_DARK);
        // 底部警示条
        b.aabb(-0.451f, 0.05f, -0.451f, 0.451f, 0.15f, 0.451f, InfraTex.HAZARD);
        // 顶部两根铜端子（顶端 1.16）
        b.offset(-0.18f, 0f).cylinder(1.04f, 1.16f, 0.06f, 8, InfraTex.COPPER, false).offset(0.18f, 0f)
         .cylinder(1.04f, 1.16f, 0.06f, 8, InfraTex.COPPER, false).offset(0f, 0f);
        // 正面标牌（+z）
        b.aabb(-0.30f, 0.35f, 0.45f, 0.10f, 0.65f, 0.46f, InfraTex.SIGN);
    }

    /**
     * 一根任意方向的方截面梁：梁轴 a→c、截面边长 t；两端点重合时不生成。
     */
    static void beam(MeshBuilder b, Vector3f a, Vector3f c, float t, MeshBuilder.Region r) {
        // Unnormalised axis from a to c; its length is only used by the zero check.
        Vector3f d = new Vector3f(c).sub(a);
        // A degenerate beam would give a zero vector that cannot be normalised, so nothing is
        // added.
        if (d.lengthSquared() < 1e-8f) return;
        d.normalize();
        // When the axis is within about 25° of vertical, X replaces Y as the helper, so the cross
        // product below never comes from near-parallel vectors.
        Vector3f up = Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // u and v are perpendicular to the axis and to each other, each scaled to t/2, so the
        // cross-section is a square of side t.
        Vector3f u = new Vector3f(d).cross(up).normalize().mul(t / 2f);
        Vector3f v = new Vector3f(d).cross(u).normalize().mul(t / 2f);
        float[][] corners = new float[8][];
        for (int iy = 0; iy < 2; iy++)
            for (int ix = 0; ix < 2; ix++)
                for (int iz = 0; iz < 2; iz++) {
                    // iy picks end a or c, ix adds −u or +u and iz adds −v or +v, the same corner
                    // order used for the solar panel.
                    Vector3f p = new Vector3f(iy == 0 ? a : c)
                            .add(ix == 0 ? -u.x : u.x, ix == 0 ? -u.y : u.y, ix == 0 ? -u.z : u.z)
                            .add(iz == 0 ? -v.x : v.x, iz == 0 ? -v.y : v.y, iz == 0 ? -v.z : v.z);
                    corners[iy * 4 + ix * 2 + iz] = new float[]{p.x, p.y, p.z};
                }
        b.hexa(corners, r);
    }
}
