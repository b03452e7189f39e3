/*
 * Covers player jobs with missiles — pads, the launch remote, SAM sites, the designator and the
 * Javelin — by running Host.run command scripts, each job in its own corner of the world. Most
 * checks read action-bar, chat and screen text, or block and entity dumps, from the returned
 * output. After flights, tests call MissileFlightTest.settle before reading craters. One check
 * reads the first player's advancement from the integrated server, and one renders a HUD frame
 * through the hud helper to read its drawn text.
 */
package com.talvitia.advancedwar.missile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What a player does with the launch pad, the launch remote, SAM sites, the target designator and the
 * handheld launchers, through the host (the start command's code). Each job has its own corner of x = 0..2000.
 */
class LaunchSiteTest {
    @BeforeAll
    static void start() {
        // The close runs once for the whole class, before any test.
        Host.run("tick 60", "close"); // the first-join side picker opens after a few ticks
    }

    /** A pad placed at (x, 64, z) from just beside it, loaded with one missile. */
    private static String pad(int x, int z, String missile) {
        // The first teleport looks straight down (pitch 90); the second steps one block south, to
        // z + 1. The pad is used on the ground at y 63 so it sits at y 64, and the missile is then
        // used on the pad itself.
        return Host.run("tp " + x + ".5 64 " + z + ".5 0 90", "tp " + x + ".5 64 " + (z + 1) + ".5", "give advancedwar:launch_pad",
                "use " + x + " 63 " + z, "give advancedwar:" + missile + "_missile", "use " + x + " 64 " + z);
    }

    @Test
    void launchPadLoadsTargetsCountsDownAndLaunches() {
        // On an empty pad, click 4 on the pad's screen must be refused with "Nothing is loaded".
        String out = Host.run("tp 300.5 64 301.5", "give advancedwar:launch_pad", "use 300 63 300", "give minecraft:air",
                "use 300 64 300", "click 4", "close");
        assertTrue(out.contains("screen: LaunchPadScreen") && out.contains("text: No missile loaded"), "the pad's screen");
        assertTrue(out.contains("[action bar] Nothing is loaded"), "refused: empty");
        // A satellite with no space carrier is refused, then an Iskander loads and a second one is
        // refused. On the screen, click 4 with no target is refused; fields 0–2 take 310 64 300,
        // click 3 sets the target, and click 4 refuses it because it is only 10 blocks away.
        out = Host.run("give advancedwar:satellite_comms", "use 300 64 300", "give advancedwar:iskander_missile", "use 300 64 300",
                "give advancedwar:iskander_missile", "use 300 64 300",
                "give minecraft:air", "use 300 64 300", "click 4", "click 0", "type 310", "click 1", "type 64", "click 2", "type 300",
                "click 3", "click 4", "close");
        assertTrue(out.contains("Load a space rocket onto the pad first"), "a satellite needs a space carrier");
        assertTrue(out.contains("[action bar] Loaded: Iskander"), "loaded");
        assertTrue(out.contains("Already fully loaded"), "one missile a pad");
        assertTrue(out.contains("[action bar] No target set"), "refused: no target");
        assertTrue(out.contains("[action bar] Target set: 310 64 300 (10 blocks away)"), "target from the screen");
        assertTrue(out.contains("[action bar] Target is too close"), "refused: too close");

        // The designator first marks x 3300, 3000 blocks out, which is out of range. It then marks
        // x 900, 600 blocks out, which the screen shows as the distance.
        out = Host.run("give advancedwar:target_designator", "use 3300 63 300", "use 300 64 300", "give minecraft:air", "use 300 64 300",
                "click 4", "close", "give advancedwar:target_designator", "use 900 63 300", "use 300 64 300",
                "give minecraft:air", "use 300 64 300", "screen");
        assertTrue(out.contains("Target out of range (max "), "refused: out of range");
        assertTrue(out.contains("[action bar] Target set: 900 63 300 (600 blocks away)"), "target from the designator");
        assertTrue(out.contains("text: Distance: 600 / "), "the screen shows the distance");
        // Launch, abort, launch again: the pad's NBT shows a countdown after 20 ticks, and a
        // missile near x 300, z 300 must exist 90 ticks later.
        out = Host.run("click 4", "click 5", "click 4", "tick 20", "block 300 64 300", "close", "tick 90", "entities 3000");
        assertTrue(out.contains("[action bar] Launch aborted"), "abort");
        assertTrue(out.contains("Countdown:"), "counting down");
        // (?s) lets .* cross newlines; x and z must both be 300.xx, while y may be anything.
        assertTrue(out.matches("(?s).*advancedwar:missile at 300\\.\\d\\d \\d+\\.\\d\\d 300\\.\\d\\d.*"), "launched from the deck: " + out);
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        assertTrue(server.getPlayerList().getPlayers().get(0).getAdvancements().getOrStartProgress(
                server.getAdvancements().get(com.talvitia.advancedwar.AdvancedWar.id("first_launch"))).isDone(), "the launch advancement");
        Host.run("tick 200");
        MissileFlightTest.settle();
        // The target was 900 63 300, so air three blocks lower at y 60 shows a crater, not just a
        // missing top block.
        out = Host.run("block 900 60 300", "block 300 64 300");
        assertTrue(out.contains("block 900, 60, 300: Block{minecraft:air}"), "the crater at the target");
        assertFalse(out.contains("Missile:{"), "the pad is empty again");

        out = pad(340, 300, "topol_m") + Host.run("give advancedwar:target_designator", "use 1900 63 300", "use 340 64 300",
                "give minecraft:air", "use 340 64 300", "click 4", "click 5", "close", "sneak on", "use 340 64 300", "sneak off",
                "block 340 64 300");
        assertTrue(out.contains("[chat] Strategic launch: Topol-M lifted off from 340, 300"), "the broadcast");
        assertTrue(out.contains("[action bar] Launch aborted"), "aborted in time");
        // lastIndexOf limits the check to the dump taken after the sneak-use.
        assertFalse(out.substring(out.lastIndexOf("> block 340 64 300")).contains("Missile:{"), "unloaded by sneak-use");
    }

    @Test
    void padStartsOnRedstoneAndPutsASatelliteInOrbit() {
        String out = Host.run("give advancedwar:satellite_comms", "tp 380.5 64 301.5", "give advancedwar:launch_pad", "use 380 63 300",
                "give advancedwar:satellite_comms", "use 380 64 300") + pad(380, 300, "soyuz")
                + Host.run("give advancedwar:satellite_comms", "use 380 64 300", "give advancedwar:satellite_comms", "use 380 64 300",
                "tp 380.5 64 303.5", "give advancedwar:silo_hatch", "use 380 69 300",
                "tp 382.5 64 301.5", "give minecraft:redstone_block", "use 381 63 300", "block 380 64 300", "break 381 64 300",
                "tick 20", "block 380 69 300");
        // The satellite is used on the new pad before any rocket is loaded, so it is refused.
        assertTrue(out.contains("Load a space rocket onto the pad first"), "no carrier yet");
        assertTrue(out.contains("[action bar] Communications Satellite loaded onto the Soyuz"),
                "payload loaded");
        assertTrue(out.contains("A satellite is already loaded, or the countdown has started"), "one payload");
        // The block dump is taken right after the redstone block goes down beside the pad, so it
        // shows the countdown's starting value.
        assertTrue(out.contains("Countdown:100"), "the rising redstone edge starts the countdown");
        // The hatch was placed above the pad, and 20 ticks into the countdown it shows Phase:1.
        assertTrue(out.contains("big_door {AutoClose:") && out.contains("Phase:1"), "the countdown event opens the silo hatch above");
        out = Host.run("tick 300");
        assertTrue(out.matches("(?s).*\\[chat\\] Comms satellite \\d+ is in orbit\\..*"), "in orbit: " + out);
    }

    @Test
    void remoteLinksPadsAndLaunchesASalvo() {
        pad(600, 600, "iskander");
        pad(604, 600, "iskander");
        // Sneak-use links 600, then clicking 604 three times links, unlinks and links it again, so
        // the screen lists 2 of 16.
        String out = Host.run("give advancedwar:launch_remote", "sneak on", "use 600 64 600", "use 604 64 600", "use 604 64 600",
                "use 604 64 600", "sneak off", "use", "tick 2", "screen");
        assertTrue(out.contains("Linked the launcher at 600 64 600 (1/16 linked)"), "linked");
        assertTrue(out.contains("Unlinked the launcher at 604 64 600 ("), "unlinked");
        assertTrue(out.contains("screen: RemoteScreen") && out.contains("Linked: 2/16"), "the list");
        // The clicks set the target to 1000 64 600, launch with click 9, abort with click 11, and
        // launch again with click 9.
        out = Host.run("click 0", "click 3", "type 1000", "click 4", "type 64", "click 5", "type 600", "click 6", "click 9", "click 11",
                "click 9");
        assertTrue(out.contains("[action bar] 2 pad(s) targeted at 1000 64 600"), "targeted");
        assertTrue(out.contains("[action bar] 2 launch(es) aborted"), "aborted");
        assertTrue(out.contains("[action bar] 2 pad(s) launching") && out.contains("text: T-"), "salvo counting");
        // A further click 9 while both pads are counting must be refused.
        out = Host.run("click 9");
        assertTrue(out.contains("The countdown is already running"), "a pad already counting refuses: " + out);
        out = Host.run("tick 125", "close", "entities 3000");
        // "at 60" matches the missiles near x 600 and 604; the split with -1 counts exactly two.
        assertTrue(out.split("advancedwar:missile at 60", -1).length - 1 == 2, "both pads fired: " + out);
        Host.run("tick 250");
        MissileFlightTest.settle();
    }

    @Test
    void samSiteLoadsCyclesAndShootsDown() {
        // The generator at 1603 powers the launcher at 1600. Eight missiles fill it, so a ninth is
        // refused; empty-hand uses then cycle the modes.
        String out = Host.run("tp 1603.5 64 -898.5", "give advancedwar:creative_generator", "use 1603 63 -900",
                "tp 1600.5 64 -898.5", "give advancedwar:s400_launcher", "use 1600 63 -900",
                "give advancedwar:s400_missile 8", "use 1600 64 -900", "give advancedwar:s400_missile", "use 1600 64 -900",
                "give minecraft:air", "use 1600 64 -900", "use 1600 64 -900", "use 1600 64 -900", "tick 40", "use 1600 64 -900",
                "use 1600 64 -900", "use 1600 64 -900", "use 1600 64 -900", "use 1600 64 -900");
        assertTrue(out.contains("Interceptors 8/8 · Mode: Hostile and unidentified · Radius 240 blocks · Owner: Dev"), "loaded");
        assertTrue(out.contains("Already fully loaded"), "full");
        // Only the presence of each mode message is checked, not their order.
        for (String m : new String[]{"Enemies only", "Hostile, unidentified and flying mobs", "Exercise (all air targets)", "Off", "Hostile and unidentified"})
            assertTrue(out.contains("Mode: " + m + " · "), m);
        assertTrue(out.contains("Powered (150 kW)"), "powered by the generator");
        assertTrue(out.contains("Mode: Exercise (all air targets) · Radius 240 blocks · Owner: Dev · Powered ("), "now in exercise");
        // The Iskander is aimed 40 blocks east of the site, inside the 240 radius, and in exercise
        // mode one interceptor leaves, so 7/8 remain.
        out = Host.run("/advancedwar launch iskander 1950 64 -900 1640 64 -900", "tick 150", "use 1600 64 -900");
        assertTrue(out.contains("Interceptors 7/8 · Mode: "), "one interceptor fired: " + out);
        Host.run("tick 100");
        MissileFlightTest.settle();
        // Both blocks are broken at the end of the test.
        Host.run("break 1600 64 -900", "break 1603 64 -900");
    }

    @Test
    void designatorSetsClearsAndMarksAnArea() {
        // The four uses, some of them sneaking and each at a different look direction, must
        // produce a miss, a single mark, an area and a clear; only the presence of each message is
        // checked.
        String out = Host.run("tp 150.5 64 -150.5 0 -60", "give advancedwar:target_designator", "use", "tp 150.5 64 -150.5 -90 20",
                "use", "sneak on", "tp 150.5 64 -150.5 -45 5", "use", "tp 150.5 64 -150.5 0 -60", "use", "sneak off");
        assertTrue(out.contains("[action bar] Nothing in range to mark"), "a miss");
        assertTrue(out.contains("[action bar] Target marked: 154 63 -151 (4 blocks away)"), "the block looked at: " + out);
        assertTrue(out.contains("[action bar] Target area 10×14 set, center 159, -144 ("), "the area from two corners: " + out);
        assertTrue(out.contains("[action bar] Target cleared"), "cleared");
    }

    /** The text one frame of the in-game HUD draws (the host's Gui with the mod's layers). */
    private static java.util.List<String> hud() {
        // Renders one frame of the HUD into a fresh GuiGraphics and returns the text recorded by
        // that GuiGraphics.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.gui.GuiGraphics g = new net.minecraft.client.gui.GuiGraphics(mc, mc.renderBuffers().bufferSource());
        mc.gui.render(g, net.minecraft.client.DeltaTracker.ONE);
        return g.drawnText();
    }

    @Test
    void launchersNeedAmmoAndLockThenFire() {
        // With no Javelin ammo, the first use is refused. Missiles are then given and slot 2 is
        // reselected. A 10-tick hold is released without a lock, and a second use is then held for
        // 40 ticks.
        String out = Host.run("tp 0.5 64 -299.5 -90 1.5", "key key.hotbar.2", "give advancedwar:javelin_launcher", "use",
                "key key.hotbar.1", "give advancedwar:javelin_missile 2", "key key.hotbar.2", "use", "tick 10", "release", "use", "tick 40");
        // The HUD is read while the second use is still held, before the release fires.
        assertTrue(hud().contains("LOCKED"), "the seeker HUD shows the lock: " + hud());
        out += Host.run("release", "tick 3", "entities 300");
        assertTrue(out.contains("[action bar] No Javelin in your inventory"), "no ammo");
        assertTrue(out.contains("[action bar] No lock: hold on the target until the lock tone"), "top attack needs a lock");
        // The missile must be listed at y 64–69 with z -299.xx, near where the player stands.
        assertTrue(out.matches("(?s).*advancedwar:missile at [0-9.]+ 6[4-9]\\.\\d\\d -299\\.\\d\\d.*"), "fired: " + out);
        out = Host.run("tick 100", "block 61 63 -300");
        // The block at 61 63 -300 turns to air, so the Javelin came down on the locked point.
        assertTrue(out.contains("block 61, 63, -300: Block{minecraft:air}"), "the javelin dove onto the locked point");
    }
}
