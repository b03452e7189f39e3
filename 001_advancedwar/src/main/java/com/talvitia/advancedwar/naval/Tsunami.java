/*
 * Simulates tsunamis as rings spreading from an epicentre, held per dimension in a static map.
 * start queues a wave, and tick must run each server tick for each level: it grows every wave's
 * radius by SPEED up to maxR, fills water ring by ring from the last filled radius outward within
 * a shared sample budget, and then sweeps entities near the wave front. A wave is dropped only
 * once its filled radius reaches maxR, so filling can lag behind the front without losing rings.
 * height() sets both the fill ceiling and the sweep's vertical reach.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.AdvancedWar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p><b>海嘯</b>：由 {@link #start} 開始，從震央以每 tick {@link #SPEED} 格向外擴散，
 * 沿途把圓環上的空氣與易碎方塊灌成水，並推開、傷害浪前沿附近的實體。</p>
 */
public final class Tsunami {
    private Tsunami() {}

    /**
     * At 1.6 blocks per tick a front reaches radius 100 after 63 ticks.
     */
    public static final float SPEED = 1.6f; // 格／tick
    /** 每 tick 灌水預算（取樣點數）：用完就停在目前的環，下一 tick 接著灌，不丟波。 */
    private static final int BUDGET = 6000;

    /**
     * c is the epicentre, r the current front radius, and done the outermost ring already filled,
     * always trailing or equal to the floor of r.
     */
    private static final class Wave {
        final Vec3 c;
        final float maxR, h0;
        float r;
        int done; // 已灌到的最外環半徑
        final Set<Integer> hit = new HashSet<>(); // 每個實體每波只捲一次——海浪席捲、不是絞肉機

        Wave(Vec3 c, float maxR, float h0) {
            this.c = c;
            this.maxR = maxR;
            this.h0 = h0;
        }
    }

    /**
     * Keyed by dimension, so each level's tick only advances its own waves.
     */
    private static final Map<ResourceKey<Level>, List<Wave>> WAVES = new HashMap<>();

    public static void start(ServerLevel level, Vec3 c, float maxR, float h0) {
        WAVES.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(new Wave(c, maxR, h0));
        AdvancedWar.LOGGER.info("[tsunami] from {} out to {}", BlockPos.containing(c).toShortString(), (int) maxR);
    }

    /** 清空所有進行中的海嘯。 */
    public static void clear() { WAVES.clear(); }

    /** 波高：20 格內維持 h0，之後隨半徑以 1 ／ sqrt(r) 衰減。 */
    public static float height(float r, float h0) {
        // For h0 = 10, at r = 80 the height is 10 * sqrt(20/80) = 5.
        return h0 * (float) Math.sqrt(20f / Math.max(20f, r));
    }

    public static void tick(ServerLevel level) {
        List<Wave> waves = WAVES.get(level.dimension());
        if (waves == null || waves.isEmpty()) return;
        // One budget is shared by every wave in this level per tick, and waves earlier in the list
        // spend it first.
        int budget = BUDGET;
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            w.r = Math.min(w.maxR, w.r + SPEED);
            // The budget is checked before each ring, so the last ring may overshoot it.
            while (w.done < (int) w.r && budget > 0) {
                w.done++;
                budget -= ring(level, w, w.done); // 無條件灌——水要漲進陸地不看這段有沒有碰到載具
            }
            sweep(level, w);
            // Completion is judged on filled rings, not on r, which reaches maxR earlier.
            if (w.done >= (int) w.maxR) {
                AdvancedWar.LOGGER.info("[tsunami] spent at {}", (int) w.maxR);
                it.remove();
            }
        }
    }

    /** 沿距震央 radius 格的圓環灌水，回傳取樣點數。 */
    private static int ring(ServerLevel level, Wave w, int radius) {
        int sea = level.getSeaLevel();
        float h = height(radius, w.h0);
        int top = sea + Math.round(h);
        // Roughly one sample per block of circumference: radius 100 gives ceil(628.3) = 629, and
        // small rings still get at least 8.
        int n = Math.max(8, (int) Math.ceil(2 * Math.PI * radius)); // 約每格弧長取樣一次
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            int x = Mth.floor(w.c.x + Math.cos(a) * radius);
            int z = Mth.floor(w.c.z + Math.sin(a) * radius);
            if (!level.hasChunk(x >> 4, z >> 4)) continue; // 不開新區塊
            int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z); // 海床高度
            // Columns whose ocean floor is at or above the wave top, or below sea level minus one,
            // are skipped.
            if (floor >= top || floor < sea - 1) continue; // 高過浪頭或在深水就不用灌
            // At most five blocks from the floor are filled, capped by the wave top.
            for (int y = floor; y <= Math.min(top, floor + 4); y++) {
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                if (!s.isAir() && !fragile(s)) continue; // 石頭擋著——水灌不進去
                // Levels 1 to 7 are flowing water, not source blocks: a block two above the floor
                // gets level 3.
                int lvl = Mth.clamp(1 + (y - floor), 1, 7); // 水位依離海床的高度
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(p, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, lvl), 3);
            }
        }
        return n;
    }

    /** 擋不住水、會被浪沖掉的方塊：樹葉、花草、作物、樹苗、玻璃、羊毛、床、木門、木柵欄、雪等。 */
    private static boolean fragile(BlockState s) {
        return s.is(net.minecraft.tags.BlockTags.LEAVES) || s.is(net.minecraft.tags.BlockTags.REPLACEABLE)
                || s.is(net.minecraft.tags.BlockTags.FLOWERS) || s.is(net.minecraft.tags.BlockTags.IMPERMEABLE)
                || s.is(Blocks.GLASS_PANE) || s.is(net.minecraft.tags.BlockTags.WOOL)
                || s.is(net.minecraft.tags.BlockTags.BEDS) || s.is(net.minecraft.tags.BlockTags.WOODEN_DOORS)
                || s.is(net.minecraft.tags.BlockTags.WOODEN_FENCES) || s.is(net.minecraft.tags.BlockTags.CROPS)
                || s.is(Blocks.SNOW) || s.is(net.minecraft.tags.BlockTags.SAPLINGS);
    }

    /** 推開並傷害浪前沿附近的實體；創造與旁觀模式的玩家不受影響。 */
    private static void sweep(ServerLevel level, Wave w) {
        float h = height(w.r, w.h0);
        int sea = level.getSeaLevel();
        // Entities are considered only within 3 blocks either side of the front radius.
        double out = w.r + 3;
        double in = Math.max(0, w.r - 3); // 只處理浪前沿前後 3 格
        // The vertical range runs from 8 below sea level to 4 above the current wave top.
        AABB box = new AABB(w.c.x - out, sea - 8, w.c.z - out, w.c.x + out, sea + h + 4f, w.c.z + out);
        for (Entity e : level.getEntities((Entity) null, box, en -> en.isAlive() && !en.isSpectator())) {
            double d = Math.hypot(e.getX() - w.c.x, e.getZ() - w.c.z);
            if (d < in || d > out || e.getY() > sea + h + 2) continue; // 不在浪前沿或高過浪頭
            // Entities are marked before the creative check, so creative players are also skipped
            // on later ticks of this wave.
            if (!w.hit.add(e.getId())) continue;
            if (e instanceof ServerPlayer p && (p.isCreative() || p.isSpectator())) continue;
            // Pushes radially outward from the epicentre with a small upward lift.
            Vec3 push = new Vec3(e.getX() - w.c.x, 0, e.getZ() - w.c.z).normalize();
            e.push(push.x * 1.6, 0.5, push.z * 1.6);
            // Marks the entity so its new velocity reaches clients.
            e.hurtMarked = true;
            if (e instanceof LivingEntity le) {
                // Living entities take 8 drowning damage, and players also gain 0.4 on their DOSE
                // attachment.
                le.hurt(level.damageSources().drown(), 8f);
                if (le instanceof ServerPlayer sp) {
                    sp.setData(com.talvitia.advancedwar.rad.RadRegistry.DOSE,
                            sp.getData(com.talvitia.advancedwar.rad.RadRegistry.DOSE) + 0.4f);
                }
            }
        }
    }
}
