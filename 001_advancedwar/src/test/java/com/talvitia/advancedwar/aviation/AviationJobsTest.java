/*
 * Tests the aviation blocks end to end by feeding text command scripts to Host.run and checking
 * what the run prints, with a few checks that read the single-player server or client state
 * directly. The helpers stand and remoteLaunch build the common setup: place a stand, load it, set
 * its target, then launch it with the remote. Each test works in its own x column, so its aircraft
 * and craters stay away from the other tests in the same world. Most tests advance the game a
 * fixed number of ticks and then read the stand's block entity or the entity list to follow a
 * sortie from launch to landing.
 */
package com.talvitia.advancedwar.aviation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.registry.ModRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Aviation — airfields and bombers, helipads and helicopters, ground stations and UAVs — run through
 * the host (the start command's code) at x = 6000.., z = 0.
 */
class AviationJobsTest {
    /**
     * Runs once before any test in the class; every test then plays in the same world.
     */
    @BeforeAll
    static void start() {
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    /** The id of the first entity of that type in an `entities` listing. */
    private static int id(String printed, String type) {
        // Takes the number printed before the first "advancedwar:<type> at" in the listing; for
        // example "17 advancedwar:su34 at ..." gives 17.
        Matcher m = Pattern.compile("(\\d+) advancedwar:" + type + " at").matcher(printed);
        // fail throws, so a listing without that type ends the test here instead of reaching
        // parseInt.
        if (!m.find()) fail("no " + type + " in:\n" + printed);
        return Integer.parseInt(m.group(1));
    }

    /**
     * Asserts that every part appears in the printed output; the message is a supplier, so it is
     * only built when a check fails.
     */
    private static void has(String printed, String... parts) {
        for (String p : parts) assertTrue(printed.contains(p), () -> "missing \"" + p + "\" in:\n" + printed);
    }

    /** Places a stand at (x, 64, 0), loads it, aims it at (x, 63, z) with the designator. */
    private static String stand(String item, int x, String bomb, int count, int z) {
        // The steps must run in this order: the stand is placed by using the ground block below
        // it, bombs are loaded into the placed stand, and the designator marks the ground point
        // before it is used on the stand.
        return Host.run("tp " + x + " 64 0 0 0", "give advancedwar:" + item, "use " + x + " 63 0",
                "give advancedwar:" + bomb + "_missile " + count, "use " + x + " 64 0",
                "give advancedwar:target_designator", "use " + x + " 63 " + z, "use " + x + " 64 0");
    }

    /** Binds the remote to the block at (x, 64, 0) and launches everything it holds from its screen. */
    private static String remoteLaunch(int x) {
        // The sneak-use binds the remote to the stand, the plain use opens the remote's screen,
        // and the two clicks act on that screen before it is closed.
        return Host.run("give advancedwar:launch_remote", "sneak on", "use " + x + " 64 0", "sneak off", "use",
                "click 0", "click 9", "close");
    }

    @Test
    void su34LoadsTargetsFliesTheSortieAndLandsBack() {
        // Ten FAB-500s are offered but the Su-34 takes six, so the load reads 6/6.
        String out = stand("airfield", 6000, "fab500", 10, 400);
        has(out, "Loaded FAB-500: 6/6",
                "Target set: 6000 63 400 (400 blocks away)");
        // A second bomb type is refused while FAB-500s are still loaded.
        has(Host.run("give advancedwar:fab1500_missile 2", "use 6000 64 0"), "One bomb type per load: unload the current bombs first");
        has(Host.run("give minecraft:air", "use 6000 64 0"), "Su-34: Ready | Load: FAB-500 x6 | Target: 6000 400");
        // Reading the block straight after the launch shows the 60-tick countdown has started.
        has(remoteLaunch(6000) + Host.run("block 6000 64 0"), "Scramble! Engines starting", "Countdown:60");
        out = Host.run("tick 80", "entities 100", "tick 220", "block 6000 64 0", "block 6000 63 404");
        // After 300 ticks the jet is airborne, its bombs are spent, it has not yet returned home,
        // and the ground near the target point is now air.
        has(out, "advancedwar:su34 at", "Bombs:0,Countdown:-1,Home:0b", "block 6000, 63, 404: Block{minecraft:air}");
        out = Host.run("tick 500", "block 6000 64 0", "entities 2000");
        has(out, "Bombs:0,Countdown:-1,Home:1b");
        // Once the jet has landed it no longer exists as an entity; the stand alone records
        // Home:1b.
        assertTrue(!out.contains("advancedwar:su34 at"), "the jet is parked again: " + out);
    }

    @Test
    void tu22m3CarpetBombsTheDesignatedAreaOnARedstoneStart() {
        // Thirty FAB-250s are offered and 24 are taken.
        String out = stand("tu22m3_airfield", 6300, "fab250", 30, 300);
        has(out, "Loaded FAB-250: 24/24");
        // two designator corners (sneak-use looking down on them) make a 41x41 area
        out = Host.run("give advancedwar:target_designator", "sneak on", "tp 6290 100 600 0 90", "use", "tp 6330 100 640 0 90", "use", "sneak off",
                "tp 6300 64 0 0 0", "use 6300 64 0");
        // The corners at x 6290 and 6330 and z 600 and 640 span 41 blocks on each axis, counting
        // both ends.
        has(out, "Target area 41×41 set, center 6310, 619 (47 blocks away)", "Target area 41×41 set at 6310, 619 (619 blocks away)");
        // sneak-use with an empty hand unloads; the status then shows the area and no bombs
        out = Host.run("give minecraft:air", "sneak on", "use 6300 64 0", "sneak off", "give minecraft:air", "use 6300 64 0");
        // The unload empties the bombs but keeps the area target.
        has(out, "Load: No bombs loaded | Target: 41×41 area at 6310 619");
        has(Host.run("give advancedwar:fab250_missile 20", "use 6300 64 0"),
                "Loaded FAB-250: 20/24");
        // a redstone block under the stand starts it
        out = Host.run("give minecraft:redstone_block", "break 6300 63 0", "use 6300 62 0", "block 6300 64 0");
        has(out, "Countdown:60", "Powered:1b");
        out = Host.run("tick 400", "block 6295 63 604", "block 6325 63 634", "block 6310 63 660", "block 6300 64 0");
        // Two sample points inside the area have been bombed to air; z 660 lies beyond the area's
        // z 640 edge and keeps its grass.
        has(out, "block 6295, 63, 604: Block{minecraft:air}", "block 6325, 63, 634: Block{minecraft:air}",
                "block 6310, 63, 660: Block{minecraft:grass_block}", "Bombs:0,Countdown:-1,Home:0b");
        has(Host.run("tick 1000", "block 6300 64 0"), "Bombs:0,Countdown:-1,Home:1b");
    }

    @Test
    void aShotDownBomberCrashesAndIsReplacedLater() {
        stand("airfield", 6600, "fab500", 6, 500);
        Host.run("give minecraft:redstone_block", "break 6600 63 0", "use 6600 62 0");
        // The jet is airborne 130 ticks after the redstone start, so it can be found by id.
        int jet = id(Host.run("tick 130", "entities 300"), "su34");
        List<String> hits = new ArrayList<>();
        for (int i = 0; i < 60; i++) hits.add("hit " + jet);
        // All 60 hits go in a single run so that they land on the jet before any more ticks pass.
        Host.run(hits.toArray(String[]::new));
        String out = Host.run("tick 200", "entities 1000", "give minecraft:air", "use 6600 64 0");
        assertTrue(!out.contains("advancedwar:su34 at"), "the jet is gone: " + out);
        has(out, "Su-34: Lost, replacement on the way | ");
        // The replacement only arrives after a long wait, and it comes back unloaded.
        has(Host.run("tick 5900", "use 6600 64 0"), "Su-34: Ready | Load: No bombs loaded | ");
    }

    @Test
    void ka52HoversFiresItsMissilesAndRocketsAndReturns() {
        String out = stand("ka52_helipad", 6100, "vikhr", 12, 600);
        // Missiles and rockets are counted separately; twelve Vikhrs fill the missile count and
        // leave the rockets empty.
        has(out, "Loaded: missiles 12/12, rockets 0/40", "Target set: 6100 63 600 (600 blocks away)");
        has(Host.run("give advancedwar:s8_missile 40", "use 6100 64 0"), "Loaded: missiles 12/12, rockets 40/40");
        // A Hellfire is refused here, although the MQ-9 test loads it on its station.
        has(Host.run("give advancedwar:hellfire_missile", "use 6100 64 0"), "This aircraft cannot carry that weapon");
        has(Host.run("give minecraft:air", "use 6100 64 0"), "Ka-52: Ready | Missiles: 12 | Rockets: 40 | Target: 6100 600");
        has(remoteLaunch(6100), "Rotors spinning up");
        out = Host.run("tick 540", "entities 1000", "block 6100 64 0");
        assertTrue(id(out, "ka52") > 0);
        // While the helicopter is out, the pad shows it away with no missiles held.
        has(out, "Home:0b,Missiles:0");
        // a heat-seeker (Igla), locked on from in front of and below the helicopter as it rises into its
        // hover (about 45 blocks above the eye, 54 out), is decoyed by its flares
        out = Host.run("tp 6100.5 64 520 180 -40", "give advancedwar:igla_missile 4", "key hotbar.2",
                "give advancedwar:igla_launcher", "use", "tick 30", "release", "tick 20", "entities 100", "key hotbar.1",
                "tp 6100 64 0 0 0");
        // A flare entity existing proves the helicopter answered the lock-on; the final step
        // returns the player to the pad.
        has(out, "advancedwar:flare at");
        out = Host.run("tick 1200", "entities 1000", "block 6100 64 0");
        assertTrue(!out.contains("advancedwar:ka52 at"), "landed: " + out);
        // After landing, the pad holds the helicopter's remaining missiles.
        has(out, "Home:1b", "Missiles:10");
        Matcher r = Pattern.compile("Rockets:(\\d+)").matcher(out);
        // Any rocket count below 40 shows that rockets were fired.
        assertTrue(r.find() && Integer.parseInt(r.group(1)) < 40, "rockets fired: " + out);
        // A sneak-use with an empty hand unloads the missiles, and the count drops to zero.
        has(Host.run("give minecraft:air", "sneak on", "use 6100 64 0", "sneak off", "block 6100 64 0"), "Missiles:0,");
    }

    @Test
    void mq9LaunchesFromTheGcsScreenIsOperatedAndRecalled() {
        String out = stand("mq9_gcs", 6200, "hellfire", 4, 800);
        // The GCS counts Hellfires as missiles (4/4) and GBU-12s as bombs (0/2).
        has(out, "Loaded: missiles 4/4, bombs 0/2");
        has(Host.run("give advancedwar:gbu12_missile 2", "use 6200 64 0"), "Loaded: missiles 4/4, bombs 2/2");
        out = Host.run("give minecraft:air", "tp 6200 64 0 0 60", "use 6200 64 0", "screen");
        has(out, "screen: GcsScreen", "State: Ready",
                "[0] Button \"Launch\"\n", "[1] Button \"Operate\" (inactive)");
        has(Host.run("click 0", "close"), "Drone starting up for take-off");
        out = Host.run("tick 900", "use 6200 64 0", "screen");
        // After 900 ticks the drone is orbiting its target, and Operate is enabled.
        has(out, "State: Orbiting", "Link: radio",
                "[1] Button \"Operate\"\n");
        // Operate: the player looks through the UAV (spectating it, looking 60 degrees down) and gives orders
        out = Host.run("click 1", "tick 5", "entities 3");
        has(out, "screen: none");
        // Captures the whole-number part of the player's y coordinate from the listing.
        Matcher y = Pattern.compile("player at [\\d.]+ (\\d+)").matcher(out);
        UavEntity uav = (UavEntity) Minecraft.getInstance().getSingleplayerServer().overworld().getEntity(id(out, "mq9"));
        // A y above 200 shows that the camera has moved to the UAV and the player is no longer at
        // the station.
        assertTrue(uav != null && y.find() && Integer.parseInt(y.group(1)) > 200, "the player rides the UAV's camera: " + out);
        out = Host.run("key attack", "tick 20", "key use", "tick 5", "key pickItem", "tick 5", "key hotbar.2", "key attack");
        has(out, "Target marked\n", "Orbiting over ");
        // Splitting with limit -1 keeps trailing empty strings, so a marker at the very end still
        // counts; for example, one marker gives two pieces, and minus one that is 1.
        assertEquals(1, out.split("Target marked\n", -1).length - 1, "one order a click: " + out);
        Minecraft.getInstance().player.setXRot(5f); // the mouse raises the crosshair off the ground
        Host.run("tick 3");
        // laserSpot is read from the server-side entity, so it reflects the view pitch only after
        // the ticks run.
        assertNull(uav.laserSpot(), "the crosshair left the ground: the laser is off");
        Minecraft.getInstance().player.setXRot(60f); // and lowers it again: the laser is back
        Host.run("tick 3");
        assertTrue(uav.laserSpot() != null, "lasing the ground");
        // Leaving the view puts the player back exactly where they stood at the station.
        has(Host.run("key fpv_exit", "tick 1"), "player at 6200.00 64.00 0.00");
        assertNull(uav.laserSpot(), "leaving the view switched the laser off");
        // the station's screen shows one missile and one bomb gone; Recall sends the UAV home
        out = Host.run("use 6200 64 0", "screen", "click 2", "close");
        // One missile and one bomb have been spent while the player operated the drone.
        has(out, "Weapons: Hellfire 3/4, GBU-12 1/2",
                "Drone recalled");
        // while it flies home the operator can take it again; the home key recalls and leaves the view
        out = Host.run("use 6200 64 0", "click 1", "tick 5", "key drone_home", "tick 1");
        // A single run shows the home key doing both jobs: it recalls the drone and puts the
        // player back at the station.
        has(out, "Drone recalled", "player at 6200.00 64.00 0.00");
        out = Host.run("tick 1500", "entities 2000", "block 6200 64 0");
        assertTrue(!out.contains("advancedwar:mq9 at"), "landed: " + out);
        has(out, "Home:1b");
        // Once the drone has landed, a sneak-use with an empty hand unloads the station's missiles
        // as well.
        has(Host.run("give minecraft:air", "sneak on", "use 6200 64 0", "sneak off", "block 6200 64 0"), "Missiles:0,");
    }

    @Test
    void theSixAviationBlockItemsStandBesideTheAirfieldInTheCreativeTab() {
        // One tick passes before the tab's contents are built.
        Host.run("tick 1");
        CreativeModeTab tab = ModRegistry.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, null));
        List<String> ids = tab.getDisplayItems().stream().map(st -> BuiltInRegistries.ITEM.getKey(st.getItem()).getPath()).toList();
        int i = ids.indexOf("airfield");
        assertTrue(i >= 0, "airfield in the tab: " + ids);
        // Checks the seven entries that start at the airfield: the order must match exactly, with
        // nothing in between.
        assertEquals(List.of("airfield", "tu22m3_airfield", "b52_airfield", "mq9_gcs", "orion_gcs", "ka52_helipad", "ah64_helipad"),
                ids.subList(i, i + 7));
    }
}
