/*
 * Drives the recon tablet, fire missions and the Orlan and Mavic drones through the host around x
 * = 12000. The tablet tests open TabletScreen with host lines, then read its private layout fields
 * by reflection to turn map geometry into pixel positions. They pass mouse events straight to the
 * screen, and mouse returns what was printed meanwhile together with one host tick. The drone
 * tests find OrlanEntity and MavicEntity instances in the server overworld to inspect them (pilot,
 * grenades, mode) or change them (age). Camera, jamming and inventory checks read client and
 * server state directly.
 */
package com.talvitia.advancedwar.recon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.recon.client.TabletScreen;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import com.talvitia.advancedwar.ad.Jamming;
import com.talvitia.advancedwar.raid.RaidManager;
import net.minecraft.client.Minecraft;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Recon — the tablet and its marks, fire missions, the Orlan (hand and catapult launch, flight,
 * return) and the Mavic, run through the host (the start command's code) at x = 12000.., z = 0.
 */
class ReconJobsTest {
    @BeforeAll
    static void start() {
        // The picker opens at tick 40, so the run ticks past it and closes it before the tablet or
        // any use is tried.
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    /** The open tablet's private layout field (map and panel geometry). */
    private static int field(TabletScreen s, String name) {
        // getDeclaredField reaches private fields, and getInt needs an int field. Any reflection
        // failure is rethrown unchecked, so the test fails with its cause.
        try {
            Field f = TabletScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A mouse press and release on the open tablet (button -1: only the left button's release), as the
     * player's mouse gives them; answers what was printed meanwhile (the server's replies come back at
     * once) and over the next tick.
     */
    private static String mouse(double x, double y, int button) {
        // The screen is taken before System.out is swapped, so a wrong screen fails before any
        // output is captured.
        TabletScreen s = tablet();
        PrintStream console = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Server replies are printed during the mouse calls, so stdout is captured around them.
        // The finally block restores the console even if a handler throws.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            s.mouseClicked(x, y, button);
            s.mouseReleased(x, y, button);
        } finally {
            System.setOut(console);
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the console so the log stays complete, and one host
        // tick's output is added to it.
        console.print(printed);
        return printed + Host.run("tick 1");
    }

    private static TabletScreen tablet() {
        // assertInstanceOf fails when any other screen is open and otherwise returns the screen
        // already cast.
        return assertInstanceOf(TabletScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void tabletShowsMarksAndPinsTargets() {
        // The side gets a test mark 100 blocks east of the player before the tablet opens on the
        // recon tab (click 6).
        String out = Host.run("tp 12000 64 0 0 0", "/side test mark 1 12100 64 0", "give advancedwar:tablet", "use",
                "click 6", "tick 25", "screen"); // the recon tab
        assertTrue(out.contains("screen: TabletScreen"), "the tablet opens: " + out);
        // "12100 0" is the mark's x and z as the list shows them.
        assertTrue(out.contains("text: Marks: 1\n") && out.contains("text: Launcher\n")
                && out.contains("12100 0"), "the side's mark in the list");
        TabletScreen s = tablet();
        // The map is centred on the player, so its centre is (mapX + mapS / 2, mapY + mapS / 2);
        // with mapX 10 and mapS 200, x is 110.
        int mapX = field(s, "mapX"), mapY = field(s, "mapY"), mapS = field(s, "mapS");
        // left click on the map centre (the player) pins a target; a right click marks the spot
        out = mouse(mapX + mapS / 2.0, mapY + mapS / 2.0, 0);
        assertTrue(out.contains("Target marked: 12000 64 0 ("), "target set: " + out);
        // A right click 20 px east of the centre adds a manual mark, which raises the count from 1
        // to 2.
        mouse(mapX + mapS / 2.0 + 20, mapY + mapS / 2.0, 1);
        out = Host.run("tick 20", "screen", "close");
        assertTrue(out.contains("text: Marks: 2\n") && out.contains("text: Marker\n"),
                "the manual mark joins the list: " + out);
        assertTrue(out.contains("text: Target 12000 64 0, 0 blocks") && !out.contains("text: No target"),
                "the pinned target shows");
        // 002's target area: area mode on the fire panel, then a frame dragged on the map
        out = Host.run("give advancedwar:tablet", "use", "click 7", "click 10");
        assertTrue(out.contains("\"Area: on\""), "area mode: " + out);
        s = tablet();
        double x0 = mapX + mapS / 2.0, y0 = mapY + mapS / 2.0;
        // The press and drag go straight to the screen. mouse with button -1 then sends only the
        // release that finishes the 20 by 10 px frame. Click 10 and click 6 afterwards turn area
        // mode off and go back to the recon tab.
        s.mouseClicked(x0, y0, 0);
        s.mouseDragged(x0 + 20, y0 + 10, 0, 20, 10);
        out = mouse(x0 + 20, y0 + 10, -1) + Host.run("click 10", "click 6", "close");
        assertTrue(out.contains("[action bar] Target area "), "the framed area is the target: " + out);
    }

    @Test
    void fireMissionLaunchesTheCatapult() {
        // The lines build a powered command centre and a catapult loaded with two Orlans, then
        // open the tablet's fire panel from 12000 64 1000.
        String out = Host.run("tp 12000 64 997 0 0", "give advancedwar:creative_generator", "use 11993 64 996",
                "tp 12000 64 988 0 0", "give advancedwar:command_center", "use 12001 63 989",
                "tp 12000 64 1012 0 0", "give advancedwar:orlan_catapult", "use 12001 63 1013",
                "give advancedwar:orlan10 2", "use 12001 64 1013", "use 12001 64 1013",
                "tp 12000 64 1000 0 0", "tick 60", "give advancedwar:tablet", "use", "tick 25", "click 7", "tick 20", "screen");
        assertTrue(out.contains("Catapult: 2/3 loaded · target: "), "two Orlans loaded: " + out);
        assertTrue(out.contains("text: Shooters: 1\n") && out.contains("×2"), "the catapult is a shooter: " + out);
        TabletScreen s = tablet();
        int mapX = field(s, "mapX"), mapY = field(s, "mapY"), mapS = field(s, "mapS");
        // Four pixels below the map's top edge is a spot north of the player, at the map's
        // horizontal centre.
        out = mouse(mapX + mapS / 2.0, mapY + 4, 0); // the top edge of the map: north of the player
        assertTrue(out.contains("Target marked: "), "target pinned: " + out);
        // This click selects the first shooter row, right of the map and at an offset from
        // panelTop, so that FIRE becomes active.
        mouse(mapX + mapS + 14, field(s, "panelTop") + 11 + 1 + 2, 0); // the first shooter row
        out = Host.run("screen");
        assertTrue(!out.contains("\"FIRE\" (inactive)"), "fire is armed: " + out);
        // After click 9 fires and 80 ticks pass, the catapult's block dump and the nearby entity
        // list show the launch.
        out = Host.run("click 9", "close", "tick 80", "block 12001 64 1013", "entities 100");
        assertTrue(out.contains("Loaded:[B;0B]"), "one Orlan left the catapult: " + out);
        assertTrue(out.contains("advancedwar:orlan10 at "), "the Orlan flies: " + out);
    }

    @Test
    void orlanFliesOutCirclesAndComesHome() {
        // With yaw 0 the player faces +z, so the hand launch aims 250 blocks out, at z 2250.
        String out = Host.run("tp 12000 64 2000 0 0", "give advancedwar:orlan10", "use", "tick 400", "entities 300");
        assertTrue(out.contains("[action bar] Orlan-10 launched toward 12000 2250\n"), "launched 250 out: " + out);
        // The pattern wants the Orlan at x 11000–12999, y 100–119 and z 2100–2299.
        assertTrue(out.matches("(?s).*advancedwar:orlan10 at 1[12]\\d{3}\\.\\d\\d 1[01]\\d\\.\\d\\d 2[12]\\d\\d\\.\\d\\d.*"),
                "cruising high over the area: " + out);
        out = Host.run("tick 4000", "entities 60");
        assertTrue(out.contains("minecraft:item at ") && !out.contains("advancedwar:orlan10 at"),
                "after circling it lands home as an item: " + out);
        // one whose 9600 airborne ticks run out turns home, and lands there too
        Host.run("tp 12000 64 2600 0 0", "give advancedwar:orlan10", "use", "tick 20");
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        // Age 9500 leaves about 100 of the 9600 airborne ticks, so the drone soon turns home. The
        // box spans 100 blocks around the launch point.
        for (OrlanEntity o : level.getEntitiesOfClass(OrlanEntity.class, new AABB(11900, 0, 2500, 12100, 320, 2700))) o.age = 9500;
        out = Host.run("tick 4000", "entities 60");
        assertTrue(out.contains("minecraft:item at ") && !out.contains("advancedwar:orlan10 at"),
                "past its airborne time it lands home as an item: " + out);
    }

    @Test
    void orlanPayloadsRelayAndJam() {
        // The relay and EW Orlans are launched from z 4000. The player then moves under their
        // orbit at z 4250, opens the recon tab and uses click 4 for the camera.
        String out = Host.run("tp 12000 64 4000 0 0", "give advancedwar:orlan10_relay", "use", "give advancedwar:orlan10_ew",
                "use", "tick 450", "tp 12000 64 4250", "give advancedwar:tablet", "use", "click 6", "tick 45", "screen", "click 4");
        // the tablet's Orlan camera: the view is the drone's until the exit key
        assertInstanceOf(OrlanEntity.class, Minecraft.getInstance().getCameraEntity(), "watching the Orlan: " + out);
        // The exit key must hand the camera back to the player before the next checks.
        Host.run("key fpv_exit", "tp 12000 64 4000");
        assertTrue(Minecraft.getInstance().getCameraEntity() == Minecraft.getInstance().player, "back to the player");
        // under its orbit, the relay puts the tablet on a net (no command post here)
        String shown = out.substring(out.lastIndexOf("> screen"));
        assertTrue(shown.contains("text: Net: ") && !shown.contains("text: No comms net"), "relay: " + out);
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        // The jamming is sampled at y 100 over the orbit area, once against the enemy side and
        // once against the player's own UUID.
        float jam = Jamming.strength(level, new Vec3(12000, 100, 4250), RaidManager.ENEMY, Jamming.Band.RADIO);
        assertTrue(jam > 0.5f, "the EW pod jams the enemy's radio over the area: " + jam);
        assertEquals(0f, Jamming.strength(level, new Vec3(12000, 100, 4250),
                Minecraft.getInstance().player.getUUID(), Jamming.Band.RADIO), 1e-6,
                "but not the side's own");
    }

    private static ServerPlayer player() {
        // This takes the first listed player, the only one in this single-player world.
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    private static int count(Item item) {
        // The count sums stacks across the main inventory, so split stacks still add up.
        return player().getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void mavicTakesTwoVogsDropsMarksAndComesHome() {
        // Pitch 90 makes the player look straight down. The VOGs go in hotbar slot 1 and the Mavic
        // in slot 2, so "use" launches the drone.
        String out = Host.run("tp 12000 64 3000 0 90", "key hotbar.1", "give advancedwar:vog17 4", "key hotbar.2",
                "give advancedwar:mavic", "use", "tick 2");
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        List<MavicEntity> found = level.getEntitiesOfClass(MavicEntity.class, player().getBoundingBox().inflate(8));
        assertEquals(1, found.size(), "the Mavic is out: " + out);
        MavicEntity m = found.get(0);
        assertEquals(2, m.grenades(), "it carries two VOGs");
        // Four VOGs minus the two loaded leaves two.
        assertEquals(2, count(ReconRegistry.VOG_ITEM.get()), "two VOGs taken from the four");
        assertEquals(player().getId(), m.getPilotId(), "the player flies it");
        // the pilot's keys: climb, then (looking straight down) attack drops a VOG and use marks the ground
        out = Host.run("hold jump on", "tick 40", "hold jump off", "tick 5");
        assertTrue(m.getY() > 70, "climbed: " + m.getY() + out);
        // Grenades drop from 2 to 1, and a MANUAL mark appears under the downward-looking camera.
        out = Host.run("break 12000 63 3000", "use", "tick 1");
        assertEquals(1, m.grenades(), "one VOG left: " + out);
        assertEquals(1, level.getEntitiesOfClass(VogEntity.class, m.getBoundingBox().inflate(4)).size(), "the VOG falls");
        assertTrue(ReconMarks.marks(level, player().getUUID()).stream().anyMatch(k -> k.kind() == ReconMarks.MANUAL),
                "the pilot's mark on the ground under the camera");
        float before = player().getHealth();
        out = Host.run("tick 40");
        // The player stands below the drone, so the VOG falls onto them and its blast lowers their
        // health.
        assertTrue(level.getEntitiesOfClass(VogEntity.class, player().getBoundingBox().inflate(30)).isEmpty(), "it went off: " + out);
        assertTrue(player().getHealth() < before, "on the pilot's head: " + player().getHealth());
        // Health is restored so later tests start unhurt.
        player().setHealth(player().getMaxHealth());
        // drone_home clears the pilot id to -1. The drone is already over its home point, so its
        // mode may be HOME or already LANDING.
        out = Host.run("key drone_home", "tick 1");
        assertTrue(m.getPilotId() == -1 && (m.mode() == MavicEntity.HOME || m.mode() == MavicEntity.LANDING),
                "on autopilot home (it is over its home point already): " + m.mode() + out);
        // After 600 ticks the drone is removed and one Mavic item is back in the inventory.
        Host.run("tick 600");
        assertTrue(m.isRemoved() && count(ReconRegistry.MAVIC_ITEM.get()) == 1,
                "landed back in the pilot's hands");
    }
}
