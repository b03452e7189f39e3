/*
 * Drives the power grid through host lines around x = 15000, with each test in its own z band.
 * Each test checks printed messages, most of them from "/advancedwar power info". Some tests also
 * read server state directly: PowerGrid nodes and links, or a block's energy capability, all taken
 * from the integrated server's overworld. Later host runs build on what earlier lines in the same
 * test placed, such as generators, poles, wires and consumers.
 */
package com.talvitia.advancedwar.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Power: the grid's blocks, coil, commands and balance, through the host at x = 15000.., z = 0... */
class PowerJobsTest {
    @BeforeAll
    static void start() {
        // The picker opens at tick 40, so the run ticks past it and closes it before any later use
        // reaches the world.
        Host.run("tick 41", "close"); // the first-join side picker opens at tick 40
    }

    private static ServerLevel level() {
        // This works only while the integrated single-player server is running, which the host
        // provides.
        return Minecraft.getInstance().getSingleplayerServer().overworld();
    }

    @Test
    void generatorFeedsAConsumerOverAWire() {
        // The lines build the generator, a 20 L canister, a pole 10 blocks east, a coil wire
        // between them, and a ventilation unit as the consumer, then run 60 ticks.
        String out = Host.run("tp 15000 64 -3 0 0", "give advancedwar:diesel_generator", "use 15000 64 0",
                "give advancedwar:diesel_canister", "use 15000 64 0",
                "give advancedwar:power_pole", "use 15010 64 0",
                "give advancedwar:wire_coil", "use 15000 64 0", "use 15010 64 0",
                "give advancedwar:filter_ventilation", "use 15012 64 2", "tick 60",
                "/advancedwar power info 15010 64 0");
        assertTrue(out.contains("Added 20 L - tank 20 / 100 L"), "a canister gives 20 L");
        assertTrue(out.contains("Wire strung: 12 blocks (low voltage)"), "the coil links");
        // The single consumer asks for 10 kW against the diesel's 200 kW.
        assertTrue(out.contains("Grid: 10 / 200 kW - 1 consumers, 0 unpowered"), "the net: 10 of 200 kW, 1 consumer");
        assertTrue(PowerGrid.get(level()).node(new BlockPos(15000, 64, 0)).owner() != null, "the placer owns it");

        // A sneak-use with an empty hand stops the diesel. After 40 ticks the grid has no source;
        // the commands then restart it and add 50 L to the 20 L, which gives the expected 70 L.
        out = Host.run("give minecraft:air", "sneak on", "use 15000 64 0", "sneak off", "tick 40", "/advancedwar power info 15010 64 0",
                "/advancedwar power on 15000 64 0", "/advancedwar power fuel 15000 64 0 50");
        assertTrue(out.contains("Diesel generator: Stopped"), "sneak-use stops the diesel");
        assertTrue(out.contains("Grid: 0 / 0 kW - 1 consumers, 1 unpowered"), "no source, no power");
        assertTrue(out.contains("Diesel generator: Running - 0 / 200 kW - fuel 70 / 100 L"), "on again, 50 L more");
    }

    @Test
    void wireRulesAndBlastsCutWires() {
        // Both poles are low voltage and the tower is high voltage. Pole to tower is refused as a
        // mismatch, pole to pole across 50 blocks is refused as too far, and the link command
        // bypasses both rules.
        String out = Host.run("tp 15000 64 37 0 0", "give advancedwar:power_pole", "use 15000 64 40",
                "give advancedwar:power_tower", "use 15010 64 40", "give advancedwar:power_pole", "use 15050 64 40",
                "give advancedwar:wire_coil", "use 15000 64 40", "use 15010 64 40",
                "use 15000 64 40", "use 15050 64 40", "/advancedwar power link 15000 64 40 15050 64 40");
        assertTrue(out.contains("These two can't be wired together (voltage mismatch)"), "low to high voltage is refused");
        assertTrue(out.contains("Too far: 50 blocks (max 32)"), "a span over 32 is refused");
        assertTrue(out.contains("Wire strung: 50 blocks (low voltage)"), "the command links any length");
        PowerGrid grid = PowerGrid.get(level());
        BlockPos a = new BlockPos(15000, 64, 40), b = new BlockPos(15050, 64, 40);
        assertTrue(grid.node(a).links().contains(b));

        // The blast is centred above the middle of the 50-block span. With
        // ExplosionInteraction.NONE it breaks no blocks, yet it must still cut the wire.
        level().explode(null, 15025.5, 71.0, 40.5, 2f, Level.ExplosionInteraction.NONE);
        assertTrue(grid.node(a).links().isEmpty() && grid.node(b).links().isEmpty(), "the blast cut the wire");

        // The wire is relinked by command so that the sneak-click below has exactly one wire to
        // cut.
        Host.run("/advancedwar power link 15000 64 40 15050 64 40");
        out = Host.run("sneak on", "use 15000 64 40", "use", "sneak off");
        assertTrue(out.contains("Cut 1 wire(s)"), "sneak-click cuts the node's wires");
        assertTrue(grid.node(b).links().isEmpty());
    }

    @Test
    void coilLinksPolesClickedAtTheTop() {
        // The coil clicks land at y 69, five above each pole's base, on a part cell rather than on
        // the pole block itself.
        String out = Host.run("tp 15006 64 157 0 0", "give advancedwar:power_pole", "use 15000 64 160", "give advancedwar:power_pole",
                "use 15012 64 160", "give advancedwar:wire_coil", "use 15000 69 160", "use 15012 69 160");
        assertTrue(out.contains("Wire strung: 12 blocks (low voltage)"), "a part cell acts as its pole: " + out);
    }

    @Test
    void feConverterFeedsTheGrid() {
        Host.run("tp 15000 64 77 0 0", "give advancedwar:fe_converter", "use 15000 64 80");
        BlockPos pos = new BlockPos(15000, 64, 80);
        // The capability is read directly from the block. A non-simulated receive of 50 000 FE is
        // capped at the 20 000 FE buffer.
        IEnergyStorage fe = Capabilities.EnergyStorage.BLOCK.getCapability(level(), pos, null, null, null);
        assertTrue(fe.canReceive() && !fe.canExtract());
        assertEquals(20000, fe.receiveEnergy(50000, false), "the buffer holds 20 000 FE");
        // A consumer placed in reach draws 10 kW, which the converter must pay out of the FE it
        // just took in.
        Host.run("give advancedwar:filter_ventilation", "use 15002 64 82", "tick 60");
        String out = Host.run("/advancedwar power info 15000 64 80");
        assertTrue(out.contains("FE converter: 10 kW - buffer "), "it delivers the 10 kW asked: " + out);
        assertTrue(fe.getEnergyStored() < 20000, "delivered kW comes out of the buffer");
    }

    @Test
    void solarAndBatteryBalance() {
        // The diesel gets only 10 L of fuel, a battery bank and a consumer, then runs 100 ticks.
        // The info line reports the bank charging; after the diesel is switched off and 40 more
        // ticks pass, it reports the bank discharging.
        String out = Host.run("tp 15000 64 117 0 0", "give advancedwar:diesel_generator", "use 15000 64 120",
                "/advancedwar power fuel 15000 64 120 10", "give advancedwar:battery_bank", "use 15002 64 120",
                "give advancedwar:filter_ventilation", "use 15001 64 123", "tick 100", "/advancedwar power info 15002 64 120", "/advancedwar power off 15000 64 120",
                "tick 40", "/advancedwar power info 15002 64 120");
        assertTrue(out.contains(" - charging 150 kW"), "the diesel's surplus charges the bank");
        assertTrue(out.contains(" - discharging 10 kW"), "the bank serves the consumer");

        // The tick count brings the day time to 6000, noon within the 24000-tick day; for example,
        // a day time of 1000 gives tick 5000.
        out = Host.run("give advancedwar:solar_panel", "use 14990 64 120", "give advancedwar:filter_ventilation",
                "use 14991 64 122", "tick " + (6000 - level().getDayTime() % 24000), "/advancedwar power info 14990 64 120");
        assertTrue(out.contains("Solar panel: 10 kW (sunlight allows 12 of 12 kW)"), "at noon the panel makes 12 kW: " + out);
    }
}
