package com.talvitia.advancedwar.rad.client;

import com.talvitia.advancedwar.rad.DosimeterItem;
import com.talvitia.advancedwar.rad.RadNet;
import com.talvitia.advancedwar.rad.RadRegistry;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side dosimeter instruments.
 *
 * <h3>HUD</h3>
 * Drawn while the dosimeter is in a hand: an arc gauge that log-maps the reading onto a dial,
 * digital rate/dose readouts, and the armor's protection figure.
 *
 * <h3>Geiger</h3>
 * A random click train whose rate grows with the same log-scaled reading that drives the needle,
 * so the eye and the ear agree about how hot it is.
 */
public final class RadClient {

    private static float rate;
    private static float dose;
    /**
     * 1 means nothing is blocked. The HUD shows (1 - protection) as the protection percentage.
     */
    private static float protection = 1f;
    /**
     * Far enough in the past that live() stays false until the first status arrives.
     */
    private static long received = -1000;
    private static float needle; // eased for display

    private RadClient() {}

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> hud(e.getGuiGraphics()));
    }

    public static void status(RadNet.Status s) {
        rate = s.rate();
        dose = s.dose();
        protection = s.protection();
        Minecraft mc = Minecraft.getInstance();
        received = mc.level == null ? 0 : mc.level.getGameTime();
    }

    private static boolean holding(LocalPlayer p) {
        return p.getMainHandItem().getItem() instanceof DosimeterItem || p.getOffhandItem().getItem() instanceof DosimeterItem;
    }

    private static boolean live() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.level != null
            && holding(mc.player)
            && mc.level.getGameTime() - received < 30; // readings older than 30 ticks are not shown
    }

    /** log10 of the reading above 1.5e-7 Sv/h, scaled so that 1 Sv/h is about 1; clamped to 0..1.2. */
    private static float level(float r) {
        // The floor keeps log10 away from zero and negative input. For 1 Sv/h, log10(1 / 1.5e-7) ≈
        // 6.82, and 6.82 / 6.8 ≈ 1.0. The 1.2 cap is reached near 21.7 Sv/h.
        return Mth.clamp((float) (Math.log10(Math.max(r, 1.5e-7f) / 1.5e-7f) / 6.8), 0f, 1.2f);
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!live() || mc.isPaused()) return;
        float x = level(rate * protection);
        // Ease the needle toward the reading.
        needle += (Math.min(1f, x) - needle) * 0.25f;

        // Clicks per second; at most four clicks per tick.
        float cps = 0.5f + 60f * x * x;
        int n = 0;
        // Each pass is one chance at min(1, expect). At expect = 2.3 that makes two sure clicks
        // plus one at 30%.
        for (float expect = cps / 20f; expect > 0 && n < 4; expect -= 1f) {
            if (mc.level.random.nextFloat() < Math.min(1f, expect)) n++;
        }
        for (int i = 0; i < n; i++) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                RadRegistry.SND_GEIGER.get(), 0.9f + mc.level.random.nextFloat() * 0.4f, 0.5f));
        }
    }

    // ---- HUD ----

    static String format(float svh) {
        if (svh >= 1f) return String.format(Locale.ROOT, "%.2f Sv/h", svh);
        if (svh >= 1e-3f) return String.format(Locale.ROOT, "%.1f mSv/h", svh * 1e3f);
        return String.format(Locale.ROOT, "%.2f \u03bcSv/h", svh * 1e6f);
    }

    private static void hud(GuiGraphics g) {
        if (!live()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        net.minecraft.client.gui.Font f = mc.font;

        // Panel in the lower-right corner.
        int w = 128, h = 74;
        int x = g.guiWidth() - w - 6;
        int y = g.guiHeight() - h - 30;

        g.fill(x, y, x + w, y + h, 0xD0262A20);
        g.renderOutline(x, y, w, h, 0xFF55604A);
        g.drawString(f, Component.translatable("hud.advancedwar.dosimeter"), x + 5, y + 4, 0xFFD0D6C0, false);

        // ---- arc gauge: 135° sweep, log scale ----
        int cx = x + 30, cy = y + 58, r = 22;
        for (int i = 0; i <= 40; i++) { // track ticks
            // π/8 + 0.75π·(1 − i/40) runs from 7π/8 at i = 0 to π/8 at i = 40, a 135° sweep. Ticks
            // 21–30 are amber and 31–40 red.
            double a = Math.PI * (1 - i / 40.0) * 0.75 + 0.39269908169872414;
            int px = cx + (int) Math.round(Math.cos(a) * r);
            // Screen y grows downward, so the sine is subtracted.
            int py = cy - (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 1, py + 1, i > 30 ? 0xFFE04040 : i > 20 ? 0xFFE0B040 : 0xFF90C090);
        }
        double na = Math.PI * (1f - needle) * 0.75 + 0.39269908169872414;
        for (int i = 0; i < r - 2; i++) {
            int px = cx + (int) Math.round(Math.cos(na) * i);
            int py = cy - (int) Math.round(Math.sin(na) * i);
            g.fill(px, py, px + 1, py + 1, 0xFFFFFFFF);
        }

        // ---- values ----
        float through = rate * protection;
        // The colour follows the shielded reading: red above 0.1 Sv/h, amber above 1 mSv/h.
        int c = through > 0.1f ? 0xFFFF5040 : through > 1e-3f ? 0xFFFFC040 : 0xFF90E090;
        g.drawString(f, format(through), x + 58, y + 18, c, false);
        g.drawString(f, Component.translatable("hud.advancedwar.dose", String.format(Locale.ROOT, "%.3f", dose)),
            x + 58, y + 32, dose > 2 ? 0xFFFF5040 : dose > 0.5f ? 0xFFFFC040 : 0xFFE0E0E0, false);
        g.drawString(f, Component.translatable("hud.advancedwar.protection", Math.round((1 - protection) * 100)),
            x + 58, y + 46, 0xFFA0B0FF, false);
        // The open-air reading only appears once it is above 1e-4 Sv/h.
        if (rate > 1e-4f)
            g.drawString(f, Component.translatable("hud.advancedwar.open_air", format(rate)), x + 58, y + 60, 0xFF8A8A8A, false);
    }
}
