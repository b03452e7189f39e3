/*
 * Exercises the Grad launcher through the shared Host. It covers loading and refusing rounds,
 * setting a target and salvo size on its panel, cease fire, unloading, remote linking, the salvo
 * advancement, packing into and deploying from its vehicle, cook-off and redstone firing. Each
 * test uses its own z position between 5000 and 7000. Results are read from chat, screen text,
 * entity lists and printed block-entity data.
 */
package com.talvitia.advancedwar.artillery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Artillery: the MLRS launcher and its vehicle — through the host (area x=3000.., z=5000..7000). */
class ArtyJobsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 45", "close"); // a new player's side choice opens first; it is put off
    }

    @Test
    void mlrsLoadsItsRoundsAndFiresASalvoFromThePanel() {
        String out = Host.run("tp 3100 64 5002 0 0", "give advancedwar:grad_mlrs", "use 3100 63 5000", "block 3100 64 5000");
        // "Owner:[I;" opens an int-array tag, the form a UUID takes in block-entity data.
        assertTrue(out.contains("Block{advancedwar:grad_mlrs}") && out.contains("Owner:[I;"), "placed and claimed: " + out);
        out = Host.run("give advancedwar:tos_missile 4", "use 3100 64 5000");
        // Four TOS rockets are refused, with a message naming the rounds this launcher takes.
        assertTrue(out.contains("This launcher takes Grad"), out);
        out = Host.run("give advancedwar:grad_missile 40", "use 3100 64 5000");
        assertTrue(out.contains("Loaded Grad: 40/40"), out);
        out = Host.run("give advancedwar:creative_generator 0", "use 3100 64 5000");
        // The click's own output may already show the panel; only when it does not is an explicit
        // "screen" call made.
        assertTrue(out.contains("screen: MlrsScreen") || Host.run("screen").contains("screen: MlrsScreen"), "the panel opens");
        // target X, blank Y (the surface), Z; salvo 40 -> 20 -> 10 -> 4 -> 2; fire
        out = Host.run("click 0", "type 3250", "click 2", "type 5000", "click 4", "click 4", "click 4", "click 4", "click 6");
        // 150 blocks is the x distance from 3100 to 3250 at the same z.
        assertTrue(out.contains("Target set: 3250 64 5000 (150 blocks away)") && out.contains("Laying on target…"), out);
        out = Host.run("tick 60", "entities 200");
        assertTrue(out.contains("advancedwar:missile"), "rockets fly: " + out);
        out = Host.run("tick 200", "entities 200", "block 3100 64 5000");
        assertFalse(out.contains("advancedwar:missile"), "and land: " + out);
        // After 200 more ticks the salvo of 2 set above is spent: Fired:2, 38 of the 40 left, and
        // the target stored as an int array.
        assertTrue(out.contains("Fired:2") && out.contains("Loaded:38") && out.contains("Target:[I;3250,64,5000]"), out);
        // a full salvo, then cease fire
        out = Host.run("use 3100 64 5000", "click 5", "click 5", "click 5", "click 5", "click 6", "click 7");
        assertTrue(out.contains("Launch aborted"), "cease: " + out);
        // "give minecraft:air" empties the hand before the sneak-click that unloads.
        out = Host.run("close", "tick 200", "give minecraft:air", "sneak on", "use 3100 64 5000", "sneak off", "block 3100 64 5000");
        assertTrue(out.contains("Rounds unloaded") && out.contains("Loaded:0,"), "sneak-use unloads: " + out);
        Host.run("break 3100 64 5000");
    }

    @Test
    void remoteLinksTheLauncherFromAPartCell() {
        String out = Host.run("tp 3100 64 6402 0 0", "give advancedwar:grad_mlrs", "use 3100 63 6400",
                "give advancedwar:launch_remote", "sneak on", "use 3100 65 6400", "sneak off");
        // The sneak-use hits the cell above the base, yet the reply names the base block at y 64.
        assertTrue(out.contains("Linked the launcher at 3100 64 6400 (1/16 linked)"), out);
    }

    @Test
    void aFullLoadFiredInOneSalvoEarnsItsAdvancement() {
        Host.run("tp 3100 64 5602 0 0", "give advancedwar:grad_mlrs", "use 3100 63 5600", "give advancedwar:grad_missile 40",
                "use 3100 64 5600", "give minecraft:air", "use 3100 64 5600");
        // Target and fire are set with the salvo size left as it was, and 500 ticks let the whole
        // load fly before the chat line is checked.
        String out = Host.run("click 0", "type 3250", "click 2", "type 5600", "click 6", "close", "tick 500");
        assertTrue(out.contains("[chat] Dev has made the advancement [Full Salvo]"), out);
    }

    @Test
    void mlrsPacksIntoItsVehicleWhichLoadsAndDeploysBack() {
        String out = Host.run("tp 3200 64 6002 0 0", "give advancedwar:grad_mlrs", "use 3200 63 6000",
                "give advancedwar:grad_missile 12", "use 3200 64 6000", "/advancedwar vehicle pack 3200 64 6000",
                "block 3200 64 6000", "entities 10");
        assertTrue(out.contains("Packed up for travel") && out.contains("Block{minecraft:air}")
                && out.contains("advancedwar:mlrs_vehicle"), out);
        // The first space-separated token of the vehicle's entity line is its id, used later to
        // board and load it.
        int id = Integer.parseInt(out.lines().filter(l -> l.contains("advancedwar:mlrs_vehicle")).findFirst().orElseThrow().split(" ")[0]);
        out = Host.run("interact " + id, "/advancedwar vehicle deploy");
        assertTrue(out.contains("Can't deploy with someone aboard"), "a boarded vehicle refuses: " + out);
        // The player drives forward for 30 ticks and gets off while it still rolls, so deploy is
        // refused.
        out = Host.run("hold forward on", "tick 30", "sneak on", "tick 1", "sneak off", "hold forward off", "/advancedwar vehicle deploy");
        assertTrue(out.contains("Stop on the ground before deploying"), "driven, then left while rolling: " + out);
        out = Host.run("tick 80", "entities 40");
        // The sixth token is taken as the vehicle's z; a value above 6005 means it moved from the
        // 6000 spot.
        double z = Double.parseDouble(out.lines().filter(l -> l.contains("advancedwar:mlrs_vehicle")).findFirst().orElseThrow().split(" ")[5]);
        assertTrue(z > 6005, "it drove forward: " + out);
        out = Host.run("give advancedwar:tos_missile 2", "interact " + id, "give advancedwar:grad_missile 5", "interact " + id);
        // The 12 rounds packed with it plus the 5 loaded now give 17/40, while the TOS rounds are
        // refused.
        assertTrue(out.contains("This launcher takes Grad") && out.contains("Loaded Grad: 17/40"), out);
        // The launcher is looked for in the block column under the vehicle, found by flooring its
        // z.
        int bz = (int) Math.floor(z);
        out = Host.run("/advancedwar vehicle deploy", "block 3200 64 " + bz);
        assertTrue(out.contains("Launcher deployed") && out.contains("Block{advancedwar:grad_mlrs}")
                && out.contains("Loaded:17"), "deployed with its load: " + out);
        Host.run("break 3200 64 " + bz);
        // With the launcher broken, nothing is left at this spot, so packing reports that none was
        // found.
        out = Host.run("/advancedwar vehicle pack 3201 64 6005");
        assertTrue(out.contains("No launcher or vehicle found"), out);
    }

    @Test
    void vehicleCooksOffWhenDestroyed() {
        String out = Host.run("tp 3300 64 7002 0 0", "give advancedwar:grad_mlrs", "use 3300 63 7000",
                "give advancedwar:grad_missile 12", "use 3300 64 7000", "/advancedwar vehicle pack 3300 64 7000",
                "tp 3300 64 7080", "entities 90");
        assertTrue(out.contains("advancedwar:mlrs_vehicle"), out);
        // The blast goes off two blocks from where the vehicle was packed, after the player moved
        // 80 blocks away.
        out = Host.run("/advancedwar detonate iskander 3302 64 7002", "tick 5", "entities 90");
        assertFalse(out.contains("advancedwar:mlrs_vehicle"), "destroyed: " + out);
    }

    @Test
    void redstoneUnderTheLauncherStartsASalvo() {
        Host.run("tp 3100 64 5502 0 0", "give advancedwar:grad_mlrs", "use 3100 63 5500",
                "give advancedwar:grad_missile 40", "use 3100 64 5500", "give advancedwar:creative_generator 0",
                "use 3100 64 5500", "click 0", "type 3250", "click 2", "type 5500", "click 3", "close");
        // The block under the launcher is removed, then a redstone block is placed in that cell by
        // using the block below. Forty ticks later, Phase:2 and a load under 40 show firing began.
        String out = Host.run("break 3100 63 5500", "tp 3100 66 5500", "give minecraft:redstone_block", "use 3100 62 5500",
                "tick 40", "block 3100 64 5500");
        // The launcher must not still hold all 40 rounds, which shows the new signal fired it.
        assertTrue(out.contains("Phase:2") && !out.contains("Loaded:40"), "a rising edge fires: " + out);
        Host.run("tick 300", "break 3100 63 5500", "break 3100 64 5500");
    }

    @Test
    void vehicleRefusesToDeployOverAHole() {
        Host.run("tp 3200 64 6802 0 0", "give advancedwar:grad_mlrs", "use 3200 63 6800", "/advancedwar vehicle pack 3200 64 6800");
        // Removing the ground under the packed vehicle leaves it over a hole, so deploy is refused
        // and the cell stays air.
        String out = Host.run("break 3200 63 6800", "tick 10", "/advancedwar vehicle deploy", "block 3200 64 6800");
        assertTrue(out.contains("Needs clear, solid ground to deploy") && out.contains("Block{minecraft:air}"), out);
        // The detonation removes the vehicle, since no launcher block was deployed to break.
        Host.run("/advancedwar detonate iskander 3200 64 6800", "tick 5");
    }
}
