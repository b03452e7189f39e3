/*
 * A development-time script driver for the client: init reads a command file and registers two
 * event listeners, the first title-screen opening triggers a single open-or-create of the named
 * world, and each post-tick then runs script lines against the live player. The methods share
 * state through static fields: pc is the index of the next line, wait counts ticks to skip before
 * reading resumes, and useTicks counts down how long the use key stays pressed. Lines run back to
 * back within one tick until one of them sets a wait or the script ends. No line runs until a
 * player and level exist.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.ad.client.AdClientHooks;
import com.talvitia.advancedwar.artillery.ArtyHooks;
import com.talvitia.advancedwar.defense.client.FpvClient;
import com.talvitia.advancedwar.network.PadActionPayload;
import com.talvitia.advancedwar.network.RemoteNet;
import com.talvitia.advancedwar.recon.OrlanEntity;
import com.talvitia.advancedwar.recon.ReconClientHooks;
import com.talvitia.advancedwar.recon.ReconNet;
import com.talvitia.advancedwar.recon.client.MavicClient;
import com.talvitia.advancedwar.recon.client.OrlanCam;
import com.talvitia.advancedwar.recon.client.TabletScreen;
import com.talvitia.advancedwar.side.SideNet;
import com.talvitia.advancedwar.side.client.ClientSides;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Development-only script runner. Reads commands from the file named by the
 * {@code advancedwar.autotest} JVM property, opens or creates the test world and
 * runs the commands against it: look at things, send commands, screenshot.
 * Inert unless the property is set.
 */
public final class DevAutotest {

    /**
     * Default used when the script's first line does not start with "world "; the name is both the
     * save folder checked by levelExists and the name given to a newly created level.
     */
    private static String world = "wmtest";
    /**
     * Set only by an exact "flat" third token; any other value gives normal world dimensions.
     */
    private static boolean flat;
    /**
     * Used only when a fresh world is created; an existing world keeps its own seed.
     */
    private static long seed = 20260930L;
    /**
     * Remaining lines after the optional world header is removed; it stays null when the property
     * is absent or reading fails, which keeps onTick inert.
     */
    private static List<String> script;
    /**
     * Only ever grows, so each line runs at most once and the script never restarts.
     */
    private static int pc;
    private static int wait;
    /**
     * Decremented on every tick, including ticks spent waiting.
     */
    private static int useTicks;
    /**
     * Makes onScreen act only on the first title screen, so a title screen shown after a failed
     * open does not retry.
     */
    private static boolean worldRequested;

    private DevAutotest() {}

    /**
     * If the property is unset or the file is missing or unreadable, it returns before any
     * listener is registered, so neither handler ever fires.
     */
    public static void init() {
        String file = System.getProperty("advancedwar.autotest");
        if (file == null) return;
        Path p = Minecraft.getInstance().gameDirectory.toPath().resolve(file);
        if (!Files.exists(p)) return;
        try {
            // Copied into an ArrayList so the header line can be removed below.
            script = new ArrayList<>(Files.readAllLines(p, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        // First line selects the world: "world <name> [flat] [seed]".
        if (!script.isEmpty() && script.get(0).startsWith("world ")) {
            // Example: "world arena flat 42" gives world "arena", flat true and seed 42; "world
            // arena" keeps flat false and the default seed.
            String[] w = script.remove(0).trim().split("\\s+");
            world = w[1];
            flat = w.length > 2 && w[2].equals("flat");
            if (w.length > 3) seed = Long.parseLong(w[3]);
        }
        AdvancedWar.LOGGER.info("[autotest] loaded {} lines from {} for world {}", script.size(), p, world);
        // Stops the pause menu from opening when the window loses focus, so an unattended run
        // keeps ticking; onTick reapplies this every tick.
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        NeoForge.EVENT_BUS.addListener(DevAutotest::onScreen);
        NeoForge.EVENT_BUS.addListener(DevAutotest::onTick);
    }

    /**
     * Fires for every screen opening but acts only on the first TitleScreen.
     */
    private static void onScreen(ScreenEvent.Opening e) {
        if (worldRequested || !(e.getNewScreen() instanceof TitleScreen)) return;
        worldRequested = true;
        Minecraft mc = Minecraft.getInstance();
        // Open the test world, or create it if it does not exist yet.
        mc.execute(() -> {
            if (mc.getLevelSource().levelExists(world)) {
                // The callback shows a new title screen if opening fails; worldRequested is
                // already true, so that screen triggers no second attempt.
                mc.createWorldOpenFlows().openWorld(world, () -> mc.setScreen(new TitleScreen()));
            } else {
                // A creative test world: no mobs, no weather, no day cycle, peaceful.
                GameRules rules = new GameRules();
                rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
                rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);
                rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
                // Arguments are name, creative mode, not hardcore, peaceful difficulty and
                // commands allowed, which the slash lines in the script rely on.
                LevelSettings settings = new LevelSettings(
                        world, GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                        rules, WorldDataConfiguration.DEFAULT);
                // Structures and the bonus chest are both off; the flat branch looks up the flat
                // preset in the registry access passed in, and the other branch uses the normal
                // preset's dimensions.
                mc.createWorldOpenFlows().createFreshLevel(world, settings,
                        new WorldOptions(seed, false, false),
                        flat ? reg -> reg.registryOrThrow(Registries.WORLD_PRESET)
                                .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions()
                                : WorldPresets::createNormalWorldDimensions,
                        new TitleScreen());
            }
        });
    }

    /**
     * Runs after every client tick, but returns until a player and level exist, so script lines
     * wait for the world to finish loading.
     */
    private static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || script == null) return;
        mc.options.pauseOnLostFocus = false;
        // A pause menu would freeze the world; the script needs it running.
        if (mc.screen instanceof PauseScreen) mc.setScreen(null);
        // Hold "use" down until useTicks runs out.
        if (useTicks > 0) {
            mc.options.keyUse.setDown(true);
            // The pre-decrement releases the key on the tick the count reaches zero; with useTicks
            // 3 the key is set down on three ticks and released at the end of the third.
            if (--useTicks == 0) {
                mc.options.keyUse.setDown(false);
            }
        }
        // While waiting, the rest of the tick is skipped, but the use-key countdown above still
        // advances.
        if (wait > 0) {
            wait--;
            return;
        }
        // Commands that fall through let the next line run in this same tick; only wait, use, shot
        // and quit end the tick early.
        while (pc < script.size()) {
            String line = script.get(pc++).trim();
            // Blank lines and lines starting with # are skipped without logging.
            if (line.isEmpty() || line.startsWith("#")) continue;
            AdvancedWar.LOGGER.info("[autotest] {}", line);
            String[] a = line.split("\\s+");
            switch (a[0]) {
                // "wait 0" still ends this tick, so reading resumes on the next one.
                case "wait" -> { wait = Integer.parseInt(a[1]); return; }
                case "look" -> {
                    mc.player.setYRot(Float.parseFloat(a[1]));
                    mc.player.setXRot(Float.parseFloat(a[2]));
                    // Copying the new rotation into the previous-tick fields stops the view from
                    // interpolating from the old angle, so a shot soon after shows the exact
                    // direction.
                    mc.player.yRotO = mc.player.getYRot();
                    mc.player.xRotO = mc.player.getXRot();
                }
                case "slot" -> mc.player.getInventory().selected = Integer.parseInt(a[1]);
                case "fly" -> {
                    mc.player.getAbilities().flying = a[1].equals("on");
                    mc.player.onUpdateAbilities();
                }
                case "use" -> {
                    // Hold use for N ticks and wait one tick past the release.
                    useTicks = Integer.parseInt(a[1]);
                    // With "use 5" the key is released on the fifth following tick, and script
                    // reading resumes on the seventh.
                    wait = useTicks + 1;
                    return;
                }
                // Starts the same countdown as use but sets no wait, so the following lines run
                // while the key is held.
                case "hold" -> useTicks = Integer.parseInt(a[1]);
                case "shot" -> {
                    Screenshot.grab(mc.gameDirectory, a[1] + ".png", mc.getMainRenderTarget(),
                            c -> AdvancedWar.LOGGER.info("[autotest] {}", c.getString()));
                    wait = 2; // let the grab land before the next command
                    return;
                }
                // "hud on" shows the GUI; any other token hides it.
                case "hud" -> mc.options.hideGui = !a[1].equals("on");
                case "padgui" -> ClientHooksProxy.openLaunchPad(
                        new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
                case "mlrsgui" -> ArtyHooks.openPanel(
                        new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
                // Any token other than "on" turns clouds off.
                case "clouds" -> mc.options.cloudStatus().set(a[1].equals("on")
                        ? CloudStatus.FANCY : CloudStatus.OFF);
                case "scopegui" -> AdClientHooks.openScope(
                        new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
                case "tablet" -> ReconClientHooks.openTablet(InteractionHand.MAIN_HAND);
                // Watches the first OrlanEntity in render order after closing any open screen; if
                // none is loaded, nothing happens.
                case "orlancam" -> {
                    for (var en : mc.level.entitiesForRendering()) {
                        if (en instanceof OrlanEntity o) {
                            mc.setScreen(null);
                            OrlanCam.watch(o);
                            break;
                        }
                    }
                }
                case "terminal" -> mc.setScreen(new TabletScreen(new BlockPos(
                        Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]))));
                // Tokens 1–3 give the first position and tokens 4–6 the only list entry. Tokens
                // 7–9 give the optional position, used only when all ten tokens are present. The
                // third argument is always an empty list.
                case "firemission" -> PacketDistributor.sendToServer(new ReconNet.FireMission(
                        new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                        List.of(new BlockPos(Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6]))),
                        List.of(), a.length > 9
                        ? Optional.of(new BlockPos(
                                Integer.parseInt(a[7]), Integer.parseInt(a[8]), Integer.parseInt(a[9])))
                        : Optional.empty()));
                // An optional fourth token maps "on" to 1 and any other word to 2, and without it
                // the value is 0; tokens 1–3 give the position.
                case "termauto" -> PacketDistributor.sendToServer(new ReconNet.TabletAction(
                        6,
                        BlockPos.ZERO,
                        a.length > 4 ? (a[4].equals("on") ? 1 : 2) : 0,
                        false,
                        Optional.of(new BlockPos(
                                Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])))));
                // "firetab on" sets the static panel index to 1 and any other word to 0, while
                // spacetab below sets 2.
                case "firetab" -> TabletScreen.panel = a[1].equals("on") ? 1 : 0;
                case "spacetab" -> TabletScreen.panel = 2;
                case "sidegui" -> ClientSides.open();
                case "sidejoin" -> PacketDistributor.sendToServer(new SideNet.Action(
                        0, a[1], "", 0));
                // The first argument names the color and falls back to white for unknown names;
                // the stripped rest of the line becomes the name, so "sidecreate red North Team"
                // sends the name "North Team" with red's id.
                case "sidecreate" -> PacketDistributor.sendToServer(new SideNet.Action(
                        2, "",
                        line.substring(line.indexOf(a[1]) + a[1].length()).strip(),
                        DyeColor.byName(a[1], DyeColor.WHITE).getId()));
                case "sidenone" -> PacketDistributor.sendToServer(new SideNet.Action(
                        1, "", "", 0));
                case "close" -> mc.setScreen(null);
                // Logs pause, screen, focus and server tick state, printing "-" for the server
                // fields when there is no integrated server.
                case "state" -> {
                    var srv = mc.getSingleplayerServer();
                    AdvancedWar.LOGGER.info("[autotest] state: paused {} screen {} focus {} server {} frozen {} ticking {}",
                            mc.isPaused(), mc.screen == null ? "-" : mc.screen.getClass().getSimpleName(),
                            mc.isWindowActive(), srv == null ? "-" : srv.isPaused(),
                            srv == null ? "-" : srv.tickRateManager().isFrozen(),
                            srv == null ? "-" : srv.tickRateManager().runsNormally());
                }
                case "chat" -> mc.setScreen(new ChatScreen(""));
                case "inventory" -> mc.setScreen(new InventoryScreen(mc.player));
                case "sneak" -> mc.options.keyShift.setDown(a[1].equals("on"));
                // "key" presses or releases the mapping according to an on/off third token;
                // "click" instead records one press through KeyMapping.click and needs no third
                // token. Unknown key names are ignored by both.
                case "key", "click" -> {
                    var k = switch (a[1]) {
                        case "forward" -> mc.options.keyUp;
                        case "back" -> mc.options.keyDown;
                        case "left" -> mc.options.keyLeft;
                        case "right" -> mc.options.keyRight;
                        case "jump" -> mc.options.keyJump;
                        case "sprint" -> mc.options.keySprint;
                        case "attack" -> mc.options.keyAttack;
                        case "use" -> mc.options.keyUse;
                        case "exit" -> FpvClient.EXIT;
                        case "home" -> MavicClient.HOME;
                        default -> null;
                    };
                    if (k != null && a[0].equals("key")) k.setDown(a[2].equals("on"));
                    else if (k != null) KeyMapping.click(k.getKey());
                }
                // Always selects indices 0 to 15. "target" sends action 0 with a position from
                // tokens 2–4, and "launch" sends 1 with an optional interval token. Any other word
                // sends 2 with the zero position. For example, "remote launch 20" sends action 1,
                // all sixteen indices, BlockPos.ZERO and interval 20.
                case "remote" -> {
                    List<Integer> all = new ArrayList<>();
                    for (int i = 0; i < 16; i++) all.add(i);
                    int action = switch (a[1]) {
                        case "target" -> 0;
                        case "launch" -> 1;
                        default -> 2;
                    };
                    BlockPos t = a[1].equals("target")
                            ? new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]))
                            : BlockPos.ZERO;
                    int interval = a[1].equals("launch") && a.length > 2 ? Integer.parseInt(a[2]) : 0;
                    PacketDistributor.sendToServer(new RemoteNet.Action(false, action, all, t, interval));
                }
                case "padlaunch" -> PacketDistributor.sendToServer(new PadActionPayload(
                        new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                        1, BlockPos.ZERO));
                // "back" and "front" select the third-person views; any other word returns to
                // first person.
                case "cam" -> mc.options.setCameraType(switch (a[1]) {
                    case "back" -> CameraType.THIRD_PERSON_BACK;
                    case "front" -> CameraType.THIRD_PERSON_FRONT;
                    default -> CameraType.FIRST_PERSON;
                });
                // Stops the client, and the return ends processing of further lines in this tick.
                case "quit" -> { mc.stop(); return; }
                default -> {
                    // Other commands are ignored unless they begin with a slash, in which case the
                    // text after it goes to the server as a command: "/time set day" sends "time
                    // set day".
                    if (line.startsWith("/")) mc.player.connection.sendCommand(line.substring(1));
                }
            }
        }
    }
}
