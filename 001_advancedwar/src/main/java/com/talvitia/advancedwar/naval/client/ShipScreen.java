/*
 * Fire-control screen for one ship entity, which it looks up by entity id on every use and which
 * it closes itself over once that entity is gone. Button clicks become ShipAction packets whose
 * action code selects the request: 0 sets the target, 1 sets the salvo size, 2 fires and 3 ceases
 * fire. Each frame redraws the ship's loaded cells, health, target distance and button states from
 * the entity, while the salvo size is kept as a local copy seeded in init() and changed by the
 * stepper. The fire button sends the target request ahead of the fire request.
 */
package com.talvitia.advancedwar.naval.client;

import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.naval.NavalNet;
import com.talvitia.advancedwar.naval.ShipEntity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The ship's fire-control screen: the cell indicator (which cells hold a round),
 * the target coordinates, with a warning when the target is beyond the
 * missile's range, and the salvo size: the whole load, or a number of cells.
 *
 * All state is read from the ship entity.
 */
public class ShipScreen extends Screen {
    private static final int W = 300;
    private static final int H = 186;

    private final int id;
    private int left, top;
    /**
     * Local salvo size, 0 for the whole load or 1 to 8 cells; seeded from the ship in init() and
     * sent on each change.
     */
    private int salvo;

    private EditBox xBox, yBox, zBox;
    private Button fireBtn, ceaseBtn;

    public ShipScreen(int id) {
        super(Component.translatable("screen.advancedwar.ship"));
        this.id = id;
    }

    @Nullable
    private ShipEntity ship() {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        // Null when there is no level or the id no longer names a ShipEntity, for instance after
        // the ship is removed.
        return level != null && level.getEntity(id) instanceof ShipEntity s ? s : null;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        ShipEntity s = ship();
        // The coordinate boxes are prefilled from the ship's current target, or left empty when it
        // has none.
        BlockPos current = s == null ? null : s.getTarget();
        salvo = s == null ? 0 : s.salvo();

        int px = left + 140;
        xBox = box(px + 14, top + 34, current == null ? "" : String.valueOf(current.getX()));
        yBox = box(px + 14, top + 52, current == null ? "" : String.valueOf(current.getY()));
        zBox = box(px + 14, top + 70, current == null ? "" : String.valueOf(current.getZ()));

        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.set_target"), b -> sendTarget())
                .bounds(px, top + 90, 150, 18).build());

        // salvo size stepper: 0 = the whole load, 1..8 = that many cells
        addRenderableWidget(Button.builder(Component.literal("-"), b -> step(-1))
                .bounds(px + 60, top + 116, 18, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> step(1))
                .bounds(px + 132, top + 116, 18, 16).build());

        fireBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.ship.fire")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), b -> {
                    sendTarget(); // set the target, then fire
                    send(2, BlockPos.ZERO, 0);
                })
                .bounds(px, top + 148, 96, 22).build());
        ceaseBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.mlrs.cease"),
                        b -> send(3, BlockPos.ZERO, 0))
                .bounds(px + 100, top + 148, 50, 22).build());
    }

    private EditBox box(int x, int y, String value) {
        EditBox box = new EditBox(font, x, y, 136, 15, Component.empty());
        box.setMaxLength(9);
        // Only digits with an optional leading minus get in, and at most 9 characters, so any full
        // entry fits an int; a lone "-" is let through for typing and then fails to parse.
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d+"));
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void send(int action, BlockPos target, int salvo) {
        PacketDistributor.sendToServer(new NavalNet.ShipAction(id, action, target, salvo));
    }

    private void sendTarget() {
        try {
            // X and Z must both parse; a blank or "-" in either ends in the catch below and no
            // target packet is sent.
            int x = Integer.parseInt(xBox.getValue());
            int z = Integer.parseInt(zBox.getValue());
            int y = yBox.getValue().isEmpty() ? 64 : Integer.parseInt(yBox.getValue());
            // a blank Y aims at the ground
            if (yBox.getValue().isEmpty() && minecraft.level != null) {
                // Y becomes the top motion-blocking height at that column, so a blank Y aims at
                // the surface; 64 is used only when no level is loaded.
                y = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            }
            send(0, new BlockPos(x, y, z), 0);
        } catch (NumberFormatException ignored) {
        }
    }

    private void step(int delta) {
        // Wraps across nine values: stepping down from 0 gives 8, and stepping up from 8 gives 0.
        salvo = Math.floorMod(salvo + delta, 9); // 0 = everything left; 1..8 cells; wraps around
        send(1, BlockPos.ZERO, salvo);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        ShipEntity s = ship();
        if (s == null) {
            // With the ship gone the screen closes at once instead of drawing stale data.
            onClose();
            return;
        }
        g.drawString(font, title, left + 8, top + 6, 0xFFB000, false);

        // cell indicator
        g.fill(left + 8, top + 20, left + 132, top + 186 - 8, 0x60101820);
        g.renderOutline(left + 8, top + 20, 124, 158, 0xFF3A4A5A);
        int cell = 22;
        int gx = left + 70 - cell, gy = top + 30;
        // Eight cells in two columns of four; index i sits in column i % 2 and row i / 2.
        for (int i = 0; i < 8; i++) {
            int cx = gx + (i % 2) * cell;
            int cy = gy + (i / 2) * cell;
            // Loaded cells are the highest indices: with 3 loaded, cells 5, 6 and 7 are lit and 0
            // to 4 are dark.
            boolean loaded = i >= 8 - s.loaded(); // fired cells empty from the low end
            g.fill(cx + 2, cy + 2, cx + cell - 2, cy + cell - 2, loaded ? 0xFFC8C8B8 : 0xFF101010);
        }
        g.drawCenteredString(font, Component.translatable(MissileTypes.KALIBR.translationKey()),
                left + 70, gy + 4 * cell + 6, 0xFFFFFF);
        g.drawCenteredString(font, Component.translatable("screen.advancedwar.mlrs.loaded", s.loaded(), 8),
                left + 70, gy + 4 * cell + 18, s.loaded() > 0 ? 0x80FF80 : 0xFF8060);
        // Health as a percentage of 300, so 120 health shows 40, the lowest value still drawn in
        // green.
        int deckHp = Math.round(100 * s.getHealth() / 300.0f);
        g.drawCenteredString(font, Component.translatable("hud.advancedwar.vehicle_health", deckHp),
                left + 70, gy + 4 * cell + 30, deckHp < 40 ? 0xFF6040 : 0xA0C0A0);

        // target entry
        int px = left + 140;
        g.drawString(font, Component.translatable("screen.advancedwar.target"), px, top + 22, 0xE0E0E0, false);
        g.drawString(font, "X", px + 2, top + 38, 0xC0C0C0, false);
        g.drawString(font, "Y", px + 2, top + 56, 0xC0C0C0, false);
        g.drawString(font, "Z", px + 2, top + 74, 0xC0C0C0, false);

        // salvo size
        g.drawString(font, Component.translatable("screen.advancedwar.mlrs.salvo"), px, top + 120, 0xE0E0E0, false);
        Component salvoText = salvo == 0
                ? Component.translatable("screen.advancedwar.mlrs.all", s.loaded())
                : Component.literal(String.valueOf(salvo));
        g.drawCenteredString(font, salvoText, px + 105, top + 120, 0xFFD060);

        BlockPos t = s.getTarget();
        if (t != null) {
            int dist = (int) Math.sqrt(t.distSqr(s.blockPosition()));
            g.drawString(font, Component.translatable("screen.advancedwar.mlrs.distance", dist), px, top + 136,
                    dist > MissileTypes.KALIBR.range ? 0xFF6040 : 0xA0C8A0, false);
        }

        // fire only when idle and loaded; cease only while firing
        fireBtn.active = !s.firing() && s.loaded() > 0;
        ceaseBtn.active = s.firing();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        g.fill(left, top, left + W, top + H, 0xE0141A20);
        g.renderOutline(left, top, W, H, 0xFF5A6A7A);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
