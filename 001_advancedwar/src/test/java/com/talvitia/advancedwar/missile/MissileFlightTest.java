/*
 * Runs one shared game host, fed through Host.run, which takes lines of console input (slash
 * commands, tick counts, block and entity queries) and returns the printed transcript that each
 * test searches for expected text. Each test launches or detonates missiles with /advancedwar,
 * advances ticks, calls settle so pending explosions finish, then probes blocks and entities to
 * check craters, bomblets, contamination and the ICBM's space leg. The tests work at separate x/z
 * spots, so one test's craters do not land on another's probes.
 */
package com.talvitia.advancedwar.missile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The `/advancedwar` commands, missile flights to impact and warhead effects, run through the host
 * (the start command's code). Everything happens at x = 200..1900 (the ICBM from -2500), z = 0, away from the player
 * at the origin.
 */
class MissileFlightTest {
    @BeforeAll
    static void start() {
        Host.run("tick 60", "close"); // the first-join side picker opens after a few ticks
    }

    /**
     * Finds the host's answer line for pos and returns it without its newline; pos must use the
     * printed comma form ("600, 63, 0"), not the command's space form, and the answer must be
     * followed by a newline to give substring an end index.
     */
    private static String block(String out, String pos) {
        int i = out.indexOf("block " + pos + ": ");
        assertTrue(i >= 0, "no answer for " + pos);
        return out.substring(i, out.indexOf('\n', i));
    }

    /** Ticks until ExplosionManager has carved every crater (its work per tick is budgeted in milliseconds). */
    static void settle() {
        // Polls at most 100 rounds of 20 ticks, 2000 ticks in all, stopping as soon as status
        // reports both counters at zero; if they never reach zero it returns quietly and the
        // caller's later asserts fail instead.
        for (int i = 0; i < 100 && !Host.run("tick 20", "/advancedwar status").contains("Missiles in space: 0 · Pending explosions: 0"); i++) {}
    }

    @Test
    void commandsLaunchDetonateAndReport() {
        // Each launch uses its own z (0, 20, 40, 60, -100, 80), so targets and craters can be told
        // apart; the first line names a missile id that must be refused.
        String out = Host.run("/advancedwar launch nosuch 0 70 0 100 64 0",
                "/advancedwar launch iskander 200 64 0 600 64 0",   // pad family
                "/aw launch grad 200 64 20 500 64 20",              // rocket (the alias)
                "/advancedwar launch fab500 200 64 40 300 64 40",   // glide bomb, dropped 180 higher
                "/advancedwar launch kornet 200 70 60 300 64 60",   // other: straight at 1 b/t
                "/advancedwar launch hellfire 200 70 -100 300 64 -100", // laser-guided with no spot: flies straight
                "/advancedwar launch poseidon 200 64 80 400 64 80", // torpedo on land: goes off at the shallows
                "tick 1", "entities 3000");
        // The reply must directly follow the echoed "> " command line, which ties the error to
        // that exact command.
        assertTrue(out.contains("> /advancedwar launch nosuch 0 70 0 100 64 0\nUnknown missile: nosuch"), "unknown id");
        for (String m : new String[]{"Iskander at 600 64 0", "Grad at 500 64 20", "FAB-500 at 300 64 40", "Kornet at 300 64 60"})
            assertTrue(out.contains("Launched " + m + "\n"), m);
        // After one tick the bomb should stand about 64 + 180 = 244 high: either the exact text or
        // any position with x 200..209, y 240..249 and z 40.xx passes.
        assertTrue(out.contains(" 244.00 40.50") || out.matches("(?s).*advancedwar:missile at 20[0-9]\\.\\d\\d 24[0-9]\\.\\d\\d 40\\.\\d\\d.*"),
                "the bomb falls from 180 above its start: " + out);

        Host.run("tick 300");
        settle();
        // Each probe is at y 63, the ground block under its target at y 64, so air there means the
        // warhead dug in.
        out = Host.run("entities 3000", "block 600 63 0", "block 500 63 20", "block 300 63 40", "block 300 63 -100");
        assertFalse(out.contains("advancedwar:missile"), "all came down: " + out);
        assertTrue(block(out, "600, 63, 0").contains("minecraft:air"), "iskander crater");
        assertTrue(block(out, "500, 63, 20").contains("minecraft:air"), "grad hit");
        assertTrue(block(out, "300, 63, 40").contains("minecraft:air"), "bomb crater");
        assertTrue(block(out, "300, 63, -100").contains("minecraft:air"), "the unlased hellfire reached its target");

        out = Host.run("/advancedwar status", "/advancedwar contaminate 900 64 300 20 5", "/advancedwar dose Dev 3",
                "/advancedwar dose Dev", "/advancedwar contaminate 900 64 300 0 5");
        assertTrue(out.contains("Missiles in space: 0 · Pending explosions: 0"), "status");
        assertTrue(out.contains("Contaminated the area at 900, 300: radius 20 blocks, 5.0 Sv/h"), "contaminate");
        assertTrue(out.contains("> /advancedwar dose Dev\nDev: radiation dose 3.000 Sv"), "dose set, then shown");
        assertFalse(out.contains("Contaminated the area at 900, 300: radius 0"), "radius below 1 is refused");
    }

    @Test
    void warheadsShapeTheWorld() {
        String out = Host.run("/advancedwar detonate grad 700 64 0", "/advancedwar detonate kornet 750 64 0",
                "/advancedwar detonate iskander 800 64 0", "/advancedwar detonate storm_shadow 900 64 0",
                "tick 20");
        settle();
        // Two probes per warhead bracket its crater depth: the upper must be air, the lower still
        // dirt or stone, e.g. the Iskander at 800 empties y 57 but keeps y 50.
        out = Host.run("block 700 63 0", "block 700 60 0", "block 750 60 0", "block 750 55 0",
                "block 800 57 0", "block 800 50 0", "block 900 50 0", "block 900 30 0");
        assertTrue(block(out, "700, 63, 0").contains("air") && block(out, "700, 60, 0").contains("dirt"), "HE: a shallow pit");
        assertTrue(block(out, "750, 60, 0").contains("air") && block(out, "750, 55, 0").contains("stone"), "HEAT bores a little");
        assertTrue(block(out, "800, 57, 0").contains("air") && block(out, "800, 50, 0").contains("stone"), "CRATER");
        assertTrue(block(out, "900, 50, 0").contains("air") && block(out, "900, 30, 0").contains("stone"), "PENETRATOR goes deeper");
        // water in the crater's skirt (about 15 to 21 blocks out for an Iskander) stays water
        List<String> lines = new ArrayList<>();
        // Digs a 21-block trench at x 1410..1430 and fills each cell by standing over it looking
        // straight down (pitch 90) with the water bucket.
        for (int x = 1410; x <= 1430; x++) lines.add("break " + x + " 63 0");
        lines.add("give minecraft:water_bucket");
        for (int x = 1410; x <= 1430; x++) lines.addAll(List.of("tp " + x + ".5 64 0.5 0 90", "use"));
        // The player moves 60 blocks off along z before the Iskander goes off at x 1400, 10 to 30
        // blocks from the water.
        lines.addAll(List.of("tp 1400 64 60", "/advancedwar detonate iskander 1400 64 0", "tick 20"));
        Host.run(lines.toArray(String[]::new));
        settle();
        lines.clear();
        for (int x = 1414; x <= 1430; x++) lines.add("block " + x + " 63 0"); // the pit's blast reaches about 12 out
        out = Host.run(lines.toArray(String[]::new));
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts every water
        // answer; 17 means all of x 1414..1430 held.
        assertTrue(out.split("Block\\{minecraft:water}", -1).length - 1 == 17, "the water stays: " + out);
    }

    @Test
    void clusterWarheadScattersBomblets() {
        Host.run("/advancedwar launch atacms 1000 64 -400 1300 64 -400");
        String out = "";
        // Polls every 5 ticks, up to 300 ticks, until the first snapshot that shows any bomblet;
        // that snapshot must list at least 20.
        for (int i = 0; i < 60 && !out.contains("advancedwar:bomblet"); i++) out = Host.run("tick 5", "entities 3000");
        assertTrue(out.split("advancedwar:bomblet at ", -1).length - 1 >= 20, "bomblets: " + out);
        Host.run("tick 200");
        settle();
        out = Host.run("entities 3000");
        assertFalse(out.contains("advancedwar:bomblet") || out.contains("advancedwar:missile"), "all went off: " + out);
    }

    @Test
    void icbmFliesThroughSpaceAndNukesTheTarget() {
        // A 4300-block flight; after 150 ticks the missile must already be in its space leg.
        String out = Host.run("/advancedwar launch minuteman -2500 64 0 1800 64 0", "tick 150", "/advancedwar status");
        assertTrue(out.contains("[chat] Minuteman has left the atmosphere, heading for 1800, 0. Impact in about "), "the space leg: " + out);
        assertTrue(out.contains("[action bar] Warheads re-entering over 1800, 0!"), "a space leg over 60 ticks warns: " + out);
        assertTrue(out.contains("Missiles in space: 1 · Pending explosions: "), "one missile in FlightManager's space leg");
        // Keeps the highest count of missile entities seen in any poll, since the decoys exist
        // only for a short time.
        int most = 0; // the bus releases its warhead and decoys after re-entry
        for (int i = 0; i < 40 && !out.contains("[Nuclear Strike]"); i++) {
            out = Host.run("tick 5", "entities 3000");
            most = Math.max(most, out.split("advancedwar:missile at ", -1).length - 1);
        }
        assertTrue(most >= 3, "re-entry vehicle and decoys: " + most);
        // Appends instead of replacing so the advancement line found above stays in the checked
        // text.
        out = out + Host.run("tick 20", "entities 3000");
        settle();
        out = out + Host.run("block 1800 45 0", "/advancedwar status");
        assertTrue(out.contains("[chat] Dev has made the advancement [Nuclear Strike]"), "the nuke advancement");
        assertTrue(block(out, "1800, 45, 0").contains("air"), "nuclear crater");
        assertTrue(out.contains("minecraft:area_effect_cloud at 1800"), "the ash cloud");
        assertTrue(out.contains("Missiles in space: 0 · Pending explosions: "), "the space leg is over");
        // a short flight gets the shortest space leg, 60 ticks, and warns as well
        out = Host.run("/advancedwar launch minuteman -20000 64 -20000 -19400 64 -20000");
        for (int i = 0; i < 60 && !out.contains("[action bar] Warheads re-entering"); i++) out += Host.run("tick 5");
        // The expected text gives -19399, -19999, not the launch command's target numbers.
        assertTrue(out.contains("[action bar] Warheads re-entering over -19399, -19999!"), "a 60-tick space leg warns: " + out);
        // Lets the second Minuteman land and its explosions finish before the test ends.
        Host.run("tick 200");
        settle();
    }
}
