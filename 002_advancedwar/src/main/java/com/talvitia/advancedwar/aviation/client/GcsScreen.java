/*
 * Client screen for a ground control station at a fixed block position. Each frame it looks up the
 * block entity there in the client level and draws a status panel from it: state, link, UAV
 * position and fuel, weapons, target and help text. It also enables or disables three buttons that
 * send numbered station actions to the server. If the block entity is gone, the screen closes
 * itself. The world keeps running while the screen is open.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.aviation.GcsBlockEntity;
import com.talvitia.advancedwar.aviation.UavNet;
import com.talvitia.advancedwar.missile.MissileTypes;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 地面站操作界面：显示无人机状态、位置、武备与目标，
 * 并提供起飞、接管与召回按钮。
 */
public class GcsScreen extends Screen {
    private final BlockPos pos;
    private Button launch;
    private Button operate;
    private Button recall;

    public GcsScreen(BlockPos pos) {
        super(Component.empty());
        this.pos = pos;
    }

    /**
     * The lookup runs on every call. It returns null when the client level is absent or the block
     * at pos holds no GcsBlockEntity.
     */
    @Nullable
    private GcsBlockEntity station() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof GcsBlockEntity be ? be : null;
    }

    /**
     * The action codes used by the buttons are 0 launch, 1 recall and 2 operate. The server
     * receives pos together with the code.
     */
    private void send(int action) {
        PacketDistributor.sendToServer(new UavNet.StationAction(pos, action));
    }

    @Override
    protected void init() {
        int bw = 110;
        // Centres a row of three buttons with two 4-pixel gaps: 3 × 110 + 8 = 338, so the row
        // starts 169 left of centre and the buttons sit at x, x + 114 and x + 228.
        int x = width / 2 - (bw * 3 + 8) / 2;
        // 62 below centre, just under the panel, which render draws down to height/2 + 54.
        int y = height / 2 + 62;
        launch = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.gcs.launch").withStyle(ChatFormatting.GOLD),
                b -> send(0)).bounds(x, y, bw, 20).build());
        operate = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.gcs.operate").withStyle(ChatFormatting.GREEN),
                b -> {
                    send(2);
                    onClose(); // 接管后关掉界面回到游戏操控
                }).bounds(x + bw + 4, y, bw, 20).build());
        recall = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.gcs.recall"),
                b -> send(1)).bounds(x + 2 * (bw + 4), y, bw, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        GcsBlockEntity be = station();
        if (be == null) { // 地面站方块实体不在了：界面跟着关
            onClose();
            return;
        }
        // The backdrop spans x − 8 to x + 348 and y − 8 to y + 132, a 356 × 140 area that ends
        // above the button row.
        int x = width / 2 - 170;
        int y = height / 2 - 78;
        final int LINE = 12;
        g.fill(x - 8, y - 8, x + 348, y + 132, 0xC0101810);
        // The title's translation key is built from the station kind's id.
        Component title = Component.translatable("block.advancedwar." + be.kind().id + "_gcs");
        g.drawString(font, title, x, y, 0xFFB000, false);
        y += LINE + 4;

        boolean home = be.home();
        int phase = be.uavPhase();
        // The state text takes the first matching case: at home (rearming or ready), then
        // replacement in progress, then the UAV phase when it is non-negative, and otherwise
        // starting.
        String state;
        if (home) {
            state = Component.translatable(be.rearming() ? "screen.advancedwar.gcs.rearming" : "screen.advancedwar.gcs.ready").getString();
        } else if (be.replacing()) {
            state = Component.translatable("screen.advancedwar.gcs.lost").getString();
        } else if (phase >= 0) {
            state = Component.translatable("osd.advancedwar.uav.phase." + phase).getString();
        } else {
            state = Component.translatable("screen.advancedwar.gcs.starting").getString();
        }
        // The damaged note is appended only while the UAV is away.
        if (!home && be.uavDamaged()) state += " · " + Component.translatable("osd.advancedwar.uav.damaged").getString();
        g.drawString(font, Component.translatable("screen.advancedwar.gcs.state", state), x, y, 0xE0E0E0, false);
        y += LINE;

        if (!home && phase >= 0) {
            int link = be.uavLink();
            // Link level 0 is drawn in red and any other level in green.
            g.drawString(font, Component.translatable("osd.advancedwar.uav.link." + link), x, y,
                    link == 0 ? 0xFF5040 : 0x90E090, false);
            y += LINE;
            int fuel = be.uavFuel();
            BlockPos u = be.uavPos();
            // The distance to the station is the Euclidean length truncated to an int. Fuel is
            // split into fuel / 60 and fuel % 60, so 125 shows as 2:05.
            g.drawString(font, Component.translatable("screen.advancedwar.gcs.where",
                    u.getX(), u.getY(), u.getZ(), (int) Math.sqrt(u.distSqr(pos)),
                    String.format(Locale.ROOT, "%d:%02d", fuel / 60, fuel % 60)), x, y, 0xC0C0C0, false);
            y += LINE;
            g.drawString(font, Component.translatable("screen.advancedwar.gcs.spotted", be.uavSpotted()), x, y, 0xC0C0C0, false);
            y += LINE;
        }

        // 武备：在家用站内库存，飞出去用无人机在载量
        int m = home ? be.missiles() : be.uavMissiles();
        int b = home ? be.bombs() : be.uavBombs();
        // The bomb count appears only when the kind carries bombs, labelled with the GBU12 name.
        Component weapons = be.kind().bombs > 0
                ? Component.translatable("screen.advancedwar.gcs.weapons2",
                        Component.translatable(be.kind().missile.translationKey()), m, be.kind().missiles,
                        Component.translatable(MissileTypes.GBU12.translationKey()), b, be.kind().bombs)
                : Component.translatable("screen.advancedwar.gcs.weapons",
                        Component.translatable(be.kind().missile.translationKey()), m, be.kind().missiles);
        g.drawString(font, weapons, x, y, 0xE0E0E0, false);
        y += LINE;
        BlockPos t = be.getTarget();
        g.drawString(font, t == null
                ? Component.translatable("screen.advancedwar.gcs.no_target")
                : Component.translatable("screen.advancedwar.gcs.target", t.getX(), t.getZ(), (int) Math.sqrt(t.distSqr(pos))),
                x, y, t == null ? 0x909090 : 0xFF8080, false);
        y += LINE + 4;
        g.drawWordWrap(font,
                Component.translatable(home ? "screen.advancedwar.gcs.help_home" : "screen.advancedwar.gcs.help_out"),
                x, y, 340, 0x8A9A8A);

        // Recomputed each frame. Launch needs the UAV at home, not rearming, and a target set.
        // Operate and recall need the UAV away in phase 1 to 4. Operate also needs a non-zero
        // link, and recall is off in phase 4.
        launch.active = home && !be.rearming() && t != null;
        boolean flying = !home && phase >= 1 && phase < 5;
        operate.active = flying && be.uavLink() != 0;
        recall.active = flying && phase != 4;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // 不暂停世界
    }
}
