/*
 * Tests blocks the player places: what a use does to each one, and what drops when it breaks.
 * Every test calls place at its own x to put the block on the ground. It then drives the block
 * with use, a thin builder for the command lines, or with designate and empty, which are built on
 * it. It reads the result from show, from what use prints, or from the server's entities and
 * player. Each helper resets the sneak state, so a test can chain plain uses and sneak-uses in any
 * order.
 */
package com.talvitia.advancedwar.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Blocks placed by the player in the running mod do their use actions (load, designator target,
 * sneak-use unload, plain use) and drop their load when broken; the other blocks are tested with their part.
 * Area x=21000..
 */
class BlocksTest {
    /**
     * Runs once for the class, before any test.
     */
    @BeforeAll
    static void start() {
        Host.run("tick 45", "close"); // a new player is asked to pick a side first (a pause screen)
    }

    /** Places the block on the ground at x, 64, 0 (the player stands just north) and shows it. */
    private static String place(int x, String id) {
        // The close and "sneak off" clear any screen and sneak state left by a previous test; the
        // player stands at z −1 and uses the ground block at y 63, which puts the new block at y
        // 64.
        String out = Host.run("close", "sneak off", "tp " + x + ".5 64 -1 0 0", "give advancedwar:" + id,
                "use " + x + " 63 0", "block " + x + " 64 0");
        assertTrue(out.contains("block " + x + ", 64, 0: Block{advancedwar:" + id + "}"), "placed " + id);
        return out;
    }

    /** Right-clicks the block with the given lines first (e.g. a give), sneaking or not. */
    private static String use(int x, boolean sneak, String... before) {
        // Three slots are added after the caller's lines: the sneak state, the use and a final
        // "sneak off", so the next command never starts sneaking.
        String[] lines = new String[before.length + 3];
        System.arraycopy(before, 0, lines, 0, before.length);
        lines[before.length] = "sneak " + (sneak ? "on" : "off");
        lines[before.length + 1] = "use " + x + " 64 0";
        lines[before.length + 2] = "sneak off";
        return Host.run(lines);
    }

    /** A designator marked at the ground (x+5, 63, 60), then used on the block. */
    private static String designate(int x) {
        // The designator is marked 5 blocks east and 60 blocks south of the block, which the
        // Poseidon test checks as "x+5 63 60".
        return use(x, false, "give advancedwar:target_designator", "use " + (x + 5) + " 63 60");
    }

    /**
     * Clears the hand first, so the use acts with nothing held; with sneak on, this is the unload.
     */
    private static String empty(int x, boolean sneak) {
        return use(x, sneak, "give minecraft:air");
    }

    private static String show(int x) {
        return Host.run("block " + x + " 64 0");
    }

    @Test
    void commandPostOpensScope() {
        int x = 21080;
        // The block's state carries a facing, and here it is south.
        assertTrue(place(x, "ad_command_post").contains("Block{advancedwar:ad_command_post}[facing=south]"));
        // A plain empty-hand use opens the command post's scope screen.
        empty(x, false);
        assertTrue(Host.run("screen", "close").contains("screen: RadarScreen"));
        assertTrue(show(x).contains("block entity advancedwar:ad_command_post {"));
    }

    @Test
    void airfieldDropsItsBombsWhenBroken() {
        int x = 21760;
        place(x, "airfield");
        use(x, false, "give advancedwar:fab250_missile 4");
        // The break reports true when the block was removed.
        assertTrue(Host.run("break " + x + " 64 0").contains("break " + x + ", 64, 0: true"));
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(x - 3, 60, -3, x + 4, 70, 4));
        String seen = drops.stream().map(e -> e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem())).toList().toString();
        // All FAB-250 stacks in the box are added up, so four bombs split over several item
        // entities still pass.
        assertEquals(4, drops.stream().filter(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath().equals("fab250_missile"))
                .mapToInt(e -> e.getItem().getCount()).sum(), seen);
        // Discards the drops so no item entities are left in the world.
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void launchPadUnloadsAndDropsItsMissileWhenBroken() {
        int x = 21720;
        place(x, "launch_pad");
        use(x, false, "give advancedwar:iskander_missile 1");
        empty(x, true);
        // The block's data no longer lists a missile once it has been unloaded.
        assertFalse(show(x).contains("Missile:"), "sneak-use unloads");
        // The unloaded missile goes back into the player's inventory.
        assertTrue(Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0).getInventory()
                .items.stream().anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals("iskander_missile")), "the missile comes back");
        use(x, false, "give advancedwar:iskander_missile 1");
        String out = Host.run("break " + x + " 64 0", "entities 3");
        assertTrue(out.contains("break " + x + ", 64, 0: true"));
        // The listing must show exactly two item entities: the broken pad and the missile it held.
        assertEquals(2, out.lines().filter(l -> l.contains("minecraft:item at")).count(), "the pad and its missile: " + out);
    }

    @Test
    void poseidonTubeLoadsTargetsUnloads() {
        int x = 21480;
        assertTrue(place(x, "poseidon_tube").contains("advancedwar:poseidon_tube {Countdown:-1,Loaded:0b"));
        use(x, false, "give advancedwar:poseidon_missile 2");
        // Two torpedoes were given and one was loaded, so the second still in hand is refused.
        assertTrue(use(x, false).contains("Already fully loaded"), "one torpedo only");
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        // Setting the target leaves the loaded torpedo in place.
        assertTrue(show(x).contains("Loaded:1b"));
        empty(x, true);
        assertTrue(show(x).contains("Loaded:0b"), "sneak-use unloads");
    }

    @Test
    void orlanCatapultLoadsStatusUnloads() {
        int x = 21680;
        assertTrue(place(x, "orlan_catapult").contains("advancedwar:orlan_catapult {Countdown:-1"));
        assertTrue(use(x, false, "give advancedwar:orlan10 1").contains("Catapult: 1/3 loaded · target: "));
        // A sneak-use with an empty hand gives the drone back and brings the count to 0/3.
        assertTrue(empty(x, true).contains("Catapult: 0/3 loaded · target: "), "sneak-use takes it back");
    }
}
