/*
 * Drives a sea drone from the local pilot's client and draws its camera view and on-screen
 * display. init() must run once to register the event listeners. steer() runs each client tick for
 * the pilot's drone: it takes over the camera on the first call for a new drone, moves the drone
 * along its heading on the water surface and sends the resulting position and any crash or exit
 * request to the server. The listeners share static state with steer(): they blank the player's
 * movement input, latch detonate and exit requests for steer() to send, and shape the view while a
 * drone is active. end() gives the camera back when the drone is removed, the pilot changes or the
 * player logs out.
 */
package com.talvitia.advancedwar.naval.client;

import com.talvitia.advancedwar.defense.client.FpvClient;
import com.talvitia.advancedwar.naval.NavalNet;
import com.talvitia.advancedwar.naval.SeaDroneEntity;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Control and camera for the sea drone.  Steering is heading-based (the drone
 * goes where it faces), the boat follows the water surface, and the camera is a
 * first-person view from the drone that rolls gently with the swell.
 *
 * A jammed drone fills the view with static.
 */
public final class SeaDroneClient {
    private SeaDroneClient() {
    }

    /**
     * The drone currently under control; null whenever no drone is being steered, which every
     * listener checks first.
     */
    private static SeaDroneEntity active;
    /**
     * Camera mode from before control began, restored by end().
     */
    private static CameraType savedCamera;
    /**
     * Latched by an attack click and by the exit key, cleared in steer() once sent, so each press
     * reaches the server only once.
     */
    private static boolean detonate;
    private static boolean exit;
    /**
     * Signed speed in blocks per tick along the heading, from -0.3 to 1.3.
     */
    private static float throttle;
    /**
     * Ticks since control began; drives the camera roll and the blink of the jamming warning.
     */
    private static int ticks;

    /** True while the camera/controls are driving this drone. */
    public static boolean steering() {
        return active != null;
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(SeaDroneClient::tick);
        NeoForge.EVENT_BUS.addListener(SeaDroneClient::input);
        NeoForge.EVENT_BUS.addListener(SeaDroneClient::interact);
        NeoForge.EVENT_BUS.addListener(SeaDroneClient::angles);
        // fixed field of view while steering
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
            if (active != null) e.setFOV(75.0);
        });
        // no hand in the drone's view
        NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
            if (active != null) e.setCanceled(true);
        });
        // hide every HUD layer except chat
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            if (active != null && !e.getName().equals(VanillaGuiLayers.CHAT)) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> {
            if (active != null) osd(e.getGuiGraphics(), active);
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            if (active != null) end();
        });
    }

    public static boolean isLocalPilot(SeaDroneEntity drone) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Compares entity ids, so it is false for any drone whose pilot is another player or no
        // one.
        return mc.player != null && drone.pilotId() == mc.player.getId();
    }

    /** The local drone pilot's client tick. */
    public static void steer(SeaDroneEntity drone) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var player = mc.player;
        if (player == null) return;
        // A first call, or a switch to another drone, sets up the camera and resets throttle
        // before the first step.
        if (active != drone) begin(drone);
        ticks++;

        var options = mc.options;
        float fwd = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        float side = (options.keyRight.isDown() ? 1 : 0) - (options.keyLeft.isDown() ? 1 : 0);
        // Forward input is dropped at zero fuel, so reverse (negative throttle) and turning still
        // work.
        if (drone.fuel() <= 0) fwd = Math.min(0, fwd); // without fuel only braking and turning remain
        // Holding forward from rest adds 0.035 per tick and reaches the 1.3 cap after 38 ticks;
        // reverse falls faster, by 0.06, to -0.3; with no key the throttle keeps 97% each tick and
        // coasts down without reaching exactly zero.
        if (fwd > 0) throttle = Math.min(1.3f, throttle + 0.035f);
        else if (fwd < 0) throttle = Math.max(-0.3f, throttle - 0.06f);
        else throttle *= 0.97f;

        // Turning rotates the player's yaw by 3.5 degrees per tick, and the drone copies that yaw
        // as its heading.
        if (side != 0) player.setYRot(player.getYRot() + side * 3.5f);
        float heading = player.getYRot();

        // step along the heading and snap to the water surface
        var dir = Vec3.directionFromRotation(0, heading);
        var target = drone.position().add(dir.scale(throttle));
        double water = SeaDroneEntity.surface(drone.level(), target);
        int crash = 0;
        // A NaN surface means the target point has no water to sit on, so the drone stays where it
        // is; running into it faster than 0.5 counts as a crash.
        if (Double.isNaN(water)) {
            if (Math.abs(throttle) > 0.5f) crash |= 1;
            throttle = 0;
            target = drone.position();
        } else {
            target = new Vec3(target.x, water, target.z);
            // ramming something at speed detonates
            if (Math.abs(throttle) > 0.4f && drone.rams(drone.level(), target) != null) crash |= 1;
        }
        // The motion is set to the step just taken before the position is snapped.
        drone.setDeltaMovement(target.subtract(drone.position()));
        drone.setPos(target);
        drone.setYRot(heading);

        // Crash is a bit set: 1 asks for detonation, 2 asks to leave the drone, so a detonation
        // and an exit in the same tick send 3.
        if (detonate) crash |= 1;
        if (exit) crash |= 2;
        exit = detonate = false;
        PacketDistributor.sendToServer(new NavalNet.SeaDroneControl(drone.getId(),
                target.x, target.y, target.z, heading, crash));
    }

    private static void begin(SeaDroneEntity drone) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Restored by end(); a switch between drones keeps the camera saved by the first.
        if (active == null) savedCamera = mc.options.getCameraType();
        active = drone;
        throttle = 0;
        ticks = 0;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(drone);
        mc.player.setYRot(drone.getYRot());
        // A pitch of 4 degrees starts the view looking slightly down.
        mc.player.setXRot(4f);
        mc.player.displayClientMessage(Component.translatable("message.advancedwar.sea_drone_controls",
                FpvClient.EXIT.getTranslatedKeyMessage()), true);
    }

    private static void end() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // The camera goes back to the player when it still shows the drone or any entity other
        // than a local player.
        if (mc.getCameraEntity() == active || !(mc.getCameraEntity() instanceof LocalPlayer)) {
            mc.setCameraEntity(mc.player);
        }
        if (savedCamera != null) mc.options.setCameraType(savedCamera);
        active = null;
    }

    private static void tick(ClientTickEvent.Post event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Control ends once the drone is removed, the player is gone, or the pilot id no longer
        // matches the local player.
        if (active != null && (active.isRemoved() || mc.player == null || !isLocalPilot(active))) {
            end();
        }
        if (active != null) {
            // client-side edges only; the held axes are read by steer() next tick
            while (FpvClient.EXIT.consumeClick()) exit = true;
        }
    }

    private static void input(MovementInputUpdateEvent event) {
        if (active == null) return;
        var in = event.getInput();
        // Clearing the movement input keeps the player's body still while the same keys steer the
        // drone; steer() reads the key states from the options directly.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.right = in.left = in.down = in.up = in.jumping = in.shiftKeyDown = false;
    }

    private static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        if (active == null) return;
        // Use, attack and pick clicks are all swallowed while steering; only an attack click has
        // an effect, as a detonation request.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.isAttack()) detonate = true;
    }

    private static void angles(ViewportEvent.ComputeCameraAngles event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (active == null || mc.player == null) return;
        float partial = (float) event.getPartialTick();
        event.setYaw(mc.player.getViewYRot(partial));
        // Pitch is kept between 25 degrees up and 35 degrees down, whatever the player's pitch is.
        event.setPitch(Mth.clamp(mc.player.getViewXRot(partial), -25f, 35f));
        // gentle roll with the swell, stronger with throttle
        event.setRoll((float) Math.sin((ticks + partial) * 0.21) * 2.5f * Math.min(1f, Math.abs(throttle) + 0.3f));
    }

    private static void osd(GuiGraphics g, SeaDroneEntity drone) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();

        // jamming noise drawn over the feed
        float jam = drone.jam();
        if (jam > 0.2f) {
            // Noise grows with the square of the jam level: 35 squares at 0.5, 140 at 1.0; below
            // 0.2 nothing is drawn.
            int bursts = (int) (jam * jam * 140);
            for (int i = 0; i < bursts; i++) {
                int x = NOISE.nextInt(w);
                int y = NOISE.nextInt(h);
                int s = 6 + NOISE.nextInt(20);
                int shade = 30 + NOISE.nextInt(90);
                g.fill(x, y, x + s, y + s, 0xC0000000 | (shade << 16) | (shade << 8) | shade);
            }
        }

        int amber = 0xFFFFFFFF;
        int red = 0xFFFF5040;

        g.fill(0, 0, w, 15, 0x70000000);
        // Fuel shown as a fraction of 9600, so 1440 fuel reads 15%, the level below which the text
        // turns red.
        float fuel = drone.fuel() / 9600.0f;
        String fuelText = String.format(Locale.ROOT, "%s %d%%",
                Component.translatable("osd.advancedwar.fuel").getString(), Math.round(fuel * 100));
        g.drawString(font, fuelText, 6, 4, fuel < 0.15f ? red : amber, true);

        double range = mc.player == null ? 0
                : Math.hypot(mc.player.getX() - drone.getX(), mc.player.getZ() - drone.getZ());
        // Signal is full up to 1050 blocks between player and drone, falls to zero at 1500 (half
        // at 1275), then is scaled down by the jam level; for example half signal gives 2 bars,
        // "SAT ||..".
        float signal = (float) Mth.clamp(1 - (range - 1050.0) / 450D, 0, 1) * (1 - jam);
        int bars = Math.max(0, Math.min(4, Math.round(signal * 4)));
        String sat = "SAT " + "|".repeat(bars) + ".".repeat(4 - bars);
        g.drawString(font, sat, w - 6 - font.width(sat), 4, signal < 0.3f ? red : amber, true);

        g.fill(0, h - 15, w, h, 0x70000000);
        String speed = String.format(Locale.ROOT, "%.0f km/h   D %.0fm   HDG %03d",
                Math.abs(throttle) * 72f, range, Math.floorMod(Math.round(drone.getYRot() + 180), 360));
        g.drawString(font, speed, w / 2 - font.width(speed) / 2, h - 11, amber, true);
        Component hint = Component.translatable("osd.advancedwar.sea_drone_hint");
        g.drawString(font, hint, 6, h - 26, 0xFFFFD040, true);

        int cx = w / 2;
        int cy = h / 2;
        g.fill(cx - 12, cy, cx - 3, cy + 1, amber);
        g.fill(cx + 4, cy, cx + 13, cy + 1, amber);
        g.fill(cx, cy + 4, cx + 1, cy + 9, amber);
        // While the jam level is above 0.3 the warning shows for 5 ticks, then hides for 5.
        if (jam > 0.3f && (ticks / 5) % 2 == 0) {
            Component warn = Component.translatable("osd.advancedwar.jammed");
            g.drawString(font, warn, cx - font.width(warn) / 2, cy - 30, red, true);
        }
    }

    private static final RandomSource NOISE = RandomSource.create();
}
