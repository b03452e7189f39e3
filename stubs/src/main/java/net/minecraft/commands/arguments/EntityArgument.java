// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** Players chosen by name, UUID or selector ({@code @s @p @a @r}). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
        new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
        new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    private final boolean single;

    protected EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }

    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }

    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        // Bracketed options like @a[limit=2] stay unread here; the game parses them.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // A bare '@' falls to the unknown-selector error; the game reports a missing selector
            // type.
            char kind = reader.canRead() ? reader.read() : ' ';
            switch (kind) {
                case 's', 'p', 'r' -> selector = new EntitySelector(1, null, null, kind);
                case 'a' -> selector = new EntitySelector(Integer.MAX_VALUE, null, null, kind);
                case 'e' -> {
                    reader.setCursor(start);
                    throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
                }
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
                }
            }
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            // Any text up to a space is a name here; the game rejects empty names and names over
            // 16 characters.
            String text = reader.getString().substring(start, reader.getCursor());
            UUID uuid = null;
            try {
                // Only 36-character text is tried as a UUID; the game passes any text to
                // UUID.fromString.
                if (text.length() == 36) uuid = UUID.fromString(text);
            } catch (IllegalArgumentException ignored) {
            }
            selector = uuid != null ? new EntitySelector(1, null, uuid, (char) 0) : new EntitySelector(1, text, null, (char) 0);
        }
        if (selector.getMaxResults() > 1 && single) {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
        }
        return selector;
    }
}
