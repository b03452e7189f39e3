package com.talvitia.advancedwar.world;

import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.comms.CommsGrid;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.power.PowerGrid;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Armour-aware explosion effects on terrain and entities.
 *
 * <p>A blast has a pressure that falls off with distance; blocks of armour-grade
 * resistance absorb part of it and shield the blocks behind them.
 *
 * <p>Craters and shockwaves run as queued jobs that take a slice of work every
 * server tick, limited by a block budget and a time budget. Columns are processed
 * from the centre outward, so a crater can stop half-built and carry on later.
 */
public final class ExplosionManager {

    /** Pending jobs, keyed by dimension. */
    private static final Map<ResourceKey<Level>, ArrayDeque<Job>> JOBS = new HashMap<>();

    /** Block edits skip neighbour updates and drops because one tick alone sets thousands. */
    private static final int FLAGS = 50;

    /** Explosion resistance from which a block counts as armour. */
    public static final float ARMOUR = 10.0F;

    private ExplosionManager() {}

    /** Blast pressure at a distance normalised to the blast radius; zero at and beyond it. */
    public static float pressure(float radius, boolean nuclear, double normalised) {
        if (normalised >= 1.0) return 0.0F;
        // A negative distance counts as the centre. Example: radius 4 at half radius gives
        // 8·16·0.5^1.5 ≈ 45.3, or 40·16·0.5³ = 80 for a nuclear blast.
        double fall = 1.0 - Math.max(0.0, normalised);
        return (float) (nuclear
            ? 40.0F * radius * radius * fall * fall * fall
            : 8.0F * radius * radius * Math.pow(fall, 1.5));
    }

    /**
     * Summed explosion resistance of armour-grade blocks on the line between two
     * points. An unbreakable block blocks completely; an unloaded block ends the sum.
     */
    public static float cover(ServerLevel level, Vec3 from, Vec3 to) {
        double dist = to.subtract(from).length();
        float soft = 0.0F;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Sample at half-block steps so the line does not slip past a wall corner.
        int samples = (int) Math.ceil(dist * 2.0);
        long last = Long.MIN_VALUE;
        // Both end points are skipped, so neither the start block nor the target's block counts.
        // Example: a 3-block line takes six steps and samples at 1/6 to 5/6. Under half a block
        // there is no sample and the result is 0.
        for (int i = 1; i < samples; i++) {
            Vec3 s = from.add(to.subtract(from).scale((double) i / samples));
            // Count each block only once, even when several samples fall in it.
            p.set(Mth.floor(s.x), Mth.floor(s.y), Mth.floor(s.z));
            // A straight line cannot re-enter a block it has left, so remembering only the
            // previous block is enough.
            if (p.asLong() == last) continue;
            last = p.asLong();
            // An unloaded block stops the walk and keeps what was summed so far.
            if (!level.isLoaded(p)) return soft;
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            // The shockwave's exposure ratio clamps to zero on Float.MAX_VALUE.
            if (state.getDestroySpeed(level, p) < 0.0F) return Float.MAX_VALUE;
            float resistance = state.getBlock().getExplosionResistance();
            // Blocks below ARMOUR add nothing, however many lie on the line.
            if (resistance < ARMOUR) continue;
            soft += resistance;
        }
        return soft;
    }

    /** Drop all queued work. */
    public static void clear() {
        // This drops jobs for every dimension, including half-built craters, which are never
        // resumed.
        JOBS.clear();
    }

    /** Number of jobs still queued in a dimension. */
    public static int pending(ServerLevel level) {
        ArrayDeque<Job> q = JOBS.get(level.dimension());
        return q == null ? 0 : q.size();
    }

    // -------------------------------------------------------------------------
    // Explosion

    /** Damage the power and comms grids around the blast and queue a crater if block damage is on. */
    public static void crater(ServerLevel level, Vec3 c, float radius, boolean nuclear) {
        // The grids are hit even when block damage is off, with a wider reach than the crater:
        // three times the radius for nukes, otherwise 1.5 for power and 1.2 for comms.
        com.talvitia.advancedwar.power.PowerGrid.get(level)
            .blast(level, c, radius * (nuclear ? 3.0F : 1.5F));
        com.talvitia.advancedwar.comms.CommsGrid.get(level)
            .blast(level, c, radius * (nuclear ? 3.0F : 1.2F));
        if (!Config.BLOCK_DAMAGE.get()) return;
        // The crater radius is the blast radius scaled by the configured factor.
        float reach = (float) (radius * Config.CRATER_SCALE.get());
        // Craters queue behind earlier ones and are built one at a time in queue order.
        JOBS.computeIfAbsent(level.dimension(), d -> new ArrayDeque<>())
            .add(new CraterJob(level, c, reach, nuclear));
    }

    /** Queue an expanding pressure wave: entities only, reduced by cover, no terrain. */
    public static void shockwave(ServerLevel level, Vec3 c, float radius, @Nullable Entity source,
                                 @Nullable Entity owner, boolean nuclear) {
        // Shockwaves are picked out by type in tick, so their place in the queue does not affect
        // when they run.
        JOBS.computeIfAbsent(level.dimension(), d -> new ArrayDeque<>())
            .addFirst(new ShockwaveJob(c, radius, source, owner, nuclear));
    }

    /** Run a slice of each queued job. Called once per server tick. */
    public static void tick(ServerLevel level) {
        ArrayDeque<Job> q = JOBS.get(level.dimension());
        if (q == null || q.isEmpty()) return;
        // A one-element array, so every job in this tick draws from and reduces the same budget.
        int[] budget = new int[] { Config.BLOCKS_PER_TICK.get() };
        // CraterJob.run also checks this static deadline, so it must be set before any job runs.
        deadline = System.nanoTime() + Config.CRATER_MILLIS.get() * 1_000_000L;
        // Shockwaves advance every tick without a budget, before any crater work.
        List<Job> done = new ArrayList<>();
        for (Job j : q) {
            if (j instanceof ShockwaveJob && j.run(level, new int[] { Integer.MAX_VALUE })) done.add(j);
        }
        // Finished jobs are removed after the loop, because removing while iterating the deque
        // would throw.
        q.removeAll(done);
        while (budget[0] > 0 && System.nanoTime() < deadline) {
            Job j = null;
            // Always the first crater in the queue. A later crater starts only once the earlier
            // one finishes, in the same tick if budget remains.
            for (Job job : q) if (!(job instanceof ShockwaveJob)) { j = job; break; }
            if (j == null) break;
            // Crater run returns false only when the budget or the deadline ran out, so this loop
            // cannot spin.
            if (j.run(level, budget)) q.remove(j);
        }
    }

    interface Job { boolean run(ServerLevel level, int[] budget); }
    private static long deadline;

    // -------------------------------------------------------------------------
    // Crater

    private static final class CraterJob implements Job {
        final int cx, cy, cz;
        final float radius;
        final boolean nuclear, wet;
        final int sea;
        // Edge-wander harmonics, phase-randomised per crater so no two read alike.
        final float[] harmA = new float[5], harmP = new float[5];
        final RandomSource rnd;
        final float rim, outer;
        /** Accumulated armour resistance by block, used to shield the blocks behind it. */
        final Long2FloatOpenHashMap shield = new Long2FloatOpenHashMap();

        /** Columns in radial order (inner to outer); the skirt shares the list. */
        final int[] cols;
        int index;

        CraterJob(ServerLevel level, Vec3 c, float radius, boolean nuclear) {
            this.cx = Mth.floor(c.x);
            this.cy = Mth.floor(c.y);
            this.cz = Mth.floor(c.z);
            this.radius = radius;
            this.nuclear = nuclear;
            this.wet = level.getFluidState(BlockPos.containing(c)).is(FluidTags.WATER);
            this.sea = level.getSeaLevel();
            // Seeded once, so shape and decoration draws come from one stream in column order.
            this.rnd = RandomSource.create(level.getRandom().nextLong());
            for (int i = 0; i < harmA.length; i++) {
                // Five amplitudes of up to 0.06 keep the edge multiplier within 0.7 to 1.3.
                harmA[i] = rnd.nextFloat() * 0.06F;
                harmP[i] = rnd.nextFloat() * Mth.TWO_PI;
            }
            // The skirt around the pit, and for nukes a wider outer zone beyond it.
            this.rim = radius * (nuclear ? 2.2F : 1.45F);
            // For ordinary blasts outer equals rim, so there is no far zone. Example: radius 4
            // gives rim 5.8; a nuclear radius 4 gives rim 8.8 and outer 14.4.
            this.outer = nuclear ? radius * 3.6F : this.rim;

            int ext = Mth.ceil(outer) + 1;
            List<int[]> list = new ArrayList<>();
            for (int x = -ext; x <= ext; x++) {
                for (int z = -ext; z <= ext; z++) {
                    if (x * x + z * z <= outer * outer) list.add(new int[] { x, z });
                }
            }
            // Inner to outer, so a half-finished crater has no hole in the middle.
            list.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
            // Flattened x,z pairs: column i sits at cols[2i] and cols[2i+1].
            cols = new int[list.size() * 2];
            for (int i = 0; i < list.size(); i++) {
                cols[i * 2] = list.get(i)[0];
                cols[i * 2 + 1] = list.get(i)[1];
            }
        }

        /** Radius multiplier for a bearing, from the edge harmonics. */
        float edge(double angle) {
            float f = 1.0F;
            for (int i = 0; i < harmA.length; i++) {
                f += harmA[i] * Mth.sin((float) (angle * (i + 2) + harmP[i]));
            }
            return f;
        }

        @Override
        public boolean run(ServerLevel level, int[] budget) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int minY = level.getMinBuildHeight();
            int maxY = level.getMaxBuildHeight() - 1;

            while (index < cols.length / 2 && budget[0] > 0 && System.nanoTime() < deadline) {
                int dx = cols[index * 2], dz = cols[index * 2 + 1];
                // The index moves on before any work, so a column is never revisited, not even one
                // skipped for an unloaded chunk.
                index++;
                int x = cx + dx, z = cz + dz;
                if (!level.hasChunk(x >> 4, z >> 4)) { budget[0] -= 4; continue; }
                double d = Math.sqrt(dx * dx + dz * dz);
                double ang = Math.atan2(dz, dx);
                // The largest value, about 1.34 × radius, stays inside the rim at 1.45 × radius,
                // so the skirt fraction never divides by zero or goes negative.
                float rr = radius * edge(ang) * (0.97F + rnd.nextFloat() * 0.06F);

                if (d < rr) {
                    // Inside the pit: clear a column of the blast sphere.
                    double h = Math.sqrt(rr * rr - d * d);
                    // The column reaches above the centre, but no higher than the
                    // surface or two blocks above the centre, whichever is higher.
                    int top = Math.min(maxY, (int) (cy + h + (nuclear ? radius * 0.6 : radius * 0.25)));
                    int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    if (top >= surface) top = Math.min(top, Math.max(surface + 0, cy + 2));
                    // Bottom stays above the lowest build height so the floor block below it is in
                    // the world. Example: radius 4 at the centre gives h ≈ 4, top cy + 5 before
                    // the surface limit, and bottom about cy - 2.
                    int bottom = Math.max(minY + 1, (int) (cy - h * (nuclear ? 0.5 : 0.6)));
                    int start = Mth.clamp(cy, bottom, top);
                    // Blocks are cleared from the centre height up, then down. Together with the
                    // inner-to-outer column order, this means the block one step toward the centre
                    // has already stored its shield when behind() reads it.
                    for (int y = start; y <= top; y++) blast(level, p, x, y, z, budget);
                    for (int y = start - 1; y >= bottom; y--) blast(level, p, x, y, z, budget);
                    lineFloor(level, p.set(x, bottom - 1, z), d / rr);
                    continue;
                }

                // The skirt fraction runs from 0 at the pit edge to 1 at the rim. For ordinary
                // blasts only columns exactly on the rim get past here; the max(1, ...) below
                // avoids dividing by zero.
                if (d < rim) {
                    scorchSurface(level, p, x, z, (float) ((d - rr) / (rim - rr)), budget);
                    continue;
                }

                // Beyond the rim: no structural damage. Shock still clears vegetation
                // and glass and starts fires, within the top few blocks only.
                blastZone(level, p, x, z, (float) ((d - rim) / Math.max(1, outer - rim)), budget);
            }
            // True once every column has been handled, which removes the job.
            return index >= cols.length / 2;
        }

        /**
         * One block inside the pit: broken if the remaining pressure beats its
         * resistance. Armour adds its resistance to the shield behind it.
         */
        void blast(ServerLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, int[] budget) {
            p.set(x, y, z);
            BlockState s = level.getBlockState(p);
            // Each read costs 1 and each break 2 more, so one broken block uses 3 of the budget.
            budget[0]--;
            float before = shield.isEmpty() ? 0.0F : behind(x, y, z);
            // Air, and water in an underwater crater, pass the shield outward unchanged.
            if (s.isAir() || (wet && !s.getFluidState().isEmpty() && s.getBlock() instanceof LiquidBlock)) {
                if (before > 0.0F) shield.put(BlockPos.asLong(x, y, z), before);
                return;
            }
            float res = s.getBlock().getExplosionResistance();
            boolean broken;
            if (s.getDestroySpeed(level, p) < 0.0F) {
                broken = false;
                // Unbreakable blocks survive and shield everything behind them.
                res = 1.0e9F;
            } else if (res >= ARMOUR || before > 0.0F) {
                // Armour, or a block behind armour: compare the remaining pressure
                // with the block's resistance.
                double f = Math.sqrt((double) (x - cx) * (x - cx) + (double) (y - cy) * (y - cy)
                    + (double) (z - cz) * (z - cz)) / radius;
                // Example: pressure 45 with 15 of shield ahead breaks the block only if its
                // resistance is below 30.
                broken = pressure(radius, nuclear, f) - before > res;
            } else {
                // An ordinary block with no shield ahead always breaks, whatever the pressure at
                // its distance.
                broken = true;
            }
            // Only armour adds to the shield.
            if (res >= ARMOUR) before += res;
            // Only positive shields are stored, so the map stays empty until armour is met.
            if (before > 0.0F) shield.put(BlockPos.asLong(x, y, z), before);
            if (broken) {
                // In a wet crater, blocks at or below sea level refill with water.
                level.setBlock(p, wet && y <= sea ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), FLAGS);
                budget[0] -= 2;
            }
        }

        /**
         * Shield recorded for the block one step toward the blast centre along the
         * line from the centre to this block.
         */
        float behind(int x, int y, int z) {
            // Example: offset (3,0,1) gives a step that rounds to (1,0,0), so (2,0,1) is read.
            // Offset (1,1,0) rounds to (1,1,0) and reads the centre.
            int vx = x - cx, vy = y - cy, vz = z - cz;
            double len = Math.sqrt((double) vx * vx + (double) vy * vy + (double) vz * vz);
            // The centre block has no neighbour toward itself.
            if (len < 1.0) return 0.0F;
            // One block toward the centre: the block that shelters this one.
            return shield.get(BlockPos.asLong(
                x - (int) Math.round(vx / len),
                y - (int) Math.round(vy / len),
                z - (int) Math.round(vz / len)));
        }

        /** The block below the pit floor: turned to scorched material, sometimes set alight. */
        void lineFloor(ServerLevel level, BlockPos.MutableBlockPos p, double t) {
            BlockState below = level.getBlockState(p);
            if (below.isAir() || below.getDestroySpeed(level, p) < 0.0F
                || below.getBlock().getExplosionResistance() >= ARMOUR) return;
            // Shielded blocks are left unchanged.
            if (!shield.isEmpty() && behind(p.getX(), p.getY(), p.getZ()) > 0.0F) return;
            float roll = rnd.nextFloat();
            // Ordinary blasts keep the existing block 40% of the time.
            BlockState floor = nuclear
                ? (roll < 0.35F ? Blocks.BLACKSTONE.defaultBlockState() : roll < 0.55F ? Blocks.MAGMA_BLOCK.defaultBlockState() : roll < 0.8F ? Blocks.BASALT.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState())
                : (roll < 0.3F ? Blocks.COARSE_DIRT.defaultBlockState() : roll < 0.5F ? Blocks.GRAVEL.defaultBlockState() : roll < 0.6F ? Blocks.BLACKSTONE.defaultBlockState() : below);
            level.setBlock(p, floor, FLAGS);
            if (!wet && rnd.nextFloat() < (nuclear ? 0.18F : 0.06F)) {
                p.move(0, 1, 0);
                if (level.getBlockState(p).isAir()) level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
            }
        }

        /** The skirt: vegetation and glass clear, ground scorches, fires start. */
        void scorchSurface(ServerLevel level, BlockPos.MutableBlockPos p, int x, int z, float t, int[] budget) {
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Only the top blocks of the column are scanned.
            for (int y = surface; y > surface - 10 && y > level.getMinBuildHeight(); y--) {
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                budget[0]--;
                if (s.isAir()) continue;
                if (s.is(BlockTags.LEAVES) || (s.is(BlockTags.REPLACEABLE) && !s.liquid()) || s.is(BlockTags.FLOWERS)
                    || s.is(Blocks.SNOW) || s.is(BlockTags.CROPS) || s.is(Blocks.GLASS) || s.is(Blocks.GLASS_PANE)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                    budget[0] -= 2;
                    continue;
                }
                if (s.is(BlockTags.LOGS)) {
                    // Nuclear blasts fell logs from 60% at the pit edge to 20% at the rim. Either
                    // way the scan goes on down the trunk.
                    if (nuclear && rnd.nextFloat() < 0.6F - t * 0.4F) level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                    continue;
                }
                if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM) || s.is(Blocks.DIRT_PATH)) {
                    float roll = rnd.nextFloat();
                    BlockState burnt = nuclear && roll < 0.3F - t * 0.2F
                        ? Blocks.BLACKSTONE.defaultBlockState()
                        : roll < 0.6F ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                    level.setBlock(p, burnt, FLAGS);
                    budget[0] -= 2;
                }
                // s still holds the state read before scorching. Fire chance goes from 23% to 3%
                // across a nuclear skirt, and from 4% to none for ordinary blasts.
                if (s.isSolidRender(level, p)
                    && rnd.nextFloat() < (nuclear ? 0.2F * (1 - t) + 0.03F : 0.04F * (1 - t))) {
                    p.move(0, 1, 0);
                    if (level.getBlockState(p).isAir()) {
                        level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
                        return;
                    }
                }
                return;
            }
        }

        /** The far field: leaves, glass and replaceable plants clear, fires start. */
        void blastZone(ServerLevel level, BlockPos.MutableBlockPos p, int x, int z, float t, int[] budget) {
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            for (int y = surface; y > surface - 14 && y > level.getMinBuildHeight(); y--) {
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                budget[0]--;
                if (s.isAir()) continue;
                // Leaves clear almost always at the rim and about 20% of the time at the outer
                // edge. Liquids are kept even when tagged replaceable.
                if ((s.is(BlockTags.LEAVES) && rnd.nextFloat() > t * 0.8F)
                    || s.is(Blocks.GLASS) || s.is(Blocks.GLASS_PANE) || (s.is(BlockTags.REPLACEABLE) && !s.liquid())) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                    budget[0] -= 2;
                } else if (s.is(BlockTags.LOGS)) {
                    continue;
                } else {
                    // Fire chance falls from 5% at the rim to none at the outer edge.
                    if (s.isSolidRender(level, p) && rnd.nextFloat() < 0.05F * (1 - t)) {
                        p.move(0, 1, 0);
                        if (level.getBlockState(p).isAir()) level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
                        return;
                    }
                    return;
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Shockwave: entity damage, armour aware

    private static final class ShockwaveJob implements Job {
        final Vec3 c;
        final float radius, maxR;
        @Nullable final Entity source, owner;
        final boolean nuclear;
        /**
         * Ids already hit. An entity is hit once per wave, at the ring that first reaches it.
         */
        final Set<Integer> hit = new HashSet<>();
        float r;

        ShockwaveJob(Vec3 c, float radius, @Nullable Entity source, @Nullable Entity owner, boolean nuclear) {
            this.c = c;
            this.radius = radius;
            this.source = source;
            this.owner = owner;
            this.nuclear = nuclear;
            // Example: radius 4 gives maxR 10, reached in two steps of 5. A nuclear radius 4 gives
            // maxR 24, reached in four steps of 7.
            this.maxR = radius * (nuclear ? 6.0F : 2.5F);
            this.r = 0;
        }

        @Override
        public boolean run(ServerLevel level, int[] budget) {
            r = Math.min(maxR, r + (nuclear ? 7.0F : 5.0F));
            // The box is a cube; the distance test below trims it to a sphere.
            AABB box = new AABB(c, c).inflate(r);
            DamageSource ds = level.damageSources().explosion(source, owner);
            for (Entity e : level.getEntities((Entity) null, box,
                en -> en.isAlive() && !en.isSpectator() && !(en instanceof MissileEntity))) {
                double d = e.position().distanceTo(c);
                if (d > r || !hit.add(e.getId())) continue;
                // This falloff is squared and measured against maxR, unlike pressure().
                double t = d / maxR;
                float pressure = (float) ((nuclear ? 40 : 8) * radius * radius * (1 - t) * (1 - t));
                float soft = cover(level, c, e.getBoundingBox().getCenter());
                // Example: pressure 100 behind 30 of armour leaves 0.7 exposed.
                float exposed = Mth.clamp(1.0F - soft / Math.max(1.0F, pressure), 0F, 1F);
                if (exposed <= 0.0F) continue; // fully behind cover

                // Example: an ordinary blast of radius 4 deals up to 36 at the centre; a nuclear
                // one deals up to 400.
                float dmg = (float) ((nuclear ? 400F : 20F + radius * 4F) * Math.pow(1 - t, 2)) * exposed;
                // Creative players take no damage but are still pushed.
                if (e instanceof Player player && (player.isCreative() || player.isSpectator())) dmg = 0.0F;
                if (dmg > 0.5F) e.hurt(ds, dmg);

                // Throw things outward and up, scaled by what got through.
                Vec3 push = e.position().subtract(c);
                // At the exact centre the direction is undefined, so the push goes straight up.
                if (push.lengthSqr() < 1.0e-4) push = new Vec3(0, 1, 0);
                double k = (nuclear ? 6.0 : 2.5) * (1 - t) * exposed;
                e.push(push.normalize().x * k, 0.4 * k + 0.2 * exposed, push.normalize().z * k);
                // Flags the velocity change so it is sent to clients.
                e.hurtMarked = true;

                if (nuclear && exposed > 0.3F && d < radius * 3.2 && e instanceof LivingEntity le) {
                    // Example: radius 4 ignites within 12.8 blocks, from 23 seconds at the centre
                    // down to 3 at the edge.
                    le.igniteForSeconds((float) (20.0 * (1 - d / (radius * 3.2))) + 3.0F);
                }
            }
            // The tick that reaches maxR still applies damage at that radius.
            return r >= maxR;
        }
    }
}
