/*
 * Client-side combat tablet that draws a top-down terrain map of the loaded world, overlays the
 * recon data the server sends back, and lets the player pick targets, frame areas and choose
 * shooters. The screen asks the server for data when it opens and every 20 ticks; each reply comes
 * in through the static onData and sits in latest, which render and the three side panels read
 * every frame. Map pixels come from buildMap into a 256 by 256 DynamicTexture, rebuilt when the
 * center or scale changes or every 40 ticks. sx/sz and worldX/worldZ convert between world blocks
 * and screen pixels for every overlay and click. User actions leave as ReconNet packets that carry
 * an off-hand flag and the optional terminal position.
 */
package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.api.TargetArea;
import com.talvitia.advancedwar.comms.CommsBlockEntity;
import com.talvitia.advancedwar.recon.MavicEntity;
import com.talvitia.advancedwar.recon.OrlanEntity;
import com.talvitia.advancedwar.recon.ReconNet;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.space.SatKind;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Combat tablet screen, opened from the held tablet or from a combat terminal.
 * Shows a map with recon data and side panels for recon marks, fire control and space.
 */
public class TabletScreen extends Screen {

    /**
     * Texture id the map is registered under with the texture manager; removed releases it again.
     */
    private static final ResourceLocation MAP = AdvancedWar.id("tablet_map");
    /**
     * Side of the square map texture in pixels, one world column per pixel at scale 1, so the map
     * spans TEX*scale blocks.
     */
    private static final int TEX = 256;

    /**
     * Hand holding the tablet; its off-hand flag goes with every packet, and target() and area()
     * read the item in this hand.
     */
    private final InteractionHand hand;
    /**
     * Terminal position when opened from a combat terminal, or null for a held tablet; it decides
     * where the target, the area and the starting map center come from.
     */
    @Nullable
    private final BlockPos terminal;

    /**
     * Latest server reply, static because onData runs without a screen instance; both constructors
     * clear it so a new screen never shows data left from an earlier one.
     */
    @Nullable
    private static ReconNet.MarksData latest;

    private DynamicTexture texture;
    /**
     * Zoom level, held by zoom to 1, 2, 4 or 8.
     */
    private int scale = 1; //blocks per texture pixel
    /**
     * World block at the map center, the origin of every coordinate conversion; panning moves it,
     * and render rebuilds the texture when it differs from builtX/builtZ.
     */
    private int centerX;
    private int centerZ;
    /**
     * Center and scale the texture was last built for; MIN_VALUE marks the map as unbuilt, which
     * lets init pick a starting center and makes render rebuild.
     */
    private int builtX = Integer.MIN_VALUE;
    private int builtZ;
    private int builtScale;
    /**
     * Screen rectangle of the map: left, top and side length in pixels, set in init.
     */
    private int mapX, mapY, mapS;
    /**
     * Ticks since opening; drives the refresh timers and all blinking colors.
     */
    private int ticks;
    /**
     * Mouse position at the last press, used to tell a click from a drag and whether the gesture
     * began on the map.
     */
    private double dragX, dragY;
    /**
     * Set once a left drag moves more than 3 pixels from the press; a release after that pans
     * instead of targeting.
     */
    private boolean dragging;

    /**
     * Buttons kept as fields because drawPanel updates their active, visible or message state
     * every frame from the latest data.
     */
    private Button orlanBtn;
    private Button mavicBtn;
    private Button reconTab;
    private Button fireTab;
    private Button spaceTab;
    private Button fireBtn;
    private Button areaBtn;
    /**
     * Auto toggle, created only for terminal screens, so it stays null for a held tablet.
     */
    @Nullable
    private Button autoBtn;

    /** 0 - recon/markers, 1 - fire, 2 - space */
    public static int panel;
    /** Area framing mode */
    public static boolean areaMode;

    /**
     * Chosen block shooters, keyed by position; shooters with a non-negative entity id are kept in
     * chosenShips by id instead. fire() sends nothing while both sets are empty.
     */
    private final Set<BlockPos> chosenBlocks = new HashSet<>();
    private final Set<Integer> chosenShips = new HashSet<>();
    /**
     * Row height in pixels for panel text and for the shooter list.
     */
    private static final int LINE = 11;

    /** Top of the side panel content, shared by drawing and click handling */
    private int panelTop;
    /** Fire panel scroll in shooter rows */
    private int fireScroll;

    /** Area framing: start corner (world coordinates) while dragging */
    @Nullable
    private int[] framing;
    /**
     * Moving corner of the frame being drawn, in world blocks, updated as the mouse drags.
     */
    private int frameX, frameZ;

    /**
     * Opened from a held tablet: the map starts on the player and the target comes from the item
     * in this hand.
     */
    public TabletScreen(InteractionHand hand) {
        super(Component.translatable("screen.advancedwar.tablet"));
        this.hand = hand;
        this.terminal = null;
        latest = null;
    }

    /**
     * Opened from a combat terminal: the map starts on the terminal and target and area come from
     * its block entity; the hand is fixed to main so the off-hand flag is always false.
     */
    public TabletScreen(BlockPos terminal) {
        super(Component.translatable("block.advancedwar.combat_terminal"));
        this.hand = InteractionHand.MAIN_HAND;
        this.terminal = terminal;
        latest = null;
    }

    /**
     * Entry point for the server reply; the next render picks it up.
     */
    public static void onData(ReconNet.MarksData d) {
        latest = d;
    }

    /**
     * Sends a tablet action with the code, position and int argument as given, plus the off-hand
     * flag and the terminal if any.
     */
    private void send(int action, BlockPos pos, int arg) {
        PacketDistributor.sendToServer(new ReconNet.TabletAction(action, pos, arg,
                hand == InteractionHand.OFF_HAND, Optional.ofNullable(terminal)));
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // The center is taken from the terminal or player only while builtX still holds the
        // unbuilt marker.
        if (builtX == Integer.MIN_VALUE && mc.player != null) {
            centerX = terminal != null ? terminal.getX() : mc.player.getBlockX();
            centerZ = terminal != null ? terminal.getZ() : mc.player.getBlockZ();
        }

        // Square map side leaves 30 pixels vertically and 200 for the panel, but never drops below
        // 120. On an 854 by 480 screen that is min(450, 654) = 450, and mapY becomes 15.
        mapS = Math.max(120, Math.min(height - 30, width - 200));
        mapX = 10;
        mapY = (height - mapS) / 2;

        // Side panel starts 12 pixels right of the map and ends 10 pixels from the screen edge.
        int px = mapX + mapS + 12;
        int pw = width - px - 10;
        // rowA sits below the title, network and target lines that drawPanel draws at mapY,
        // mapY+11 and mapY+22; each later row adds a line plus spacing, and panelTop falls below
        // the tab row.
        int rowA = mapY + 34;
        int rowB = rowA + LINE + 7;
        int tabs = rowB + LINE + 9;
        panelTop = tabs + LINE + 9;
        // Top row widths are 42% and 26% for the first two buttons, and the rest after 6 pixels of
        // gaps is split between minus and plus; plus takes the remainder so the row fills pw. For
        // pw 200 that gives 84, 52, 29 and 29.
        int w1 = pw * 42 / 100, w2 = pw * 26 / 100, w3 = (pw - w1 - w2 - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.to_remote"),
                b -> {
                    // Sends action 2 with the current target, only when one is set.
                    BlockPos t = target();
                    if (t != null) send(2, t, 0);
                }).bounds(px, rowA, w1, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.center"),
                b -> {
                    if (terminal != null) {
                        centerX = terminal.getX();
                        centerZ = terminal.getZ();
                    } else if (mc.player != null) {
                        centerX = mc.player.getBlockX();
                        centerZ = mc.player.getBlockZ();
                    }
                }).bounds(px + w1 + 2, rowA, w2, 16).build());
        // Minus doubles the scale, showing more ground; plus halves it.
        addRenderableWidget(Button.builder(Component.literal("−"), b -> zoom(1))
                .bounds(px + w1 + w2 + 4, rowA, w3, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> zoom(-1))
                .bounds(px + w1 + w2 + w3 + 6, rowA, pw - w1 - w2 - w3 - 6, 16).build());
        orlanBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.orlan_cam"),
                b -> watchOrlan()).bounds(px, rowB, pw / 2 - 1, 16).build());
        mavicBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.mavic"),
                b -> takeMavic()).bounds(px + pw / 2 + 1, rowB, pw - pw / 2 - 1, 16).build());

        // Three equal tab widths after two 2-pixel gaps; the last tab takes the leftover pixels.
        int tw = (pw - 4) / 3;
        reconTab = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.tab_recon"),
                b -> panel = 0).bounds(px, tabs, tw, 16).build());
        fireTab = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.tab_fire"),
                b -> panel = 1).bounds(px + tw + 2, tabs, tw, 16).build());
        spaceTab = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.tab_space"),
                b -> panel = 2).bounds(px + 2 * tw + 4, tabs, pw - 2 * tw - 4, 16).build());

        // Bottom row holds the fire and area buttons, plus auto on a terminal; bw shares pw among
        // them with 2-pixel gaps and auto takes the remainder.
        int n = terminal != null ? 3 : 2;
        int bw = (pw - 2 * (n - 1)) / n;
        fireBtn = addRenderableWidget(Button.builder(Component.translatable("screen.advancedwar.tablet.fire")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                b -> fire()).bounds(px, height - 24, bw, 18).build());
        areaBtn = addRenderableWidget(Button.builder(Component.empty(),
                b -> areaMode = !areaMode).bounds(px + bw + 2, height - 24, bw, 18).build());
        if (terminal != null) {
            // Sends action 6 with no position.
            autoBtn = addRenderableWidget(Button.builder(Component.empty(),
                    b -> send(6, BlockPos.ZERO, 0)).bounds(px + 2 * (bw + 2), height - 24,
                    pw - 2 * (bw + 2), 18).build());
        }
        send(0, BlockPos.ZERO, 0); //ask the server for data right away
    }

    /**
     * Sends a fire mission only with a target and at least one chosen shooter; the sets are copied
     * into new lists for the packet, and the stored area is added when present.
     */
    private void fire() {
        BlockPos t = target();
        if (t == null || (chosenBlocks.isEmpty() && chosenShips.isEmpty())) return;
        PacketDistributor.sendToServer(new ReconNet.FireMission(t, Optional.ofNullable(area()),
                new ArrayList<>(chosenBlocks),
                new ArrayList<>(chosenShips), Optional.ofNullable(terminal)));
    }

    /** How many journal lines fit below the shooter list, keeping room for up to three rows */
    private int journalLines(ReconNet.MarksData d) {
        // room is the height from the list top to the bottom buttons; keep reserves up to three
        // shooter rows; each journal line takes 10 pixels, capped at four and at the journal size.
        // With room 100 and five shooters, keep is 33 and (100-33)/10 is 6, so four lines show
        // when the journal has four or more.
        int room = height - 28 - (panelTop + LINE + 1);
        int keep = Math.min(d.shooters().size(), 3) * LINE;
        return Math.max(0, Math.min(Math.min(4, d.journal().size()), (room - keep) / 10));
    }

    /**
     * First shooter row, one line plus a pixel below the panel header.
     */
    private int listTop() {
        return panelTop + LINE + 1;
    }

    /**
     * List ends above the journal block, which takes 10 pixels per line plus a 3-pixel gap; with
     * no journal it ends at height-28, above the bottom buttons.
     */
    private int listBottom(ReconNet.MarksData d) {
        int jl = journalLines(d);
        return height - 28 - (jl > 0 ? jl * 10 + 3 : 0);
    }

    /**
     * Whole rows that fit between listTop and listBottom, never negative.
     */
    private int visibleRows(ReconNet.MarksData d) {
        return Math.max(0, (listBottom(d) - listTop()) / LINE);
    }

    /** Fire panel shooter under the cursor, -1 - none */
    private int shooterAt(double mx, double my) {
        // Hits count only on the fire panel with a network, right of the map and below listTop;
        // the row under the cursor is shifted by fireScroll. With fireScroll 3, the second visible
        // row gives index 4 if the list is long enough.
        int px = mapX + mapS + 12;
        ReconNet.MarksData d = latest;
        if (panel != 1 || d == null || d.net() == 0 || mx < px || mx > width - 8
                || my < listTop()) return -1;
        int row = (int) Math.floor((my - listTop()) / LINE);
        if (row >= visibleRows(d)) return -1;
        int i = row + fireScroll;
        return i < d.shooters().size() ? i : -1;
    }

    @Nullable
    private BlockPos target() {
        // For a terminal the target is read from its block entity on the client, null unless it is
        // a CommsBlockEntity; for a tablet it is the TARGET data component of the item in this
        // hand.
        Minecraft mc = Minecraft.getInstance();
        if (terminal != null)
            return mc.level != null && mc.level.getBlockEntity(terminal) instanceof CommsBlockEntity be
                    ? be.target() : null;
        if (mc.player == null) return null;
        ItemStack s = mc.player.getItemInHand(hand);
        return s.get(ModRegistry.TARGET.get());
    }

    /** Target area stored on the held tablet or on the terminal */
    @Nullable
    private TargetArea area() {
        // Same sources as target(), reading the area instead.
        Minecraft mc = Minecraft.getInstance();
        if (terminal != null)
            return mc.level != null && mc.level.getBlockEntity(terminal) instanceof CommsBlockEntity be
                    ? be.area() : null;
        if (mc.player == null) return null;
        return mc.player.getItemInHand(hand).get(ModRegistry.TARGET_AREA.get());
    }

    /** When true, dragging on the map frames an area instead of panning */
    private boolean framingKey() {
        return areaMode || hasShiftDown();
    }

    /**
     * Positive dir doubles, anything else halves; the clamp keeps scale at 1, 2, 4 or 8, and
     * halving 1 gives 0, which it turns back to 1.
     */
    private void zoom(int dir) {
        scale = Mth.clamp(dir > 0 ? scale * 2 : scale / 2, 1, 8);
    }

    /**
     * Runs each client tick while the screen is open; as the screen doesn't pause the game, the
     * timers keep counting in singleplayer too.
     */
    @Override
    public void tick() {
        if (++ticks % 20 == 0) send(0, BlockPos.ZERO, 0); //refresh the data
        if (ticks % 40 == 0) builtX = Integer.MIN_VALUE; //rebuild the map periodically
    }

    @Override
    public void removed() {
        // Releases the map texture when the screen closes and clears the field, so buildMap
        // creates and registers a fresh one next time.
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(MAP);
            texture = null;
        }
    }

    /**
     * Color of one map pixel from the block at the WORLD_SURFACE height minus one; unloaded chunks
     * give a fixed color and blocks without a map color give opaque black. Shading compares with
     * the column one block north (z-1): higher gives HIGH, lower gives LOW, equal gives NORMAL,
     * and an unloaded north chunk counts as equal.
     */
    private static int groundColor(ClientLevel level, int x, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) return 0xFF20_2020;
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos p = new BlockPos(x, y, z);
        BlockState s = level.getBlockState(p);
        MapColor mc = s.getMapColor(level, p);
        if (mc == MapColor.NONE) return 0xFF00_0000;
        int north = level.hasChunk(x >> 4, (z - 1) >> 4)
                ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z - 1) - 1 : y;
        MapColor.Brightness b = y > north ? MapColor.Brightness.HIGH
                : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
        return mc.calculateRGBColor(b);
    }

    /**
     * Fills every texture pixel with the ground color of its world column and uploads it. Pixel
     * (px, pz) samples centerX + (px-128)*scale, so at scale 4 pixel 0 is 512 blocks west of
     * center. Recording the built values stops render from rebuilding until the center or scale
     * changes or tick clears builtX.
     */
    private void buildMap() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Texture is created and registered once, then reused by later rebuilds.
        if (texture == null) {
            texture = new DynamicTexture(TEX, TEX, false);
            mc.getTextureManager().register(MAP, texture);
        }
        NativeImage img = texture.getPixels();
        // Leaving before the built values are recorded keeps the map marked as stale, so render
        // tries again next frame.
        if (img == null) return;
        for (int px = 0; px < TEX; px++)
            for (int pz = 0; pz < TEX; pz++) {
                int x = centerX + (px - TEX / 2) * scale;
                int z = centerZ + (pz - TEX / 2) * scale;
                img.setPixelRGBA(px, pz, groundColor(level, x, z));
            }
        texture.upload();
        builtX = centerX;
        builtZ = centerZ;
        builtScale = scale;
    }

    // ---- coordinates: world - screen ----

    private float sx(double x) {
        // World X to screen X: offset from the center in texture pixels, shifted by half the
        // texture, then scaled to the map's pixel size. With mapS 256 and scale 2, centerX+64
        // lands at mapX+160.
        return mapX + (float) ((x - centerX) / scale + TEX / 2.0) * mapS / TEX;
    }

    private float sz(double z) {
        return mapY + (float) ((z - centerZ) / scale + TEX / 2.0) * mapS / TEX;
    }

    /**
     * Inverse of sx, floored so every pixel inside a block column returns that block, also for
     * negative coordinates.
     */
    private int worldX(double mx) {
        return (int) Math.floor(centerX + ((mx - mapX) * TEX / mapS - TEX / 2.0) * scale);
    }

    private int worldZ(double my) {
        return (int) Math.floor(centerZ + ((my - mapY) * TEX / mapS - TEX / 2.0) * scale);
    }

    /**
     * Half-open bounds: the pixel at mapX+mapS or mapY+mapS is outside.
     */
    private boolean onMap(double mx, double my) {
        return mx >= mapX && my >= mapY && mx < mapX + mapS && my < mapY + mapS;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The press point is stored before widgets see the click, so dragging and releasing can
        // tell where the gesture began.
        dragX = mx;
        dragY = my;
        if (super.mouseClicked(mx, my, button)) return true;
        // clicking a shooter row in the fire panel toggles its selection
        int si = shooterAt(mx, my);
        if (si >= 0 && latest != null) {
            // Shooters with an entity id toggle in chosenShips, the rest by position in
            // chosenBlocks; remove returning false means it wasn't chosen, so it is added.
            ReconNet.ShooterInfo x = latest.shooters().get(si);
            if (x.entity() >= 0) {
                if (!chosenShips.remove(x.entity())) chosenShips.add(x.entity());
            } else if (!chosenBlocks.remove(x.pos())) {
                chosenBlocks.add(x.pos());
            }
            return true;
        }
        // Clicks outside the widgets, the shooter list and the map are left unhandled.
        if (!onMap(mx, my)) return false;
        // Each press on the map starts as a click until it moves far enough.
        dragging = false;
        // Right click sends action 3 at the ground block under the cursor.
        if (button == 1) {
            send(3, ground(worldX(mx), worldZ(my)), 0);
            return true;
        }
        // With area mode on or shift held, a left press starts a frame with both corners on the
        // pressed block.
        if (button == 0 && framingKey()) {
            framing = new int[]{worldX(mx), worldZ(my)};
            frameX = framing[0];
            frameZ = framing[1];
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && framing != null) { //you shape the frame as you drag it
            // The cursor is clamped to the map so the corner stays on the visible area even when
            // the drag leaves it.
            frameX = worldX(Mth.clamp(mx, mapX, mapX + mapS - 1));
            frameZ = worldZ(Mth.clamp(my, mapY, mapY + mapS - 1));
            return true;
        }
        if (button == 0 && onMap(dragX, dragY)) { //LMB drag pans the map
            // Moves under 3 pixels (x and y distances added) from the press stay a click; past
            // that the drag pans.
            if (Math.abs(mx - dragX) + Math.abs(my - dragY) > 3) dragging = true;
            if (dragging) {
                // Screen delta to blocks is dx * TEX / mapS * scale, subtracted so the ground
                // follows the cursor. With mapS 256 and scale 4 a 10-pixel drag shifts the center
                // 40 blocks.
                centerX -= (int) Math.round(dx * TEX / mapS * scale);
                centerZ -= (int) Math.round(dy * TEX / mapS * scale);
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && framing != null) { //frame drawn - send the area
            int[] f = framing;
            // The frame is cleared before the size check, so the live frame stops drawing whatever
            // the outcome.
            framing = null;
            // A frame whose corners differ by 2 or more blocks along either axis is sent as the
            // area; smaller ones fall through and act as a point click.
            if (Math.abs(frameX - f[0]) >= 2 || Math.abs(frameZ - f[1]) >= 2) {
                TargetArea a = TargetArea.of(f[0], f[1], frameX, frameZ);
                PacketDistributor.sendToServer(new ReconNet.SetArea(a, hand == InteractionHand.OFF_HAND,
                        Optional.ofNullable(terminal)));
                return true;
            }
            // a small "frame" is just a click - target the point (below)
        }
        // A point target needs press and release both on the map with no panning between them.
        if (button == 0 && onMap(dragX, dragY) && !dragging && onMap(mx, my)) {
            BlockPos t = ground(worldX(mx), worldZ(my));
            if (latest != null) //clicking near a marker targets the marker itself
                for (ReconNet.MarkInfo m : latest.marks())
                    if (Math.hypot(sx(m.pos().getX() + 0.5) - mx,
                            sz(m.pos().getZ() + 0.5) - my) < 5) t = m.pos();
            // Sends action 1 with the ground block or the snapped mark; when several marks lie
            // within 5 pixels, the last one in the list wins.
            send(1, t, 0);
            dragging = false;
            return true;
        }
        // Any other release ends a possible pan before passing the event on.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Scrolling up over the map halves the scale (zooms in); scrolling down doubles it.
        if (onMap(mx, my) && scrollY != 0) {
            zoom(scrollY > 0 ? -1 : 1);
            return true;
        }
        //fire list scrolls by row, not by pixel
        ReconNet.MarksData d = latest;
        // Only over the list area of the fire panel; each notch moves one row, clamped so the
        // window never goes past the last shooter.
        if (panel == 1 && d != null && scrollY != 0
                && mx >= mapX + mapS + 12 && my >= listTop() && my < listBottom(d)) {
            fireScroll = Mth.clamp(fireScroll + (scrollY > 0 ? -1 : 1), 0,
                    Math.max(0, d.shooters().size() - visibleRows(d)));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /** Ground position of a map column; y 64 when the chunk isn't loaded */
    private static BlockPos ground(int x, int z) {
        // Uses the MOTION_BLOCKING height, the first free y above the top blocking block, unlike
        // groundColor, which reads the surface block itself.
        ClientLevel level = Minecraft.getInstance().level;
        int y = 64;
        if (level != null && level.hasChunk(x >> 4, z >> 4))
            y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return new BlockPos(x, y, z);
    }

    // ----render----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Widgets render through super first; the map, overlays and panel text are drawn after
        // them.
        super.render(g, mouseX, mouseY, partial);
        Minecraft mc = Minecraft.getInstance();

        // Rebuilds on the first frame after a pan, zoom, periodic reset or missing texture.
        if (builtX != centerX || builtZ != centerZ || builtScale != scale || texture == null)
            buildMap();

        // Border of 3 pixels around the map.
        g.fill(mapX - 3, mapY - 3, mapX + mapS + 3, mapY + mapS + 3, 0xFF2B2E28);
        // The whole 256-pixel texture is stretched to mapS pixels.
        if (texture != null)
            g.blit(MAP, mapX, mapY, mapS, mapS, 0, 0, TEX, TEX, TEX, TEX);

        // clip drawing to the map
        g.enableScissor(mapX, mapY, mapX + mapS, mapY + mapS);

        // grid lines
        int step = 64 * Math.max(1, scale / 2);
        // Grid lines fall on world coordinates divisible by step: 64 blocks at scale 1 and 2, 128
        // at 4 and 256 at 8; floorDiv puts the first line on or left of the map edge, negatives
        // included.
        for (int gx = Math.floorDiv(worldX(mapX), step) * step; gx < worldX(mapX + mapS); gx += step) {
            float x = sx(gx);
            g.fill((int) x, mapY, (int) x + 1, mapY + mapS, 0x40FFFFFF);
        }
        for (int gz = Math.floorDiv(worldZ(mapY), step) * step; gz < worldZ(mapY + mapS); gz += step) {
            float y = sz(gz);
            g.fill(mapX, (int) y, mapX + mapS, (int) y + 1, 0x40FFFFFF);
        }

        // Read once so the whole frame draws from one reply.
        ReconNet.MarksData d = latest;
        if (d != null) {
            //ballistic warnings - dashed path and an X at the impact point
            for (ReconNet.WarnInfo w : d.warnings()) {
                // Skips warnings older than 2400 ticks (two minutes at 20 per second) and those
                // without a known impact point.
                if (w.age() > 1200 * 2 || w.to().isEmpty()) continue;
                BlockPos to = w.to().get();
                int x0 = Math.round(sx(w.from().getX() + 0.5));
                int y0 = Math.round(sz(w.from().getZ() + 0.5));
                int x1 = Math.round(sx(to.getX() + 0.5));
                int y1 = Math.round(sz(to.getZ() + 0.5));
                dashes(g, x0, y0, x1, y1, 0xC0FF4040);
                // Two diagonals of seven pixels make the X at the impact point.
                for (int i = -3; i <= 3; i++) {
                    g.fill(x1 + i, y1 + i, x1 + i + 1, y1 + i + 1, 0xFFFF4040);
                    g.fill(x1 + i, y1 - i, x1 + i + 1, y1 - i + 1, 0xFFFF4040);
                }
            }

            // marks, with a white X over the ones that were hit
            for (ReconNet.MarkInfo m : d.marks()) {
                drawMark(g, m, sx(m.pos().getX() + 0.5), sz(m.pos().getZ() + 0.5));
                // Every mark keeps its symbol; hit ones get a 9-pixel white X on top.
                if (!m.hit()) continue;
                int x = Math.round(sx(m.pos().getX() + 0.5));
                int y = Math.round(sz(m.pos().getZ() + 0.5));
                for (int i = -4; i <= 4; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFFFFFFF);
                    g.fill(x + i, y - i, x + i + 1, y - i + 1, 0xFFFFFFFF);
                }
            }

            // shooters - white outline when chosen, brighter fill when loaded
            for (ReconNet.ShooterInfo x : d.shooters()) {
                // Shooter identity follows the same rule as the selection toggles: entity id when
                // non-negative, position otherwise.
                boolean chosen = x.entity() >= 0 ? chosenShips.contains(x.entity())
                        : chosenBlocks.contains(x.pos());
                int sxp = Math.round(sx(x.pos().getX() + 0.5));
                int syp = Math.round(sz(x.pos().getZ() + 0.5));
                g.fill(sxp - 3, syp - 3, sxp + 4, syp + 4, chosen ? 0xFFFFFFFF : 0xFF0A1A40);
                g.fill(sxp - 2, syp - 2, sxp + 3, syp + 3, x.loaded() > 0 ? 0xFF3C78FF : 0xFF405070);
            }

            //network nodes
            for (ReconNet.NodeInfo n : d.nodes())
                drawNode(g, n, sx(n.pos().getX() + 0.5), sz(n.pos().getZ() + 0.5));

            //tracks
            for (ReconNet.TrackInfo t : d.tracks())
                drawTrack(g, t, sx(t.pos().getX() + 0.5), sz(t.pos().getZ() + 0.5));

            //units: a square and, when zoomed in, a name
            for (ReconNet.UnitInfo u : d.units()) {
                int x = Math.round(sx(u.pos().getX() + 0.5));
                int y = Math.round(sz(u.pos().getZ() + 0.5));
                g.fill(x - 2, y - 2, x + 3, y + 3, 0xFF0A1A40);
                g.fill(x - 1, y - 1, x + 2, y + 2, 0xFF5090FF);
                // Names are drawn only at scale 1 or 2.
                if (scale <= 2) g.drawString(font, u.name(), x + 4, y - 4, 0xFFA0C0FF, true);
            }

            // drones: a small plane glyph, wider for type 2
            for (ReconNet.DroneInfo dr : d.drones()) {
                int x = Math.round(sx(dr.pos().getX() + 0.5));
                int y = Math.round(sz(dr.pos().getZ() + 0.5));
                // Types 0, 1 and 2 get distinct colors; type 2 also gets a wider bar.
                int c = dr.type() == 0 ? 0xFF60B0FF : dr.type() == 2 ? 0xFFC0F0FF : 0xFF80E0FF;
                int span = dr.type() == 2 ? 5 : 3;
                g.fill(x - span, y, x + span + 1, y + 1, c);
                g.fill(x, y - 2, x + 1, y + 3, c);
            }
        }

        //player == dot+arrow
        if (mc.player != null) {
            // The player marker uses the exact position, not a block center.
            int x = Math.round(sx(mc.player.getX()));
            int y = Math.round(sz(mc.player.getZ()));
            // With yaw in radians, -sin and cos give the facing along world X and Z; yaw 0 points
            // to +Z, which is down on this map. A 6-pixel line is drawn in that direction.
            double a = Math.toRadians(mc.player.getYRot());
            for (int i = 0; i < 6; i++) {
                int ax = x + (int) Math.round(-Math.sin(a) * i);
                int ay = y + (int) Math.round(Math.cos(a) * i);
                g.fill(ax - 1, ay - 1, ax + 1, ay + 1, 0xFFFFFFFF);
            }
            g.fill(x - 2, y - 2, x + 2, y + 2, 0xFF2060FF);
        }

        // Target and area are read once here and passed on to drawPanel.
        BlockPos t = target();
        TargetArea area = area();
        // Stored area drawn dashed in red; a frame being dragged is drawn solid in yellow on top.
        if (area != null) frame(g, area, 0xFFFF4040, true);
        if (framing != null) //the selection gets changed live as you drag
            frame(g, TargetArea.of(framing[0], framing[1], frameX, frameZ), 0xFFFFD040, false);
        if (t != null) {
            int x = Math.round(sx(t.getX() + 0.5));
            int y = Math.round(sz(t.getZ() + 0.5));
            // Crosshair of four 5-pixel arms with a gap around the center pixel.
            g.fill(x - 7, y, x - 2, y + 1, 0xFFFF3030);
            g.fill(x + 3, y, x + 8, y + 1, 0xFFFF3030);
            g.fill(x, y - 7, x + 1, y - 2, 0xFFFF3030);
            g.fill(x, y + 3, x + 1, y + 8, 0xFFFF3030);
        }

        // Clipping ends before the banner and the panel, which are drawn unclipped.
        g.disableScissor();

        //hostile satellite overhead right now: blinking banner
        if (d != null) for (ReconNet.SatInfo s : d.sats()) {
            // Only a satellite with rel 3 that is up raises the banner, and the break shows just
            // the first one.
            if (s.rel() != 3 || !s.up()) continue;
            Component warn = Component.translatable("screen.advancedwar.tablet.sat_overhead",
                    s.name(), s.side(), clock(s.secs()));
            int w = font.width(warn) + 8;
            g.fill(mapX + 2, mapY + 2, mapX + 2 + w, mapY + 14, 0xC0200000);
            // Text color flips every 10 ticks.
            g.drawString(font, warn, mapX + 6, mapY + 4,
                    ticks / 10 % 2 == 0 ? 0xFF5050 : 0xFFC0C0, false);
            break;
        }

        if (onMap(mouseX, mouseY)) { //cursor coordinates and help
            String c = worldX(mouseX) + " " + worldZ(mouseY);
            if (framing != null) {
                TargetArea a = TargetArea.of(framing[0], framing[1], frameX, frameZ);
                // While framing, the frame size follows the cursor coordinates.
                c += "   " + a.width() + "×" + a.depth();
            }
            g.drawString(font, c, mapX + 4, mapY + mapS - 12, 0xFFFFFFFF, true);
            Component help = Component.translatable(framingKey() ? "screen.advancedwar.tablet.help_area"
                    : "screen.advancedwar.tablet.help");
            int helpY = font.width(c) + font.width(help) + 16 > mapS
                    ? mapY + mapS - 24 : mapY + mapS - 12; //help moves up a line if it would overlap the coordinates
            g.drawString(font, help, mapX + mapS - 4 - font.width(help),
                    helpY, 0xFFD0D0D0, true);
        }

        // The panel gets the same target and area the map used this frame.
        drawPanel(g, d, t, area);
    }

    /** Area frame: dashed for the stored area, solid while framing */
    private void frame(GuiGraphics g, TargetArea a, int color, boolean dashed) {
        // Far edges use x1+1 and z1+1 so the frame covers the last block column and row in full.
        int x0 = Math.round(sx(a.x0()));
        int z0 = Math.round(sz(a.z0()));
        int x1 = Math.round(sx(a.x1() + 1));
        int z1 = Math.round(sz(a.z1() + 1));
        if (dashed) {
            dashes(g, x0, z0, x1, z0, color);
            dashes(g, x1, z0, x1, z1, color);
            dashes(g, x1, z1, x0, z1, color);
            dashes(g, x0, z1, x0, z0, color);
            // Translucent red fill inside the dashed outline.
            g.fill(x0, z0, x1, z1, 0x20FF2020);
        } else {
            // Solid edges as 1-pixel fills; the +1 on the right and bottom keeps the corner
            // pixels.
            g.fill(x0, z0, x1 + 1, z0 + 1, color);
            g.fill(x0, z1, x1 + 1, z1 + 1, color);
            g.fill(x0, z0, x0 + 1, z1 + 1, color);
            g.fill(x1, z0, x1 + 1, z1 + 1, color);
            g.fill(x0, z0, x1, z1, 0x30FFD040);
        }
    }

    private void drawMark(GuiGraphics g, ReconNet.MarkInfo m, float fx, float fy) {
        int x = Math.round(fx);
        int y = Math.round(fy);
        // Marks under 600 ticks (half a minute) stay opaque; older ones get a lower alpha, ORed
        // into each color below.
        boolean fresh = m.age() < 1200 / 2;
        int a = fresh ? 0xFF000000 : 0x90000000;
        switch (m.kind()) {
            case 0 -> g.fill(x - 2, y - 2, x + 2, y + 2, a | 0xFF3030); //small square
            case 1 -> { // outlined square
                g.fill(x - 3, y - 3, x + 3, y + 3, a | 0x101010);
                g.fill(x - 2, y - 2, x + 2, y + 2, a | 0xFF9A30);
            }
            case 2 -> { // plus
                g.fill(x - 1, y - 3, x + 1, y + 3, a | 0xE040FF);
                g.fill(x - 3, y - 1, x + 3, y + 1, a | 0xE040FF);
            }
            case 3 -> { // triangle
                for (int i = 0; i < 3; i++)
                    g.fill(x - i, y - 2 + i, x + i + 1, y - 1 + i, a | 0xFFE040);
            }
            case 5 -> { // two offset blocks on a dark box
                g.fill(x - 3, y - 4, x + 4, y + 4, a | 0x101010);
                g.fill(x - 1, y - 3, x + 2, y, a | 0x50C8FF);
                g.fill(x - 2, y, x + 1, y + 3, a | 0x50C8FF);
            }
            case 6 -> { // circle with a center dot
                for (int i = 0; i < 16; i++) {
                    double t = Math.PI * 2 * i / 16;
                    int px = x + (int) Math.round(Math.cos(t) * 4);
                    int py = y + (int) Math.round(Math.sin(t) * 4);
                    g.fill(px, py, px + 1, py + 1, a | 0xFFE040);
                }
                g.fill(x, y, x + 1, y + 1, a | 0xFFE040);
            }
            // Any other kind, 4 included, draws this cross.
            default -> { // cross
                g.fill(x - 3, y, x + 4, y + 1, a | 0x40FFFF);
                g.fill(x, y - 3, x + 1, y + 4, a | 0x40FFFF);
            }
        }
    }

    private void drawNode(GuiGraphics g, ReconNet.NodeInfo n, float fx, float fy) {
        int x = Math.round(fx);
        int y = Math.round(fy);
        // Jammed nodes red, others green; the type picks the glyph.
        int c = n.jammed() ? 0xFFFF5050 : 0xFF60E070;
        switch (n.type()) {
            case 0 -> {
                g.fill(x - 4, y - 4, x + 5, y + 5, 0xFF102010);
                g.fill(x - 3, y, x + 4, y + 1, c);
                g.fill(x, y - 3, x + 1, y + 4, c);
                // Inner square at reduced alpha through the mask on the top byte.
                g.fill(x - 2, y - 2, x + 3, y + 3, c & 0x80FFFFFF);
            }
            case 1 -> {
                g.fill(x, y - 4, x + 1, y + 3, c);
                g.fill(x - 2, y + 2, x + 3, y + 3, c);
                g.fill(x - 2, y - 4, x + 3, y - 3, c);
            }
            case 3 -> {
                for (int i = 0; i < 3; i++) g.fill(x - i, y - 2 + i, x + i + 1, y - 1 + i, c);
                for (int i = 0; i < 2; i++) g.fill(x - 1 + i, y + 1 + i, x + 2 - i, y + 2 + i, c);
            }
            case 5 -> g.fill(x - 3, y - 1, x + 4, y + 2, c);
            case 8 -> {
                g.fill(x - 3, y - 2, x - 2, y + 1, c);
                g.fill(x - 2, y + 1, x + 3, y + 2, c);
                g.fill(x + 2, y - 2, x + 3, y + 1, c);
                g.fill(x, y - 4, x + 1, y, c);
            }
            // Types without their own case, such as 2, 4, 6 and 7, draw a small square.
            default -> g.fill(x - 1, y - 1, x + 2, y + 2, c);
        }
    }

    /** Tracks: shape depends on kind, hostile ones blink. */
    private void drawTrack(GuiGraphics g, ReconNet.TrackInfo t, float fx, float fy) {
        int x = Math.round(fx);
        int y = Math.round(fy);
        // hostile tracks blink
        int c = t.hostile() ? (ticks / 5 % 2 == 0 ? 0xFFFF3030 : 0xFFC02020) : 0xFF40E0FF;
        if (t.kind() == 7) { // single white dot
            g.fill(x, y, x + 1, y + 1, 0xFFFFFFFF);
        } else if (t.kind() == 6 || t.kind() == 4) { // rounded blob
            g.fill(x - 1, y - 2, x + 2, y + 3, c);
            g.fill(x - 2, y - 1, x + 3, y + 2, c);
        } else { // block with a tail
            g.fill(x - 1, y - 3, x + 2, y + 2, c);
            g.fill(x, y + 2, x + 1, y + 4, c);
        }
    }

    private void drawPanel(GuiGraphics g, @Nullable ReconNet.MarksData d, @Nullable BlockPos t,
                           @Nullable TargetArea area) {
        // Header first: title, network status and target line at mapY, mapY+11 and mapY+22, above
        // the button rows init placed.
        Minecraft mc = Minecraft.getInstance();
        int px = mapX + mapS + 12;
        int y = mapY;

        g.drawString(font, title, px, y, 0xFFB000, false);
        Component link;
        int lc;
        // No reply yet and a zero net count both show the no-network line.
        if (d == null || d.net() == 0) {
            link = Component.translatable("screen.advancedwar.tablet.no_net");
            lc = 0xFF6050;
        } else {
            link = Component.translatable(d.hq() ? "screen.advancedwar.tablet.net_hq"
                            : "screen.advancedwar.tablet.net", d.net(), d.tracks().size());
            // HQ link shown in green, otherwise yellow; the line carries the net count and the
            // track count.
            lc = d.hq() ? 0x70E070 : 0xE0D060;
        }
        g.drawString(font, link, px, y + LINE, lc, false);
        y += LINE * 2;

        if (t != null && mc.player != null) {
            BlockPos from = terminal != null ? terminal : mc.player.blockPosition();
            // Straight-line block distance from the terminal, or from the player for a held
            // tablet, rounded down.
            int dist = (int) Math.sqrt(from.distSqr(t));
            Component line = area != null ? Component.translatable("screen.advancedwar.tablet.area",
                    area.width(), area.depth(), t.getX(), t.getZ(), dist)
                    : Component.translatable("screen.advancedwar.tablet.target",
                    t.getX(), t.getY(), t.getZ(), dist);
            // Cut to the panel width so long text stays on screen.
            g.drawString(font, font.plainSubstrByWidth(line.getString(), width - px - 8),
                    px, y, 0xFF7070, false);
        } else {
            g.drawString(font, Component.translatable("screen.advancedwar.tablet.no_target"),
                    px, y, 0x909090, false);
        }

        OrlanEntity orlan = myOrlan(d);
        MavicEntity mavic = myMavic(d);
        // The camera button needs a type 0 drone loaded on the client; the other drone button
        // needs a type 1 drone with pilot id below 0 and mode not 4.
        orlanBtn.active = orlan != null;
        mavicBtn.active = mavic != null && mavic.getPilotId() < 0 && mavic.mode() != 4;
        // The current tab is disabled, which marks the panel being shown.
        reconTab.active = panel != 0;
        fireTab.active = panel != 1;
        spaceTab.active = panel != 2;
        fireBtn.visible = panel == 1;
        // Same condition as the guard in fire(), so the button is clickable only when a press
        // would send.
        fireBtn.active = t != null && (!chosenBlocks.isEmpty() || !chosenShips.isEmpty());
        // Fire, area and auto appear only on the fire panel.
        areaBtn.visible = panel == 1;
        areaBtn.setMessage(Component.translatable(areaMode ? "screen.advancedwar.tablet.area_on"
                : "screen.advancedwar.tablet.area_off")
                .withStyle(areaMode ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        if (autoBtn != null) {
            autoBtn.visible = panel == 1;
            boolean on = d != null && d.auto();
            autoBtn.setMessage(Component.translatable(on ? "screen.advancedwar.tablet.auto_on"
                            : "screen.advancedwar.tablet.auto_off")
                    .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }

        if (panel == 1) {
            drawFirePanel(g, d, t, px);
            return;
        }
        if (panel == 2) {
            drawSpacePanel(g, d, px);
            return;
        }

        // Recon panel: mark count, then marks sorted by age, freshest first, each with kind,
        // position and age as minutes:seconds.
        y = panelTop;
        int count = d == null ? 0 : d.marks().size();
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.marks", count),
                px, y, 0xFFE0E0E0, false);
        y += LINE + 1;
        if (d == null) return;
        for (ReconNet.MarkInfo m : d.marks().stream()
                .sorted(Comparator.comparingInt(ReconNet.MarkInfo::age)).toList()) { //fresh ones first
            // Drawing stops 14 pixels above the bottom; later marks are left out.
            if (y > height - 14) break;
            // Same 600-tick freshness as drawMark: bright when fresh, gray when older.
            int c = m.age() < 1200 / 2 ? 0xFFE0E0E0 : 0x8A8A8A;
            g.drawString(font, Component.translatable("screen.advancedwar.tablet.kind." + m.kind()),
                    px, y, c, false);
            // An age of 1500 ticks prints as 1:15.
            String where = String.format(java.util.Locale.ROOT, "%d %d  %d:%02d",
                    m.pos().getX(), m.pos().getZ(), m.age() / 1200, m.age() / 20 % 60);
            g.drawString(font, where, width - 8 - font.width(where), y, c, false);
            y += LINE - 1;
            // An optional label gets its own indented line when room remains.
            if (!m.label().isEmpty() && y < height - 14) {
                g.drawString(font, font.plainSubstrByWidth("  " + m.label(), width - px - 8),
                        px, y, 0x9AA89A, false);
                y += LINE - 1;
            }
        }
    }

    /** Fire panel: selectable shooter list and the event journal */
    private void drawFirePanel(GuiGraphics g, @Nullable ReconNet.MarksData d, @Nullable BlockPos t, int px) {
        // Without a reply or a network only a message and help text appear; shooterAt ignores
        // clicks in that state too.
        int y = panelTop;
        if (d == null || d.net() == 0) {
            g.drawString(font, Component.translatable("screen.advancedwar.tablet.fire_no_net"),
                    px, y, 0xFF6050, false);
            g.drawWordWrap(font, Component.translatable("screen.advancedwar.tablet.fire_no_net_help"),
                    px, y + LINE + 1, width - px - 8, 0x9A9A9A);
            return;
        }

        int rows = visibleRows(d);
        // Clamped on every draw because the shooter list can shrink between replies.
        fireScroll = Mth.clamp(fireScroll, 0, Math.max(0, d.shooters().size() - rows));
        String head = Component.translatable("screen.advancedwar.tablet.shooters",
                d.shooters().size()).getString();
        // The header adds the shown range, 1-based: ten shooters, four rows and fireScroll 3 give
        // 4-7.
        if (d.shooters().size() > rows)
            head += String.format(java.util.Locale.ROOT, "  %d-%d", fireScroll + 1,
                    Math.min(d.shooters().size(), fireScroll + rows));
        g.drawString(font, head, px, y, 0xFFE0E0E0, false);
        if (d.shooters().isEmpty())
            g.drawWordWrap(font, Component.translatable("screen.advancedwar.tablet.no_shooters"),
                    px, listTop(), width - px - 8, 0x9A9A9A);
        y = listTop();
        // Only the window of rows starting at fireScroll is drawn, one LINE each, matching the row
        // math in shooterAt.
        for (int i = fireScroll; i < d.shooters().size() && i < fireScroll + rows; i++) {
            ReconNet.ShooterInfo x = d.shooters().get(i);
            boolean chosen = x.entity() >= 0 ? chosenShips.contains(x.entity())
                    : chosenBlocks.contains(x.pos());
            // selection box, filled when chosen
            g.fill(px, y, px + 8, y + 8, 0xFF404850);
            if (chosen) g.fill(px + 2, y + 2, px + 6, y + 6, 0xFFFFC040);
            // States 1 and 2 have fixed colors; otherwise loaded shooters are green and empty ones
            // gray.
            int c = switch (x.state()) {
                case 1 -> 0xFFE060;
                case 2 -> 0x808080;
                default -> x.loaded() > 0 ? 0x90E090 : 0x808080;
            };
            // Distance from shooter to target is added only when a target exists.
            String dist = t == null ? ""
                    : String.format(java.util.Locale.ROOT, " %d м",
                    (int) Math.sqrt(x.pos().distSqr(t)));
            String right = "×" + x.loaded() + dist;
            // The name is cut to end before the right-aligned count and distance, leaving 22
            // pixels for the box and gaps.
            g.drawString(font, font.plainSubstrByWidth(x.name().getString(),
                            width - px - 22 - font.width(right)), px + 12, y, c, false);
            g.drawString(font, right, width - 8 - font.width(right), y, c, false);
            y += LINE;
        }
        // Arrows show that rows are hidden above or below the window.
        if (fireScroll > 0) g.drawString(font, "▲", width - 16, listTop() - LINE, 0xFFC0C0C0, false);
        if (fireScroll + rows < d.shooters().size())
            g.drawString(font, "▼", width - 16, listBottom(d) - 9, 0xFFC0C0C0, false);

        // event journal at the bottom of the panel
        int jl = journalLines(d);
        // The journal starts jl*10 pixels above height-28, inside the space listBottom reserved,
        // and shows the first jl entries.
        int jy = height - 28 - jl * 10;
        for (int i = 0; i < jl; i++) {
            ReconNet.JournalInfo j = d.journal().get(i);
            String time = String.format(java.util.Locale.ROOT, "%d:%02d ",
                    j.age() / 1200, j.age() / 20 % 60);
            // Auto entries get an extra marker and their own color.
            Component line = Component.literal(time + (j.auto() ? "А " : ""))
                    .append(j.shooter()).append(": ").append(j.result());
            g.drawString(font, font.plainSubstrByWidth(line.getString(), width - px - 8),
                    px, jy, j.auto() ? 0xD0B060 : 0xA0A8A0, false);
            jy += 10;
        }
    }

    /**
     * Seconds as minutes and two-digit seconds: 125 gives 2:05.
     */
    private static String clock(int secs) {
        return String.format(java.util.Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
    }

    /** Space panel: own satellites, other satellites' passes and launch warnings. */
    private void drawSpacePanel(GuiGraphics g, @Nullable ReconNet.MarksData d, int px) {
        int y = panelTop;
        if (d == null) return;
        // Own satellites are those with rel 0.
        long own = d.sats().stream().filter(s -> s.rel() == 0).count();
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.sats", own),
                px, y, 0xFFE0E0E0, false);
        y += LINE + 1;

        // warnings are docked at the bottom; keep room for them
        int warnLines = Math.min(3, d.warnings().size());
        // bottom reserves up to three warning lines of 10 pixels plus 14 for their header and gap.
        int bottom = height - 8 - (warnLines > 0 ? warnLines * 10 + 14 : 0);
        boolean others = false;
        for (ReconNet.SatInfo s : d.sats()) {
            // The passes header is printed once, before the first satellite whose rel isn't 0,
            // provided it fits.
            if (s.rel() != 0 && !others) {
                others = true;
                if (y > bottom - LINE - 9) break;
                g.drawString(font, Component.translatable("screen.advancedwar.tablet.sat_passes"),
                        px, y + 2, 0xFFE0E0E0, false);
                y += LINE + 2;
            }
            // Each row needs 10 pixels above bottom; the loop ends once space runs out.
            if (y > bottom - 10) break;
            SatKind k = SatKind.byIndex(s.kind());
            // Text chooses up or down and high or low orbit from SatKind, with the time as m:ss.
            String when = Component.translatable("screen.advancedwar.tablet.sat_"
                    + (s.up() ? "up_" : "down_") + (k.high ? "high" : "low"), clock(s.secs())).getString();
            // Own satellites green, brighter when up; rel 3 reddish, blinking every 10 ticks when
            // up; all others blue-gray.
            int c = s.rel() == 0 ? (s.up() ? 0x90E090 : 0x8A9A8A)
                    : s.rel() == 3 ? (s.up() ? (ticks / 10 % 2 == 0 ? 0xFF5050 : 0xFFA0A0)
                    : 0xE08060) : 0xA0A0C8;
            Component name = s.name().copy().append(" ")
                    .append(Component.translatable("screen.advancedwar.tablet.sat_kind." + k.id));
            g.drawString(font, font.plainSubstrByWidth(name.getString(),
                    width - px - 14 - font.width(when)), px, y, c, false);
            g.drawString(font, when, width - 8 - font.width(when), y, c, false);
            y += LINE - 1;
            // Satellites that aren't own get a second line with their side when it fits.
            if (s.rel() != 0 && y <= bottom - 10) {
                g.drawString(font, font.plainSubstrByWidth("  " + s.side().getString(), width - px - 8),
                        px, y, 0x9A9AA8, false);
                y += LINE - 1;
            }
        }
        // The message shows only when no own satellite exists and no other was listed.
        if (own == 0 && !others)
            g.drawWordWrap(font, Component.translatable("screen.advancedwar.tablet.sat_none"),
                    px, y, width - px - 8, 0x8A8A8A);
        if (warnLines == 0) return;
        // Warnings stack upward from height-8, the first warnLines entries, with their header one
        // LINE above.
        int wy = height - 8 - warnLines * 10;
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.warnings"),
                px, wy - LINE, 0xFF7060, false);
        for (int i = 0; i < warnLines; i++) {
            ReconNet.WarnInfo w = d.warnings().get(i);
            // With a known impact point the line shows both ends; otherwise only the launch point.
            // Age in ticks is divided by 20 before clock.
            String line = w.to().isPresent()
                    ? Component.translatable("screen.advancedwar.tablet.warn", clock(w.age() / 20),
                    w.from().getX(), w.from().getZ(), w.to().get().getX(), w.to().get().getZ()).getString()
                    : Component.translatable("screen.advancedwar.tablet.warn_space",
                    clock(w.age() / 20), w.from().getX(), w.from().getZ()).getString();
            // Warnings under 1200 ticks are drawn brighter.
            g.drawString(font, font.plainSubstrByWidth(line, width - px - 8), px, wy,
                    w.age() < 1200 ? 0xFF9080 : 0xA08880, false);
            wy += 10;
        }
    }

    /** Dashed line on the map */
    private static void dashes(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // n is the longer axis span, so the loop places one pixel per step along it; Math.max(1,
        // n) avoids dividing by zero when both ends coincide, which draws a single pixel.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            if (i / 3 % 2 == 1) continue; //3 on - 3 off
            // Integer interpolation between the ends, rounding toward zero.
            int x = x0 + (x1 - x0) * i / Math.max(1, n);
            int y = y0 + (y1 - y0) * i / Math.max(1, n);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** First drone of the matching type in the latest data that is loaded on the client */
    @Nullable
    private static OrlanEntity myOrlan(@Nullable ReconNet.MarksData d) {
        Minecraft mc = Minecraft.getInstance();
        // Null without a reply or a client level; drones in the list that aren't loaded on the
        // client are skipped.
        if (d == null || mc.level == null) return null;
        for (ReconNet.DroneInfo dr : d.drones())
            if (dr.type() == 0 && mc.level.getEntity(dr.id()) instanceof OrlanEntity o) return o;
        return null;
    }

    @Nullable
    private static MavicEntity myMavic(@Nullable ReconNet.MarksData d) {
        // Same search as myOrlan, for type 1 drones of this class.
        Minecraft mc = Minecraft.getInstance();
        if (d == null || mc.level == null) return null;
        for (ReconNet.DroneInfo dr : d.drones())
            if (dr.type() == 1 && mc.level.getEntity(dr.id()) instanceof MavicEntity m) return m;
        return null;
    }

    private void watchOrlan() {
        OrlanEntity o = myOrlan(latest);
        // Does nothing if the drone isn't loaded; otherwise the tablet closes before the camera
        // helper takes the view.
        if (o == null) return;
        onClose();
        OrlanCam.watch(o);
    }

    private void takeMavic() {
        MavicEntity m = myMavic(latest);
        if (m == null) return;
        // Sends action 5 with the drone's entity id as the argument, then closes the screen.
        send(5, BlockPos.ZERO, m.getId());
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open, so ticks and data refreshes continue in
        // singleplayer.
        return false;
    }
}
