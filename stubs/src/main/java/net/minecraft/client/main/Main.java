// Stand-in for the host (Minecraft 1.21.1 with NeoForge): the short host example that starts the mod.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Lifecycle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import java.util.stream.Stream;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Starts the mod as NeoForge would in a development run of the client (one process, integrated server with one
 * overworld, one operator player), then runs one line at a time: {@code /command} as the player's command, or a
 * plain word for the player's hands and eyes (see the README, "Start"). main() reads standard input; tests call
 * {@link #run(Reader, PrintStream, Path)}, the same code.
 */
public class Main {
    private final PrintStream out;
    private final Path runDir;
    private final ModLoading loading = new ModLoading();
    private Minecraft minecraft;
    private IntegratedServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private LocalPlayer local;
    private boolean stopped;
    private Path worldDir;
    private int rightClickDelay;
    private boolean keyUsing;
    private double mouseX, mouseY; // the mouse on the open screen (GUI-scaled), where the last click or drag left it

    public Main(Path runDir, PrintStream out) {
        this.runDir = runDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        run(new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out, Path.of(args.length > 0 ? args[0] : "run"));
    }

    /** Starts, runs each line until "stop" or the end of input, then stops. */
    public static void run(Reader input, PrintStream out, Path runDir) throws Exception {
        Main host = new Main(runDir, out);
        host.start();
        host.autotest();
        BufferedReader reader = new BufferedReader(input);
        for (String line; !host.stopped && (line = reader.readLine()) != null; ) host.run(line);
        host.stop();
    }

    /**
     * Mods constructed and registered, config loaded, server started, the player in. With -Dadvancedwar.autotest
     * the title screen opens first, as after Minecraft's loading, and a mod may open its world from there.
     */
    public void start() throws Exception {
        BuiltInRegistries.bootStrap();
        minecraft = new Minecraft(runDir.toFile()); // the game's folder: saves, screenshots and relative paths are taken from it
        minecraft.setWorldLoader(this::loadWorld);
        loading.constructMods();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        loading.mods.forEach(m -> namespaces.add(m.getModId()));
        Language.inject(Language.load(namespaces));
        loading.fireStartupEvents(minecraft);
        for (String line : loading.loadConfigs(ModConfig.Type.COMMON, runDir.resolve("config"))) out.println("[host] config " + line);
        if (System.getProperty("advancedwar.autotest") != null) {
            minecraft.setScreen(null);
            if (server != null && minecraft.screen instanceof TitleScreen) minecraft.setScreen(null);
        }
        if (server == null) loadWorld("world", null);
    }

    /**
     * The integrated server on the world folder saves/NAME (a flat overworld; its saved data when there),
     * one operator player; new-world settings give the game mode and game rules. One world a run.
     */
    private boolean loadWorld(String name, @Nullable LevelSettings settings) {
        if (server != null) return false;
        try {
            return openWorld(name, settings);
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("the world " + name + " did not load", e);
        }
    }

    private boolean openWorld(String name, @Nullable LevelSettings settings) throws IOException, IllegalAccessException {
        worldDir = runDir.resolve("saves").resolve(name);
        server = new IntegratedServer(minecraft, worldDir, registries());
        if (!server.startServer()) throw new IllegalStateException("the server did not start");
        level = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.getPlayerList().op(profile);
        player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        if (settings != null) {
            player.setGameMode(settings.gameType());
            for (GameRules.Key<GameRules.BooleanValue> rule : List.of(GameRules.RULE_DAYLIGHT, GameRules.RULE_WEATHER_CYCLE, GameRules.RULE_DOMOBSPAWNING))
                level.getGameRules().getRule(rule).set(settings.gameRules().getBoolean(rule), server);
        }
        ClientLevel clientLevel = new ClientLevel(level);
        local = new LocalPlayer(minecraft, clientLevel, new ClientPacketListener(minecraft), profile);
        minecraft.doWorldLoad(server, clientLevel, local);
        syncClient();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        out.println("[host] started: mods " + loading.mods.stream().map(m -> m.getModId()).toList()
                + ", player " + profile.getName() + " (op) at " + pos(player) + (name.equals("world") ? "" : ", world " + name));
        return true;
    }

    /**
     * With -Dadvancedwar.autotest: game ticks (each with its frame) until the client is asked to stop (the
     * script's quit), then the host stops; at most an hour of game time.
     */
    public void autotest() {
        if (System.getProperty("advancedwar.autotest") == null) return;
        int n = 0;
        while (!stopped && minecraft.isRunning() && n < 72000) {
            tickOnce();
            n++;
        }
        out.println("[host] autotest: " + (minecraft.isRunning() ? "no quit after " : "quit after ") + n + " ticks");
        if (!minecraft.isRunning()) stop();
    }

    /** The built-in registries, plus those of the data packs: damage types (vanilla's and the mods' files), banner patterns. */
    private RegistryAccess.Frozen registries() throws IOException, IllegalAccessException {
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE, Lifecycle.stable());
        Map<String, String> vanilla = Map.of("in_fire", "inFire", "on_fire", "onFire", "drown", "drown",
                "fly_into_wall", "flyIntoWall", "generic", "generic", "wither", "wither", "explosion", "explosion",
                "player_explosion", "explosion.player", "player_attack", "player");
        vanilla.forEach((id, msg) -> Registry.register(damageTypes, ResourceLocation.withDefaultNamespace(id),
                new DamageType(msg, id.contains("explosion") || id.contains("fire") || id.equals("player_attack") ? 0.1f : 0.0f)));
        for (Path root : ModLoading.modRoots()) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path f : files.filter(p -> p.getParent().getFileName().toString().equals("damage_type")
                        && p.toString().endsWith(".json")).sorted().toList()) {
                    JsonObject json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                    String ns = data.relativize(f).getName(0).toString();
                    String name = f.getFileName().toString().replace(".json", "");
                    Registry.register(damageTypes, ResourceLocation.fromNamespaceAndPath(ns, name),
                            new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
                }
            }
        }
        MappedRegistry<BannerPattern> patterns = new MappedRegistry<>(Registries.BANNER_PATTERN, Lifecycle.stable());
        for (java.lang.reflect.Field f : BannerPatterns.class.getFields()) {
            if (!(f.get(null) instanceof ResourceKey<?> k)) continue;
            Registry.register(patterns, k.location(), new BannerPattern(k.location(), "block.minecraft.banner." + k.location().getPath()));
        }
        return new RegistryAccess.ImmutableRegistryAccess(Stream.concat(
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registries(),
                Stream.of(new RegistryAccess.RegistryEntry<>(Registries.DAMAGE_TYPE, damageTypes),
                        new RegistryAccess.RegistryEntry<>(Registries.BANNER_PATTERN, patterns))));
    }

    /** One line of input. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        try {
            if (line.startsWith("/")) {
                local.connection.sendCommand(line.substring(1));
            } else {
                word(line.split("\\s+"));
            }
        } catch (RuntimeException e) {
            out.println("[host] error: " + e);
            if (Boolean.getBoolean("host.trace")) e.printStackTrace(out);
        }
        syncClient();
    }

    private void word(String[] a) {
        switch (a[0]) {
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "use" -> {
                if (a.length >= 4) useOn(blockPos(a, 1)); else use();
            }
            case "release" -> {
                local.releaseUsingItem();
                player.releaseUsingItem();
                out.println("released");
            }
            case "sneak" -> {
                boolean on = on(a[1]);
                minecraft.options.keyShift.setDown(on);
                local.setShiftKeyDown(on);
                player.setShiftKeyDown(on);
                out.println("sneaking " + on);
            }
            case "hold" -> hold(a[1], on(a[2]));
            case "break" -> {
                BlockPos pos = blockPos(a, 1);
                if (!interactionKey(0, minecraft.options.keyAttack)) return;
                if (!player.isCreative()) level.getBlockState(pos).attack(level, pos, player); // the first hit, before it breaks
                out.println("break " + pos.toShortString() + ": " + player.gameMode.destroyBlock(pos));
            }
            case "tp" -> {
                float yaw = a.length > 5 ? Float.parseFloat(a[4]) : player.getYRot();
                float pitch = a.length > 5 ? Float.parseFloat(a[5]) : player.getXRot();
                player.teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), yaw, pitch);
                out.println("at " + pos(player));
            }
            case "hit" -> {
                Entity e = entity(a[1]);
                if (e != null && interactionKey(0, minecraft.options.keyAttack)) {
                    player.attack(e);
                    out.println("hit " + describe(e));
                }
            }
            case "interact" -> {
                Entity e = entity(a[1]);
                if (e != null && interactionKey(1, minecraft.options.keyUse)) { // the client's side (its copy), then the server's
                    if (local.level().getEntity(e.getId()) instanceof Entity c) local.interactOn(c, InteractionHand.MAIN_HAND);
                    out.println("interact " + e.getId() + ": " + player.interactOn(e, InteractionHand.MAIN_HAND));
                }
            }
            case "key" -> key(a[1]);
            case "scroll" -> scroll(Double.parseDouble(a[1]));
            case "block" -> block(blockPos(a, 1));
            case "entities" -> {
                double r = a.length > 1 ? Double.parseDouble(a[1]) : 64;
                for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(r, r, r))) out.println(describe(e));
            }
            case "screen" -> screen();
            case "click" -> {
                if (a.length > 2) clickAt(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 && a[3].equals("right") ? 1 : 0);
                else click(Integer.parseInt(a[1]));
            }
            case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            case "type" -> {
                String text = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
                if (minecraft.screen != null) for (char c : text.toCharArray()) minecraft.screen.charTyped(c, 0);
                screen();
            }
            case "close" -> {
                if (minecraft.screen != null) minecraft.screen.onClose();
                out.println("screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName()));
            }
            case "stop" -> stop();
            default -> out.println("[host] unknown word: " + a[0]);
        }
    }

    /** N game ticks: the client tick (its input goes to the server's player), the server tick, then a frame. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) tickOnce();
        out.println("ticked " + n + " (game time " + level.getGameTime() + "), player at " + pos(player));
    }

    private void tickOnce() {
        minecraft.tick();
        player.setYRot(local.getYRot()); // the client's look goes to the server, as its movement packets carry it
        player.setXRot(local.getXRot());
        player.getInventory().selected = local.getInventory().selected; // the slot the client holds, as it tells the server
        useKey();
        player.xxa = local.xxa;
        player.zza = local.zza;
        player.setJumping(local.input.jumping); // as the client's input packet carries it, after the input event's listeners
        player.setShiftKeyDown(local.isShiftKeyDown());
        server.tickServer(() -> true);
        syncClient();
        minecraft.gameRenderer.render(DeltaTracker.ONE, !minecraft.isPaused()); // one frame a tick, the open screen over it
        if (minecraft.screen != null) minecraft.screen.render(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), (int) mouseX, (int) mouseY, 0f);
        if (!minecraft.isRunning()) stop(); // the client was asked to quit
    }

    /**
     * The use key held down (a script's, not the "use" word's): a right-click at what the last frame picked every
     * 4 ticks while nothing is being used; letting it go releases a held use.
     */
    private void useKey() {
        if (rightClickDelay > 0) rightClickDelay--;
        if (!minecraft.options.keyUse.isDown()) {
            if (keyUsing && player.isUsingItem()) { // only a use the key started; the "use" word's waits for "release"
                local.releaseUsingItem();
                player.releaseUsingItem();
            }
            keyUsing = false;
            return;
        }
        if (rightClickDelay > 0 || player.isUsingItem() || minecraft.screen != null) return;
        rightClickDelay = 4;
        keyUsing = true;
        if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            useOn(hit.getBlockPos());
        } else {
            use();
        }
    }

    /** The client's player shows the server's: place, look and inventory. */
    private void syncClient() {
        if (local == null || player == null) return;
        if (minecraft.getCameraEntity() == local) {
            local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        } else { // viewing through another entity: the server turns its player with that camera, the client keeps its own look
            local.moveTo(player.getX(), player.getY(), player.getZ(), local.getYRot(), local.getXRot());
        }
        local.setDeltaMovement(player.getDeltaMovement());
        local.getInventory().selected = player.getInventory().selected;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack server = player.getInventory().getItem(i);
            ItemStack client = local.getInventory().getItem(i);
            if (!ItemStack.matches(server, client)) local.getInventory().setItem(i, server.copy());
        }
    }

    private void give(String id, int count) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(key)) {
            out.println("[host] no item " + key);
            return;
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(key), count));
        out.println("main hand: " + count + " " + key);
    }

    /** The use key (or the attack key, button 0) as Minecraft posts it; false when a listener cancelled it. */
    private boolean interactionKey(int button, KeyMapping mapping) {
        boolean cancelled = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, mapping, InteractionHand.MAIN_HAND)).isCanceled();
        if (cancelled) out.println("(the " + mapping.getName() + " click was taken by a listener)");
        return !cancelled;
    }

    /** Right-click in the air: the client's item use (as it predicts it), then the server's. */
    private void use() {
        if (!interactionKey(1, minecraft.options.keyUse)) return;
        for (InteractionHand hand : InteractionHand.values()) {
            local.getItemInHand(hand).use(local.level(), local, hand);
            InteractionResult r = player.gameMode.useItem(player, level, player.getItemInHand(hand), hand);
            out.println("use " + hand + ": " + r);
            if (r.consumesAction()) return;
        }
    }

    /**
     * Right-click on a block (the face toward the player): the client's side, then the server's. Client and
     * server share one block store here, so the client does not predict block placement (the server's shows).
     */
    private void useOn(BlockPos pos) {
        if (!interactionKey(1, minecraft.options.keyUse)) return;
        Vec3 c = Vec3.atCenterOf(pos);
        Vec3 eye = player.getEyePosition();
        Direction face = Direction.getNearest(eye.x - c.x, eye.y - c.y, eye.z - c.z);
        BlockHitResult hit = new BlockHitResult(c.add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        for (InteractionHand hand : InteractionHand.values()) {
            boolean consumed = clientUseOn(hand, hit); // the client's answer ends the click, as the server's does
            InteractionResult r = player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
            out.println("use " + hand + " on " + pos.toShortString() + " " + face + ": " + r);
            if (consumed || r.consumesAction() || r == InteractionResult.FAIL) return; // a refused click ends there too
        }
        use();
    }

    private boolean clientUseOn(InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = local.getItemInHand(hand);
        BlockState state = local.level().getBlockState(hit.getBlockPos());
        if (!local.isSecondaryUseActive()) {
            var r = state.useItemOn(stack, local.level(), local, hand, hit);
            if (r.consumesAction()) return true;
            if (hand == InteractionHand.MAIN_HAND && state.useWithoutItem(local.level(), local, hit).consumesAction()) return true;
        }
        return !stack.isEmpty() && !(stack.getItem() instanceof BlockItem) && stack.useOn(new UseOnContext(local, hand, hit)).consumesAction();
    }

    private void hold(String key, boolean on) {
        KeyMapping mapping = switch (key) {
            case "forward" -> minecraft.options.keyUp;
            case "back" -> minecraft.options.keyDown;
            case "left" -> minecraft.options.keyLeft;
            case "right" -> minecraft.options.keyRight;
            case "jump" -> minecraft.options.keyJump;
            default -> throw new IllegalArgumentException("hold forward|back|left|right|jump on|off");
        };
        mapping.setDown(on);
        out.println(mapping.getName() + (on ? " held" : " let go"));
    }

    /** The mouse wheel, as Minecraft's mouse handler takes it: the open screen's, else the event, else the hotbar. */
    private void scroll(double dy) {
        double x = minecraft.getWindow().getGuiScaledWidth() / 2.0, y = minecraft.getWindow().getGuiScaledHeight() / 2.0;
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(x, y, 0, dy);
        } else if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, dy, false, false, false, x, y)).isCanceled()) {
            local.getInventory().selected = Math.floorMod(local.getInventory().selected - (int) Math.signum(dy), 9);
            player.getInventory().selected = local.getInventory().selected; // the client tells the server
        }
        out.println("scrolled " + dy + ", hotbar slot " + (local.getInventory().selected + 1));
    }

    /** Presses a key mapping (by name, e.g. key.advancedwar.exit or just its last part) for one tick. */
    private void key(String name) {
        KeyMapping mapping = Arrays.stream(minecraft.options.keyMappings)
                .filter(k -> k.getName().equals(name) || k.getName().endsWith("." + name)).findFirst().orElse(null);
        if (mapping == null) {
            out.println("[host] no key mapping " + name + "; there are "
                    + Arrays.stream(minecraft.options.keyMappings).map(KeyMapping::getName).toList());
            return;
        }
        mapping.setDown(true);
        KeyMapping.click(mapping.getKey());
        out.println("pressed " + mapping.getName());
        tick(1);
        mapping.setDown(false);
    }

    private void block(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        out.println("block " + pos.toShortString() + ": " + state);
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            out.println("  block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + " "
                    + be.saveWithoutMetadata(level.registryAccess()));
        }
    }

    private Entity entity(String id) {
        Entity e = level.getEntity(Integer.parseInt(id));
        if (e == null) out.println("[host] no entity " + id);
        return e;
    }

    private static String describe(Entity e) {
        String s = e.getId() + " " + EntityType.getKey(e.getType()) + " at " + pos(e);
        return e instanceof LivingEntity l ? s + " health " + l.getHealth() : s;
    }

    private static String pos(Entity e) {
        return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", e.getX(), e.getY(), e.getZ());
    }

    /** The open screen: its GUI-scaled size, the text it draws and its widgets, numbered for "click". */
    private void screen() {
        if (minecraft.screen == null) {
            out.println("screen: none");
            return;
        }
        out.println("screen: " + minecraft.screen.getClass().getSimpleName() + ", " + minecraft.getWindow().getGuiScaledWidth()
                + " x " + minecraft.getWindow().getGuiScaledHeight());
        GuiGraphics g = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        minecraft.screen.render(g, (int) mouseX, (int) mouseY, 0f);
        for (String text : g.drawnText()) out.println("  text: " + text);
        int n = 0;
        for (GuiEventListener l : minecraft.screen.children()) {
            if (l instanceof AbstractWidget w) {
                out.println("  [" + n + "] " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\""
                        + (w instanceof EditBox box ? " value \"" + box.getValue() + "\"" : "") + (w.active ? "" : " (inactive)"));
            }
            n++;
        }
    }

    private void click(int n) {
        if (minecraft.screen == null || n < 0 || n >= minecraft.screen.children().size()
                || !(minecraft.screen.children().get(n) instanceof AbstractWidget w)) {
            out.println("[host] no widget " + n);
            return;
        }
        mouse(w.getX() + 1, w.getY() + 1, w.getX() + 1, w.getY() + 1, 0);
        out.println("clicked [" + n + "] \"" + w.getMessage().getString() + "\"");
        screen();
    }

    /** A click at a point of the open screen (GUI-scaled), with the left button or the right. */
    private void clickAt(double x, double y, int button) {
        if (mouse(x, y, x, y, button)) out.println("clicked " + x + " " + y + (button == 1 ? " (right)" : ""));
        screen();
    }

    private void drag(double x1, double y1, double x2, double y2) {
        if (mouse(x1, y1, x2, y2, 0)) out.println("dragged " + x1 + " " + y1 + " to " + x2 + " " + y2);
        screen();
    }

    /**
     * The button pressed at one point and let go at another (moved between: a drag), as the mouse handler passes them
     * to the open screen; false without one.
     */
    private boolean mouse(double x1, double y1, double x2, double y2, int button) {
        var screen = minecraft.screen;
        if (screen == null) return false;
        mouseX = x2;
        mouseY = y2;
        screen.mouseClicked(x1, y1, button);
        if ((x2 != x1 || y2 != y1) && minecraft.screen == screen) screen.mouseDragged(x2, y2, button, x2 - x1, y2 - y1);
        if (minecraft.screen == screen) screen.mouseReleased(x2, y2, button); // unless the click closed it
        return true;
    }

    /** Leaves the world: the client logs out, the server stops (its saved data written). */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(local));
        server.stopServer();
        out.println("[host] stopped; saved data written under " + worldDir);
    }

    private static BlockPos blockPos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static boolean on(String s) {
        return s.equals("on") || s.equals("true");
    }
}
