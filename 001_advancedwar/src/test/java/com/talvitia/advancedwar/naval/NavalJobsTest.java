package com.talvitia.advancedwar.naval;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.raid.RaidManager;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The naval part: the Buyan-M ship and its commands, the sea drone's kamikaze hit, and the Poseidon
 * tube with its tsunami, the AK-630 against missiles and a raid's AI enemy ship, run through the host (the start
 * command's code). Water is poured with a bucket, since the flat world has none. The ships and drone are at
 * x = 9160..9300, the Poseidon far off at x = 10500, the raid around 9600, -3000.
 */
class NavalJobsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    private static int id(String out, String type) {
        Matcher m = Pattern.compile("(\\d+) " + Pattern.quote(type) + " at").matcher(out);
        assertTrue(m.find(), "no " + type + ": " + out);
        return Integer.parseInt(m.group(1));
    }

    private static ShipEntity ship(int id) {
        return (ShipEntity) Minecraft.getInstance().getSingleplayerServer().overworld().getEntity(id);
    }

    @Test
    void shipLaunchesLoadsTakesCommandsAndFiresASalvo() {
        String out = Host.run("/advancedwar ship fire", "tp 9160.5 64 0.5 0 90", "give minecraft:water_bucket", "use",
                "tp 9160.5 64 -3.5 0 15", "give advancedwar:buyan_m", "use", "entities 10");
        assertTrue(out.contains("> /advancedwar ship fire\nNo launcher or vehicle found"), "no ship near: refused");
        int ship = id(out, "advancedwar:buyan_m");

        out = Host.run("give advancedwar:iskander_missile", "interact " + ship, "give advancedwar:kalibr_missile 4",
                "interact " + ship, "/advancedwar ship fire", "/advancedwar ship target 9160 64 -600",
                "/advancedwar ship fire", "tick 100", "entities 200");
        assertTrue(out.contains("Only Kalibr missiles fit the launch cells"), "only Kalibr fits");
        assertTrue(out.contains("Loaded 4/8"), "four loaded");
        assertTrue(out.contains("No target set"), "no target yet");
        assertTrue(out.contains("Target set: 9160 64 -600 (600 blocks away)"), "target by command");
        assertTrue(out.contains("Firing a salvo of 4"), "salvo of four");
        assertTrue(out.contains("advancedwar:missile at"), "Kalibrs in the air: " + out);
        assertTrue(ship(ship).loaded() == 0, "all cells fired");

        // board, load two more from the seat, and run a salvo from the ship screen (its buttons send ship_action)
        out = Host.run("give minecraft:air", "interact " + ship, "give advancedwar:kalibr_missile 2", "interact " + ship,
                "give minecraft:air", "tick 1", "use", "click 0", "type 9300", "click 2", "type -500", "click 6",
                "tick 25", "screen", "click 7", "tick 60");
        assertTrue(out.contains("screen: ShipScreen"), "the screen opens from the seat: " + out);
        assertTrue(out.contains("Target set: 9300 "), "target from the screen: " + out);
        assertTrue(out.contains("Firing a salvo of 2"), "fire from the screen");
        assertTrue(out.contains("[7] Button \"Cease\"\n"), "cease is live while firing: " + out);
        assertTrue(ship(ship).loaded() == 1 && !ship(ship).firing(), "one went, then the salvo ceased");
    }

    @Test
    void seaDroneLaunchesOntoWaterAndItsDetonationHurtsAShip() {
        // a ship 11 blocks from where the drone goes off, its hull still inside the drone's 7-block reach
        int far = id(Host.run("tp 9248.5 64 8.5 0 90", "give minecraft:water_bucket", "use", "tp 9248.5 64 11.5 180 12",
                "give advancedwar:buyan_m", "use", "entities 3"), "advancedwar:buyan_m");
        float farBefore = ship(far).getHealth();
        String out = Host.run("tp 9240.5 64 0.5 0 90", "give minecraft:water_bucket", "use",
                "tp 9240.5 64 5.5 0 90", "use", "tp 9240.5 64 8.5 180 12", "give advancedwar:buyan_m", "use",
                "tp 9240.5 64 -3.5 0 60", "give advancedwar:sea_drone", "use", "tp 9240.5 64 -3.5 0 15", "use", "entities 12");
        assertTrue(out.contains("Aim at open water"), "no water looked at: refused");
        int ship = id(out.replace(far + " advancedwar:buyan_m", ""), "advancedwar:buyan_m"); // the near one
        int drone = id(out, "advancedwar:sea_drone");
        Matcher m = Pattern.compile(drone + " advancedwar:sea_drone at ([0-9.]+) ([0-9.]+) ([0-9.]+)").matcher(out);
        assertTrue(m.find() && m.group(2).equals("64.75"), "on the water surface: " + out);
        float before = ship(ship).getHealth();

        Host.run("tp 9240.5 64 -40.5");
        // the pilot's client steers with sea_drone_control; flag 1 detonates
        PacketDistributor.sendToServer(new NavalNet.SeaDroneControl(drone, Double.parseDouble(m.group(1)), 64.75,
                Double.parseDouble(m.group(3)), 0f, SeaDroneEntity.FLAG_DETONATE));
        out = Host.run("tick 1", "entities 60");
        assertFalse(out.contains("advancedwar:sea_drone"), "the drone went off: " + out);
        assertTrue(ship(ship).getHealth() < before, "the ship nearby is hit: " + ship(ship).getHealth());
        assertTrue(ship(far).getHealth() <= farBefore, "a ship beyond 9 blocks is not healed: " + ship(far).getHealth());
    }

    @Test
    void poseidonTubeRefusesDryLaunchesOverWaterAndTheTsunamiFloods() {
        String out = Host.run("tp 10500.5 64 1.5 180 0", "give advancedwar:poseidon_tube", "use 10500 63 0",
                "give advancedwar:poseidon_missile", "use 10500 64 0",
                "give advancedwar:target_designator", "use 10500 63 -300", "use 10500 64 0",
                "break 10500 63 0", "give minecraft:redstone_block", "use 10500 62 0");
        assertTrue(out.contains("The tube needs water in front of its hatch") || !out.contains("Strategic launch: "),
                "no launch with no water at the mouth");
        out = Host.run("break 10500 63 0", "tp 10500.5 64 -0.5 0 90", "give minecraft:water_bucket", "use",
                "tp 10500.5 64 1.5 180 0", "give minecraft:redstone_block", "use 10500 62 0",
                "tp 11100 64 0", "tick 62", "entities 700");
        assertTrue(out.contains("[chat] Strategic launch: Poseidon lifted off from 10500, 0"),
                "announced to the level: " + out);
        assertTrue(out.contains("[Poseidon]"), "the poseidon award");
        out = Host.run("tick 40", "block 10530 64 -3", "block 10470 64 -3", "block 10500 64 30");
        assertTrue(out.contains("minecraft:water"), "the wave floods the land around: " + out);
    }

    @Test
    void ak630ShootsDownAnEnemyMissilePassingTheShip() {
        String out = Host.run("tp 9300.5 64 0.5 0 90", "give minecraft:water_bucket", "use",
                "tp 9300.5 64 -3.5 0 15", "give advancedwar:buyan_m", "use", "entities 10");
        int ship = id(out, "advancedwar:buyan_m");
        // off any ship an earlier job left Dev on (an empty hand aboard opens the ship screen), then board this
        // one, which makes Dev its owner
        Host.run("sneak on", "tick 2", "sneak off", "close", "give minecraft:air", "interact " + ship, "sneak on", "tick 2", "sneak off");
        assertTrue(ship(ship).owner() != null, "boarded: Dev owns the ship");
        // enemy Kalibrs cruise 12 blocks over the ship one after another; the gun takes them one at a time
        var level = Minecraft.getInstance().getSingleplayerServer().overworld();
        List<MissileEntity> kalibrs = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Host.run("/side test launch enemy kalibr 9300 66 -300 9300 64 300");
            kalibrs.addAll(level.getEntitiesOfClass(MissileEntity.class, new AABB(9300, 66, -300, 9301, 67, -299).inflate(2)));
            Host.run("tick 30");
        }
        Host.run("tick 200");
        // a Kalibr that gets past flies on to z = 300; one the gun downs ends near the ship
        assertTrue(kalibrs.stream().anyMatch(m -> m.isRemoved() && Math.abs(m.getZ()) < 60),
                "the AK-630 downs one: " + kalibrs.stream().map(m -> m.isRemoved() + "@" + (int) m.getZ()).toList());
    }

    // the queued launch point of the raid's ship (the raid plans it a few seconds after the strike starts)
    private static Vec3 queuedShip() throws ReflectiveOperationException {
        Field raids = RaidManager.class.getDeclaredField("RAIDS");
        raids.setAccessible(true);
        for (Object r : (List<?>) raids.get(null)) {
            Field q = r.getClass().getDeclaredField("queue");
            q.setAccessible(true);
            for (Object l : (List<?>) q.get(r)) {
                Field kind = l.getClass().getDeclaredField("kind"), from = l.getClass().getDeclaredField("from");
                kind.setAccessible(true);
                from.setAccessible(true);
                if (kind.get(l) == RaidManager.Kind.SHIP) return (Vec3) from.get(l);
            }
        }
        return null;
    }

    @Test
    void raidShipStartsOnTheSeaSailsToStationFiresItsKalibrsAndLeaves() throws ReflectiveOperationException {
        double cx = 9600.5, cz = -3000.5;
        String out = Host.run("tp " + cx + " 64 " + cz, "/advancedwar raid strike 3");
        assertTrue(out.contains("Raid wave 3 started at 9600 64 -3001"), out);
        Vec3 from = null;
        for (int t = 0; t < 60 && (from = queuedShip()) == null; t++) Host.run("tick 5");
        assertTrue(from != null, "a wave 3 strike sends a ship");
        // the sea where it starts: a channel 40 blocks long and 9 wide toward its station (inland), from the point
        // where the raid puts the ship: the first water on a 12-block grid around its launch point, from (-12, -12)
        Vec3 sea = from.add(-12, 0, -12);
        Vec3 in = new Vec3(cx - sea.x, 0, cz - sea.z).normalize();
        java.util.Set<String> cols = new java.util.LinkedHashSet<>();
        cols.add("tp " + (Math.floor(sea.x) + 0.5) + " 64 " + (Math.floor(sea.z) + 0.5) + " 0 90");
        for (double s = 0; s <= 40; s += 0.5) {
            for (double w = -4; w <= 4; w += 0.5) {
                cols.add("tp " + (Math.floor(sea.x + in.x * s - in.z * w) + 0.5) + " 64 "
                        + (Math.floor(sea.z + in.z * s + in.x * w) + 0.5) + " 0 90");
            }
        }
        Host.run("give minecraft:water_bucket");
        for (String c : cols) Host.run(c, "use");
        Host.run("tp " + cx + " 64 " + cz);
        var level = Minecraft.getInstance().getSingleplayerServer().overworld();
        ShipEntity s = null;
        for (int t = 0; t < 40 && s == null; t++) {
            Host.run("tick 5");
            List<ShipEntity> found = level.getEntitiesOfClass(ShipEntity.class, new AABB(from, from).inflate(20));
            s = found.isEmpty() ? null : found.get(0);
        }
        assertTrue(s != null, "the raid's ship starts on the water");
        double start = s.position().distanceTo(new Vec3(cx, s.getY(), cz)), closest = start;
        int loaded = s.loaded(), first = loaded;
        for (int t = 0; t < 60 && !s.isRemoved(); t++) {
            Host.run("tick 10");
            closest = Math.min(closest, s.position().distanceTo(new Vec3(cx, s.getY(), cz)));
            if (!s.isRemoved()) loaded = Math.min(loaded, s.loaded());
        }
        Host.run("/advancedwar raid stop");
        assertTrue(closest < start - 8, "it sails toward its station: " + start + " -> " + closest);
        assertTrue(loaded < first, "it fires its Kalibrs: " + loaded + " of " + first + " left");
        assertTrue(s.isRemoved(), "then sails off and is gone");
    }
}
