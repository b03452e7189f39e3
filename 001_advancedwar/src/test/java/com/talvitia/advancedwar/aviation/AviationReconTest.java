package com.talvitia.advancedwar.aviation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.recon.ReconMarks;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/**
 * A UAV orbiting its target spots what stands there for recon marks. An enemy outpost built under the
 * orbit makes it deterministic. Its own JVM (x = 7200, z = 0..800), so the outpost's air defence meets no other
 * aviation test's aircraft.
 */
class AviationReconTest {
    @Test
    void anOrbitingMq9SpotsTheEnemyOutpostUnderItForReconMarks() {
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
        String out = Host.run("tp 7200 64 0 0 0", "give advancedwar:mq9_gcs", "use 7200 63 0",
                "give advancedwar:hellfire_missile 4", "use 7200 64 0",
                "give advancedwar:target_designator", "use 7200 63 800", "use 7200 64 0",
                "/advancedwar base build outpost 7200 64 800 north",
                "give minecraft:air", "tp 7200 64 0 0 60", "use 7200 64 0", "click 0", "close", "tick 1000",
                "use 7200 64 0", "screen", "close");
        assertTrue(out.contains("Drone starting up for take-off"), out);
        Matcher spotted = Pattern.compile("Targets spotted: (\\d+)").matcher(out);
        assertTrue(spotted.find() && Integer.parseInt(spotted.group(1)) > 0, "the GCS screen counts sightings: " + out);
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        List<ReconMarks.Mark> marks = ReconMarks.marks(server.overworld(), server.getPlayerList().getPlayers().get(0).getUUID());
        assertTrue(marks.stream().anyMatch(m -> m.kind() == ReconMarks.AIR_DEFENCE
                        && m.pos().distSqr(new BlockPos(7200, 64, 800)) < 40 * 40),
                "the outpost's air defence is marked for the operator's side: " + marks);
        assertTrue(marks.stream().anyMatch(m -> m.kind() == ReconMarks.LAUNCHER), "and its launcher: " + marks);
    }
}
