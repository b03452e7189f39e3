/*
 * Gives client feedback while the player is actively using a LauncherItem: a narrower field of
 * view, timed tones, a HUD reticle with captions, and a line box in the world. Each public entry
 * point starts from aiming, which yields the launcher's MissileType or null, and returns at once
 * on null. Lock progress is only read from LockOn.state, never changed here. One colour scheme
 * runs through the HUD: red when locked, yellow while a lock builds, green otherwise.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.item.LauncherItem;
import com.talvitia.advancedwar.item.LockOn;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The lock-on feedback while using a launcher: FOV zoom, a bracket reticle
 * that closes as the lock builds, status and range captions, lock and search
 * tones, and an in-world box around the tracked point (red once locked).
 */
public final class LockHud {
    private LockHud() {}

    /** The missile type of the launcher being used, or null. */
    @Nullable
    private static MissileType aiming(Player p) {
        // Only an item in active use counts, so simply holding a launcher changes nothing.
        if (p == null || !p.isUsingItem()) return null;
        ItemStack s = p.getUseItem();
        return s.getItem() instanceof LauncherItem li ? li.type : null;
    }

    /** FOV factor (<1 = zoom) while scoped; precision weapons zoom deeper. */
    public static float fovModifier(Player p) {
        MissileType t = aiming(p);
        if (t == null) return 1f;
        // A smaller factor narrows the view more; guidance kinds not listed fall back to 0.70.
        return switch (t.guidance) {
            case TOP_ATTACK -> 0.30f;
            case SACLOS -> 0.35f;
            case OVERFLY -> 0.60f;
            default -> 0.70f;
        };
    }

    /** Lock tone while locked, search tone while tracking or seeking. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        MissileType t = aiming(p);
        // Types that fire without a lock get no tones.
        if (t == null || !LockOn.needsLock(t)) return;
        LockOn.State s = LockOn.state(p);
        long time = p.level().getGameTime();
        // Game time modulo a period spaces the tones: every 3 ticks when locked, every 6 while a
        // lock builds, and every 10, quieter and lower, for an IR seeker with nothing tracked.
        if (s.locked(t)) {
            if (time % 3 == 0) // lock tone while holding
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        ModRegistry.SND_LOCK_TONE.get(), 1f, 0.6f));
        } else if (s.ticks > 0) {
            if (time % 6 == 0)
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        ModRegistry.SND_LOCK_SEARCH.get(), 1f, 0.5f));
        } else if (time % 10 == 0 && t.guidance == MissileType.Guidance.IR_HOMING) {
            // quiet seeking sound for IR seekers even without a tracked point
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    ModRegistry.SND_LOCK_SEARCH.get(), 0.75f, 0.25f));
        }
    }

    public static void renderHud(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        MissileType t = aiming(p);
        if (t == null || mc.options.hideGui) return;

        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        LockOn.State s = LockOn.state(p);
        boolean locked = s.locked(t);
        int color = locked ? 0xFFFF3030 : (s.ticks > 0 ? 0xFFFFD040 : 0xFF40FF40);

        // Scope overlay for top-attack and SACLOS launchers.
        if (t.guidance == MissileType.Guidance.TOP_ATTACK
                || t.guidance == MissileType.Guidance.SACLOS) {
            int w = g.guiWidth(), h = g.guiHeight();
            // The scope is a square of half-side r centred on screen, and the four fills shade
            // everything outside it. A 480x270 GUI gives r = 125. The crosshair arms stop 12 px
            // from the centre to leave room for the reticle.
            int r = Math.min(w, h) / 2 - 10;
            g.fill(0, 0, w, cy - r, 0xB0000000);
            g.fill(0, cy + r, w, h, 0xB0000000);
            g.fill(0, cy - r, cx - r, cy + r, 0xB0000000);
            g.fill(cx + r, cy - r, w, cy + r, 0xB0000000);
            g.renderOutline(cx - r, cy - r, 2 * r, 2 * r, 0xFF40FF40);
            g.fill(cx - r, cy, cx - 12, cy + 1, 0xFF40FF40);
            g.fill(cx + 12, cy, cx + r, cy + 1, 0xFF40FF40);
            g.fill(cx, cy - r, cx + 1, cy - 12, 0xFF40FF40);
            g.fill(cx, cy + 12, cx + 1, cy + r, 0xFF40FF40);
        }

        // Reticle brackets: open while searching/none, snap closed on lock
        int gate = locked ? 10 : 18 - Math.min(8, s.ticks / 3);
        bracket(g, cx, cy, gate, color);
        // Status caption
        String key = !LockOn.needsLock(t) ? "hud.advancedwar.ready"
                : locked ? "hud.advancedwar.locked"
                : s.ticks > 0 ? "hud.advancedwar.tracking" : "hud.advancedwar.search";
        g.drawCenteredString(mc.font, Component.translatable(key), cx, cy + 26, color);
        g.drawCenteredString(mc.font, Component.translatable(t.translationKey()), cx, cy + 38, 0xFFC0C0C0);
        if (s.point != null) {
            // Straight-line distance from the eye to the tracked point, truncated to whole blocks.
            int d = (int) s.point.distanceTo(p.getEyePosition());
            g.drawCenteredString(mc.font, d + " m", cx, cy - 34, color);
        }
        // Lock build-up bar
        if (LockOn.needsLock(t) && !locked && s.ticks > 0) {
            int w = 40;
            // The bar fills a 40 px track in proportion to progress: 15 of 30 lock ticks fills 20
            // px.
            int fill = w * s.ticks / LockOn.lockTime(t);
            g.fill(cx - w / 2, cy + 50, cx - w / 2 + fill, cy + 52, color);
        }
    }

    /**
     * Draws the four L-shaped corners of a square of half-size r. Each arm is r/2 long and one
     * pixel thick.
     */
    private static void bracket(GuiGraphics g, int cx, int cy, int r, int color) {
        int l = r / 2;
        g.fill(cx - r, cy - r, cx - r + l, cy - r + 1, color);
        g.fill(cx - r, cy - r, cx - r + 1, cy - r + l, color);
        g.fill(cx + r - l, cy - r, cx + r, cy - r + 1, color);
        g.fill(cx + r - 1, cy - r, cx + r, cy - r + l, color);
        g.fill(cx - r, cy + r - 1, cx - r + l, cy + r, color);
        g.fill(cx - r, cy + r - l, cx - r + 1, cy + r, color);
        g.fill(cx + r - l, cy + r - 1, cx + r, cy + r, color);
        g.fill(cx + r - 1, cy + r - l, cx + r, cy + r, color);
    }

    /** In-world lock box around the tracked entity or point. */
    public static void renderWorld(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        MissileType t = aiming(p);
        if (t == null || !LockOn.needsLock(t)) return;
        LockOn.State s = LockOn.state(p);
        // No box is drawn without a tracked point or before the lock has started building.
        if (s.point == null || s.ticks <= 0) return;
        boolean locked = s.locked(t);
        Entity e = LockOn.lockedEntity(p, s);
        // A resolved entity gets its bounding box grown by 0.3; a bare point gets a cube 1.6 wide.
        // The box is shifted by minus the camera position to put it in camera-relative
        // coordinates.
        AABB box = (e != null ? e.getBoundingBox().inflate(0.3) : new AABB(s.point, s.point).inflate(0.8))
                .move(-cam.x, -cam.y, -cam.z);
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        // Locking drops green to 0.15 for a red box; otherwise green 0.85 gives yellow.
        float r = locked ? 1.0f : 1.0f, gr = locked ? 0.15f : 0.85f, b = 0.10f;
        LevelRenderer.renderLineBox(pose, vc, box, r, gr, b, 1.0f);
        // Ending the line batch here draws the box at once instead of leaving it in the shared
        // buffer.
        buffers.endBatch(RenderType.lines());
    }
}
