// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A plain explosion: rays from the centre lose strength in the blocks they cross, the blocks they
 * reach are broken, and entities nearby are hurt and pushed by how much of them the centre sees.
 */
public class Explosion {
    /**
     * Runs the rays, then entity damage and pushing, then block breaking, but with none of
     * Minecraft's damage calculator, sounds, particles, game events or explosion loot context.
     */
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    @Nullable private DamageSource damageSource;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction bi) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z;
        this.radius = radius; this.fire = fire; this.blockInteraction = bi;
    }

    public void explode() {
        Set<BlockPos> set = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len; dy /= len; dz /= len;
            float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
            double px = x, py = y, pz = z;
            for (; power > 0; power -= 0.22500001F) {
                BlockPos p = BlockPos.containing(px, py, pz);
                if (!level.isInWorldBounds(p)) break;
                BlockState s = level.getBlockState(p);
                FluidState f = level.getFluidState(p);
                if (!s.isAir() || !f.isEmpty()) {
                    float res = Math.max(s.getExplosionResistance(level, p, this), f.isEmpty() ? 0 : 100.0F);
                    power -= (res + 0.3F) * 0.3F;
                }
                // Only non-air positions are kept, while Minecraft also records air the ray
                // reaches, so fire here can only appear where a block was broken.
                if (power > 0 && !s.isAir()) set.add(p);
                px += dx * 0.3; py += dy * 0.3; pz += dz * 0.3;
            }
        }
        toBlow.addAll(set);
        if (level.isClientSide) return;

        float d = radius * 2.0F;
        AABB box = new AABB(x - d - 1, y - d - 1, z - d - 1, x + d + 1, y + d + 1, z + d + 1);
        List<Entity> list = level.getEntities(source, box);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, list));
        Vec3 c = center();
        for (Entity e : list) {
            if (e.ignoreExplosion(this)) continue;
            double dist = Math.sqrt(e.distanceToSqr(c)) / d;
            if (dist > 1.0) continue;
            double ex = e.getX() - x, ey = e.getEyeY() - y, ez = e.getZ() - z;
            double l = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (l == 0) continue;
            ex /= l; ey /= l; ez /= l;
            double impact = (1.0 - dist) * getSeenPercent(c, e);
            e.hurt(getDamageSource(), (float) ((int) ((impact * impact + impact) / 2.0 * 7.0 * d + 1.0)));
            // Pushes by the raw impact, skipping the explosion knockback resistance that Minecraft
            // applies to living entities.
            double push = impact;
            Vec3 v = new Vec3(ex * push, ey * push, ez * push);
            e.setDeltaMovement(e.getDeltaMovement().add(v));
        }
    }

    /** How much of the entity's box the point sees, sampled on a small grid. */
    public static float getSeenPercent(Vec3 from, Entity e) {
        AABB b = e.getBoundingBox();
        int seen = 0, total = 0;
        // Samples a fixed 27-point grid, whereas Minecraft spaces its samples by the size of the
        // box.
        for (int i = 0; i <= 2; i++) for (int j = 0; j <= 2; j++) for (int k = 0; k <= 2; k++) {
            Vec3 p = new Vec3(b.minX + (b.maxX - b.minX) * i / 2.0, b.minY + (b.maxY - b.minY) * j / 2.0, b.minZ + (b.maxZ - b.minZ) * k / 2.0);
            if (e.level().clip(new ClipContext(p, from, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).getType() == HitResult.Type.MISS) seen++;
            total++;
        }
        return (float) seen / total;
    }

    public void finalizeExplosion(boolean particles) {
        if (level.isClientSide) return;
        if (interactsWithBlocks()) {
            for (BlockPos p : toBlow) {
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                // Drops with a chance of one in radius through Block.dropResources, instead of the
                // explosion loot context Minecraft uses.
                if (level.random.nextFloat() <= 1.0F / radius) Block.dropResources(s, level, p, level.getBlockEntity(p), source, ItemStack.EMPTY);
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (fire) {
            for (BlockPos p : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(p).isAir()
                        && level.getBlockState(p.below()).isSolidRender(level, p.below())) {
                    level.setBlockAndUpdate(p, BaseFireBlock.getState(level, p));
                }
            }
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction == BlockInteraction.DESTROY_WITH_DECAY;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public DamageSource getDamageSource() {
        if (damageSource == null) damageSource = level.damageSources().explosion(source, getIndirectSourceEntity());
        return damageSource;
    }

    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity le) return le;
        return null;
    }

    public enum BlockInteraction { KEEP, DESTROY_WITH_DECAY }
}
