package com.talvitia.advancedwar.raid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.recon.ReconMarks;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Raids — the `/advancedwar raid` commands, a raid's reconnaissance, waves and outcome, the air-raid
 * siren, decoys and camouflage nets; run through the host (the start command's code) at x = 12000.., z = 8000...
 */
class RaidJobsTest {
    private static final ByteArrayOutputStream BYTES = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(BYTES, true, StandardCharsets.UTF_8);
    private static Main main;

    /**
     * This class starts its own host (the same code as the start command and the Host fixture, and the only
     * host in its JVM) so that the world folder holds a config first: every armed post gets a raid each night
     * (raidChance 1.0), twice as strong (raidStrength 2.0).
     */
    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("advancedwar-raid");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/advancedwar-common.toml"), "raids = true\nraidChance = 1.0\nraidStrength = 2.0\n");
        PrintStream console = System.out;
        System.setOut(OUT);
        try {
            main = new Main(dir, OUT);
            main.start();
        } finally {
            System.setOut(console);
        }
        String started = BYTES.toString(StandardCharsets.UTF_8);
        console.print(started);
        assertTrue(started.contains("advancedwar-common.toml read from"), "the config is read: " + started);
        run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    /** The lines through the host, as Host.run does: answers what they printed (chat and action bar included). */
    private static synchronized String run(String... lines) {
        PrintStream console = System.out;
        BYTES.reset();
        System.setOut(OUT);
        try {
            for (String line : lines) main.run(line);
        } finally {
            System.setOut(console);
        }
        String printed = BYTES.toString(StandardCharsets.UTF_8);
        console.print(printed);
        return printed;
    }

    private static String line(String out, String start) {
        int i = out.indexOf(start);
        assertTrue(i >= 0, "no '" + start + "' in: " + out);
        return out.substring(i, out.indexOf('\n', i));
    }

    @Test
    void raidCommandsStartReportAndStop() {
        String out = run("tp 12000 64 9500 0 0", "/advancedwar raid status", "/advancedwar raid strike 2",
                "/advancedwar raid status", "/advancedwar raid strike", "/advancedwar raid stop", "/advancedwar raid status");
        assertTrue(out.contains("> /advancedwar raid status\nNo raids running"), "none at first: " + out);
        assertTrue(out.contains("Raid wave 2 started at 12000 64 9500"), "wave 2 started");
        assertTrue(line(out, "#").matches("#\\d+ wave 2 at 12000, 64, 9500: stage \\w+, \\d+ queued, \\d+ in the air"), "status line");
        assertTrue(out.contains("A raid is already on nearby"), "one raid at a time nearby");
        assertTrue(out.contains("Raids stopped: 1"), "stopped");
        assertTrue(out.endsWith("> /advancedwar raid status\nNo raids running\n"), "gone: " + out);
    }

    /**
     * The post, armed, with its five cells in a 3 x 3 x 7 shelter of reinforced concrete (resistance 300, above the
     * 242 pressure at the centre of a Geran's crater): every third Geran of a wave strikes at random around the post,
     * and no layout keeps those off it. Its power comes over a wire from a generator 24 blocks away, past a Geran
     * crater's reach; the pole beside the post is no recon mark, so no Geran is aimed at it.
     */
    private static List<String> shelteredPost() {
        List<String> lines = new ArrayList<>(List.of("tp 12000 72 8000.5 0 0", "give advancedwar:reinforced_concrete 9"));
        for (int x = 11999; x <= 12001; x++) for (int z = 7999; z <= 8001; z++) lines.addAll(List.of("break " + x + " 63 " + z, "use " + x + " 63 " + z));
        lines.addAll(List.of("give advancedwar:air_raid_siren", "use 12000 63 8000", "sneak on", "use 12000 64 8000", "sneak off",
                "give advancedwar:reinforced_concrete 49"));
        for (int y = 64; y <= 69; y++) for (int x = 11999; x <= 12001; x++) for (int z = 7999; z <= 8001; z++) {
            if (y == 69 || x != 12000 || z != 8000) lines.add("use " + x + " " + y + " " + z);
        }
        lines.addAll(List.of("tp 12014 64 8003 0 0", "give advancedwar:power_pole", "use 12004 64 8000",
                "give advancedwar:creative_generator", "use 12024 64 8000",
                "give advancedwar:wire_coil", "use 12004 64 8000", "use 12024 64 8000"));
        return lines;
    }

    @Test
    void sirenWarnsReconSpotsDecoysDrawTheStrikeAndNetsHide() {
        List<String> lines = shelteredPost();
        lines.addAll(List.of("give advancedwar:decoy_grad 2", "tp 11980 67 8000.5 0 0", "use 11980 63 8000",
                "tp 12000 67 7920.5 0 0", "use 12000 63 7920",
                "give advancedwar:camo_net", "tp 12000 70 7920.5 0 0", "use 12000 67 7920", // over the second decoy
                "tp 12000 64 8040 0 0", "tick 40", "use 12000 64 8000", "/advancedwar raid start", "tick 1500"));
        String out = run(lines.toArray(String[]::new));
        assertTrue(out.contains("[chat] Post armed: enemy raids may now target it"), "armed: " + out);
        java.util.regex.Matcher planned = java.util.regex.Pattern.compile("PlannedDay:0L,PlannedTime:(\\d+)").matcher(run("block 12000 64 8000"));
        assertTrue(planned.find() && Integer.parseInt(planned.group(1)) >= 13600 && Integer.parseInt(planned.group(1)) < 22000,
                "armed with raidChance 1.0: a raid tonight");
        assertTrue(out.contains("Siren: Armed · raids repelled 0 of 0 · sky: Clear"
                + " · Powered (5 kW)"), "armed and powered");
        assertTrue(out.contains("Raid wave 1 started at 12000 64 8000"), "the raid on the siren");
        assertTrue(out.contains("[chat] AIR RAID ALERT! Targets: 1, nearest to the "), "the enemy Orlan sets off the alarm");
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        List<BlockPos> seen = ReconMarks.marks(level, RaidManager.ENEMY).stream().map(ReconMarks.Mark::pos).toList();
        assertTrue(seen.contains(new BlockPos(11980, 64, 8000)), "the open decoy is spotted as the real thing: " + seen);
        assertTrue(!seen.contains(new BlockPos(12000, 64, 7920)), "the netted one is not: " + seen);
        out = run("tp 12000 64 8120", "tick 1500", "block 11980 64 8000", "block 12000 64 7920");
        assertTrue(out.contains("[chat] Dev has made the advancement [Decoy]"), "the decoy took a strike: " + out);
        assertTrue(out.contains("[chat] Raid wave 1 over: ") && out.contains("[chat] Decoys hit: 1"),
                "the outcome");
        java.util.regex.Matcher gerans = java.util.regex.Pattern.compile("\\[chat] Geran Attack Drone (\\d+)/(\\d+)").matcher(out);
        // raid_kind: kind shot down/launched
        assertTrue(gerans.find() && Integer.parseInt(gerans.group(2)) == 6,
                "wave 1 at raidStrength 2.0: six Gerans");
        assertTrue(out.contains("block 11980, 64, 8000: Block{minecraft:air}")
                && out.contains("block 12000, 64, 7920: Block{advancedwar:decoy_grad}"), "the struck decoy burst, the netted one stands");
        // a strike cuts the post's power (the one on the generator cuts the pole's wire), and a post without power
        // stands down at once
        assertTrue((out + run("tick 1200")).contains("[action bar] All clear"), "all clear");
    }

    @Test
    void aPostLoadedActiveStandsDownPoweredOrNot() {
        // Far from the other posts. A post saved mid-alarm loads with its block active and its unsaved alarm off.
        run("tp 14000 72 12000.5 0 0", "give advancedwar:air_raid_siren", "use 14000 63 12000", "tp 14003 72 12000.5 0 0",
                "give advancedwar:creative_generator", "use 14003 63 12000", "tp 14040 72 12000.5 0 0",
                "give advancedwar:air_raid_siren", "use 14040 63 12000", "tp 14020 64 12006", "tick 40");
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        for (int x : new int[] {14000, 14040}) {
            BlockPos p = new BlockPos(x, 64, 12000);
            level.setBlock(p, level.getBlockState(p).setValue(SirenBlock.ACTIVE, true), 3);
        }
        // A clear sky of 600 ticks (CLEAR_TICKS) since the last threat, which a loaded post never saw.
        String out = run("tick 640", "block 14000 64 12000", "block 14040 64 12000");
        assertTrue(line(out, "block 14000, 64, 12000").contains("active=false"), "the powered post stands down: " + out);
        assertTrue(line(out, "block 14040, 64, 12000").contains("active=false"), "the unpowered post stands down: " + out);
    }
}
