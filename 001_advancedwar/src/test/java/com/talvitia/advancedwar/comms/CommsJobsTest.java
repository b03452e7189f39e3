/*
 * Drives the comms features through Host.run command strings in one shared world, with each test
 * working in its own x/z area. The place helper puts a node at y 64, and later use, block and
 * comms commands address that cell. Most checks read the printed feedback or a block's NBT dump.
 * Two tests also act on server state directly: one sends a ReconNet.FireMission packet, and one
 * calls ReconMarks.mark and reads the FireControl journal.
 */
package com.talvitia.advancedwar.comms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.recon.ReconMarks;
import com.talvitia.advancedwar.recon.ReconNet;
import com.talvitia.advancedwar.side.Sides;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Comms: grid nodes, field cable, terminal, commands, finder, counter-battery radar, fire control (x=3000.., z=8000..11000). */
class CommsJobsTest {
    @BeforeAll
    static void start() {
        // The @BeforeAll method runs once for the class, so every test starts after this single
        // close.
        Host.run("tick 45", "close"); // a new player's side choice opens first; it is put off
    }

    /**
     * Stands two blocks south of the target column facing yaw 0, pitch 0, then uses the ground
     * block at y 63, which puts the node at y 64. For example, place("radio_relay", 3330, 8000)
     * stands at 3330 64 8002 and puts the relay at 3330 64 8000.
     */
    private static String place(String id, int x, int z) {
        return Host.run("tp " + x + " 64 " + (z + 2) + " 0 0", "give advancedwar:" + id, "use " + x + " 63 " + z);
    }

    @Test
    void fieldCableLinksCutsAndRefuses() {
        place("command_center", 3300, 8000);
        place("radio_relay", 3330, 8000);
        place("combat_terminal", 3350, 8000);
        // The cable is first used on 3330 63 8005, a plain ground block, which must be refused
        // before the relay is tried.
        String out = Host.run("tp 3330 64 8002", "give advancedwar:field_cable", "use 3330 63 8005");
        assertTrue(out.contains("Not a comms node"), out);
        out = Host.run("use 3330 64 8000");
        assertTrue(out.contains("Cable started at the Radio Relay"), out);
        out = Host.run("tp 3300 64 8002", "use 3300 64 8000", "tp 3350 64 8002", "use 3350 64 8000");
        // Each laid cable continues from the node it just reached. Relay at 3330 to center at 3300
        // gives 30; the next start is the center, so center to terminal at 3350 gives 50.
        assertTrue(out.contains("Cable laid: 30 blocks") && out.contains("Cable laid: 50 blocks"), out);
        // The last cable ended at the terminal, so using the center again tries terminal to
        // center, a pair that is already linked.
        out = Host.run("tp 3300 64 8002", "use 3300 64 8000");
        assertTrue(out.contains("Already wired"), out);
        // The new terminal at 3430 is 80 blocks from the terminal at 3350, over the 64-block limit
        // shown in the message.
        out = Host.run("tp 3430 64 8002", "give advancedwar:combat_terminal", "use 3430 63 8000",
                "give advancedwar:field_cable", "tp 3350 64 8002", "use 3350 64 8000", "tp 3430 64 8002", "use 3430 64 8000");
        assertTrue(out.contains("Too far: 80 blocks (max 64)"), out);
        // The relay holds only the relay–center cable, so sneak-use cuts exactly one.
        out = Host.run("tp 3330 64 8002", "sneak on", "use 3330 64 8000", "sneak off");
        assertTrue(out.contains("1 cable(s) cut"), out);
    }

    @Test
    void fieldCableOnAPartCellStartsAtItsRelay() {
        place("radio_relay", 3300, 12000);
        // The player is still standing where place left them. Clicking y 66, two cells above the
        // relay's base, must still start the cable at the relay.
        String out = Host.run("give advancedwar:field_cable", "use 3300 66 12000");
        assertTrue(out.contains("Cable started at the Radio Relay"), out);
    }

    @Test
    void commandsStatusTerminalForeignAndBlast() {
        place("command_center", 3300, 9000);
        place("satcom_station", 3370, 9000);
        place("combat_terminal", 3350, 9000);
        // The same link command runs twice, then once on 3371, which is not a node; the node pair
        // is 70 blocks apart.
        String out = Host.run("/advancedwar comms link 3300 64 9000 3370 64 9000", "/advancedwar comms link 3300 64 9000 3370 64 9000",
                "/advancedwar comms link 3300 64 9000 3371 64 9000");
        assertTrue(out.contains("Cable laid: 70 blocks") && out.contains("Already wired")
                && out.contains("Not a comms node"), out);
        out = Host.run("/advancedwar comms info 3300 64 9000");
        assertTrue(out.contains("Command Center: range 256 blocks"), out);
        out = Host.run("tp 3370 64 9002", "give advancedwar:creative_generator 0", "use 3370 64 9000");
        assertTrue(out.contains("SATCOM Station: ") && out.contains("no comms satellite"), out);
        out = Host.run("/advancedwar comms owner 3370 64 9000 enemy", "use 3370 64 9000");
        assertTrue(out.contains("This equipment belongs to another side"), out);
        out = Host.run("/advancedwar comms owner 3370 64 9000", "tp 3350 64 9002", "use 3350 64 9000");
        // If the use feedback doesn't name the screen, a separate screen query is made before
        // failing.
        assertTrue(out.contains("screen: TabletScreen") || Host.run("screen").contains("screen: TabletScreen"), "the terminal opens the tablet");
        out = Host.run("close", "tick 20", "block 3370 64 9000");
        // "[L;]" is an empty long array in SNBT, so the first check needs a cable list with at
        // least one entry.
        assertTrue(out.contains("Cables:[L;") && !out.contains("Cables:[L;]"), "a cable: " + out);
        // The blast at 3335 lies on the line between 3300 and 3370, and afterwards the SATCOM's
        // cable list must be empty.
        out = Host.run("/advancedwar detonate grad 3335 64 9000", "tick 20", "block 3370 64 9000");
        assertTrue(out.contains("Cables:[L;]"), "the blast cut it: " + out);
        out = Host.run("/advancedwar comms unlink 3300 64 9000 3370 64 9000");
        assertTrue(out.contains("1 cable(s) cut"), out);
    }

    @Test
    void finderAndCounterBatteryRadarMarkEnemies() {
        // The generator at 3504 sits four blocks from both the finder at 3500 and the radar at
        // 3508.
        place("creative_generator", 3504, 10000);
        place("direction_finder", 3500, 10000);
        place("counter_battery_radar", 3508, 10000);
        place("radio_relay", 3600, 10000);
        // The relay at 3600 is handed to the enemy side to act as the emitter the finder fixes.
        // The enemy launch flies from z 10600 to z 10200, toward the radar at z 10000.
        Host.run("/advancedwar comms owner 3600 64 10000 enemy", "tp 3500 64 10002",
                "/side test launch enemy iskander 3508 64 10600 3508 64 10200");
        String out = Host.run("tick 260"); // power (up to 40 ticks), then a sweep within 200
        assertTrue(out.contains("Iskander launch traced to X ") && out.contains(", impact expected at X 3508 Z 10200"), "the radar warns: " + out);
        out = Host.run("use 3500 64 10000");
        // Range 800 and one emitter fixed: the enemy relay is the only foreign node placed in this
        // area.
        assertTrue(out.contains("Direction finder: range 800 blocks, 1 emitter(s) fixed, owner Dev · Powered (10 kW)"), out);
        out = Host.run("tp 3508 64 10002", "use 3508 64 10000");
        assertTrue(out.contains("Counter-battery radar: 120° sector, range 1000 blocks, 1 launch(es) traced, owner Dev"), out);
    }

    @Test
    void terminalFireMissionAndAutoFireReachTheShooterOnItsNet() {
        place("creative_generator", 3704, 11000);
        Host.run("tp 3700 64 11008 0 0", "give advancedwar:command_center", "use 3700 63 11006");
        place("combat_terminal", 3712, 11000);
        place("creative_generator", 3730, 11000);
        place("grad_mlrs", 3740, 11000);
        // The MLRS gets 40 missiles and side mark 1 at z 11150; that mark is what automatic fire
        // later aims at.
        Host.run("give advancedwar:grad_missile 40", "use 3740 64 11000", "/side test mark 1 3740 64 11150", "tick 80");
        // The terminal lists one shooter with ×40, the MLRS's loaded count.
        String out = Host.run("tp 3712 64 11002", "give advancedwar:creative_generator 0", "use 3712 64 11000", "click 7");
        assertTrue(out.contains("Shooters: 1") && out.contains("×40"), "the terminal lists the MLRS: " + out);
        // the tablet's Fire button with the MLRS row chosen and a target: its payload, sent as the screen sends it
        PacketDistributor.sendToServer(new ReconNet.FireMission(new BlockPos(3740, 64, 11300), Optional.empty(),
                List.of(new BlockPos(3740, 64, 11000)), List.of(), Optional.of(new BlockPos(3712, 64, 11000))));
        out = Host.run("tick 5", "block 3740 64 11000");
        // Five ticks are enough for the target to show up in the MLRS's NBT, together with a Phase
        // tag.
        assertTrue(out.contains("Target:[I;3740,64,11300]") && out.contains("Phase:"), "the mission reached the shooter: " + out);
        out = Host.run("tick 460", "block 3740 64 11000");
        assertTrue(out.contains("Loaded:0"), "and it fired: " + out);
        // The MLRS is reloaded before automatic fire is turned on.
        out = Host.run("close", "tp 3740 64 11002", "give advancedwar:grad_missile 40", "use 3740 64 11000",
                "tp 3712 64 11002", "give advancedwar:creative_generator 0", "use 3712 64 11000", "click 7", "click 11");
        assertTrue(out.contains("Automatic fire on"), out);
        out = Host.run("close", "tick 200", "block 3740 64 11000");
        // The automatic mission aims at the side mark at z 11150, not at the manual target at z
        // 11300.
        assertTrue(out.contains("Target:[I;3740,64,11150]"), "the auto mission fired at the mark: " + out);
        out = Host.run("use 3712 64 11000", "click 7");
        assertTrue(out.contains("Grad MLRS: Launched"), "the journal: " + out);
        // The remaining ticks let the second salvo play out before the test returns.
        Host.run("close", "tick 300");
    }

    @Test
    void enemyBaseTerminalFiresOnItsOwnThenPauses() {
        Host.run("tp 4500 64 14000", "/advancedwar base build battalion 4500 64 14000 south", "tick 100");
        var level = Minecraft.getInstance().getSingleplayerServer().overworld();
        // Iff.key gives the key that FireControl.journal uses for the AI side.
        String ai = com.talvitia.advancedwar.side.Iff.key(level, Sides.AI);
        ReconMarks.mark(level, Sides.AI, new BlockPos(4500, 64, 14200), (byte) 1, "test");
        Host.run("tick 200");
        var journal = FireControl.journal(ai);
        // Exactly one journal entry is expected, flagged auto, aimed at the first mark.
        assertTrue(journal.size() == 1 && journal.get(0).auto() && journal.get(0).target().equals(new BlockPos(4500, 64, 14200)),
                "the AI terminal fires at its side's mark on its own: " + journal);
        // The second mark comes only 200 ticks (10 s) after the first, well inside the 120 s pause
        // (2400 ticks).
        ReconMarks.mark(level, Sides.AI, new BlockPos(4600, 64, 14200), (byte) 1, "test");
        Host.run("tick 300");
        // After 300 more ticks (15 s) the journal still holds one entry.
        assertTrue(FireControl.journal(ai).size() == 1, "then waits enemyFirePause (120 s): " + FireControl.journal(ai));
        Host.run("tick 400");
    }
}
