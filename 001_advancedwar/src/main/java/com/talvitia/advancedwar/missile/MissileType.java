package com.talvitia.advancedwar.missile;

/**
 * A missile/torpedo type described as data, built with the fluent {@link Builder}.
 */
public final class MissileType {

    /**
     * The key is appended to "tooltip.advancedwar.country.", so UK_FR reads
     * "tooltip.advancedwar.country.ukfr".
     */
    public enum Country {
        RU("ru"),
        US("us"),
        CN("cn"),
        IL("il"),
        UK_FR("ukfr"),
        UK_SE("ukse");

        /** Suffix of the country's tooltip lang key. */
        public final String key;

        Country(String key) {
            this.key = key;
        }
    }

    /**
     * MissileItem lower-cases these names into tooltip keys, so renaming a constant changes its
     * lang key.
     */
    public enum Category {
        /** Shoulder-launched air defence. */
        MANPADS,
        /** Anti-tank guided missile. */
        ATGM,
        TACTICAL,
        CRUISE,
        HYPERSONIC,
        /** Intermediate-range ballistic. */
        IRBM,
        STRATEGIC,
        /** Interceptor, fired from a SAM launcher. */
        INTERCEPTOR,
        /** Artillery rocket, fired from an MLRS. */
        ROCKET,
        /** Gravity bomb, dropped from an aircraft. */
        BOMB,
        /** Space payload, launched from a space pad. */
        SPACE
    }

    public enum Guidance {
        IR_HOMING,
        SACLOS,
        TOP_ATTACK,
        OVERFLY,
        CRUISE,
        BALLISTIC,
        ICBM,
        INTERCEPTOR,
        ROCKET,
        /** Torpedo, fired from a tube. */
        TORPEDO,
        GLIDE
    }

    /**
     * Lower-cased names form tooltip keys in MissileItem, so renaming a constant changes its lang
     * key.
     */
    public enum Warhead {
        /** Regular high-explosive blast. */
        HE,
        /** Shaped charge. */
        HEAT,
        CRATER,
        PENETRATOR,
        CLUSTER,
        NUCLEAR,
        /** Fragmentation. */
        FRAG,
        KINETIC,
        THERMOBARIC,
        /** Counted as nuclear by {@link MissileType#isNuclear()}. */
        TSUNAMI
    }

    public final String id;
    public final Country country;
    public final Category category;
    public final Guidance guidance;
    public final Warhead warhead;

    /** Physical size, shown in the tooltip. */
    public final float length, diameter;
    /** Cruise speed. */
    public final float speed;
    public final float turnRate;
    /** Range, shown in the tooltip. */
    public final int range;

    /** Explosion power. */
    public final float power;

    /** Burn duration in ticks. */
    public final int burnTicks;

    /** Stage count. */
    public final int stages;
    /** MIRV warhead count (1 = single). */
    public final int mirv;
    public final float evasion;

    /** Visual model scale. */
    public final float renderScale;

    public final int altitude;

    /** Submunitions released (0 = none). */
    public final int submunitions;

    /** Terminal speed; a builder value of 0 means the same as {@link #speed}. */
    public final float terminalSpeed;

    /** Extra aim scatter. */
    public final float dispersion;

    public final boolean guided;

    /** Decoy count (0 = none). */
    public final int decoys;

    /**
     * Only the Builder creates types, and every field is final, so a type never changes after
     * build.
     */
    private MissileType(Builder b) {
        this.id = b.id;
        this.country = b.country;
        this.category = b.category;
        this.guidance = b.guidance;
        this.warhead = b.warhead;
        this.length = b.length;
        this.diameter = b.diameter;
        this.speed = b.speed;
        this.turnRate = b.turnRate;
        this.range = b.range;
        this.power = b.power;
        this.burnTicks = b.burnTicks;
        this.stages = b.stages;
        this.mirv = b.mirv;
        this.evasion = b.evasion;
        this.renderScale = b.renderScale;
        this.altitude = b.altitude;
        this.submunitions = b.submunitions;
        // A terminal speed of zero or less falls back to speed. With speed 3.0 and no
        // terminalSpeed set, terminalSpeed is 3.0.
        this.terminalSpeed = b.terminalSpeed > 0F ? b.terminalSpeed : b.speed;
        this.dispersion = b.dispersion;
        this.guided = b.guided;
        this.decoys = b.decoys;
    }

    /**
     * Handheld types are never pad-launched; isPadLaunched excludes them.
     */
    public boolean isHandheld() {
        return category == Category.MANPADS || category == Category.ATGM;
    }

    /** Launched from a pad: not handheld, interceptor, rocket, torpedo or bomb. */
    public boolean isPadLaunched() {
        // Anything not excluded here counts as pad-launched, including SPACE and any new category.
        // TORPEDO guidance excludes a type whatever its category.
        return !isHandheld() && category != Category.INTERCEPTOR && category != Category.ROCKET
                && guidance != Guidance.TORPEDO && category != Category.BOMB;
    }

    public boolean isBomb() {
        return category == Category.BOMB;
    }

    /** An MLRS rocket. */
    public boolean isRocket() {
        return category == Category.ROCKET;
    }

    public boolean isNuclear() {
        return warhead == Warhead.NUCLEAR || warhead == Warhead.TSUNAMI;
    }

    /** Strategic or intermediate-range ballistic class. */
    public boolean isStrategicClass() {
        return category == Category.STRATEGIC || category == Category.IRBM;
    }

    /** Space-launched payload. */
    public boolean isSpace() {
        return category == Category.SPACE;
    }

    /** Lang key for the display name. */
    public String translationKey() {
        // The id is used as given, so it must match the lang file entry exactly.
        return "missile.advancedwar." + id;
    }

    /**
     * These four values are the only ones without defaults; everything else comes from the Builder
     * fields.
     */
    public static Builder builder(String id, Country c, Category cat, Guidance g) {
        return new Builder(id, c, cat, g);
    }

    public static final class Builder {
        final String id;
        final Country country;
        final Category category;
        final Guidance guidance;

        /**
         * Defaults give an HE warhead with power 3, range 300, a 60-tick burn, and a single stage
         * with a single warhead.
         */
        Warhead warhead = Warhead.HE;
        float length = 1.0f, diameter = 0.1f;
        float speed = 3.0f, turnRate = 8.0f;
        float power = 3.0f;
        int range = 300;
        int burnTicks = 60;
        int stages = 1, mirv = 1;
        float evasion = 0.0f;
        float renderScale = 1.0f;
        int altitude = 30;
        int submunitions = 0;
        /**
         * Zero here means "use speed"; the constructor substitutes it.
         */
        float terminalSpeed = 0f;
        float dispersion = 0f;
        boolean guided = false;
        int decoys = 0;

        Builder(String id, Country c, Category cat, Guidance g) {
            this.id = id;
            this.country = c;
            this.category = cat;
            this.guidance = g;
        }

        public Builder size(float length, float diameter) {
            this.length = length;
            this.diameter = diameter;
            return this;
        }

        public Builder speed(float s) {
            this.speed = s;
            return this;
        }

        public Builder turn(float t) {
            this.turnRate = t;
            return this;
        }

        public Builder range(int r) {
            this.range = r;
            return this;
        }

        /**
         * Warhead and power are always set together, so picking a warhead also sets its power.
         */
        public Builder warhead(Warhead w, float power) {
            this.warhead = w;
            this.power = power;
            return this;
        }

        public Builder burn(int t) {
            this.burnTicks = t;
            return this;
        }

        public Builder stages(int s) {
            this.stages = s;
            return this;
        }

        public Builder mirv(int m) {
            this.mirv = m;
            return this;
        }

        public Builder evasion(float e) {
            this.evasion = e;
            return this;
        }

        public Builder renderScale(float s) {
            this.renderScale = s;
            return this;
        }

        public Builder altitude(int a) {
            this.altitude = a;
            return this;
        }

        public Builder submunitions(int n) {
            this.submunitions = n;
            return this;
        }

        public Builder terminalSpeed(float s) {
            this.terminalSpeed = s;
            return this;
        }

        public Builder dispersion(float d) {
            this.dispersion = d;
            return this;
        }

        /**
         * This can only switch guidance on; once called, the type is guided.
         */
        public Builder guided() {
            this.guided = true;
            return this;
        }

        public Builder decoys(int n) {
            this.decoys = n;
            return this;
        }

        /**
         * Values are copied as given, with no checks, and each call makes a new, separate type.
         */
        public MissileType build() {
            return new MissileType(this);
        }
    }
}
