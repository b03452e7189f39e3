/*
 * Checks the big models that fill a footprint of part blocks around one master block. Each test
 * places an S-400 launcher through placeS400 at its own x, so the tests' footprints stay apart. It
 * then sends host lines and searches the joined printed output for use results, action-bar
 * messages and block dumps. The tests cover filling the footprint, refusing a blocked one, passing
 * a part's use on to the master, and breaking the whole model from any part.
 */
package com.talvitia.advancedwar.part;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import org.junit.jupiter.api.Test;

/** The big models' part blocks (footprints from the shipped footprints.json), through the host. */
class PartsTest {
    /** Places an S-400 launcher at x, 64, 0 from above (so the click lands on the top face). */
    private static String placeS400(int x) {
        // The click hits the top face of the block at y 63, so the master lands at y 64, which is
        // the cell that breakingAPartBreaksTheMaster checks.
        return Host.run("tp " + (x + 5) + " 80 4", "give advancedwar:s400_launcher", "use " + x + " 63 0");
    }

    @Test
    void placingFillsTheFootprintWithParts() {
        // The outputs of the two runs are joined into one string, so each check below can match
        // either run.
        String out = placeS400(18000) + Host.run("block 18000 66 0", "block 18001 64 1", "block 18000 73 0");
        assertTrue(out.contains("use MAIN_HAND on 18000, 63, 0 up: CONSUME"), "placed");
        // These states show horizontal offsets stored plus 10 and height stored as is: the cell
        // two above the master reads dx=10,dy=2,dz=10, and the cell one east and one south reads
        // dx=11,dy=0,dz=11.
        assertTrue(out.contains("block 18000, 66, 0: Block{advancedwar:part}[dx=10,dy=2,dz=10"), "a part two above the master");
        assertTrue(out.contains("block 18001, 64, 1: Block{advancedwar:part}[dx=11,dy=0,dz=11"), "a part beside it");
        assertTrue(out.contains("block 18000, 73, 0: Block{minecraft:air}"), "nothing above the model");
    }

    @Test
    void placingWithoutRoomIsRefused() {
        // The launch pad at 18020 sits inside the footprint of an S-400 placed at 18021, so
        // placement must fail and report that cell.
        String out = Host.run("tp 18025 80 4", "give advancedwar:launch_pad", "use 18020 63 0") + placeS400(18021)
                + Host.run("block 18021 64 0", "block 18022 64 0");
        assertTrue(out.contains("[action bar] Not enough room: blocked at 18020 64 0"), "the pad is in the way");
        assertTrue(out.contains("block 18021, 64, 0: Block{minecraft:air}"), "no master");
        assertTrue(out.contains("block 18022, 64, 0: Block{minecraft:air}"), "no parts either");
    }

    @Test
    void usingAPartReachesTheMaster() {
        placeS400(18040);
        // The first use on a part cell loads the two missiles into the master; the second use,
        // with an empty hand, cycles the launcher's mode instead.
        String out = Host.run("give advancedwar:s400_missile 2", "use 18041 65 1", "give minecraft:air", "use 18041 65 1");
        assertTrue(out.contains("[action bar] Interceptors 2/8 · Mode: Hostile and unidentified · Radius "),
                "the missiles went into the launcher");
        assertTrue(out.contains("Mode: Enemies only · "), "an empty hand cycles the launcher's mode");
    }

    @Test
    void breakingAPartBreaksTheMaster() {
        placeS400(18060);
        // Breaking one part cell must clear the master at 64 and every other cell up to y 72.
        String out = Host.run("break 18061 65 1", "block 18060 64 0", "block 18061 64 1", "block 18060 72 0");
        assertTrue(out.contains("block 18060, 64, 0: Block{minecraft:air}"), "the master is gone");
        assertTrue(out.contains("block 18061, 64, 1: Block{minecraft:air}"), "its other parts with it");
        assertTrue(out.contains("block 18060, 72, 0: Block{minecraft:air}"), "up to the top");
    }
}
