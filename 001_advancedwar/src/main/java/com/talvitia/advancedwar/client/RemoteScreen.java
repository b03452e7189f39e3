/*
 * Client screen for a remote that controls launch pads; it asks the server for status on init and
 * then every 20 ticks, and the reply reaches it through the static onStatus hook, which forwards
 * it to whichever instance is open. The pad list is the latest status list, and selection, scroll
 * and the stagger preset are local state that shapes each outgoing Action packet. Buttons become
 * numeric action codes (0 set target, 1 launch, 2 abort, 3 unbind), each sent with the off-hand
 * flag, the affected indices, a target and the stagger in ticks. Rendering draws an eight-row
 * scrolling table with a checkbox, position, payload, target with distance, and state for each
 * pad.
 */
package com.talvitia.advancedwar.client;

import com.talvitia.advancedwar.item.DesignatorItem;
import com.talvitia.advancedwar.network.RemoteNet;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Launch pad remote. Lists the pads reported by the server with their status.
 * Multi-select the pads to act on, address one target to the selection,
 * and fire a hand-picked set or every ready pad at once.
 */
public class RemoteScreen extends Screen {
    /**
     * Panel size in pixels; init centres it by deriving left and top from the window size.
     */
    private static final int W = 420, H = 250;
    /**
     * The visible list area is 8 rows of 14 px, so 112 px; mouseClicked, mouseScrolled and render
     * all rely on these two values.
     */
    private static final int ROWS = 8, ROW_H = 14;
    /** Salvo stagger presets sent to the server (ticks between launches). */
    private static final int[] INTERVALS = {0, 10, 20, 40, 100};

    /**
     * Static so that onStatus, which has no instance, can reach the live screen; init sets it and
     * removed clears it.
     */
    private static RemoteScreen open;

    private final InteractionHand hand;
    /**
     * Starts empty, and update treats an empty previous list as the first load.
     */
    private List<RemoteNet.PadInfo> pads = List.of();
    /**
     * Holds indices into pads, not pad identities, and a TreeSet keeps them ascending, so every
     * list built from it is in row order.
     */
    private final Set<Integer> selected = new TreeSet<>();
    /**
     * Index 2 picks INTERVALS[2] = 20 ticks, shown as 1.0 s.
     */
    private int scroll, ticks, intervalIdx = 2; // default: 1.0 s apart

    private int left, top;
    private EditBox xBox, yBox, zBox;
    private Button intervalBtn;

    public RemoteScreen(InteractionHand hand) {
        super(Component.translatable("screen.advancedwar.remote"));
        this.hand = hand;
    }

    /** Server pushed a fresh status; forward it to the open screen. */
    public static void onStatus(RemoteNet.Status status) {
        if (open != null) open.update(status.pads());
    }

    private void update(List<RemoteNet.PadInfo> list) {
        // True whenever the previous list was empty, so a non-empty status that follows an empty
        // one also selects everything.
        boolean first = pads.isEmpty();
        pads = list;
        // Drops indices past the new end; going from 5 pads to 3 removes 3 and 4.
        selected.removeIf(i -> i >= pads.size());
        // Select every pad on the first load.
        if (first && selected.isEmpty())
            for (int i = 0; i < pads.size(); i++) selected.add(i);
        // Clamps scroll to 0..size-8; with 12 pads the maximum is 4, and with fewer than 8 the
        // negative bound is lifted back to 0.
        scroll = Math.max(0, Math.min(scroll, pads.size() - ROWS));
    }

    private void request() {
        // The request carries only whether the remote is held in the off hand.
        PacketDistributor.sendToServer(new RemoteNet.Request(hand == InteractionHand.OFF_HAND));
    }

    /**
     * Actions that need no position pass BlockPos.ZERO; the stagger sent is always the currently
     * shown preset.
     */
    private void send(int action, List<Integer> indices, BlockPos target) {
        PacketDistributor.sendToServer(new RemoteNet.Action(hand == InteractionHand.OFF_HAND,
                action, indices, target, INTERVALS[intervalIdx]));
    }

    @Override
    protected void init() {
        // init can run again, for example on resize, so the static link and the centred origin are
        // refreshed here rather than in the constructor.
        open = this;
        left = (width - W) / 2;
        top = (height - H) / 2;
        int listH = ROWS * ROW_H;
        // Controls start just below the list: 32 px header + 112 px list + 6 px gap.
        int rowY = top + 32 + listH + 6;

        // --- Selection controls ---
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.select_all"), b -> {
            for (int i = 0; i < pads.size(); i++) selected.add(i);
        }).bounds(left + 10, rowY, 96, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.select_none"), b -> selected.clear())
                .bounds(left + 110, rowY, 96, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.unbind"), b -> {
            // The selection is copied into a new list before clear runs, so the list handed to the
            // packet is not the set being emptied.
            send(3, new ArrayList<>(selected), BlockPos.ZERO); // unbind
            selected.clear();
        }).bounds(left + W - 106, rowY, 96, 18).build());

        // --- Target entry: X  Y  Z  | set target = apply to selection ---
        int fy = rowY + 26;
        // Boxes sit 72 px apart; render draws their X, Y, Z labels 8 px to the left of each.
        xBox = numberBox(left + 50, fy);
        yBox = numberBox(left + 122, fy);
        zBox = numberBox(left + 194, fy);
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.set_target_selected"), b -> sendTarget())
                .bounds(left + 256, fy - 1, 76, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.from_designator"), b -> fromDesignator())
                .bounds(left + 336, fy - 1, 74, 18).build());

        // --- Salvo: stagger interval + fire options ---
        int ay = fy + 28;
        intervalBtn = addRenderableWidget(Button.builder(intervalLabel(), b -> {
            // Cycles the five presets and wraps from 100 ticks back to 0.
            intervalIdx = (intervalIdx + 1) % INTERVALS.length;
            b.setMessage(intervalLabel());
        }).bounds(left + 10, ay, 110, 22).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.launch_selected")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                b -> send(1, new ArrayList<>(selected), BlockPos.ZERO)) // launch
                .bounds(left + 126, ay, 120, 22).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.salvo_ready")
                .withStyle(ChatFormatting.RED), b -> {
                    // Ignores the selection and takes every pad whose last reported state is 0.
                    List<Integer> ready = new ArrayList<>();
                    for (int i = 0; i < pads.size(); i++)
                        if (pads.get(i).state() == 0) ready.add(i); // state 0 = ready
                    send(1, ready, BlockPos.ZERO); // launch
                }).bounds(left + 250, ay, 92, 22).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.abort"),
                b -> send(2, new ArrayList<>(selected), BlockPos.ZERO)) // abort
                .bounds(left + 346, ay, 64, 22).build());

        request();
    }

    private Component intervalLabel() {
        // Converts ticks to seconds, e.g. 40 gives "2.0"; Locale.ROOT keeps a dot as the decimal
        // separator.
        return Component.translatable("screen.advancedwar.interval",
                String.format(Locale.ROOT, "%.1f", INTERVALS[intervalIdx] / 20f));
    }

    private EditBox numberBox(int x, int y) {
        EditBox box = new EditBox(font, x, y, 56, 16, Component.empty());
        // Nine characters keep any accepted value, such as 999999999 or -99999999, inside int
        // range, so parseInt cannot overflow.
        box.setMaxLength(9);
        // Allows "" and a lone "-" so the user can type a negative number; sendTarget still has to
        // cope with both.
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d+"));
        return addRenderableWidget(box);
    }

    private void sendTarget() {
        try {
            // An empty or "-" X or Z throws here, and the whole send is skipped.
            int x = Integer.parseInt(xBox.getValue().trim());
            int z = Integer.parseInt(zBox.getValue().trim());
            int y;
            // A blank or "-" Y means "ground level": the client heightmap height at that column,
            // falling back to 64 when that is at or below the minimum build height, written back
            // into the box so the user sees the value used.
            if (yBox.getValue().isBlank() || yBox.getValue().equals("-")) {
                y = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                if (y <= minecraft.level.getMinBuildHeight()) y = 64;
                yBox.setValue(String.valueOf(y));
            } else y = Integer.parseInt(yBox.getValue().trim());
            send(0, new ArrayList<>(selected), new BlockPos(x, y, z)); // set target
        } catch (NumberFormatException ignored) {
            // bad input -> ignore
        }
    }

    private void fromDesignator() {
        if (minecraft.player == null) return;
        // The first designator in the main inventory that carries a TARGET wins; it only fills the
        // boxes, and sending still needs the set-target button.
        for (ItemStack s : minecraft.player.getInventory().items) {
            if (s.getItem() instanceof DesignatorItem && s.has(ModRegistry.TARGET.get())) {
                BlockPos t = s.get(ModRegistry.TARGET.get());
                xBox.setValue(String.valueOf(t.getX()));
                yBox.setValue(String.valueOf(t.getY()));
                zBox.setValue(String.valueOf(t.getZ()));
                return;
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Poll a fresh status each second for the countdown / flight updates.
        if (++ticks % 20 == 0) request();
    }

    @Override
    public void removed() {
        super.removed();
        // Only clears the link if it still points here, so removing an older screen cannot unhook
        // a newer one.
        if (open == this) open = null;
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps a single-player world ticking, so countdowns keep running while the
        // screen is open.
        return false;
    }

    // --- Interaction ---
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int rowTop = top + 32;
        if (mx >= left + 8 && mx <= left + W - 8 && my >= rowTop && my < rowTop + ROWS * ROW_H) {
            // For example, a click 30 px below the list top is row 30 / 14 = 2, plus the scroll
            // offset.
            int i = scroll + (int) ((my - rowTop) / ROW_H);
            if (i < pads.size()) {
                // Toggles: remove returns false when the index was absent, and it is then added.
                if (!selected.remove(i)) selected.add(i);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel step moves one row; positive sy scrolls toward the top by lowering scroll,
        // clamped like update does.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(sy), Math.max(0, pads.size() - ROWS)));
        return true;
    }

    // --- Rendering ---
    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        g.drawString(font, title, left + 10, top + 8, 0xFFB000, false);
        // The count is always shown against a fixed 16.
        g.drawString(font, Component.translatable("screen.advancedwar.remote_count", pads.size(), 16),
                left + 10, top + 19, 0xA0A0A0, false);

        int rowTop = top + 32;
        g.fill(left + 8, rowTop - 2, left + W - 8, rowTop + ROWS * ROW_H + 2, 0x70101810);

        if (pads.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.advancedwar.remote_empty"),
                    left + W / 2, rowTop + 40, 0xC08060);
        }
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= pads.size()) break;
            RemoteNet.PadInfo p = pads.get(i);
            int y = rowTop + r * ROW_H;
            boolean sel = selected.contains(i);
            if (sel) g.fill(left + 9, y, left + W - 9, y + ROW_H - 1, 0x40508050);

            // Selection checkbox
            g.renderOutline(left + 12, y + 3, 8, 8, 0xFF90A090);
            if (sel) g.fill(left + 14, y + 5, left + 18, y + 9, 0xFFB0FF90);

            int col = 26;
            BlockPos pos = p.pos().pos();
            // Numbers are 1-based while indices stay 0-based.
            String where = String.format(Locale.ROOT, "%d. %d %d %d", i + 1, pos.getX(), pos.getY(), pos.getZ());
            g.drawString(font, where, left + col, y + 3, 0xD0D0D0, false);

            // The loaded value is a translation key; an em dash stands for an empty pad, and a ×n
            // suffix appears only when more than one is loaded.
            String name = p.loaded().isEmpty() ? "\u2014"
                    : Component.translatable(p.loaded()).getString() + (p.count() > 1 ? " \u00d7" + p.count() : "");
            g.drawString(font, font.plainSubstrByWidth(name, 128), left + 116, y + 3, 0xFFFFFF, false);

            // Target (if set) with distance
            String tgt = "";
            if (p.hasTarget()) {
                BlockPos tp = p.target();
                // Horizontal distance only, ignoring Y; an offset of 30 in X and 40 in Z shows 50.
                int d = (int) Math.sqrt(Math.pow(tp.getX() - pos.getX(), 2) + Math.pow(tp.getZ() - pos.getZ(), 2));
                tgt = String.format(Locale.ROOT, "\u2192 %d %d %d (%d)", tp.getX(), tp.getY(), tp.getZ(), d);
            }
            g.drawString(font, font.plainSubstrByWidth(tgt, 120), left + 248, y + 3, 0xA0C0A0, false);

            Component st = stateLabel(p);
            // Right-aligned against the panel edge using the rendered width.
            g.drawString(font, st, left + W - 12 - font.width(st), y + 3, stateColor(p.state()), false);
        }

        if (pads.size() > ROWS) {
            // With 12 pads scrolled by 4 this reads "5–12 / 12".
            g.drawString(font, (scroll + 1) + "\u2013" + Math.min(pads.size(), scroll + ROWS) + " / " + pads.size(),
                    left + W - 70, top + 19, 0x808080, false);
        }

        // Coordinate entry row labels (boxes are widgets)
        int fy = rowTop + ROWS * ROW_H + 6 + 26;
        // fy must match init's value, rowTop + 112 + 6 + 26, or the labels drift away from the
        // boxes.
        g.drawString(font, "X", left + 42, fy + 4, 0xC0C0C0, false);
        g.drawString(font, "Y", left + 114, fy + 4, 0xC0C0C0, false);
        g.drawString(font, "Z", left + 186, fy + 4, 0xC0C0C0, false);
        g.drawString(font, Component.translatable("screen.advancedwar.target_short"), left + 10, fy + 4, 0xE0E0E0, false);
    }

    private static Component stateLabel(RemoteNet.PadInfo p) {
        // State 1 is the launch countdown; show the remaining seconds.
        if (p.state() == 1)
            return Component.literal(String.format(Locale.ROOT, "T-%.1f", p.countdown() / 20f));
        // Any other state uses a translation key ending in its number.
        return Component.translatable("screen.advancedwar.pad_state." + p.state());
    }

    // ready = green, countdown = red, states 2 and 6 = grey, anything else = amber.
    private static int stateColor(int s) {
        return switch (s) {
            case 0 -> 0x60FF60;
            case 1 -> 0xFF5040;
            case 2, 6 -> 0x909090;
            default -> 0xFFB040;
        };
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        super.renderBackground(g, mx, my, partial);
        // The panel is drawn after the vanilla background and beneath the widgets and text.
        g.fill(left, top, left + W, top + H, 0xE0141A14);
        g.renderOutline(left, top, W, H, 0xFF4A5A3A);
    }
}
