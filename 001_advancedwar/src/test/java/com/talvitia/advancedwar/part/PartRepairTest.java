package com.talvitia.advancedwar.part;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A master found in a loading chunk gets its missing parts back (Parts.onChunkLoad), across a restart. */
class PartRepairTest {
    @Test
    void aLoadingChunkRepairsMissingParts(@TempDir Path runDir) throws Exception {
        // First start in a process of its own (a mod registers once per JVM): an enemy base is built block by
        // block (no place event), so its S-400 stands without parts; the world is saved on stop.
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), runDir.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = first.getOutputStream()) {
            in.write(String.join("\n", "/advancedwar base build battalion 18200 64 0", "tick 200",
                    "block 18220 64 20", "block 18220 65 20", "stop", "").getBytes(StandardCharsets.UTF_8));
        }
        String built = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        first.waitFor();
        assertTrue(built.contains("block 18220, 64, 20: Block{advancedwar:s400_launcher}"), "the base's launcher: " + built);
        assertTrue(built.contains("block 18220, 65, 20: Block{minecraft:air}"), "no parts yet");

        // Second start, in this JVM, on the same world: reading the launcher's chunk places its parts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            System.setOut(out);
            Main.run(new StringReader("block 18220 65 20\nblock 18219 72 21\nstop\n"), out, runDir);
        } finally {
            System.setOut(stdout);
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        stdout.println(printed);
        assertTrue(printed.contains("block 18220, 65, 20: Block{advancedwar:part}[dx=10,dy=1,dz=10"), "a part above the master");
        assertTrue(printed.contains("block 18219, 72, 21: Block{advancedwar:part}[dx=9,dy=8,dz=11"), "up to the top corner");
    }
}
