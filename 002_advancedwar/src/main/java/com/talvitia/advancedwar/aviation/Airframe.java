package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.flight.FixedWing;
import com.talvitia.advancedwar.missile.MissileType;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * The bomber types an airfield can hold, with their size, toughness, flight numbers, bomb
 * capacities and target range limits.
 */
public enum Airframe {
    /**
     * Columns follow the constructor: id, scale, health, cruise, evasion, carpet, height,
     * minRange, maxRange.
     */
    SU34("su34", 0.55f, 60f, 3.4f, 0.35f, false, 150, 150, 4000),
    TU22M3("tu22m3", 0.42f, 150f, 3.7f, 0.3f, true, 190, 300, 6000),
    B52("b52", 0.36f, 190f, 3.0f, 0.18f, true, 205, 300, 7000);

    public final String id;
    public final float scale;     // model/hitbox scale factor
    public final float health;
    public final float cruise;    // level-flight cruise speed
    public final float evasion;
    public final boolean carpet;  // drops its load as a carpet
    public final int height;      // flight altitude
    /** Nearest a target may be to the pad for this airframe. */
    public final int minRange;
    /** Farthest a target may be from the pad for this airframe. */
    public final int maxRange;

    Airframe(String id, float scale, float health, float cruise, float evasion,
             boolean carpet, int height, int minRange, int maxRange) {
        this.id = id;
        this.scale = scale;
        this.health = health;
        this.cruise = cruise;
        this.evasion = evasion;
        this.carpet = carpet;
        this.height = height;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }

    /** How many of {@code bomb} this airframe carries — {@code 0} refuses the load outright. */
    public int capacity(MissileType bomb) {
        // Types that are not bombs always give 0 on every airframe.
        if (!bomb.isBomb()) return 0;
        return switch (this) {
            // The SU34 takes any bomb not listed (8) and refuses only gbu12; the other airframes
            // take only the bombs they list.
            case SU34 -> switch (bomb.id) {
                case "gbu12" -> 0; case "fab500" -> 6;
                case "fab1500" -> 2; default -> 8;
            };
            case TU22M3 -> switch (bomb.id) {
                case "fab250" -> 24; case "fab500" -> 12;
                case "fab1500" -> 3; default -> 0;
            };
            case B52 -> switch (bomb.id) {
                case "mk82" -> 45; case "jdam_er" -> 24;
                default -> 0;
            };
        };
    }

    public net.minecraft.world.entity.EntityType<AircraftEntity> entityType() {
        return switch (this) {
            case SU34 -> AviationRegistry.SU34.get();
            case TU22M3 -> AviationRegistry.TU22M3.get();
            case B52 -> AviationRegistry.B52.get();
        };
    }

    /** Flight-model parameters for this airframe. */
    public FixedWing.Params flight() {
        return switch (this) {
            // Everything after cruise is passed to FixedWing.Params in order.
            case SU34 -> new FixedWing.Params(cruise, 1.4, 4.4, 60.0, 6.0, 22.0, 25f, 1.6, 0.07, 2.0);
            case TU22M3 -> new FixedWing.Params(cruise, 1.6, 4.6, 35.0, 2.5, 14.0, 16f, 0.9, 0.05, 2.0);
            case B52 -> new FixedWing.Params(cruise, 1.4, 3.6, 30.0, 2.0, 12.0, 14f, 0.7, 0.045, 2.5);
        };
    }

    /** Length of the final approach to the target. */
    public double finalLength() {
        return switch (this) {
            case SU34 -> 200.0;
            default -> 260.0;
        };
    }

    /** Which type an entity is — for the airfield's state display and logs. */
    public static Airframe of(@Nullable EntityType<?> type) {
        // A null or unknown type maps to SU34.
        if (type == AviationRegistry.TU22M3.get()) return TU22M3;
        if (type == AviationRegistry.B52.get()) return B52;
        return SU34;
    }

    public String logName() {
        return id;
    }
}
