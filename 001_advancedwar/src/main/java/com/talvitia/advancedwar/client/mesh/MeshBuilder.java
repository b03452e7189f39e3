package com.talvitia.advancedwar.client.mesh;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds baked {@link Mesh} vertex arrays from a few primitives: lathed {@link Profile}s,
 * trapezoidal fins, boxes and general hexahedra.
 *
 * <p>Conventions: the rocket's long axis is +Y (nose up); a fin/box "roll" spins the cross
 * section about that axis. {@link Region}s pick the texture sub-block each part maps onto.
 * Each vertex is 8 floats: position, UV, normal.
 */
public final class MeshBuilder {
    /** Texture sub-rectangle in UV space. */
    public record Region(float u0, float v0, float u1, float v1) {
        /**
         * Linear map of t into the region: t = 0.5 on FIN gives u = 0.25. A t outside 0..1 lands
         * outside the region.
         */
        public float u(float t) {
            return u0 + (u1 - u0) * t;
        }

        public float v(float t) {
            return v0 + (v1 - v0) * t;
        }
    }

    public static final Region BODY = new Region(0.0f, 0.00f, 1.0f, 0.75f);
    public static final Region FIN = new Region(0.0f, 0.75f, 0.5f, 1.0f);
    public static final Region METAL = new Region(0.5f, 0.75f, 0.625f, 1.0f);
    public static final Region BLACK = new Region(0.625f, 0.75f, 0.75f, 1.0f);
    public static final Region GLASS = new Region(0.75f, 0.75f, 0.875f, 1.0f);
    public static final Region ACCENT = new Region(0.875f, 0.75f, 1.0f, 1.0f);
    /** Full-frame region covering the whole texture. */
    public static final Region FULL = new Region(0.0f, 0.00f, 1.0f, 1.0f);

    /**
     * Interleaved vertex store of 8 floats per vertex. It starts with room for 512 vertices and
     * doubles in put as needed.
     */
    private float[] data = new float[4096];
    private int verts;
    private final float bodyLength;
    private float offX, offZ;
    /**
     * When set, put sends every position and normal through this matrix after the offset has been
     * added.
     */
    @Nullable
    private Matrix4f xf;
    private final Vector3f tmpP = new Vector3f();
    private final Vector3f tmpN = new Vector3f();

    public MeshBuilder(float bodyLength) {
        this.bodyLength = bodyLength;
    }

    /** Offsets subsequently emitted geometry on X/Z. */
    public MeshBuilder offset(float x, float z) {
        this.offX = x;
        this.offZ = z;
        return this;
    }

    /** Applies a copy of {@code m} (position + normal direction) to all subsequently emitted
     *  geometry; pass {@code null} to clear. */
    public MeshBuilder transform(@Nullable Matrix4f m) {
        // Copied so that later changes to the caller's matrix leave geometry emitted afterwards
        // unaffected.
        this.xf = m == null ? null : new Matrix4f(m);
        return this;
    }

    public Mesh build() {
        // Copies only the filled part. The builder is not reset, so a later build also holds
        // everything emitted before this call.
        return new Mesh(Arrays.copyOf(data, verts * 8), verts);
    }

    /** Surface of revolution about +Y (full 360°), with radial normals from the profile slope. */
    public MeshBuilder lathe(Profile p, int segments, Region region) {
        return lathe(p, segments, region, 1.0f, 1.0f, true);
    }

    /** As {@link #lathe(Profile, int, Region)} but U spans the profile's own run instead of the
     *  body length. */
    public MeshBuilder latheLocal(Profile p, int segments, Region region) {
        return lathe(p, segments, region, 1.0f, 1.0f, false);
    }

    /**
     * Surface of revolution about +Y with the cross-section scaled by {@code sx} on X and
     * {@code sz} on Z. Normals come from the profile slope only.
     *
     * <p>{@code absoluteU} selects how the longitudinal axis maps to U: {@code true} uses the
     * station height over {@code bodyLength} (clamped to 0..1); {@code false} uses the distance
     * from the profile's first station over the profile's own span.
     */
    public MeshBuilder lathe(Profile p, int segments, Region region, float sx, float sz,
                             boolean absoluteU) {
        int n = p.size();
        // Fewer than two stations form no segment, so nothing is emitted.
        if (n < 2) return this;
        // The profile's own span, used for the U mapping when absoluteU is false.
        float y0 = p.y(0);
        // The floor keeps the divide finite when the first and last stations share a height, as in
        // a flat disc.
        float span = Math.max(1.0e-4f, Math.abs(p.y(n - 1) - y0));
        // Per-station normals: perpendicular to the profile chord between neighbouring stations.
        float[] nr = new float[n], ny = new float[n];
        for (int i = 0; i < n; i++) {
            // End stations use a one-sided difference. A station on a sharp corner, such as a
            // cylinder's cap rim, gets a normal between the two faces' normals, so that edge
            // shades smoothly.
            int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
            float ty = p.y(b) - p.y(a);
            float tr = p.r(b) - p.r(a);
            float m = (float) Math.sqrt(ty * ty + tr * tr);
            // Coincident neighbours give no direction, so a purely radial normal is used instead.
            if (m < 1.0e-6f) {
                nr[i] = 1.0f;
                ny[i] = 0.0f;
            } else {
                // (ty, -tr) is the chord turned a quarter turn. A wall rising at constant radius
                // gives (1, 0), outward. A disc widening at constant height gives (0, -1),
                // downward.
                nr[i] = ty / m;
                ny[i] = -tr / m;
            }
        }
        for (int i = 0; i < n - 1; i++) {
            float ya = p.y(i), yb = p.y(i + 1);
            float ra = p.r(i), rb = p.r(i + 1);
            // A span lying on the axis has no area, so it is skipped.
            if (ra < 1.0e-5f && rb < 1.0e-5f) continue;
            // U runs along the axis and V runs around the circumference. One full turn spans the
            // region's V range once.
            float ua = absoluteU ? region.u(clamp01(ya / this.bodyLength))
                                 : region.u(Math.abs(ya - y0) / span);
            float ub = absoluteU ? region.u(clamp01(yb / this.bodyLength))
                                 : region.u(Math.abs(yb - y0) / span);
            for (int s = 0; s < segments; s++) {
                double a0 = Math.PI * 2.0 * s / segments;
                double a1 = Math.PI * 2.0 * (s + 1) / segments;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                float v0 = region.v((float) s / segments);
                float v1 = region.v((float) (s + 1) / segments);
                // Quad order is (i, a0), (i+1, a0), (i+1, a1), (i, a1). Normals follow the
                // unscaled circle and ignore sx and sz.
                vtx(ra * c0 * sx, ya, ra * s0 * sz, ua, v0, nr[i] * c0, ny[i], nr[i] * s0);
                vtx(rb * c0 * sx, yb, rb * s0 * sz, ub, v0, nr[i + 1] * c0, ny[i + 1], nr[i + 1] * s0);
                vtx(rb * c1 * sx, yb, rb * s1 * sz, ub, v1, nr[i + 1] * c1, ny[i + 1], nr[i + 1] * s1);
                vtx(ra * c1 * sx, ya, ra * s1 * sz, ua, v1, nr[i] * c1, ny[i], nr[i] * s1);
            }
        }
        return this;
    }

    /** Convenience: a closed constant-radius cylinder between two heights. */
    public MeshBuilder cylinder(float y0, float y1, float r, int segments, Region region, boolean absoluteU) {
        // Stations go from the axis to the rim at y0, along the rim to y1, then back to the axis,
        // so both ends get flat caps.
        Profile p = new Profile().at(y0, 0.0f).at(y0, r).at(y1, r).at(y1, 0.0f);
        return lathe(p, segments, region, 1.0f, 1.0f, absoluteU);
    }

    // --- fins & wings ---------------------------------------------------------------------------

    /**
     * One planar trapezoidal fin panel in a plane containing +Y (the long axis) and the radial
     * axis, then rolled by {@code rollDeg}. The root chord runs from {@code yRoot} up to
     * {@code yRoot + rootChord} at radius {@code rootR}; the tip at {@code rootR + span} has its
     * leading edge {@code sweep} below the root's and is {@code tipChord} long.
     * {@code thick} extrudes a uniform plate about the panel plane.
     */
    public MeshBuilder fin(float rollDeg, float rootR, float yRoot, float rootChord,
                           float span, float tipChord, float sweep, float thick, Region region) {
        // Example: yRoot 0, rootChord 2, sweep 0.5 and tipChord 1 give a root of 0..2 and a tip of
        // 0.5..1.5.
        float rootLead = yRoot + rootChord;
        float tipLead = rootLead - sweep;
        float tipTrail = tipLead - tipChord;
        // Side-view trapezoid outline (r, y).
        float[][] outline = {
                {rootR, yRoot}, {rootR, rootLead},
                {rootR + span, tipLead}, {rootR + span, tipTrail},
        };
        // These bounds, together with rootR..rootR + span, set the UV extents used in prism.
        float yMin = Math.min(yRoot, tipTrail), yMax = Math.max(rootLead, tipLead);
        prism(rollDeg, outline, thick, region, yMin, yMax, rootR, rootR + span);
        return this;
    }

    /** {@code count} identical fins spaced evenly in roll, starting at {@code startDeg}. */
    public MeshBuilder fins(int count, float startDeg, float rootR, float yRoot, float rootChord,
                            float span, float tipChord, float sweep, float thick, Region region) {
        for (int i = 0; i < count; i++) {
            // A count of 4 from 45° gives rolls of 45, 135, 225 and 315. A count of 0 or less
            // emits nothing.
            fin(startDeg + 360.0f * i / count, rootR, yRoot, rootChord, span, tipChord, sweep, thick, region);
        }
        return this;
    }

    /** Box between (r0,y0,t0) and (r1,y1,t1) with radial/height/tangential extents,
     *  rolled about +Y. */
    public MeshBuilder box(float rollDeg, float r0, float r1, float y0, float y1,
                           float t0, float t1, Region region) {
        float[][] c = new float[8][];
        int k = 0;
        // Corner index bits are tangential (least significant), then radial, then height. This is
        // the layout hexa expects, so the face list matches hexa's.
        for (int iy = 0; iy < 2; iy++) {
            for (int ir = 0; ir < 2; ir++) {
                for (int it = 0; it < 2; it++) {
                    c[k++] = local(rollDeg, ir == 0 ? r0 : r1, iy == 0 ? y0 : y1, it == 0 ? t0 : t1);
                }
            }
        }
        face(c[0], c[1], c[3], c[2], region);
        face(c[4], c[6], c[7], c[5], region);
        face(c[0], c[4], c[5], c[1], region);
        face(c[2], c[3], c[7], c[6], region);
        face(c[0], c[2], c[6], c[4], region);
        face(c[1], c[5], c[7], c[3], region);
        return this;
    }

    // --- faceted solids in X/Y/Z axes (Y up) ----------------------------------------------------

    /** Axis-aligned box from (x0,y0,z0) to (x1,y1,z1); the current offset still applies. */
    public MeshBuilder aabb(float x0, float y0, float z0, float x1, float y1, float z1, Region region) {
        // At roll 0, local maps radial to X and tangential to Z.
        return box(0.0f, x0, x1, y0, y1, z0, z1, region);
    }

    /**
     * Six quad faces of a general hexahedron given its eight corners (index bits: z least
     * significant, then x, then y). Corners are used as given, without the offset.
     */
    public MeshBuilder hexa(float[][] c, Region region) {
        // Faces go through rawVtx, so the offset is not added, but a matrix set with transform
        // still applies.
        face(c[0], c[1], c[3], c[2], region);
        face(c[4], c[6], c[7], c[5], region);
        face(c[0], c[4], c[5], c[1], region);
        face(c[2], c[3], c[7], c[6], region);
        face(c[0], c[2], c[6], c[4], region);
        face(c[1], c[5], c[7], c[3], region);
        return this;
    }

    /** Tapered truncated pyramid: rectangular footprint from (x0..x1, y0, z0..z1) to a
     *  rectangular top (tx0..tx1, y1, tz0..tz1). */
    public MeshBuilder frustum(float x0, float z0, float x1, float z1, float y0,
                               float tx0, float tz0, float tx1, float tz1, float y1, Region region) {
        return hexa(new float[][]{
                {x0, y0, z0}, {x0, y0, z1}, {x1, y0, z0}, {x1, y0, z1},
                {tx0, y1, tz0}, {tx0, y1, tz1}, {tx1, y1, tz0}, {tx1, y1, tz1},
        }, region);
    }

    /** Extruded four-point prism: side-view outline is (r, y), each point lifted ±{@code thick}/2
     *  along the roll-rotated tangential axis. UVs map the outline's y/r extents onto the region. */
    private void prism(float rollDeg, float[][] outline, float thick, Region region,
                       float yMin, float yMax, float rMin, float rMax) {
        int n = outline.length;
        float h = thick / 2.0f;
        float[][] top = new float[n][], bot = new float[n][];
        float[][] uv = new float[n][2];
        for (int i = 0; i < n; i++) {
            top[i] = local(rollDeg, outline[i][0], outline[i][1], h);
            bot[i] = local(rollDeg, outline[i][0], outline[i][1], -h);
            // The floors keep the divides finite for an outline with no height or radial extent.
            uv[i][0] = region.u((outline[i][1] - yMin) / Math.max(1.0e-4f, yMax - yMin));
            uv[i][1] = region.v((outline[i][0] - rMin) / Math.max(1.0e-4f, rMax - rMin));
        }
        faceUv(top[0], uv[0], top[1], uv[1], top[2], uv[2], top[3], uv[3]); // +width cap
        faceUv(bot[3], uv[3], bot[2], uv[2], bot[1], uv[1], bot[0], uv[0]); // -width cap
        for (int i = 0; i < n; i++) {
            // The index wraps so the last side closes from the final point back to the first.
            int j = (i + 1) % n;
            faceUv(bot[i], uv[i], bot[j], uv[j], top[j], uv[j], top[i], uv[i]); // side quad
        }
    }

    // --- internals --------------------------------------------------------------------------

    /** Point at radial {@code r}, height {@code y}, tangential {@code t}, rotated by
     *  {@code rollDeg} about +Y and shifted by the current offset. */
    private float[] local(float rollDeg, float r, float y, float t) {
        double a = Math.toRadians(rollDeg);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        // At roll 90°, the radial axis points to +Z and the tangential axis to -X.
        return new float[]{r * c - t * s + offX, y, r * s + t * c + offZ};
    }

    /** Quad (a,b,c,d — cyclic) with UVs spanning the whole region. */
    private void face(float[] a, float[] b, float[] c, float[] d, Region r) {
        // UVs go u0v0, u0v1, u1v1, u1v0 around the quad, so the a→b edge runs along V.
        faceUv(a, new float[]{r.u0, r.v0}, b, new float[]{r.u0, r.v1}, c, new float[]{r.u1, r.v1},
                d, new float[]{r.u1, r.v0});
    }

    private void faceUv(float[] a, float[] ua, float[] b, float[] ub, float[] c, float[] uc,
                        float[] d, float[] ud) {
        float ex = c[0] - a[0], ey = c[1] - a[1], ez = c[2] - a[2];
        float fx = d[0] - b[0], fy = d[1] - b[1], fz = d[2] - b[2];
        // n = f × e
        float nx = ez * fy - ey * fz;
        float ny = ex * fz - ez * fx;
        float nz = ey * fx - ex * fy;
        float m = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad falls back to a normal along +Y.
        if (m > 1.0e-8f) {
            nx /= m;
            ny /= m;
            nz /= m;
        } else {
            ny = 1.0f;
        }
        rawVtx(a, ua, nx, ny, nz);
        rawVtx(b, ub, nx, ny, nz);
        rawVtx(c, uc, nx, ny, nz);
        rawVtx(d, ud, nx, ny, nz);
    }

    /** Emit a vertex whose position already includes any offset. */
    private void rawVtx(float[] p, float[] uv, float nx, float ny, float nz) {
        put(p[0], p[1], p[2], uv[0], uv[1], nx, ny, nz);
    }

    /** Lathe vertex: applies the offset (no roll). */
    private void vtx(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        put(x + offX, y, z + offZ, u, v, nx, ny, nz);
    }

    private void put(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        if (xf != null) {
            // Positions reaching here already include the offset, so the matrix acts on offset
            // geometry. Normals use only the upper-left 3x3 and are not renormalised.
            xf.transformPosition(x, y, z, tmpP);
            xf.transformDirection(nx, ny, nz, tmpN); // rigid (mirrors/rotations) → upper-left is fine
            x = tmpP.x; y = tmpP.y; z = tmpP.z;
            nx = tmpN.x; ny = tmpN.y; nz = tmpN.z;
        }
        int o = verts * 8;
        // One doubling always suffices, because each call adds exactly 8 floats and the length
        // stays a multiple of 8.
        if (o + 8 > data.length) data = Arrays.copyOf(data, data.length * 2);
        data[o] = x;
        data[o + 1] = y;
        data[o + 2] = z;
        data[o + 3] = u;
        data[o + 4] = v;
        data[o + 5] = nx;
        data[o + 6] = ny;
        data[o + 7] = nz;
        verts++;
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }
}
