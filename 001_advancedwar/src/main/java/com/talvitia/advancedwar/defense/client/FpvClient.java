/*
 * Runs the client side of piloting an FPV drone: the local player's camera moves to the drone, and
 * the movement keys steer it. fly does one flight step and sends the drone's position, view angles
 * and action flags to the server. It calls begin when it gets a drone other than the active one.
 * The client-tick handler calls end once the drone is removed or no longer piloted by this player.
 * The static fields hold that session state for the listeners registered in init. Those listeners
 * suppress normal movement, clicks, hand and HUD, set the camera angles and FOV, and draw an
 * on-screen display with signal static.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.drone.FpvDroneEntity;
import com.talvitia.advancedwar.defense.drone.InterceptorDroneEntity;
import com.talvitia.advancedwar.defense.network.DNet;
import com.talvitia.advancedwar.naval.client.SeaDroneClient;
import com.talvitia.advancedwar.recon.client.MavicClient;
import com.talvitia.advancedwar.recon.client.OrlanCam;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.levelgen.Heightmap;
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
import org.lwjgl.glfw.GLFW;

public final class FpvClient {
    /** Exits first-person drone control. */
    public static final KeyMapping EXIT = new KeyMapping("key.advancedwar.fpv_exit",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.advancedwar");

    /**
     * The drone being piloted; null means not piloting, and every event handler checks it.
     */
    private static FpvDroneEntity active;
    /**
     * The camera type from before piloting, restored by end.
     */
    private static CameraType savedCamera;
    /**
     * One-shot requests set by the input handlers and cleared once the next fly call has sent
     * them.
     */
    private static boolean detonate;
    private static boolean exit;
    /**
     * The current and previous-tick roll in degrees, interpolated for the camera.
     */
    private static float roll;
    private static float rollO;
    private static int staticTicks; // static burst after the feed ends
    /**
     * Counts flight steps since begin; it drives the flight clock and the blinking OSD items.
     */
    private static int flightTicks;
    private static final RandomSource NOISE = RandomSource.create();

    private FpvClient() {}

    /**
     * Calling this again would register every listener a second time.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(FpvClient::tick);
        NeoForge.EVENT_BUS.addListener(FpvClient::input);
        NeoForge.EVENT_BUS.addListener(FpvClient::interact);
        NeoForge.EVENT_BUS.addListener(FpvClient::angles);
        NeoForge.EVENT_BUS.addListener(FpvClient::fov);
        NeoForge.EVENT_BUS.addListener(FpvClient::hand);
        NeoForge.EVENT_BUS.addListener(FpvClient::layer);
        NeoForge.EVENT_BUS.addListener(FpvClient::gui);
        // Disconnecting mid-flight restores the player camera.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            if (active != null) end();
        });
    }

    /**
     * Compares the drone's pilot id with the local player's entity id; it is false when there is
     * no player.
     */
    public static boolean isLocalPilot(FpvDroneEntity d) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && d.getPilotId() == mc.player.getId();
    }

    public static boolean piloting() {
        return active != null;
    }

    // ---- flight ----
    static void fly(FpvDroneEntity d) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        // A different drone, or the first one, starts a session before it moves.
        if (active != d) begin(d);
        flightTicks++;
        Options o = mc.options;
        // Each axis is -1, 0 or 1 from a pair of opposite keys; pressing both cancels out.
        float fwd = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        float side = (o.keyRight.isDown() ? 1 : 0) - (o.keyLeft.isDown() ? 1 : 0);
        float up = (o.keyJump.isDown() ? 1 : 0) - (o.keyShift.isDown() ? 1 : 0);
        boolean boost = o.keySprint.isDown();

        float yaw = p.getYRot();
        float pitch = p.getXRot();
        Vec3 look = Vec3.directionFromRotation(pitch, yaw); // follows crosshair
        double yr = Math.toRadians(yaw);
        // The horizontal right vector for the yaw; with yaw 0, which faces +Z, it is (-1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yr), 0, -Math.sin(yr));

        double max = boost ? 2.1 : 1.35;
        // Target velocity in blocks per tick: up to 1.35 forward along the look vector (2.1 with
        // sprint), 0.9 sideways and 0.75 vertically.
        Vec3 want = look.scale(fwd * max).add(right.scale(side * 0.9)).add(0, up * 0.75, 0);
        Vec3 v = d.getDeltaMovement();
        boolean idle = fwd == 0 && side == 0 && up == 0;
        // Velocity eases toward the target by 14% of the gap per tick with input, or 8% when idle,
        // so the drone coasts to a stop. From rest with forward held, it reaches 0.189 after one
        // tick.
        v = v.add(want.subtract(v).scale(idle ? 0.08 : 0.14));
        d.setDeltaMovement(v);
        // Movement is simulated on the client, and the resulting position is what gets sent to the
        // server.
        d.move(MoverType.SELF, v);
        // A block collision counts as a crash only above 0.35 blocks per tick. Contact within 0.2
        // blocks with any pickable, non-spectator entity also counts, unless that entity is the
        // pilot or an interceptor.
        boolean crashed = (d.horizontalCollision || d.verticalCollision) && v.length() > 0.35;
        // Impact with entities as well as blocks
        boolean touched = !d.level().getEntities(d, d.getBoundingBox().inflate(0.2),
                e -> e != p && e.isPickable() && !e.isSpectator()
                        && !(e instanceof InterceptorDroneEntity)).isEmpty();

        d.setYRot(yaw);
        d.setXRot(pitch);
        rollO = roll;
        // Roll eases 25% per tick toward 16 degrees in the strafe direction; holding right from
        // level gives 4, 7, then 9.25.
        roll += ((side * 16f) - roll) * 0.25f;

        // Bit 1 asks for detonation after a click, crash or contact, and bit 2 asks to leave
        // control. Both requests are cleared once sent, so each fires once.
        int flags = 0;
        if (detonate || crashed || touched) flags |= 1;
        if (exit) flags |= 2;
        exit = false;
        detonate = false;
        PacketDistributor.sendToServer(new DNet.FpvControl(d.getId(),
                d.getX(), d.getY(), d.getZ(), yaw, pitch, flags));
    }

    private static void begin(FpvDroneEntity d) {
        Minecraft mc = Minecraft.getInstance();
        // A switch between drones keeps the camera saved by the first.
        if (active == null) savedCamera = mc.options.getCameraType();
        active = d;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // The drone becomes the camera entity, viewed in first person.
        mc.setCameraEntity(d);
        // Resets the per-session counters and cancels any leftover static burst.
        staticTicks = 0;
        flightTicks = 0;
        rollO = roll = 0;
        // Shows the controls as an action-bar message naming the current exit key.
        mc.player.displayClientMessage(Component.translatable("message.advancedwar.fpv_controls",
                EXIT.getTranslatedKeyMessage()), true);
    }

    private static void end() {
        Minecraft mc = Minecraft.getInstance();
        // Resets the camera only if it still shows the drone or some non-player entity.
        if (mc.getCameraEntity() == active || !(mc.getCameraEntity() instanceof LocalPlayer)) {
            mc.setCameraEntity(mc.player);
        }
        if (savedCamera != null) mc.options.setCameraType(savedCamera);
        active = null;
        staticTicks = 16; // feed cut -> short static burst
    }

    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (staticTicks > 0) staticTicks--;
        // Ends the session when the drone is removed, the player is gone, or the pilot id no
        // longer matches.
        if (active != null && (active.isRemoved() || mc.player == null || !isLocalPilot(active))) end();
        // Otherwise every queued click is drained, but it only sets exit while piloting, so
        // presses made while idle are discarded.
        if (active == null && (MavicClient.flying()
                || OrlanCam.watching()
                || SeaDroneClient.steering())) {
            // another system is using the key: leave its clicks alone
            return;
        }
        while (EXIT.consumeClick()) if (active != null) exit = true;
    }

    // ---- control ----
    private static void input(MovementInputUpdateEvent e) {
        if (active == null) return;
        Input in = e.getInput();
        // Zeroes the player's movement so the same keys steer the drone instead of walking; fly
        // reads the key mappings directly.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.right = in.left = in.down = in.up = in.jumping = in.shiftKeyDown = false;
    }

    private static void interact(InputEvent.InteractionKeyMappingTriggered e) {
        if (active == null) return;
        // While piloting, cancels use, attack and pick actions and the arm swing; only attack
        // requests detonation.
        e.setCanceled(true);
        e.setSwingHand(false);
        if (e.isAttack()) detonate = true;
    }

    private static void angles(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.getInstance();
        if (active == null || mc.player == null) return;
        float pt = (float) e.getPartialTick();
        // Camera angles come from the player's view rotation, which the mouse still turns, plus
        // the interpolated roll.
        e.setYaw(mc.player.getViewYRot(pt));
        e.setPitch(mc.player.getViewXRot(pt));
        e.setRoll(Mth.lerp(pt, rollO, roll));
    }

    private static void fov(ViewportEvent.ComputeFov e) {
        if (active != null) e.setFOV(110);
    }

    private static void hand(RenderHandEvent e) {
        if (active != null) e.setCanceled(true);
    }

    private static void layer(RenderGuiLayerEvent.Pre e) {
        // Hides every vanilla HUD layer except chat, both during flight and during the static
        // burst after it.
        if ((active != null || staticTicks > 0) && !e.getName().equals(VanillaGuiLayers.CHAT)) {
            e.setCanceled(true);
        }
    }

    private static void gui(RenderGuiEvent.Post e) {
        GuiGraphics g = e.getGuiGraphics();
        if (active != null) drawOsd(g, active);
        else if (staticTicks > 0) drawStatic(g, 1f);
    }

    // ---- OSD + static ----
    private static void drawOsd(GuiGraphics g, FpvDroneEntity d) {
        Minecraft mc = Minecraft.getInstance();
        Font f = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        LocalPlayer p = mc.player;
        // Distance is measured from the pilot's body to the drone.
        double dist = p == null ? 0 : p.distanceTo(d);
        double range = d.getRange();
        // Link quality is 1 up to 55% of range and falls linearly to 0 at full range; with range
        // 100 and distance 77.5 it is 0.5.
        float lq = (float) Mth.clamp(1.0 - (dist - range * 0.55) / (range * 0.45), 0, 1);
        // Radio links are also capped by jamming: jam 0.6 caps quality at 0.4.
        if (d.isFiber()) lq = Math.max(lq, 0.97f); // cable: no jamming
        else lq = Math.min(lq, 1f - d.getJam());

        // ---- static grows as link quality drops ----
        float bad = 1f - lq; // 0 = good, 1 = blind
        // Static strength grows with the square of lost quality: 0.04 at full link, 0.265 at half,
        // and 0.94 when blind.
        drawStatic(g, 0.04f + bad * bad * 0.9f);

        // ---- OSD: text without box ----
        g.fillGradient(0, 0, w, 18, 0x60000000, 0);
        g.fillGradient(0, h - 18, w, h, 0, 0x60000000);
        // getBattery is divided by 3000, so 1500 gives 0.5, shown as 15.0V and 50%. Below 0.15
        // both readings turn red.
        float bat = d.getBattery() / 3000f;
        float volts = 13.2f + 3.6f * bat;
        int white = 0xFFFFFFFF, warn = 0xFFFF5040;
        g.drawString(f, String.format(Locale.ROOT, "4S %.1fV", volts), 6, 6, bat < 0.15f ? warn : white, true);
        g.drawString(f, String.format(Locale.ROOT, "%d%%", Math.round(bat * 100)), 6, 16, bat < 0.15f ? warn : white, true);

        String lqs = String.format(Locale.ROOT, "LQ %d", Math.round(lq * 100));
        g.drawString(f, lqs, w - 6 - f.width(lqs), 6, lq < 0.35f ? warn : white, true);
        // A five-character bar; lq 0.62 rounds to 3 and shows "|||..".
        String rssi = "RSSI " + "|".repeat(Math.max(0, Math.round(lq * 5))) + ".".repeat(5 - Math.max(0, Math.round(lq * 5)));
        g.drawString(f, rssi, w - 6 - f.width(rssi), 16, white, true);
        // Blinks on a 20-tick cycle: shown for 10 flight ticks, hidden for 10.
        if ((flightTicks / 10) % 2 == 0) g.drawString(f, "\u25cf REC", w / 2 - 18, 6, 0xFFFF3030, true);

        // Altitude is measured above the top motion-blocking block in the drone's column.
        int ground = d.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(d.getX()), Mth.floor(d.getZ()));
        int alt = (int) Math.round(d.getY() - ground);
        // Blocks per tick times 20 gives metres per second, and times 3.6 gives km/h, so 0.5
        // blocks per tick shows 36 km/h.
        int kmh = (int) Math.round(d.getDeltaMovement().length() * 20 * 3.6);
        g.drawString(f, "ALT " + alt + "m", 6, h - 26, white, true);
        g.drawString(f, "SPD " + kmh + " km/h", 6, h - 14, white, true);
        String ds = "DIST " + (int) dist + "m";
        g.drawString(f, ds, w - 6 - f.width(ds), h - 26, white, true);
        // Flight time at 20 ticks per second; 1530 ticks shows 01:16.
        int sec = flightTicks / 20;
        String ts = String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60);
        g.drawString(f, ts, w - 6 - f.width(ts), h - 14, white, true);
        // warhead label
        Component wh = Component.translatable(d.getWarhead() == 0 ? "osd.advancedwar.heat" : "osd.advancedwar.frag");
        // Warhead type 0 shows the HEAT label; any other value shows FRAG.
        g.drawString(f, wh, w / 2 - f.width(wh) / 2, h - 14, 0xFFFFD040, true);

        // crosshair
        int cx = w / 2, cy = h / 2;
        g.fill(cx - 7, cy, cx - 2, cy + 1, white);
        g.fill(cx + 2, cy, cx + 7, cy + 1, white);
        g.fill(cx, cy - 6, cx + 1, cy - 2, white);
        // horizon accent
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        // The horizon marks rotate opposite to the camera roll around the screen centre.
        g.pose().mulPose(Axis.ZP.rotationDegrees(-roll));
        g.fill(-40, 0, -20, 1, 0xB0FFFFFF);
        g.fill(20, 0, 40, 1, 0xB0FFFFFF);
        g.pose().popPose();

        // Fiber spool status
        if (d.isFiber()) {
            // Remaining cable is range minus the straight-line distance from the origin, not the
            // path length, and is shown no lower than 0.
            int spool = d.getRange() - (int) d.getOrigin().distanceTo(d.position());
            String sp = String.format(Locale.ROOT, "SPOOL %dm", Math.max(0, spool));
            g.drawString(f, sp, w - 6 - f.width(sp), 26, 0xFFB0E0FF, true);
        } else if (d.getJam() > 0.3f && (flightTicks / 5) % 2 == 0) {
            // Radio drones flash the jammed warning, 5 ticks on and 5 off, when jam exceeds 0.3.
            Component c = Component.translatable("osd.advancedwar.jammed");
            g.drawString(f, c, cx - f.width(c) / 2, cy - 34, warn, true);
        }
        // The weak-signal warning uses the same 0.35 threshold that turns the LQ readout red.
        if (lq < 0.35f && (flightTicks / 6) % 2 == 0) {
            Component c = Component.translatable("osd.advancedwar.weak_signal");
            g.drawString(f, c, cx - f.width(c) / 2, cy + 22, warn, true);
        }
        if (bat < 0.15f && (flightTicks / 8) % 2 == 0) {
            Component c = Component.translatable("osd.advancedwar.battery");
            g.drawString(f, c, cx - f.width(c) / 2, cy + 34, warn, true);
        }
    }

    private static void drawStatic(GuiGraphics g, float strength) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Only the post-flight burst, at strength 1, gets the dark background; the OSD peaks at
        // 0.94.
        if (strength >= 0.99f) g.fill(0, 0, w, h, 0xFF101010); // nearly blank screen
        // Strength 1 gives 144 streaks and 2500 dots; strength 0.04 gives 9 streaks and 100 dots.
        int lines = (int) (4 + 140 * strength);
        for (int i = 0; i < lines; i++) {
            int y = NOISE.nextInt(h);
            int x = NOISE.nextInt(w);
            // Streak length is 10 plus up to (0.2 + strength) of the screen width; max(1) keeps
            // the bound of nextInt positive.
            int len = 10 + NOISE.nextInt(Math.max(1, (int) (w * (0.2f + strength))));
            // Alpha is 25 plus up to 89 scaled by strength, so at most 114 of 255.
            int a = (int) (25 + NOISE.nextInt(90) * strength);
            int c = 150 + NOISE.nextInt(105);
            // Packs alpha into the top byte and one grey value into red, green and blue, clipping
            // the right edge to the screen.
            g.fill(x, y, Math.min(w, x + len), y + 1, (a << 24) | (c << 16) | (c << 8) | c);
        }
        // single-pixel noise
        int dots = (int) (2500 * strength);
        for (int i = 0; i < dots; i++) {
            int x = NOISE.nextInt(w);
            int y = NOISE.nextInt(h);
            int c = NOISE.nextInt(256);
            // Dots use a fixed alpha of 0xC0 with a random grey.
            g.fill(x, y, x + 1, y + 1, 0xC0000000 | (c << 16) | (c << 8) | c);
        }
    }
}
