/*
 * Draws a top-down terrain map around a terminal or the player, overlays the last snapshot
 * received from the server, and adds a right-hand column with recon, fire and space tabs.
 * Snapshots arrive through the static onData into the shared static latest field. init requests
 * one at once, and tick requests another every 20 ticks. render rebuilds the 256×256 terrain
 * texture whenever the centre or scale differs from what was last built, and tick forces a rebuild
 * every 40 ticks. It then projects every overlay through sx/sz and draws the active tab. Mouse
 * handlers pan, zoom, set targets and toggle shooters, and every result goes to the server as a
 * TabletAction or FireMission packet.
 */
package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.AdvancedWar;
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
import java.util.Locale;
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
 * «Руководство тактика» — наладонная карта обстановки. Рисует реальную местность (цвет по
 * карте высот, как на предметной карте) и поверх — метки, следы целей, дроны и
 * положение игрока. Открывается планшетом в руке или с боевого терминала.
 *
 * <p>Масштаб карты — переменный: 1 пиксель текстуры = {@link #scale} блоков.
 *
 * <p>Часть взаимодействия серверная (дроны, постановка целей): экран шлёт
 * {@link ReconNet.TabletAction}, сервер сам решает итог.
 */
public class TabletScreen extends Screen {
    /**
     * Key under which buildMap registers the dynamic texture with the texture manager; removed
     * releases the same key.
     */
    private static final ResourceLocation MAP = AdvancedWar.id("tablet_map");
    /**
     * Side of the square terrain texture in pixels. Each pixel covers scale blocks, so the map
     * spans 256 blocks at scale 1 and 2048 at scale 8.
     */
    private static final int TEX = 256;

    /**
     * Shared by every instance because the static onData has no screen to write to. Both
     * constructors reset it to null, so a new screen never shows an older snapshot; while it is
     * null the overlays are skipped and the panel shows its no-data texts.
     */
    private static @Nullable ReconNet.MarksData latest;

    /**
     * Hand holding the tablet: the target is read from this hand's item, and send reports whether
     * it is the off hand.
     */
    private final InteractionHand hand;
    /**
     * Non-null when opened from a terminal. The target is then read from that block entity,
     * centring uses its position, and the auto-fire button exists.
     */
    private final @Nullable BlockPos terminal;

    /**
     * Created lazily by buildMap and set back to null by removed, so the next build registers a
     * fresh texture.
     */
    private DynamicTexture texture;
    /** Центр карты в мире и блоков на пиксель; перестройка текстуры — при любом сдвиге/зуме. */
    private int centerX;
    private int centerZ;
    private int scale = 1;
    /**
     * Integer.MIN_VALUE means nothing has been built yet. init uses it to centre only once, and
     * tick writes it to force a rebuild, because render compares the built values with the current
     * ones.
     */
    private int builtX = Integer.MIN_VALUE;
    private int builtZ;
    private int builtScale;

    /** Геометрия карты на экране (обновляется в init). */
    private int mapX;
    private int mapY;
    private int mapS;

    /**
     * Counts ticks while the screen is open and drives polling, periodic rebuilds and every
     * blinking colour.
     */
    private int ticks;
    /**
     * Press position of the current mouse gesture; dragging and releasing look at it to know
     * whether the gesture began on the map.
     */
    private double dragX;
    private double dragY;
    /**
     * Set once a left press that began on the map has moved more than 3 px; while it is true, the
     * release does not place a target.
     */
    private boolean dragging;

    private Button orlanBtn;
    private Button mavicBtn;
    private Button reconTab;
    private Button fireTab;
    private Button spaceTab;
    private Button fireBtn;
    private @Nullable Button autoBtn;
    /** Активная вкладка правой колонки: 0 — разведка, 1 — огонь, 2 — космос. */
    public static int panel;
    /** Выбранные для залпа огневые средства: блоки и корабли. */
    private final Set<BlockPos> chosenBlocks = new HashSet<>();
    /**
     * Ship choices are stored by entity id and block choices by position, matching the shooter's
     * entity() >= 0 test everywhere. Nothing here clears either set, so a choice lasts until it is
     * clicked again.
     */
    private final Set<Integer> chosenShips = new HashSet<>();

    /**
     * Row height of the shooter list. shooterAt and drawFirePanel must both use it so that click
     * rows line up with drawn rows.
     */
    private static final int LINE = 11;

    /**
     * Tablet variant: the title comes from the screen key and there is no terminal.
     */
    public TabletScreen(InteractionHand hand) {
        super(Component.translatable("screen.advancedwar.tablet"));
        this.hand = hand;
        this.terminal = null;
        latest = null;
    }

    /**
     * Terminal variant: hand is fixed to the main hand, so the off-hand flag in every packet is
     * false.
     */
    public TabletScreen(BlockPos terminal) {
        super(Component.translatable("block.advancedwar.combat_terminal"));
        this.hand = InteractionHand.MAIN_HAND;
        this.terminal = terminal;
        latest = null;
    }

    /**
     * Only swaps the reference. The next frame draws it, and shooter clicks index into whichever
     * list is current at the moment of the click.
     */
    public static void onData(ReconNet.MarksData data) {
        latest = data;
    }

    /**
     * Every tablet action uses this form: a code, a position and an int argument, plus the
     * off-hand flag and the optional terminal that identify where the request came from.
     */
    private void send(int action, BlockPos pos, int arg) {
        PacketDistributor.sendToServer(
                new ReconNet.TabletAction(
                        action,
                        pos,
                        arg,
                        hand == InteractionHand.OFF_HAND,
                        Optional.ofNullable(terminal)));
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // Center the map on the terminal (or the player on a tablet) the first time only — so it
        // survives re-initialisation at the same spot.
        if (builtX == Integer.MIN_VALUE && mc.player != null) {
            // Runs only while builtX still holds its sentinel, so a later init keeps the current
            // pan instead of snapping back.
            centerX = terminal != null ? terminal.getX() : mc.player.getBlockX();
            centerZ = terminal != null ? terminal.getZ() : mc.player.getBlockZ();
        }
        // Square map side: the smaller of height−30 and width−200, the 200 leaving room for the
        // column, but never below 120. At 854×480 that is min(450, 654) = 450, and mapY = 15.
        mapS = Math.max(120, Math.min(height - 30, width - 200));
        mapX = 10;
        mapY = (height - mapS) / 2;

        // Column starts 12 px right of the map and fills to 10 px from the right edge; with the
        // example above, px = 472 and pw = 372.
        int px = mapX + mapS + 12;
        int pw = width - px - 10;
        addRenderableWidget(
                Button.builder(
                        Component.translatable("screen.advancedwar.tablet.to_remote"),
                        b -> {
                            // The button sends action 2 with the current target; with no target it
                            // does nothing.
                            BlockPos t = target();
                            // Only when a target is set.
                            if (t != null) send(2, t, 0);
                        })
                        .bounds(px, mapY + 44, pw, 18)
                        .build());

        // Both drone buttons are re-enabled or disabled every frame in drawPanel, depending on
        // whether a matching drone is loaded.
        orlanBtn = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.orlan_cam"),
                        b -> watchOrlan())
                .bounds(px, mapY + 66, pw, 18).build());
        mavicBtn = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.mavic"),
                        b -> takeMavic())
                .bounds(px, mapY + 88, pw, 18).build());

        // Re-centres on the terminal if there is one, otherwise on the player; the changed centre
        // makes render rebuild the map.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.center"),
                        b -> {
                            if (terminal != null) {
                                centerX = terminal.getX();
                                centerZ = terminal.getZ();
                            } else if (mc.player != null) {
                                centerX = mc.player.getBlockX();
                                centerZ = mc.player.getBlockZ();
                            }
                        })
                .bounds(px, mapY + 110, pw / 2 - 2, 18).build());
        // "−" doubles scale (more blocks per pixel, zoomed out) and "+" halves it.
        addRenderableWidget(Button.builder(
                        Component.literal("−"), b -> zoom(1))
                .bounds(px + pw / 2 + 2, mapY + 110, pw / 4 - 2, 18).build());
        addRenderableWidget(Button.builder(
                        Component.literal("+"), b -> zoom(-1))
                .bounds(px + pw * 3 / 4 + 1, mapY + 110, pw / 4 - 1, 18).build());

        // Three tabs share pw with 2 px gaps, and the last one takes the remainder so the row ends
        // exactly at pw. With pw = 372, tw = 122 and the last tab is 124.
        int tw = (pw - 4) / 3;
        reconTab = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.tab_recon"),
                        b -> panel = 0)
                .bounds(px, mapY + 146, tw, 16).build());
        fireTab = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.tab_fire"),
                        b -> panel = 1)
                .bounds(px + tw + 2, mapY + 146, tw, 16).build());
        spaceTab = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.tab_space"),
                        b -> panel = 2)
                .bounds(px + 2 * tw + 4, mapY + 146, pw - 2 * tw - 4, 16).build());

        // На терминале «Огонь» делит строку с кнопкой автоогня пополам.
        int bw = terminal != null ? pw / 2 - 2 : pw;
        // Visibility and active state are set every frame by drawPanel, so the button shows only
        // on the fire tab.
        fireBtn = addRenderableWidget(Button.builder(
                        Component.translatable("screen.advancedwar.tablet.fire").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                        b -> fire())
                .bounds(px, height - 26, bw, 18).build());
        if (terminal != null) {
            // Starts with an empty label; drawPanel rewrites it every frame from the snapshot's
            // auto flag.
            autoBtn = addRenderableWidget(Button.builder(
                            Component.empty(),
                            b -> send(6, BlockPos.ZERO, 0))
                    .bounds(px + pw / 2 + 2, height - 26, pw / 2 - 2, 18).build());
        }
        // Requests a snapshot immediately instead of waiting 20 ticks for the first poll in tick.
        send(0, BlockPos.ZERO, 0);
    }

    private void fire() {
        BlockPos t = target();
        // Needs both a target and at least one chosen shooter, the same condition that enables the
        // fire button; the sets are copied into lists for the packet.
        if (t == null || (chosenBlocks.isEmpty() && chosenShips.isEmpty())) return;
        PacketDistributor.sendToServer(new ReconNet.FireMission(
                t, new ArrayList<>(chosenBlocks), new ArrayList<>(chosenShips),
                Optional.ofNullable(terminal)));
    }

    /** Shooter row index at a panel click in fire mode, or -1. */
    private int shooterAt(double mx, double my) {
        int px = mapX + mapS + 12;
        if (panel != 1 || latest == null || mx < px || mx > width - 8) return -1;
        // Row index from the offset below the list top at mapY+178, in LINE steps, floored so
        // points above the top give a negative index. For example, my = mapY+200 gives 22/11 = 2.
        int i = (int) Math.floor((my - (mapY + 178)) / LINE);
        // Only rows that drawFirePanel actually shows can be picked.
        int bottom = height - 30 - Math.min(4, latest.journal().size()) * 10 - 4;
        // Applies the same cut-off drawFirePanel uses before drawing a row. With a bottom of 406
        // and mapY = 15, row 19 starts at 402 > 395 and is rejected.
        if (i >= 0 && mapY + 178 + i * LINE > bottom - LINE) return -1;
        // Returns the row only if the list has that many shooters and the click is not above the
        // list top.
        return i >= 0 && i < latest.shooters().size() && my >= mapY + 178 ? i : -1;
    }

    private @Nullable BlockPos target() {
        Minecraft mc = Minecraft.getInstance();
        // From a terminal the target is held by its CommsBlockEntity; if the level is missing or a
        // different block entity sits there, there is no target.
        if (terminal != null) {
            return mc.level != null && mc.level.getBlockEntity(terminal) instanceof CommsBlockEntity be
                    ? be.target()
                    : null;
        }
        if (mc.player == null) return null;
        ItemStack s = mc.player.getItemInHand(hand);
        // On a tablet the target is a data component on the held item, and it is null when the
        // component is absent.
        return s.get(ModRegistry.TARGET.get());
    }

    private void zoom(int dir) {
        // Doubling or halving within 1..8 keeps scale at 1, 2, 4 or 8; halving 1 gives 0, which
        // the clamp lifts back to 1.
        scale = Mth.clamp(dir > 0 ? scale * 2 : scale / 2, 1, 8);
    }

    @Override
    public void tick() {
        // Live data: ask for a fresh snapshot every second; rebuild the terrain every two.
        if (++ticks % 20 == 0) {
            send(0, BlockPos.ZERO, 0);
        }
        // Invalidates only builtX; render sees the mismatch and rebuilds, so terrain changes show
        // up within two seconds.
        if (ticks % 40 == 0) {
            builtX = Integer.MIN_VALUE;
        }
    }

    @Override
    public void removed() {
        // Releases the registration and drops the reference so that a reopened screen builds and
        // registers a new texture.
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(MAP);
            texture = null;
        }
    }

    /** Map color like the vanilla filled map: surface block, shaded by the step to the north. */
    private static int groundColor(ClientLevel level, int x, int z) {
        // Unloaded chunks are painted a flat dark grey, with no height lookup.
        if (!level.hasChunk(x >> 4, z >> 4)) return 0xFF20_2020;
        // The heightmap returns the first free y, so the surface block is one below it.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos p = new BlockPos(x, y, z);
        BlockState s = level.getBlockState(p);
        MapColor mc = s.getMapColor(level, p);
        // Blocks without a map colour are drawn opaque black.
        if (mc == MapColor.NONE) return 0xFF00_0000;
        // When the northern neighbour's chunk is not loaded, the block is compared with itself,
        // which gives NORMAL shading.
        int north = level.hasChunk(x >> 4, (z - 1) >> 4)
                ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z - 1) - 1
                : y;
        // A block above its northern neighbour is shaded bright, one below it dark. For example, y
        // = 70 against north = 68 gives HIGH.
        MapColor.Brightness b = y > north
                ? MapColor.Brightness.HIGH
                : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
        return mc.calculateRGBColor(b);
    }

    /**
     * Makes 65536 groundColor calls on the render thread per rebuild. It runs whenever the centre
     * or scale changes, including on every drag step that moves the centre.
     */
    private void buildMap() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        if (texture == null) {
            texture = new DynamicTexture(TEX, TEX, false);
            mc.getTextureManager().register(MAP, texture);
        }
        NativeImage img = texture.getPixels();
        // Without pixels it returns before recording the built values, so the next render tries
        // again.
        if (img == null) return;
        for (int px = 0; px < TEX; px++) {
            for (int pz = 0; pz < TEX; pz++) {
                // Pixel px shows world x = centerX + (px−128)·scale. At scale 2, px 0 is
                // centerX−256 and px 255 is centerX+254.
                int x = centerX + (px - (TEX / 2)) * scale;
                int z = centerZ + (pz - (TEX / 2)) * scale;
                // Texture x follows world x and texture y follows world z, so north is at the top
                // of the map.
                img.setPixelRGBA(px, pz, groundColor(level, x, z));
            }
        }
        texture.upload();
        // Recording what was built is what stops render from rebuilding on every frame.
        builtX = centerX;
        builtZ = centerZ;
        builtScale = scale;
    }

    /**
     * Converts world x to a texture pixel, (x−centerX)/scale+128, then scales it by mapS/256 to
     * screen space. With mapS = 450 at scale 1, centerX+64 lands at mapX+337.5.
     */
    private float sx(double x) {
        return mapX + (float) ((x - centerX) / scale + TEX / 2.0) * mapS / (float) TEX;
    }

    private float sz(double z) {
        return mapY + (float) ((z - centerZ) / scale + TEX / 2.0) * mapS / (float) TEX;
    }

    /**
     * Inverse of sx, floored to a block. With mapX = 10 and mapS = 450, mx = 235 maps to texture
     * pixel 128, which is exactly centerX.
     */
    private int worldX(double mx) {
        return (int) Math.floor(centerX + (((mx - mapX) * (double) TEX / mapS - TEX / 2.0) * scale));
    }

    private int worldZ(double my) {
        return (int) Math.floor(centerZ + (((my - mapY) * (double) TEX / mapS - TEX / 2.0) * scale));
    }

    /**
     * Half-open bounds, so the pixel at mapX+mapS is already off the map.
     */
    private boolean onMap(double mx, double my) {
        return mx >= mapX && my >= mapY && mx < mapX + mapS && my < mapY + mapS;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The press point is kept, so dragging and releasing act only on gestures that started on
        // the map.
        dragX = mx;
        dragY = my;
        // Fire-tab row clicks are handled before anything else; remove returning false means the
        // shooter was not chosen, so it is added instead, which toggles it.
        int si = shooterAt(mx, my);
        if (si >= 0 && latest != null) {
            var sh = latest.shooters().get(si);
            if (sh.entity() >= 0) {
                if (!chosenShips.remove(sh.entity())) chosenShips.add(sh.entity());
            } else if (!chosenBlocks.remove(sh.pos())) chosenBlocks.add(sh.pos());
            return true;
        }
        // A left click resolves on release, so a drag never places a target.
        if (onMap(mx, my)) {
            // Each new press starts a fresh gesture with no drag recorded yet.
            dragging = false;
            if (button == 1) {
                // A right click sends action 3 at the ground under the cursor immediately, with no
                // drag check.
                send(3, ground(worldX(mx), worldZ(my)), 0);
                return true;
            }
            // A left press on the map is consumed without acting, so the buttons underneath never
            // see it.
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Decides by the press point rather than the current pointer, so drags that began off the
        // map go to the default handling.
        if (button == 0 && onMap(dragX, dragY)) {
            // Threshold is a Manhattan distance of more than 3 px from the press point.
            if (Math.abs(mx - dragX) + Math.abs(my - dragY) > 3) dragging = true;
            if (dragging) {
                // Converts the screen delta to blocks and subtracts it so the terrain follows the
                // pointer. With mapS = 450 at scale 4, dx = 10 moves 10·256/450·4 ≈ 22.8, rounded
                // to 23 blocks.
                centerX -= (int) Math.round(dx * TEX / mapS * scale);
                centerZ -= (int) Math.round(dy * TEX / mapS * scale);
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Places a target only when both press and release are on the map and no drag happened.
        if (button == 0 && onMap(dragX, dragY) && !dragging && onMap(mx, my)) {
            BlockPos t = ground(worldX(mx), worldZ(my));
            // A close click on an existing mark = adopt that target instead of dropping a new one.
            if (latest != null) {
                // Every mark within 5 screen pixels overrides t, so the last such mark in list
                // order wins, not the nearest.
                for (ReconNet.MarkInfo m : latest.marks()) {
                    if (Math.hypot(
                                    sx(m.pos().getX() + 0.5) - mx,
                                    sz(m.pos().getZ() + 0.5) - my)
                            < 5) {
                        t = m.pos();
                    }
                }
            }
            // Sends action 1 with either the ground position or the adopted mark's exact position.
            send(1, t, 0);
            dragging = false;
            return true;
        }
        // Any other release also ends a drag before passing the event on.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sxv, double syv) {
        if (onMap(mx, my) && syv != 0) {
            // Scrolling up zooms in by halving scale, and scrolling down zooms out.
            zoom(syv > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mx, my, sxv, syv);
    }

    /**
     * Looks up the MOTION_BLOCKING height; with no level or an unloaded chunk it falls back to y =
     * 64.
     */
    private static BlockPos ground(int x, int z) {
        ClientLevel level = Minecraft.getInstance().level;
        int y = 64;
        if (level != null && level.hasChunk(x >> 4, z >> 4)) {
            y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        }
        return new BlockPos(x, y, z);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // super draws the widgets first, and everything below is painted after them.
        super.render(g, mouseX, mouseY, partial);
        Minecraft mc = Minecraft.getInstance();
        // Rebuilds whenever the built centre or scale no longer matches, or no texture exists yet.
        if (builtX != centerX || builtZ != centerZ || builtScale != scale || texture == null) buildMap();

        g.fill(mapX - 3, mapY - 3, mapX + mapS + 3, mapY + mapS + 3, 0xFF2B2E28);
        if (texture != null) {
            // Stretches the full 256×256 texture over the mapS square.
            g.blit(MAP, mapX, mapY, mapS, mapS, 0.0F, 0.0F, TEX, TEX, TEX, TEX);
        }
        // Clips every overlay to the map square until the scissor is disabled before the banner
        // and the column.
        g.enableScissor(mapX, mapY, mapX + mapS, mapY + mapS);

        // Faint grid: every 64 blocks at a tight scale, every 256 when stretched out.
        int step = 64 * Math.max(1, scale / 2);
        // floorDiv rounds toward negative infinity, so the first line is at or left of the edge
        // for negative coordinates too. For example, −100 with step 64 starts at −128.
        for (int gx = Math.floorDiv(worldX(mapX), step) * step; gx < worldX(mapX + mapS); gx += step) {
            float x = sx(gx);
            g.fill((int) x, mapY, (int) x + 1, mapY + mapS, 0x40FFFFFF);
        }
        for (int gz = Math.floorDiv(worldZ(mapY), step) * step; gz < worldZ(mapY + mapS); gz += step) {
            float y = sz(gz);
            g.fill(mapX, (int) y, mapX + mapS, (int) y + 1, 0x40FFFFFF);
        }

        // Reads the static field once so that the overlays and the panel all use the same
        // snapshot.
        ReconNet.MarksData d = latest;
        if (d != null) {
            // Линии предупреждений — из точки засечки в точку падения, с крестиком на месте падения.
            for (ReconNet.WarnInfo w : d.warnings()) {
                // Skips warnings older than 2400 ticks (two minutes) and those with no landing
                // point.
                if (w.age() > 2400 || w.to().isEmpty()) continue;
                BlockPos to = w.to().get();
                int x0 = Math.round(sx(w.from().getX() + 0.5));
                int y0 = Math.round(sz(w.from().getZ() + 0.5));
                int x1 = Math.round(sx(to.getX() + 0.5));
                int y1 = Math.round(sz(to.getZ() + 0.5));
                dashes(g, x0, y0, x1, y1, 0xC0FF4040);
                // Draws a 7 px X through the landing point.
                for (int i = -3; i <= 3; i++) {
                    g.fill(x1 + i, y1 + i, x1 + i + 1, y1 + i + 1, 0xFFFF4040);
                    g.fill(x1 + i, y1 - i, x1 + i + 1, y1 - i + 1, 0xFFFF4040);
                }
            }
            for (ReconNet.MarkInfo m : d.marks()) {
                drawMark(g, m, sx(m.pos().getX() + 0.5), sz(m.pos().getZ() + 0.5));
                // Hit marks get a white cross on top.
                if (m.hit()) {
                    int x = Math.round(sx(m.pos().getX() + 0.5));
                    int y = Math.round(sz(m.pos().getZ() + 0.5));
                    for (int i = -4; i <= 4; i++) {
                        g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFFFFFFF);
                        g.fill(x + i, y - i, x + i + 1, y - i + 1, 0xFFFFFFFF);
                    }
                }
            }
            // Огневые средства: выбранные для залпа — с белой рамкой, заряженные — ярче.
            for (ReconNet.ShooterInfo x : d.shooters()) {
                // Uses the same entity-id-or-position rule as the selection sets.
                boolean chosen = x.entity() >= 0
                        ? chosenShips.contains(x.entity())
                        : chosenBlocks.contains(x.pos());
                int sxp = Math.round(sx(x.pos().getX() + 0.5));
                int syp = Math.round(sz(x.pos().getZ() + 0.5));
                g.fill(sxp - 3, syp - 3, sxp + 4, syp + 4, chosen ? 0xFFFFFFFF : 0xFF0A1A40);
                g.fill(sxp - 2, syp - 2, sxp + 3, syp + 3, x.loaded() > 0 ? 0xFF3C78FF : 0xFF405070);
            }

            // Nodes and tracks are drawn after shooters and marks, so they sit on top of them.
            for (ReconNet.NodeInfo n : d.nodes()) drawNode(g, n, sx(n.pos().getX() + 0.5), sz(n.pos().getZ() + 0.5));
            for (ReconNet.TrackInfo t : d.tracks()) drawTrack(g, t, sx(t.pos().getX() + 0.5), sz(t.pos().getZ() + 0.5));

            for (ReconNet.UnitInfo u : d.units()) {
                int x = Math.round(sx(u.pos().getX() + 0.5));
                int y = Math.round(sz(u.pos().getZ() + 0.5));
                g.fill(x - 2, y - 2, x + 3, y + 3, 0xFF0A1A40);
                g.fill(x - 1, y - 1, x + 2, y + 2, 0xFF5090FF);
                // Unit names are drawn only at scale 1 or 2.
                if (scale <= 2) g.drawString(font, u.name(), x + 4, y - 4, 0xFFA0C0FF, true);
            }
            for (ReconNet.DroneInfo dr : d.drones()) {
                int x = Math.round(sx(dr.pos().getX() + 0.5));
                int y = Math.round(sz(dr.pos().getZ() + 0.5));
                int c = dr.type() == 0 ? 0xFF60B0FF : 0xFF80E0FF;
                g.fill(x - 3, y, x + 4, y + 1, c);
                g.fill(x, y - 2, x + 1, y + 3, c);
            }
        }
        if (mc.player != null) {
            int x = Math.round(sx(mc.player.getX()));
            int y = Math.round(sz(mc.player.getZ()));
            // Yaw 0 faces +z, which is down on this map, so the facing vector is (−sin, cos) and
            // the 6 dots run from the player toward that direction.
            double a = Math.toRadians(mc.player.getYRot());
            for (int i = 0; i < 6; i++) {
                int ax = x + (int) Math.round(-Math.sin(a) * i);
                int ay = y + (int) Math.round(Math.cos(a) * i);
                g.fill(ax - 1, ay - 1, ax + 1, ay + 1, 0xFFFFFFFF);
            }
            g.fill(x - 2, y - 2, x + 2, y + 2, 0xFF2060FF);
        }

        // The target is drawn as a red crosshair with a gap in the middle so the point underneath
        // stays visible.
        BlockPos t = target();
        if (t != null) {
            int x = Math.round(sx(t.getX() + 0.5));
            int y = Math.round(sz(t.getZ() + 0.5));
            g.fill(x - 7, y, x - 2, y + 1, 0xFFFF3030);
            g.fill(x + 3, y, x + 8, y + 1, 0xFFFF3030);
            g.fill(x, y - 7, x + 1, y - 2, 0xFFFF3030);
            g.fill(x, y + 3, x + 1, y + 8, 0xFFFF3030);
        }

        g.disableScissor();
        // Мигающая плашка, если над головой чужой спутник.
        if (d != null) {
            // Shows a banner only for the first satellite that has rel 3 and is up; the break
            // stops further banners.
            for (ReconNet.SatInfo s : d.sats()) {
                if (s.rel() != 3 || !s.up()) continue;
                Component warn = Component.translatable("screen.advancedwar.tablet.sat_overhead",
                        s.name(), s.side(), clock(s.secs()));
                int w = font.width(warn) + 8;
                g.fill(mapX + 2, mapY + 2, mapX + 2 + w, mapY + 14, 0xC0200000);
                g.drawString(font, warn, mapX + 6, mapY + 4,
                        ticks / 10 % 2 == 0 ? 0xFF5050 : 0xFFC0C0, false);
                break;
            }
        }
        if (onMap(mouseX, mouseY)) {
            // Shows the world X and Z under the cursor in the map's lower-left corner.
            String c = worldX(mouseX) + " " + worldZ(mouseY);
            g.drawString(font, c, mapX + 4, mapY + mapS - 12, 0xFFFFFFFF, true);
        }

        drawPanel(g, d, t);
    }

    /**
     * Marks younger than 600 ticks are drawn opaque and older ones translucent; the alpha byte is
     * OR-ed into each RGB colour.
     */
    private void drawMark(GuiGraphics g, ReconNet.MarkInfo m, float fx, float fy) {
        int x = Math.round(fx);
        int y = Math.round(fy);
        boolean fresh = m.age() < 600;
        int a = fresh ? 0xFF000000 : 0x90000000;
        // Kinds without a case of their own, 4 among them, fall to the default cross.
        switch (m.kind()) {
            case 0 -> {
                g.fill(x - 2, y - 2, x + 2, y + 2, a | 0xFF3030);
            }
            case 1 -> {
                g.fill(x - 3, y - 3, x + 3, y + 3, a | 0x101010);
                g.fill(x - 2, y - 2, x + 2, y + 2, a | 0xFF9A30);
            }
            case 2 -> {
                g.fill(x - 1, y - 3, x + 1, y + 3, a | 0xE040FF);
                g.fill(x - 3, y - 1, x + 3, y + 1, a | 0xE040FF);
            }
            case 3 -> {
                for (int i = 0; i < 3; i++) {
                    g.fill(x - i, y - 2 + i, x + i + 1, y - 1 + i, a | 0xFFE040);
                }
            }
            case 5 -> {
                g.fill(x - 3, y - 4, x + 4, y + 4, a | 0x101010);
                g.fill(x - 1, y - 3, x + 2, y, a | 0x50C8FF);
                g.fill(x - 2, y, x + 1, y + 3, a | 0x50C8FF);
            }
            case 6 -> {
                // Кольцо с точкой в центре.
                for (int i = 0; i < 16; i++) {
                    // Places 16 points evenly on a circle of radius 4 around the centre pixel.
                    double t = 2 * Math.PI * i / 16;
                    int px = x + (int) Math.round(Math.cos(t) * 4);
                    int py = y + (int) Math.round(Math.sin(t) * 4);
                    g.fill(px, py, px + 1, py + 1, a | 0xFFE040);
                }
                g.fill(x, y, x + 1, y + 1, a | 0xFFE040);
            }
            default -> {
                g.fill(x - 3, y, x + 4, y + 1, a | 0x40FFFF);
                g.fill(x, y - 3, x + 1, y + 4, a | 0x40FFFF);
            }
        }
    }

    private void drawNode(GuiGraphics g, ReconNet.NodeInfo n, float fx, float fy) {
        int x = Math.round(fx);
        int y = Math.round(fy);
        // Заглушённый узел перекрашивается в красный.
        int c = n.jammed() ? 0xFFFF5050 : 0xFF60E070;
        switch (n.type()) {
            case 0 -> {
                g.fill(x - 4, y - 4, x + 5, y + 5, 0xFF102010);
                g.fill(x - 3, y, x + 4, y + 1, c);
                g.fill(x, y - 3, x + 1, y + 4, c);
                // The mask halves the alpha of the same colour, so the inner square is a
                // translucent fill behind the cross.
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
            case 5 -> {
                g.fill(x - 3, y - 1, x + 4, y + 2, c);
            }
            case 8 -> {
                g.fill(x - 3, y - 2, x - 2, y + 1, c);
                g.fill(x - 2, y + 1, x + 3, y + 2, c);
                g.fill(x + 2, y - 2, x + 3, y + 1, c);
                g.fill(x, y - 4, x + 1, y, c);
            }
            default -> g.fill(x - 1, y - 1, x + 2, y + 2, c);
        }
    }

    private void drawTrack(GuiGraphics g, ReconNet.TrackInfo t, float fx, float fy) {
        int x = Math.round(fx);
        int y = Math.round(fy);
        // Чужие следы мигают красным, свои — голубые.
        int c = t.hostile()
                ? (ticks / 5 % 2 == 0 ? 0xFFFF3030 : 0xFFC02020)
                : 0xFF40E0FF;
        // Kind 7 is a single white pixel whatever the track's hostility.
        if (t.kind() == 7) {
            g.fill(x, y, x + 1, y + 1, 0xFFFFFFFF);
        } else if (t.kind() == 6 || t.kind() == 4) {
            g.fill(x - 1, y - 2, x + 2, y + 3, c);
            g.fill(x - 2, y - 1, x + 3, y + 2, c);
        } else {
            g.fill(x - 1, y - 3, x + 2, y + 2, c);
            g.fill(x, y + 2, x + 1, y + 4, c);
        }
    }

    /**
     * Besides drawing the column, this sets every button's active and visible state each frame,
     * before the tab dispatch, so those states hold on all tabs.
     */
    private void drawPanel(GuiGraphics g, @Nullable ReconNet.MarksData d, @Nullable BlockPos t) {
        Minecraft mc = Minecraft.getInstance();
        int px = mapX + mapS + 12;
        int y = mapY;
        g.drawString(font, title, px, y, 0xFFB000, false);
        // Состояние связи: сеть, штаб или её отсутствие.
        Component link = d == null || d.net() == 0
                ? Component.translatable("screen.advancedwar.tablet.no_net")
                : Component.translatable(d.hq()
                        ? "screen.advancedwar.tablet.net_hq"
                        : "screen.advancedwar.tablet.net",
                        d.net(), d.tracks().size());
        // Colour follows the same no-net, HQ or plain-network conditions as the text.
        int lc = d == null || d.net() == 0 ? 0xFF6050 : d.hq() ? 0x70E070 : 0xE0D060;
        // Drawn at mapY+134, between the centre/zoom row ending at mapY+128 and the tabs at
        // mapY+146.
        g.drawString(font, link, px, mapY + 134, lc, false);
        y += 12;
        if (t != null && mc.player != null) {
            // Block distance from the player to the target, truncated toward zero.
            int dist = (int) Math.sqrt(mc.player.blockPosition().distSqr(t));
            g.drawString(
                    font,
                    Component.translatable(
                            "screen.advancedwar.tablet.target", t.getX(), t.getY(), t.getZ(), dist),
                    px,
                    y,
                    0xFF7070,
                    false);
        } else {
            g.drawString(font, Component.translatable("screen.advancedwar.tablet.no_target"), px, y, 0x909090, false);
        }
        y += LINE;
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.help"), px, y, 0x707070, false);

        // Drone buttons are active only while our drones are live.
        OrlanEntity orlan = myOrlan(d);
        MavicEntity mavic = myMavic(d);
        orlanBtn.active = orlan != null;
        // Mavic control is offered only when its pilot id is negative and its mode is not 4.
        mavicBtn.active = mavic != null && mavic.getPilotId() < 0 && mavic.mode() != 4;
        // The current tab's button is disabled, which marks it as selected.
        reconTab.active = panel != 0;
        fireTab.active = panel != 1;
        spaceTab.active = panel != 2;
        fireBtn.visible = panel == 1;
        fireBtn.active = t != null && (!chosenBlocks.isEmpty() || !chosenShips.isEmpty());
        if (autoBtn != null) {
            autoBtn.visible = panel == 1;
            boolean on = d != null && d.auto();
            autoBtn.setMessage(Component.translatable(on
                            ? "screen.advancedwar.tablet.auto_on"
                            : "screen.advancedwar.tablet.auto_off")
                    .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }

        // Fire and space tabs draw their own lists and return; the rest of this method is the
        // recon tab.
        if (panel == 1) { drawFirePanel(g, d, t, px); return; }
        if (panel == 2) { drawSpacePanel(g, d, px); return; }
        y = mapY + 166;
        int count = d == null ? 0 : d.marks().size();
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.marks", count), px, y, 0xE0E0E0, false);
        y += 12;
        if (d == null) return;
        // Sorts a copy by ascending age, so the newest marks come first.
        for (ReconNet.MarkInfo m : d.marks().stream()
                .sorted(Comparator.comparingInt(ReconNet.MarkInfo::age))
                .toList()) {
            // Stops once a row would go below height−14.
            if (y > height - 14) break;
            int c = m.age() < 600 ? 0xE0E0E0 : 0x8A8A8A;
            g.drawString(font, Component.translatable("screen.advancedwar.tablet.kind." + m.kind()), px, y, c, false);
            // Age is in ticks: /1200 gives minutes and /20 %60 gives seconds, so 1500 ticks reads
            // 1:15.
            String where = String.format(Locale.ROOT, "%d %d  %d:%02d",
                    m.pos().getX(), m.pos().getZ(), m.age() / 1200, (m.age() / 20) % 60);
            g.drawString(font, where, width - 8 - font.width(where), y, c, false);
            y += LINE - 1;
            // Label lines go under their mark only while room remains.
            if (!m.label().isEmpty() && y < height - 14) {
                g.drawString(font, font.plainSubstrByWidth("  " + m.label(), width - px - 8),
                        px, y, 0x9AA89A, false);
                y += LINE - 1;
            }
        }
    }

    /** Вкладка огня: выбор огневых средств для залпа и журнал ударов. */
    private void drawFirePanel(GuiGraphics g, @Nullable ReconNet.MarksData d, @Nullable BlockPos t, int px) {
        int y = mapY + 166;
        if (d == null || d.net() == 0) {
            g.drawString(font, Component.translatable("screen.advancedwar.tablet.fire_no_net"), px, y, 0xFF6050, false);
            return;
        }
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.shooters", d.shooters().size()), px, y, 0xE0E0E0, false);
        y = mapY + 178;
        // Leaves room for up to four journal lines of 10 px plus a 4 px gap. At height 480 with
        // four entries, bottom = 406.
        int bottom = height - 30 - Math.min(4, d.journal().size()) * 10 - 4;
        for (var x : d.shooters()) {
            if (y > bottom - LINE) break;
            boolean chosen = x.entity() >= 0
                    ? chosenShips.contains(x.entity())
                    : chosenBlocks.contains(x.pos());
            g.fill(px, y, px + 8, y + 8, 0xFF404850);
            if (chosen) g.fill(px + 2, y + 2, px + 6, y + 6, 0xFFFFC040);
            // States 1 and 2 have fixed colours; any other state is green when loaded and grey
            // when empty.
            int c = switch (x.state()) {
                case 1 -> 0xFFE060;
                case 2 -> 0x808080;
                default -> x.loaded() > 0 ? 0x90E090 : 0x808080;
            };
            // Block distance from each shooter to the target, omitted when there is no target.
            String dist = t == null ? "" :
                    String.format(Locale.ROOT, " %d м", (int) Math.sqrt(x.pos().distSqr(t)));
            String right = "×" + x.loaded() + dist;
            // The name is cut so it never runs into the right-aligned count and distance.
            g.drawString(font, font.plainSubstrByWidth(x.name().getString(), width - px - 22 - font.width(right)),
                    px + 12, y, c, false);
            g.drawString(font, right, width - 8 - font.width(right), y, c, false);
            y += LINE;
        }
        // Журнал ударов — внизу колонки.
        y = height - 30 - Math.min(4, d.journal().size()) * 10;
        for (int i = 0; i < Math.min(4, d.journal().size()); i++) {
            var j = d.journal().get(i);
            String time = String.format(Locale.ROOT, "%d:%02d ", j.age() / 1200, (j.age() / 20) % 60);
            // Entries with the auto flag get an extra one-letter prefix and a gold colour.
            Component line = Component.literal(time + (j.auto() ? "\u0410 " : "")).append(j.shooter()).append(": ").append(j.result());
            g.drawString(font, font.plainSubstrByWidth(line.getString(), width - px - 8), px, y,
                    j.auto() ? 0xD0B060 : 0xA0A8A0, false);
            y += 10;
        }
    }

    /** Космовкладка: свои спутники, пролёты чужих с обратным отсчётом и предупреждения. */
    private void drawSpacePanel(GuiGraphics g, @Nullable ReconNet.MarksData d, int px) {
        int y = mapY + 166;
        if (d == null) return;
        // Counts the satellites with rel 0 for the heading.
        long own = d.sats().stream().filter(s -> s.rel() == 0).count();
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.sats", own), px, y, 0xE0E0E0, false);
        y += 12;
        boolean others = false;
        // Внизу колонки — место под предупреждения (заголовок + до 3 строк).
        int warnLines = Math.min(3, d.warnings().size());
        // Reserves warnLines+1 rows of 10 px plus 4 px; with three warnings that is 44 px above
        // height−8.
        int bottom = height - 8 - (warnLines > 0 ? (warnLines + 1) * 10 + 4 : 0);
        for (ReconNet.SatInfo s : d.sats()) {
            // The passes header is printed once, at the first satellite whose rel is not 0; it
            // needs 20 px, or the list stops there.
            if (s.rel() != 0 && !others) {
                others = true;
                if (y > bottom - 20) break;
                g.drawString(font, Component.translatable("screen.advancedwar.tablet.sat_passes"), px, y + 2, 0xE0E0E0, false);
                y += LINE + 2;
            }
            // Stops when the next row would cross the reserved warning area.
            if (y > bottom - LINE + 1) break;
            SatKind k = SatKind.byIndex(s.kind());
            // Picks the up or down text, in its high or low variant, filled with the m:ss
            // countdown.
            String when = Component.translatable((s.up() ? "screen.advancedwar.tablet.sat_up_" : "screen.advancedwar.tablet.sat_down_") + (k.high ? "high" : "low"), clock(s.secs())).getString();
            int c = switch (s.rel()) {
                case 0 -> s.up() ? 0x90E090 : 0x8A9A8A;
                case 3 -> s.up() ? (ticks / 10 % 2 == 0 ? 0xFF5050 : 0xFFA0A0) : 0xE08060;
                default -> 0xA0A0C8;
            };
            // Kind next to the callsign.
            Component name = s.name().copy().append(" ").append(Component.translatable("screen.advancedwar.tablet.sat_kind." + k.id));
            g.drawString(font, font.plainSubstrByWidth(name.getString(), width - px - 14 - font.width(when)), px, y, c, false);
            g.drawString(font, when, width - 8 - font.width(when), y, c, false);
            y += LINE - 1;
            // Satellites with rel other than 0 get a second line with their side, if it fits.
            if (s.rel() != 0 && y <= bottom - LINE + 1) {
                g.drawString(font, font.plainSubstrByWidth("  " + s.side().getString(), width - px - 8),
                        px, y, 0x9A9AA8, false);
                y += LINE - 1;
            }
        }
        // True only when sats is empty: each entry either has rel 0 and is counted in own, or sets
        // others before any break.
        if (own == 0 && !others) {
            g.drawWordWrap(font, Component.translatable("screen.advancedwar.tablet.sat_none"), px, y, width - px - 8, 0x8A8A8A);
        }
        // Предупреждения — внизу колонки.
        if (warnLines == 0) return;
        // The last warning line ends at height−8, and the header sits one LINE above the first.
        int wy = height - 8 - warnLines * 10;
        g.drawString(font, Component.translatable("screen.advancedwar.tablet.warnings"), px, wy - LINE, 0xFF7060, false);
        for (int i = 0; i < warnLines; i++) {
            var w = d.warnings().get(i);
            // Age is converted from ticks to seconds for clock; warnings without a landing point
            // use the shorter text.
            String line = w.to().isPresent()
                    ? Component.translatable("screen.advancedwar.tablet.warn", clock(w.age() / 20),
                            w.from().getX(), w.from().getZ(), w.to().get().getX(), w.to().get().getZ()).getString()
                    : Component.translatable("screen.advancedwar.tablet.warn_space", clock(w.age() / 20),
                            w.from().getX(), w.from().getZ()).getString();
            // Warnings younger than 1200 ticks are shown brighter.
            int c = w.age() < 1200 ? 0xFF9080 : 0xA08880;
            g.drawString(font, font.plainSubstrByWidth(line, width - px - 8), px, wy, c, false);
            wy += 10;
        }
    }

    /**
     * Formats seconds as m:ss, so 125 gives 2:05.
     */
    private static String clock(int secs) {
        return String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
    }

    private static void dashes(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // The Chebyshev length gives one step per pixel along the longer axis.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            // Steps are drawn in runs of three: 0–2 drawn, 3–5 skipped, and so on.
            if ((i / 3) % 2 == 1) continue;
            // Math.max(1, n) avoids dividing by zero when both ends coincide; a single pixel is
            // then drawn.
            int x = x0 + (x1 - x0) * i / Math.max(1, n);
            int y = y0 + (y1 - y0) * i / Math.max(1, n);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static @Nullable OrlanEntity myOrlan(@Nullable ReconNet.MarksData d) {
        Minecraft mc = Minecraft.getInstance();
        if (d == null || mc.level == null) return null;
        for (ReconNet.DroneInfo dr : d.drones()) {
            // Takes the first type-0 drone whose id resolves to an Orlan in the client level; if
            // it is not loaded on the client, the result is null.
            if (dr.type() == 0 && mc.level.getEntity(dr.id()) instanceof OrlanEntity o) {
                return o;
            }
        }
        return null;
    }

    private static @Nullable MavicEntity myMavic(@Nullable ReconNet.MarksData d) {
        Minecraft mc = Minecraft.getInstance();
        if (d == null || mc.level == null) return null;
        for (ReconNet.DroneInfo dr : d.drones()) {
            // Same lookup for the first type-1 drone resolving to a Mavic.
            if (dr.type() == 1 && mc.level.getEntity(dr.id()) instanceof MavicEntity m) return m;
        }
        return null;
    }

    private void watchOrlan() {
        OrlanEntity o = myOrlan(latest);
        if (o == null) return;
        // Closes the screen before handing the entity to OrlanCam.
        onClose();
        OrlanCam.watch(o);
    }

    private void takeMavic() {
        MavicEntity m = myMavic(latest);
        if (m == null) return;
        // Sends action 5 with the Mavic's entity id as the argument, then closes the screen.
        send(5, BlockPos.ZERO, m.getId());
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }
}
