// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client: its settings, screen, player and level, in the same process as the server. */
public class Minecraft implements Executor {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui;
    public final ParticleEngine particleEngine = new ParticleEngine();
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private IntegratedServer singleplayerServer;
    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new MainTarget(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final LevelStorageSource levelSource;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    @Nullable
    private BiPredicate<String, LevelSettings> worldLoader;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.gameRenderer = new GameRenderer(this);
        this.gui = new Gui(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(font, entityModels);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, entityRenderDispatcher);
        this.levelSource = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
        resizeDisplay();
    }

    /** The one client: the host example makes it on the game's folder (else it is made on first use, on the working directory). */
    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft(new File("."));
        }
        return instance;
    }

    /**
     * One client tick: the tick events, the open screen, the keys that open screens or pick slots,
     * the local player (which moves as the movement keys ask), then the level's other entities.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runAllTasks();
        if (screen != null) {
            screen.tick();
        }
        if (screen == null && player != null) {
            handleKeybinds();
        }
        if (level != null && !isPaused()) {
            gameRenderer.tick();
        }
        if (player != null && level != null && !isPaused()) {
            player.tick();
        }
        if (level != null && !isPaused()) {
            level.tickEntities();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        for (int i = 0; i < 9; ++i) {
            while (options.keyHotbarSlots[i].consumeClick()) {
                player.getInventory().selected = i;
            }
        }
        while (options.keyInventory.consumeClick()) {
            setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
        }
        while (options.keyChat.consumeClick()) {
            setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
        }
    }

    /** Opens a screen (its init runs at the GUI size); null closes it, or shows the title without a level. */
    public void setScreen(@Nullable Screen guiScreen) {
        if (guiScreen == null && level == null) {
            guiScreen = new TitleScreen();
        }
        Screen old = screen;
        if (guiScreen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(old, guiScreen);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                return;
            }
            guiScreen = event.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Applies the GUI scale setting and lays the open screen out again. */
    public void resizeDisplay() {
        int scale = window.calculateScale(options.guiScale().get(), false);
        window.setGuiScale(scale);
        if (screen != null) {
            screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity viewingEntity) {
        this.cameraEntity = viewingEntity;
    }

    public boolean isPaused() {
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    public boolean isWindowActive() {
        return true;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /**
     * Stand-in for the world loading that starts the integrated server: the host hands over the
     * server it started, the level and the player it made.
     */
    public void doWorldLoad(IntegratedServer server, ClientLevel clientLevel, LocalPlayer localPlayer) {
        this.singleplayerServer = server;
        this.level = clientLevel;
        this.player = localPlayer;
        this.cameraEntity = null;
        if (screen instanceof TitleScreen) {
            setScreen(null);
        }
    }

    /** Runs the task now when on the client thread, else at the next client tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            pendingRunnables.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            task.run();
        }
    }

    public void stop() {
        running = false;
    }

    /** False once stop() was asked: the host then leaves the world and ends. */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stand-in addition: the host's way of starting a world by name (settings null: open it as saved), which
     * WorldOpenFlows uses; answers whether a world was loaded.
     */
    public void setWorldLoader(BiPredicate<String, LevelSettings> worldLoader) {
        this.worldLoader = worldLoader;
    }

    public boolean loadWorld(String name, @Nullable LevelSettings settings) {
        return worldLoader != null && worldLoader.test(name, settings);
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }
}
