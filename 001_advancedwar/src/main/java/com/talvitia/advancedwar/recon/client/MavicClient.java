/*
 * Runs the client side of flying a Mavic. fly() is the per-step entry for the piloted drone. On
 * its first call for a drone it enters flight mode through begin(): the first-person camera is
 * locked onto the drone and the earlier camera type is saved. The static active field then steers
 * every event listener registered in init(). Movement keys are read directly and turned into a
 * velocity the drone eases toward. Attack, use and key presses only set one-shot flags, which
 * fly() packs into a bitmask on the MavicControl packet and then clears. The tick listener calls
 * end() when the drone is removed, the player is gone or the pilot changes, and it also runs at
 * logout.
 */
package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.defense.client.FpvClient;
import com.talvitia.advancedwar.recon.MavicEntity;
import com.talvitia.advancedwar.recon.ReconNet;
import com.mojang.blaze3d.platform.InputConstants;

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

/**
 * Client control layer for Mavics: first-person camera on the drone, movement input
 * taken over, and a control packet to the server every tick.
 *
 * <p>Input mapping: A/D strafe, W/S drive, Space climb, Shift descend, Sprint faster
 * flight; mouse = camera; ATTACK drops a grenade; USE marks. Interaction is blocked
 * while flying.
 */
public final class MavicClient {

  /**
   * Defaults to the H key. Presses count only while flying, and tick() discards them otherwise.
   */
  public static final KeyMapping HOME = new KeyMapping(
      "key.advancedwar.drone_home", InputConstants.Type.KEYSYM, InputConstants.KEY_H,
      "key.categories.advancedwar");

  /**
   * Drone currently flown. Non-null means flight mode is on, and the listeners below check it
   * before acting.
   */
  private static MavicEntity active;
  /**
   * Camera type from before the first begin(), restored by end().
   */
  private static CameraType savedCamera;

  /**
   * One-shot requests set by input listeners and cleared by fly() once it has put them into a
   * packet.
   */
  private static boolean drop;
  private static boolean mark;
  private static boolean home;
  private static boolean exit;
  /**
   * Counted up in fly(), zeroed in begin(). Drives the blinking of OSD warnings.
   */
  private static int flightTicks;
  /**
   * Ticks left for the "marked" flash, counted down in fly().
   */
  private static int markFlash;

  /**
   * Separate random source for the jamming snow.
   */
  private static final RandomSource NOISE = RandomSource.create();

  private MavicClient() {
  }

  /**
   * Must be called once on the client. Without it, flight mode can start but input, camera and GUI
   * are not taken over.
   */
  public static void init() {
    NeoForge.EVENT_BUS.addListener(MavicClient::tick);
    NeoForge.EVENT_BUS.addListener(MavicClient::input);
    NeoForge.EVENT_BUS.addListener(MavicClient::interact);
    NeoForge.EVENT_BUS.addListener(MavicClient::angles);
    NeoForge.EVENT_BUS.addListener(MavicClient::fov);
    NeoForge.EVENT_BUS.addListener(MavicClient::hand);
    NeoForge.EVENT_BUS.addListener(MavicClient::layer);
    NeoForge.EVENT_BUS.addListener(MavicClient::gui);
    // Logging out while flying restores the player camera.
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
      if (active != null) end();
    });
  }

  /**
   * Compares the drone's pilot id with the local player's entity id, so it is false when no player
   * is present.
   */
  public static boolean isLocalPilot(MavicEntity drone) {
    Minecraft mc = Minecraft.getInstance();
    return mc.player != null && drone.getPilotId() == mc.player.getId();
  }

  /** True while the local pilot is flying a Mavic. */
  public static boolean flying() {
    return active != null;
  }

  /** Moves a locally piloted Mavic one step and sends its control packet. */
  public static void fly(MavicEntity drone) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    if (player == null) {
      return;
    }
    // The first call for a new drone switches the camera to it, and later calls only continue the
    // flight.
    if (active != drone) {
      begin(drone);
    }
    flightTicks++;
    if (markFlash > 0) {
      markFlash--;
    }

    Options options = mc.options;
    // Each axis is -1, 0 or 1 from opposing keys, so pressing both keys of a pair cancels out.
    float fwd = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
    float side = (options.keyRight.isDown() ? 1 : 0) - (options.keyLeft.isDown() ? 1 : 0);
    float up = (options.keyJump.isDown() ? 1 : 0) - (options.keyShift.isDown() ? 1 : 0);
    // Horizontal target speed in blocks per tick. Vertical target is 0.35.
    double max = options.keySprint.isDown() ? 0.95 : 0.5; // Sprint flies faster.

    // Sticks drive a *target velocity* the drone eases toward; heading follows the camera yaw.
    float yaw = player.getYRot();
    double yr = Math.toRadians(yaw);
    // For yaw 0 this gives forward (0,0,1) and right (-1,0,0), matching the game's yaw, where 0
    // faces +Z.
    Vec3 forward = new Vec3(-Math.sin(yr), 0.0, Math.cos(yr));
    Vec3 right = new Vec3(-Math.cos(yr), 0.0, -Math.sin(yr));
    Vec3 want = forward.scale(fwd * max).add(right.scale(side * max)).add(0.0, up * 0.35, 0.0);
    Vec3 v = drone.getDeltaMovement();
    // Closes 12% of the gap to the target each tick. From rest toward 0.5 forward, speed goes
    // 0.06, then about 0.113.
    v = v.add(want.subtract(v).scale(0.12)); // viscous flight feel
    drone.setDeltaMovement(v);
    drone.move(MoverType.SELF, v);
    // Uses the velocity commanded this tick, not what is left after the collision, and counts a
    // hit as a crash only above 0.45 blocks/tick.
    boolean crashed = drone.horizontalCollision && v.horizontalDistance() > 0.45;
    drone.setYRot(yaw);
    // Positive pitch looks down, so the view can tilt 15° up and all the way down.
    float pitch = Mth.clamp(player.getXRot(), -15.0F, 90.0F);
    drone.setXRot(pitch);

    // Bits are drop 1, mark 2, home 4, exit 8 and crash 0x10. The server side must read the same
    // layout.
    int flags = 0;
    if (drop) {
      flags |= 1;
    }
    if (mark) {
      flags |= 2;
    }
    if (home) {
      flags |= 4;
    }
    if (exit) {
      flags |= 8;
    }
    if (crashed) {
      flags |= 0x10;
    }
    if (mark) {
      markFlash = 30;
    }
    // Clearing after packing means each request is sent in exactly one packet.
    exit = false;
    home = false;
    mark = false;
    drop = false;
    // Sent every tick.
    PacketDistributor.sendToServer(new ReconNet.MavicControl(
        drone.getId(), drone.getX(), drone.getY(), drone.getZ(), yaw, pitch, flags));
  }

  /**
   * Points the view from the drone's position and shows the home and exit keys in the action bar.
   */
  private static void begin(MavicEntity drone) {
    Minecraft mc = Minecraft.getInstance();
    // A switch between drones keeps the camera saved by the first.
    if (active == null) savedCamera = mc.options.getCameraType();
    active = drone;
    mc.options.setCameraType(CameraType.FIRST_PERSON);
    mc.setCameraEntity(drone);
    flightTicks = 0;
    mc.player.displayClientMessage(Component.translatable(
        "message.advancedwar.mavic_controls",
        HOME.getTranslatedKeyMessage(), FpvClient.EXIT.getTranslatedKeyMessage()), true);
  }

  private static void end() {
    Minecraft mc = Minecraft.getInstance();
    // Returns the view to the player when the drone or some non-player entity holds it. Any other
    // LocalPlayer camera is left as it is.
    if (mc.getCameraEntity() == active || !(mc.getCameraEntity() instanceof LocalPlayer)) {
      mc.setCameraEntity(mc.player);
    }
    // Null only if no flight ever started. In that case the camera type is left alone.
    if (savedCamera != null) {
      mc.options.setCameraType(savedCamera);
    }
    active = null;
  }

  private static void tick(ClientTickEvent.Post e) {
    Minecraft mc = Minecraft.getInstance();
    // Ends flight when the drone was removed, the player is gone or the drone now reports a
    // different pilot.
    if (active != null && (active.isRemoved() || mc.player == null || !isLocalPilot(active))) {
      end();
    }
    if (active != null) {
      while (FpvClient.EXIT.consumeClick()) {
        exit = true;
      }
      while (HOME.consumeClick()) {
        home = true;
      }
    } else {
      // Draining here stops an H press made on the ground from firing at the start of the next
      // flight.
      while (HOME.consumeClick()) {
        // swallow stray presses while on the ground
      }
    }
  }

  /**
   * fly() reads key states directly, so zeroing the player's movement input holds the body still
   * while the same keys steer the drone.
   */
  private static void input(MovementInputUpdateEvent e) {
    if (active == null) {
      return;
    }
    Input input = e.getInput();
    input.forwardImpulse = 0.0F;
    input.leftImpulse = 0.0F;
    input.right = false;
    input.left = false;
    input.down = false;
    input.up = false;
    input.jumping = false;
    input.shiftKeyDown = false;
  }

  /**
   * Every interaction key event is cancelled in flight. Attack becomes a drop request and use
   * becomes a mark request, and any other interaction does nothing.
   */
  private static void interact(InputEvent.InteractionKeyMappingTriggered e) {
    if (active == null) {
      return;
    }
    e.setCanceled(true);
    e.setSwingHand(false);
    if (e.isAttack()) {
      drop = true; // drop a grenade
    } else if (e.isUseItem()) {
      mark = true;
    }
  }

  private static void angles(ViewportEvent.ComputeCameraAngles e) {
    Minecraft mc = Minecraft.getInstance();
    if (active == null || mc.player == null) {
      return;
    }
    float pt = (float) e.getPartialTick();
    e.setYaw(mc.player.getViewYRot(pt));
    // Uses the same pitch clamp as fly(), so the picture matches the angle sent to the server.
    e.setPitch(Mth.clamp(mc.player.getViewXRot(pt), -15.0F, 90.0F));
    e.setRoll(0.0F);
  }

  // A fixed FOV keeps the camera view stable regardless of the player's settings.
  private static void fov(ViewportEvent.ComputeFov e) {
    if (active != null) {
      e.setFOV(82.0);
    }
  }

  /**
   * Hides the first-person hand while the view is on the drone.
   */
  private static void hand(RenderHandEvent e) {
    if (active != null) {
      e.setCanceled(true);
    }
  }

  /**
   * Cancels every vanilla GUI layer except chat, so only the OSD drawn in gui() and chat stay on
   * screen.
   */
  private static void layer(RenderGuiLayerEvent.Pre e) {
    if (active != null && !e.getName().equals(VanillaGuiLayers.CHAT)) {
      e.setCanceled(true);
    }
  }

  private static void gui(RenderGuiEvent.Post e) {
    if (active == null) {
      return;
    }
    drawOsd(e.getGuiGraphics(), active);
  }

  /**
   * Draws the on-screen display from drone state. It is drawn each rendered frame, while the blink
   * timers advance only in fly().
   */
  private static void drawOsd(GuiGraphics g, MavicEntity drone) {
    Minecraft mc = Minecraft.getInstance();
    Font f = mc.font;
    int w = g.guiWidth();
    int h = g.guiHeight();
    LocalPlayer p = mc.player;

    // Jamming: random grey snow growing with the jam level.
    float jam = drone.jam();
    if (jam > 0.2F) {
      // The snow grows with jam squared. At jam 0.5, 30 squares are drawn, each 6–23 pixels across
      // in a grey from 40 to 119.
      int n = (int) (jam * jam * 120.0F);
      for (int i = 0; i < n; i++) {
        int x = NOISE.nextInt(w);
        int y = NOISE.nextInt(h);
        int s = 6 + NOISE.nextInt(18);
        int c = 40 + NOISE.nextInt(80);
        g.fill(x, y, x + s, y + s, 0xC0000000 | c << 16 | c << 8 | c);
      }
    }

    // Top bar — flight mode / GPS / battery / link.
    g.fill(0, 0, w, 15, 0x70000000);
    final int white = 0xFFFFFFFF;
    final int warn = 0xFFFF5040;
    final int ok = 0xFF7CFC8A;
    // Treats 4800 as a full reading. A battery() of 960 gives 0.2, and below that the readout
    // turns to the warning colour.
    float bat = drone.battery() / 4800.0F;
    boolean atti = jam > 0.5F;
    // Jam above 0.5 overrides the drone's mode. Otherwise mode 0 shows P-GPS and any other value
    // shows RTH.
    String mode = atti
        ? "ATTI"                       // jammed → attitude-stabilized
        : drone.mode() == 0
            ? "P-GPS" : "RTH";
    g.drawString(f, mode, 6, 4, atti ? warn : ok, true);
    // Satellite count drops with jam. For example, jam 0.3 shows 14 − 3 = 11.
    String sats = atti ? "GPS 0" : "GPS " + (14 - Math.round(jam * 10.0F));
    g.drawString(f, sats, 50, 4, atti ? warn : white, true);
    String batS = String.format(Locale.ROOT, "%d%%", Math.round(bat * 100.0F));
    g.drawString(f, batS, w - 6 - f.width(batS), 4, bat < 0.2F ? warn : white, true);

    // RC link bars (4 ticks) — fade from 60% of range to zero at full range, reduced by jam.
    double dist = p == null ? 0.0 : p.distanceTo(drone);
    // Full up to 60% of range, then falls to zero at full range, then scaled by 1 − jam. At range
    // 100 and distance 80, the base is 1 − 20/40 = 0.5.
    float lq = (float) Mth.clamp(
        1.0 - (dist - drone.range() * 0.6) / (drone.range() * 0.4), 0.0, 1.0)
        * (1.0F - jam);
    // A quality of 0.5 gives 2 bars, shown as "RC ||..".
    int bars = Math.max(0, Math.min(4, Math.round(lq * 4.0F)));
    String sig = "|".repeat(bars) + ".".repeat(4 - bars);
    g.drawString(f, "RC " + sig, w - 70, 4, lq < 0.3F ? warn : white, true);

    // Bottom bar — altitude / distance-home / speeds.
    int ground = drone.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
        Mth.floor(drone.getX()), Mth.floor(drone.getZ()));
    Vec3 homeP = drone.home();
    double hd = Math.hypot(drone.getX() - homeP.x, drone.getZ() - homeP.z);
    // Blocks per tick times 20 gives blocks per second.
    double hs = drone.getDeltaMovement().horizontalDistance() * 20.0;
    double vs = drone.getDeltaMovement().y * 20.0;
    String bottom = String.format(Locale.ROOT,
        "H %.0fm   D %.0fm   H.S %.1fm/s   V.S %.1fm/s",
        drone.getY() - ground, hd, hs, vs);
    g.fill(0, h - 15, w, h, 0x70000000);
    g.drawString(f, bottom, w / 2 - f.width(bottom) / 2, h - 11, white, true);
    Component gren = Component.translatable("osd.advancedwar.grenades", drone.grenades());
    g.drawString(f, gren, 6, h - 26, drone.grenades() > 0 ? 0xFFFFD040 : 0xFF909090, true);

    int cx = w / 2;
    int cy = h / 2;
    // Four 7-pixel crosshair arms around the centre, leaving a small gap.
    g.fill(cx - 10, cy, cx - 3, cy + 1, white);
    g.fill(cx + 4, cy, cx + 11, cy + 1, white);
    g.fill(cx, cy - 10, cx + 1, cy - 3, white);
    g.fill(cx, cy + 4, cx + 1, cy + 11, white);
    // Shows the negated pitch, so looking straight down reads -90°.
    String gim = String.format(Locale.ROOT, "%.0f°", -drone.getXRot());
    g.drawString(f, gim, w - 30, cy - 4, 0xFFB0C8FF, true);
    // The 30-tick flash blinks 4 ticks on, 4 off.
    if (markFlash > 0 && (markFlash / 4) % 2 == 0) {
      Component c = Component.translatable("osd.advancedwar.marked");
      g.drawString(f, c, cx - f.width(c) / 2, cy + 16, 0xFFFFD040, true);
    }
    // Below 20% battery the warning blinks every 8 ticks. Jam over 0.3 blinks a warning every 5
    // ticks.
    if (bat < 0.2F && (flightTicks / 8) % 2 == 0) {
      Component c = Component.translatable("osd.advancedwar.battery");
      g.drawString(f, c, cx - f.width(c) / 2, cy + 28, warn, true);
    }
    if (jam > 0.3F && (flightTicks / 5) % 2 == 0) {
      Component c = Component.translatable("osd.advancedwar.jammed");
      g.drawString(f, c, cx - f.width(c) / 2, cy - 30, warn, true);
    }
  }
}
