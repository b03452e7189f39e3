package com.talvitia.advancedwar.world;

import com.talvitia.advancedwar.Config;
import com.talvitia.advancedwar.entity.BombletEntity;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.naval.Tsunami;
import com.talvitia.advancedwar.network.FxPayload;
import com.talvitia.advancedwar.rad.RadiationField;
import com.talvitia.advancedwar.registry.ModRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Warhead detonation effects. Most kernels also send an FX packet so nearby
 * clients can render their own effects.
 */
public final class Warheads {
    private Warheads() {}

    /** Explosion resistance at which a block stops the bore of each round class. */
    public static final float HEAT_CUT = 1000f;
    /**
     * Cuts rise from HEAT to PENETRATOR to KINETIC, so a heavier round bores through anything a
     * lighter one can. A block stops a bore once its resistance is at or above the cut.
     */
    public static final float PENETRATOR_CUT = 2500f;
    public static final float KINETIC_CUT = 5000f;

    /**
     * @param src     impacting missile, or {@code null}
     * @param dir     direction of travel at impact; a zero vector means straight down
     * @param hit     direct-hit entity, or {@code null}
     * @param element true to use the unscaled power for kinetic warheads
     */
    public static void detonate(ServerLevel level, @Nullable MissileEntity src, MissileType t,
                                Vec3 at, Vec3 dir, @Nullable Entity hit, boolean reentryVehicle, boolean element) {
        Entity owner = src == null ? null : src.getOwner();
        boolean grief = Config.BLOCK_DAMAGE.get();
        Level.ExplosionInteraction mode = grief ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
        // A direction of near-zero length cannot be normalized, so it is treated as straight down.
        Vec3 d = dir.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : dir.normalize();

        switch (t.warhead) {
            case HE, FRAG -> {
                level.explode(src, at.x, at.y, at.z, t.power, mode);
                if (t.isRocket()) {
                    level.sendParticles(ModRegistry.BLAST_DUST.get(), at.x, at.y + 0.5, at.z,
                            18, 1.2, 0.5, 1.2, 0.1);
                    fx(level, at, 0, t.power);
                }
            }
            case HEAT -> {
                // Direct-hit damage, then a shallow bore and a second blast
                // just inside the struck surface.
                if (hit != null) {
                    // Clearing i-frames lets the direct hit land even if the target was hurt just
                    // before.
                    hit.invulnerableTime = 0;
                    hit.hurt(level.damageSources().explosion(src, owner), 44.0F);
                }
                level.explode(src, at.x, at.y, at.z, t.power * 0.6F, mode);
                // With block damage off nothing is bored, and 2 stands in for the depth. The
                // second blast is then still two blocks in.
                int reach = grief ? bore(level, at, d, 3, 1, HEAT_CUT) : 2;
                // The second blast goes at most 2 steps in, even when the bore got as far as 3.
                Vec3 in = at.add(d.scale(Math.min(2, reach)));
                level.explode(src, in.x, in.y, in.z, t.power, mode);
                fx(level, at, 0, t.power);
            }
            case CLUSTER -> {
                // Release 30 bomblets just above the burst point.
                for (int i = 0; i < 30; i++) {
                    BombletEntity b = new BombletEntity(level, at.add(0, 3, 0), owner);
                    b.setDeltaMovement(level.random.nextGaussian() * 0.5,
                            0.3 + level.random.nextDouble() * 0.4, level.random.nextGaussian() * 0.5);
                    level.addFreshEntity(b);
                }
                level.explode(src, at.x, at.y, at.z, 3f, mode);
            }
            case CRATER -> conventional(level, src, owner, at, t.power);
            case PENETRATOR -> {
                // Bore down to the first block it cannot cut, then burst there.
                int depth = 12;
                Vec3 center = at;
                // bore returns the step where it stopped, so a block it cannot cut at the entry
                // leaves the burst at the surface.
                if (grief) center = at.add(d.scale(bore(level, at, d, depth, 1, PENETRATOR_CUT)));
                // The entry blast never breaks blocks. Terrain damage comes from the bore and the
                // crater.
                level.explode(src, at.x, at.y, at.z, 3f, Level.ExplosionInteraction.NONE);
                conventional(level, src, owner, center, t.power);
            }
            // Unless element is set, power is scaled by 1.6. For example, 10 becomes 16.
            case KINETIC -> kinetic(level, src, owner, at, d, element ? t.power : t.power * 1.6f);
            case THERMOBARIC -> thermobaric(level, src, owner, at, t.power);
            case TSUNAMI -> poseidon(level, src, owner, at, t.power);
            case NUCLEAR -> {
                if (Config.NUKES_ENABLED.get()) nuke(level, src, owner, at, t.power);
                else conventional(level, src, owner, at, Math.min(24f, t.power * 0.4f));
            }
            default -> {
            }
        }
    }

    /** Ground burst: crater, shockwave and debris cloud. */
    public static void conventional(ServerLevel level, @Nullable Entity src, @Nullable Entity owner,
                             Vec3 at, float radius) {
        // Capped at 8 and never breaks blocks. The crater call does the terrain work.
        level.explode(src, at.x, at.y, at.z, Math.min(8f, radius * 0.6f), Level.ExplosionInteraction.NONE);
        ExplosionManager.crater(level, at, radius, false);
        ExplosionManager.shockwave(level, at, radius, src, owner, false);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y, at.z, 4, radius * 0.3, radius * 0.2, radius * 0.3, 0);
        level.sendParticles(ModRegistry.BLAST_DUST.get(), at.x, at.y + 1, at.z,
                (int) (radius * 12), radius * 0.5, radius * 0.25, radius * 0.5, 0.15);
        level.playSound(null, at.x, at.y, at.z, ModRegistry.SND_EXPLOSION.get(),
                SoundSource.HOSTILE, 10f + radius, 0.9f);
        fx(level, at, 1, radius);
    }

    /**
     * Nuclear burst: crater and shockwave, plus a radiation field and an ash
     * cloud when fallout is enabled.
     */
    public static void nuke(ServerLevel level, @Nullable Entity src, @Nullable Entity owner,
                             Vec3 at, float radius) {
        // Without an owner, credit the missile's side instead.
        Awards.grant(owner, "nuke");
        // If there is no owner, the missile's side gets the award instead.
        if (owner == null && src instanceof MissileEntity m) Awards.grant(level, m.getSide(), "nuke");
        ExplosionManager.crater(level, at, radius, true);
        ExplosionManager.shockwave(level, at, radius, src, owner, true);
        fx(level, at, 2, radius);
        if (Config.FALLOUT.get()) {
            RadiationField.get(level).add(level, at,
                    Mth.clamp(radius * 4f, 60f, 400f), 20f, 12000f);
            AreaEffectCloud cloud = new AreaEffectCloud(level, at.x, at.y, at.z);
            // For example, radius 10 gives 12, and the cloud never exceeds 48.
            cloud.setRadius(Math.min(radius * 1.2f, 48f));
            cloud.setDuration(3000);
            cloud.setRadiusPerTick(0);
            cloud.setWaitTime(40);
            cloud.setParticle(net.minecraft.core.particles.ParticleTypes.WHITE_ASH);
            cloud.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.HUNGER, 200, 0));
            level.addFreshEntity(cloud);
        }
    }

    /**
     * Fuel-air burst: a small blast, then heavy damage, burning and knockback
     * over a wide radius, reduced by cover.
     */
    public static void thermobaric(ServerLevel level, @Nullable Entity src, @Nullable Entity owner,
                            Vec3 at, float power) {
        boolean grief = Config.BLOCK_DAMAGE.get();
        level.explode(src, at.x, at.y + 1, at.z, 2.5f,
                grief ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);

        // For example, power 10 reaches 18 blocks.
        float reach = power * 1.8f;
        DamageSource ds = level.damageSources().explosion(src, owner);
        Vec3 core = at.add(0, 1, 0); // burst centre one block above the impact
        // The query box is a cube. The distance check below trims it to a sphere.
        for (Entity e : level.getEntities((Entity) null,
                new AABB(core, core).inflate(reach),
                en -> en.isAlive() && !en.isSpectator() && !(en instanceof MissileEntity))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double dist = c.distanceTo(core);
            if (dist > reach) continue;
            if (e instanceof net.minecraft.world.entity.player.Player pl
                    && (pl.isCreative() || pl.isSpectator())) continue;

            // k is 1 at the core and 0 at the edge of reach.
            double k = 1.0 - dist / reach;

            // Cover dampens the effect but never removes it entirely.
            float cover = ExplosionManager.cover(level, core, c);
            // Any cover at all caps exposure at 0.7, and it never drops below 0.15. With power 10
            // and cover 100: 1 - 100/400 = 0.75, clamped to 0.7.
            float exposed = cover <= 0 ? 1f : Mth.clamp(1f - cover / (power * 40f), 0.15f, 0.7f);

            // Damage grows superlinearly toward the core; i-frames are reset
            // so the hit always lands.
            e.invulnerableTime = 0;
            // At the core, damage is 84 times exposure; at the edge it is 14 times exposure.
            e.hurt(ds, (float) (14 + 70 * Math.pow(k, 1.3)) * exposed);
            e.igniteForSeconds((float) (4 + 8 * k));
            // Knockback points away from the impact point, while distance is measured from the
            // core one block up.
            Vec3 push = e.position().subtract(at);
            // An entity sitting on the impact point has no direction, so it is pushed straight up.
            if (push.lengthSqr() < 1e-4) push = new Vec3(0, 1, 0);
            push = push.normalize();
            e.push(push.x * 1.6 * k * exposed, (0.5 * k + 0.1) * exposed, push.z * 1.6 * k * exposed);
            // Marks the velocity as changed so it reaches the client.
            e.hurtMarked = true;
        }

        // Strip fragile blocks and scorch the ground near the core.
        if (grief) sweep(level, at, reach * 0.6f);

        // Start fires only when fire spread is enabled.
        if (grief && level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK))
            scatterFire(level, at, reach * 0.7f);

        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                at.x, at.y + 1.5, at.z, 140, reach * 0.35, 1.5, reach * 0.35, 0.08);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                at.x, at.y + 1, at.z, 30, reach * 0.3, 0.5, reach * 0.3, 0);
        level.sendParticles(ModRegistry.BLAST_DUST.get(), at.x, at.y + 1, at.z,
                (int) (reach * 10), reach * 0.5, 0.6, reach * 0.5, 0.2);
        level.playSound(null, at.x, at.y, at.z, ModRegistry.SND_THERMOBARIC.get(),
                SoundSource.HOSTILE, 16f, 0.9f + level.random.nextFloat() * 0.15f);
        fx(level, at, 4, power);
    }

    /** Clears fragile blocks in a flattened ellipsoid and turns grass, podzol
     * and mycelium into coarse dirt. */
    private static void sweep(ServerLevel level, Vec3 at, float r) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // For example, r 6 gives dx and dz from -6 to 6 and dy from -3 to 6, so the sweep reaches
        // higher than it goes deep.
        int ri = (int) Math.ceil(r);
        for (int dx = -ri; dx <= ri; dx++)
            for (int dy = -ri / 2; dy <= ri; dy++)
                for (int dz = -ri; dz <= ri; dz++) {
                    // dy is weighted by 1.5, which flattens the ellipsoid vertically. With r 6 it
                    // reaches about 4.9 blocks up.
                    double d2 = dx * dx + dy * dy * 1.5 + dz * dz;
                    if (d2 > r * r) continue;
                    p.set(Mth.floor(at.x) + dx, Mth.floor(at.y) + dy, Mth.floor(at.z) + dz);
                    // Unloaded positions are skipped so the sweep never loads chunks.
                    if (!level.isLoaded(p)) continue;
                    BlockState s = level.getBlockState(p);
                    if (s.isAir() || s.getDestroySpeed(level, p) < 0) continue;
                    if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.PODZOL)
                            || s.is(Blocks.MYCELIUM)) {
                        // 70% chance the surface is scorched.
                        if (level.random.nextFloat() < 0.7f)
                            level.setBlock(p, Blocks.COARSE_DIRT.defaultBlockState(), 3);
                        continue;
                    }
                    boolean fragile = (s.is(BlockTags.LEAVES) || s.is(BlockTags.IMPERMEABLE)
                            || s.is(Blocks.GLASS_PANE) || s.is(BlockTags.REPLACEABLE)
                            || s.is(BlockTags.FLOWERS) || s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK)
                            || s.is(BlockTags.CROPS));
                    // Blocks holding a fluid are left as they are.
                    if (fragile && s.getFluidState().isEmpty()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
    }

    /**
     * Lights a bounded number of fires at random surface spots within
     * {@code r}, rather than on every floor block in the fireball.
     */
    private static void scatterFire(ServerLevel level, Vec3 at, float r) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // For example, r 12.6 gives 50 attempts. The same spot can be picked more than once.
        int tries = (int) (r * 4.0f);
        for (int i = 0; i < tries; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads the points evenly over the disc's area instead of crowding
            // the centre.
            double d = Math.sqrt(level.random.nextDouble()) * r;
            int x = Mth.floor(at.x + Math.cos(a) * d);
            int z = Mth.floor(at.z + Math.sin(a) * d);
            // Columns in chunks that are not present are skipped, so no chunk is loaded.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;

            // This y is the first block above the top motion-blocking block, which is where a fire
            // would sit.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Surfaces farther above or below than r are skipped.
            if (Math.abs(y - at.y) > r) continue;
            p.set(x, y, z);
            if (level.getBlockState(p).isAir() && BaseFireBlock.canBePlacedAt(level, p, Direction.UP))
                    level.setBlock(p, BaseFireBlock.getState(level, p), 3);
        }
    }

    /** Nuclear torpedo: a smaller crater and shockwave plus a tsunami. Falls
     * back to a conventional blast when nukes are disabled.
     */
    public static void poseidon(ServerLevel level, @Nullable Entity src, @Nullable Entity owner,
                         Vec3 at, float power) {
        if (!Config.NUKES_ENABLED.get()) {
            conventional(level, src, owner, at, Math.min(24f, power * 0.4f));
            return;
        }
        // For example, power 20 gives a tsunami reach of 120.
        float reach = power * 6.0f;
        ExplosionManager.crater(level, at, power * 0.6f, true);
        ExplosionManager.shockwave(level, at, power * 0.5f, src, owner, true);
        fx(level, at, 2, power * 0.6f);
        Tsunami.start(level, at, reach, 26f);
        fx(level, at, 5, reach);
        if (Config.FALLOUT.get())
            RadiationField.get(level).add(level, at, reach * 1.1f, 35f, 16_000f);
    }

    /**
     * Kinetic impactor: with block damage on, bores and melts a shaft and
     * forms the crater at its bottom; the shockwave stays at the surface.
     */
    public static void kinetic(ServerLevel level, @Nullable Entity src, @Nullable Entity owner,
                            Vec3 at, Vec3 dir, float radius) {
        // Shallow trajectories are steered into a near-vertical plunge.
        Vec3 down = dir.y > -0.3 ? new Vec3(dir.x * 0.3, -1, dir.z * 0.3).normalize() : dir;
        // For example, radius 10 gives a depth of 16.
        int depth = 6 + Math.round(radius);
        Vec3 bottom = at;
        if (Config.BLOCK_DAMAGE.get()) {
            int reach = bore(level, at, down, depth, 1, KINETIC_CUT);
            // The crater sits at most 60% of the bore depth down. Radius 10 puts it at most 9.6
            // steps in.
            bottom = at.add(down.scale(Math.min(depth * 0.6, reach)));
            meltShaft(level, at, down, reach);
        }

        // Small surface burst; the crater forms down the shaft.
        level.explode(src, at.x, at.y, at.z, 3.5f, Level.ExplosionInteraction.NONE);
        // With block damage off, bottom stays at the surface.
        ExplosionManager.crater(level, bottom, radius, true);
        ExplosionManager.shockwave(level, at, radius * 1.3f, src, owner, false);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                at.x, at.y + 1, at.z, 30, radius * 0.4, 1.0, radius * 0.4, 0);
        level.sendParticles(ModRegistry.BLAST_DUST.get(), at.x, at.y + 1, at.z,
                (int) (radius * 14), radius * 0.6, radius * 0.3, radius * 0.6, 0.18);
        level.playSound(null, at.x, at.y, at.z, ModRegistry.SND_EXPLOSION.get(),
                SoundSource.HOSTILE, 10f + radius, 1.1f);
        fx(level, at, 1, radius * 1.4f);
    }

    /** Lines the shaft wall with a random mix of magma and blackstone. */
    private static void meltShaft(ServerLevel level, Vec3 from, Vec3 dir, int length) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= length; i++) {
            Vec3 c = from.add(dir.scale(i));
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    // Only cells with dx²+dz² from 3 to 5 are kept: offsets like (2,0), (2,1) and
                    // (1,2). This ring lies just outside the radius-1 bore, which clears offsets
                    // up to dx²+dz² = 2.
                    if (dx * dx + dz * dz < 3 || dx * dx + dz * dz > 5) continue;
                    // Each ring cell has a 45% chance. Of the cells kept, 60% become magma and the
                    // rest blackstone.
                    if (level.random.nextFloat() > 0.45f) continue;

                    p.set(Mth.floor(c.x) + dx, Mth.floor(c.y), Mth.floor(c.z) + dz);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir() || s.getDestroySpeed(level, p) < 0) continue;
                    // Blocks that do not render solid are left unchanged.
                    if (!s.isSolidRender(level, p)) continue;

                    level.setBlock(p, level.random.nextFloat() < 0.6f
                            ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState(),
                            3);
                }
        }
    }

    /**
     * Bore carves a shaft; stops early on an unbreakable block or one with
     * explosion resistance at or above {@code cut}.
     * Returns the step at which it stopped, or {@code length}.
     */
    public static int bore(ServerLevel level, Vec3 from, Vec3 dir, int length, int radius, float cut) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Steps run from 0 to length inclusive, so length+1 positions are checked.
        for (int i = 0; i <= length; i++) {
            Vec3 c = from.add(dir.scale(i));
            p.set(Mth.floor(c.x), Mth.floor(c.y), Mth.floor(c.z));
            BlockState core = level.getBlockState(p);
            // The centre block is checked before the ball is cleared. If it is unbreakable or too
            // resistant, the bore stops before changing anything at that step.
            if (!core.isAir() && (core.getDestroySpeed(level, p) < 0
                    || core.getBlock().getExplosionResistance() >= cut)) {
                // A return of 0 means the very first position stopped it.
                return i;
            }
            // Clear a small ball of the given radius around this step.
            for (int dx = -radius; dx <= radius; dx++)
                for (int dy = -radius; dy <= radius; dy++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Adding 1 to the radius squared includes edge neighbours too. With radius
                        // 1 every offset up to d² = 2 is cleared, but not the corners.
                        if (dx * dx + dy * dy + dz * dz > radius * radius + 1) continue;
                        p.set(Mth.floor(c.x) + dx, Mth.floor(c.y) + dy, Mth.floor(c.z) + dz);
                        BlockState s = level.getBlockState(p);
                        if (s.isAir() || s.getDestroySpeed(level, p) < 0
                                || s.getBlock().getExplosionResistance() >= cut) continue;
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
        }
        return length;
    }

    /**
     * Particles and sound for a burst in the air; no terrain or entity effects.
     */
    public static void airburstFx(ServerLevel level, Vec3 at, float size) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                at.x, at.y, at.z, (int) (4 * size), size, size, size, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                at.x, at.y, at.z, (int) (12 * size), size, size, size, 0);
        level.sendParticles(ModRegistry.TRAIL_SMOKE.get(), at.x, at.y, at.z,
                (int) (20 * size), size, size, size, 0.05);
        level.playSound(null, at.x, at.y, at.z, ModRegistry.SND_EXPLOSION.get(),
                SoundSource.HOSTILE, 8f * size, 1.3f);
        fx(level, at, 3, size * 4);
    }

    /** Sends an FX packet of the given kind to players in range. */
    public static void fx(ServerLevel level, Vec3 at, int kind, float radius) {
        FxPayload payload = new FxPayload(kind, at.x, at.y, at.z, radius);
        // Kinds 2 and 5 are sent much further.
        double range = (kind == 2 || kind == 5) ? 4000 : 600;
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(at) < range * range)
                PacketDistributor.sendToPlayer(p, payload);
    }
}
