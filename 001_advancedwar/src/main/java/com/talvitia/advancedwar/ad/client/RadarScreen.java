/*
 * Draws a client-side radar scope for one command post, with a round top-down plot on the left and
 * a text panel on the right. Frames arrive through onData into the shared static latest, and
 * render reads that one snapshot for both the plot and the panel. tick asks the server for a fresh
 * frame by sending action -1 every 10 ticks. It closes the screen once the player is more than 40
 * blocks from the post. The three order buttons send actions 0 to 2 to the server, while zoom
 * stays a local power of two from 1 to 8.
 */
package com.talvitia.advancedwar.ad.client;

import com.talvitia.advancedwar.ad.AdNet;
import com.talvitia.advancedwar.ad.CommandPostBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** The 2D scope: top-down radar with blip trails and an info panel. */
public class RadarScreen extends Screen {

    /** One screen at a time follows the latest feed. */
    @Nullable
    private static AdNet.ScopeData latest;

    private final BlockPos post;
    private int zoom = 1;
    private int ticks;
    private boolean zoomSet;
    private int cx, cy, r;

    public RadarScreen(BlockPos post) {
        super(Component.translatable("screen.advancedwar.scope"));
        this.post = post;
        // Clearing the last feed makes a newly opened scope show its waiting text until its own
        // first frame arrives, rather than an older post's picture.
        latest = null;
    }

    /** Stores a received frame; the first one also picks a zoom that fits the range. */
    public static void onData(AdNet.ScopeData d) {
        latest = d;
        // zoomSet belongs to the open screen, so the fit runs once per screen. For example, a
        // range of 1500 steps 1500, 750, 375 and settles on zoom 4.
        if (Minecraft.getInstance().screen instanceof RadarScreen s && !s.zoomSet) {
            s.zoomSet = true;                                    // first frame: fit the engagement range
            while (d.range() / s.zoom > 480 && s.zoom < 8) s.zoom *= 2;
        }
    }

    private void send(int action) {
        PacketDistributor.sendToServer(new AdNet.ScopeAction(post, action));
    }

    @Override
    protected void init() {
        // The radius is at least 60 px and also limited by half the height minus 16 and by half
        // the width minus 150, which leaves room for the panel. For example, 800x480 gives
        // min(224, 250) = 224.
        r = Math.max(60, Math.min(height / 2 - 16, width / 2 - 150));
        // The disc's left edge sits 14 px from the screen edge.
        cx = 14 + r;
        cy = height / 2;
        // drawPanel repeats this formula, so the two must stay in step.
        int px = cx + r + 18;
        int pw = width - px - 10;
        int by = height - 52;
        // Three buttons share the panel width with two 4 px gaps.
        int bw = (pw - 8) / 3;
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.scope.free")
                .withStyle(ChatFormatting.RED), b -> send(0)).bounds(px, by, bw, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.scope.air"),
                b -> send(1)).bounds(px + bw + 4, by, bw, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.scope.hold"),
                b -> send(2)).bounds(px + 2 * (bw + 4), by, bw, 18).build());
        // Halving and doubling keep zoom a power of two, and both are clamped to the 1..8 range
        // that onData also respects.
        addRenderableWidget(Button.builder(Component.literal("−"), b -> zoom = Math.max(1, zoom / 2))
                .bounds(px, by + 22, 20, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> zoom = Math.min(8, zoom * 2))
                .bounds(px + 24, by + 22, 20, 18).build());
        send(-1);                                                 // request the first frame
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the scope, so game time and the screen's
        // own tick go on advancing.
        return false;
    }

    @Override
    public void tick() {
        if (++ticks % 10 == 0) send(-1);                     // 2 Hz passive sweep
        Minecraft mc = Minecraft.getInstance();               // walking away ends the link
        // Comparing squared distance against 40*40 avoids a square root.
        if (mc.player == null || mc.player.distanceToSqr(post.getCenter()) > 40 * 40) onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);             // background and buttons
        // Reading the static field once means both drawing passes use the same frame even if
        // onData replaces it during the render.
        AdNet.ScopeData d = latest;
        drawScope(g, d, partial);
        drawPanel(g, d);
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(post) instanceof CommandPostBlockEntity cp && !cp.powered()) {
            g.drawCenteredString(font, Component.translatable("message.advancedwar.power.dead").withStyle(ChatFormatting.BOLD),
                    cx, cy - 4, ticks / 8 % 2 == 0 ? 0xFF4040 : 0xA02020);
        }
    }

    // --- radar ---

    private void disc(GuiGraphics g, int x, int y, int rad, int color) {
        for (int dy = -rad; dy <= rad; dy++) {
            // Each row is a horizontal span of half-width floor(sqrt(rad² − dy²)), and the +1 on
            // the right keeps the span inclusive.
            int h = (int) Math.sqrt(rad * rad - dy * dy);
            g.fill(x - h, y + dy, x + h + 1, y + dy + 1, color);
        }
    }

    private void ring(GuiGraphics g, int x, int y, float rad, int color, int dash) {
        // About 2.2 points are drawn per pixel of radius, with at least 24. The angle runs
        // clockwise from north, which is why x uses sin and y uses −cos.
        int n = Math.max(24, (int) (rad * 2.2f));
        for (int i = 0; i < n; i++) {
            // With dash 3, points 0–2 are drawn, 3–5 skipped, and so on. A dash of 0 or 1 gives a
            // solid ring.
            if (dash > 1 && (i / dash) % 2 == 1) continue;
            double a = 2 * Math.PI * i / n;
            int px = x + (int) Math.round(Math.sin(a) * rad);
            int py = y - (int) Math.round(Math.cos(a) * rad);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    private void line(GuiGraphics g, float x0, float y0, float x1, float y1, int color) {
        // The step count is the longer axis span, so there is one dot per pixel. When n is 0 a
        // single dot is drawn, avoiding a division by zero.
        int n = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            float t = n == 0 ? 0 : (float) i / n;
            int px = Math.round(Mth.lerp(t, x0, x1));
            int py = Math.round(Mth.lerp(t, y0, y1));
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    private void drawScope(GuiGraphics g, @Nullable AdNet.ScopeData d, float partial) {
        // the scope
        disc(g, cx, cy, r + 3, 0xFF1E2A1E);
        disc(g, cx, cy, r, 0xFF06140A);
        // Before any frame arrives, the plot uses a 400 m range.
        float range = (d == null ? 400 : d.range()) / (float) zoom;
        float scale = r / range;                       // pixels per metre
        for (int i = 1; i <= 4; i++) {
            ring(g, cx, cy, r * i / 4f, 0xFF1F5A2C, 0);
            // Range rings get range labels along the upper half of the north axis; N marks up.
            String lbl = String.valueOf(Math.round(range * i / 4f));
            g.drawString(font, lbl, cx + 2, cy - Math.round(r * i / 4f) + 1, 0xFF3C8C4C, false);
        }
        line(g, cx - r, cy, cx + r, cy, 0xFF123A1C);
        line(g, cx, cy - r, cx, cy + r, 0xFF123A1C);
        g.drawCenteredString(font, "N", cx, cy - r - 10, 0xFF7CC08A);

        // Sweep ray with a fading trail behind it.
        float t = (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime()) + partial;
        // At 4° per game tick the sweep turns fully every 90 ticks. Adding partial keeps the
        // motion smooth between ticks.
        double sweep = Math.toRadians(t * 4f);
        // The 15 rays are drawn oldest first, each 2.5° further behind, so the bright head at k =
        // 0 is painted last. Trail alpha falls from 0x70 to 7 at k = 14.
        for (int k = 14; k >= 0; k--) {
            double a = sweep - Math.toRadians(k * 2.5);
            int alpha = k == 0 ? 0xD0 : (int) (0x70 * (1f - k / 15f));
            line(g, cx, cy, cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r,
                    (alpha << 24) | 0x3CFF6A);
        }

        if (d == null) {
            g.drawCenteredString(font, Component.translatable("screen.advancedwar.scope.waiting"), cx, cy + 12, 0xFF7CC08A);
            return;
        }

        // Coverage rings of our own sites.
        for (AdNet.SiteInfo s : d.sites()) {
            float x = cx + s.dx() * scale, y = cy + s.dz() * scale;
            // Sites whose plotted point falls outside the disc are skipped, tested with squared
            // distances.
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r) continue;
            // The coverage ring is capped at the scope radius and drawn only when wider than 4 px.
            float reach = Math.min(r * 1.0f, s.radius() * scale);
            if (reach > 4) ring(g, Math.round(x), Math.round(y), reach, 0x8030A040, 3);
            // Mode 2 shows grey, a site with ammo shows green, and an empty site shows orange. The
            // panel uses the same rule.
            int c = s.mode() == 2 ? 0xFF808080 : (s.ammo() > 0 ? 0xFF50E070 : 0xFFE09030);
            g.fill(Math.round(x) - 2, Math.round(y) - 2, Math.round(x) + 3, Math.round(y) + 3, c);
        }
        // Centre cross.
        g.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFE0E0E0);
        g.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFE0E0E0);

        for (AdNet.Blip b : d.blips()) {
            float x = cx + b.dx() * scale, y = cy + b.dz() * scale;
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r) continue;
            blip(g, b, Math.round(x), Math.round(y), scale);
        }
    }

    private static int color(AdNet.Blip b) {
        // Kind 7 is checked before any flag. After that, flag 2, which the panel tags as a decoy,
        // beats everything else, and blips lacking flag 1 are all blue.
        if (b.kind() == 7) return 0xFF50E0FF;
        if (b.is((byte) 2)) return 0xFF8A8A8A;
        if (!b.is((byte) 1)) return 0xFF5090FF;
        return switch (b.kind()) {
            case 1 -> 0xFFFF9A30;
            case 2 -> 0xFFE040FF;
            case 3 -> 0xFFFF2050;
            case 4, 6 -> 0xFFFFE040;
            default -> 0xFFFF4030;
        };
    }

    private void blip(GuiGraphics g, AdNet.Blip b, int x, int y, float scale) {
        int c = color(b);
        if (b.kind() == 7) {
            // Kind 7 gets a 2 px dot with no trail or ring.
            g.fill(x, y, x + 2, y + 2, c);
            return;
        }
        // Velocity trail: ~1 second of flight at the current heading.
        line(g, x, y, x + b.vx() * 20 * scale, y + b.vz() * 20 * scale, (c & 0xFFFFFF) | 0x90000000);
        // Decoys are drawn as an X and return early, so they never get a shape or the engaged
        // ring.
        if (b.is((byte) 2)) {
            line(g, x - 2, y - 2, x + 2, y + 2, c);
            line(g, x - 2, y + 2, x + 2, y - 2, c);
            return;
        }
        switch (b.kind()) {
            case 0, 2, 3 -> {                                                   // wedge pointing north
                // The four rows are 1, 3, 5 and 7 px wide, running from y−3 down to y.
                for (int i = 0; i < 4; i++) g.fill(x - i, y - 3 + i, x + i + 1, y - 2 + i, c);
            }
            case 1 -> {                                                         // octagon
                g.fill(x - 1, y - 2, x + 2, y + 3, c);
                g.fill(x - 2, y - 1, x + 3, y + 2, c);
            }
            case 5 -> g.fill(x - 1, y - 1, x + 1, y + 1, c);                    // small quad point
            default -> g.fill(x - 1, y - 1, x + 2, y + 2, c);
        }
        if (b.is((byte) 4)) ring(g, x, y, 5, 0xFFFFFFFF, 0);                   // being shot at
    }

    // --- panel ---

    private void right(GuiGraphics g, String text, int xRight, int y, int color) {
        // The text ends at xRight, which aligns each column on its right edge.
        g.drawString(font, text, xRight - font.width(text), y, color, false);
    }

    private static String siteName(String type) {
        return Component.translatable("screen.advancedwar.scope.site." + type).getString();
    }

    private void drawPanel(GuiGraphics g, @Nullable AdNet.ScopeData d) {
        int px = cx + r + 18;
        int y = 10;
        // The backdrop stops at height−58, just above the button row at height−52.
        g.fill(px - 6, 4, width - 4, height - 58, 0xB0081008);
        g.drawString(font, title, px, y, 0xFFB000, false);
        y += 14;
        if (d == null) return;
        Component threats = Component.translatable("screen.advancedwar.scope.threats", d.threats());
        g.drawString(font, threats, px, y, d.threats() > 0 && ticks / 6 % 2 == 0 ? 0xFF4040 : 0xE0E0E0, false);
        // The range shown is the displayed range, the full range divided by zoom.
        g.drawString(font, Component.translatable("screen.advancedwar.scope.range", d.range() / zoom), px + 120, y, 0x9AB49A, false);
        y += 14;

        g.drawString(font, Component.translatable("screen.advancedwar.scope.col.kind"), px, y, 0x7A947A, false);
        right(g, Component.translatable("screen.advancedwar.scope.col.dist").getString(), px + 104, y, 0x7A947A);
        right(g, Component.translatable("screen.advancedwar.scope.col.alt").getString(), px + 136, y, 0x7A947A);
        right(g, Component.translatable("screen.advancedwar.scope.col.speed").getString(), px + 170, y, 0x7A947A);
        y += 11;

        List<AdNet.Blip> list = new ArrayList<>();
        for (AdNet.Blip b : d.blips()) if (b.kind() != 7) list.add(b);
        // Boolean order puts false first, so blips with flag 1 and without flag 2 lead. Within
        // each group, nearer blips come first by squared horizontal distance.
        list.sort(Comparator.<AdNet.Blip, Boolean>comparing(b -> !b.is((byte) 1) || b.is((byte) 2))
                .thenComparingDouble(b -> b.dx() * b.dx() + b.dz() * b.dz()));
        int shown = 0;
        // The rows left after reserving one line per site plus two, with at least 3 rows.
        int maxRows = Math.max(3, (height - 120 - y) / 10 - d.sites().size() - 2);
        for (AdNet.Blip b : list) {
            if (shown++ >= maxRows) break;
            int c = color(b);
            g.drawString(font, Component.translatable("screen.advancedwar.scope.kind." + b.kind()), px, y, c, false);
            // The distance is horizontal only, and altitude comes from the y column.
            right(g, String.format(Locale.ROOT, "%.0f", Math.sqrt(b.dx() * b.dx() + b.dz() * b.dz())), px + 104, y, c);
            right(g, String.format(Locale.ROOT, "%.0f", b.y()), px + 136, y, c);
            // Speed is multiplied by 20 ticks, as the velocity trail does.
            right(g, String.format(Locale.ROOT, "%.0f", b.speed() * 20), px + 170, y, c);
            // When both flags are set, the decoy tag wins over engaged.
            String tag = b.is((byte) 2) ? Component.translatable("screen.advancedwar.scope.decoy").getString()
                    : (b.is((byte) 4) ? Component.translatable("screen.advancedwar.scope.engaged").getString() : "");
            g.drawString(font, tag, px + 176, y, c, false);
            y += 10;
        }
        // Kind 7 blips were filtered out above, so a frame holding only those still shows the
        // clear message.
        if (list.isEmpty()) {
            g.drawString(font, Component.translatable("screen.advancedwar.scope.clear"), px, y, 0x70A070, false);
            y += 10;
        }

        y += 6;
        g.drawString(font, Component.translatable("screen.advancedwar.scope.sites", d.sites().size()), px, y, 0xE0E0E0, false);
        y += 11;
        for (AdNet.SiteInfo s : d.sites()) {
            // Site rows stop at height−66 so the last one stays inside the backdrop.
            if (y > height - 66) break;
            int c = s.mode() == 2 ? 0x909090 : (s.ammo() > 0 ? 0x80E090 : 0xE0A050);
            g.drawString(font, siteName(s.type()), px, y, c, false);
            right(g, s.ammo() + "/" + s.capacity(), px + 136, y, c);
            g.drawString(font, Component.translatable("screen.advancedwar.scope.mode." + s.mode()), px + 146, y, c, false);
            y += 10;
        }
        // The label sits at px+50, right of the two zoom buttons that span px to px+44, and on
        // their row.
        g.drawString(font, Component.translatable("screen.advancedwar.scope.zoom", zoom), px + 50, height - 25, 0x9AB49A, false);
    }
}
