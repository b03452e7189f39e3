/*
 * Shows a launch pad's stored target and loaded missile, and sends player actions to the server as
 * PadActionPayload packets that carry the pad position, an action code and a position. init builds
 * three number boxes and three buttons, and fills the boxes once from the block entity. render
 * reads the pad again every frame to enable or disable buttons, to swap the target fields for a
 * payload panel on space missiles, and to draw the countdown. The screen never changes pad state
 * itself: every change goes out as a packet, and what is shown is whatever the client-side block
 * entity holds.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.block.LaunchPadBlockEntity;
import com.talvitia.advancedwar.client.mesh.MissileModel;
import com.talvitia.advancedwar.client.mesh.MissileModels;
import com.talvitia.advancedwar.client.render.MissileRenderer;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.network.PadActionPayload;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The command terminal of the launch pad: enter a target (X Y Z), view the
 * loaded missile, launch or abort. The block entity is looked up each frame;
 * the screen closes when it is gone.
 */
public class LaunchPadScreen extends Screen {
    /**
     * Fixed panel size in GUI pixels. init centres it, and every widget and string is placed as an
     * offset from left and top.
     */
    private static final int W = 300, H = 190;
    private final BlockPos pos;
    private EditBox xBox, yBox, zBox;
    private Button launchBtn, abortBtn;
    private int left, top;

    public LaunchPadScreen(BlockPos pos) {
        super(Component.translatable("screen.advancedwar.launch_pad"));
        this.pos = pos;
    }

    @Nullable
    private LaunchPadBlockEntity pad() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof LaunchPadBlockEntity p ? p : null;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        LaunchPadBlockEntity p = pad();
        // The boxes start with the pad's saved target, or empty when there is no target or no pad.
        // Later edits reach the server only when a button calls sendTarget.
        BlockPos t = p == null ? null : p.getTarget();

        int fx = left + 150;
        xBox = numberBox(fx + 18, top + 58, t == null ? "" : String.valueOf(t.getX()));
        yBox = numberBox(fx + 18, top + 80, t == null ? "" : String.valueOf(t.getY()));
        zBox = numberBox(fx + 18, top + 102, t == null ? "" : String.valueOf(t.getZ()));

        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.set_target"),
                b -> sendTarget()).bounds(fx, top + 126, 138, 18).build());

        // Action codes: 0 = set target, 1 = launch, 2 = abort
        launchBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.launch")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), b -> {
            // The typed target is sent before the launch action so that the pad gets the
            // coordinates on screen. If the boxes don't parse, only the launch packet goes out and
            // the pad keeps its earlier target.
            sendTarget();
            PacketDistributor.sendToServer(new PadActionPayload(pos, 1, BlockPos.ZERO));
        }).bounds(fx, top + 150, 90, 24).build());

        abortBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.abort"),
                b -> PacketDistributor.sendToServer(new PadActionPayload(pos, 2, BlockPos.ZERO)))
                .bounds(fx + 94, top + 150, 44, 24).build());
    }

    private EditBox numberBox(int x, int y, String value) {
        EditBox box = new EditBox(font, x, y, 120, 16, Component.empty());
        // Nine characters keep every accepted value within int range: 999999999 and -99999999 both
        // parse. So parseInt can only fail on an empty box or a lone minus sign, which the filter
        // allows so that a negative number can be typed one key at a time.
        box.setMaxLength(9);
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d+"));
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void sendTarget() {
        // An empty or "-" X or Z throws NumberFormatException. The catch swallows it, so nothing
        // is sent and the boxes stay as typed.
        try {
            int x = Integer.parseInt(xBox.getValue().trim());
            int z = Integer.parseInt(zBox.getValue().trim());
            int y;
            // A blank Y, or just "-", means ground level. The MOTION_BLOCKING heightmap gives the
            // top of the column at X/Z; a result at or below the world floor becomes 64. The value
            // is written back so the player sees the height that was sent.
            if (yBox.getValue().isBlank() || yBox.getValue().equals("-")) {
                y = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                if (y <= minecraft.level.getMinBuildHeight()) y = 64;
                yBox.setValue(String.valueOf(y));
            } else {
                y = Integer.parseInt(yBox.getValue().trim());
            }
            PacketDistributor.sendToServer(new PadActionPayload(pos, 0, new BlockPos(x, y, z)));
        } catch (NumberFormatException ignored) {}
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        LaunchPadBlockEntity p = pad();
        if (p == null) { onClose(); return; }
        MissileType t = p.missileType();
        int counting = p.getCountdown();

        // A negative countdown means no countdown is running. Launch needs a loaded missile and no
        // countdown; abort works only while one runs.
        launchBtn.active = t != null && counting < 0;
        abortBtn.active = counting >= 0;

        boolean space = t != null && t.isSpace();
        // Space missiles take no coordinates, so the target boxes are hidden and the right panel
        // shows the payload instead.
        xBox.visible = yBox.visible = zBox.visible = !space;

        g.drawString(font, title, left + 10, top + 8, 0xFFB000, false);

        // Left: missile model preview
        g.fill(left + 8, top + 22, left + 142, top + H - 8, 0x60102010);
        g.renderOutline(left + 8, top + 22, 134, 160, 0xFF3A5A3A);
        if (t != null) {
            renderMissilePreview(g, t, left + 75, top + H - 16, partial);
            // missile name and country
            int ny = top + 26;
            for (FormattedCharSequence line : font.split(Component.translatable(t.translationKey()), 128)) {
                g.drawCenteredString(font, line, left + 75, ny, 0xFFFFFF);
                ny += 10;
            }
            g.drawCenteredString(font, Component.translatable("tooltip.advancedwar.country." + t.country.key),
                    left + 75, ny + 1, 0xA0A0A0);
        } else {
            g.drawCenteredString(font, Component.translatable("screen.advancedwar.empty"), left + 75, top + 90, 0xA05050);
        }

        // Right: target or payload panel
        int fx = left + 150;
        if (space) {
            g.drawString(font, Component.translatable("screen.advancedwar.payload"), fx, top + 26, 0xE0E0E0, false);
            if (p.getPayload().isEmpty()) {
                g.drawWordWrap(font, Component.translatable("screen.advancedwar.payload.none"),
                        fx, top + 40, 138, 0xFF8040);
            } else {
                g.drawWordWrap(font, p.getPayload().getHoverName(), fx, top + 40, 138, 0x60FF60);
                g.drawWordWrap(font, Component.translatable("screen.advancedwar.payload.orbit"),
                        fx, top + 66, 138, 0xA0A0A0);
            }
        } else {
            g.drawString(font, Component.translatable("screen.advancedwar.target"), fx, top + 26, 0xE0E0E0, false);
            g.drawString(font, "X", fx + 4, top + 62, 0xC0C0C0, false);
            g.drawString(font, "Y", fx + 4, top + 84, 0xC0C0C0, false);
            g.drawString(font, "Z", fx + 4, top + 106, 0xC0C0C0, false);

            BlockPos tgt = p.getTarget();
            if (tgt != null) {
                double dx = tgt.getX() - pos.getX(), dz = tgt.getZ() - pos.getZ();
                // Distance is horizontal only and is truncated: a target 300 blocks east and 400
                // south gives 500. It turns red only when a missile is loaded and the distance
                // exceeds its range. With no missile it stays green and the range reads 0.
                int dist = (int) Math.sqrt(dx * dx + dz * dz);
                int color = t != null && dist > t.range ? 0xFF5050 : 0x60FF60;
                g.drawString(font, Component.translatable("screen.advancedwar.distance",
                        dist, t == null ? 0 : t.range), fx, top + 38, color, false);
            } else {
                g.drawString(font, Component.translatable("screen.advancedwar.no_target"),
                        fx, top + 38, 0xFF8040, false);
            }
        }

        // Countdown, bottom left corner
        if (counting >= 0) {
            // The countdown is in ticks, 20 per second, so 50 reads T-2.5. The colour flips every
            // 5 ticks: red for 0-4, yellow for 5-9, and so on.
            String s = String.format(Locale.ROOT, "T-%.1f", counting / 20f);
            g.drawString(font, s, left + 16, top + H - 22,
                    counting / 5 % 2 == 0 ? 0xFF3030 : 0xFFD000, false);
        }
    }

    /** Renders the spinning missile model, scaled to fit the preview panel. */
    private void renderMissilePreview(GuiGraphics g, MissileType t, int cx, int bottom, float partial) {
        MissileModel m = MissileModels.get(t);
        float h = 120f;
        // The model is fitted to 120 px of height and 50 px of width, whichever is tighter. Length
        // 6 with radius 0.5 gives min(20, 50) = 20. The 0.05 floor keeps a very thin model from
        // dividing by almost zero.
        float s = Math.min(h / m.length(), 50f / Math.max(0.05f, m.radius() * 2f));
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, bottom, 200f);
        // Y is negated because GUI y grows downward while the model is built upward from its base.
        // A z of 200 lifts it in front of the panel fill.
        pose.scale(s, -s, s);
        float spin = (Minecraft.getInstance().level.getGameTime() + partial) * 1.5f;
        pose.mulPose(Axis.XP.rotationDegrees(-15f));
        pose.mulPose(Axis.YP.rotationDegrees(spin));

        Lighting.setupForEntityInInventory();
        MissileRenderer.renderStack(pose, g.bufferSource(), 0xF000F0, t, 0, false, 0f);
        // The buffered geometry is drawn while inventory lighting is still set up, and then the
        // item lighting the GUI expects is restored.
        g.flush();
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    /**
     * Not pausing keeps a single-player world ticking, so the countdown and the block entity go on
     * updating while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
