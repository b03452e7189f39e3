/*
 * Builds the Brigadier tree for the side command and runs each branch as a static handler that
 * reads its arguments, looks up sides by id in the server's Sides, calls one Sides operation and
 * reports back to the command source. The side() and dye() helpers send their own failure message
 * and return null, so a handler only has to return 0. Join, leave and create pass their
 * Sides.Result through result(), which either shows a notice with the cooldown left in minutes or
 * hands the outcome to SideNet.announce. Editing branches require OP, and a test subtree is
 * attached only outside production.
 */
package com.talvitia.advancedwar.side;

import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * {@code side ...} — the player-facing commands are open to everyone, the team
 * editing ones need operator rights.
 */
public final class SideCommands {
	/**
	 * Permission level 2 gates every editing branch and the whole test subtree; the bare command,
	 * list, join, leave and create have no requires and are open to any source.
	 */
	private static final Predicate<CommandSourceStack> OP = s -> s.hasPermission(2);

	private SideCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> d) {
		// The side-id arguments get their completions from players(), which lists every side id,
		// and from sidesOrNone() where "none" is also valid. The relation literals map peace to
		// NEUTRAL and war to HOSTILE.
		var root = Commands.literal("side")
				.executes(SideCommands::menu)
				.then(Commands.literal("list").executes(SideCommands::list))
				.then(Commands.literal("join").then(Commands.argument("side", StringArgumentType.word())
						.suggests(SideCommands::players).executes(SideCommands::join)))
				.then(Commands.literal("leave").executes(SideCommands::leave))
				.then(Commands.literal("create")
						.then(Commands.argument("color", StringArgumentType.word()).suggests(SideCommands::dyes)
								.then(Commands.argument("name", StringArgumentType.greedyString()).executes(SideCommands::create))))
				.then(Commands.literal("set").requires(OP)
						.then(Commands.argument("players", EntityArgument.players())
								.then(Commands.argument("side", StringArgumentType.word()).suggests(SideCommands::sidesOrNone)
										.executes(SideCommands::set))))
				.then(Commands.literal("add").requires(OP)
						.then(Commands.argument("color", StringArgumentType.word()).suggests(SideCommands::dyes)
								.then(Commands.argument("name", StringArgumentType.greedyString()).executes(SideCommands::add))))
				.then(Commands.literal("remove").requires(OP)
						.then(Commands.argument("side", StringArgumentType.word()).suggests(SideCommands::players)
								.executes(SideCommands::remove)))
				.then(Commands.literal("rename").requires(OP)
						.then(Commands.argument("side", StringArgumentType.word()).suggests(SideCommands::players)
								.then(Commands.argument("name", StringArgumentType.greedyString()).executes(SideCommands::rename))))
				.then(Commands.literal("color").requires(OP)
						.then(Commands.argument("side", StringArgumentType.word()).suggests(SideCommands::players)
								.then(Commands.argument("color", StringArgumentType.word()).suggests(SideCommands::dyes)
										.executes(SideCommands::recolor))))
				.then(Commands.literal("flag").requires(OP)
						.then(Commands.argument("side", StringArgumentType.word()).suggests(SideCommands::players)
								.executes(SideCommands::flag)))
				.then(Commands.literal("relation").requires(OP)
						.then(Commands.argument("a", StringArgumentType.word()).suggests(SideCommands::players)
								.then(Commands.argument("b", StringArgumentType.word()).suggests(SideCommands::players)
										.then(Commands.literal("ally").executes(c -> relation(c, Relation.ALLY)))
										.then(Commands.literal("peace").executes(c -> relation(c, Relation.NEUTRAL)))
										.then(Commands.literal("war").executes(c -> relation(c, Relation.HOSTILE))))));
		// The test subtree is attached to the builder before d.register(root) builds the node
		// tree, so it only exists when not running in production.
		if (!FMLEnvironment.production)
			root.then(test());
		d.register(root);
	}

	/** The scripted-test commands (DEV ONLY). Every branch drives the real mechanic.*/
	private static LiteralArgumentBuilder<CommandSourceStack> test() {
		return Commands.literal("test").requires(OP)
				// side test member <name> <side|none> — a synthetic player, via the real join.
				.then(Commands.literal("member")
						.then(Commands.argument("name", StringArgumentType.word())
								.then(Commands.argument("side", StringArgumentType.word()).suggests(SideCommands::sidesOrNone)
										.executes(c -> {
											// "none" resolves to a null target, which join treats
											// as leaving; any other unknown id already had its
											// failure sent by side(), so the command returns 0.
											var sides = Sides.get(c.getSource().getServer());
											var id = StringArgumentType.getString(c, "side");
											var to = id.equals("none") ? null : side(c, "side");
											if (to == null && !id.equals("none"))
												return 0;
											// Passes true as the operator set command does,
											// whereas the player join and leave pass false; the
											// Result is echoed verbatim for the script to check.
											var r = sides.join(fake(StringArgumentType.getString(c, "name")), to, true);
											c.getSource().sendSuccess(() -> Component.literal(
													"test member " + StringArgumentType.getString(c, "name") + " -> " + id + ": " + r), false);
											return 1;
										}))))
				// side test launch <who> <type> <from> <to> — a real pad launch,
				// stamped with the given side UUID (or 'me'/'enemy'/'none').
				.then(Commands.literal("launch")
						.then(Commands.argument("who", StringArgumentType.word())
								.then(Commands.argument("type", StringArgumentType.word())
										.then(Commands.argument("from", Vec3Argument.vec3())
												.then(Commands.argument("to", Vec3Argument.vec3())
														.executes(c -> {
															var t = MissileTypes
																	.byIdOrNull(StringArgumentType.getString(c, "type"));
															// Unknown type ids and types that are not
															// pad-launched are both rejected with the same
															// message.
															if (t == null || !t.isPadLaunched()) {
																c.getSource().sendFailure(Component.literal("pad-launched missile types only"));
																return 0;
															}
															var who = who(c, StringArgumentType.getString(c, "who"));
															var from = Vec3Argument.getVec3(c, "from");
															var to = Vec3Argument.getVec3(c, "to");
															// The side is stamped after launchFromPad,
															// overwriting whatever it set; the missile only
															// enters the world once addFreshEntity runs.
															var m = MissileEntity
																	.launchFromPad(c.getSource().getLevel(), t, from, to, null);
															m.setSide(who);
															c.getSource().getLevel().addFreshEntity(m);
															c.getSource().sendSuccess(() -> Component.literal(
																	"test launch " + t.id + " side " + who), false);
															return 1;
														}))))))
				// side test relation <a> <b> — reports the IFF relation between two sides.
				.then(Commands.literal("relation")
						.then(Commands.argument("a", StringArgumentType.word())
								.then(Commands.argument("b", StringArgumentType.word()).executes(c -> {
									var r = Iff.relation(c.getSource().getLevel(),
											who(c, StringArgumentType.getString(c, "a")),
											who(c, StringArgumentType.getString(c, "b")));
									c.getSource().sendSuccess(() -> Component.literal("relation: " + r), false);
									// The ordinal becomes the command's result value, so a script
									// can branch on the relation without parsing chat.
									return r.ordinal();
								}))))
				// side test mark <kind> <pos> — plant a recon mark on the server.
				.then(Commands.literal("mark")
						.then(Commands.argument("kind", IntegerArgumentType.integer(0, 5))
								.then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> {
									var pos = BlockPosArgument.getBlockPos(c, "pos");
									// The kind argument is limited to 0 to 5 before the byte cast,
									// so the cast cannot wrap; a console source passes a null
									// UUID.
									ReconMarks.mark(
											c.getSource().getLevel(),
											c.getSource().getEntity() == null ? null : c.getSource().getEntity().getUUID(),
											pos, (byte) IntegerArgumentType.getInteger(c, "kind"), "test");
									return 1;
								}))));
	}

	/** 'me' = the issuing player; 'enemy' = the AI's UUID; 'none' = no side; anything else is a fake player. */
	@Nullable
	private static UUID who(CommandContext<CommandSourceStack> c, String w) {
		return switch (w) {
			// From a console source 'me' yields null, the same as 'none'.
			case "me" -> c.getSource().getEntity() == null ? null : c.getSource().getEntity().getUUID();
			case "enemy" -> Sides.AI;
			case "none" -> null;
			default -> fake(w);
		};
	}

	private static UUID fake(String name) {
		// A name-based UUID is deterministic, so repeating a test command with the same name
		// always addresses the same synthetic member. The prefix keeps these UUIDs apart from a
		// plain nameUUIDFromBytes of the bare name.
		return UUID.nameUUIDFromBytes(("advancedwar:test:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private static int menu(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		// getPlayerOrException throws for non-player sources, so the menu is player-only even
		// though the node has no requires.
		var player = c.getSource().getPlayerOrException();
		var sides = Sides.get(player.server);
		sides.send(player, true, "");
		return 1;
	}

	private static int list(CommandContext<CommandSourceStack> c) {
		var src = c.getSource();
		var sides = Sides.get(src.getServer());
		src.sendSuccess(() -> Component.translatable("command.advancedwar.side.list").withStyle(ChatFormatting.GOLD), false);
		// The copy gives indexed access for the pair loop below.
		var all = new ArrayList<>(sides.all());
		for (Side s : all) {
			var line = Component.literal("  ").append(s.displayName());
			if (s.ai()) {
				line.append(Component.translatable("command.advancedwar.side.ai").withStyle(ChatFormatting.GRAY));
			} else {
				var names = new ArrayList<String>();
				var online = 0;
				for (var id : s.members()) {
					var n = Sides.nameOf(src.getServer(), id);
					// A member whose name cannot be resolved is shown by the first 8 characters of
					// its UUID string, the first hex group.
					names.add(n == null ? id.toString().substring(0, 8) : n);
					// Online is counted by looking each member up in the live player list, so
					// offline members still appear in the name list and in the size count.
					if (src.getServer().getPlayerList().getPlayer(id) != null)
						online++;
				}
				line.append(Component.translatable("command.advancedwar.side.members", s.members().size(),
						online, names.isEmpty() ? "-" : String.join(", ", names)).withStyle(ChatFormatting.GRAY));
			}
			src.sendSuccess(() -> line, false);
		}
		// Only the non-default relations are printed — everything else is 'at war'.
		for (int i = 0; i < all.size(); i++)
			for (int j = i + 1; j < all.size(); j++) {
				var a = all.get(i);
				var b = all.get(j);
				var r = sides.between(a, b);
				if (r != Relation.HOSTILE)
					src.sendSuccess(() -> Component.literal("  ").append(a.displayName()).append(" + ")
							.append(b.displayName()).append(": ")
							.append(Component.translatable("side.advancedwar.relation." + r.name().toLowerCase(Locale.ROOT))), false);
			}
		src.sendSuccess(() -> Component.translatable("command.advancedwar.side.at_war").withStyle(ChatFormatting.GRAY), false);
		// The result value is the number of sides listed.
		return all.size();
	}

	private static int join(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		var player = c.getSource().getPlayerOrException();
		var sides = Sides.get(player.server);
		// An unknown id has already been reported by side().
		var to = side(c, "side");
		if (to == null)
			return 0;
		return result(c, player, sides, to, sides.join(player.getUUID(), to, false));
	}

	private static int leave(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		var player = c.getSource().getPlayerOrException();
		var sides = Sides.get(player.server);
		// Leaving is a join with a null target, so it goes through the same checks and cooldown as
		// joining.
		return result(c, player, sides, null, sides.join(player.getUUID(), null, false));
	}

	private static int create(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		var player = c.getSource().getPlayerOrException();
		// Permission is checked before the colour is parsed, so a refused player only sees the
		// refusal message.
		if (!Sides.allowedToCreate(player)) {
			c.getSource().sendFailure(Component.translatable("message.advancedwar.side.made_off"));
			return 0;
		}
		var dye = dye(c);
		if (dye == null)
			return 0;
		var sides = Sides.get(player.server);
		var name = StringArgumentType.getString(c, "name");
		// The id is derived from the name through freeId, and the held main-hand item is passed
		// along as the flag.
		var r = sides.create(player, sides.freeId(name), name, dye, player.getMainHandItem());
		// The side to announce is read back with sideOf after create, since create only returns a
		// Result.
		return result(c, player, sides, sides.sideOf(player.getUUID()), r);
	}

	private static int result(CommandContext<CommandSourceStack> c, ServerPlayer p, Sides sides, @Nullable Side to,
			Sides.Result r) {
		// SAME counts as success alongside OK. Every other result shows the SideNet.notice text
		// with the player's cooldown in minutes as its argument, even when the failure has nothing
		// to do with a cooldown.
		if (r != Sides.Result.OK && r != Sides.Result.SAME) {
			c.getSource().sendFailure(Component.translatable(SideNet.notice(r), minutes(sides.cooldownLeft(p.getUUID()))));
			return 0;
		}
		SideNet.announce(p, sides, to, r);
		return 1;
	}

	static int minutes(int ticks) {
		// Ceiling division by 1200 ticks, one minute at 20 ticks per second: 0 gives 0, 1 and 1200
		// give 1, and 1201 gives 2, so any partial minute rounds up.
		return (ticks + 1199) / 1200;
	}

	private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		var sides = Sides.get(c.getSource().getServer());
		var id = StringArgumentType.getString(c, "side");
		var to = id.equals("none") ? null : side(c, "side");
		if (to == null && !id.equals("none"))
			return 0;
		// n counts every targeted player, whatever their Result, so the reported count is the
		// number of players processed, not the number who moved.
		int n = 0;
		for (var p : EntityArgument.getPlayers(c, "players")) {
			var r = sides.join(p.getUUID(), to, true);
			// Only OK is announced; a player already on the target side gets SAME and no
			// announcement.
			if (r == Sides.Result.OK)
				SideNet.announce(p, sides, to, r);
			n++;
		}
		// The lambda needs an effectively final copy of n.
		int count = n;
		c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.side.set", count,
				to == null ? Component.translatable("screen.advancedwar.side.none") : to.displayName()), true);
		return n;
	}

	private static int add(CommandContext<CommandSourceStack> c) {
		var dye = dye(c);
		if (dye == null)
			return 0;
		var sides = Sides.get(c.getSource().getServer());
		var name = StringArgumentType.getString(c, "name");
		// A console source has no hand, so the side is created with an empty flag; no owner is
		// passed, unlike the player create.
		var flag = c.getSource().getEntity() instanceof ServerPlayer p ? p.getMainHandItem() : ItemStack.EMPTY;
		var id = sides.freeId(name);
		var r = sides.create(null, id, name, dye, flag);
		// Unlike result(), this failure path passes no cooldown argument.
		if (r != Sides.Result.OK) {
			c.getSource().sendFailure(Component.translatable(SideNet.notice(r)));
			return 0;
		}
		// The new side is fetched back by the id computed above to build the success message.
		var s = sides.byId(id);
		c.getSource().sendSuccess(() -> Component.translatable("message.advancedwar.side.created", s.displayName(), id), true);
		return 1;
	}

	private static int remove(CommandContext<CommandSourceStack> c) {
		var s = side(c, "side");
		if (s == null)
			return 0;
		// The AI side cannot be removed.
		if (s.ai()) {
			c.getSource().sendFailure(Component.translatable("message.advancedwar.side.ai"));
			return 0;
		}
		Sides.get(c.getSource().getServer()).remove(s);
		c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.side.removed", s.displayName()), true);
		return 1;
	}

	private static int rename(CommandContext<CommandSourceStack> c) {
		var s = side(c, "side");
		if (s == null)
			return 0;
		// The length check runs after strip, so surrounding spaces do not count: "  A " becomes
		// "A", length 1, and is rejected, while the range 2 to 24 is inclusive.
		var name = StringArgumentType.getString(c, "name").strip();
		if (name.length() < 2 || name.length() > 24) {
			c.getSource().sendFailure(Component.translatable("message.advancedwar.side.name_bad"));
			return 0;
		}
		Sides.get(c.getSource().getServer()).rename(s, name);
		c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.side.renamed", s.id, s.displayName()), true);
		return 1;
	}

	private static int recolor(CommandContext<CommandSourceStack> c) {
		var s = side(c, "side");
		// Both lookups run before the null check, so a wrong side and a wrong colour each send
		// their own failure message.
		var dye = dye(c);
		if (s == null || dye == null)
			return 0;
		Sides.get(c.getSource().getServer()).recolor(s, dye);
		c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.side.renamed", s.id, s.displayName()), true);
		return 1;
	}

	private static int flag(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		var s = side(c, "side");
		if (s == null)
			return 0;
		// The side is resolved before the player is required, so an unknown id is reported even
		// from a console. The banner check only looks at the item type.
		var hand = c.getSource().getPlayerOrException().getMainHandItem();
		if (!(hand.getItem() instanceof BannerItem)) {
			c.getSource().sendFailure(Component.translatable("command.advancedwar.side.no_banner"));
			return 0;
		}
		Sides.get(c.getSource().getServer()).flag(s, hand);
		c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.side.flag", s.displayName()), true);
		return 1;
	}

	private static int relation(CommandContext<CommandSourceStack> c, Relation r) {
		var a = side(c, "a");
		var b = side(c, "b");
		if (a == null || b == null)
			return 0;
		// setRelation returning false leaves the relation unchanged and is reported as a fixed
		// relation.
		if (!Sides.get(c.getSource().getServer()).setRelation(a, b, r)) {
			c.getSource().sendFailure(Component.translatable("command.advancedwar.side.relation_fixed"));
			return 0;
		}
		c.getSource().sendSuccess(() -> Component.translatable("command.advancedwar.side.relation",
				a.displayName(), b.displayName(),
				Component.translatable("side.advancedwar.relation." + r.name().toLowerCase(Locale.ROOT))), true);
		return 1;
	}

	@Nullable
	private static Side side(CommandContext<CommandSourceStack> c, String arg) {
		var id = StringArgumentType.getString(c, arg);
		// Any side not found sends no_such here, so every caller can simply return 0 on null.
		var s = Sides.get(c.getSource().getServer()).byId(id);
		if (s == null)
			c.getSource().sendFailure(Component.translatable("message.advancedwar.side.no_such"));
		return s;
	}

	@Nullable
	private static DyeColor dye(CommandContext<CommandSourceStack> c) {
		// The null fallback makes unknown colour names return null instead of a default dye.
		var d = DyeColor.byName(StringArgumentType.getString(c, "color"), null);
		if (d == null)
			c.getSource().sendFailure(Component.translatable("command.advancedwar.side.bad_color"));
		return d;
	}

	private static CompletableFuture<Suggestions> players(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
		var ids = new ArrayList<String>();
		// Suggests every side id, including the AI side, from the current Sides state.
		for (var s : Sides.get(c.getSource().getServer()).all())
			ids.add(s.id);
		return SharedSuggestionProvider.suggest(ids, b);
	}

	private static CompletableFuture<Suggestions> sidesOrNone(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
		var ids = new ArrayList<String>();
		for (var s : Sides.get(c.getSource().getServer()).all())
			ids.add(s.id);
		// "none" is added because set and test member accept it as "no side".
		ids.add("none");
		return SharedSuggestionProvider.suggest(ids, b);
	}

	private static CompletableFuture<Suggestions> dyes(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
		var names = new ArrayList<String>();
		// Completions cover every DyeColor name, the same names that dye() accepts through byName.
		for (var d : DyeColor.values())
			names.add(d.getName());
		return SharedSuggestionProvider.suggest(names, b);
	}
}
