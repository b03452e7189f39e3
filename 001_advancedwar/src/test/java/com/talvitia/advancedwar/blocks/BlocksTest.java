package com.talvitia.advancedwar.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.raid.CamoNetBlock;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue #3: each of the eighteen blocks, placed by the player in the running mod, makes its block entity, has it
 * ticked, and does its use actions (load, designator target, sneak-use unload/status, plain use). Area x=21000..
 */
class BlocksTest {
    @BeforeAll
    static void start() {
        Host.run("tick 45", "close"); // a new player is asked to pick a side first (a pause screen)
    }

    /** Places the block on the ground at x, 64, 0 (the player stands just north) and shows it. */
    private static String place(int x, String id) {
        String out = Host.run("close", "sneak off", "tp " + x + ".5 64 -1 0 0", "give advancedwar:" + id,
                "use " + x + " 63 0", "block " + x + " 64 0");
        assertTrue(out.contains("block " + x + ", 64, 0: Block{advancedwar:" + id + "}"), "placed " + id);
        return out;
    }

    /** Right-clicks the block with the given lines first (e.g. a give), sneaking or not. */
    private static String use(int x, boolean sneak, String... before) {
        String[] lines = new String[before.length + 3];
        System.arraycopy(before, 0, lines, 0, before.length);
        lines[before.length] = "sneak " + (sneak ? "on" : "off");
        lines[before.length + 1] = "use " + x + " 64 0";
        lines[before.length + 2] = "sneak off";
        return Host.run(lines);
    }

    /** A designator marked at the ground (x+5, 63, 60), then used on the block. */
    private static String designate(int x) {
        return use(x, false, "give advancedwar:target_designator", "use " + (x + 5) + " 63 60");
    }

    private static String empty(int x, boolean sneak) {
        return use(x, sneak, "give minecraft:air");
    }

    /** The block entity that the world ticks: the block's ticker is bound for it on the server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean ticked(int x) {
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        BlockPos pos = new BlockPos(x, 64, 0);
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && level.getBlockState(pos).getTicker(level, (BlockEntityType) be.getType()) != null;
    }

    private static String show(int x) {
        return Host.run("block " + x + " 64 0");
    }

    @Test
    void launchPadLoadsTargetsLaunches() {
        int x = 21000;
        assertTrue(place(x, "launch_pad").contains("block entity advancedwar:launch_pad {"));
        assertTrue(use(x, false, "give advancedwar:atacms_missile 2").contains("Loaded: ATACMS"));
        assertTrue(use(x, false).contains("Already fully loaded"), "one missile only");
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        Host.run("give minecraft:air", "use " + x + " 64 0");
        String screen = Host.run("screen");
        assertTrue(screen.contains("screen: LaunchPadScreen"), "plain use opens the pad screen");
        Host.run("click 4", "close", "tick 5");
        assertTrue(show(x).contains("Countdown:9"), "the launch counts down: " + show(x));
        String flight = Host.run("tick 120", "entities 100", "block " + x + " 64 0");
        assertTrue(flight.contains("[First Launch]"), "the launch advancement");
        assertTrue(flight.contains("Countdown:-1") && !flight.contains("Missile:"), "launched");
    }

    @Test
    void samSiteLoadsCyclesShowsStatus() {
        int x = 21040;
        assertTrue(place(x, "s400_launcher").contains("block entity advancedwar:sam_site {Ammo:0,Mode:\"hostile\""));
        assertTrue(use(x, false, "give advancedwar:s400_missile 3").contains("Interceptors 3/8 · Mode: "));
        assertTrue(use(x, false, "give advancedwar:iskander_missile 1").contains("Interceptors 3/8 · Mode: Enemies only · Radius "), "a wrong missile: plain use cycles");
        assertTrue(empty(x, true).contains("Interceptors 3/8 · Mode: Enemies only · Radius "));
        assertTrue(show(x).contains("Ammo:3") && ticked(x));
    }

    @Test
    void commandPostOpensScope() {
        int x = 21080;
        assertTrue(place(x, "ad_command_post").contains("Block{advancedwar:ad_command_post}[facing=south]"));
        empty(x, false);
        assertTrue(Host.run("screen", "close").contains("screen: RadarScreen"));
        assertTrue(show(x).contains("block entity advancedwar:ad_command_post {") && ticked(x));
    }

    @Test
    void ewDomeTogglesAndShowsStatus() {
        int x = 21120;
        assertTrue(place(x, "ew_dome").contains("advancedwar:ew_dome {On:1b"));
        assertTrue(empty(x, false).contains("EW dome off · Radius "));
        assertTrue(empty(x, true).contains("EW dome off · Radius "), "sneak: status only");
        assertTrue(show(x).contains("On:0b") && ticked(x));
    }

    @Test
    void mlrsLoadsItsRoundOnlyTargetsUnloads() {
        int x = 21160;
        assertTrue(place(x, "grad_mlrs").contains("Block{advancedwar:grad_mlrs}[facing=south]"));
        assertTrue(use(x, false, "give advancedwar:tos_missile 4").contains("This launcher takes Grad"));
        assertTrue(use(x, false, "give advancedwar:grad_missile 4").contains("Loaded Grad: 4/40"));
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        assertTrue(show(x).contains("Loaded:4") && show(x).contains("Target:[I;" + (x + 5) + ",63,60]"));
        empty(x, false);
        assertTrue(Host.run("screen", "close").contains("screen: MlrsScreen"));
        assertTrue(empty(x, true).contains("Rounds unloaded"));
        assertTrue(show(x).contains("Loaded:0") && ticked(x));
    }

    @Test
    void mlrsFiresItsSalvoOnRedstone() {
        int x = 21800;
        place(x, "grad_mlrs");
        use(x, false, "give advancedwar:grad_missile 4");
        use(x, false, "give advancedwar:target_designator", "use " + (x + 5) + " 63 150");
        // a redstone block set under it (its sides are parts; the stand-in has no redstone item to place)
        Minecraft.getInstance().getSingleplayerServer().overworld().setBlock(new BlockPos(x, 63, 0),
                Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        String out = Host.run("tick 100", "block " + x + " 64 0", "entities 200");
        assertTrue(out.contains("Fired:4,") && out.contains("Loaded:0,"), "the salvo fires: " + out);
        assertTrue(out.contains("advancedwar:missile at"), out);
    }

    @Test
    void airfieldLoadsBombsTargetsStatusUnload() {
        int x = 21200;
        assertTrue(place(x, "airfield").contains("Block{advancedwar:airfield}[facing=south]"));
        assertTrue(use(x, false, "give advancedwar:fab250_missile 4").contains("Loaded FAB-250: 4/8"));
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        assertTrue(empty(x, false).contains("Su-34: Ready | Load: FAB-250 x4 | Target: " + (x + 5) + " 60"));
        assertTrue(show(x).contains("Bombs:4"));
        empty(x, true);
        assertTrue(show(x).contains("Bombs:0") && ticked(x), "sneak-use unloads");
    }

    @Test
    void airfieldDropsItsBombsWhenBroken() {
        int x = 21760;
        place(x, "airfield");
        use(x, false, "give advancedwar:fab250_missile 4");
        assertTrue(Host.run("break " + x + " 64 0").contains("break " + x + ", 64, 0: true"));
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(x - 3, 60, -3, x + 4, 70, 4));
        String seen = drops.stream().map(e -> e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem())).toList().toString();
        assertEquals(4, drops.stream().filter(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath().equals("fab250_missile"))
                .mapToInt(e -> e.getItem().getCount()).sum(), seen);
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void gcsLoadsTargetsOpensScreenUnloads() {
        int x = 21240;
        assertTrue(place(x, "mq9_gcs").contains("Block{advancedwar:mq9_gcs}[facing=south]"));
        assertTrue(use(x, false, "give advancedwar:hellfire_missile 2").contains("Loaded: missiles 2/4, bombs 0/2"));
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        empty(x, false);
        assertTrue(Host.run("screen", "close").contains("screen: GcsScreen"));
        assertTrue(show(x).contains("Missiles:2"));
        empty(x, true);
        assertTrue(show(x).contains("Missiles:0") && ticked(x), "sneak-use unloads");
    }

    @Test
    void helipadLoadsTargetsStatusUnload() {
        int x = 21280;
        assertTrue(place(x, "ka52_helipad").contains("block entity advancedwar:helipad {"));
        assertTrue(use(x, false, "give advancedwar:vikhr_missile 2").contains("Loaded: missiles 2/12, rockets 0/40"));
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        assertTrue(empty(x, false).contains("Ka-52: Ready | Missiles: 2 | Rockets: 0 | Target: " + (x + 5) + " 60"));
        empty(x, true);
        assertTrue(show(x).contains("Missiles:0") && ticked(x), "sneak-use unloads");
    }

    @Test
    void directionFinderShowsStatus() {
        int x = 21320;
        assertTrue(place(x, "direction_finder").contains("advancedwar:direction_finder {Found:0"));
        assertTrue(empty(x, false).contains("Direction finder: range 800 blocks, 0 emitter(s) fixed, owner Dev"));
        assertTrue(ticked(x));
    }

    @Test
    void counterBatteryShowsStatus() {
        int x = 21360;
        assertTrue(place(x, "counter_battery_radar").contains("advancedwar:counter_battery_radar {Fixes:0"));
        assertTrue(empty(x, false).contains("Counter-battery radar: 120° sector, range 1000 blocks, 0 launch(es) traced, owner Dev"));
        assertTrue(ticked(x));
    }

    @Test
    void geranLauncherLoadsTargetsUnloads() {
        int x = 21400;
        assertTrue(place(x, "geran_launcher").contains("advancedwar:geran_launcher {Countdown:-1,Loaded:0"));
        assertTrue(use(x, false, "give advancedwar:geran 2").contains("Geran launcher: 1/5 loaded, target: "));
        assertTrue(use(x, false).contains("Geran launcher: 2/5 loaded, target: "));
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        assertTrue(empty(x, true).contains("Geran launcher: 1/5 loaded, target: "), "sneak-use takes one back");
        assertTrue(show(x).contains("Loaded:1") && ticked(x));
        // the launch remote binds it (sneak-use) and launches it; the drone flies to the target and detonates
        use(x, false, "give advancedwar:target_designator", "use " + (x + 5) + " 63 120"); // out of the too-close range
        Host.run("give advancedwar:launch_remote", "sneak on", "use " + x + " 64 0", "sneak off", "use", "click 0", "click 9", "close");
        String out = Host.run("tick 60", "entities 100");
        assertTrue(out.contains("advancedwar:geran at"), "launched: " + out);
        assertTrue(show(x).contains("Loaded:0"));
        out = Host.run("tick 140", "entities 200");
        assertFalse(out.contains("advancedwar:geran at"), "it reached the target: " + out);
    }

    @Test
    void launchPadUnloadsAndDropsItsMissileWhenBroken() {
        int x = 21720;
        place(x, "launch_pad");
        use(x, false, "give advancedwar:iskander_missile 1");
        empty(x, true);
        assertFalse(show(x).contains("Missile:"), "sneak-use unloads");
        assertTrue(Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0).getInventory()
                .items.stream().anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals("iskander_missile")), "the missile comes back");
        use(x, false, "give advancedwar:iskander_missile 1");
        String out = Host.run("break " + x + " 64 0", "entities 3");
        assertTrue(out.contains("break " + x + ", 64, 0: true"));
        assertEquals(2, out.lines().filter(l -> l.contains("minecraft:item at")).count(), "the pad and its missile: " + out);
    }

    @Test
    void interceptorStationLoadsTogglesStatus() {
        int x = 21440;
        assertTrue(place(x, "interceptor_station").contains("advancedwar:interceptor_station {Ammo:0,On:1b"));
        assertTrue(use(x, false, "give advancedwar:interceptor_drone 2").contains("Interceptors 1/8, active, radius "));
        assertTrue(empty(x, false).contains("Interceptors 1/8, off, radius "));
        assertTrue(empty(x, true).contains("Interceptors 1/8, off, radius "));
        assertTrue(ticked(x));
    }

    @Test
    void poseidonTubeLoadsTargetsUnloads() {
        int x = 21480;
        assertTrue(place(x, "poseidon_tube").contains("advancedwar:poseidon_tube {Countdown:-1,Loaded:0b"));
        use(x, false, "give advancedwar:poseidon_missile 2");
        assertTrue(use(x, false).contains("Already fully loaded"), "one torpedo only");
        assertTrue(designate(x).contains("Target set: " + (x + 5) + " 63 60 ("));
        assertTrue(show(x).contains("Loaded:1b"));
        empty(x, true);
        assertTrue(show(x).contains("Loaded:0b") && ticked(x), "sneak-use unloads");
    }

    @Test
    void fvuMakesItsBlockEntity() {
        int x = 21520;
        assertTrue(place(x, "filter_ventilation").contains("block entity advancedwar:filter_ventilation"));
        assertTrue(ticked(x));
    }

    @Test
    void sirenShowsStatusAndSneakArms() {
        int x = 21560;
        assertTrue(place(x, "air_raid_siren").contains("[facing=south,active=false]"));
        assertTrue(empty(x, false).contains("Siren: Watch · raids repelled "));
        assertTrue(empty(x, true).contains("Post armed: enemy raids may now target it"));
        Host.run("tick 5");
        assertTrue(show(x).contains("Armed:1b") && ticked(x));
    }

    @Test
    void decoyMakesItsBlockEntity() {
        int x = 21600;
        assertTrue(place(x, "decoy_grad").contains("Block{advancedwar:decoy_grad}[facing=south]"));
        assertTrue(show(x).contains("block entity advancedwar:decoy {Owner:"));
    }

    @Test
    void camoNetPlaces() {
        int x = 21640;
        assertTrue(place(x, "camo_net").contains("Block{advancedwar:camo_net}"));
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        assertTrue(CamoNetBlock.covered(level, new BlockPos(x, 60, 0)), "what stands under the net is covered");
        assertFalse(CamoNetBlock.covered(level, new BlockPos(x + 1, 60, 0)));
    }

    @Test
    void orlanCatapultLoadsStatusUnloads() {
        int x = 21680;
        assertTrue(place(x, "orlan_catapult").contains("advancedwar:orlan_catapult {Countdown:-1"));
        assertTrue(use(x, false, "give advancedwar:orlan10 1").contains("Catapult: 1/3 loaded · target: "));
        assertTrue(empty(x, true).contains("Catapult: 0/3 loaded · target: "), "sneak-use takes it back");
        assertTrue(ticked(x));
    }
}
