// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels, players, scoreboard and commands, ticked by whoever runs it (tickServer once per
 * tick). Tasks handed to execute() run at the start of the next tick, on the thread that ticks.
 */
public abstract class MinecraftServer implements CommandSource, Executor {
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Path serverDirectory;
    private final RegistryAccess.Frozen registries;
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    @Nullable private ServerAdvancementManager advancements;
    @Nullable private Commands commands;
    @Nullable private Thread serverThread;
    private int tickCount;
    /** Ticks between autosaves (vanilla's default of 5 minutes). */
    private static final int AUTOSAVE_PERIOD = 6000;
    private boolean running;

    protected MinecraftServer(Path serverDirectory, RegistryAccess.Frozen registries) {
        this.serverDirectory = serverDirectory;
        this.registries = registries;
        this.playerList = new PlayerList(this);
        this.scoreboard = new ServerScoreboard(this);
    }

    /** Sets the server up (creates its levels); false when it can't start. */
    protected abstract boolean initServer() throws IOException;

    /** What runServer does before its loop: the command tree (as the data load builds it), init, then the server-starting event. */
    public boolean startServer() throws IOException {
        serverThread = Thread.currentThread();
        getCommands();
        if (!initServer()) return false;
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        return true;
    }

    /** One server tick: queued tasks, the pre event, each level (between its tick events), the post event. */
    public void tickServer(BooleanSupplier haveTime) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        tickChildren(haveTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
        if (tickCount % AUTOSAVE_PERIOD == 0) saveEverything();
    }

    public void tickChildren(BooleanSupplier haveTime) {
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
    }

    /** The autosave: players' data and each level's saved data are written. */
    public boolean saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) level.save(null, false, false);
        return true;
    }

    public Path getServerDirectory() { return serverDirectory; }

    /** Stops: the stopping event, players leave, levels save (their SavedData is written), the stopped event. */
    public void stopServer() {
        if (!running) return;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) level.save(null, true, false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }


    // --- tasks ------------------------------------------------------------------------------
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean isSameThread() { return serverThread == null || Thread.currentThread() == serverThread; }

    // --- levels, players, data -------------------------------------------------------------
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    @Nullable public GameProfileCache getProfileCache() { return profileCache; }
    public RegistryAccess.Frozen registryAccess() { return registries; }

    public ServerAdvancementManager getAdvancements() {
        if (advancements == null) advancements = new ServerAdvancementManager();
        return advancements;
    }

    // --- commands -----------------------------------------------------------------------------
    /** The command tree; built (and the register-commands event posted) on first use. */
    public Commands getCommands() {
        if (commands == null) {
            commands = new Commands(Commands.CommandSelection.INTEGRATED, Commands.createValidationContext(registries));
        }
        return commands;
    }

    public int getOperatorUserPermissionLevel() { return 4; }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0;
    }
}
