/*
 * Registers an /advancedwar power command tree, limited to permission level 2, to fuel, link,
 * unlink, switch and inspect power nodes by position. Each subcommand resolves its positions
 * through node, which fails unless the block there is a PowerBlock and otherwise registers it with
 * the level's grid. The subcommand then acts on the grid and replies with the same status text a
 * right-click shows. Results follow Brigadier's count convention, where 0 means nothing was done.
 */
package com.talvitia.advancedwar.power;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class PowerCommands {
    private PowerCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> power = Commands.literal("power")
            .then(Commands.literal("fuel")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> fuel(c, 100f))
                    .then(Commands.argument("litres", FloatArgumentType.floatArg(0, 100))
                        .executes(c -> fuel(c, FloatArgumentType.getFloat(c, "litres"))))))
            .then(Commands.literal("link")
                .then(Commands.argument("a", BlockPosArgument.blockPos())
                    .then(Commands.argument("b", BlockPosArgument.blockPos())
                        .executes(c -> link(c, true)))))
            .then(Commands.literal("unlink")
                .then(Commands.argument("a", BlockPosArgument.blockPos())
                    .then(Commands.argument("b", BlockPosArgument.blockPos())
                        .executes(c -> link(c, false)))))
            .then(Commands.literal("on")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> on(c, true))))
            .then(Commands.literal("off")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> on(c, false))))
            .then(Commands.literal("info")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(PowerCommands::info)));
        d.register(Commands.literal("advancedwar")
            .requires(s -> s.hasPermission(2))
            .then(power));
    }

    private static PowerGrid.Node node(CommandContext<CommandSourceStack> c, String arg)
            throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        // getLoadedBlockPos raises a command error for an unloaded or out-of-world position,
        // before any grid work happens.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, arg);
        if (!(level.getBlockState(pos).getBlock() instanceof PowerBlock b)) {
            c.getSource().sendFailure(Component.translatable("message.advancedwar.wire.not_node"));
            return null;
        }
        // add both registers and returns the node, so querying a block the grid had lost track of
        // registers it again.
        return PowerGrid.get(level).add(pos, b.kind);
    }

    private static int fuel(CommandContext<CommandSourceStack> c, float litres)
            throws CommandSyntaxException {
        PowerGrid.Node n = node(c, "pos");
        if (n == null) return 0;
        float added = PowerGrid.get(c.getSource().getLevel()).refuel(n.pos, litres);
        c.getSource().sendSuccess(() -> PowerBlock.status(PowerGrid.get(c.getSource().getLevel()), n), true);
        // The result is the accepted amount rounded, e.g. 37.6 gives 38. A full tank gives 0.
        return Math.round(added);
    }

    private static int link(CommandContext<CommandSourceStack> c, boolean link)
            throws CommandSyntaxException {
        // Both ends are resolved before either is checked, so two bad positions send two failure
        // messages.
        PowerGrid.Node a = node(c, "a"), b = node(c, "b");
        if (a == null || b == null) return 0;
        ServerLevel level = c.getSource().getLevel();
        PowerGrid grid = PowerGrid.get(level);
        if (!link) {
            // Reports one wire cut whether or not a wire existed between the two ends.
            grid.unlink(level, a.pos, b.pos);
            c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.wire.cut", 1), true);
            return 1;
        }
        // A span of 0 for the pair of kinds is reported as a voltage mismatch, and it is checked
        // before link so the grid is left unchanged.
        if (PowerKind.span(a.kind, b.kind) == 0) {
            c.getSource().sendFailure(Component.translatable("message.advancedwar.wire.voltage"));
            return 0;
        }
        boolean ok = grid.link(level, a.pos, b.pos);
        // The length is the straight-line distance between attach points, rounded. It is reported
        // even when the wire already existed, and the wire counts as HV only when both ends are
        // hv.
        double len = Math.sqrt(a.attachPoint().distanceToSqr(b.attachPoint()));
        c.getSource().sendSuccess(() -> Component.translatable(
            ok ? "message.advancedwar.wire.linked" : "message.advancedwar.wire.exists",
            Math.round(len),
            Component.translatable(a.kind.hv && b.kind.hv ? "message.advancedwar.wire.hv" : "message.advancedwar.wire.lv")), true);
        return ok ? 1 : 0;
    }

    private static int on(CommandContext<CommandSourceStack> c, boolean on)
            throws CommandSyntaxException {
        PowerGrid.Node n = node(c, "pos");
        if (n == null) return 0;
        PowerGrid.get(c.getSource().getLevel()).setOn(n.pos, on);
        c.getSource().sendSuccess(() -> PowerBlock.status(PowerGrid.get(c.getSource().getLevel()), n), true);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        PowerGrid.Node n = node(c, "pos");
        if (n == null) return 0;
        // The broadcast flag is false here, so other operators are not notified, unlike fuel, link
        // and on.
        c.getSource().sendSuccess(() -> PowerBlock.status(PowerGrid.get(c.getSource().getLevel()), n), false);
        return 1;
    }
}
