package com.talvitia.advancedwar.ad;

/**
 * Gun air-defense mount types (data; behaviour in the block entity).
 */
public enum GunAdKind {
    /** Pantsir — autocannon plus interceptor missiles. */
    PANTSIR("pantsir", 230, 90, 0.0075, 4, 40, 9f, 0.16f, 48, 1400, 100, 12, 5f, 11f),
    /** Gepard — autocannon only, tighter dispersion. */
    GEPARD("gepard", 190, 80, 0.0055, 1, 24, 13f, 0.24f, 58, 680, 40, 0, 5f, 9f);

    public final String id;
    /** Detection radius in blocks. */
    public final int radarRange;
    /**
     * Gun engagement limit in blocks.
     */
    public final int gunRange;
    /**
     * Dispersion per block of range, before tracking error.
     */
    public final double sigma;
    /**
     * Rounds fired per tick, and rounds per burst.
     */
    public final int roundsPerTick, burst;
    /**
     * Damage per hit, the chance that one hit destroys a missile, and shell speed in blocks per
     * tick.
     */
    public final float damage, missileKillPerHit, shellSpeed;
    /** Magazine capacity in rounds, and rounds added per ammo box. */
    public final int ammoCap, roundsPerBox;
    /** On-board interceptor capacity (0 = none). */
    public final int missileCap;
    /**
     * Fastest target speed the guns take, in blocks per tick.
     */
    public final float maxTargetSpeed;
    /**
     * Maximum turret turn per tick, in degrees.
     */
    public final float slew;

    /** Interceptor engagement range and the highest target speed it engages. */
    public static final int MISSILE_RANGE = 170;
    public static final float MISSILE_MAX_SPEED = 7f;

    GunAdKind(String id, int radarRange, int gunRange, double sigma, int roundsPerTick, int burst,
              float damage, float missileKillPerHit, float shellSpeed,
              int ammoCap, int roundsPerBox, int missileCap, float maxTargetSpeed, float slew) {
        this.id = id;
        this.radarRange = radarRange;
        this.gunRange = gunRange;
        this.sigma = sigma;
        this.roundsPerTick = roundsPerTick;
        this.burst = burst;
        this.damage = damage;
        this.missileKillPerHit = missileKillPerHit;
        this.shellSpeed = shellSpeed;
        this.ammoCap = ammoCap;
        this.roundsPerBox = roundsPerBox;
        this.missileCap = missileCap;
        this.maxTargetSpeed = maxTargetSpeed;
        this.slew = slew;
    }
}
