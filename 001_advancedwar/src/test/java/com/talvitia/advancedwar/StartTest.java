/*
 * Runs the whole host once from a scripted console session and checks the printed transcript. The
 * script lists the sides, advances 40 ticks, queries the status, places a launch pad and prints
 * it, sends an unknown command and stops. Each assertion looks for the text that one of those
 * steps prints.
 */
package com.talvitia.advancedwar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod starts through the host example (the start command's code) and answers the player's lines. */
class StartTest {
    @Test
    void startsAndAnswersThePlayer(@TempDir Path runDir) throws Exception {
        // Each command is one line, and the trailing newline ends the last line, "stop", like the
        // others.
        String lines = String.join("\n", "/side list", "tick 40", "/advancedwar status", "give advancedwar:launch_pad",
                "use 0 63 0", "block 0 64 0", "/nosuchcommand", "stop") + "\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            System.setOut(out); // chat and command feedback go to the console, as in main()
            // Unlike Host.run, which keeps one game per JVM, this starts and stops its own host in
            // a fresh temporary run directory.
            Main.run(new StringReader(lines), out, runDir);
        } finally {
            System.setOut(stdout);
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        stdout.println(printed);
        assertTrue(printed.contains("[host] started: mods [advancedwar]"), "started");
        assertTrue(printed.contains("Sides:") && printed.contains("  Blue - members: 0")
                && printed.contains("  Red - members: 0"), "the sides");
        assertTrue(printed.contains("ticked 40"), "ticks");
        assertTrue(printed.contains("Missiles in space: "), "the status");
        // "use 0 63 0" clicks the block below, so the pad lands one block higher, at y 64.
        assertTrue(printed.contains("block 0, 64, 0: Block{advancedwar:launch_pad}"), "the placed block");
        assertTrue(printed.contains("block entity advancedwar:launch_pad {"), "its block entity");
        // The echoed command followed directly by the error shows that an unknown command still
        // prints a reply.
        assertTrue(printed.contains("> /nosuchcommand\nUnknown command"), "Brigadier's error");
        assertTrue(printed.contains("[host] stopped"), "stopped");
    }
}
