/*
 * Keeps the server's whole state of sides as overworld saved data: which sides exist, which player
 * is in which, who has chosen, when each last switched, and the stored diplomacy between pairs.
 * get() caches one instance per server object and makes sure the built-in sides exist. check()
 * applies the transition rules; join, create, remove and the setters change state and then call
 * changed(). changed() marks the data dirty, mirrors sides into scoreboard teams and pushes a
 * fresh snapshot to every online player through send(). login() and the static tick() queue
 * delayed prompts and later send the snapshot with the choice dialog open; save and load
 * round-trip everything and rebuild memberOf from each side's member list.
 */
package com.talvitia.advancedwar.side;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Config;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Стороны целиком на сервере. Клиент получает только снимок через
 * {@link SideNet.Sync}.
 *
 * <p>Правила переходов проверяются здесь, на сервере.
 */
public final class Sides extends SavedData {

    /**
     * Key in the overworld data storage; with a different key, computeIfAbsent would find nothing
     * and start from fresh default sides.
     */
    private static final String NAME = "advancedwar_sides";
    /** Встроенная сторона мобов ИИ. Без force в неё не вступить, удалить её нельзя. */
    public static final String ENEMY = "enemy";
    /** Постоянный UUID мобов ИИ; его сторона — {@link #ENEMY}. */
    public static final UUID AI = UUID.nameUUIDFromBytes("advancedwar:enemy"
            .getBytes(StandardCharsets.UTF_8));

    /** Допустимая длина названия. */
    public static final int NAME_MIN = 2, NAME_MAX = 24;

    /**
     * Outcomes of check, join and create; anything but OK leaves memberships unchanged, though
     * join on SAME still records the player as having chosen.
     */
    public enum Result {OK, SAME, NO_SUCH, AI, COOLDOWN, IMBALANCE, NOT_ALLOWED, NAME_BAD, NAME_TAKEN}

    /**
     * Keyed by side id and kept in insertion order, so the list sent to clients follows creation
     * order, or saved order after a load.
     */
    private final Map<String, Side> sides = new LinkedHashMap<>();
    /**
     * Reverse index of each Side.members set; join, remove and load keep both in step, and sideOf
     * reads only this map. The AI UUID is never stored here.
     */
    private final Map<UUID, String> memberOf = new HashMap<>();
    /** Сделавшие выбор хоть раз. Игроку без выбора диалог предлагается при входе. */
    private final Set<UUID> chosen = new HashSet<>();
    /**
     * Overworld game time of the player's last successful join; save writes it only for players in
     * chosen, so an entry whose player was dropped from chosen is lost on the next save.
     */
    private final Map<UUID, Long> lastSwitch = new HashMap<>();
    /** Дипломатия. Ключ — пара id (см. {@link #pair}), значение — отношение; вражда не хранится. */
    private final Map<String, Relation> relations = new HashMap<>();

    /**
     * True once the data came from disk or blue and red were seeded, so builtIns never seeds them
     * a second time.
     */
    private boolean loaded;
    /**
     * Not saved; get assigns it on every fresh lookup, and the instance methods need it for game
     * time, players and registries.
     */
    private MinecraftServer server;

    // ---- доступ --------------------------------------------------------------

    @Nullable private static Sides current;

    /**
     * The cached instance is reused only for the identical server object; a different server loads
     * or creates its own data and replaces the cache.
     */
    public static Sides get(MinecraftServer server) {
        Sides s = current;
        if (s != null && s.server == server) return s;
        s = server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(Sides::new, Sides::load, null), NAME);
        s.server = server;
        s.builtIns();
        current = s;
        return s;
    }

    /**
     * Drops the static cache and pending prompts so they do not carry over to a later server.
     */
    public static void clear() {
        current = null;
        ASK.clear();
    }

    /** Создать встроенные стороны если их ещё нет. Вызывать можно многократно. */
    private void builtIns() {
        // Blue and red are seeded only into a brand-new, empty store. The enemy side is re-added
        // whenever it is missing, including from a loaded save. Each seeding marks the data dirty
        // so it gets written.
        HolderLookup.Provider reg = server.registryAccess();
        if (!loaded && sides.isEmpty()) {
            add(new Side("blue", "side.advancedwar.blue", 0x4A7BE0,
                    banner(reg, DyeColor.BLUE, BannerPatterns.CIRCLE_MIDDLE, DyeColor.WHITE), false));
            add(new Side("red", "side.advancedwar.red", 0xD8433A,
                    banner(reg, DyeColor.RED, BannerPatterns.CIRCLE_MIDDLE, DyeColor.WHITE), false));
            loaded = true;
            setDirty();
        }
        if (!sides.containsKey(ENEMY)) {
            add(new Side(ENEMY, "side.advancedwar.enemy", 0x9A9A9A,
                    banner(reg, DyeColor.BLACK, BannerPatterns.CROSS, DyeColor.RED), true));
            setDirty();
        }
    }

    private void add(Side s) { sides.put(s.id, s); }

    /** Знамя с фоном {@code base} и, если задан, одним узором {@code pattern} цвета {@code color}. */
    static ItemStack banner(HolderLookup.Provider reg, DyeColor base,
                            @Nullable ResourceKey<BannerPattern> pattern, DyeColor color) {
        // The item comes from the base dye colour; lookupOrThrow and getOrThrow throw if the
        // registry or the pattern is absent, and a null pattern gives a plain banner.
        ItemStack stack = new ItemStack(BannerBlock.byColor(base).asItem());
        if (pattern != null) {
            HolderLookup.RegistryLookup<BannerPattern> lookup = reg.lookupOrThrow(Registries.BANNER_PATTERN);
            stack.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                    .add(lookup.getOrThrow(pattern), color)
                    .build());
        }
        return stack;
    }

    // ---- запросы -------------------------------------------------------------

    public Collection<Side> all() { return sides.values(); }

    @Nullable public Side byId(String id) { return sides.get(id); }

    @Nullable
    public Side sideOf(@Nullable UUID who) {
        // The AI UUID maps straight to the enemy side; an id left in memberOf whose side no longer
        // exists yields null.
        if (who == null) return null;
        if (who.equals(AI)) return sides.get(ENEMY);
        String id = memberOf.get(who);
        return id == null ? null : sides.get(id);
    }

    /** Сделал ли он выбор хоть раз, в том числе выбор «без стороны». */
    public boolean hasChosen(UUID who) { return chosen.contains(who); }

    /**
     * The same side is always an ally, and any AI side is always hostile whatever is stored.
     * Otherwise the stored pair applies, and a missing entry means HOSTILE.
     */
    public Relation between(Side a, Side b) {
        if (a == b) return Relation.ALLY;
        if (a.ai || b.ai) return Relation.HOSTILE;
        return relations.getOrDefault(pair(a.id, b.id), Relation.HOSTILE);
    }

    /**
     * Orders the two ids so that both argument orders give one key, e.g. ("red","blue") and
     * ("blue","red") both give "blue|red".
     */
    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Через сколько тиков он снова сможет сменить сторону. 0 — прямо сейчас. */
    public int cooldownLeft(UUID who) {
        // Zero when the player never switched or is currently without a side, so leaving to no
        // side never blocks later choices.
        Long last = lastSwitch.get(who);
        if (last == null || sideOf(who) == null) return 0;
        // Minutes become ticks at 20 per second: with 5 minutes the cooldown is 6000 ticks, so
        // last=1000 and now=4000 give 3000 left; the result is clamped into int range.
        long left = last + ((Integer) Config.SIDES_SWITCH_MINUTES.get()) * 20L * 60L
                - server.overworld().getGameTime();
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
    }

    // ---- переходы ------------------------------------------------------------

    /**
     * Возможность перехода {@code who} → {@code to}, без самого перехода: по ней же
     * {@link #send} помечает доступные стороны. {@code force} снимает все ограничения,
     * кроме {@link Result#SAME}.
     */
    public Result check(UUID who, @Nullable Side to, boolean force) {
        // The order matters. SAME is returned first, even with force. Then come the no-side rule,
        // the AI rule and the force shortcut. Cooldown applies only to a player currently in a
        // side, and the imbalance limit comes last.
        Side from = sideOf(who);
        if (to == from) return Result.SAME;
        if (to == null && !force && !((Boolean) Config.SIDES_ALLOW_NONE.get()))
            return Result.NOT_ALLOWED;
        if (to != null && to.ai && !force) return Result.AI;
        if (force) return Result.OK;

        if (from != null && cooldownLeft(who) > 0) return Result.COOLDOWN;

        // Zero or less turns the imbalance limit off, and leaving to no side is never limited.
        int max = (Integer) Config.SIDES_MAX_IMBALANCE.get();
        if (to != null && max > 0) {
            // Smallest member count among the other non-AI sides, not counting this player in the
            // side being left. If no other side exists, least stays MAX_VALUE and there is no
            // limit.
            int least = Integer.MAX_VALUE;
            for (Side s : sides.values()) {
                if (s.ai || s == to) continue;
                least = Math.min(least, s.members.size() - (s.members.contains(who) ? 1 : 0));
            }
            // После перехода сторона не должна обогнать самую малую из прочих больше чем на max.
            if (least != Integer.MAX_VALUE && to.members.size() + 1 - least > max)
                return Result.IMBALANCE;
        }
        return Result.OK;
    }

    /**
     * Moves the player after check passes. The old membership and index entry are removed before
     * the new ones are added, and the switch time is recorded even when the player leaves to no
     * side.
     */
    public Result join(UUID who, @Nullable Side to, boolean force) {
        Result r = check(who, to, force);
        // Re-choosing the current state, including none when already sideless, still counts as
        // having chosen; it is saved only if that is new.
        if (r == Result.SAME) {
            if (chosen.add(who)) setDirty();
            return r;
        }
        if (r != Result.OK) return r;

        Side from = sideOf(who);
        if (from != null) from.members.remove(who);
        memberOf.remove(who);
        if (to != null) {
            to.members.add(who);
            memberOf.put(who, to.id);
        }
        chosen.add(who);
        lastSwitch.put(who, server.overworld().getGameTime());

        AdvancedWar.LOGGER.info("[sides] {} -> {}", nameOf(server, who), to == null ? "none" : to.id);
        // Опустевшая сторона, основанная игроком, больше не нужна.
        if (from != null && from.leader != null && from.members.isEmpty()) remove(from);
        changed();
        return Result.OK;
    }

    public Result create(@Nullable ServerPlayer leader, String id, String name,
                         DyeColor dye, ItemStack flag) {
        // The name is stripped before the length check. A clash with any side id, raw name or
        // translated built-in name, ignoring case, gives NAME_TAKEN; a name with no translation
        // translates to itself.
        name = name.strip();
        if (name.length() < NAME_MIN || name.length() > NAME_MAX) return Result.NAME_BAD;
        for (Side s : sides.values()) {
            if (s.id.equals(id)) return Result.NAME_TAKEN;
            // Название сравнивается и как есть, и с переводом встроенных названий.
            if (s.name.equalsIgnoreCase(name)
                    || Component.translatable(s.name).getString().equalsIgnoreCase(name))
                return Result.NAME_TAKEN;
        }
        // The founder's cooldown counts only while the founder is in a side.
        if (leader != null && sideOf(leader.getUUID()) != null && cooldownLeft(leader.getUUID()) > 0)
            return Result.COOLDOWN;

        // A held banner is copied as a single item; anything else gets a plain banner in the dye
        // colour.
        ItemStack banner = flag.getItem() instanceof BannerItem
                ? flag.copyWithCount(1)
                : banner(server.registryAccess(), dye, null, DyeColor.WHITE);
        Side s = new Side(id, name, colorOf(dye), banner, false);
        if (leader != null) s.leader = leader.getUUID();
        add(s);
        AdvancedWar.LOGGER.info("[sides] new side {} '{}'", id, name);

        // The founder joins with force, which skips cooldown and imbalance; join broadcasts, so
        // only a leaderless creation calls changed directly.
        if (leader != null) join(leader.getUUID(), s, true);
        else changed();
        return Result.OK;
    }

    /** Может ли он основать сторону: если это разрешено настройкой или он оператор. */
    public static boolean allowedToCreate(ServerPlayer p) {
        // Permission level 2 is the usual operator level.
        return (Boolean) Config.SIDES_PLAYER_MADE.get() || p.hasPermissions(2);
    }

    /** id по названию: латиницей, короткий, не занятый другой стороной. */
    public String freeId(String name) {
        // Lowercases, transliterates via RU/TRANSLIT, keeps only a-z and 0-9, and cuts to 12
        // characters; an empty result becomes "side". Suffixes then count from 2 until the id is
        // free, e.g. "Red" with red taken gives "red2". "enemy" is always treated as taken.
        StringBuilder latin = new StringBuilder();
        for (char ch : name.toLowerCase(Locale.ROOT).toCharArray()) {
            int i = RU.indexOf(ch);
            latin.append(i < 0 ? String.valueOf(ch) : TRANSLIT[i]);
        }
        String base = latin.toString().replaceAll("[^a-z0-9]", "");
        if (base.length() > 12) base = base.substring(0, 12);
        if (base.isEmpty()) base = "side";
        String id = base;
        int i = 2;
        while (sides.containsKey(id) || id.equals(ENEMY)) id = base + (i++);
        return id;
    }

    /**
     * RU and TRANSLIT are parallel, 33 entries each: the letter at index i becomes TRANSLIT[i],
     * and empty entries drop the letter. Both must keep the same order and length.
     */
    private static final String RU = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] TRANSLIT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i",
            "y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh",
            "sch", "", "y", "", "e", "yu", "ya"};

    /** Удалить сторону. Тех кто в ней был — выкинуть. */
    public void remove(Side s) {
        // Members lose their index entry and chosen mark. Online members are prompted 20 ticks
        // later when asking is on. The side's own member set is left as it is, since the side is
        // dropped.
        if (s.ai) return;             // встроенная не удаляется никогда
        sides.remove(s.id);
        for (UUID u : s.members) {
            memberOf.remove(u);
            chosen.remove(u);         // остался никем — пусть выбирает заново
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null && (Boolean) Config.SIDES_ASK.get()) ASK.put(u, server.getTickCount() + 20);
        }
        // Дипломатия удалённой стороны больше не нужна.
        relations.keySet().removeIf(k -> k.startsWith(s.id + "|") || k.endsWith("|" + s.id));
        changed();
    }

    /**
     * Only stripping is applied here; the length and uniqueness rules of create are not rechecked,
     * so callers must enforce them.
     */
    public void rename(Side s, String name) { s.name = name.strip(); changed(); }

    public void recolor(Side s, DyeColor dye) { s.color = colorOf(dye); changed(); }

    /**
     * Stored as a one-item copy, like banners given to create.
     */
    public void flag(Side s, ItemStack banner) { s.banner = banner.copyWithCount(1); changed(); }

    /**
     * Задать отношение двух сторон. {@link Relation#HOSTILE} не хранится: это
     * отношение по умолчанию.
     *
     * <p>Со встроенной стороной ИИ и с самой собой отношение не задаётся.
     */
    public boolean setRelation(Side a, Side b, Relation r) {
        // Refused for a side with itself or with an AI side; HOSTILE is stored as the absence of
        // an entry, which keeps the map small.
        if (a == b || a.ai || b.ai) return false;
        if (r == Relation.HOSTILE) relations.remove(pair(a.id, b.id));
        else relations.put(pair(a.id, b.id), r);
        changed();
        return true;
    }

    /** Цвет краски → цвет стороны; слишком тёмные краски осветляются. */
    public static int colorOf(DyeColor dye) {
        // Brightness uses luma weights 0.299/0.587/0.114. For example, r=g=b=50 gives luma 50,
        // below 110, so each channel becomes 50+205*2/5=132.
        int rgb = dye.getTextureDiffuseColor() & 0xffffff;
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // Тёмный цвет сдвигаем на 2/5 к белому, чтобы его было видно.
        if (0.299 * r + 0.587 * g + 0.114 * b < 110) {
            r += (255 - r) * 2 / 5;
            g += (255 - g) * 2 / 5;
            b += (255 - b) * 2 / 5;
        }
        return r << 16 | g << 8 | b;
    }

    // ---- сеть ----------------------------------------------------------------

    private void changed() {
        // Every change persists, updates the teams and re-sends the snapshot to everyone online,
        // without opening the dialog.
        setDirty();
        mirrorTeams();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) send(p, false, "");
    }

    /** Подключился — прислать список. Сам выбор он сделает потом. */
    public void login(ServerPlayer p) {
        // Sends the snapshot at once. The prompt is queued for 40 ticks later only while asking is
        // on and the player has never chosen.
        mirrorTeams();
        send(p, false, "");
        // Ещё не выбирал — открыть ему выбор через две секунды, пока грузится клиент.
        if ((Boolean) Config.SIDES_ASK.get() && !chosen.contains(p.getUUID()))
            ASK.put(p.getUUID(), server.getTickCount() + 40);
    }

    /** Отложенные приглашения к выбору: игрок → тик сервера, с которого открыть диалог. */
    private static final Map<UUID, Integer> ASK = new HashMap<>();

    /**
     * Runs the prompts that are due; due entries are removed even if the player went offline, so
     * that prompt is lost. Uses the server tick count, not the world game time used for cooldowns.
     */
    public static void tick(MinecraftServer server) {
        if (ASK.isEmpty()) return;
        int now = server.getTickCount();
        var it = ASK.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue() > now) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Goes through get, so a stale cache for another server is replaced before sending.
            if (p != null) get(server).send(p, true, "");
        }
    }

    /**
     * Builds one entry per side with total and online member counts. A sideless player sees
     * UNKNOWN, except for AI sides, which are HOSTILE. joinable reuses check without force, so the
     * client shows exactly what join would allow. The relation is sent as its enum ordinal, so the
     * client depends on Relation's order.
     */
    public void send(ServerPlayer p, boolean open, String notice) {
        Side mine = sideOf(p.getUUID());
        List<SideNet.Info> list = new ArrayList<>();
        for (Side s : sides.values()) {
            int online = 0;
            for (UUID u : s.members)
                if (server.getPlayerList().getPlayer(u) != null) online++;
            Relation r = mine == null
                    ? (s.ai ? Relation.HOSTILE : Relation.UNKNOWN)
                    : between(mine, s);
            // Доступна, если переход сейчас прошёл бы проверку.
            boolean joinable = !s.ai && s != mine && check(p.getUUID(), s, false) == Result.OK;
            list.add(new SideNet.Info(s.id, s.name, s.color, s.banner,
                    s.members.size(), online, (byte) r.ordinal(), s.ai, joinable));
        }
        PacketDistributor.sendToPlayer(p, new SideNet.Sync(list,
                mine == null ? "" : mine.id, chosen.contains(p.getUUID()), open,
                (Boolean) Config.SIDES_ALLOW_NONE.get(), allowedToCreate(p),
                cooldownLeft(p.getUUID()), notice));
    }

    // ---- зеркало в команды ----------------------------------------------------

    /**
     * Отражает стороны в команды табло {@code aw_<id>}: состав, цвет, огонь по своим.
     * Команды исчезнувших сторон и лишних игроков в командах убирает.
     */
    private void mirrorTeams() {
        // When team mirroring is off, nothing is touched, and existing aw_ teams stay as they
        // were.
        if (!(Boolean) Config.SIDES_TEAMS.get()) return;
        ServerScoreboard sb = server.getScoreboard();
        for (Side s : sides.values()) {
            if (s.ai) continue;
            // The team name is the "aw_" prefix plus the id. The cleanup loop below relies on that
            // prefix and on its length of 3.
            String teamName = "aw_" + s.id;
            PlayerTeam team = sb.getPlayerTeam(teamName);
            if (team == null) team = sb.addPlayerTeam(teamName);
            team.setDisplayName(s.displayName());
            team.setColor(nearest(s.color));
            team.setAllowFriendlyFire((Boolean) Config.SIDES_FRIENDLY_FIRE.get());
            team.setSeeFriendlyInvisibles(true);
            for (UUID u : s.members) {
                String name = nameOf(server, u);
                // Names come from online players or the profile cache. An unresolvable member is
                // skipped, and a player already in this team is not re-added.
                if (name != null && sb.getPlayersTeam(name) != team) sb.addPlayerToTeam(name, team);
            }
        }
        // Команды удалённых сторон убрать, игроков не из стороны выкинуть.
        for (PlayerTeam team : List.copyOf(sb.getPlayerTeams())) {
            if (!team.getName().startsWith("aw_")) continue;
            Side s = sides.get(team.getName().substring(3));
            if (s == null || s.ai) {
                sb.removePlayerTeam(team);
                continue;
            }
            for (String name : List.copyOf(team.getPlayers())) {
                // A player whose name resolves to no UUID, or to one not in the side, is removed
                // from the team.
                UUID u = uuidOf(server, name);
                if (u == null || !s.members.contains(u)) sb.removePlayerFromTeam(name, team);
            }
        }
    }

    /** Ближайший к {@code rgb} цвет из ChatFormatting. */
    private static ChatFormatting nearest(int rgb) {
        // Formats without a colour are skipped. Distance is squared channel difference weighted
        // 3/4/2, and on a tie the earlier format wins. WHITE is used only if nothing has a colour.
        ChatFormatting best = ChatFormatting.WHITE;
        long bestD = Long.MAX_VALUE;
        for (ChatFormatting f : ChatFormatting.values()) {
            Integer c = f.getColor();
            if (c == null) continue;
            long dr = (c >> 16 & 255) - (rgb >> 16 & 255);
            long dg = (c >> 8 & 255) - (rgb >> 8 & 255);
            long db = (c & 255) - (rgb & 255);
            long d = dr * dr * 3 + dg * dg * 4 + db * db * 2;   // веса под чувствительность глаза
            if (d < bestD) {
                bestD = d;
                best = f;
            }
        }
        return best;
    }

    @Nullable
    public static String nameOf(MinecraftServer server, UUID u) {
        // An online player is looked up first, then the profile cache; null if neither knows the
        // UUID.
        ServerPlayer p = server.getPlayerList().getPlayer(u);
        if (p != null) return p.getGameProfile().getName();
        GameProfileCache cache = server.getProfileCache();
        return cache == null ? null : cache.get(u).map(GameProfile::getName).orElse(null);
    }

    @Nullable
    public static UUID uuidOf(MinecraftServer server, String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p != null) return p.getUUID();
        GameProfileCache cache = server.getProfileCache();
        return cache == null ? null : cache.get(name).map(GameProfile::getId).orElse(null);
    }

    // ---- хранение -------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // Members are saved inside each side's tag. Chosen players carry their last switch time
        // when one exists, and relations are saved by enum name.
        ListTag list = new ListTag();
        for (Side s : sides.values()) list.add(s.save(reg));
        tag.put("Sides", list);

        ListTag ch = new ListTag();
        for (UUID u : chosen) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", u);
            Long last = lastSwitch.get(u);
            if (last != null) t.putLong("Switched", last);
            ch.add(t);
        }
        tag.put("Chosen", ch);

        CompoundTag rel = new CompoundTag();
        relations.forEach((k, v) -> rel.putString(k, v.name()));
        tag.put("Relations", rel);
        return tag;
    }

    /**
     * Marks the data loaded so builtIns will not re-seed blue and red. memberOf is rebuilt from
     * the side lists; a UUID listed in two sides ends up indexed to the later one.
     */
    private static Sides load(CompoundTag tag, HolderLookup.Provider reg) {
        Sides s = new Sides();
        s.loaded = true;
        for (Tag t : tag.getList("Sides", Tag.TAG_COMPOUND)) {
            Side side = Side.load((CompoundTag) t, reg);
            s.add(side);
            for (UUID u : side.members) s.memberOf.put(u, side.id);
        }
        for (Tag t : tag.getList("Chosen", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            UUID u = e.getUUID("Id");
            s.chosen.add(u);
            if (e.contains("Switched")) s.lastSwitch.put(u, e.getLong("Switched"));
        }
        CompoundTag rel = tag.getCompound("Relations");
        for (String k : rel.getAllKeys()) try {
            s.relations.put(k, Relation.valueOf(rel.getString(k)));
        } catch (IllegalArgumentException ignored) {
            // неизвестное отношение пропускаем — остаётся вражда по умолчанию
        }
        return s;
    }
}
