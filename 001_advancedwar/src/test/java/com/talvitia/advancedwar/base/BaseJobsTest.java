/*
 * Tests enemy bases and saved data by running command scripts through Host.run and checking the
 * printed output, the bases' own objects and the power grid. The tests are ordered and share one
 * world: the first builds base #1 and base #2 and forgets #1, the second damages and refuels base
 * #2, and the third adds more state and stops the server. It then reads the .dat files the server
 * wrote on stop, and checks the power, side, orbit and base data in them. Running one test alone
 * or out of order loses the bases the later ones rely on.
 */
package com.talvitia.advancedwar.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.power.PowerGrid;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Enemy bases (and the saved data of the whole part): through the host at x = 15000.., z = 0.. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BaseJobsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    /**
     * The overworld of the single-player server, read fresh on each call.
     */
    private static ServerLevel level() {
        return Minecraft.getInstance().getSingleplayerServer().overworld();
    }

    @Test
    @Order(1)
    void buildEstablishAndReport() {
        // Base #1 is built 100 blocks east of the player, and the bare "keep" build is refused.
        // The player then teleports to base #1, so the battalion is sited from there.
        String out = Host.run("tp 15000 64 0", "/advancedwar base build outpost 15100 64 0", "/advancedwar base build keep",
                "tick 100", "/advancedwar base list", "/advancedwar base info 1", "/advancedwar base tp 1",
                "/advancedwar base establish battalion 90", "tick 100", "/advancedwar base list");
        assertTrue(out.contains("Building Outpost "), "the build starts");
        assertTrue(out.contains("kinds: outpost, battalion, brigade, garrison"), "an unknown kind is refused");
        assertTrue(out.contains("#1 outpost at 15100, 64, 0 facing south: built, 8 assets, 0 lost"), "built within the budget");
        assertTrue(out.contains("gun 1 p1 l1;") && out.contains("diesel 1;"), "its sites are loaded and powered");
        assertTrue(out.contains("The enemy is choosing a site for Battalion Base "), "a base is sited");
        // Base #2 sits at 15988, which is 888 blocks east of base #1 at 15100.
        assertTrue(out.contains("#2 battalion at 15988, 64, 0 facing west: built, 20 assets"), "888 blocks along bearing 90");
        // A raid aimed near 15150 picks base #1, the closer of the two bases.
        EnemyBases.Base raid = EnemyBases.forRaid(level(), new Vec3(15150, 64, 0), 1, 0);
        assertEquals(1, raid.id, "a raid comes from the nearest base");
        out = Host.run("/advancedwar base forget 1", "/advancedwar base list");
        // After the forget, #1 is gone from the list; the saved-data test later relies on this.
        assertTrue(out.contains("forgotten: Outpost ") && !out.contains("#1 outpost"));
    }

    @Test
    @Order(2)
    void logisticsCountsLossesAndRefuels() {
        EnemyBases.Base b = EnemyBases.get(level()).byId(2);
        // Takes the first asset whose type code is none of 0, 9, 14 and 15; 9 is the code the next
        // line uses for the diesel.
        Plan.Asset gun = b.assets.stream().filter(a -> a.type() != 0 && a.type() != 9 && a.type() != 15
                && a.type() != 14).findFirst().orElseThrow();
        Plan.Asset diesel = b.assets.stream().filter(a -> a.type() == 9).findFirst().orElseThrow();
        BlockPos p = gun.pos();
        // Breaking that asset's block is the loss that the later list must count; the 100 ticks
        // before it let the diesel burn some fuel.
        Host.run("tp 15988 80 0", "tick 100", "break " + p.getX() + " " + p.getY() + " " + p.getZ());
        assertTrue(PowerGrid.get(level()).node(diesel.pos()).fuel() < 100f, "the diesel burns");
        long now = level().getGameTime();
        // Advances to one tick past the next time (game time − 100) is a multiple of 1200; for
        // example, at 2350: 2250 % 1200 = 1050, 1200 − 1050 + 1 = 151 ticks, which lands on 2501.
        String out = Host.run("tick " + (1200 - (now - 100) % 1200 + 1), "/advancedwar base list");
        assertTrue(out.contains("#2 battalion at 15988, 64, 0 facing west: built, 20 assets, 1 lost"), "the loss is counted: " + out);
        // At that point the diesel's fuel is back to the full 100.
        assertEquals(100f, PowerGrid.get(level()).node(diesel.pos()).fuel(), "the HQ refuels its diesels");
    }

    @Test
    @Order(3)
    void savedDataIsWrittenOnStop() throws Exception {
        // The side, orbit and power commands each leave state in their own save file, and "stop"
        // makes the server write it all.
        String out = Host.run("/side add green Greens", "/side set Dev greens", "/side relation blue greens ally",
                "/advancedwar space launch radar", "tp 15000 64 97", "give advancedwar:diesel_generator", "use 15000 64 100",
                "/advancedwar power fuel 15000 64 100 42", "stop");
        Matcher m = Pattern.compile("saved data written under (.+)").matcher(out);
        assertTrue(m.find());
        // The printed save folder plus "data" is where the .dat files are read from.
        Path data = Path.of(m.group(1).strip()).resolve("data");
        String power = NbtIo.readCompressed(data.resolve("advancedwar_power.dat"), NbtAccounter.unlimitedHeap()).toString();
        // The fuel of 42 set by the command is what was saved.
        assertTrue(power.contains("Fuel:42.0f,Kind:\"diesel_generator\""), power);
        CompoundTag sides = NbtIo.readCompressed(data.resolve("advancedwar_sides.dat"), NbtAccounter.unlimitedHeap());
        assertTrue(sides.toString().contains("Name:\"Greens\"") && sides.toString().contains("ALLY"), sides.toString());
        String orbits = NbtIo.readCompressed(data.resolve("advancedwar_orbits.dat"), NbtAccounter.unlimitedHeap()).toString();
        assertTrue(orbits.contains("Kind:\"radar\"") && orbits.contains("OwnerName:\"Dev\""), orbits);
        String bases = NbtIo.readCompressed(data.resolve("advancedwar_bases.dat"), NbtAccounter.unlimitedHeap()).toString();
        // Only the battalion is saved; the forgotten outpost leaves no entry.
        assertTrue(bases.contains("Kind:\"battalion\"") && bases.contains("Built:1b") && !bases.contains("\"outpost\""), bases);
    }
}
