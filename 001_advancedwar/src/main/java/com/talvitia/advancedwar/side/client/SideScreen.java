/*
 * Shows the player sides from a server sync as paged cards with join buttons, lists the AI sides
 * as notes below, and offers a second view for naming a new side and picking a dye. Each choice
 * goes to the server as a SideNet.Action packet, and the answer comes back through refresh, which
 * either closes the screen once the pending request shows as done or rebuilds the widgets. init
 * works out the layout fields and clamps the page on every rebuild, and render and mouseClicked
 * read those fields, so they only hold after init has run. The creating flag switches both init
 * and render between the picker view and the create view.
 */
package com.talvitia.advancedwar.side.client;

import com.talvitia.advancedwar.side.Relation;
import com.talvitia.advancedwar.side.Side;
import com.talvitia.advancedwar.side.SideNet;
import com.talvitia.advancedwar.side.Sides;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;
import net.neoforged.neoforge.network.PacketDistributor;

/** The side picker: joinable sides side by side, the AI sides as a note, and player-made. */
public class SideScreen extends Screen {

    /**
     * Panel width; every x position is an offset from left, which centres a panel this wide.
     */
    private static final int W = 344;
    /** Fixed card height so every card shares the row. */
    private static final int CARD_H = 112;
    /** Horizontal breathing room between cards. */
    private static final int GAP = 8;
    /** Sides per page; more than this and a pager steps through them. */
    private static final int PER_PAGE = 3;
    /**
     * Fixed height of the create view, and also the starting height before init first runs.
     */
    private static final int CREATE_H = 222;

    private static final int AMBER = 0xFFB000;
    private static final int GREY = 0xA0A8B0;
    private static final int DIM = 0x707880;
    private static final int RED = 0xFF6050;

    /**
     * Replaced on every refresh; everything drawn and every button state is read from it.
     */
    private SideNet.Sync data;
    /** Player sides only; AI sides are shown as a note. */
    private List<SideNet.Info> cards = List.of();

    /**
     * Set by init on each rebuild, so they follow window resizes.
     */
    private int left;
    private int top;
    private int h = CREATE_H;
    /**
     * Top of the card row, just below the wrapped hint text.
     */
    private int cardY;
    /**
     * Zero-based page index; init clamps it to the valid range.
     */
    private int page;

    private boolean creating;
    /** Side id sent and awaiting the server's answer. */
    @Nullable
    private String pending;
    /**
     * Kept across rebuilds so the edit box can be refilled with what was typed.
     */
    private String nameText = "";
    /**
     * Dye index from 0 to 15, matching the swatch grid.
     */
    private int dye = DyeColor.GREEN.getId();
    /**
     * Set only in initCreate; tick keeps its active state up to date.
     */
    @Nullable
    private Button confirm;
    /**
     * True from the confirm click until the side shows as yours or a notice comes back; it
     * disables confirm meanwhile.
     */
    private boolean pendingCreate;

    public SideScreen(final SideNet.Sync data) {
        super(Component.translatable("screen.advancedwar.side.title"));
        this.data = data;
    }

    /** A fresh sync from the server; close once a join or create went through, else reflect it. */
    public void refresh(final SideNet.Sync sync) {
        // Stored first, so the rebuild below lays out the new data.
        this.data = sync;
        // A join counts as done when there is no notice, the synced side equals the one asked for,
        // and a choice is recorded; leave sets pending to "", so an empty side with chosen set
        // also closes.
        if (this.pending != null && sync.notice().isEmpty()
                && sync.mine().equals(this.pending) && sync.chosen()) {
            onClose();
            return;
        }
        // A create counts as done when a side with your id has a display name whose text equals
        // the stripped name you typed.
        if (this.pendingCreate && sync.notice().isEmpty() && !sync.mine().isEmpty()) {
            // Close once the created side shows as yours.
            for (final SideNet.Info i : sync.sides()) {
                if (i.id().equals(sync.mine())
                        && Side.displayName(i.name(), i.color()).getString()
                                .equals(this.nameText.strip())) {
                    onClose();
                    return;
                }
            }
        }
        // A non-empty notice means the request was refused; clearing both flags re-enables the
        // buttons and stops a later sync from closing the screen.
        if (!sync.notice().isEmpty()) {
            this.pending = null;
            this.pendingCreate = false;
        }
        rebuildWidgets();
    }

    /** Cards shown on the current page. */
    private int shown() {
        // Example: 7 cards on page 2 gives min(3, 7 - 6) = 1; the max keeps a page past the end at
        // 0.
        return Math.max(0, Math.min(PER_PAGE, this.cards.size() - this.page * PER_PAGE));
    }

    private int pages() {
        // Rounds up, and never returns less than 1, so with no cards the page clamps to 0: 7 cards
        // give (7 + 2) / 3 = 3 pages.
        return Math.max(1, (this.cards.size() + PER_PAGE - 1) / PER_PAGE);
    }

    /** Card width, from how many cards this page holds, so they always fit. */
    private int cardW() {
        final int n = Math.max(1, shown());
        // Takes off 16 for the margins, plus 28 for the pager arrows when there is more than one
        // page.
        final int inner = W - 16 - (pages() > 1 ? 28 : 0);
        // Example: 3 cards with a pager gives inner 300 and (300 - 16) / 3 = 94; a single card
        // without a pager is capped at 150.
        return Math.min(150, (inner - (n - 1) * GAP) / n);
    }

    /** X of card {@code k}, the page's cards centred in the panel. */
    private int cardX(final int k) {
        final int n = shown();
        final int cw = cardW();
        // Example: 3 cards of 94 span 3 * 94 + 16 = 298, leaving (344 - 298) / 2 = 23, so card 1
        // starts at left + 23 + 102 = left + 125.
        return this.left + (W - (n * cw + (n - 1) * GAP)) / 2 + k * (cw + GAP);
    }

    @Override
    protected void init() {
        // Rebuilt from data on each init, so a refresh picks up a changed side list.
        final List<SideNet.Info> list = new ArrayList<>();
        for (final SideNet.Info i : this.data.sides()) {
            if (!i.ai()) {
                list.add(i);
            }
        }
        this.cards = list;

        // Split at the same width render uses for the hint, so the computed height matches the
        // drawn lines.
        final int hintLines = this.font.split(
                Component.translatable("screen.advancedwar.side.hint"), W - 20).size();
        // The create view has a fixed height; the picker grows with the hint text.
        this.h = this.creating ? CREATE_H : 28 + hintLines * 10 + CARD_H + 66;
        this.left = (this.width - W) / 2;
        this.top = (this.height - this.h) / 2;
        // render draws the hint from top + 22 at 10 pixels per line, so the cards begin 4 pixels
        // below where the last line starts.
        this.cardY = this.top + 26 + hintLines * 10;

        if (this.creating) {
            initCreate();
            return;
        }

        final int pages = pages();
        // Clamped because a new sync may leave fewer pages than before.
        this.page = Math.max(0, Math.min(this.page, pages - 1));

        // AI sides get no card; they show as a note below.
        final int cw = cardW();
        for (int k = 0; k < shown(); k++) {
            // The index is in range because shown() limits k to the cards left on this page.
            final SideNet.Info i = this.cards.get(this.page * PER_PAGE + k);
            final boolean mine = i.id().equals(this.data.mine());
            final Button b = Button.builder(Component.translatable(mine
                            ? "screen.advancedwar.side.yours"
                            : "screen.advancedwar.side.join"), btn -> join(i.id()))
                    .bounds(cardX(k) + 8, this.cardY + CARD_H - 24, cw - 16, 18).build();
            // Your own card's button is a disabled "yours" label; other cards follow the server's
            // joinable flag.
            b.active = !mine && i.joinable();
            if (!mine && !i.joinable()) {
                // The tooltip explains a refusal: the cooldown text if you have a side and time
                // remains, otherwise the imbalance text, both given minutes().
                b.setTooltip(Tooltip.create(
                        Component.translatable(this.data.cooldown() > 0 && !this.data.mine().isEmpty()
                                ? "message.advancedwar.side.cooldown"
                                : "message.advancedwar.side.imbalance", minutes())));
            }
            addRenderableWidget(b);
        }

        // The arrows sit at the panel edges, centred on the card row; each click moves the page
        // and rebuilds.
        if (pages > 1) {
            final Button prev = addRenderableWidget(
                    Button.builder(Component.literal("<"), b -> {
                        this.page--;
                        rebuildWidgets();
                    }).bounds(this.left + 2, this.cardY + CARD_H / 2 - 9, 12, 18).build());
            prev.active = this.page > 0;
            final Button next = addRenderableWidget(
                    Button.builder(Component.literal(">"), b -> {
                        this.page++;
                        rebuildWidgets();
                    }).bounds(this.left + W - 14, this.cardY + CARD_H / 2 - 9, 12, 18).build());
            next.active = this.page < pages - 1;
        }

        final int by = this.top + this.h - 26;
        // A recorded choice with no side means the player already picked no side.
        final boolean noneNow = this.data.mine().isEmpty() && this.data.chosen();
        final Button none = addRenderableWidget(Button.builder(
                        Component.translatable(noneNow
                                ? "screen.advancedwar.side.none_now"
                                : "screen.advancedwar.side.none"), b -> leave())
                .bounds(this.left + 10, by, 104, 18).build());
        // Enabled only when the server allows no side, it isn't already the choice, and you either
        // have no side or your cooldown has run out.
        none.active = this.data.allowNone() && !noneNow
                && (this.data.mine().isEmpty() || this.data.cooldown() <= 0);

        // Shown only when the sync permits player-made sides; clicking it switches to the create
        // view.
        if (this.data.playerMade()) {
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.advancedwar.side.create"), b -> {
                                this.creating = true;
                                rebuildWidgets();
                            })
                    .bounds(this.left + 120, by, 120, 18).build());
        }
        // Closes without sending anything, so the choice stays open for later.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.side.later"), b -> onClose())
                .bounds(this.left + W - 84, by, 74, 18).build());
    }

    private void initCreate() {
        // Refilled from nameText, so the typed name survives rebuilds.
        final EditBox box = new EditBox(this.font, this.left + 16, this.top + 52, 196, 16,
                Component.translatable("screen.advancedwar.side.name"));
        box.setMaxLength(24);
        box.setValue(this.nameText);
        box.setResponder(s -> this.nameText = s);
        addRenderableWidget(box);
        setInitialFocus(box);

        // Confirm clears pending so the join check in refresh can't close the screen, then sends
        // the stripped name and the dye index.
        this.confirm = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.side.confirm")
                                .withStyle(ChatFormatting.BOLD),
                        b -> {
                            this.pending = null;
                            this.pendingCreate = true;
                            PacketDistributor.sendToServer(new SideNet.Action(
                                    2, "", this.nameText.strip(), this.dye));
                        })
                .bounds(this.left + 16, this.top + this.h - 30, 110, 20).build());
        // Starting state; a name needs at least 2 characters after stripping.
        this.confirm.active = this.nameText.strip().length() >= 2;

        addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.side.back"), b -> {
                            this.creating = false;
                            rebuildWidgets();
                        })
                .bounds(this.left + 132, this.top + this.h - 30, 80, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
        // Button state is not reactive, so tick the create confirm while it can change.
        if (this.creating && this.confirm != null) {
            // Also held off while a create is awaiting its answer, so one click sends one request.
            this.confirm.active = !this.pendingCreate && this.nameText.strip().length() >= 2;
        }
    }

    private void join(final String id) {
        // Set before sending so refresh can recognise the matching sync.
        this.pending = id;
        PacketDistributor.sendToServer(new SideNet.Action(0, id, "", 0));
    }

    private void leave() {
        // Empty because after leaving, the synced side id is empty.
        this.pending = "";
        PacketDistributor.sendToServer(new SideNet.Action(1, "", "", 0));
    }

    private int minutes() {
        // Rounds up to whole units of 1200: 1201 gives 2, 1200 gives 1, 0 gives 0.
        return (this.data.cooldown() + 1199) / 1200;
    }

    @Override
    public boolean mouseClicked(final double mx, final double my, final int button) {
        if (this.creating) {
            // Uses the same swatch geometry as renderCreate, 16-pixel squares on a 19-pixel stride
            // at top + 90; the two must change together, and a hit consumes the click.
            for (int i = 0; i < 16; i++) {
                final int x = this.left + 16 + i * 19;
                final int y = this.top + 90;
                if (mx >= x && mx < x + 16 && my >= y && my < y + 16) {
                    this.dye = i;
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void render(final GuiGraphics g, final int mx, final int my, final float partial) {
        // Background and widgets are drawn first, so the text below lands on top of them.
        super.render(g, mx, my, partial);

        if (this.creating) {
            renderCreate(g);
            return;
        }

        g.drawString(this.font, this.title, this.left + 10, this.top + 8, AMBER, false);
        // nameOf falls back to the raw id if the side is not in the list.
        final Component now = this.data.mine().isEmpty()
                ? Component.translatable("screen.advancedwar.side.none_short")
                : nameOf(this.data.mine());
        final Component cur = Component.translatable("screen.advancedwar.side.current", now);
        g.drawString(this.font, cur,
                this.left + W - 10 - this.font.width(cur), this.top + 8, GREY, false);

        int y = this.top + 22;
        for (final FormattedCharSequence line : this.font.split(
                Component.translatable("screen.advancedwar.side.hint"), W - 20)) {
            g.drawString(this.font, line, this.left + 10, y, GREY, false);
            y += 10;
        }

        for (int k = 0; k < shown(); k++) {
            card(g, this.cards.get(this.page * PER_PAGE + k), cardX(k), this.cardY, cardW());
        }

        // The never-joinable sides, as a quiet note.
        int ny = this.cardY + CARD_H + 8;
        // AI notes stack 16 pixels apart; ny keeps the last row's y, so the notice goes beneath
        // them, or at cardY + CARD_H + 8 when there are none.
        int row = 0;
        for (final SideNet.Info i : this.data.sides()) {
            if (!i.ai()) {
                continue;
            }
            ny = this.cardY + CARD_H + 8 + row++ * 16;
            banner(g, i.banner(), this.left + 12, ny - 4, 1.0F);
            final Component note = Component.translatable(
                    "screen.advancedwar.side.enemy_note", Side.displayName(i.name(), i.color()));
            fit(g, note, this.left + 32, ny, W - 42, DIM, false);
        }

        // A server notice wins and shows in red; otherwise a running cooldown for a player with a
        // side shows dimmed.
        Component notice = null;
        int color = RED;
        if (!this.data.notice().isEmpty()) {
            notice = Component.translatable(this.data.notice(), minutes());
        } else if (!this.data.mine().isEmpty() && this.data.cooldown() > 0) {
            notice = Component.translatable("message.advancedwar.side.cooldown", minutes());
            color = DIM;
        }
        if (notice != null) {
            fit(g, notice, this.left + W / 2, ny + 16, W - 20, color, true);
        }
    }

    private void card(final GuiGraphics g, final SideNet.Info i, final int x, final int y,
                      final int cw) {
        final boolean mine = i.id().equals(this.data.mine());
        // Your own card gets a different fill and a second inner outline.
        g.fill(x, y, x + cw, y + CARD_H, mine ? 0x70203040 : 0x50101820);
        // Full alpha is ORed into the side colour so the outline is opaque.
        g.renderOutline(x, y, cw, CARD_H, 0xFF000000 | i.color());
        if (mine) {
            g.renderOutline(x + 1, y + 1, cw - 2, CARD_H - 2, 0x80000000 | i.color());
        }

        // A 16-pixel item at scale 2.5 is 40 wide, so taking off 20 centres it on the card.
        banner(g, i.banner(), x + cw / 2 - 20, y + 4, 2.5F);

        // Every line is centred on the card; long text shrinks to fit its width instead of
        // clipping, and short text stays full size.
        fit(g, Side.displayName(i.name(), i.color()).withStyle(ChatFormatting.BOLD),
                x + cw / 2, y + 48, cw - 8, 0xFFFFFF, true);

        fit(g, Component.translatable("screen.advancedwar.side.members",
                        i.members(), i.online()),
                x + cw / 2, y + 60, cw - 8, GREY, true);

        // The relation to your side; shown only when you have a side of your own.
        if (!this.data.mine().isEmpty() && !mine) {
            // Any relation other than ALLY or NEUTRAL falls to the default colour.
            final Relation r = i.relationTo();
            final int c = switch (r) {
                case ALLY -> 0x70E070;
                case NEUTRAL -> 0xE0D060;
                default -> 0xFF7060;
            };
            // The translation key is built from the lower-cased enum name.
            fit(g, Component.translatable(
                    "side.advancedwar.relation." + r.name().toLowerCase(Locale.ROOT)),
                    x + cw / 2, y + 72, cw - 8, c, true);
        }
    }

    /** Draw {@code c} at ({@code x}, {@code y}), shrunk to fit {@code maxW} when wider. */
    private void fit(final GuiGraphics g, final Component c, final int x, final int y,
                     final int maxW, final int color, final boolean centred) {
        final int w = this.font.width(c);
        // Example: w 200 and maxW 100 give s 0.5; text that fits keeps s at 1.
        final float s = w > maxW ? (float) maxW / w : 1.0F;
        g.pose().pushPose();
        // Centred text moves left by half its scaled width, 50 in that example, and y moves down
        // by (1 - s) * 4, which is 2 there.
        g.pose().translate(centred ? x - w * s / 2.0F : x, y + (1.0F - s) * 4.0F, 0);
        g.pose().scale(s, s, 1.0F);
        // Drawn at the origin because the pose already carries the position and scale.
        g.drawString(this.font, c, 0, 0, color, true);
        g.pose().popPose();
    }

    // ---- create side ---------------------------------------------------------

    private void renderCreate(final GuiGraphics g) {
        g.drawString(this.font, Component.translatable("screen.advancedwar.side.new_title"),
                this.left + 10, this.top + 8, AMBER, false);
        g.drawString(this.font, Component.translatable("screen.advancedwar.side.name"),
                this.left + 16, this.top + 40, GREY, false);
        g.drawString(this.font, Component.translatable("screen.advancedwar.side.color"),
                this.left + 16, this.top + 78, GREY, false);

        // Same grid as the hit test in mouseClicked; the chosen dye gets a white outline.
        for (int i = 0; i < 16; i++) {
            final int x = this.left + 16 + i * 19;
            final int y = this.top + 90;
            g.fill(x, y, x + 16, y + 16,
                    0xFF000000 | DyeColor.byId(i).getTextureDiffuseColor());
            g.renderOutline(x - 1, y - 1, 18, 18, i == this.dye ? 0xFFFFFFFF : 0xFF303840);
        }

        // The flag: your held banner if there is one, else a plain banner of the chosen colour.
        final ItemStack hand = this.minecraft == null || this.minecraft.player == null
                ? ItemStack.EMPTY : this.minecraft.player.getMainHandItem();
        final boolean fromHand = hand.getItem() instanceof BannerItem;
        final ItemStack flag = fromHand ? hand
                : new ItemStack(BannerBlock.byColor(DyeColor.byId(this.dye)).asItem());
        g.drawString(this.font, Component.translatable("screen.advancedwar.side.flag"),
                this.left + 16, this.top + 118, GREY, false);
        banner(g, flag, this.left + 16, this.top + 130, 2.0F);
        // The explanation wraps to the right of the drawn banner.
        int ty = this.top + 134;
        for (final FormattedCharSequence line : this.font.split(
                Component.translatable(fromHand
                        ? "screen.advancedwar.side.flag_hand"
                        : "screen.advancedwar.side.flag_plain"), 274)) {
            g.drawString(this.font, line, this.left + 54, ty, DIM, false);
            ty += 10;
        }

        // Preview, shrunk if a long name would overflow the panel.
        fit(g, Side.displayName(this.nameText.isBlank() ? "..." : this.nameText.strip(),
                        Sides.colorOf(DyeColor.byId(this.dye))).withStyle(ChatFormatting.BOLD),
                this.left + 222, this.top + 56, 112, 0xFFFFFF, false);

        // The server's notice shows here too, formatted with minutes().
        if (!this.data.notice().isEmpty()) {
            fit(g, Component.translatable(this.data.notice(), minutes()),
                    this.left + W / 2, this.top + this.h - 44, W - 20, RED, true);
        }
    }

    /** Draw a banner stack scaled up about its top-left corner. */
    private void banner(final GuiGraphics g, final ItemStack stack, final int x, final int y,
                        final float scale) {
        // An empty stack draws nothing.
        if (stack.isEmpty()) {
            return;
        }
        g.pose().pushPose();
        // Translating before scaling keeps the top-left corner fixed at (x, y).
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, scale);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    /**
     * Linear search of the synced sides; an unknown id comes back as plain text.
     */
    private Component nameOf(final String id) {
        for (final SideNet.Info i : this.data.sides()) {
            if (i.id().equals(id)) {
                return Side.displayName(i.name(), i.color());
            }
        }
        return Component.literal(id);
    }

    @Override
    public void renderBackground(final GuiGraphics g, final int mx, final int my,
                                 final float partial) {
        super.renderBackground(g, mx, my, partial);
        // The panel uses left, top and h from init, so its size follows the current view.
        g.fill(this.left, this.top, this.left + W, this.top + this.h, 0xE0141A20);
        g.renderOutline(this.left, this.top, W, this.h, 0xFF5A6A7A);
    }
}
