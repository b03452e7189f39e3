package com.talvitia.advancedwar.missile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.entity.MissileEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Flights that MissileFlightTest does not show: a glide bomb under hostile GNSS jamming, IR homing onto a
 * moving air target and a torpedo run under water. Run through the host (the start command's code) at
 * x = 0..2000, z = 1500..4000.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissileGapsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 60", "close"); // the first-join side picker opens after a few ticks
    }

    private static ServerLevel level() {
        return Minecraft.getInstance().getSingleplayerServer().overworld();
    }

    /** Ticks until no missile is left in the box; answers each missile's last position, by id. */
    private static Map<Integer, Vec3> flyOut(AABB box) {
        Map<Integer, Vec3> last = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            List<MissileEntity> ms = level().getEntitiesOfClass(MissileEntity.class, box);
            if (i > 0 && ms.isEmpty()) break;
            for (MissileEntity m : ms) last.put(m.getId(), m.position());
            Host.run("tick 1");
        }
        return last;
    }

    @Test
    @Order(1)
    void glideBombDriftsUnderAnEnemyEwDome() {
        // an AI battalion: its EW dome (owned by the AI side, powered by the base's diesels) stands at 1522 64 1505;
        // its S-400 and Pantsir are broken first so nothing shoots the bombs
        String out = Host.run("tp 1500 64 1400", "/advancedwar base build battalion 1500 64 1500 north", "tick 400",
                "block 1522 64 1505", "break 1480 64 1480", "break 1520 64 1478",
                "/advancedwar launch fab500 1422 -76 1505 1622 64 1505", "/advancedwar launch fab500 1422 -76 500 1622 64 500");
        assertTrue(out.contains("Block{advancedwar:ew_dome}") && out.contains("OwnerName:\"enemy\",Powered:1b"), "enemy dome: " + out);
        Map<Integer, Vec3> last = flyOut(new AABB(1300, 0, 300, 1800, 320, 1700));
        List<Vec3> ends = new ArrayList<>(last.values());
        assertTrue(ends.size() == 2, "two bombs: " + ends);
        Vec3 jammed = ends.stream().filter(v -> v.z > 1000).findFirst().orElseThrow();
        Vec3 clear = ends.stream().filter(v -> v.z < 1000).findFirst().orElseThrow();
        assertTrue(clear.distanceTo(new Vec3(1622.5, 64, 500.5)) < 4, "unjammed: on target " + clear);
        assertTrue(jammed.distanceTo(new Vec3(1622.5, 64, 1505.5)) > 8, "jammed: the drift takes it off target " + jammed);
    }

    @Test
    @Order(2)
    void iglaHomesOnAMovingDrone() {
        // an Orlan climbs away along the look; the seeker is aimed 3° above its path, so only the lock brings it in
        String out = Host.run("tp 500.5 64 2500.5 0 -17", "give advancedwar:orlan10", "use",
                "give advancedwar:igla_missile 4", "key hotbar.2", "give advancedwar:igla_launcher", "tick 20",
                "use", "tick 30", "release", "tick 10", "entities 400");
        assertTrue(out.contains("advancedwar:orlan10 at") && out.contains("advancedwar:missile at"), "both fly: " + out);
        out = Host.run("tick 40", "entities 400", "key hotbar.1");
        assertFalse(out.contains("advancedwar:orlan10 at") || out.contains("advancedwar:missile at"), "shot down: " + out);
    }

    @Test
    @Order(3)
    void poseidonRunsUnderWaterAndDetonates() {
        // a channel 50 long, 5 deep (y 59..63) at z = 4000, filled with water a cell at a time (water doesn't flow here)
        List<String> lines = new ArrayList<>();
        for (int x = 200; x < 250; x++) for (int y = 63; y >= 59; y--) lines.add("break " + x + " " + y + " 4000");
        lines.add("give minecraft:water_bucket");
        for (int x = 200; x < 250; x++) for (int y = 59; y <= 63; y++) {
            lines.add("tp " + (x + 0.5) + " " + (y + 1) + " 4000.5 0 76.7"); // the bucket's ray meets the south wall
            lines.add("use");
        }
        lines.add("tp 200 64 3700 0 0");
        Host.run(lines.toArray(String[]::new));
        String out = Host.run("block 228 58 4000", "/advancedwar launch poseidon 201.5 60.5 4000.5 235.5 60.5 4000.5",
                "tick 30");
        assertTrue(out.contains("Block{minecraft:stone}"), "the channel floor: " + out);
        MissileEntity m = level().getEntitiesOfClass(MissileEntity.class, new AABB(190, 40, 3990, 260, 80, 4010)).get(0);
        assertTrue(m.getX() > 210 && level().getFluidState(m.blockPosition()).isSource() && m.getY() < 62, "under water: " + m.position());
        Map<Integer, Vec3> last = flyOut(new AABB(190, 40, 3990, 260, 80, 4010));
        Vec3 end = last.values().iterator().next();
        assertTrue(end.distanceTo(new Vec3(235.5, 60.5, 4000.5)) < 9, "detonates at the target: " + end);
        assertFalse(Host.run("block 228 58 4000").contains("stone"), "the blast carves the floor");
    }
}
