/*
 * Tests the mod's items in the running game through Host.run scripts and by reading the
 * single-player server directly. The server and player helpers read the first connected player, so
 * every test needs that player to exist. One test checks that every name and tooltip is
 * translated. The others use an item and check the screen it opens, the data it writes to the held
 * stack, or the effect and stack count it leaves on the player.
 */
package com.talvitia.advancedwar.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.rad.RadRegistry;
import com.talvitia.advancedwar.registry.ModRegistry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The new items do what their use says in the running mod. Area x=21700.. */
class ItemsTest {
    /**
     * Runs once for the class, before any test.
     */
    @BeforeAll
    static void start() {
        Host.run("tick 45", "close"); // a new player is asked to pick a side first (a pause screen)
    }

    private static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    private static ServerPlayer player() {
        // The first player in the list; in single-player this is the tester.
        return server().getPlayerList().getPlayers().get(0);
    }

    /** Each item, block and entity of the mod, and each item's tooltip, reads as English, not as a key. */
    @Test
    void namesAndTooltipsAreEnglish() {
        List<String> keys = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Only the mod's own items get their tooltips gathered; items from other namespaces
            // are skipped.
            if (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(AdvancedWar.MODID)) continue;
            ItemStack stack = new ItemStack(item);
            // The display name comes first, followed by every tooltip line the item adds.
            List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
            item.appendHoverText(stack, Item.TooltipContext.of(server().overworld()), lines, TooltipFlag.NORMAL);
            lines.forEach(c -> keys.add(c.getString()));
        }
        // All blocks and entity types are gathered, not just the mod's; the filter below keeps
        // only text containing the mod id followed by a dot.
        BuiltInRegistries.BLOCK.forEach(b -> keys.add(b.getName().getString()));
        BuiltInRegistries.ENTITY_TYPE.forEach(t -> keys.add(t.getDescription().getString()));
        // Comparing against an empty list makes a failure print every untranslated key it found.
        assertEquals(List.of(), keys.stream().filter(t -> t.contains(AdvancedWar.MODID + ".")).toList());
    }

    @Test
    void tabletOpensTheTabletScreen() {
        String out = Host.run("close", "give advancedwar:tablet", "use", "screen", "close");
        assertTrue(out.contains("screen: TabletScreen") && out.contains("text: No target"), out);
    }

    @Test
    void tabletAreaFrameComesBackOnTheTablet() {
        Host.run("close", "tp 21760.5 64 0.5 0 0", "give advancedwar:tablet", "use", "tick 1");
        String out = Host.run("sneak on", "drag 115 120 135 130", "sneak off", "close", "tick 1"); // a frame shift-dragged on the map
        // The frame spans x 21760..21784 and z 0..12, which is 25 by 13 blocks counting both ends;
        // its center is 21772, 6.
        assertTrue(out.contains("Target area 25×13 set, center 21772, 6"), out);
        TargetArea area = player().getMainHandItem().get(ModRegistry.TARGET_AREA.get());
        assertEquals(TargetArea.of(21760, 0, 21784, 12), area);
        // The single target point is also set, at the frame's center x.
        assertEquals(21772, player().getMainHandItem().get(ModRegistry.TARGET.get()).getX());
    }

    @Test
    void iodideGivesTheIodineEffect() {
        Host.run("close", "give advancedwar:potassium_iodide 2", "use");
        assertTrue(player().hasEffect(RadRegistry.IODINE), "iodine effect");
        // Two iodide tablets were given and one use consumes one, leaving one.
        assertEquals(1, player().getMainHandItem().getCount());
    }
}
