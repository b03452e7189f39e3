/*
 * Provides operator-only commands, at permission level 2, under "advancedwar comms" that link,
 * unlink, inspect and set the owner of comms nodes in the level the command runs in. Each handler
 * first resolves its position arguments through node(), which registers the block with CommsGrid
 * or sends a failure. A handler returns 0 when any position is not a comms block. Link, unlink and
 * owner results are broadcast to other operators, while info replies only to the sender.
 */
package com.talvitia.advancedwar.comms;

import com.talvitia.advancedwar.side.Sides;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code /advancedwar comms ...} — link micro-cable between comms nodes:
 * {@code comms link <a> <b>} / {@code comms unlink <a> <b>} /
 * {@code comms info <pos>} / {@code comms owner <pos> [enemy]}.
 */
public final class CommsCommands {
    private CommsCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The plain owner form uses the executing entity's UUID, or null when run from the console
        // or a command block without an entity; adding "enemy" assigns Sides.AI instead.
        LiteralArgumentBuilder<CommandSourceStack> comms = Commands.literal("comms")
                .then(Commands.literal("link")
                        .then(Commands.argument("a", BlockPosArgument.blockPos())
                                .then(Commands.argument("b", BlockPosArgument.blockPos())
                                        .executes(c -> link(c, true)))))
                .then(Commands.literal("unlink")
                        .then(Commands.argument("a", BlockPosArgument.blockPos())
                                .then(Commands.argument("b", BlockPosArgument.blockPos())
                                        .executes(c -> link(c, false)))))
                .then(Commands.literal("info")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(CommsCommands::info)))
                .then(Commands.literal("owner")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> owner(c, c.getSource().getEntity() == null
                                        ? null : c.getSource().getEntity().getUUID()))
                                .then(Commands.literal("enemy")
                                        .executes(c -> owner(c, Sides.AI)))));

        d.register(Commands.literal("advancedwar")
                .requires(s -> s.hasPermission(2))
                .then(comms));
    }

    @Nullable
    private static CommsGrid.Node node(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        // Throws a syntax exception when the position is not loaded or lies outside the world, so
        // handlers never read blocks in unloaded chunks.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, arg);
        // add returns the existing node when the kind matches; a block of another kind replaces
        // the old node and drops its cables.
        if (level.getBlockState(pos).getBlock() instanceof CommsBlock b) return CommsGrid.get(level).add(pos, b.kind);
        c.getSource().sendFailure(Component.translatable("message.advancedwar.cable.not_node"));
        return null;
    }

    private static int link(CommandContext<CommandSourceStack> c, boolean link) throws CommandSyntaxException {
        // Both ends are resolved before the null check, so two bad positions produce two failure
        // messages.
        var a = node(c, "a");
        var b = node(c, "b");
        if (a == null || b == null) return 0;
        ServerLevel level = c.getSource().getLevel();
        if (!link) {
            CommsGrid.get(level).unlink(level, a.pos, b.pos);
            c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.cable.cut", 1), true);
            return 1;
        }
        // link returns false when the two positions already share a cable or are the same block;
        // the grid is then left unchanged.
        boolean ok = CommsGrid.get(level).link(level, a.pos, b.pos);
        c.getSource().sendSuccess(() -> Component.translatable(
                ok ? "message.advancedwar.cable.linked" : "message.advancedwar.wire.exists",
                Math.round(Math.sqrt(a.pos.distSqr(b.pos)))), true);
        return ok ? 1 : 0;
    }

    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var n = node(c, "pos");
        if (n == null) return 0;
        // The status component is built lazily, only if the message is actually delivered.
        c.getSource().sendSuccess(() -> CommsBlock.status(c.getSource().getLevel(), n), false);
        return 1;
    }

    private static int owner(CommandContext<CommandSourceStack> c, @Nullable UUID owner) throws CommandSyntaxException {
        var n = node(c, "pos");
        if (n == null) return 0;
        // The node was just registered by node(), so setOwner finds it and marks the grid dirty.
        CommsGrid.get(c.getSource().getLevel()).setOwner(n.pos, owner);
        // Shows the raw UUID, or "owner null" when cleared from the console.
        c.getSource().sendSuccess(() -> Component.literal("owner " + owner), true);
        return 1;
    }
}
