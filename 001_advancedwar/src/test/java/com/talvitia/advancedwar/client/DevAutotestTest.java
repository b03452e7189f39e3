/*
 * Writes a seventeen-line autotest script into a temporary directory, points the
 * advancedwar.autotest system property at it, and runs Main.run with both stdout and stderr sent
 * into one UTF-8 buffer. The assertions then read that buffer and the file the script baked. The
 * finally block restores both streams and clears the property, so the process is back to normal
 * even when the run throws.
 */
package com.talvitia.advancedwar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start command with -Dadvancedwar.autotest=<file> runs DevAutotest's script through the host. */
class DevAutotestTest {
    @Test
    void runsTheScriptAndBakesTheShippedFootprints(@TempDir Path dir) throws Exception {
        Path baked = dir.resolve("footprints.json");
        Path script = Files.writeString(dir.resolve("script.txt"), String.join("\n", "world j12auto flat", "wait 3",
                "/advancedwar status", "padgui 18000 64 0", "state", "wait 2", "close", "sidegui", "wait 1", "state",
                "close", "look 0 60", "wait 1", "target ground", "bakefootprints " + baked, "quit", "/advancedwar status"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // The property is set before Main.run and cleared only in the finally block, so it is in
        // place for the whole run.
        System.setProperty("advancedwar.autotest", script.toString());
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            System.setOut(out); // command feedback
            System.setErr(out); // the script's log lines
            // The empty reader gives the run no console input, so the script is the only source of
            // commands.
            Main.run(new StringReader(""), out, dir.resolve("run"));
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            System.clearProperty("advancedwar.autotest");
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real console so a failing assertion can be read
        // against the full log.
        stdout.println(printed);
        // The script has seventeen lines; taking off the "world j12auto flat" header leaves 16.
        assertTrue(printed.contains("[autotest] loaded 16 lines"), "the script, its world header taken off");
        assertTrue(printed.contains(", world j12auto"), "the header's world is opened from the title screen");
        // With limit -1 the split keeps trailing empty pieces, so pieces minus one counts every
        // occurrence. "/advancedwar status" appears twice in the script, but only the first comes
        // before quit, so exactly one is expected.
        assertEquals(1, printed.split("Missiles in space: ", -1).length - 1, "the command ran, nothing after quit");
        assertTrue(printed.contains("state: paused false screen LaunchPadScreen"), "padgui");
        assertTrue(printed.contains("screen SideScreen"), "sidegui");
        assertTrue(printed.contains("target ground: block block.minecraft.grass_block"), "look");
        assertTrue(printed.contains("[host] autotest: quit after"), "quit stops the host");
        try (InputStream shipped = DevAutotestTest.class.getResourceAsStream("/data/advancedwar/footprints.json")) {
            // The baked file is compared with the bundled resource as whole strings, so any byte
            // of difference fails.
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8), Files.readString(baked),
                    "the shipped footprints.json is what bakefootprints writes");
        }
    }
}
