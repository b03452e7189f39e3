package com.talvitia.advancedwar.ad;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The known command posts of each dimension. */
public final class AdNetwork {
    private AdNetwork() {}

    private static final Map<ResourceKey<Level>, Set<BlockPos>> POSTS = new HashMap<>();

    static void add(Level level, BlockPos pos) {
        POSTS.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(pos.immutable());
    }

    static void remove(Level level, BlockPos pos) {
        Set<BlockPos> s = POSTS.get(level.dimension());
        if (s != null) s.remove(pos);
    }

    /** Drop all known posts. */
    public static void clear() {
        POSTS.clear();
    }

    /** The post that answers for a site: the nearest loaded one of its own side within 192 blocks. */
    @Nullable
    public static CommandPostBlockEntity postFor(ServerLevel level, BlockPos site, @Nullable UUID siteOwner) {
        Set<BlockPos> s = POSTS.get(level.dimension());
        if (s == null || s.isEmpty()) return null;
        CommandPostBlockEntity best = null;
        double bestD = 192.0 * 192.0;
        for (BlockPos p : s) {
            double d = p.distSqr(site);
            if (d > bestD || !level.isLoaded(p)) continue;
            if (!(level.getBlockEntity(p) instanceof CommandPostBlockEntity cp)) continue;
            UUID o = cp.owner();
            // an ownerless post serves only ownerless sites; otherwise the owners must be friendly
            boolean ours = o == null ? siteOwner == null
                    : siteOwner != null && Jamming.friendly(level, o, siteOwner);
            if (!ours) continue;
            bestD = d;
            best = cp;
        }
        return best;
    }

}
