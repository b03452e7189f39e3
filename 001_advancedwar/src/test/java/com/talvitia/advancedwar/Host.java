package com.talvitia.advancedwar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.main.Main;

/**
 * The host example of the start command, started once per test JVM (a mod registers once per game), fed
 * lines as the start command feeds standard input. Each call answers what those lines printed, chat and
 * action bar included.
 */
public final class Host {
    private static final ByteArrayOutputStream BYTES = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(BYTES, true, StandardCharsets.UTF_8);
    private static Main main;

    private Host() {}

    /** Runs the lines (a `/command` or a plain word of the host each) and answers what they printed. */
    public static synchronized String run(String... lines) {
        PrintStream console = System.out;
        BYTES.reset();
        System.setOut(OUT);
        try {
            if (main == null) {
                main = new Main(Files.createTempDirectory("advancedwar-run"), OUT);
                main.start();
            }
            for (String line : lines) main.run(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(console);
        }
        String printed = BYTES.toString(StandardCharsets.UTF_8);
        console.print(printed);
        return printed;
    }
}
