/*
 * Static registry of the predefined missile types. Each public constant is built with chained
 * Builder calls and passed through reg(), which stores it in an insertion-ordered id map and a
 * list and then returns it. Static initializers run in textual order, so BY_ID and ALL are
 * declared above the constants; otherwise reg() would find them null. Callers look up types with
 * get(), which falls back to IGLA, with byIdOrNull(), which returns null when the id is missing,
 * or with all(), which returns a read-only list in declaration order.
 */
package com.talvitia.advancedwar.missile;

import com.talvitia.advancedwar.missile.MissileType.Category;
import com.talvitia.advancedwar.missile.MissileType.Country;
import com.talvitia.advancedwar.missile.MissileType.Guidance;
import com.talvitia.advancedwar.missile.MissileType.Warhead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MissileTypes {
	/**
	 * Keyed by MissileType.id and kept in insertion order. If an id were registered twice, the
	 * later type would replace the earlier entry here while ALL kept both.
	 */
	private static final Map<String, MissileType> BY_ID = new LinkedHashMap<>();
	/**
	 * Holds the types in the order the constants below are declared, which is the order all()
	 * exposes.
	 */
	private static final List<MissileType> ALL = new ArrayList<>();

	/**
	 * Registered first and also the type get() returns for an unknown id. Setters it does not call
	 * keep their Builder defaults, e.g. altitude 30 and one stage.
	 */
	public static final MissileType IGLA = reg(MissileType.builder("igla", Country.RU, Category.MANPADS, Guidance.IR_HOMING)
			.size(1.57F, 0.072F).speed(3.4F).turn(9F).range(260).warhead(Warhead.HE, 2.2F).burn(70).renderScale(1.4F).build());
	public static final MissileType STINGER = reg(MissileType.builder("stinger", Country.US, Category.MANPADS, Guidance.IR_HOMING)
			.size(1.52F, 0.07F).speed(3.6F).turn(10F).range(260).warhead(Warhead.HE, 2.0F).burn(70).renderScale(1.4F).build());
	public static final MissileType KORNET = reg(MissileType.builder("kornet", Country.RU, Category.ATGM, Guidance.SACLOS)
			.size(1.2F, 0.152F).speed(2.2F).turn(6F).range(320).warhead(Warhead.HEAT, 4.0F).burn(160).renderScale(1.3F).build());
	/**
	 * TOP_ATTACK types set their own altitude (45 here, 25 for SPIKE) instead of the default 30.
	 */
	public static final MissileType JAVELIN = reg(MissileType.builder("javelin", Country.US, Category.ATGM, Guidance.TOP_ATTACK)
			.size(1.1F, 0.127F).speed(2.0F).turn(7F).range(250).warhead(Warhead.HEAT, 4.5F).burn(160).altitude(45).renderScale(1.3F).build());
	public static final MissileType SPIKE = reg(MissileType.builder("spike", Country.IL, Category.ATGM, Guidance.TOP_ATTACK)
			.size(1.2F, 0.17F).speed(2.4F).turn(8F).range(320).warhead(Warhead.HEAT, 4.2F).burn(170).altitude(25).renderScale(1.3F).build());
	/**
	 * Turn rate 0 with OVERFLY guidance; every other type here has a positive turn rate or the
	 * default 8.
	 */
	public static final MissileType NLAW = reg(MissileType.builder("nlaw", Country.UK_SE, Category.ATGM, Guidance.OVERFLY)
			.size(0.95F, 0.15F).speed(2.6F).turn(0F).range(120).warhead(Warhead.HEAT, 3.8F).burn(60).renderScale(1.3F).build());
	/**
	 * No turn or burn is set here, so turnRate stays 8 and burnTicks 60; the same applies to the
	 * other ballistic and strategic entries that omit them.
	 */
	public static final MissileType ATACMS = reg(MissileType.builder("atacms", Country.US, Category.TACTICAL, Guidance.BALLISTIC)
			.size(3.98F, 0.61F).speed(7.0F).range(1600).warhead(Warhead.CLUSTER, 3.5F).altitude(260).evasion(0.25F).build());
	public static final MissileType ISKANDER = reg(MissileType.builder("iskander", Country.RU, Category.TACTICAL, Guidance.BALLISTIC)
			.size(7.3F, 0.92F).speed(8.0F).range(2500).warhead(Warhead.CRATER, 15.0F).altitude(300).evasion(0.4F).build());
	public static final MissileType DF21D = reg(MissileType.builder("df21d", Country.CN, Category.TACTICAL, Guidance.BALLISTIC)
			.size(10.7F, 1.4F).speed(9.0F).range(4000).warhead(Warhead.CRATER, 19.0F).altitude(420).stages(2).evasion(0.45F).build());
	public static final MissileType TOMAHAWK = reg(MissileType.builder("tomahawk", Country.US, Category.CRUISE, Guidance.CRUISE)
			.size(6.25F, 0.52F).speed(3.6F).turn(4F).range(3000).warhead(Warhead.CRATER, 10.0F).altitude(14).stages(2).evasion(0.15F).build());
	public static final MissileType KALIBR = reg(MissileType.builder("kalibr", Country.RU, Category.CRUISE, Guidance.CRUISE)
			.size(6.2F, 0.533F).speed(3.8F).turn(4F).range(3000).warhead(Warhead.CRATER, 11.0F).altitude(12).stages(2).evasion(0.15F).build());
	public static final MissileType STORM_SHADOW = reg(MissileType.builder("storm_shadow", Country.UK_FR, Category.CRUISE, Guidance.CRUISE)
			.size(5.1F, 0.63F).speed(3.4F).turn(4F).range(1800).warhead(Warhead.PENETRATOR, 10.0F).altitude(10).evasion(0.3F).build());
	public static final MissileType KINZHAL = reg(MissileType.builder("kinzhal", Country.RU, Category.HYPERSONIC, Guidance.BALLISTIC)
			.size(7.2F, 1.0F).speed(14.0F).range(4000).warhead(Warhead.CRATER, 17.0F).altitude(360).evasion(0.7F).build());
	public static final MissileType ZIRCON = reg(MissileType.builder("zircon", Country.RU, Category.HYPERSONIC, Guidance.CRUISE)
			.size(9.0F, 0.7F).speed(11.0F).turn(3F).range(3500).warhead(Warhead.CRATER, 15.0F).altitude(40).stages(2).evasion(0.75F).build());
	/**
	 * terminalSpeed 16 is above the speed of 10, so the constructor keeps it rather than falling
	 * back. The KINETIC warhead makes isNuclear false, while the IRBM category makes
	 * isStrategicClass true.
	 */
	public static final MissileType ORESHNIK = reg(MissileType.builder("oreshnik", Country.RU, Category.IRBM, Guidance.ICBM)
			.size(12.5F, 1.8F).speed(10.0F).range(25000).warhead(Warhead.KINETIC, 5.0F).stages(2).mirv(6).submunitions(6).terminalSpeed(16.0F).evasion(0.85F).build());
	/**
	 * mirv is not set, so it stays 1; the later strategic types set mirv above 1 except TOPOL_M.
	 * Without terminalSpeed, the terminal speed equals the speed of 10.
	 */
	public static final MissileType MINUTEMAN = reg(MissileType.builder("minuteman", Country.US, Category.STRATEGIC, Guidance.ICBM)
			.size(18.2F, 1.85F).speed(10.0F).range(60000).warhead(Warhead.NUCLEAR, 62.0F).stages(3).evasion(0.5F).decoys(3).build());
	public static final MissileType TRIDENT = reg(MissileType.builder("trident", Country.US, Category.STRATEGIC, Guidance.ICBM)
			.size(13.4F, 2.11F).speed(10.0F).range(60000).warhead(Warhead.NUCLEAR, 36.0F).stages(3).mirv(4).evasion(0.55F).decoys(2).build());
	public static final MissileType TOPOL_M = reg(MissileType.builder("topol_m", Country.RU, Category.STRATEGIC, Guidance.ICBM)
			.size(22.7F, 1.95F).speed(10.0F).range(60000).warhead(Warhead.NUCLEAR, 66.0F).stages(3).evasion(0.6F).decoys(4).build());
	public static final MissileType SARMAT = reg(MissileType.builder("sarmat", Country.RU, Category.STRATEGIC, Guidance.ICBM)
			.size(35.3F, 3.0F).speed(10.0F).range(100000).warhead(Warhead.NUCLEAR, 44.0F).stages(2).mirv(6).evasion(0.6F).decoys(2).build());
	public static final MissileType DF41 = reg(MissileType.builder("df41", Country.CN, Category.STRATEGIC, Guidance.ICBM)
			.size(21.0F, 2.25F).speed(10.0F).range(80000).warhead(Warhead.NUCLEAR, 40.0F).stages(3).mirv(4).evasion(0.55F).decoys(2).build());
	/**
	 * SPACE category with ICBM guidance and an HE warhead, so isPadLaunched is true while
	 * isStrategicClass and isNuclear are both false.
	 */
	public static final MissileType SOYUZ = reg(MissileType.builder("soyuz", Country.RU, Category.SPACE, Guidance.ICBM)
			.size(46.3F, 2.95F).speed(10.0F).range(100000).warhead(Warhead.HE, 8.0F).stages(3).build());
	/**
	 * STRATEGIC with TORPEDO guidance, so isPadLaunched is false. Its TSUNAMI warhead still makes
	 * isNuclear true, and isStrategicClass is true.
	 */
	public static final MissileType POSEIDON = reg(MissileType.builder("poseidon", Country.RU, Category.STRATEGIC, Guidance.TORPEDO)
			.size(20.0F, 1.6F).speed(2.6F).turn(2F).range(8000).warhead(Warhead.TSUNAMI, 40.0F).evasion(0.95F).build());
	/**
	 * Interceptors are excluded from pad launch by category and have the highest turn rates here,
	 * from 8 (A235) up to 22 (PANTSIR).
	 */
	public static final MissileType S400 = reg(MissileType.builder("s400", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(7.5F, 0.515F).speed(9.0F).turn(14F).range(420).warhead(Warhead.FRAG, 3.0F).burn(140).build());
	public static final MissileType PATRIOT = reg(MissileType.builder("patriot", Country.US, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(5.2F, 0.29F).speed(9.5F).turn(16F).range(360).warhead(Warhead.FRAG, 2.5F).burn(120).build());
	public static final MissileType TAMIR = reg(MissileType.builder("tamir", Country.IL, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(3.0F, 0.16F).speed(7.0F).turn(18F).range(200).warhead(Warhead.FRAG, 2.0F).burn(90).renderScale(1.2F).build());
	public static final MissileType PANTSIR = reg(MissileType.builder("pantsir", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(3.2F, 0.17F).speed(7.5F).turn(22F).range(200).warhead(Warhead.FRAG, 2.0F).burn(60).renderScale(1.2F).build());
	public static final MissileType THAAD = reg(MissileType.builder("thaad", Country.US, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(6.17F, 0.34F).speed(13.0F).turn(10F).range(520).warhead(Warhead.FRAG, 2.0F).burn(120).build());
	public static final MissileType S500 = reg(MissileType.builder("s500", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(7.6F, 0.52F).speed(14.0F).turn(11F).range(620).warhead(Warhead.FRAG, 3.0F).burn(150).build());
	/**
	 * At speed 20 this is the fastest type here; it is the only interceptor with two stages.
	 */
	public static final MissileType A235 = reg(MissileType.builder("a235", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
			.size(10.0F, 1.0F).speed(20.0F).turn(8F).range(900).warhead(Warhead.FRAG, 4.0F).burn(200).stages(2).build());
	/**
	 * Unguided rockets set a dispersion of about 0.02. TORNADO and GMLRS set about ten to twenty
	 * times less and also call guided().
	 */
	public static final MissileType GRAD = reg(MissileType.builder("grad", Country.RU, Category.ROCKET, Guidance.ROCKET)
			.size(2.87F, 0.122F).speed(4.6F).range(320).warhead(Warhead.HE, 3.2F).burn(36).dispersion(0.020F).renderScale(1.3F).build());
	public static final MissileType TOS = reg(MissileType.builder("tos", Country.RU, Category.ROCKET, Guidance.ROCKET)
			.size(3.3F, 0.22F).speed(3.4F).range(130).warhead(Warhead.THERMOBARIC, 7.0F).burn(30).dispersion(0.018F).renderScale(1.2F).build());
	/**
	 * One of only two types that call guided(); both also add evasion 0.1.
	 */
	public static final MissileType TORNADO = reg(MissileType.builder("tornado", Country.RU, Category.ROCKET, Guidance.ROCKET)
			.size(7.6F, 0.30F).speed(6.5F).range(760).warhead(Warhead.CRATER, 5.0F).burn(50).dispersion(0.0015F).guided().evasion(0.1F).build());
	public static final MissileType GMLRS = reg(MissileType.builder("gmlrs", Country.US, Category.ROCKET, Guidance.ROCKET)
			.size(3.94F, 0.227F).speed(6.0F).range(620).warhead(Warhead.CRATER, 4.2F).burn(44).dispersion(0.0010F).guided().evasion(0.1F).build());
	/**
	 * ATGM category with LASER guidance, so isAirLaunched is true and isHandheld false; KH_BPLA
	 * and VIKHR follow the same path.
	 */
	public static final MissileType HELLFIRE = reg(MissileType.builder("hellfire", Country.US, Category.ATGM, Guidance.LASER)
			.size(1.63F, 0.178F).speed(3.4F).turn(9F).range(520).warhead(Warhead.HEAT, 5.0F).burn(60).renderScale(1.3F).build());
	public static final MissileType KH_BPLA = reg(MissileType.builder("kh_bpla", Country.RU, Category.ATGM, Guidance.LASER)
			.size(1.25F, 0.15F).speed(3.0F).turn(9F).range(440).warhead(Warhead.HEAT, 4.0F).burn(55).renderScale(1.3F).build());
	public static final MissileType VIKHR = reg(MissileType.builder("vikhr", Country.RU, Category.ATGM, Guidance.LASER)
			.size(2.75F, 0.13F).speed(3.6F).turn(8F).range(520).warhead(Warhead.HEAT, 5.0F).burn(70).renderScale(1.3F).build());
	/**
	 * LASER guidance but BOMB category, so isAirLaunched is false, isBomb is true, and
	 * isPadLaunched is false.
	 */
	public static final MissileType GBU12 = reg(MissileType.builder("gbu12", Country.US, Category.BOMB, Guidance.LASER)
			.size(3.27F, 0.273F).speed(2.6F).turn(3F).range(600).warhead(Warhead.CRATER, 7.0F).evasion(0.35F).renderScale(0.6F).build());
	public static final MissileType S8 = reg(MissileType.builder("s8", Country.RU, Category.ROCKET, Guidance.ROCKET)
			.size(1.57F, 0.08F).speed(4.0F).range(220).warhead(Warhead.HE, 2.4F).burn(20).dispersion(0.022F).renderScale(1.3F).build());
	public static final MissileType HYDRA70 = reg(MissileType.builder("hydra70", Country.US, Category.ROCKET, Guidance.ROCKET)
			.size(1.06F, 0.07F).speed(4.2F).range(220).warhead(Warhead.HE, 2.2F).burn(18).dispersion(0.020F).renderScale(1.3F).build());
	/**
	 * Bombs with GLIDE guidance, like the laser bomb above, all use render scale 0.6 and a turn
	 * rate of at most 3.
	 */
	public static final MissileType FAB250 = reg(MissileType.builder("fab250", Country.RU, Category.BOMB, Guidance.GLIDE)
			.size(1.96F, 0.325F).speed(2.8F).turn(3F).range(700).warhead(Warhead.CRATER, 7.0F).evasion(0.35F).renderScale(0.6F).build());
	public static final MissileType FAB500 = reg(MissileType.builder("fab500", Country.RU, Category.BOMB, Guidance.GLIDE)
			.size(2.47F, 0.40F).speed(2.8F).turn(3F).range(800).warhead(Warhead.CRATER, 10.0F).evasion(0.30F).renderScale(0.6F).build());
	public static final MissileType FAB1500 = reg(MissileType.builder("fab1500", Country.RU, Category.BOMB, Guidance.GLIDE)
			.size(3.0F, 0.58F).speed(2.6F).turn(2.5F).range(650).warhead(Warhead.CRATER, 15.0F).evasion(0.25F).renderScale(0.6F).build());
	public static final MissileType JDAM_ER = reg(MissileType.builder("jdam_er", Country.US, Category.BOMB, Guidance.GLIDE)
			.size(2.25F, 0.27F).speed(2.8F).turn(3F).range(900).warhead(Warhead.CRATER, 6.0F).evasion(0.40F).renderScale(0.6F).build());
	public static final MissileType MK82 = reg(MissileType.builder("mk82", Country.US, Category.BOMB, Guidance.GLIDE)
			.size(2.21F, 0.273F).speed(2.6F).turn(1.5F).range(220).warhead(Warhead.CRATER, 6.0F).evasion(0.45F).renderScale(0.6F).build());

	/**
	 * No instances; the class only holds static state.
	 */
	private MissileTypes() {}

	/**
	 * Returns its argument so a constant's initializer can register and assign it in one
	 * expression.
	 */
	private static MissileType reg(MissileType m) {
		BY_ID.put(m.id, m);
		ALL.add(m);
		return m;
	}

	/**
	 * Any id missing from the map, including null, yields IGLA instead of null, so callers never
	 * get null from this method.
	 */
	public static MissileType get(String id) { return BY_ID.getOrDefault(id, IGLA); }
	/**
	 * Returns null for a missing id, so callers can tell an unknown id apart from a real IGLA.
	 */
	public static MissileType byIdOrNull(String id) { return BY_ID.get(id); }
	/**
	 * Read-only view backed by ALL; any attempt to modify it throws UnsupportedOperationException.
	 */
	public static List<MissileType> all() { return Collections.unmodifiableList(ALL); }
}
