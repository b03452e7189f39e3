/*
 * Writes config/advancedwar-common.toml into a temporary run folder, starts a host there with
 * Main.run and a scripted input, and checks the transcript. With craterScale 2.0 an Iskander
 * crater must reach y 50, and with nukesEnabled false a Minuteman must leave only a conventional
 * crater, with no nuke entity and no ash cloud. run captures everything the host prints by
 * swapping System.out for the length of the call.
 */
package com.talvitia.advancedwar.missile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warhead options of config/advancedwar-common.toml are honoured. The config is read when the
 * host starts, so this class starts its own host (its own JVM) from a run folder holding the file.
 */
class WarheadConfigTest {
    @Test
    void nukesEnabledAndCraterScaleAreHonoured(@TempDir Path runDir) throws Exception {
        // Files.writeString does not create parent folders, so config/ must exist first.
        Files.createDirectories(runDir.resolve("config"));
        Files.writeString(runDir.resolve("config/advancedwar-common.toml"),
                "nukesEnabled = false\ncraterScale = 2.0\nsidesAskOnJoin = false\n");
        // Status is taken twice, 100 ticks apart, before the block and entity probes.
        String out = run(runDir, "/advancedwar detonate iskander 200 64 0", "/advancedwar detonate minuteman 800 64 0", "tick 100",
                "/advancedwar status", "tick 100", "/advancedwar status", "block 200 50 0", "block 800 63 0", "entities 2000");
        assertTrue(out.contains("block 200, 50, 0: Block{minecraft:air}"), "craterScale 2: deeper (at 1.0 the floor is above y 52)");
        assertTrue(out.contains("block 800, 63, 0: Block{minecraft:air}"), "nukesEnabled=false: a conventional burst instead");
        assertFalse(out.contains("advancedwar:nuke") || out.contains("area_effect_cloud"), "no nuke, no ash cloud");
    }

    /**
     * Passes the same autoflushing UTF-8 stream to Main.run as its output and installs it as
     * System.out, so both kinds of printing land in one buffer. The finally block puts the real
     * stdout back even if Main.run throws, and the transcript is then echoed there for the test
     * log.
     */
    private static String run(Path runDir, String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            System.setOut(out);
            Main.run(new StringReader(String.join("\n", lines) + "\n"), out, runDir);
        } finally {
            System.setOut(stdout);
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        stdout.println(printed);
        return printed;
    }
}
