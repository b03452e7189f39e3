package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.defense.client.FpvClient;
import com.talvitia.advancedwar.recon.OrlanEntity;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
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

/** Camera view from a watched Orlan: the camera entity is set to the drone, own
 *  movement input is blanked, interaction keys and the hand are suppressed, and
 *  a screen-space surveillance display is drawn over the world view. Ends on the
 *  exit key, when the drone is removed or no longer tracked by the client level,
 *  and on logout. HUD layers other than chat are cancelled while watching. */
public final class OrlanCam {
	/**
	 * Static-only holder; all state below is shared by the single client and read by the event
	 * listeners.
	 */
	private OrlanCam() {}

	/**
	 * Non-null exactly while the drone view is active; every listener tests it first.
	 */
	private static OrlanEntity watched;
	/**
	 * Camera mode captured by watch() and put back by stop().
	 */
	private static CameraType savedCamera;
	private static int ticks;
	private static final RandomSource NOISE = RandomSource.create();

	public static void init() {
		NeoForge.EVENT_BUS.addListener(OrlanCam::tick);
		NeoForge.EVENT_BUS.addListener(OrlanCam::input);
		NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
			if (watched != null) {
				e.setCanceled(true);
				// Stops the arm-swing animation as well as the interaction itself.
				e.setSwingHand(false);
			}
		});
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
			if (watched != null) e.setFOV(55);
		});
		NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
			if (watched != null) e.setCanceled(true);
		});
		NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
			// Chat stays visible so messages can still be read while watching.
			if (watched != null && !e.getName().equals(VanillaGuiLayers.CHAT)) e.setCanceled(true);
		});
		NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> {
			if (watched != null) drawOsd(e.getGuiGraphics(), watched);
		});
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles e) -> angles(e));
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
			if (watched != null) stop();
		});
	}

	public static boolean watching() { return watched != null; }

	public static void watch(OrlanEntity drone) {
		Minecraft mc = Minecraft.getInstance();
		// Saved before forcing first person, so stop() can restore the player's own choice; a
		// switch between drones keeps the camera saved by the first.
		if (watched == null) savedCamera = mc.options.getCameraType();
		watched = drone;
		ticks = 0;
		// First person renders from the drone's own viewpoint rather than from behind it.
		mc.options.setCameraType(CameraType.FIRST_PERSON);
		mc.setCameraEntity(drone);
		mc.player.displayClientMessage(
				Component.translatable("message.advancedwar.orlan_camera",
						FpvClient.EXIT.getTranslatedKeyMessage()), true);
	}

	private static void stop() {
		Minecraft mc = Minecraft.getInstance();
		// Resets to the player only if the view still shows the drone or some non-player entity; a
		// camera already back on the local player is left alone.
		if (mc.getCameraEntity() == watched || !(mc.getCameraEntity() instanceof LocalPlayer)) {
			mc.setCameraEntity(mc.player);
		}
		// Null only if watch() was never called.
		if (savedCamera != null) mc.options.setCameraType(savedCamera);
		watched = null;
	}

	private static void tick(ClientTickEvent.Post e) {
		if (watched == null) return;
		ticks++;
		Minecraft mc = Minecraft.getInstance();
		boolean exit = false;
		while (FpvClient.EXIT.consumeClick()) exit = true;
		if (exit || watched.isRemoved() || mc.player == null || mc.level == null
				|| mc.level.getEntity(watched.getId()) != watched) {
			stop();
		}
	}

	private static void input(MovementInputUpdateEvent e) {
		if (watched == null) return;
		Input input = e.getInput();
		// Zeroing all movement keeps the player standing still while the view is on the drone.
		input.forwardImpulse = 0;
		input.leftImpulse = 0;
		input.right = input.left = input.down = input.up = input.jumping = input.shiftKeyDown = false;
	}

	/** Camera follows the player's look, pitch clamped to 10..90 degrees, no roll. */
	private static void angles(ViewportEvent.ComputeCameraAngles e) {
		Minecraft mc = Minecraft.getInstance();
		if (watched == null || mc.player == null) return;
		float partial = (float) e.getPartialTick();
		e.setYaw(mc.player.getViewYRot(partial));
		// Positive pitch looks down, so the view never goes above 10 degrees below the horizon.
		e.setPitch(Mth.clamp(mc.player.getViewXRot(partial), 10f, 90f));
		e.setRoll(0f);
	}

	/** Green surveillance display: centre reticle, frame brackets, position and
	 *  height readout, flight timer, interference streaks and a blinking banner
	 *  while jammed. */
	private static void drawOsd(GuiGraphics g, OrlanEntity drone) {
		Font font = Minecraft.getInstance().font;
		int w = g.guiWidth(), h = g.guiHeight();
		float jam = drone.jam();
		// Interference streaks that thicken with the jam level.
		if (jam > 0.2f) {
			// Quadratic in jam: 0.5 gives 40 streaks, 1.0 gives 160; below the 0.2 cut-off none
			// are drawn.
			int dots = (int) (jam * jam * 160);
			for (int i = 0; i < dots; i++) {
				int y = NOISE.nextInt(h), x = NOISE.nextInt(w);
				// Streak length is 20 to 20 + w/3 - 1 pixels, clipped at the right edge.
				int len = 20 + NOISE.nextInt(w / 3);
				int c = 120 + NOISE.nextInt(120);
				// Grey level 120 to 239 at alpha 0x90, so the world remains partly visible.
				g.fill(x, y, Math.min(w, x + len), y + 1, 0x90000000 | (c << 16) | (c << 8) | c);
			}
		}
		int green = 0xFF8CFF8C, warn = 0xFFFF5040;
		int cx = w / 2, cy = h / 2;
		// Reticle.
		g.fill(cx - 16, cy, cx - 4, cy + 1, green);
		g.fill(cx + 5, cy, cx + 17, cy + 1, green);
		g.fill(cx, cy - 16, cx + 1, cy - 4, green);
		g.fill(cx, cy + 5, cx + 1, cy + 17, green);
		// Frame brackets.
		for (int sx : new int[] { -1, 1 }) for (int sy : new int[] { -1, 1 }) {
			// Brackets sit a quarter of the screen from the centre; their 14 px horizontal and 10
			// px vertical arms point back towards the centre.
			int x = cx + sx * (w / 4), y = cy + sy * (h / 4);
			g.fill(Math.min(x, x - sx * 14), y, Math.max(x, x - sx * 14) + 1, y + 1, green);
			g.fill(x, Math.min(y, y - sy * 10), x + 1, Math.max(y, y - sy * 10) + 1, green);
		}
		// Top bar.
		int ground = drone.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
				Mth.floor(drone.getX()), Mth.floor(drone.getZ()));
		String phase = Component.translatable("osd.advancedwar.orlan_phase." + drone.phase()).getString();
		g.drawString(font, "ORLAN-10  " + phase, 6, 6, green, true);
		g.drawString(font, String.format(Locale.ROOT, "X %d  Z %d  H %d",
				(int) drone.getX(), (int) drone.getZ(), (int) (drone.getY() - ground)), 6, 18, green, true);
		// At 20 ticks per second: 1500 ticks shows 01:15. Minutes are not wrapped.
		String timer = String.format(Locale.ROOT, "%02d:%02d", ticks / 1200, ticks / 20 % 60);
		g.drawString(font, timer, w - 6 - font.width(timer), 6, green, true);
		// Banner is shown for 5 ticks and hidden for 5 ticks while jam is above 0.3.
		if (jam > 0.3f && ticks / 5 % 2 == 0) {
			Component msg = Component.translatable("osd.advancedwar.jammed");
			g.drawString(font, msg, cx - font.width(msg) / 2, cy - 34, warn, true);
		}
	}
}
