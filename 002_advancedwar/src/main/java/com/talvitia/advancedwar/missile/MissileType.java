/*
 * Describes one immutable missile kind: builder() fixes id, country, category and guidance, the
 * chained setters replace defaults, and build() passes the builder to the private constructor,
 * which copies it into final fields. The is* predicates work out launch style from category and
 * guidance together rather than from a single field. For example, a LASER-guided ATGM counts as
 * air-launched, so it is not handheld.
 */
package com.talvitia.advancedwar.missile;

public final class MissileType {
	public enum Category { MANPADS, ATGM, TACTICAL, CRUISE, HYPERSONIC, IRBM, STRATEGIC, INTERCEPTOR, ROCKET, BOMB, SPACE }
	public enum Country {
		/**
		 * Each constant carries a short lowercase key that can differ from the enum name; for
		 * example, UK_FR holds ukfr and UK_SE holds ukse.
		 */
		RU("ru"), US("us"), CN("cn"), IL("il"), UK_FR("ukfr"), UK_SE("ukse");
		public final String key;
		Country(String key) { this.key = key; }
	}
	public enum Guidance { IR_HOMING, SACLOS, TOP_ATTACK, OVERFLY, CRUISE, BALLISTIC, ICBM, INTERCEPTOR, ROCKET, TORPEDO, GLIDE, LASER }
	public enum Warhead { HE, HEAT, CRATER, PENETRATOR, CLUSTER, NUCLEAR, FRAG, KINETIC, THERMOBARIC, TSUNAMI }

	public final String id;
	public final Country country;
	public final Category category;
	public final Guidance guidance;
	public final Warhead warhead;
	public final float length;
	public final float diameter;
	public final float speed;
	public final float turnRate;
	public final int range;
	public final float power;
	public final int burnTicks;
	public final int stages;
	public final int mirv;
	public final float evasion;
	public final float renderScale;
	public final int altitude;

	/**
	 * Private, so instances come only from Builder.build(); every value is copied, so calling
	 * setters on the builder afterwards leaves an already built type unchanged.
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
		// falls back to cruise speed when no terminal speed was set
		this.terminalSpeed = b.terminalSpeed > 0.0F ? b.terminalSpeed : b.speed;
		this.dispersion = b.dispersion;
		this.guided = b.guided;
		this.decoys = b.decoys;
	}

	/**
	 * MANPADS and ATGM types are handheld unless they are air-launched. JAVELIN (ATGM, TOP_ATTACK)
	 * is handheld, while HELLFIRE (ATGM, LASER) is not.
	 */
	public boolean isHandheld() { return (category == Category.MANPADS || category == Category.ATGM) && !isAirLaunched(); }
	/** laser-guided weapons other than bombs are launched from aircraft */
	public boolean isAirLaunched() { return guidance == Guidance.LASER && category != Category.BOMB; }
	/**
	 * Pad launch is whatever is left after excluding handheld and air-launched types,
	 * interceptors, rockets, bombs and TORPEDO guidance. So a STRATEGIC type with TORPEDO guidance
	 * is not pad-launched, but one with ICBM guidance is.
	 */
	public boolean isPadLaunched() { return !isHandheld() && !isAirLaunched() && category != Category.INTERCEPTOR && category != Category.ROCKET && guidance != Guidance.TORPEDO && category != Category.BOMB; }
	public boolean isBomb() { return category == Category.BOMB; }
	public boolean isRocket() { return category == Category.ROCKET; }
	/**
	 * A TSUNAMI warhead also counts as nuclear, not only NUCLEAR.
	 */
	public boolean isNuclear() { return warhead == Warhead.NUCLEAR || warhead == Warhead.TSUNAMI; }
	/**
	 * IRBM is grouped with STRATEGIC here.
	 */
	public boolean isStrategicClass() { return category == Category.STRATEGIC || category == Category.IRBM; }
	public boolean isSpace() { return category == Category.SPACE; }

	/**
	 * Built from the id, e.g. id igla gives missile.advancedwar.igla.
	 */
	public String translationKey() { return "missile.advancedwar." + id; }

	public final float terminalSpeed;
	public final float dispersion;
	public final boolean guided;
	public final int decoys;

	/**
	 * Only these four values are required; they are final in the Builder, and every other value
	 * starts from a default.
	 */
	public static Builder builder(String id, Country country, Category category, Guidance guidance) {
		return new Builder(id, country, category, guidance);
	}

	public static final class Builder {
		final String id;
		final Country country;
		final Category category;
		final Guidance guidance;
		/**
		 * Values used for any setter that is not called: HE warhead with power 3, length 1 by
		 * diameter 0.1, speed 3, turn 8, range 300, 60 burn ticks, one stage, mirv 1, altitude 30,
		 * render scale 1, and zero evasion, submunitions, decoys and dispersion.
		 */
		Warhead warhead = Warhead.HE;
		float length = 1.0F, diameter = 0.1F, speed = 3.0F, turnRate = 8.0F;
		float power = 3.0F, evasion = 0.0F, renderScale = 1.0F; int range = 300, burnTicks = 60, stages = 1, mirv = 1, altitude = 30;
		/**
		 * A terminalSpeed of 0 means unset, and the constructor then uses speed; guided starts
		 * false.
		 */
		int submunitions = 0, decoys = 0; float terminalSpeed = 0F, dispersion = 0F; boolean guided;
		Builder(String id, Country country, Category category, Guidance guidance) {
			this.id = id; this.country = country; this.category = category; this.guidance = guidance;
		}
		public Builder size(float length, float diameter) { this.length = length; this.diameter = diameter; return this; }
		public Builder speed(float speed) { this.speed = speed; return this; }
		public Builder turn(float turn) { this.turnRate = turn; return this; }
		public Builder range(int range) { this.range = range; return this; }
		/**
		 * Power can be set only together with a warhead type.
		 */
		public Builder warhead(Warhead warhead, float power) { this.warhead = warhead; this.power = power; return this; }
		public Builder burn(int ticks) { this.burnTicks = ticks; return this; }
		public Builder stages(int stages) { this.stages = stages; return this; }
		public Builder mirv(int mirv) { this.mirv = mirv; return this; }
		public Builder evasion(float evasion) { this.evasion = evasion; return this; }
		public Builder renderScale(float scale) { this.renderScale = scale; return this; }
		public Builder altitude(int apogee) { this.altitude = apogee; return this; }
		public Builder submunitions(int n) { this.submunitions = n; return this; }
		public Builder terminalSpeed(float s) { this.terminalSpeed = s; return this; }
		public Builder dispersion(float d) { this.dispersion = d; return this; }
		/**
		 * Takes no argument, so the flag can only be switched on.
		 */
		public Builder guided() { this.guided = true; return this; }
		public Builder decoys(int n) { this.decoys = n; return this; }
		/**
		 * Each call creates a new MissileType, so one builder can yield several equal types;
		 * registering them is done elsewhere.
		 */
		public MissileType build() { return new MissileType(this); }
	}
	public final int submunitions;
}
