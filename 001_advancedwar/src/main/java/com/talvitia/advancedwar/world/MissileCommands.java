/*
 * Registers the operator-only /advancedwar command tree and its /aw alias. Each subcommand
 * executor reads its Brigadier arguments and hands the work to the missile entity, warheads,
 * radiation field, dose data or flight manager. Every executor returns 1 on success. A bad missile
 * id becomes a command error raised by type().
 */
package com.talvitia.advancedwar.world;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.rad.RadRegistry;
import com.talvitia.advancedwar.rad.RadiationField;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * /advancedwar (псевдоним /aw):
 *
 *   launch <type> <from> <to>     — запустить ракету из from в to
 *   detonate <type> <pos>         — точечный взрыв без самой ракеты
 *   status                        — ракеты в космосе и задачи ExplosionManager
 *   contaminate <pos> <r> <rate>  — посеять радиоактивность
 *   dose <player> [value]         — посмотреть / выставить кумулятивную дозу
 */
public final class MissileCommands {

    /**
     * Holds only static command handlers, so it is never instantiated.
     */
    private MissileCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
        // Permission level 2 limits every subcommand to operators. Brigadier enforces the argument
        // bounds, such as radius 1 to 1000, rate 0 to 1000 and dose 0 to 100, before any executor
        // runs.
        LiteralCommandNode<CommandSourceStack> root = d.register(Commands.literal("advancedwar")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("launch")
                .then(Commands.argument("type", StringArgumentType.word()).suggests(MissileCommands::suggestTypes)
                    .then(Commands.argument("from", Vec3Argument.vec3())
                        .then(Commands.argument("to", Vec3Argument.vec3())
                            .executes(MissileCommands::launch)))))
            .then(Commands.literal("detonate")
                .then(Commands.argument("type", StringArgumentType.word()).suggests(MissileCommands::suggestTypes)
                    .then(Commands.argument("pos", Vec3Argument.vec3())
                        .executes(MissileCommands::detonate))))
            .then(Commands.literal("status")
                .executes(MissileCommands::status))
            .then(Commands.literal("contaminate")
                .then(Commands.argument("pos", Vec3Argument.vec3())
                    .then(Commands.argument("radius", FloatArgumentType.floatArg(1f, 1000f))
                        .then(Commands.argument("rate", FloatArgumentType.floatArg(0f, 1000f))
                            .executes(MissileCommands::contaminate)))))
            .then(Commands.literal("dose")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> dose(c, -1f))
                    .then(Commands.argument("value", FloatArgumentType.floatArg(0f, 100f))
                        .executes(c -> dose(c, FloatArgumentType.getFloat(c, "value")))))));

        // The alias forwards everything after "aw" to the root node so the two trees never drift
        // apart, but it needs its own permission check because the redirect skips the root's.
        d.register(Commands.literal("aw")
            .requires(s -> s.hasPermission(2))
            .redirect(root));
    }

    private static CompletableFuture<Suggestions> suggestTypes(
        CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        for (MissileType t : MissileTypes.all()) {
            // Prefix matching is case-sensitive, and an empty remainder suggests every id.
            if (t.id.startsWith(b.getRemaining())) b.suggest(t.id);
        }
        return b.buildFuture();
    }

    private static MissileType type(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "type");
        MissileType t = MissileTypes.byIdOrNull(id);
        // Brigadier shows the exception's message to the sender as a command error, and nothing is
        // spawned.
        if (t == null) throw new SimpleCommandExceptionType(Component.literal("Unknown missile: " + id)).create();
        return t;
    }

    private static int launch(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        MissileType t = type(c);
        Vec3 from = Vec3Argument.getVec3(c, "from");
        Vec3 to = Vec3Argument.getVec3(c, "to");
        ServerLevel level = c.getSource().getLevel();

        MissileEntity m;
        // The branches are tried in this order, so a type that is both pad-launched and a bomb,
        // for example, takes the pad path.
        if (t.isPadLaunched()) {
            // Старт с площадки ровно из from.
            m = MissileEntity.launchFromPad(level, t, from, to, c.getSource().getEntity());
        } else if (t.guidance == MissileType.Guidance.TORPEDO) {
            // Торпеда идёт по горизонтали в направлении цели
            Vec3 dir = new Vec3(to.x - from.x, 0, to.z - from.z).normalize();
            // When from and to share x and z, the horizontal vector has zero length, and
            // Vec3.normalize returns the zero vector instead of failing.
            m = MissileEntity.launchTorpedo(level, t, from, dir, to, c.getSource().getEntity());
        } else if (t.isBomb()) {
            // Авиабомба: сброс на 180 блоков выше from (не выше потолка мира - 20)
            // с горизонтальной скоростью в сторону цели.
            Vec3 h = new Vec3(to.x - from.x, 0, to.z - from.z).normalize();
            // Example: with a build limit of 320 and from.y = 200, the drop height is min(300,
            // 380) = 300.
            Vec3 drop = new Vec3(from.x, Math.min(level.getMaxBuildHeight() - 20, from.y + 180),
                from.z);
            // Scaling the unit heading by 3.0 gives a horizontal speed of 3 blocks per tick.
            m = MissileEntity.launchGlide(level, t, drop, h.scale(3.0), to,
                c.getSource().getEntity());
        } else if (t.isRocket()) {
            // Реактивный снаряд: угол возвышения по горизонтальной дальности до цели
            double dist = Math.sqrt((to.x - from.x) * (to.x - from.x)
                + (to.z - from.z) * (to.z - from.z));
            // elevationFor returns degrees, given the horizontal distance and the type's range,
            // and they are converted to radians for the trig below.
            double el = Math.toRadians(MlrsKind.elevationFor(dist, t.range));
            Vec3 h = new Vec3(to.x - from.x, 0, to.z - from.z).normalize();
            // The horizontal and vertical parts keep dir a unit vector; at 45 degrees each part is
            // about 0.707.
            Vec3 dir = new Vec3(h.x * Math.cos(el), Math.sin(el), h.z * Math.cos(el));
            m = MissileEntity.launchFromTube(level, t, from, dir, to, c.getSource().getEntity());
        } else {
            m = MissileEntity.create(level, t, from, c.getSource().getEntity());
            // остальные типы: курс прямо на цель
            Vec3 dir = to.subtract(from).normalize();
            // Other types start at exactly 1 block per tick straight at the target, including its
            // height, and orientTo turns the model to match.
            m.setDeltaMovement(dir.scale(1.0));
            m.orientTo(dir);
        }
        // All branches share this spawn step, and only the creation differs.
        level.addFreshEntity(m);

        // Coordinates are cast to int, which truncates toward zero (-3.7 becomes -3). The true
        // flag also echoes the message to other operators.
        c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.launched",
            Component.translatable(t.translationKey()),
            (int) to.x, (int) to.y, (int) to.z), true);
        return 1;
    }

    private static int detonate(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        MissileType t = type(c);
        Vec3 pos = Vec3Argument.getVec3(c, "pos");
        // No missile entity is made; the warhead goes off at pos with a straight-down direction
        // vector.
        Warheads.detonate(c.getSource().getLevel(), null, t, pos,
            new Vec3(0, -1, 0), null, false, false);
        return 1;
    }

    private static int contaminate(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Vec3 pos = Vec3Argument.getVec3(c, "pos");
        float radius = FloatArgumentType.getFloat(c, "radius");
        float rate = FloatArgumentType.getFloat(c, "rate");
        // The field belongs to the sender's level, so other dimensions are unaffected.
        RadiationField.get(c.getSource().getLevel())
            .add(c.getSource().getLevel(), pos, radius, rate, 12000f);
        c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.contaminated",
            (int) pos.x, (int) pos.z, (int) radius, rate), true);
        return 1;
    }

    private static int dose(CommandContext<CommandSourceStack> c, float value) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        // отрицательное значение — только показать текущую дозу
        if (value >= 0) p.setData(RadRegistry.DOSE, value);
        // Reading after the write means the reply shows the value just set.
        float d = p.getData(RadRegistry.DOSE);
        // Locale.ROOT keeps a dot as the decimal mark whatever the server locale is.
        c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.dose",
            p.getDisplayName(), String.format(Locale.ROOT, "%.3f", d)), false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        // Both counts cover only the sender's level, not the whole server.
        int space = FlightManager.get(level).inFlight();
        int jobs = ExplosionManager.pending(level);
        c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.status",
            space, jobs), false);
        return 1;
    }
}
