/*
 * Runs a scripted client session for development, read from the file named by the
 * advancedwar.autotest system property. init loads the script and registers two listeners.
 * onScreen opens or creates the test world the first time a title screen appears. onTick then runs
 * script lines once a player and level exist. The shared static fields carry the position in the
 * script and the pending wait and use-key countdowns from one tick to the next. Lines run back to
 * back within a tick until a command returns early or the script ends.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.AdvancedWar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Development fixture: runs a scripted playthrough read from the file named by the
 * advancedwar.autotest system property.
 */
public final class DevAutotest {

    /**
     * World to open or create; the script's optional header line replaces it.
     */
    private static String world = "wmtest";
    /**
     * True only when the header's third word is exactly "flat"; otherwise the world gets normal
     * terrain.
     */
    private static boolean flat;
    /**
     * Seed for a freshly created world; the header's fourth word replaces it when present.
     */
    private static long seed = 20260930;

    /**
     * Stays null unless init reads the file, and onTick does nothing while it is null; the header
     * line is removed, so index 0 is the first command.
     */
    private static java.util.List<String> script;
    /**
     * Index of the next script line; it is advanced before the line is handled, so a command that
     * returns resumes at the following line. It is never reset, so a finished script stays
     * finished.
     */
    private static int pc;
    /**
     * Ticks to skip before more lines are read; it is counted down once per tick.
     */
    private static int wait;
    /**
     * Ticks the use key is still held; this countdown runs on its own, even while wait is also
     * counting.
     */
    private static int useTicks;
    /**
     * Set by the first title-screen opening, so later title screens do not request the world
     * again.
     */
    private static boolean worldRequested;

    private DevAutotest() {
    }

    public static void init() {
        // Dev-only scripted run; an optional first line "world <name> [flat] [seed]" picks the world.
        String file = System.getProperty("advancedwar.autotest");
        if (file == null) {
            return;
        }
        // The name is resolved against the game directory, so a relative name is looked up there;
        // a missing or unreadable file leaves init without registering anything.
        Path scriptPath = Minecraft.getInstance().gameDirectory.toPath().resolve(file);
        if (!Files.exists(scriptPath)) {
            return;
        }
        try {
            // Copied into an ArrayList so the header can be taken off with remove(0) below.
            script = new java.util.ArrayList<>(Files.readAllLines(scriptPath, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        if (!script.isEmpty() && script.get(0).startsWith("world ")) {
            // For example, "world test2 flat 42" gives world test2, flat true and seed 42. "world
            // test3 normal" keeps the default seed and sets flat false.
            String[] words = script.remove(0).trim().split("\\s+");
            world = words[1];
            flat = words.length > 2 && words[2].equals("flat");
            if (words.length > 3) {
                seed = Long.parseLong(words[3]);
            }
        }
        AdvancedWar.LOGGER.info("[autotest] loaded {} lines from {} for world {}",
                script.size(), scriptPath, world);
        // Focus loss would otherwise pause the game and stall the ticks the script relies on;
        // onTick also sets this again every tick.
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        NeoForge.EVENT_BUS.addListener(DevAutotest::onScreen);
        NeoForge.EVENT_BUS.addListener(DevAutotest::onTick);
    }

    /**
     * Fires for every screen opening, but acts only on the first TitleScreen.
     */
    private static void onScreen(ScreenEvent.Opening e) {
        if (worldRequested || !(e.getNewScreen() instanceof TitleScreen)) {
            return;
        }
        worldRequested = true;
        Minecraft mc = Minecraft.getInstance();
        // The world load is handed to the client's executor rather than done directly in the event
        // handler.
        mc.execute(() -> {
            if (mc.getLevelSource().levelExists(world)) {
                // An existing save of that name is reused as is, so the settings below apply only
                // when the world is first created. The lambda returns to a new title screen.
                mc.createWorldOpenFlows().openWorld(world,
                        () -> mc.setScreen(new TitleScreen()));
                return;
            }
            // New worlds stop daylight, weather and mob spawning so screenshots stay comparable.
            // They use creative mode on peaceful with commands allowed, so "/" lines in the script
            // can run.
            net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
            rules.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);
            rules.getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, null);
            rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
            net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
                    world, net.minecraft.world.level.GameType.CREATIVE, false,
                    net.minecraft.world.Difficulty.PEACEFUL, true, rules,
                    net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
            // WorldOptions turns off structures and the bonus chest. A flat world takes its
            // dimensions from the FLAT preset in the registry, any other from the normal world
            // generator.
            mc.createWorldOpenFlows().createFreshLevel(world, settings,
                    new net.minecraft.world.level.levelgen.WorldOptions(seed, false, false),
                    flat ? reg -> reg.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                            .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                            .value().createWorldDimensions()
                            : net.minecraft.world.level.levelgen.presets.WorldPresets::createNormalWorldDimensions,
                    new TitleScreen());
        });
    }

    /**
     * Per tick, in order: keep the game unpaused, advance the use-key hold, count down any wait,
     * then run lines until one returns.
     */
    private static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Lines are never read before a world is loaded and the player exists, so commands can use
        // mc.player and mc.level without checks.
        if (mc.player == null || mc.level == null || script == null) {
            return;
        }
        mc.options.pauseOnLostFocus = false;
        // Closing a pause screen each tick keeps the script running if the game opens the pause
        // menu.
        if (mc.screen instanceof net.minecraft.client.gui.screens.PauseScreen) {
            mc.setScreen(null);
        }
        // Trace of "use 3": the command sets useTicks 3 and wait 4, then returns. Over the next
        // three ticks the key is pressed and useTicks falls 2, 1, 0, and it is released on the
        // third. wait reaches 0 one tick later, and the next line runs on the tick after that.
        if (useTicks > 0) {
            mc.options.keyUse.setDown(true);
            if (--useTicks == 0) {
                mc.options.keyUse.setDown(false);
            }
        }
        // "wait 20" makes the next 20 ticks skip line reading entirely.
        if (wait > 0) {
            wait--;
            return;
        }
        // Blank lines and lines starting with "#" are skipped without logging.
        while (pc < script.size()) {
            String line = script.get(pc++).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            AdvancedWar.LOGGER.info("[autotest] {}", line);
            // p[0] is the command and the rest are its arguments. A missing or non-numeric
            // argument throws from the array access or parse, with pc already past that line.
            String[] p = line.split("\\s+");
            switch (p[0]) {
                case "wait" -> {
                    // Returning here stops further lines this tick; reading resumes once the count
                    // reaches zero.
                    wait = Integer.parseInt(p[1]);
                    return;
                }
                case "look" -> {
                    mc.player.setYRot(Float.parseFloat(p[1]));
                    mc.player.setXRot(Float.parseFloat(p[2]));
                    // Copying the new angles into the previous-tick fields keeps the view from
                    // interpolating from the old direction.
                    mc.player.yRotO = mc.player.getYRot();
                    mc.player.xRotO = mc.player.getXRot();
                }
                // Writes the hotbar index directly, without any range check.
                case "slot" -> mc.player.getInventory().selected = Integer.parseInt(p[1]);
                case "fly" -> {
                    // Flight turns on only for the exact word "on"; any other word turns it off.
                    mc.player.getAbilities().flying = p[1].equals("on");
                    mc.player.onUpdateAbilities();
                }
                case "use" -> {
                    useTicks = Integer.parseInt(p[1]);
                    wait = useTicks + 1;
                    return;
                }
                // Unlike "use", this does not wait, so the following lines run while the key is
                // still held.
                case "hold" -> useTicks = Integer.parseInt(p[1]);
                case "shot" -> {
                    // Saves the frame as the given name plus ".png" under the game directory and
                    // logs the result message. It then waits two ticks before the next line.
                    Screenshot.grab(mc.gameDirectory, p[1] + ".png", mc.getMainRenderTarget(), c -> AdvancedWar.LOGGER.info("[autotest] {}", c.getString()));
                    wait = 2;
                    return;
                }
                // "on" shows the HUD; any other word hides it.
                case "hud" -> mc.options.hideGui = !p[1].equals("on");
                // The GUI-opening commands here and below take the block position as three
                // integers.
                case "padgui" -> ClientHooksProxy.openLaunchPad(
                        new net.minecraft.core.BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                case "mlrsgui" -> com.talvitia.advancedwar.artillery.ArtyHooks.openPanel(
                        new net.minecraft.core.BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                // "on" selects fancy clouds; any other word turns clouds off.
                case "clouds" -> mc.options.cloudStatus().set(p[1].equals("on") ? net.minecraft.client.CloudStatus.FANCY : net.minecraft.client.CloudStatus.OFF);
                case "scopegui" -> com.talvitia.advancedwar.ad.client.AdClientHooks.openScope(
                        new net.minecraft.core.BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                case "tablet" -> com.talvitia.advancedwar.recon.ReconClientHooks.openTablet(
                        net.minecraft.world.InteractionHand.MAIN_HAND);
                // Watches the first matching entity in render order; if none is loaded, the line
                // does nothing.
                case "orlancam" -> {
                    for (net.minecraft.world.entity.Entity en : mc.level.entitiesForRendering()) {
                        if (en instanceof com.talvitia.advancedwar.recon.OrlanEntity o) {
                            mc.setScreen(null);
                            com.talvitia.advancedwar.recon.client.OrlanCam.watch(o);
                            break;
                        }
                    }
                }
                case "terminal" -> mc.setScreen(new com.talvitia.advancedwar.recon.client.TabletScreen(
                        new net.minecraft.core.BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]))));
                // Arguments 1 to 3 give the first position and arguments 4 to 6 the single list
                // entry. The optional position 7 to 9 is sent only with at least ten tokens, so
                // "firemission 0 64 0 10 70 10" sends an empty optional.
                case "firemission" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.recon.ReconNet.FireMission(
                                new net.minecraft.core.BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                                java.util.Optional.empty(),
                                java.util.List.of(new net.minecraft.core.BlockPos(Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]))),
                                java.util.List.of(),
                                p.length > 9 ? java.util.Optional.of(new net.minecraft.core.BlockPos(
                                        Integer.parseInt(p[7]), Integer.parseInt(p[8]), Integer.parseInt(p[9])))
                                        : java.util.Optional.empty()));
                // The first position is derived from the area through center(level, 64) instead of
                // being given in the script; arguments 5 to 7 fill the list.
                case "areamission" -> {
                    com.talvitia.advancedwar.api.TargetArea area = com.talvitia.advancedwar.api.TargetArea.of(
                            Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new com.talvitia.advancedwar.recon.ReconNet.FireMission(
                                    area.center(mc.level, 64), java.util.Optional.of(area),
                                    java.util.List.of(new net.minecraft.core.BlockPos(
                                            Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7]))),
                                    java.util.List.of(), java.util.Optional.empty()));
                }
                // The fourth argument maps "launch" to 0, "recall" to 1 and any other word to 2.
                case "gcs" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.aviation.UavNet.StationAction(
                                new net.minecraft.core.BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                                switch (p[4]) {
                                    case "launch" -> 0;
                                    case "recall" -> 1;
                                    default -> 2;
                                }));
                case "uavaim" -> {
                    // Turns the player's view toward the block centre as seen from the camera entity's eye.
                    if (mc.getCameraEntity() != null) {
                        net.minecraft.world.phys.Vec3 from = mc.getCameraEntity().getEyePosition();
                        double ux = Double.parseDouble(p[1]) + 0.5 - from.x;
                        double uy = Double.parseDouble(p[2]) + 0.5 - from.y;
                        double uz = Double.parseDouble(p[3]) + 0.5 - from.z;
                        // The formulas follow Minecraft's convention, where yaw 0 faces +Z. A
                        // target due east (dx 1, dz 0) gives atan2(-1, 0), which is -90 degrees,
                        // and a target above gives a negative, upward pitch.
                        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-ux, uz)));
                        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(uy, Math.sqrt(ux * ux + uz * uz))));
                        mc.player.yRotO = mc.player.getYRot();
                        mc.player.xRotO = mc.player.getXRot();
                    }
                }
                // The third integer is 1 for "on", 2 for any other fourth argument and 0 when that
                // argument is absent; the first position is always BlockPos.ZERO.
                case "termauto" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.recon.ReconNet.TabletAction(6,
                                net.minecraft.core.BlockPos.ZERO,
                                p.length > 4 ? (p[4].equals("on") ? 1 : 2) : 0, false,
                                java.util.Optional.of(new net.minecraft.core.BlockPos(
                                        Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])))));
                // Sets a static field on TabletScreen, so it affects tablet screens that read it
                // later; "spacetab" below sets it to 2.
                case "firetab" -> com.talvitia.advancedwar.recon.client.TabletScreen.panel =
                        p[1].equals("on") ? 1 : 0;
                // The optional position is sent only when there are at least eight tokens, as in
                // "setarea 0 0 32 32 5 64 5".
                case "setarea" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.recon.ReconNet.SetArea(
                                com.talvitia.advancedwar.api.TargetArea.of(Integer.parseInt(p[1]),
                                        Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])), false,
                                p.length > 7 ? java.util.Optional.of(new net.minecraft.core.BlockPos(
                                        Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7])))
                                        : java.util.Optional.empty()));
                case "areamode" -> com.talvitia.advancedwar.recon.client.TabletScreen.areaMode =
                        p[1].equals("on");
                case "guiscale" -> {
                    mc.options.guiScale().set(Integer.parseInt(p[1]));
                    // resizeDisplay recomputes the scaled size, so later guiclick fractions use
                    // the new screen width and height.
                    mc.resizeDisplay();
                }
                case "guiclick", "guidrag" -> {
                    // Coordinates are fractions of the screen's width and height.
                    if (mc.screen == null) {
                        break;
                    }
                    double w = mc.screen.width;
                    double h = mc.screen.height;
                    // On a 480 by 270 scaled screen, "guiclick 0.5 0.25" presses at 240, 67.5.
                    double x0 = Double.parseDouble(p[1]) * w;
                    double y0 = Double.parseDouble(p[2]) * h;
                    // Only guiclick can use the right button; for guidrag p[3] is a coordinate, so
                    // drags always use the left button.
                    int button = p[0].equals("guiclick") && p.length > 3 && p[3].equals("right") ? 1 : 0;
                    net.minecraft.client.gui.screens.Screen screen = mc.screen;
                    screen.mouseClicked(x0, y0, button);
                    double x1 = x0;
                    double y1 = y0;
                    if (p[0].equals("guidrag")) {
                        x1 = Double.parseDouble(p[3]) * w;
                        y1 = Double.parseDouble(p[4]) * h;
                        // The drag is split into eight equal steps, each reporting one eighth of
                        // the total movement. Steps stop if a drag event replaces the screen.
                        for (int i = 1; i <= 8; i++) {
                            double fx = x0 + (x1 - x0) * i / 8.0;
                            double fy = y0 + (y1 - y0) * i / 8.0;
                            if (mc.screen == screen) screen.mouseDragged(fx, fy, button, (x1 - x0) / 8.0, (y1 - y0) / 8.0);
                        }
                    }
                    // For a plain click, x1 and y1 still equal the press point, so the release
                    // happens where the press did. A screen that the click closed gets neither.
                    if (mc.screen == screen) screen.mouseReleased(x1, y1, button);
                    // Logs the release point truncated to whole units, together with the class of
                    // the screen that received the press.
                    AdvancedWar.LOGGER.info("[autotest] {} at {} {} on {}", p[0], (int) x1, (int) y1,
                            screen.getClass().getSimpleName());
                }
                case "spacetab" -> com.talvitia.advancedwar.recon.client.TabletScreen.panel = 2;
                case "sidegui" -> com.talvitia.advancedwar.side.client.ClientSides.open();
                case "sidejoin" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.side.SideNet.Action(0, p[1], "", 0));
                // "sidecreate red Blue Team" sends action 2, the name "Blue Team" (the rest of the
                // line after the colour word) and red's id. An unknown colour falls back to white.
                case "sidecreate" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.side.SideNet.Action(2, "",
                                line.substring(line.indexOf(p[1]) + p[1].length()).strip(),
                                net.minecraft.world.item.DyeColor.byName(p[1],
                                        net.minecraft.world.item.DyeColor.WHITE).getId()));
                // Sends action 1 with empty strings and zero.
                case "sidenone" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.side.SideNet.Action(1, "", "", 0));
                case "close" -> mc.setScreen(null);
                case "state" -> {
                    net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
                    // Logs pause, screen, window focus and the integrated server's tick state;
                    // every server field reads "-" when there is no integrated server.
                    AdvancedWar.LOGGER.info("[autotest] state: paused {} screen {} focus {} server {} " +
                                            "frozen {} ticking {}",
                            mc.isPaused(), mc.screen == null ? "-" : mc.screen.getClass().getSimpleName(),
                            mc.isWindowActive(),
                            server == null ? "-" : server.isPaused(),
                            server == null ? "-" : server.tickRateManager().isFrozen(),
                            server == null ? "-" : server.tickRateManager().runsNormally());
                }
                case "target" -> {
                    String what;
                    net.minecraft.world.phys.HitResult hit = mc.hitResult;
                    if (hit == null) {
                        what = "-";
                    } else {
                        // A hit on a part entity is reported as its parent. A block result of type
                        // MISS, or any other result, is reported as "nothing".
                        what = switch (hit) {
                            case net.minecraft.world.phys.EntityHitResult eh -> {
                                net.minecraft.world.entity.Entity t = eh.getEntity();
                                yield t instanceof net.neoforged.neoforge.entity.PartEntity<?> part
                                        ? "part of " + part.getParent().getType().toShortString()
                                                + " #" + part.getParent().getId()
                                        : "entity " + t.getType().toShortString() + " #" + t.getId();
                            }
                            case net.minecraft.world.phys.BlockHitResult b when b.getType()
                                    != net.minecraft.world.phys.HitResult.Type.MISS ->
                                "block " + mc.level.getBlockState(b.getBlockPos())
                                        .getBlock().getDescriptionId()
                                        + " at " + b.getBlockPos().toShortString();
                            default -> "nothing";
                        };
                    }
                    // The optional first argument is only a label in the log line; the position
                    // uses the root locale so decimals always print with a dot.
                    AdvancedWar.LOGGER.info("[autotest] target {}: {} (standing at {})",
                            p.length > 1 ? p[1] : "", what,
                            String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f",
                                    mc.player.getX(), mc.player.getY(), mc.player.getZ()));
                }
                case "chat" -> mc.setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
                case "inventory" -> mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
                case "sneak" -> mc.options.keyShift.setDown(p[1].equals("on"));
                case "key", "click" -> {
                    // Names outside this list give null, and the line then does nothing.
                    net.minecraft.client.KeyMapping k = switch (p[1]) {
                        case "forward" -> mc.options.keyUp;
                        case "back" -> mc.options.keyDown;
                        case "left" -> mc.options.keyLeft;
                        case "right" -> mc.options.keyRight;
                        case "jump" -> mc.options.keyJump;
                        case "sprint" -> mc.options.keySprint;
                        case "attack" -> mc.options.keyAttack;
                        case "use" -> mc.options.keyUse;
                        case "exit" -> com.talvitia.advancedwar.defense.client.FpvClient.EXIT;
                        case "pick" -> mc.options.keyPickItem;
                        case "thermal" -> com.talvitia.advancedwar.aviation.client.UavCam.THERMAL;
                        case "slot1" -> mc.options.keyHotbarSlots[0];
                        case "slot2" -> mc.options.keyHotbarSlots[1];
                        case "home" -> com.talvitia.advancedwar.recon.client.MavicClient.HOME;
                        default -> null;
                    };
                    // "key" keeps the mapping held or released until another key line changes it.
                    // "click" registers a single press through the mapping's bound key and logs
                    // it.
                    if (k != null && p[0].equals("key")) {
                        k.setDown(p[2].equals("on"));
                    } else if (k != null) {
                        net.minecraft.client.KeyMapping.click(k.getKey());
                        AdvancedWar.LOGGER.info("[autotest] clicked {} ({})",
                                k.getName(), k.getKey().getName());
                    }
                }
                case "remote" -> {
                    // The list always carries indices 0 to 15.
                    java.util.List<Integer> all = new java.util.ArrayList<>();
                    for (int i = 0; i < 16; i++) {
                        all.add(i);
                    }
                    // "target" maps to 0, "launch" to 1 and any other word to 2. So "remote launch
                    // 20" sends action 1, BlockPos.ZERO and interval 20, and the position is read
                    // only for target.
                    int action = switch (p[1]) {
                        case "target" -> 0;
                        case "launch" -> 1;
                        default -> 2;
                    };
                    net.minecraft.core.BlockPos t = p[1].equals("target")
                            ? new net.minecraft.core.BlockPos(Integer.parseInt(p[2]),
                                    Integer.parseInt(p[3]), Integer.parseInt(p[4]))
                            : net.minecraft.core.BlockPos.ZERO;
                    int interval = p[1].equals("launch") && p.length > 2 ? Integer.parseInt(p[2]) : 0;
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new com.talvitia.advancedwar.network.RemoteNet.Action(
                                    false, action, all, t, interval));
                }
                // Sends action 1 for the given pad position, with BlockPos.ZERO as the second
                // position.
                case "padlaunch" -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.talvitia.advancedwar.network.PadActionPayload(
                                new net.minecraft.core.BlockPos(Integer.parseInt(p[1]),
                                        Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                                1, net.minecraft.core.BlockPos.ZERO));
                // "back" and "front" pick the third-person views; any other word returns to first
                // person.
                case "cam" -> mc.options.setCameraType(switch (p[1]) {
                    case "back" -> net.minecraft.client.CameraType.THIRD_PERSON_BACK;
                    case "front" -> net.minecraft.client.CameraType.THIRD_PERSON_FRONT;
                    default -> net.minecraft.client.CameraType.FIRST_PERSON;
                });
                case "hitboxes" -> mc.getEntityRenderDispatcher()
                        .setRenderHitBoxes(p[1].equals("on"));
                // Path.of leaves a relative path relative to the process working directory, not
                // the game directory.
                case "bakefootprints" -> com.talvitia.advancedwar.client.FootprintBaker.bake(Path.of(p[1]));
                case "quit" -> {
                    // Returning stops any further lines from running after the client is told to
                    // stop.
                    mc.stop();
                    return;
                }
                default -> {
                // Unknown lines starting with "/" are sent as commands.
                    if (line.startsWith("/")) {
                        // The leading slash is removed before sending. Unknown lines without a
                        // slash are only logged above and otherwise ignored.
                        mc.player.connection.sendCommand(line.substring(1));
                    }
                }
            }
        }
    }
}
