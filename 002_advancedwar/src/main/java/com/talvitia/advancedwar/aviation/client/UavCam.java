/*
 * Client-side drone view that is active while the local player spectates a UavEntity. Listeners
 * registered in init freeze the body, clamp the camera, turn zoom into FOV, and replace hand,
 * click and vanilla HUD handling with an on-screen display. Each client tick, stabilise turns the
 * view onto a held designation, aim raycasts the crosshair into laser/laserOn, and key presses
 * become UavNet.Control packets; the laser is also shared on the datalink. During world rendering,
 * project converts thermal target boxes and the laser spot into GUI coordinates (HOT,
 * spotOnScreen), which osd reads in the GUI pass. All state is static; designation state is
 * cleared on the first tick without an active drone.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.aviation.FlareEntity;
import com.talvitia.advancedwar.aviation.UavEntity;
import com.talvitia.advancedwar.aviation.UavKind;
import com.talvitia.advancedwar.aviation.UavNet;
import com.talvitia.advancedwar.defense.client.FpvClient;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.recon.client.MavicClient;
import com.talvitia.advancedwar.vehicle.VehicleEntity;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Drone camera + laser designator + thermal + free look (no roll). */
public final class UavCam {

    /**
     * Toggles the thermal view in tick, default key N.
     */
    public static final KeyMapping THERMAL = new KeyMapping("key.advancedwar.uav_thermal",
            InputConstants.Type.KEYSYM, InputConstants.KEY_N, "key.categories.advancedwar");

    /**
     * Field of view in degrees, indexed by zoom; each step roughly halves it, and the OSD labels
     * index n as x(1<<n), so index 2 shows x4 at 16.5°.
     */
    private static final float[] ZOOM = {66f, 33f, 16.5f, 8.2f, 4.1f};
    /**
     * Used only for the no-link snow in osd.
     */
    private static final RandomSource NOISE = RandomSource.create();
    /**
     * zoom indexes ZOOM, weapon is 0 for missiles or 1 for bombs, ticks counts client ticks in
     * drone view and drives the datalink cadence and blinking.
     */
    private static int zoom, weapon, ticks;
    /**
     * Not cleared when the view ends, so thermal mode carries into the next drone session.
     */
    private static boolean thermal;
    /** Laser designation: where the crosshair ray ends. */
    private static @Nullable Vec3 laser;
    /** Last laser position shared on the datalink. */
    private static @Nullable Vec3 sent;
    /**
     * Entity the crosshair ray hit, or null when it ended on terrain.
     */
    private static @Nullable Entity laserOn;
    /**
     * Entity id sent with the last shared laser; -1 means none, matching the id that send uses for
     * null.
     */
    private static int sentOn = -1;
    /** Frozen designation: held while the aim stays still from one tick to the next. */
    private static @Nullable Vec3 hold;
    /**
     * While alive, the hold point follows this entity's box centre.
     */
    private static @Nullable Entity holdOn;
    /**
     * Rotation recorded at the end of the previous tick; NaN makes every comparison in stabilise
     * fail, so the first tick counts as motion and starts with no hold.
     */
    private static float setYaw = Float.NaN, setPitch = Float.NaN;

    /**
     * Screen rectangles {x0, y0, x1, y1} of thermal targets, rebuilt each frame by project.
     */
    private static final java.util.List<float[]> HOT = new java.util.ArrayList<>();
    /**
     * GUI position {x, y} of the designated spot, or null when there is none or it is behind the
     * camera.
     */
    private static @Nullable float[] spotOnScreen;

    private UavCam() {}

    /**
     * Each listener below checks active() first, so it has no effect outside the drone view.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(UavCam::tick);

        // Freeze the body: only the camera rotates.
        NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent e) -> {
            if (active() == null) return;
            var in = e.getInput();
            // Zeroing impulses and movement flags keeps the spectator body still while the mouse
            // still turns the view.
            in.forwardImpulse = 0;
            in.leftImpulse = 0;
            in.right = in.left = in.down = in.up = in.jumping = in.shiftKeyDown = false;
        });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles e) -> {
            var mc = Minecraft.getInstance();
            if (active() == null || mc.player == null) return;
            float pt = (float) e.getPartialTick();
            // Camera follows the player's view, pitch clamped to look downwards, no roll.
            e.setYaw(mc.player.getViewYRot(pt));
            // The 5..90 range is the same clamp used by aim and stabilise, so the laser ray always
            // matches the camera centre.
            e.setPitch(Mth.clamp(mc.player.getViewXRot(pt), 5f, 90f));
            e.setRoll(0f);
        });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
            // The zoom index picks the FOV directly.
            if (active() != null) e.setFOV(ZOOM[zoom]);
        });
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent e) -> {
            if (active() == null) return;
            // One step per scroll event whatever its size; scrolling up narrows the view, clamped
            // to indices 0..4, and cancelling stops the default scroll handling.
            zoom = Mth.clamp(zoom + (e.getScrollDeltaY() > 0 ? 1 : -1), 0, ZOOM.length - 1);
            e.setCanceled(true);
        });
        // Clicks become drone orders instead of hand interactions.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            var u = active();
            if (u == null) return;
            // Cancelling without a swing suppresses the hand action and arm animation; the order
            // comes from the click count drained in tick.
            e.setCanceled(true);
            e.setSwingHand(false);
            // The orders themselves are sent once per click from the tick loop.
        });
        NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
            // No held item is drawn over the camera image.
            if (active() != null) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            if (active() == null) return;
            var n = e.getName();
            // Every layer except chat and overlay messages is hidden, so the OSD replaces the
            // crosshair, hotbar and the rest.
            if (!n.equals(VanillaGuiLayers.CHAT) && !n.equals(VanillaGuiLayers.OVERLAY_MESSAGE))
                e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Pre e) -> {
            UavEntity u = active();
            // The OSD is drawn before the GUI layers, using data project filled in this frame.
            if (u != null) osd(e.getGuiGraphics(), u);
        });
        // Project thermal targets and the designation into HUD space every frame.
        NeoForge.EVENT_BUS.addListener(UavCam::project);
    }

    // ── accessors for the overlay layer ──
    public static boolean thermalView() { return thermal && active() != null; }

    // ── state helpers ──
    public static @Nullable UavEntity active() {
        var mc = Minecraft.getInstance();
        // Drone view has no flag of its own: it exists only while the player is a spectator whose
        // camera entity is a UavEntity.
        return mc.player != null && mc.player.isSpectator()
                && mc.getCameraEntity() instanceof UavEntity u ? u : null;
    }

    /**
     * Packs one order; act values used here are 0 share laser, 1 to 3 the three click orders, 4
     * laser off, 5 and 6 with the exit and home keys; arg carries the weapon or mark kind.
     */
    private static void send(int act, Vec3 mark, @Nullable Entity on, int arg) {
        PacketDistributor.sendToServer(new UavNet.Control(act, mark.x, mark.y, mark.z,
                on == null ? -1 : on.getId(), arg));
    }

    // ── per tick ──
    private static void tick(ClientTickEvent.Pre e) {
        var mc = Minecraft.getInstance();
        UavEntity u = active();
        // Leaving drone view drops designation, hold and recorded angles; NaN angles make the next
        // session's first tick count as motion.
        if (u == null) { hold = null; sent = null; laser = null; holdOn = null; laserOn = null; setPitch = Float.NaN; setYaw = Float.NaN; ticks = 0; return; }
        ticks++;

        // Stabilise runs before aim so the ray uses the rotation turned onto the hold; the angles
        // recorded below then include that turn, so only mouse motion between ticks breaks the
        // hold.
        stabilise(mc, u);
        aim(mc, u);

        // Start a new hold on the current designation.
        if (hold == null) { hold = laser; holdOn = laserOn; }
        setYaw = mc.player.getYRot();
        setPitch = mc.player.getXRot();

        // A link code of 0 means no link; orders and datalink sharing both require it.
        boolean link = u.link() != 0;

        // A kind without bombs always fires missiles.
        if (u.kind().bombs <= 0) weapon = 0;
        // Weapon select (1 missiles / 2 bombs) rides the hotbar keys.
        for (int i = 0; i < mc.options.keyHotbarSlots.length; i++)
            while (mc.options.keyHotbarSlots[i].consumeClick()) {
                // Slot 1 picks missiles and slot 2 bombs (only with bombs); clicks on the other
                // slot keys are drained and ignored.
                if (i == 0) weapon = 0;
                if (i == 1 && u.kind().bombs > 0) weapon = 1;
            }

        while (mc.options.keyAttack.consumeClick()) order(u, 1);
        while (mc.options.keyUse.consumeClick()) order(u, 2);
        while (mc.options.keyPickItem.consumeClick()) order(u, 3);

        while (THERMAL.consumeClick()) thermal = !thermal;
        // Leaving the view switches off a laser that was shared, before the seat is left.
        while (MavicClient.HOME.consumeClick()) { laserOff(); send(6, u.position(), null, 0); }
        // Same pattern as the home key above: the shared spot is cleared with act 4 before act 5
        // is sent from the drone's position.
        while (FpvClient.EXIT.consumeClick()) { laserOff(); send(5, u.position(), null, 0); }

        // Laser over the datalink every third tick, only when it changed. Suppressed when the link is down.
        if (link && laser != null && ticks % 3 == 0) {
            int on = laserOn == null ? -1 : laserOn.getId();
            // Resends only when the spot moved more than about 0.71 blocks (squared distance 0.5)
            // or the target changed; a 0.5-block move gives 0.25 and is not sent.
            if (sent == null || sent.distanceToSqr(laser) > 0.5 || on != sentOn) {
                send(0, laser, laserOn, 0);
                // Remembered so unchanged designations aren't resent and laserOff knows what to
                // clear.
                sent = laser; sentOn = on;
            }
        }
        // The crosshair left the ground and every target: the shared laser is switched off.
        if (link && laser == null) laserOff();
    }

    /** Sends LASER_OFF once for a laser spot that was shared on the datalink. */
    private static void laserOff() {
        // Clearing sent makes repeated calls while the laser stays off send a single packet.
        if (sent != null) { send(4, sent, null, 0); sent = null; }
    }

    private static void order(UavEntity u, int btn) {
        // Without link or designation the click is drained and dropped.
        if (u.link() == 0 || laser == null) return;   // no orders without link or designation
        switch (btn) {
            // Attack fires the selected weapon at the designation.
            case 1 -> send(1, laser, laserOn, weapon);
            // Use marks the designation with a kind derived from the hit entity.
            case 2 -> send(2, laser, laserOn, markKind(laserOn));
            // Pick sends only the point, never an entity.
            default -> send(3, laser, null, 0);
        }
    }

    /**
     * Order matters: vehicles give 1, players and Enemy mobs give 0, and null or any other entity
     * gives 4.
     */
    private static int markKind(@Nullable Entity on) {
        // 1 = vehicle, 0 = player or hostile mob, 4 = anything else.
        if (on instanceof VehicleEntity) return 1;
        if (!(on instanceof Player) && !(on instanceof Enemy)) return 4;
        return 0;
    }

    /** Free look, but while the view stays still since the last tick the camera is turned onto the
     *  held designation (following its entity if it has one). Any mouse motion breaks the hold. */
    private static void stabilise(net.minecraft.client.Minecraft mc, UavEntity u) {
        // Compares this tick's rotation with the one recorded at the end of the last tick, within
        // 0.001 degrees.
        boolean still = Math.abs(mc.player.getYRot() - setYaw) < 1e-3f
                && Math.abs(mc.player.getXRot() - setPitch) < 1e-3f;
        // Moving the mouse drops the hold, so the camera is free until the view rests again.
        if (!still) { hold = null; holdOn = null; return; }
        // A dead entity leaves the hold at its last tracked centre.
        if (holdOn != null && holdOn.isAlive()) hold = holdOn.getBoundingBox().getCenter(); // mark follows the entity
        if (hold == null) return;
        // Face the held spot.
        Vec3 eye = u.getEyePosition();
        double dx = hold.x - eye.x, dy = hold.y - eye.y, dz = hold.z - eye.z;
        // Yaw 0 faces +Z; a target 10 blocks east (dx 10, dz 0) gives atan2(-10, 0) = -90°, facing
        // +X.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Positive pitch looks down: a target 10 blocks below and 10 away horizontally gives
        // -atan2(-10, 10) = 45°.
        float pitch = (float) Mth.clamp(-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), 5.0, 90.0);
        // Setting the previous angles to the current ones makes frame interpolation run from here
        // to the new angle.
        mc.player.yRotO = mc.player.getYRot();
        mc.player.xRotO = mc.player.getXRot();
        // Adding the wrapped difference keeps yaw continuous: current 350 and target -10 give a
        // difference of 0, so yaw stays 350.
        mc.player.setYRot(mc.player.getYRot() + Mth.wrapDegrees(yaw - mc.player.getYRot()));
        mc.player.setXRot(pitch);
    }

    /** Raycast the camera centre (the crosshair) through the world and through entities.
     *  The nearest hit along the line wins, so anything behind terrain isn't lased. */
    private static void aim(Minecraft mc, UavEntity u) {
        Vec3 from = u.getEyePosition();
        // Same pitch clamp as the camera so the ray leaves through the screen centre.
        Vec3 dir = Vec3.directionFromRotation(Mth.clamp(mc.player.getXRot(), 5f, 90f), mc.player.getYRot());
        // Designation range is 700 blocks.
        Vec3 to = from.add(dir.scale(700));
        BlockHitResult bh = mc.level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, u));
        Vec3 best = bh.getType() == HitResult.Type.MISS ? null : bh.getLocation();
        // With no block hit, entities up to the full 700 blocks still count.
        double bestD = best == null ? 700 : best.distanceTo(from);
        Entity hit = null;
        // Entities are searched only up to the block hit, in a box grown by 3, the most the
        // tolerance below reaches within 700 blocks.
        AABB box = new AABB(from, from.add(dir.scale(bestD))).inflate(3);
        for (Entity en : mc.level.getEntities(u, box, en -> en.isAlive() && !en.isSpectator()
                && en != mc.player && !(en instanceof FlareEntity) && !(en instanceof Projectile)
                && !(en instanceof net.minecraft.world.entity.item.ItemEntity) && !(en instanceof ExperienceOrb)
                // Smoke and the drone itself are never designated.
                && !(en instanceof com.talvitia.advancedwar.defense.SmokeEntity) && !(en instanceof UavEntity))) {
            // Distance-scaled inflate so distant targets stay designatable.
            double tol = Math.max(0.4, en.position().distanceTo(from) * 0.004);
            // Tolerance is 0.4 up to 100 blocks, then grows, e.g. 1.0 at 250 blocks, so far
            // targets are easier to hit.
            var c = en.getBoundingBox().inflate(tol).clip(from, from.add(dir.scale(bestD)));
            // Strictly nearer hits replace the best, so the nearest entity in front of terrain
            // wins.
            if (c.isPresent() && c.get().distanceTo(from) < bestD) {
                bestD = c.get().distanceTo(from); hit = en; best = c.get();
            }
        }
        // Both become null when nothing lies within 700 blocks.
        laser = best;
        laserOn = hit;
    }

    // ── projection: world → HUD, using the SAME matrices the world was rendered with ──
    private static void project(RenderLevelStageEvent e) {
        // Runs once per frame at the entities stage; clearing before the active check means a
        // frame outside drone view leaves nothing stale for the HUD.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        UavEntity u = active();
        HOT.clear();
        spotOnScreen = null;
        if (u == null) return;
        Minecraft mc = Minecraft.getInstance();
        // These are the matrices the world was drawn with, so projected marks line up with what is
        // on screen.
        org.joml.Matrix4f mv = e.getModelViewMatrix(), proj = e.getProjectionMatrix();
        Vec3 cam = e.getCamera().getPosition();
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // Boxes only in thermal; the laser dot always shows.
        if (thermal) for (Entity en : mc.level.entitiesForRendering()) {
            if (en == u || en == mc.player) continue;
            if (!(en instanceof LivingEntity || en instanceof VehicleEntity
                    || en instanceof com.talvitia.advancedwar.api.AirTarget
                    || en instanceof FlareEntity)) continue;
            if (en.distanceToSqr(cam) > 600 * 600) continue;
            float[] r = rect(en.getBoundingBox(), cam, mv, proj, w, h);
            if (r != null) HOT.add(r);
        }
        // A live target is marked at its current box centre, otherwise at the raycast point.
        Vec3 s = laserOn != null && laserOn.isAlive() ? laserOn.getBoundingBox().getCenter() : laser;
        if (s != null) {
            float[] p = point(s, cam, mv, proj, w, h);
            if (p != null) spotOnScreen = p;
        }
    }

    /** World point → GUI coords (top-left origin). Null when behind the camera. */
    @Nullable
    private static float[] point(Vec3 p, Vec3 cam, org.joml.Matrix4f mv, org.joml.Matrix4f proj, int w, int h) {
        // Coordinates are made camera-relative before the model-view transform, matching how cam
        // is subtracted for every point.
        org.joml.Vector4f v = new org.joml.Vector4f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z), 1);
        mv.transform(v);
        proj.transform(v);
        // A clip-space w near or below zero means the point is behind the camera, where the divide
        // would flip it.
        if (v.w <= 0.01f) return null;
        // Normalised device coordinates map -1..1 to 0..w and, flipped, to 0..h; centre (0, 0)
        // gives (w/2, h/2).
        return new float[]{(v.x / v.w * 0.5f + 0.5f) * w, (1f - (v.y / v.w * 0.5f + 0.5f)) * h};
    }

    @Nullable
    private static float[] rect(AABB b, Vec3 cam, org.joml.Matrix4f mv, org.joml.Matrix4f proj, int w, int h) {
        // Extremes start inverted so the first corner sets them.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            // Bits of i pick min or max per axis: i = 5 (binary 101) gives maxX, minY, maxZ.
            float[] p = point(new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                    (i & 4) == 0 ? b.minZ : b.maxZ), cam, mv, proj, w, h);
            if (p == null) return null;   // any corner behind camera → skip the whole box
            x0 = Math.min(x0, p[0]); y0 = Math.min(y0, p[1]);
            x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]);
        }
        // Boxes wholly off-screen are dropped; partly visible ones are kept.
        if (x1 < 0 || y1 < 0 || x0 > w || y0 > h) return null;
        // At least 2 GUI pixels each way so distant targets stay visible.
        return new float[]{x0, y0, Math.max(x1, x0 + 2), Math.max(y1, y0 + 2)};
    }

    private static void osd(GuiGraphics g, UavEntity u) {
        var mc = Minecraft.getInstance();
        var f = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        final int green = 0xFFB8FFB0, warn = 0xFFFF5040, dim = 0xFF80A080;
        boolean link = u.link() != 0;

        // ── camera image ──
        if (thermal) {
            // Thermal darkens the whole view before the hot boxes are filled white.
            g.fill(0, 0, w, h, 0x8C1A1A1A);   // darkened image
            // Hot signatures light up white.
            for (float[] r : HOT) g.fill((int) r[0], (int) r[1], (int) Math.ceil(r[2]), (int) Math.ceil(r[3]), 0xC8F2F2F2);
        }
        if (!link) {
            // Without link, 400 random grey horizontal streaks are drawn each frame, plus a
            // centred warning.
            for (int i = 0; i < 400; i++) {           // analog snow
                int yy = NOISE.nextInt(h), xx = NOISE.nextInt(w), len = 10 + NOISE.nextInt(w / 2);
                int c = 100 + NOISE.nextInt(140);
                // Grey level c (100..239) goes into all three colour channels under a fixed alpha.
                g.fill(xx, yy, Math.min(w, xx + len), yy + 1, 0xB0000000 | (c << 16) | (c << 8) | c);
            }
            Component msg = Component.translatable("osd.advancedwar.uav.no_link");
            g.drawString(f, msg, w / 2 - f.width(msg) / 2, h / 2 - 30, warn, true);
        }

        // ── reticle: fixed cross + corner brackets ──
        int cx = w / 2, cy = h / 2;
        // Four arms leave a small gap around the centre pixel.
        g.fill(cx - 22, cy, cx - 5, cy + 1, green);
        g.fill(cx + 6, cy, cx + 23, cy + 1, green);
        g.fill(cx, cy - 22, cx + 1, cy - 5, green);
        g.fill(cx, cy + 6, cx + 1, cy + 23, green);
        // Corner brackets sit at a third of the width and height from centre, with a 16-pixel
        // horizontal and 12-pixel vertical arm pointing inward.
        for (int a : new int[]{-1, 1}) for (int b : new int[]{-1, 1}) {
            int bx = cx + a * (w / 3), by = cy + b * (h / 3);
            g.fill(Math.min(bx, bx - a * 16), by, Math.max(bx, bx - a * 16) + 1, by + 1, green);
            g.fill(bx, Math.min(by, by - b * 12), bx + 1, Math.max(by, by - b * 12) + 1, green);
        }

        // Mark the designated spot on screen — the laser point, projected.
        if (spotOnScreen != null && laser != null) {
            int sx = (int) spotOnScreen[0], sy = (int) spotOnScreen[1];
            // Colour switches every 4 ticks.
            int col = (ticks / 4) % 2 == 0 ? 0xFFFF4040 : 0xFFFFA040;   // blinking diamond
            // Draws a diamond outline of radius 4: for each column i, pixels at heights ±(4 -
            // |i|).
            for (int i = -4; i <= 4; i++) {
                int k = 4 - Math.abs(i);
                g.fill(sx + i, sy - k, sx + i + 1, sy - k + 1, col);
                g.fill(sx + i, sy + k, sx + i + 1, sy + k + 1, col);
            }
        }

        // ── model + flight phase ──
        String phase = Component.translatable("osd.advancedwar.uav.phase." + u.phase()).getString();
        // Model label plus phase, with a damage tag; the whole line turns to the warning colour
        // when damaged.
        String name = (u.kind() == UavKind.ORION ? "ORION" : "MQ-9 REAPER") + "   " + phase
                + (u.damaged() ? "   " + Component.translatable("osd.advancedwar.uav.damaged").getString() : "");
        g.drawString(f, name, 6, 6, u.damaged() ? warn : green, true);

        // ── left: location, altitude above ground, link, fuel ──
        int gy = u.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(u.getX()), Mth.floor(u.getZ()));
        g.drawString(f, String.format(Locale.ROOT, "X %d  Z %d  H %d",
                (int) u.getX(), (int) u.getZ(), (int) (u.getY() - gy)), 6, 18, green, true);
        Component linkTxt = Component.translatable("osd.advancedwar.uav.link." + u.link());
        g.drawString(f, linkTxt, 6, 30, link ? green : warn, true);
        // Fuel in ticks becomes seconds shown as m:ss: 2460 ticks gives 123 s, "2:03"; under 120
        // seconds it turns red.
        int fuel = u.fuel() / 20;
        g.drawString(f, Component.translatable("osd.advancedwar.uav.fuel",
                String.format(Locale.ROOT, "%d:%02d", fuel / 60, fuel % 60)), 6, 42,
                fuel < 120 ? warn : green, true);

        // ── right: weapons + zoom + mode ──
        String m = (weapon == 0 ? "> " : "  ") + Component.translatable(u.kind().missile.translationKey()).getString() + " x" + u.missiles();
        // Right-aligned; the "> " marker and brighter colour show the selected weapon.
        g.drawString(f, m, w - 6 - f.width(m), 6, weapon == 0 ? green : dim, true);
        // The bomb line exists only for kinds carrying bombs, matching the weapon-select rule in
        // tick.
        if (u.kind().bombs > 0) {
            String b = (weapon == 1 ? "> " : "  ") + Component.translatable(MissileTypes.GBU12.translationKey()).getString() + " x" + u.bombs();
            g.drawString(f, b, w - 6 - f.width(b), 18, weapon == 1 ? green : dim, true);
        }
        String fl = Component.translatable("osd.advancedwar.uav.flares", u.flares()).getString();
        g.drawString(f, fl, w - 6 - f.width(fl), 30, dim, true);
        // Magnification shown as x1 to x16 with the mode label.
        String z = String.format(Locale.ROOT, "x%d  %s", 1 << zoom, thermal ? "WHT" : "TV");
        g.drawString(f, z, w - 6 - f.width(z), 42, green, true);

        // ── bottom: laser designation ──
        if (laser != null) {
            // Distance is measured from the drone's position to the laser point.
            String l = Component.translatable("osd.advancedwar.uav.laser",
                    (int) laser.distanceTo(u.position()), (int) laser.x, (int) laser.y, (int) laser.z).getString();
            if (laserOn != null) l += "  [" + laserOn.getType().getDescription().getString() + "]";
            g.drawString(f, l, cx - f.width(l) / 2, h - 34, green, true);
            // Blinking warning at the reticle when smoke blocks the laser line of sight.
            if (com.talvitia.advancedwar.defense.SmokeEntity.blocks(u.level(), u.getEyePosition(), laser)) {
                // The smoke warning blinks every 6 ticks.
                Component c = Component.translatable("osd.advancedwar.uav.smoke");
                g.drawString(f, c, cx - f.width(c) / 2, cy + 40,
                        (ticks / 6) % 2 == 0 ? 0xFFFF5040 : 0xFFFFB0A0, true);
            }
        } else {
            // Shown whenever the ray found nothing within range.
            Component c = Component.translatable("osd.advancedwar.uav.laser_none");
            g.drawString(f, c, cx - f.width(c) / 2, h - 34, dim, true);
        }
        // ── control hint ──
        Component help = Component.translatable("osd.advancedwar.uav.help",
                FpvClient.EXIT.getTranslatedKeyMessage(), THERMAL.getTranslatedKeyMessage());
        // The help line shows the current exit and thermal key bindings.
        g.drawString(f, help, cx - f.width(help) / 2, h - 16, dim, true);
    }
}
