// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/**
 * Unlike Minecraft's class, only game type and game rules have getters here; the other settings
 * are stored but never read.
 */
public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands,
                         GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName; this.gameType = gameType; this.hardcore = hardcore; this.difficulty = difficulty;
        this.allowCommands = allowCommands; this.gameRules = gameRules; this.dataConfiguration = dataConfiguration;
    }

    public GameType gameType() { return gameType; }
    public GameRules gameRules() { return gameRules; }
}
