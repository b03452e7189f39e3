/*
 * Client-side fire-control panel for the launcher block entity at a fixed position. The screen
 * keeps no launcher state of its own: be() looks the block entity up again on each use, and render
 * reads its loaded count, capacity, phase, salvo and target every frame. From those it enables
 * buttons, draws the tube grid and computes range and aiming figures. Each button sends one
 * ArtyNet.MlrsAction packet carrying the position, an action code (0 target, 1 salvo, 2 fire, 3
 * cease, 4 pack), a target and a value. Fire sends the typed target before the fire order, so the
 * latest coordinates go first.
 */
package com.talvitia.advancedwar.artillery.client;

import com.talvitia.advancedwar.artillery.ArtyNet;
import com.talvitia.advancedwar.artillery.MlrsBlockEntity;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.missile.MissileType;

import java.util.ArrayList;
import java.util.List;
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
 * Fire-control screen for a rocket launcher.
 *
 * <ul>
 *   <li><b>Target.</b> Type X/Y/Z; a blank Y uses the surface height at X/Z.</li>
 *   <li><b>Read the tubes.</b> How many rounds are loaded, against the launcher's
 *       capacity, drawn on the tube grid of the launcher's layout.</li>
 *   <li><b>Salvo.</b> How many rounds one fire order launches.</li>
 * </ul>
 *
 * For a set target it also shows the distance, whether it is in range, and the
 * bearing and elevation to it.
 */
public class MlrsScreen extends Screen {

    /**
     * Panel size in pixels; init centres it through left and top, and every widget and drawn
     * element is placed as an offset from those two.
     */
    private static final int W = 330;
    private static final int H = 224;

    /**
     * Launcher position; be() looks it up, and every packet sent from this screen carries it.
     */
    private final BlockPos pos;

    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;

    private Button fireBtn;
    private Button abortBtn;
    private Button packBtn;

    private int left;
    private int top;

    public MlrsScreen(BlockPos pos) {
        super(Component.translatable("screen.advancedwar.mlrs"));
        this.pos = pos;
    }

    /**
     * Gives null when there is no client level or the block at pos is no longer a launcher; render
     * closes the screen in that case, and stepSalvo does nothing.
     */
    private @Nullable MlrsBlockEntity be() {
        Minecraft mc = Minecraft.getInstance();
        return (mc.level != null && mc.level.getBlockEntity(pos) instanceof MlrsBlockEntity b) ? b : null;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;

        MlrsBlockEntity b = be();
        // The boxes start with the launcher's current target, or empty when it has none.
        BlockPos t = b == null ? null : b.getTarget();

        int fx = left + 168;
        xBox = numberBox(fx + 14, top + 40, t == null ? "" : String.valueOf(t.getX()));
        yBox = numberBox(fx + 14, top + 58, t == null ? "" : String.valueOf(t.getY()));
        zBox = numberBox(fx + 14, top + 76, t == null ? "" : String.valueOf(t.getZ()));

        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.set_target"),
                x -> sendTarget()).bounds(fx, top + 96, 150, 18).build());

        // Salvo size. The buttons step through a short list of sizes derived from
        // the launcher's capacity rather than +/- by 1.
        addRenderableWidget(Button.builder(Component.literal("-"), x -> stepSalvo(-1))
                .bounds(fx + 60, top + 132, 18, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), x -> stepSalvo(1))
                .bounds(fx + 132, top + 132, 18, 16).build());

        // sendTarget runs before action 2, so a fire order always follows the latest typed target;
        // if the boxes don't parse, no target is sent but the fire order still goes.
        fireBtn = addRenderableWidget(Button.builder(
                Component.translatable("screen.advancedwar.mlrs.fire").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                x -> { sendTarget(); send(2, BlockPos.ZERO, 0); })
                .bounds(fx, top + 170, 96, 22).build());
        abortBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.mlrs.cease"),
                x -> send(3, BlockPos.ZERO, 0))
                .bounds(fx + 100, top + 170, 50, 22).build());

        // Packs the launcher up and closes the screen; hidden while it is working.
        packBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.mlrs.pack"), x -> {
            // Action 4 is sent before the screen closes, since onClose ends this screen.
            send(4, BlockPos.ZERO, 0);
            onClose();
        }).bounds(left + 34, top + H - 30, 100, 18).build());
    }

    private EditBox numberBox(int x, int y, String value) {
        EditBox box = new EditBox(font, x, y, 136, 15, Component.empty());
        // Nine characters keep any value that passes the filter inside int range (for example
        // 999999999), so parseInt cannot overflow. The filter also lets through an empty box or a
        // lone minus, which are in-between states while typing.
        box.setMaxLength(9);
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d+"));
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void send(int action, BlockPos target, int value) {
        PacketDistributor.sendToServer(new ArtyNet.MlrsAction(pos, action, target, value));
    }

    /** A blank Y means "whatever the ground is here". */
    private void sendTarget() {
        try {
            int x = Integer.parseInt(xBox.getValue().trim());
            int z = Integer.parseInt(zBox.getValue().trim());
            int y;
            if (yBox.getValue().isBlank() || yBox.getValue().equals("-")) {
                // The heightmap value of the column is used as the target Y when the Y box is
                // blank or holds only a minus sign.
                y = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // No surface found at this column; fall back to Y 64.
                if (y <= minecraft.level.getMinBuildHeight()) y = 64;
                // The resolved height is written back into the box, so the player sees it and
                // later sends reuse that number.
                yBox.setValue(String.valueOf(y));
            } else {
                y = Integer.parseInt(yBox.getValue().trim());
            }
            send(0, new BlockPos(x, y, z), 0);
        } catch (NumberFormatException ignored) {
            // Half typed. The field keeps the text; nothing is sent.
        }
    }

    /**
     * Salvo sizes offered for a given capacity: 1, 2, 4, a quarter, a half and
     * all of it, limited to the capacity, de-duped and in order.
     */
    private static List<Integer> salvoSteps(int capacity) {
        List<Integer> out = new ArrayList<>();
        // Candidates for capacity 12 are 1, 2, 4, 3, 6 and 12, giving [1, 2, 3, 4, 6, 12]. For
        // capacity 2, the 4 and the 0 are dropped and the repeated 1 and 2 are skipped, giving [1,
        // 2].
        for (int n : new int[] {1, 2, 4, capacity / 4, capacity / 2, capacity}) {
            if (n >= 1 && n <= capacity && !out.contains(n)) out.add(n);
        }
        // Sorting is needed because capacity / 4 can come out below 4, as with 3 for capacity 12,
        // yet it is added after the 4.
        out.sort(Integer::compare);
        return out;
    }

    private void stepSalvo(int dir) {
        MlrsBlockEntity b = be();
        if (b == null) return;
        int cap = b.capacity();
        // A stored salvo of zero or less counts as a full salvo, matching the 0 sent below; a
        // value above capacity is clamped.
        int cur = b.salvo() <= 0 ? cap : Math.min(b.salvo(), cap);
        List<Integer> steps = salvoSteps(cap);
        int i = steps.indexOf(cur);
        // A current size that is not in the list counts as the last step. With capacity 12 and
        // salvo 5, "-" goes to 6 and "+" stays at 12, which is sent as 0.
        if (i < 0) i = steps.size() - 1;
        // Clamping at both ends means a press past the first or last step sends that end value
        // again.
        i = Math.max(0, Math.min(steps.size() - 1, i + dir));
        // A full salvo is sent as 0, meaning "everything".
        send(1, BlockPos.ZERO, steps.get(i) == cap ? 0 : steps.get(i));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);

        MlrsBlockEntity b = be();
        if (b == null) { onClose(); return; }

        MlrsKind kind = b.kind();
        MissileType round = b.round();
        int cap = b.capacity();
        // Phase 0 is idle. Any other phase counts as working: phase 1 shows as laying and any
        // other as firing.
        boolean working = b.phase() != 0;

        // Fire needs an idle launcher and at least one loaded round, cease needs a working one,
        // and pack is hidden while it works.
        fireBtn.active = !working && b.loaded() > 0;
        abortBtn.active = working;
        packBtn.visible = !working;

        graphics.drawString(font, b.getBlockState().getBlock().getName(), left + 10, top + 8, 0xFFB000, false);

        // Left: the tube grid, drawn from the kind's own layout.
        graphics.fill(left + 8, top + 22, left + 160, top + H - 8, 0x60102010);
        graphics.renderOutline(left + 8, top + 22, 152, H - 30, 0xFF3A5A3A);

        MlrsKind.Layout layout = kind.layout(b.altLoad());
        // The cell is the largest square that fits the grid in 136 by 70 pixels. For 4 columns and
        // 3 rows that is min(34, 23) = 23, a 92 by 69 grid.
        int cell = Math.min(136 / layout.cols(), 70 / layout.rows());
        int gw = cell * layout.cols();
        int gh = cell * layout.rows();
        // The grid is centred on x = left + 84, the middle of the left panel that spans left + 8
        // to left + 160.
        int gx = left + 84 - gw / 2;
        int gy = top + 34;

        graphics.fill(gx - 3, gy - 3, gx + gw + 3, gy + gh + 3, 0xFF2A3322);
        // Tubes are numbered row by row, and tube i shows as full when i < loaded. Rounds
        // therefore fill from the bottom row up; with 4 columns, tube 5 is row 1, column 1.
        for (int i = 0; i < layout.tubes(); i++) {
            int row = i / layout.cols();
            int col = i % layout.cols();
            // Row 0 is drawn at the bottom of the grid.
            int x = gx + col * cell;
            int y = gy + (layout.rows() - 1 - row) * cell;
            // Padding of at least one pixel keeps neighbouring tubes visibly apart even for tiny
            // cells.
            int pad = Math.max(1, cell / 6);
            boolean full = i < b.loaded();
            graphics.fill(x + pad, y + pad, x + cell - pad, y + cell - pad,
                    full ? 0xFFC8B45A : 0xFF101010);
        }

        int ly = gy + gh + 10;
        // The round name wraps at 140 pixels, each line is centred, and ly moves down 10 per line
        // so the text below shifts with it.
        for (FormattedCharSequence line : font.split(Component.translatable(round.translationKey()), 140)) {
            graphics.drawString(font, line, left + 84 - font.width(line) / 2, ly, 0xFFFFFF, false);
            ly += 10;
        }
        ly += 2;

        graphics.drawCenteredString(font,
                Component.translatable("screen.advancedwar.mlrs.loaded", b.loaded(), cap),
                left + 84, ly + 12, b.loaded() > 0 ? 0x80FF80 : 0xFF8060);

        // Range band: the launcher's minimum range up to the round's range.
        graphics.drawCenteredString(font,
                Component.translatable("screen.advancedwar.mlrs.range", kind.minRange, round.range),
                left + 84, ly + 24, 0xA0A0A0);
        // The hint line is drawn only for kinds that have an alternate load.
        if (kind.alt != null) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.advancedwar.mlrs.alt_hint",
                            Component.translatable(kind.alt.translationKey())),
                    left + 84, ly + 36, 0x808080);
        }

        // Right: target + salvo.
        int fx = left + 168;
        graphics.drawString(font, Component.translatable("screen.advancedwar.target"), fx, top + 26, 0xE0E0E0, false);
        graphics.drawString(font, "X", fx + 2, top + 44, 0xC0C0C0, false);
        graphics.drawString(font, "Y", fx + 2, top + 62, 0xC0C0C0, false);
        graphics.drawString(font, "Z", fx + 2, top + 80, 0xC0C0C0, false);

        BlockPos tgt = b.getTarget();
        if (tgt != null) {
            double dx = tgt.getX() - pos.getX();
            double dz = tgt.getZ() - pos.getZ();
            // Only horizontal distance counts; height difference is ignored. For example, dx 30
            // and dz 40 give 50.
            double dist = Math.sqrt(dx * dx + dz * dz);

            Component status;
            int color;
            // Minimum range is checked before maximum, so a target failing both is reported as too
            // close.
            if (dist < kind.minRange) {
                status = Component.translatable("screen.advancedwar.mlrs.too_close");
                color = 0xFFA040;
            } else if (dist > round.range) {
                status = Component.translatable("screen.advancedwar.mlrs.too_far");
                color = 0xFF5050;
            } else {
                status = Component.translatable("screen.advancedwar.mlrs.in_range");
                color = 0x60FF60;
            }

            graphics.drawString(font,
                    Component.translatable("screen.advancedwar.mlrs.distance", (int) dist)
                            .append(" \u00b7 ").append(status),
                    fx, top + 117, color, false);

            float heading = MlrsKind.heading(dx, dz);
            // The bearing is 180 minus the heading, wrapped into 0 to 359. A heading of 200 gives
            // -20, which becomes 340.
            int bearing = Math.floorMod(Math.round(180f - heading), 360);
            float el = MlrsKind.elevationFor(dist, round.range);
            graphics.drawString(font,
                    String.format(Locale.ROOT, "%s %d\u00b0   %s %.0f\u00b0",
                            Component.translatable("screen.advancedwar.mlrs.bearing").getString(), bearing,
                            Component.translatable("screen.advancedwar.mlrs.elevation").getString(), el),
                    fx, top + 154, 0xB0C8B0, false);
        } else {
            graphics.drawString(font, Component.translatable("screen.advancedwar.no_target"),
                    fx, top + 117, 0xFF8040, false);
        }

        // The same rule as stepSalvo: zero or less, or more than capacity, shows as a full salvo.
        int salvo = b.salvo() <= 0 ? cap : Math.min(b.salvo(), cap);
        graphics.drawString(font, Component.translatable("screen.advancedwar.mlrs.salvo"), fx, top + 136, 0xE0E0E0, false);
        Component sv = salvo >= cap
                ? Component.translatable("screen.advancedwar.mlrs.all", cap)
                : Component.literal(String.valueOf(salvo));
        graphics.drawCenteredString(font, sv, fx + 105, top + 136, 0xFFD060);

        if (working) {
            // Game time divided by 5 makes the colour switch every 5 ticks.
            boolean blink = Minecraft.getInstance().level.getGameTime() / 5 % 2 == 0;
            Component st = Component.translatable(b.phase() == 1
                    ? "screen.advancedwar.mlrs.laying"
                    : "screen.advancedwar.mlrs.firing");
            graphics.drawString(font, st, left + 14, top + H - 20, blink ? 0xFF3030 : 0xFFD000, false);
        }
    }
}
