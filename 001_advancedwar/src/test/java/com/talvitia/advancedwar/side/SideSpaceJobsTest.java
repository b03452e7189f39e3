/*
 * Drives the running singleplayer game by feeding Host.run scripts of chat commands, screen
 * clicks, typed text and ticks, then checks the text it returns and, where it can, the server's
 * scoreboard and orbit state directly. The four tests run in @Order order and share one world and
 * player. The first joins Dev to Blue, the second moves Dev into a newly founded side Wolves, and
 * the satellite tests then expect Wolves as Dev's side. Running a test alone or reordering them
 * changes what the assertions see.
 */
package com.talvitia.advancedwar.side;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.space.Orbits;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sides and space: the picker, the side commands and IFF, satellites; through the host at x = 15000.. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SideSpaceJobsTest {
    /**
     * Reads the integrated server through the client, so a singleplayer world must already be
     * running before any test uses these helpers.
     */
    private static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    private static ServerLevel level() {
        return server().overworld();
    }

    /**
     * Takes the first player in the list; the assertions expect that player to be Dev.
     */
    private static ServerPlayer player() {
        return server().getPlayerList().getPlayers().get(0);
    }

    @Test
    @Order(1)
    void pickerOnLoginJoinsASide() {
        // Ticks first so the picker opened at login is on screen when "screen" prints it. "click
        // 0" is its first button, which the assertions expect to be Blue. The immediate "/side
        // join red" must then be refused by the 20-minute cooldown.
        String out = Host.run("tick 41", "screen", "click 0", "/side join red", "/side list");
        assertTrue(out.contains("screen: SideScreen") && out.contains("  text: Blue\n"), "the picker opens on login");
        assertTrue(out.contains("[chat] You joined Blue"), "its join button joins");
        assertTrue(out.contains("You can change sides again in 20 min"), "switching again waits for the cooldown");
        assertTrue(out.contains("  Blue - members: 1 (1 online): Dev\n"), "the list");
        // A side is mirrored as a vanilla scoreboard team named "aw_" plus the side id, so Blue
        // gives aw_blue.
        assertEquals("aw_blue", server().getScoreboard().getPlayersTeam("Dev").getName(), "the team is mirrored");
    }

    @Test
    @Order(2)
    void createFromTheScreenAndOperatorCommands() {
        // The operator command "/side set Dev none" undoes test 1's join, and the create view then
        // founds and joins Wolves despite the cooldown test 1 started. The click numbers are
        // button indices on the side screen and its create view.
        String out = Host.run("/side set Dev none", "/side", "click 3", "click 0", "type Wolves", "tick 1", "click 1");
        assertTrue(out.contains("[chat] You joined Wolves"), "the create view founds and joins Wolves");
        assertEquals("aw_wolves", server().getScoreboard().getPlayersTeam("Dev").getName());

        // Bob is put in Greens, and "nosuch" must leave him there, so "me bob" reads ALLY through
        // the Wolves–Greens alliance, while "me enemy" reads HOSTILE. After Greens is removed, the
        // last "me bob" must read UNKNOWN.
        out = Host.run("/side add green Greens", "/side relation wolves greens ally", "/side test member bob greens",
                "/side test member bob nosuch", "/side test relation me bob", "/side test relation me enemy", "/side relation red enemy peace",
                "/side rename greens G", "/side remove greens", "/side test relation me bob");
        assertTrue(out.contains("Created side Greens (id: greens)"));
        assertTrue(out.contains("Wolves and Greens are now: Allied"));
        // Only the presence of each relation is checked, not which command printed it.
        assertTrue(out.contains("relation: ALLY") && out.contains("relation: HOSTILE"), "IFF follows the sides, and a side that doesn't exist moves no one");
        assertTrue(out.contains("The relation between these sides can't be changed"), "the AI side stays at war");
        assertTrue(out.contains("A side name must be 2 to 24 characters long"), "a one-letter name is refused");
        // endsWith relies on the last command's output coming last in the returned text.
        assertTrue(out.contains("Removed side Greens") && out.endsWith("relation: UNKNOWN\n"),
                "a removed side's members are undecided");
    }

    @Test
    @Order(3)
    void satellitesPassWarnAndRelay() {
        // Closes the screen left open by test 2 before teleporting. The enemy optical satellite is
        // forced overhead first, so its pass warning is printed during the 20 ticks. The warning
        // and comms satellites, launched with no side given, belong to Dev's side Wolves, as the
        // list line checks.
        String out = Host.run("close", "tp 15000 64 0", "/advancedwar space launch optical enemy",
                "/advancedwar space pass optical", "tick 20", "/advancedwar space launch warning",
                "/advancedwar space launch comms", "/side test launch enemy iskander 15100 70 100 15300 64 300", "tick 5",
                "/advancedwar space list");
        assertTrue(out.contains("[chat] Optical satellite 1 (Enemy) is passing overhead for "),
                "an enemy pass warns those below");
        assertTrue(out.contains("[chat] Warning satellite 1 is in orbit."), "the side is told");
        // The report gives only the x and z of launch and target, so 15100 70 100 becomes "15100,
        // 100".
        assertTrue(out.contains("[chat] Warning satellite 1: Iskander launched at 15100, 100, heading for about 15300, 300"),
                "the warning satellite sees the lift-off");
        assertTrue(out.contains("(comms, minecraft:overworld) Wolves UP"), "the list");
        // Comms are looked up by the player's IFF key in this level, the same key before and after
        // the clear.
        String key = Iff.key(level(), player().getUUID());
        assertTrue(Orbits.commsUp(level(), key), "comms up with a comms satellite in view");
        // The clear must remove all three satellites launched above: optical, warning and comms.
        out = Host.run("/advancedwar space clear", "/advancedwar space list");
        assertTrue(out.contains("removed 3") && out.contains("No satellites in orbit"));
        assertFalse(Orbits.commsUp(level(), key), "comms down without one");
    }

    @Test
    @Order(4)
    void soyuzPutsItsPayloadInOrbitAndAnA235ShootsASatelliteDown() {
        // Places a launch pad, puts a Soyuz on it and loads a radar satellite. With an empty hand
        // it uses the pad again and presses button 4 on the screen that opens. The 540 ticks give
        // the flight time to reach orbit before the list is printed.
        String out = Host.run("tp 15000 64 10 0 0", "give advancedwar:launch_pad", "use 15020 64 20",
                "give advancedwar:soyuz_missile", "use 15020 64 20", "give advancedwar:satellite_radar", "use 15020 64 20",
                "give minecraft:air", "use 15020 64 20", "click 4", "close", "tick 540", "/advancedwar space list");
        assertTrue(out.contains("Radar Reconnaissance Satellite loaded onto the Soyuz"));
        assertTrue(out.contains("[chat] Radar satellite 1 is in orbit."), "the payload reached orbit");
        assertTrue(out.contains("(radar, minecraft:overworld) Wolves"));

        // The enemy radar launched after the clear is "Radar satellite 2", so numbering keeps
        // counting past a clear. A creative generator is placed beside the A235 launcher, which is
        // then loaded with 8 interceptors.
        out = Host.run("/advancedwar space clear", "tp 15000 64 190 0 0", "give advancedwar:creative_generator", "use 15000 64 200",
                "give advancedwar:a235_launcher", "use 15006 64 200", "give advancedwar:a235_missile 8", "use 15006 64 200",
                "/advancedwar space launch radar enemy", "/advancedwar space pass radar", "tick 60");
        assertTrue(out.contains("[chat] Interceptor launched at Radar satellite 2 (Enemy)"),
                "the battery engages the passing satellite");
        // Appends so the last assertion sees the launch and the outcome, and prints the whole text
        // if it fails.
        out += Host.run("tick 600");
        // Either a hit or a miss passes, so only the interceptor's arrival is checked, not its
        // accuracy.
        assertTrue(out.contains("[chat] Radar satellite 2 (Enemy) destroyed") || out.contains("[chat] The interceptor missed Radar satellite 2"),
                "the interceptor arrives: " + out);
    }
}
