/*
 * Drives air-defence blocks and items through the shared Host, which keeps one game per JVM. Each
 * test therefore works in its own z band of the x=3000 area and breaks what it placed. Blocks are
 * placed by using the block below them and powered by a creative generator at x 3004, near the
 * sites. After advancing ticks, each test reads printed block-entity data, chat, screen text or
 * HUD text. Threats come from a command that launches an enemy cruise missile between two points
 * across the site.
 */
package com.talvitia.advancedwar.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.talvitia.advancedwar.Host;
import com.talvitia.advancedwar.side.Sides;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Air defence: gun sites, command post and scope, EW dome, Stupor — through the host (area x=3000.., z=0..4000). */
class AdJobsTest {
    @BeforeAll
    static void start() {
        Host.run("tick 45", "close"); // a new player's side choice opens first; it is put off
    }

    /** The number after {@code key:} in the printed block-entity data. */
    private static int nbt(String out, String key) {
        // The pattern matches the key, a colon and an integer that may be negative; for example,
        // "Missiles:2" gives 2.
        Matcher m = Pattern.compile(key + ":(-?\\d+)").matcher(out);
        // If the key never appears, the result stays Integer.MIN_VALUE.
        int v = Integer.MIN_VALUE;
        while (m.find()) v = Integer.parseInt(m.group(1)); // the last one printed
        // For example, output holding "Ammo:700" and later "Ammo:650" yields 650.
        return v;
    }

    /** A creative generator beside a site: power for what stands within its reach. */
    private static void generator(int x, int z) {
        // The player stands two blocks south of the spot and uses the block under it, so the
        // generator sits at y 64, the same height as the sites.
        Host.run("tp " + x + " 64 " + (z + 2), "give advancedwar:creative_generator", "use " + x + " 63 " + z);
    }

    @Test
    void gunSiteClaimLoadModeAndSpill() {
        // Placing the site and then printing block 3002 64 0 shows the owner data the placer
        // writes.
        String out = Host.run("tp 3002 64 2", "give advancedwar:pantsir", "use 3002 63 0", "block 3002 64 0");
        assertTrue(out.contains("OwnerName:\"Dev\""), "the placer claims it");
        // The click prints the status, where five 30 mm boxes show as 500 rounds and no missiles
        // yet.
        out = Host.run("give advancedwar:ammo_30mm 5", "use 3002 64 0");
        assertTrue(out.contains("Rounds 500/1400 · Missiles 0/12 · Mode: Hostile and unidentified · Owner: Dev"), out);
        out = Host.run("give advancedwar:pantsir_missile 3", "use 3002 64 0");
        assertTrue(out.contains("Rounds 500/1400 · Missiles 3/12 · "), "missiles loaded");
        // A count of 0 leaves the main hand empty, so this use is an empty-hand click.
        out = Host.run("give advancedwar:creative_generator 0", "use 3002 64 0");
        assertTrue(out.contains("Mode: Enemies only · "), "an empty hand cycles the mode");
        // Two more empty-hand clicks step the mode on twice, and the second ends at Off.
        out = Host.run("use 3002 64 0", "use 3002 64 0");
        assertTrue(out.contains("Mode: Hostile, unidentified and flying mobs · ") && out.contains("Mode: Off · "), out);
        out = Host.run("break 3002 64 0", "entities 4");
        // Splitting with limit -1 keeps the trailing piece, so n matches give n+1 parts; the check
        // therefore expects three dropped item entities.
        assertEquals(3, out.split("minecraft:item", -1).length - 1, "ammo boxes, missiles and the site drop: " + out);
    }

    @Test
    void pantsirTracksAndLaunchesInterceptors() {
        generator(3004, 0);
        Host.run("tp 3002 64 2", "give advancedwar:pantsir", "use 3002 63 0",
                "give advancedwar:pantsir_missile 3", "use 3002 64 0", "tick 45"); // a first draw is refused: up to 40 ticks
        // Powered:1 is read from the site's printed data once the nearby generator feeds it.
        assertEquals(1, nbt(Host.run("block 3002 64 0"), "Powered"), "powered by the grid");
        // The missile flies from x 3300 to 2700 along z 0, passing over the site at x 3002.
        Host.run("/side test launch enemy tomahawk 3300 64 0 2700 64 0", "tick 100");
        String out = Host.run("block 3002 64 0");
        // A count below the three loaded missiles means at least one interceptor was launched.
        assertTrue(nbt(out, "Missiles") < 3, "an interceptor flew at the enemy missile: " + out);
        // Both blocks are broken because the world carries over to later tests in the same JVM.
        Host.run("tick 200", "break 3002 64 0", "break 3004 64 0");
    }

    @Test
    void gepardFiresBursts() {
        generator(3004, 1000);
        Host.run("tp 3002 64 1002", "give advancedwar:gepard", "use 3002 63 1000",
                "give advancedwar:ammo_35mm 17", "use 3002 64 1000", "tick 30",
                "/side test launch enemy tomahawk 3300 64 1000 2700 64 1000", "tick 160");
        String out = Host.run("block 3002 64 1000");
        // The check treats 680 as the load from the 17 boxes, so any lower count means rounds were
        // fired.
        assertTrue(nbt(out, "Ammo") < 680, "bursts spent rounds: " + out);
        Host.run("tick 100", "break 3002 64 1000", "break 3004 64 1000");
    }

    @Test
    void commandPostScopeSeesTracksAndSetsSiteModes() {
        generator(3004, 2000);
        // The two trailing numbers set the view angles before the post is placed, so its facing
        // comes out the same on every run.
        Host.run("tp 3002 64 2002", "give advancedwar:pantsir", "use 3002 63 2000",
                "tp 3000 64 2002 0 0", "give advancedwar:ad_command_post", "use 3000 63 2000", "tick 30");
        // An empty-hand click on the post opens its scope, and the screen text is printed 20 ticks
        // later.
        String out = Host.run("give advancedwar:creative_generator 0", "use 3000 64 2000");
        out = Host.run("tick 20", "screen");
        assertTrue(out.contains("screen: RadarScreen") && out.contains("text: Pantsir\n") && out.contains("text: Threats: 0\n"), out);
        Host.run("/side test launch enemy tomahawk 3300 64 2000 2700 64 2000", "tick 60");
        out = Host.run("screen");
        assertTrue(out.contains("text: Threats: 1\n") && out.contains("text: Cruise\n"), "the track shows: " + out);
        // Button 1 sets the air mode, and two ticks are enough for the post to pass it to the
        // Pantsir, which then prints Mode:"hostile_air".
        out = Host.run("click 1", "tick 2", "block 3002 64 2000");
        assertTrue(out.contains("text: Hostile air\n") && out.contains("Mode:\"hostile_air\""), "AIR sets the member site: " + out);
        out = Host.run("click 4");
        assertTrue(out.contains("text: Zoom 2×\n") && out.contains("text: Range 200 m\n"), "zoom: " + out);
        Host.run("close", "tick 200", "break 3002 64 2000", "break 3000 64 2000", "break 3004 64 2000");
    }

    @Test
    void ewDomeTogglesAndJamsRadioInItsRadius() {
        generator(3004, 3000);
        // The relay stands 54 blocks east of the dome (3060 against 3006), inside its 96-block
        // radius, and a command hands it to the enemy side.
        Host.run("tp 3006 64 3002", "give advancedwar:ew_dome", "use 3006 63 3000",
                "tp 3060 64 3002", "give advancedwar:radio_relay", "use 3060 63 3000",
                "/advancedwar comms owner 3060 64 3000 enemy", "tp 3006 64 3002", "give advancedwar:creative_generator 0");
        String out = Host.run("use 3006 64 3000");
        // A plain click only reports; the dome starts off, so the relay keeps its full range.
        assertTrue(out.contains("EW dome off · Radius 96 blocks · Owner: Dev"), out);
        out = Host.run("tick 60", "/advancedwar comms info 3060 64 3000");
        assertTrue(out.contains("Radio Relay: range 253 blocks"), "off: no jamming: " + out);
        // The sneak-click between the two "sneak" lines is the step after which the status reads
        // jamming and powered.
        out = Host.run("use 3006 64 3000", "tick 60", "sneak on", "use 3006 64 3000", "sneak off");
        assertTrue(out.contains("EW dome jamming · Radius 96 blocks · Owner: Dev · Powered (80 kW)"), out);
        out = Host.run("/advancedwar comms info 3060 64 3000");
        assertTrue(out.contains("Radio Relay: JAMMED"), "on and powered: the enemy relay is jammed: " + out);
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        // This point lies about 30.5 blocks east of the dome and 6 blocks up, well inside the
        // radius. The next point, at 3106.5, is 100.5 blocks out, past the 96-block edge.
        assertEquals(1f, Jamming.strength(level, new Vec3(3036.5, 70, 3000.5), Sides.AI, Jamming.Band.GNSS), "GNSS jammed within 57.6");
        assertEquals(0f, Jamming.strength(level, new Vec3(3106.5, 70, 3000.5), Sides.AI, Jamming.Band.GNSS), "not beyond 96");
        Host.run("break 3004 64 3000", "tick 40");
        // After the generator is broken, 40 ticks pass before jamming reads zero, so the dome's
        // power is rechecked over time.
        assertEquals(0f, Jamming.strength(level, new Vec3(3036.5, 70, 3000.5), Sides.AI, Jamming.Band.GNSS), "unpowered: no jamming");
        Host.run("break 3006 64 3000", "break 3060 64 3000");
    }

    @Test
    void stuporJamsAlongItsLookWhileHeldAndDrainsCharge() {
        Host.run("tp 3860 64 4002", "give advancedwar:radio_relay", "use 3860 63 4000",
                "/advancedwar comms owner 3860 64 4000 enemy", "tick 60");
        assertTrue(Host.run("/advancedwar comms info 3860 64 4000").contains("Radio Relay: range 253 blocks"));
        // Yaw -90 faces +x, so the relay 60 blocks east at x 3860 lies along the look; "use" then
        // holds the item in use.
        Host.run("tp 3800 65 4000 -90 0", "give advancedwar:stupor", "use", "tick 40");
        String out = Host.run("/advancedwar comms info 3860 64 4000");
        assertTrue(out.contains("Radio Relay: JAMMED"), "the cone jams the relay: " + out);
        var sp = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
        // After 40 held ticks the damage value must be at least 40, one point per tick.
        assertTrue(sp.isUsingItem() && sp.getMainHandItem().getDamageValue() >= 40, "charge drains a point a tick");
        out = Host.run("release", "tick 60", "/advancedwar comms info 3860 64 4000");
        assertTrue(out.contains("Radio Relay: range 253 blocks"), "let go: no jamming: " + out);
        Host.run("break 3860 64 4000");
    }

    @Test
    void stuporHudShowsTheChargeWhileInUse() {
        Host.run("tp 3800 65 4500 -90 0", "give advancedwar:stupor", "use", "tick 10");
        // The HUD line must show while the item is in use and be gone 5 ticks after release.
        assertTrue(hud().stream().anyMatch(t -> t.startsWith("Jamming · ")), "the HUD shows the charge: " + hud());
        Host.run("release", "tick 5");
        assertTrue(hud().stream().noneMatch(t -> t.startsWith("Jamming · ")), "let go: no HUD");
    }

    /** The text one frame of the in-game HUD draws (the host's Gui, RenderGuiEvent.Post included). */
    private static java.util.List<String> hud() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        // The frame is drawn with a fixed delta of one, so it does not depend on real time.
        mc.gui.render(g, DeltaTracker.ONE);
        return g.drawnText();
    }

    @Test
    void commandPostsShareTheTrackPictureAndSoundTheSiren() throws ReflectiveOperationException {
        // Two posts stand 190 blocks apart (z 4500 and 4690), each with its own generator, and the
        // player ends beside the second post with its scope open.
        generator(3004, 4500);
        generator(3004, 4690);
        Host.run("tp 3000 64 4502 0 0", "give advancedwar:ad_command_post", "use 3000 63 4500",
                "tp 3000 64 4692 0 0", "give advancedwar:ad_command_post", "use 3000 63 4690", "tick 60",
                "give advancedwar:creative_generator 0", "use 3000 64 4690", "tick 10");
        Host.run("/side test launch enemy tomahawk 3000 64 4200 3000 64 3800", "tick 20");
        String out = Host.run("screen");
        // 490 blocks from this post, beyond its 400-block radar: the track comes from the post at z=4500
        assertTrue(out.contains("text: Threats: 1\n") && out.contains("text: 490"), "the peer's track shows: " + out);
        // The cooldown is a private field, so it is read by reflection; a value above 200 shows
        // the siren sounded at the z 4500 post.
        var f = CommandPostBlockEntity.class.getDeclaredField("sirenCooldown");
        f.setAccessible(true);
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
        assertTrue(f.getInt(level.getBlockEntity(new BlockPos(3000, 64, 4500))) > 200, "the siren sounded at the post that sees it");
        // Without power the post shows no picture, not even the track its peer shares.
        out = Host.run("break 3004 64 4690", "tick 30", "screen");
        // After its generator is broken, 30 ticks are enough for the z 4690 post to show zero
        // threats.
        assertTrue(out.contains("text: Threats: 0\n"), "an unpowered post drops its peer's track: " + out);
        // Cleanup removes all four blocks so later tests start from an empty band.
        Host.run("close", "tick 200", "break 3000 64 4500", "break 3000 64 4690", "break 3004 64 4500", "break 3004 64 4690");
    }
}
