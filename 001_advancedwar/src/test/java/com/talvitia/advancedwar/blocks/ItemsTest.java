package com.talvitia.advancedwar.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.talvitia.advancedwar.rad.RadRegistry;
import com.talvitia.advancedwar.rad.client.RadClient;
import com.talvitia.advancedwar.recon.ReconNet;
import com.talvitia.advancedwar.registry.ModRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue #4: the new items do what their use says in the running mod, bomblets fall and burst, smoke grenades
 * throw and smoke, and the advancements and damage types that the code names are found. Area x=21700..
 */
class ItemsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 45", "close"); // a new player is asked to pick a side first (a pause screen)
    }

    private static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    private static ServerPlayer player() {
        return server().getPlayerList().getPlayers().get(0);
    }

    private static long count(String text, String part) {
        return text.lines().filter(l -> l.contains(part)).count();
    }

    @Test
    void fpvDroneUseLaunchesOneDrone() {
        String out = Host.run("tp 21700.5 64 0.5 0 0", "give advancedwar:fpv_drone_frag 2", "use", "entities 4");
        assertEquals(1, count(out, "advancedwar:fpv_drone at"), out);
        assertEquals(1, player().getMainHandItem().getCount(), "one taken from the stack");
        // the player now flies it (the use and attack keys are its); far away its link is lost and it detonates
        out = Host.run("tick 2", "use");
        assertTrue(out.contains("WASD: fly, Space/Shift: up/down, Sprint: boost, attack: detonate, ") && out.contains("(the key.use click was taken by a listener)"), "piloting: " + out);
        Host.run("tp 23500.5 64 0.5", "tick 40", "tp 21700.5 64 0.5");
        assertEquals(0, count(Host.run("entities 2000"), "advancedwar:fpv_drone at"), "it detonated");
    }

    @Test
    void describedItemsTellTheirKey() {
        List<Component> lines = new ArrayList<>();
        ItemStack geran = new ItemStack(DRegistry.GERAN_ITEM.get());
        geran.getItem().appendHoverText(geran, Item.TooltipContext.of(server().overworld()), lines, TooltipFlag.NORMAL);
        assertTrue(lines.stream().anyMatch(c -> c.getString().contains("One-way attack drone")), lines.toString());
    }

    /** Issue #13: each item, block and entity of the mod, and each item's tooltip, reads as English, not as a key. */
    @Test
    void namesAndTooltipsAreEnglish() {
        List<String> keys = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(AdvancedWar.MODID)) continue;
            ItemStack stack = new ItemStack(item);
            List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
            item.appendHoverText(stack, Item.TooltipContext.of(server().overworld()), lines, TooltipFlag.NORMAL);
            lines.forEach(c -> keys.add(c.getString()));
        }
        BuiltInRegistries.BLOCK.forEach(b -> keys.add(b.getName().getString()));
        BuiltInRegistries.ENTITY_TYPE.forEach(t -> keys.add(t.getDescription().getString()));
        assertEquals(List.of(), keys.stream().filter(t -> t.contains(AdvancedWar.MODID + ".")).toList());
    }

    @Test
    void stuporJamsWhileHeldAndWears() {
        Host.run("close", "tp 21720.5 64 0.5 0 0", "give advancedwar:stupor", "use", "tick 20");
        assertTrue(player().isUsingItem(), "held in use");
        int worn = player().getMainHandItem().getDamageValue();
        Host.run("release");
        assertTrue(worn >= 19, "one charge a use tick: " + worn);
    }

    @Test
    void tabletOpensTheTabletScreen() {
        String out = Host.run("close", "give advancedwar:tablet", "use", "screen", "close");
        assertTrue(out.contains("screen: TabletScreen") && out.contains("text: No target"), out);
    }

    @Test
    void tabletAreaFrameComesBackOnTheTablet() {
        Host.run("close", "tp 21760.5 64 0.5 0 0", "give advancedwar:tablet");
        // what the tablet screen sends when a frame is drawn on its map (the host has no mouse drag)
        PacketDistributor.sendToServer(new ReconNet.SetArea(TargetArea.of(21770, 10, 21790, 30), false, Optional.empty()));
        Host.run("tick 1");
        TargetArea area = player().getMainHandItem().get(ModRegistry.TARGET_AREA.get());
        assertEquals(TargetArea.of(21770, 10, 21790, 30), area);
        assertEquals(21780, player().getMainHandItem().get(ModRegistry.TARGET.get()).getX());
    }

    @Test
    void dosimeterHeldInFalloutGetsTheReadout() throws Exception {
        Host.run("close", "tp 21740.5 64 0.5 0 0", "/advancedwar contaminate 21740 64 0 20 200",
                "give advancedwar:dosimeter", "tick 40");
        var rate = RadClient.class.getDeclaredField("rate");
        rate.setAccessible(true);
        assertTrue(rate.getFloat(null) > 0f, "the held dosimeter shows the rate");
    }

    @Test
    void iodideGivesTheIodineEffect() {
        Host.run("close", "give advancedwar:potassium_iodide 2", "use");
        assertTrue(player().hasEffect(RadRegistry.IODINE), "iodine effect");
        assertEquals(1, player().getMainHandItem().getCount());
    }

    @Test
    void bombletsFallAndBurst() {
        String out = Host.run("close", "tp 21800.5 64 0.5 0 0", "/advancedwar detonate atacms 21830 64 0", "tick 2", "entities 60");
        assertEquals(30, count(out, "advancedwar:bomblet at"), out);
        assertFalse(out.contains("advancedwar:bomblet at 21830.50 67.00"), "they fall: " + out);
        out = Host.run("tick 80", "entities 60");
        assertEquals(0, count(out, "advancedwar:bomblet at"), "each burst on landing: " + out);
    }

    @Test
    void smokeGrenadeThrowsAndSmokes() {
        String out = Host.run("close", "tp 21860.5 64 0.5 0 0", "give advancedwar:smoke_grenade 2", "use", "entities 4");
        assertEquals(1, count(out, "advancedwar:smoke_grenade at"), out);
        assertEquals(1, player().getMainHandItem().getCount());
        out = Host.run("tick 60", "entities 30");
        assertTrue(out.contains("advancedwar:smoke at") && !out.contains("advancedwar:smoke_grenade at"), out);
        var tab = DRegistry.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, server().registryAccess()));
        assertTrue(tab.getDisplayItems().stream().anyMatch(s -> s.is(DRegistry.SMOKE_GRENADE_ITEM.get())), "in the defence tab");
    }

    @Test
    void barbedWireHurtsWithItsDamageType() {
        String out = Host.run("close", "tp 21900.5 64 -1 0 0", "give advancedwar:barbed_wire 1", "use 21900 63 0", "block 21900 64 0");
        assertTrue(out.contains("Block{advancedwar:barbed_wire}"), out);
        float health = player().getHealth();
        out = Host.run("hold forward on", "tick 20", "hold forward off", "entities 2");
        assertTrue(player().getHealth() < health, "hurt by the wire: " + out);
        Host.run("tp 21900.5 64 -5");
    }

    @Test
    void designatorAreaGoesToTheLauncher() {
        Host.run("close", "tp 21950.5 64 -1 0 0", "give advancedwar:grad_mlrs", "use 21950 63 0",
                "give advancedwar:target_designator", "sneak on", "tp 21950.5 64 -3 0 60", "use");
        String out = Host.run("tp 21960.5 64 -3 90 60", "use", "sneak off");
        assertTrue(out.contains("Target area 10×8 set, center 21955, -3 (5 blocks away)"), "two sneak-uses close an area: " + out);
        out = Host.run("tp 21950.5 64 -1 0 0", "use 21950 64 0", "block 21950 64 0");
        assertTrue(out.contains("Target area 10×8 set at 21955, -3 (5 blocks away)") && out.contains("Area:[I;21950,"), out);
    }

    @Test
    void bigBlocksStandOnParts() {
        String out = Host.run("close", "tp 22000.5 64 -1 0 0", "give advancedwar:airfield", "use 22000 63 0",
                "block 22001 64 0", "block 22000 65 0");
        assertTrue(out.contains("block 22001, 64, 0: Block{advancedwar:part}[dx=11,dy=0,dz=10")
                && out.contains("block 22000, 65, 0: Block{advancedwar:part}[dx=10,dy=1,dz=10"), out);
    }

    @Test
    void namedAdvancementsAndDamageTypesAreFound() {
        for (String a : List.of("first_launch", "first_intercept", "aircraft_down", "ballistic_intercept", "nuke", "recon",
                "radiation", "air_strike", "poseidon", "ship_sunk", "decoy", "raid_repelled", "raid_perfect")) {
            assertNotNull(server().getAdvancements().get(AdvancedWar.id(a)), a);
        }
        var types = server().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        for (String d : List.of("barbed_wire", "anti_aircraft", "radiation")) {
            assertTrue(types.containsKey(AdvancedWar.id(d)), d);
        }
    }
}
