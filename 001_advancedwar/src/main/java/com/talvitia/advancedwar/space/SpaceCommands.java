/*
 * Registers the operator-only /advancedwar space command tree and implements its five handlers.
 * Each handler fetches the Orbits store for the sender's level, then reads or changes its
 * satellites. Satellites are found by numeric id through byId or by kind id. Results go out
 * through sendSuccess or sendFailure, and each handler returns an int that Brigadier uses as the
 * command result: 0 on failure, otherwise a count, the new satellite id, or 1.
 */
package com.talvitia.advancedwar.space;

import com.talvitia.advancedwar.side.Sides;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * /advancedwar space ... — satellite control commands (list, launch, pass, remove, clear).
 */
public final class SpaceCommands {
    private SpaceCommands() {}

    /**
     * launch and pass both suggest every SatKind id, and launch with a trailing "enemy" literal
     * runs the same handler with enemy set. remove parses only integers of 1 or more, so smaller
     * ids are rejected before remove runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> space = Commands.literal("space")
                .then(Commands.literal("list").executes(SpaceCommands::list))
                .then(Commands.literal("launch")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(SatKind.values()).map(k -> k.id), b))
                                .executes(c -> launch(c, false))
                                .then(Commands.literal("enemy").executes(c -> launch(c, true)))))
                .then(Commands.literal("pass")
                        .then(Commands.argument("which", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(SatKind.values()).map(k -> k.id), b))
                                .executes(SpaceCommands::pass)))
                .then(Commands.literal("remove")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(SpaceCommands::remove)))
                .then(Commands.literal("clear").executes(SpaceCommands::clear));
        // Permission level 2 gates the whole tree, so every space subcommand needs operator
        // rights.
        d.register(Commands.literal("advancedwar")
                .requires(s -> s.hasPermission(2))
                .then(space));
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        Orbits o = Orbits.get(level);
        // The sender's block position is reduced to region coordinates on both axes, which inView
        // and untilChange use to judge visibility from here.
        BlockPos at = BlockPos.containing(c.getSource().getPosition());
        long t = level.getGameTime();
        int rx = Orbits.region(at.getX()), rz = Orbits.region(at.getZ());
        if (o.all().isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.space.none"), false);
            return 0;
        }
        for (Orbits.Sat s : o.all()) {
            boolean up = Orbits.inView(s, t, rx, rz);
            // untilChange counts game ticks, and adding 19 before dividing by 20 rounds up to
            // whole seconds, so 21 ticks shows as 2 s and 20 ticks as 1 s. The line prints m:ss,
            // so 125 s gives "2:05".
            int secs = (Orbits.untilChange(s, t, rx, rz) + 19) / 20;
            MutableComponent line = Component.literal("#" + s.id + " ").append(s.name())
                    .append(" (" + s.kind.id + ", " + s.dim + ") ")
                    .append(Orbits.sideName(level, s))
                    .append(String.format(Locale.ROOT, " %s %d:%02d", up ? "UP" : "next", secs / 60, secs % 60));
            // Satellites currently in view are green and the rest grey; false keeps these lines
            // from being broadcast to other operators.
            c.getSource().sendSuccess(() -> line.withStyle(up ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        }
        return o.all().size();
    }

    private static int launch(CommandContext<CommandSourceStack> c, boolean enemy) {
        ServerLevel level = c.getSource().getLevel();
        // With "enemy" the satellite belongs to Sides.AI; otherwise the sender entity owns it. A
        // console or command block source has no entity, so the launch fails there.
        UUID owner = enemy ? Sides.AI
                : (c.getSource().getEntity() == null ? null
                : c.getSource().getEntity().getUUID());
        if (owner == null) {
            c.getSource().sendFailure(Component.literal("no owner"));
            return 0;
        }
        String id = StringArgumentType.getString(c, "kind");
        SatKind kind = Arrays.stream(SatKind.values()).filter(k -> k.id.equals(id)).findFirst().orElse(null);
        if (kind == null) {
            c.getSource().sendFailure(Component.literal("kinds: comms, optical, radar, warning"));
            return 0;
        }
        Orbits.Sat s = Orbits.get(level).launch(level, kind, owner);
        // true broadcasts the launch to other operators, and the new id becomes the command
        // result.
        c.getSource().sendSuccess(() -> Component.literal("#" + s.id + " ").append(s.name()), true);
        return s.id;
    }

    private static int pass(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        Orbits o = Orbits.get(level);
        String which = StringArgumentType.getString(c, "which");
        Orbits.Sat s = null;
        // An all-digit argument is looked up as an id; anything else is matched against kind ids.
        // The loop does not stop at the first match, so the last satellite of that kind in all()
        // order is chosen.
        if (which.chars().allMatch(Character::isDigit)) {
            s = o.byId(Integer.parseInt(which));
        } else {
            for (Orbits.Sat x : o.all()) if (x.kind.id.equals(which)) s = x;
        }
        if (s == null) {
            c.getSource().sendFailure(Component.literal("no such satellite"));
            return 0;
        }
        o.passNow(level, s, BlockPos.containing(c.getSource().getPosition()));
        // s is reassigned above, so the lambda needs an effectively final copy.
        Orbits.Sat done = s;
        c.getSource().sendSuccess(() -> Component.literal("pass: ").append(done.name()), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        Orbits o = Orbits.get(c.getSource().getLevel());
        // The count is taken before any removal, and the loop walks a copy so o.remove cannot
        // change the collection being iterated.
        int n = o.all().size();
        for (Orbits.Sat s : List.copyOf(o.all())) o.remove(s);
        c.getSource().sendSuccess(() -> Component.literal("removed " + n), true);
        return n;
    }

    private static int remove(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        Orbits o = Orbits.get(level);
        Orbits.Sat s = o.byId(IntegerArgumentType.getInteger(c, "id"));
        if (s == null) {
            c.getSource().sendFailure(Component.literal("no such satellite"));
            return 0;
        }
        o.remove(s);
        c.getSource().sendSuccess(() -> Component.literal("removed: ").append(s.name()), true);
        return 1;
    }
}
