/*
 * A rectangle of block columns that includes both corners, used as a strike area. of() builds it
 * from two corners while limiting each side's length. pattern() spreads n aim points over it in
 * rows ordered relative to a source position. The codecs and the NBT helpers store and transmit
 * the same four ints.
 */
package com.talvitia.advancedwar.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public record TargetArea(int x0, int z0, int x1, int z1) {

    /**
     * Each side is capped at MAX blocks and widened to at least MIN blocks by of().
     */
    public static final int MAX = 160;
    public static final int MIN = 8;

    public static final Codec<TargetArea> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("x0").forGetter(TargetArea::x0),
            Codec.INT.fieldOf("z0").forGetter(TargetArea::z0),
            Codec.INT.fieldOf("x1").forGetter(TargetArea::x1),
            Codec.INT.fieldOf("z1").forGetter(TargetArea::z1)
    ).apply(i, TargetArea::new));

    public static final StreamCodec<ByteBuf, TargetArea> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, TargetArea::x0,
            ByteBufCodecs.INT, TargetArea::z0,
            ByteBufCodecs.INT, TargetArea::x1,
            ByteBufCodecs.INT, TargetArea::z1,
            TargetArea::new
    );

    /**
     * The far corner is pulled to within MAX-1 of the first, then a too-thin side is re-centred to
     * MIN. Example: of(0,0,300,3) clamps bx to 159, giving x 0..159 (160 wide); z 0..3 is 4 wide,
     * so c=1 and z becomes -3..4 (8 wide).
     */
    public static TargetArea of(int ax, int az, int bx, int bz) {
        bx = ax + Mth.clamp(bx - ax, -(MAX - 1), MAX - 1);
        bz = az + Mth.clamp(bz - az, -(MAX - 1), MAX - 1);
        int x0 = Math.min(ax, bx), x1 = Math.max(ax, bx);
        int z0 = Math.min(az, bz), z1 = Math.max(az, bz);
        if (x1 - x0 + 1 < MIN) {
            int c = (x0 + x1) / 2;
            x0 = c - MIN / 2;
            x1 = x0 + MIN - 1;
        }
        if (z1 - z0 + 1 < MIN) {
            int c = (z0 + z1) / 2;
            z0 = c - MIN / 2;
            z1 = z0 + MIN - 1;
        }
        return new TargetArea(x0, z0, x1, z1);
    }

    public int width() { return x1 - x0 + 1; }

    public int depth() { return z1 - z0 + 1; }

    /**
     * Centre of the covered blocks: x0=0, x1=7 spans 0 to 8, giving 4.0.
     */
    public double cx() { return (x0 + x1 + 1) / 2.0; }

    public double cz() { return (z0 + z1 + 1) / 2.0; }

    /**
     * The upper bound is exclusive at x1+1, so the whole last block column counts as inside.
     */
    public boolean contains(double x, double z) {
        return x >= x0 && x < x1 + 1 && z >= z0 && z < z1 + 1;
    }

    /**
     * The heightmap is read only when the chunk is already loaded; otherwise, or with a null
     * level, fallbackY is used.
     */
    public BlockPos center(@Nullable Level level, int fallbackY) {
        int x = Mth.floor(cx());
        int z = Mth.floor(cz());
        int y = level != null && level.hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) : fallbackY;
        return new BlockPos(x, y, z);
    }

    /**
     * The along axis points from `from` to the centre and across is perpendicular to it. len and
     * wid are the area's extents on those axes, and cols scales as sqrt(n*wid/len). Example: n=6,
     * a 16x16 area viewed from due south: cols=round(sqrt 6)=2, rows=3.
     */
    public List<Vec3> pattern(int n, Vec3 from, @Nullable Level level) {
        List<Vec3> out = new ArrayList<>(Math.max(0, n));
        if (n <= 0) return out;

        Vec3 c = new Vec3(cx(), 0, cz());

        Vec3 along = new Vec3(c.x - from.x, 0, c.z - from.z);
        // When `from` sits on the centre there is no direction, so +z is used.
        along = along.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : along.normalize();
        Vec3 across = new Vec3(along.z, 0, -along.x);

        double len = Math.abs(along.x) * width() + Math.abs(along.z) * depth();
        double wid = Math.abs(across.x) * width() + Math.abs(across.z) * depth();
        int cols = Mth.clamp((int) Math.round(Math.sqrt(n * wid / Math.max(1.0, len))), 1, n);
        int rows = (n + cols - 1) / cols;

        for (int i = 0; i < n; i++) {
            int row = i / cols;
            int col = i % cols;
            // A partial last row spreads its points across the full width instead of bunching at
            // one side.
            int inRow = row == rows - 1 ? n - row * cols : cols;
            double u = (row + 0.5) / rows - 0.5;
            double v = (col + 0.5) / inRow - 0.5;
            // Odd rows are mirrored so consecutive points snake back and forth across the rows.
            if (row % 2 == 1) v = -v;

            // The 0.9 factor keeps points just inside the extents; the clamp then holds them
            // between the centres of the edge blocks.
            Vec3 p = c.add(along.scale(u * len * 0.9)).add(across.scale(v * wid * 0.9));
            double px = Mth.clamp(p.x, x0 + 0.5, x1 + 0.5);
            double pz = Mth.clamp(p.z, z0 + 0.5, z1 + 0.5);
            int bx = Mth.floor(px);
            int bz = Mth.floor(pz);
            double y = level != null && level.hasChunk(bx >> 4, bz >> 4)
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) : 64;
            out.add(new Vec3(px, y, pz));
        }
        return out;
    }

    public void save(CompoundTag tag, String key) {
        tag.putIntArray(key, new int[]{x0, z0, x1, z1});
    }

    @Nullable
    public static TargetArea load(CompoundTag tag, String key) {
        // getIntArray yields an empty array for a missing key, so a missing or malformed entry
        // loads as null.
        int[] a = tag.getIntArray(key);
        return a.length == 4 ? new TargetArea(a[0], a[1], a[2], a[3]) : null;
    }
}
