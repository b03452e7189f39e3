/*
 * Defines the mod's common settings as one ModConfigSpec. Each static field registers its key on
 * the shared BUILDER as the class initializes, top to bottom, and SPEC is built last from
 * everything defined before it. Other code reads the settings through these field objects. Ranged
 * values carry their bounds in the spec, so values outside them fail validation.
 */
package com.talvitia.advancedwar;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Common config: warheads and craters, raids and enemy bases, and sides. */
public final class Config {
    /**
     * Every define call below mutates this builder, in declaration order.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The string keys such as "blockDamage" are the names in the config file. Renaming one means
     * an existing file's value for it is no longer read.
     */
    public static final ModConfigSpec.BooleanValue BLOCK_DAMAGE = BUILDER
            .comment("Whether missile warheads destroy blocks")
            .define("blockDamage", true);

    public static final ModConfigSpec.BooleanValue NUKES_ENABLED = BUILDER
            .comment("Whether nuclear warheads detonate as nukes (false = large conventional crater)")
            .define("nukesEnabled", true);

    /**
     * Scales radii linearly, e.g. a 40-block crater radius becomes 20 at 0.5 or 120 at the maximum
     * of 3.0.
     */
    public static final ModConfigSpec.DoubleValue CRATER_SCALE = BUILDER
            .comment("Multiplier for every crater radius")
            .defineInRange("craterScale", 1.0, 0.1, 3.0);

    /**
     * This is a per-tick budget. At the default of 60000, a crater needing 600000 block changes
     * spans at least 10 ticks.
     */
    public static final ModConfigSpec.IntValue BLOCKS_PER_TICK = BUILDER
            .comment("How many blocks the crater carver may change per tick (lower = smoother, slower)")
            .defineInRange("blocksPerTick", 60000, 1000, 500000);

    /**
     * A tick at 20 TPS lasts 50 ms, so the default of 12 ms leaves 38 ms for everything else, and
     * the maximum of 45 leaves only 5.
     */
    public static final ModConfigSpec.IntValue CRATER_MILLIS = BUILDER
            .comment("Milliseconds per tick the crater carver may use (keeps the server at 20 TPS)")
            .defineInRange("craterMillisPerTick", 12, 2, 45);

    public static final ModConfigSpec.BooleanValue FALLOUT = BUILDER
            .comment("Nukes leave a lingering radioactive (poison / wither) cloud")
            .define("fallout", true);

    public static final ModConfigSpec.BooleanValue RAIDS = BUILDER
            .comment("Night air raids on the areas of armed warning posts (a post is armed by its owner: sneak and use it)")
            .define("raids", true);

    /**
     * At the default of 0.5, an armed post averages one raid every two nights.
     */
    public static final ModConfigSpec.DoubleValue RAID_CHANCE = BUILDER
            .comment("Chance of a raid on an armed post each night")
            .defineInRange("raidChance", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue RAID_STRENGTH = BUILDER
            .comment("Multiplier for the number of drones and missiles in a raid")
            .defineInRange("raidStrength", 1.0, 0.2, 4.0);

    public static final ModConfigSpec.BooleanValue ENEMY_BASES = BUILDER
            .comment("The raids' enemy sets up bases (from an outpost to a military base, as the raids grow) out toward where its raids come from")
            .define("enemyBases", true);

    public static final ModConfigSpec.IntValue ENEMY_BASE_DISTANCE = BUILDER
            .comment("How far from the defended area the enemy puts a new base, in blocks")
            .defineInRange("enemyBaseDistance", 850, 400, 4000);

    /**
     * At 20 TPS, the default of 120 seconds is 2400 ticks between fire missions, and 0 turns the
     * fire off.
     */
    public static final ModConfigSpec.IntValue ENEMY_FIRE_PAUSE = BUILDER
            .comment("Seconds between the fire missions each terminal of an enemy base gives on its own (0: the bases never open fire by themselves)")
            .defineInRange("enemyFirePause", 120, 0, 3600);

    public static final ModConfigSpec.BooleanValue SIDES_ASK = BUILDER
            .comment("Show the side choice to players who have not chosen yet, when they come in")
            .define("sidesAskOnJoin", true);

    public static final ModConfigSpec.BooleanValue SIDES_ALLOW_NONE = BUILDER
            .comment("Players may stay with no side (unidentified to everyone else)")
            .define("sidesAllowNone", true);

    public static final ModConfigSpec.BooleanValue SIDES_PLAYER_MADE = BUILDER
            .comment("Players may make sides of their own (admins always may: /side add)")
            .define("sidesPlayerMade", false);

    /**
     * The default of 20 minutes is 24000 ticks at 20 TPS.
     */
    public static final ModConfigSpec.IntValue SIDES_SWITCH_MINUTES = BUILDER
            .comment("Minutes of game time before a player who left a side may change sides again")
            .defineInRange("sidesSwitchCooldown", 20, 0, 100000);

    /**
     * For example, with a limit of 2 and a smallest side of 3 players, a side that already has 5
     * cannot take a sixth.
     */
    public static final ModConfigSpec.IntValue SIDES_MAX_IMBALANCE = BUILDER
            .comment("A side may not get more than this many players ahead of the smallest side (0 = no limit)")
            .defineInRange("sidesMaxImbalance", 0, 0, 1000);

    public static final ModConfigSpec.BooleanValue SIDES_FRIENDLY_FIRE = BUILDER
            .comment("Players of a side can hurt each other in close combat")
            .define("sidesFriendlyFire", false);

    public static final ModConfigSpec.BooleanValue SIDES_TEAMS = BUILDER
            .comment("Mirror the sides into scoreboard teams aw_<side> (coloured names, /teammsg); turn off if the server runs its own teams")
            .define("sidesVanillaTeams", true);

    /**
     * Must stay after every definition, because the spec only holds the keys defined before
     * build() runs.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Holds static settings only, so it is never instantiated.
     */
    private Config() {}
}
