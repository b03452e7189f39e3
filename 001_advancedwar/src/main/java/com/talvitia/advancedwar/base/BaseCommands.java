/*
 * Registers an op-only command tree under advancedwar base whose leaves each call a static handler
 * here. Each handler looks up the current level's EnemyBases, acts on it and reports through the
 * command source. On success a handler returns the base id, 1 or a line count, and after sending a
 * failure message it returns 0. Kind arguments must exactly match a BaseKind id, and an unknown
 * kind is reported as a failure.
 */
package com.talvitia.advancedwar.base;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** `/advancedwar base ...` management: build, site, inspect, teleport to and forget enemy bases. Op only. */
public final class BaseCommands {
    private BaseCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // One kind argument node is shared by the three build forms. Without pos, the block
        // containing the source's position is used. Without facing, null is passed so build picks
        // the direction itself.
        var kinds = Commands.argument("kind", StringArgumentType.word())
            .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(BaseKind.values()).map(k -> k.id), b));
        LiteralArgumentBuilder<CommandSourceStack> base = Commands.literal("base")
            .then(Commands.literal("build")
                .then(kinds.executes(c -> build(c, BlockPos.containing(c.getSource().getPosition()), null))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> build(c, BlockPosArgument.getBlockPos(c, "pos"), null))
                        .then(Commands.argument("facing", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"north", "east", "south", "west"}, b))
                            .executes(c -> build(c, BlockPosArgument.getBlockPos(c, "pos"), StringArgumentType.getString(c, "facing")))))))
            .then(Commands.literal("establish")
                .then(Commands.argument("kind2", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(BaseKind.values()).map(k -> k.id), b))
                    .then(Commands.argument("bearing", IntegerArgumentType.integer(0, 359))
                        .executes(BaseCommands::establish))))
            .then(Commands.literal("info").then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(BaseCommands::info)))
            .then(Commands.literal("tp")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(c -> tp(c, null))
                    .then(Commands.argument("local", BlockPosArgument.blockPos())
                        .executes(c -> tp(c, BlockPosArgument.getBlockPos(c, "local"))))))
            .then(Commands.literal("list").executes(BaseCommands::list))
            .then(Commands.literal("forget").then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(BaseCommands::forget)));
        // The permission check sits on the root literal, so every subcommand below it needs level
        // 2.
        d.register(Commands.literal("advancedwar").requires(s -> s.hasPermission(2)).then(base));
    }

    private static int build(CommandContext<CommandSourceStack> c, BlockPos pos, String facing) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        String id = StringArgumentType.getString(c, "kind");
        // Unlike BaseKind.byId, which falls back to OUTPOST, this lookup yields null, so a
        // misspelt kind fails instead of building an outpost.
        BaseKind kind = Arrays.stream(BaseKind.values()).filter(k -> k.id.equals(id)).findFirst().orElse(null);
        if (kind == null) { c.getSource().sendFailure(Component.literal("kinds: outpost, battalion, brigade, garrison")); return 0; }
        // Direction.byName gives null for an unrecognised name. Both that and up or down fall back
        // to the entity's horizontal facing, or to NORTH when the source has no entity, such as
        // the console. For example, facing "up" from a player looking east builds facing east.
        Direction f = facing == null ? null : Direction.byName(facing);
        if (f == null || f.getAxis().isVertical()) f = c.getSource().getEntity() != null ? c.getSource().getEntity().getDirection() : Direction.NORTH;
        EnemyBases.Base b = EnemyBases.get(level).build(level, kind, pos, f);
        c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.base.started", b.name(), pos.getX(), pos.getZ()), true);
        // The new base id becomes the command result, so callers such as execute store can capture
        // it.
        return b.id;
    }

    private static int establish(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        String id = StringArgumentType.getString(c, "kind2");
        BaseKind kind = Arrays.stream(BaseKind.values()).filter(k -> k.id.equals(id)).findFirst().orElse(null);
        if (kind == null) { c.getSource().sendFailure(Component.literal("kinds: outpost, battalion, brigade, garrison")); return 0; }
        // The compass bearing is converted to radians as 180 minus the bearing: bearing 0 gives
        // pi, and bearing 90 gives pi/2.
        double h = Math.toRadians(180 - IntegerArgumentType.getInteger(c, "bearing"));
        BlockPos at = BlockPos.containing(c.getSource().getPosition());
        EnemyBases.Base b = EnemyBases.get(level).establish(level, at, kind, h);
        c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.base.siting", b.name()), true);
        return b.id;
    }

    private static int info(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        EnemyBases.Base b = EnemyBases.get(level).byId(IntegerArgumentType.getInteger(c, "id"));
        if (b == null) { c.getSource().sendFailure(Component.literal("no such base")); return 0; }
        for (String s : EnemyBases.report(level, b)) c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /** Teleport to a base by id: above its center (`tp <id>`) or to a local coordinate of its plan, looking at the center (`tp <id> <x> <y> <z>`). */
    private static int tp(CommandContext<CommandSourceStack> c, BlockPos local) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        EnemyBases.Base b = EnemyBases.get(level).byId(IntegerArgumentType.getInteger(c, "id"));
        if (b == null) { c.getSource().sendFailure(Component.literal("no such base")); return 0; }
        // A non-player source fails here with a CommandSyntaxException, and that check comes after
        // the base lookup.
        ServerPlayer p = c.getSource().getPlayerOrException();
        BlockPos o = b.center();
        if (local == null) {
            // Hovers higher for bigger kinds: an outpost with half 22 is placed 40 + 35.2 = 75.2
            // blocks above the center. It looks straight down at pitch 90, with yaw turned half a
            // turn from the base facing.
            p.teleportTo(level, o.getX() + 0.5, o.getY() + 40 + b.kind.half * 1.6, o.getZ() + 0.5, b.facing.toYRot() + 180f, 90f);
            return 1;
        }
        // The plan-local coordinate is mapped to a world position using this base's center and
        // facing.
        BlockPos at = new Plan(o, b.facing, 0L).at(local.getX(), local.getY(), local.getZ());
        double dx = o.getX() - at.getX(), dz = o.getZ() - at.getZ(), dy = at.getY() - o.getY();
        // dx and dz point from the target toward the center, and Minecraft yaw is atan2(-dx, dz).
        // For a center due south (+z), dx = 0 and dz > 0, so yaw is 0, which faces south.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // dy is positive when standing above the center, and a positive pitch looks down. The
        // horizontal distance is floored at 1 so a spot right over the center does not snap to
        // straight down. For example, 10 up and 10 away gives 45 degrees, and the result is then
        // clamped to the range -30 to 80.
        float pitch = (float) Math.toDegrees(Math.atan2(dy, Math.max(1, Math.sqrt(dx * dx + dz * dz))));
        p.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, Math.max(-30f, Math.min(80f, pitch)));
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        List<String> lines = EnemyBases.describe(c.getSource().getLevel());
        // With no bases, only the "none" message is sent and the command returns 0.
        if (lines.isEmpty()) c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.base.none"), false);
        for (String s : lines) c.getSource().sendSuccess(() -> Component.literal(s), false);
        return lines.size();
    }

    private static int forget(CommandContext<CommandSourceStack> c) {
        EnemyBases eb = EnemyBases.get(c.getSource().getLevel());
        EnemyBases.Base b = eb.byId(IntegerArgumentType.getInteger(c, "id"));
        if (b == null) { c.getSource().sendFailure(Component.literal("no such base")); return 0; }
        // b.name() is still read after forget for the confirmation message.
        eb.forget(b);
        c.getSource().sendSuccess(() -> Component.literal("forgotten: ").append(b.name()), true);
        return 1;
    }
}
