package com.talvitia.advancedwar.side;

import com.talvitia.advancedwar.AdvancedWar;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Side network: the client sends action requests (join a side / leave it / create one /
 * open the menu) to the server, which checks them against {@link Sides} and answers with
 * a {@link Sync} or a chat message.
 */
public final class SideNet {

    private SideNet() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is shared by both payloads, so any change to a codec layout here
        // needs a new version.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (s, ctx) -> SideClientHooks.sync(s));
        r.playToServer(Action.TYPE, Action.STREAM_CODEC, SideNet::action);
    }

    private static void action(Action act, IPayloadContext ctx) {
        // Payloads from anything other than a server-side player are dropped without reply.
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        Sides sides = Sides.get(p.server);
        switch (act.action()) {
            case Action.JOIN, Action.LEAVE -> {
                // LEAVE is a join with a null target, so leaving passes through the same checks
                // and results as joining.
                Side to = act.action() == Action.JOIN ? sides.byId(act.id()) : null;
                // An unknown id is refused here, so join() never receives a null target for a
                // JOIN.
                if (act.action() == Action.JOIN && to == null) {
                    sides.send(p, false, "message.advancedwar.side.no_such");
                    return;
                }
                Sides.Result res = sides.join(p.getUUID(), to, false);
                announce(p, sides, to, res);
            }
            case Action.CREATE -> {
                if (!Sides.allowedToCreate(p)) {
                    sides.send(p, false, "message.advancedwar.side.made_off");
                    return;
                }
                DyeColor dye = DyeColor.byId(act.dye());
                String id = sides.freeId(act.name());
                Sides.Result res = sides.create(p, id, act.name(), dye, p.getMainHandItem());
                // create() returns only a Result, so the new side is looked up through the
                // creator's membership.
                if (res == Sides.Result.OK) announce(p, sides, sides.sideOf(p.getUUID()), res);
                else sides.send(p, false, notice(res));
            }
            case Action.MENU -> sides.send(p, true, "");
            // Action kinds beyond the four constants are ignored without reply.
            default -> {}
        }
    }

    /**
     * Chat announcements for a join or leave. Refused results send their notice; {@code SAME}
     * refreshes the screen and still shows the join line; a fresh join ({@code OK}) is also
     * announced to the side's other online members.
     */
    static void announce(ServerPlayer p, Sides sides, Side to, Sides.Result res) {
        if (res != Sides.Result.OK && res != Sides.Result.SAME) {
            sides.send(p, false, notice(res));          // refusals send their notice
            return;
        }
        // SAME sends a sync with an empty notice before the chat lines below.
        if (res == Sides.Result.SAME) sides.send(p, false, "");   // no-op: screen refresh
        if (to == null) {
            p.sendSystemMessage(Component.translatable("message.advancedwar.side.left").withStyle(ChatFormatting.GRAY));
            return;
        }
        p.sendSystemMessage(Component.translatable("message.advancedwar.side.joined", to.displayName()));
        if (res == Sides.Result.OK) for (UUID u : to.members()) {   // fresh join only
            ServerPlayer m = p.server.getPlayerList().getPlayer(u);
            // Offline members and the joining player are skipped, so the joiner sees only the
            // joined line.
            if (m == null || m == p) continue;
            m.sendSystemMessage(Component.translatable("message.advancedwar.side.member_joined",
                    p.getDisplayName(), to.displayName()).withStyle(ChatFormatting.GRAY));
        }
    }

    static String notice(Sides.Result res) {
        return switch (res) {
            case COOLDOWN -> "message.advancedwar.side.cooldown";
            case IMBALANCE -> "message.advancedwar.side.imbalance";
            case AI -> "message.advancedwar.side.ai";
            case NOT_ALLOWED -> "message.advancedwar.side.not_allowed";
            case NAME_BAD -> "message.advancedwar.side.name_bad";
            case NAME_TAKEN -> "message.advancedwar.side.name_taken";
            case NO_SUCH -> "message.advancedwar.side.no_such";
            // An empty key means no chat line; callers pass it through to send().
            default -> "";   // OK / SAME need no chat line
        };
    }

    /** One side as the menu draws it: identity, presence, the player's relation, AI, joinability. */
    public record Info(String id, String name, int color, ItemStack banner, int members,
                       int online, byte relation, boolean ai, boolean joinable) {
        /**
         * The field order must match read() exactly, because the buffer carries no field tags.
         */
        static void write(RegistryFriendlyByteBuf b, Info i) {
            b.writeUtf(i.id);
            b.writeUtf(i.name);
            b.writeInt(i.color);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(b, i.banner);
            b.writeVarInt(i.members);
            b.writeVarInt(i.online);
            b.writeByte(i.relation);
            b.writeBoolean(i.ai);
            b.writeBoolean(i.joinable);
        }

        static Info read(RegistryFriendlyByteBuf b) {
            // Java evaluates arguments left to right, so these reads run in the same order as the
            // writes in write().
            return new Info(b.readUtf(), b.readUtf(), b.readInt(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(b), b.readVarInt(), b.readVarInt(),
                    b.readByte(), b.readBoolean(), b.readBoolean());
        }

        public Relation relationTo() {
            // floorMod maps any byte, including negatives, into the Relation range, so -1 becomes
            // the last constant instead of throwing.
            return Relation.values()[Math.floorMod(relation, Relation.values().length)];
        }
    }

    /**
     * Server -> client: the side list and the player's own state, handed to
     * {@link SideClientHooks#sync}. allowNone: players may be without a side.
     * playerMade: side creation is enabled. cooldown: time left before the player may act again.
     */
    public record Sync(List<Info> sides, String mine, boolean chosen, boolean open,
                       boolean allowNone, boolean playerMade, int cooldown, String notice) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(AdvancedWar.id("sides"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC =
                StreamCodec.of(
                        (b, s) -> {
                            // The count prefix tells the reader how many Info entries to read
                            // before the fixed trailing fields.
                            b.writeVarInt(s.sides.size());
                            for (Info i : s.sides) Info.write(b, i);
                            b.writeUtf(s.mine);
                            b.writeBoolean(s.chosen);
                            b.writeBoolean(s.open);
                            b.writeBoolean(s.allowNone);
                            b.writeBoolean(s.playerMade);
                            b.writeVarInt(s.cooldown);
                            b.writeUtf(s.notice);
                        },
                        b -> {
                            int n = b.readVarInt();
                            List<Info> list = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) list.add(Info.read(b));
                            // The constructor arguments follow the write order, and left-to-right
                            // evaluation keeps the reads aligned with it.
                            return new Sync(list, b.readUtf(), b.readBoolean(), b.readBoolean(),
                                    b.readBoolean(), b.readBoolean(), b.readVarInt(), b.readUtf());
                        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server: action kinds JOIN, LEAVE, CREATE, MENU. JOIN picks the side by id;
     * LEAVE leaves the current side; CREATE founds a new side (name, dye, held item as banner);
     * MENU asks for a sync to open the menu.
     */
    public record Action(int action, String id, String name, int dye) implements CustomPacketPayload {
        /**
         * These values travel on the wire, so client and server must agree on them. Renumbering
         * changes what older peers mean.
         */
        public static final int JOIN = 0, LEAVE = 1, CREATE = 2, MENU = 3;
        public static final Type<Action> TYPE = new Type<>(AdvancedWar.id("side_action"));
        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Action::action,
                        ByteBufCodecs.STRING_UTF8, Action::id,
                        ByteBufCodecs.STRING_UTF8, Action::name,
                        ByteBufCodecs.VAR_INT, Action::dye,
                        Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
