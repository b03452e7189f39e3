/*
 * Exercises fortifications, doors and hatches, the Geran launcher, the interceptor station, FPV
 * drones and smoke, all by feeding Host.run command scripts into one shared world at x 9000–9150.
 * Each test reads the text Host.run returns. The block helper cuts out the answer to one block
 * query, and the id helper pulls an entity id from an entity listing so a later listing can check
 * whether that same entity is still there. The smoke test also calls SmokeEntity's static checks
 * directly on the server level.
 */
package com.talvitia.advancedwar.defense;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.talvitia.advancedwar.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The defense part: fortifications, big doors and silo hatches, the Geran launcher, the interceptor
 * station, FPV drones and the smoke grenade, run through the host (the start command's code) at x = 9000..9150.
 */
class DefenseJobsTest {
    @BeforeAll
    static void start() {
        // The close runs once for the whole class, before any test uses the world.
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    /** The line the host printed for "block X Y Z" (plus its block-entity line, if any). */
    private static String block(String out, String pos) {
        // The position must use the printed "x, y, z" form, such as "9001, 64, -1", not the spaced
        // form the command takes.
        int i = out.indexOf("block " + pos + ": ");
        assertTrue(i >= 0, "no answer for " + pos + ": " + out);
        // The slice ends at the next echoed "> " prompt, so a block-entity line printed after the
        // block line is kept. With no later prompt, it runs to the end of the text.
        int end = out.indexOf("\n> ", i);
        return out.substring(i, end < 0 ? out.length() : end);
    }

    private static int id(String out, String type) {
        // Pattern.quote keeps the colon and dots in the type literal. The first "N type at" match
        // wins, so with "17 advancedwar:fpv_drone at …" it returns 17.
        Matcher m = Pattern.compile("(\\d+) " + Pattern.quote(type) + " at").matcher(out);
        assertTrue(m.find(), "no " + type + ": " + out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void fortificationsWireSlowsAndHurtsDoorAndHatchOpen() {
        // Yaw -90 faces east (+x), so the walk from x 9000.05 runs through the wire at 9000 64 0.
        String out = Host.run("tp 9000 64 0 -90 0", "give advancedwar:sandbags", "use 9001 63 -1", "block 9001 64 -1",
                "give advancedwar:barbed_wire", "use 9000 63 0", "block 9000 64 0",
                "tp 9000.05 64 0.5 -90 0", "hold forward on", "tick 20", "hold forward off", "entities 2");
        assertTrue(block(out, "9001, 64, -1").contains("advancedwar:sandbags"), "sandbags placed");
        assertTrue(block(out, "9000, 64, 0").contains("advancedwar:barbed_wire"), "wire placed");
        // The regex reads the player's x and health; y and z are fixed at 64.00 and 0.50, the spot
        // the walk started from.
        Matcher m = Pattern.compile("minecraft:player at ([0-9.]+) 64\\.00 0\\.50 health ([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        // a free walk covers about 2 blocks in 20 ticks
        assertTrue(Double.parseDouble(m.group(1)) < 9001.3, "slowed to a crawl in the wire: " + m.group(1));
        // the hurt needs the advancedwar:barbed_wire damage type (getHolderOrThrow throws without it)
        assertTrue(Double.parseDouble(m.group(2)) < 20.0, "hurt while moving through: " + out);

        // The door is placed from the ground at y 63, so its halves fill y 64 and 65. The upper
        // half is then read at 65, and the lower half after it is used.
        out = Host.run("tp 9005 64 5", "give advancedwar:armored_door", "use 9005 63 6", "block 9005 65 6",
                "use 9005 64 6", "block 9005 64 6",
                "give advancedwar:armored_hatch", "use 9007 64 6", "use 9007 64 6", "block 9007 64 6");
        assertTrue(block(out, "9005, 65, 6").contains("armored_door}[half=upper"), "both door halves");
        assertTrue(block(out, "9005, 64, 6").contains("open=true"), "the door opens by hand");
        assertTrue(block(out, "9007, 64, 6").contains("armored_hatch}") && block(out, "9007, 64, 6").contains("open=true"),
                "the hatch opens by hand");
    }

    @Test
    void bigDoorTogglesRefusesObstructedCloseFollowsRedstoneAndBreaksWhole() {
        // Yaw 180 faces north (-z). The first use, on the ground at y 63, is refused for lack of
        // room; the second use, at y 64, places the 3×3 door.
        String out = Host.run("tp 9020 64 0 180 0", "give advancedwar:blast_door", "use 9020 63 -3",
                "use 9020 64 -3", "block 9021 66 -3", "use 9020 64 -3", "tick 60", "block 9020 64 -3", "block 9021 64 -3");
        assertTrue(out.contains("Not enough room for a 3×3 door"), "no room in the ground");
        assertTrue(block(out, "9021, 66, -3").contains("advancedwar:blast_door"), "3x3 placed");
        assertTrue(block(out, "9020, 64, -3").contains("open=true") && block(out, "9020, 64, -3").contains("Phase:2"), "opened");
        // The cell at x 9021 is an edge of the door, and it reads as air once the door is open.
        assertTrue(block(out, "9021, 64, -3").contains("minecraft:air"), "open cells pass");

        // Standing at 9020.5, -2.5 puts the player inside the doorway.
        out = Host.run("tp 9020.5 64 -2.5", "use 9020 64 -3", "block 9020 64 -3");
        assertTrue(out.contains("Something is in the doorway"), "a player in the doorway stops the close");
        assertTrue(block(out, "9020, 64, -3").contains("open=true"), "still open");

        out = Host.run("tp 9020 64 0 180 0", "use 9020 64 -3", "tick 60", "block 9020 64 -3",
                "give minecraft:redstone_block", "use 9022 64 -3", "tick 60", "block 9020 64 -3",
                "break 9022 64 -3", "tick 60", "block 9020 64 -3");
        // states[0] is the text before the first answer, so states 1 to 3 are the door after the
        // use, after the redstone, and after the signal is removed.
        String[] states = out.split("block 9020, 64, -3: ");
        assertTrue(states[1].contains("open=false"), "closed by use");
        assertTrue(states[2].contains("open=true") && states[2].contains("Powered:1b"), "opened by redstone");
        assertTrue(states[3].contains("open=false"), "closed when the signal falls");

        // The break hits 9019 65 -3, a cell away from both cells that are checked, so both going
        // to air shows the whole door was removed.
        out = Host.run("break 9019 65 -3", "block 9020 64 -3", "block 9021 66 -3");
        assertTrue(block(out, "9020, 64, -3").contains("minecraft:air") && block(out, "9021, 66, -3").contains("minecraft:air"),
                "breaking one cell removes the door");
    }

    @Test
    void siloHatchOpensForTheCountdownBelowAndClosesAfter() {
        // The pad sits at 9040 64 0, with the hatch higher up in the same column. The missile's
        // target is 200 blocks north. The redstone block at 9041 64 0, beside the pad, starts the
        // countdown.
        String out = Host.run("tp 9040.5 64 1.5 180 0", "give advancedwar:launch_pad", "use 9040 63 0",
                "tp 9040 64 4 180 0", "give advancedwar:silo_hatch", "use 9040 70 0",
                "give advancedwar:iskander_missile", "use 9040 64 0",
                "give advancedwar:target_designator", "use 9040 63 -200", "use 9040 64 0",
                "tp 9041.5 64 1.5 180 0", "give minecraft:redstone_block", "use 9041 63 0",
                "tick 100", "block 9040 70 0", "tick 300", "block 9040 70 0");
        // states[1] is the hatch 100 ticks after the redstone, and states[2] is the hatch 300
        // ticks later.
        String[] states = out.split("block 9040, 70, 0: ");
        assertTrue(states[1].contains("silo_hatch") && states[1].contains("open=true"), "open for the launch: " + out);
        assertTrue(states[2].contains("open=false") && states[2].contains("AutoClose:-1"), "auto-closed after it");
    }

    @Test
    void geranLauncherLoadsTargetsAndLaunchesOnRedstone() {
        String out = Host.run("tp 9060.5 64 1.5 180 0", "give advancedwar:geran_launcher", "use 9060 63 0",
                "give advancedwar:geran 2", "use 9060 64 0", "use 9060 64 0",
                "give advancedwar:target_designator", "use 9060 63 -500", "use 9060 64 0",
                "break 9060 63 0", "give minecraft:redstone_block", "use 9060 62 0", "tick 45", "entities 20");
        assertTrue(out.contains("Geran launcher: 2/5 loaded, target: No target"), "loaded two");
        assertTrue(out.contains("Target set: 9060 63 -500 (500 blocks away)"), "target set");
        assertTrue(out.contains("advancedwar:geran at"), "the first drone is off after the warm-up: " + out);

        // After 700 more ticks no Geran may remain in the listing, and the rack must read
        // Loaded:0.
        out = Host.run("tick 700", "entities 800", "block 9060 64 0");
        assertFalse(out.contains("advancedwar:geran at"), "both flew to the target and went off: " + out);
        assertTrue(block(out, "9060, 64, 0").contains("Loaded:0"), "the rack is empty");
        // Giving air empties the hand, so the sneak-use afterwards acts on the rack and takes a
        // drone back.
        out = Host.run("give advancedwar:geran", "use 9060 64 0", "give minecraft:air", "sneak on", "use 9060 64 0", "sneak off");
        assertTrue(out.contains("Geran launcher: 1/5 loaded") && out.contains("Geran launcher: 0/5 loaded"), "sneak-use takes one back: " + out);
    }

    @Test
    void interceptorStationLoadsTogglesAndShootsDownARaid() {
        // The station sits at 9080 and the generator at 9084. Three uses with drones in hand load
        // three, then uses with an empty hand bring up the status and the toggle messages.
        String out = Host.run("tp 9080.5 64 1.5 180 0", "give advancedwar:interceptor_station", "use 9080 63 0",
                "give advancedwar:creative_generator", "tp 9084.5 64 1.5 180 0", "use 9084 63 0",
                "tp 9080.5 64 1.5 180 0", "give advancedwar:interceptor_drone 3",
                "use 9080 64 0", "use 9080 64 0", "use 9080 64 0",
                "give minecraft:air", "use 9080 64 0", "use 9080 64 0", "tick 45",
                "sneak on", "use 9080 64 0", "sneak off");
        assertTrue(out.contains("Interceptors 3/8, active"), "three loaded");
        assertTrue(out.contains("Interceptors 3/8, off"), "toggled off");
        assertTrue(out.contains("Powered (20 kW)"), "powered by the generator");

        out = Host.run("/advancedwar raid strike 1", "tick 700", "block 9080 64 0");
        // Any Ammo value other than the three loaded counts as at least one interceptor launched.
        assertFalse(block(out, "9080, 64, 0").contains("Ammo:3"), "interceptors went up at the Gerans: " + out);
        assertTrue(out.contains("[chat] Raid wave 1 over: "), "the raid is over: " + out);
    }

    @Test
    void fpvDroneIsPilotedLosesLinkAndDetonates() {
        // A plain "use" with no position uses the item in hand; facing yaw 180, the drone heads
        // north.
        String out = Host.run("tp 9120.5 64 0.5 180 0", "give advancedwar:fpv_drone_heat 2", "use", "entities 3");
        int first = id(out, "advancedwar:fpv_drone");
        out = Host.run("tp 9120.5 64 12.5 180 0", "use", "tick 40", "entities 30");
        // The first drone's id from the earlier listing must not appear after the second launch.
        assertFalse(out.contains(first + " advancedwar:fpv_drone"), "a second launch drops the first, which falls and goes off");
        int second = id(out, "advancedwar:fpv_drone");

        // the pilot flies it with the movement keys (the client sends fpv_control each tick), then exits with X
        out = Host.run("hold forward on", "tick 20", "hold forward off", "entities 40");
        // group(1) is the drone's z. The pilot stands at z 12.5, so flying north means z falls
        // below 2.
        Matcher m = Pattern.compile(second + " advancedwar:fpv_drone at [0-9.]+ [0-9.]+ (-?[0-9.]+)").matcher(out);
        assertTrue(m.find() && Double.parseDouble(m.group(1)) < 2.0, "flown north by the keys: " + out);
        assertTrue(out.contains("player at 9120.50 64.00 12.50"), "the pilot stays put");
        out = Host.run("key fpv_exit", "tick 60", "entities 60");
        assertFalse(out.contains("advancedwar:fpv_drone"), "link dropped: it fell and went off: " + out);
    }

    @Test
    void smokeGrenadeMakesACloudThatHidesALine() {
        // Pitch -10 aims slightly upward for the throw; the cloud's position is read from the
        // entity listing.
        String out = Host.run("tp 9140.5 64 0.5 180 -10", "give advancedwar:smoke_grenade", "use", "tick 100", "entities 40");
        Matcher m = Pattern.compile("advancedwar:smoke at ([0-9.]+) ([0-9.]+) (-?[0-9.]+)").matcher(out);
        assertTrue(m.find(), "a smoke cloud where the grenade came down: " + out);
        Vec3 c = new Vec3(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
        var level = Minecraft.getInstance().getSingleplayerServer().overworld();
        assertTrue(SmokeEntity.covers(level, c.add(0, 1, 0)), "inside the cloud");
        // Both lines are 40 blocks long and cross the cloud's centre: one 1 block up must count as
        // hidden, one 40 blocks up must count as clear.
        assertTrue(SmokeEntity.blocks(level, c.add(-20, 1, 0), c.add(20, 1, 0)), "a laser line through it is hidden");
        assertFalse(SmokeEntity.blocks(level, c.add(-20, 40, 0), c.add(20, 40, 0)), "a line far above is clear");
    }
}
