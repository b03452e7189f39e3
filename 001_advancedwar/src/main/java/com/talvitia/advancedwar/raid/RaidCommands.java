/*
 * Registers the operator-only `/advancedwar raid` command tree. Its start and strike branches both
 * go through start(), which differ only in the recon flag, while stop and status pass straight to
 * RaidManager. start() finds the nearest siren, which supplies the raid's target position, owner
 * and default wave number.
 */
package com.talvitia.advancedwar.raid;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** {@code /advancedwar raid start|strike|stop|status}, op-only. */
public final class RaidCommands {

    private RaidCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Leaving out the wave argument passes 0, which start() replaces with a wave derived from
        // the siren.
        LiteralArgumentBuilder<CommandSourceStack> raid = Commands.literal("raid")
            // Raid with recon.
            .then(Commands.literal("start")
                .executes(c -> start(c, 0, true))
                .then(Commands.argument("wave", IntegerArgumentType.integer(1, 20))
                    .executes(c -> start(c, IntegerArgumentType.getInteger(c, "wave"), true))))
            // Raid without recon.
            .then(Commands.literal("strike")
                .executes(c -> start(c, 0, false))
                .then(Commands.argument("wave", IntegerArgumentType.integer(1, 20))
                    .executes(c -> start(c, IntegerArgumentType.getInteger(c, "wave"), false))))
            .then(Commands.literal("stop").executes(c -> {
                // The count is read before clearing, so the reply and the return value report how
                // many raids were stopped.
                int n = RaidManager.count();
                RaidManager.clear();
                c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.raid_stopped", n), true);
                return n;
            }))
            .then(Commands.literal("status").executes(c -> {
                List<String> lines = RaidManager.describe();
                if (lines.isEmpty()) c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.raid_none"), false);
                for (String s : lines) c.getSource().sendSuccess(() -> Component.literal(s), false);
                return lines.size();
            }));

        // The permission check sits on the root literal, so it applies to every subcommand.
        d.register(Commands.literal("advancedwar").requires(s -> s.hasPermission(2)).then(raid));
    }

    private static int start(CommandContext<CommandSourceStack> c, int wave, boolean recon) {
        CommandSourceStack src = c.getSource();
        ServerLevel level = src.getLevel();
        BlockPos at = BlockPos.containing(src.getPosition());

        // The nearest siren within 48 blocks, if any, becomes the raid's target.
        SirenBlockEntity post = null;
        // The search radius is kept squared and compared with distSqr; only sirens strictly closer
        // than 48 blocks can win.
        double best = 48.0 * 48.0;
        // Block coordinates shift to chunk coordinates, e.g. x=100 scans chunks (52>>4)=3 through
        // (148>>4)=9. The distance test then trims the square to a circle.
        for (int cx = (at.getX() - 48) >> 4; cx <= (at.getX() + 48) >> 4; cx++) {
            for (int cz = (at.getZ() - 48) >> 4; cz <= (at.getZ() + 48) >> 4; cz++) {
                // Only chunks the level already has loaded are searched.
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (be instanceof SirenBlockEntity s && be.getBlockPos().distSqr(at) < best) {
                        best = be.getBlockPos().distSqr(at);
                        post = s;
                    }
                }
            }
        }

        // The owner comes from the siren, else from the command's entity, else null when run from
        // the console.
        UUID owner = post != null ? post.owner() : (src.getEntity() != null ? src.getEntity().getUUID() : null);
        // An explicit wave wins; otherwise the siren's raid count plus one, or 1 without a siren.
        int w = wave > 0 ? wave : (post != null ? post.raids() + 1 : 1);
        boolean ok = RaidManager.start(level, post != null ? post.getBlockPos() : at, owner, w, recon);
        if (!ok) {
            src.sendFailure(Component.translatable("command.advancedwar.raid_busy"));
            return 0;
        }
        BlockPos where = post != null ? post.getBlockPos() : at;
        src.sendSuccess(() -> Component.translatable("command.advancedwar.raid_started", w,
            where.getX() + " " + where.getY() + " " + where.getZ()), true);
        return 1;
    }
}
