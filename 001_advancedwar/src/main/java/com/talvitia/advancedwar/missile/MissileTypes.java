/*
 * Builds a fixed catalogue of missile types while the class initializes. Each public constant is
 * made by the MissileType builder and passed through reg(), which records it in an
 * insertion-ordered map keyed by id and in a list. get() and byIdOrNull() read the map, and all()
 * exposes the list read-only. Java runs static initializers in textual order, so the map and list
 * must be declared above the first reg() call; otherwise reg() would find them still null and
 * class initialization would fail.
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

/**
 * Registry of all missile types, kept in registration order.
 */
public final class MissileTypes {

    // declared before the types so reg() can fill them during static init
    private static final Map<String, MissileType> BY_ID = new LinkedHashMap<>();
    /**
     * Kept beside BY_ID so that all() can return types in declaration order without rebuilding a
     * list from the map. If two types shared an id, the list would hold both, while the map would
     * hold only the later one.
     */
    private static final List<MissileType> ALL = new ArrayList<>();

    /**
     * Declared first, so it is the first element of all() and also the fallback value returned by
     * get() for unknown ids. Options not set here, such as altitude or stages, keep whatever
     * defaults the builder has.
     */
    public static final MissileType IGLA = reg(MissileType.builder("igla", Country.RU, Category.MANPADS, Guidance.IR_HOMING)
            .size(1.57f, 0.072f).speed(3.4f).turn(9f).range(260).warhead(Warhead.HE, 2.2f).burn(70).renderScale(1.4f).build());
    public static final MissileType STINGER = reg(MissileType.builder("stinger", Country.US, Category.MANPADS, Guidance.IR_HOMING)
            .size(1.52f, 0.070f).speed(3.6f).turn(10f).range(260).warhead(Warhead.HE, 2.0f).burn(70).renderScale(1.4f).build());

    /**
     * SACLOS is used only by KORNET; the other anti-tank types use TOP_ATTACK or OVERFLY guidance.
     */
    public static final MissileType KORNET = reg(MissileType.builder("kornet", Country.RU, Category.ATGM, Guidance.SACLOS)
            .size(1.2f, 0.152f).speed(2.2f).turn(6f).range(320).warhead(Warhead.HEAT, 4.0f).burn(160).renderScale(1.3f).build());
    /**
     * JAVELIN and SPIKE are the only ATGMs that call altitude(), each with its own value (45 and
     * 25).
     */
    public static final MissileType JAVELIN = reg(MissileType.builder("javelin", Country.US, Category.ATGM, Guidance.TOP_ATTACK)
            .size(1.1f, 0.127f).speed(2.0f).turn(7f).range(250).warhead(Warhead.HEAT, 4.5f).burn(160).altitude(45).renderScale(1.3f).build());
    public static final MissileType SPIKE = reg(MissileType.builder("spike", Country.IL, Category.ATGM, Guidance.TOP_ATTACK)
            .size(1.2f, 0.170f).speed(2.4f).turn(8f).range(320).warhead(Warhead.HEAT, 4.2f).burn(170).altitude(25).renderScale(1.3f).build());
    /**
     * turn(0f) is set explicitly here, unlike the ballistic types below that never call turn() and
     * so rely on the builder default.
     */
    public static final MissileType NLAW = reg(MissileType.builder("nlaw", Country.UK_SE, Category.ATGM, Guidance.OVERFLY)
            .size(0.95f, 0.15f).speed(2.6f).turn(0f).range(120).warhead(Warhead.HEAT, 3.8f).burn(60).renderScale(1.3f).build());

    /**
     * The tactical ballistic types set no burn() or renderScale(), so those fields take the
     * builder defaults. Their evasion values rise with range: 0.25, 0.4, 0.45.
     */
    public static final MissileType ATACMS = reg(MissileType.builder("atacms", Country.US, Category.TACTICAL, Guidance.BALLISTIC)
            .size(3.98f, 0.61f).speed(7f).range(1600).warhead(Warhead.CLUSTER, 3.5f).altitude(260).evasion(0.25f).build());
    public static final MissileType ISKANDER = reg(MissileType.builder("iskander", Country.RU, Category.TACTICAL, Guidance.BALLISTIC)
            .size(7.3f, 0.92f).speed(8f).range(2500).warhead(Warhead.CRATER, 15f).altitude(300).evasion(0.4f).build());
    public static final MissileType DF21D = reg(MissileType.builder("df21d", Country.CN, Category.TACTICAL, Guidance.BALLISTIC)
            .size(10.7f, 1.4f).speed(9f).range(4000).warhead(Warhead.CRATER, 19f).altitude(420).stages(2).evasion(0.45f).build());

    public static final MissileType TOMAHAWK = reg(MissileType.builder("tomahawk", Country.US, Category.CRUISE, Guidance.CRUISE)
            .size(6.25f, 0.52f).speed(3.6f).turn(4f).range(3000).warhead(Warhead.CRATER, 10f).altitude(14).stages(2).evasion(0.15f).build());
    public static final MissileType KALIBR = reg(MissileType.builder("kalibr", Country.RU, Category.CRUISE, Guidance.CRUISE)
            .size(6.20f, 0.533f).speed(3.8f).turn(4f).range(3000).warhead(Warhead.CRATER, 11f).altitude(12).stages(2).evasion(0.15f).build());
    public static final MissileType STORM_SHADOW = reg(MissileType.builder("storm_shadow", Country.UK_FR, Category.CRUISE, Guidance.CRUISE)
            .size(5.10f, 0.63f).speed(3.4f).turn(4f).range(1800).warhead(Warhead.PENETRATOR, 10f).altitude(10).evasion(0.3f).build());

    /**
     * Uses BALLISTIC guidance under the HYPERSONIC category, while ZIRCON pairs the same category
     * with CRUISE guidance, so code that branches on category and code that branches on guidance
     * see these two differently.
     */
    public static final MissileType KINZHAL = reg(MissileType.builder("kinzhal", Country.RU, Category.HYPERSONIC, Guidance.BALLISTIC)
            .size(7.2f, 1.0f).speed(14f).range(4000).warhead(Warhead.CRATER, 17f).altitude(360).evasion(0.7f).build());
    public static final MissileType ZIRCON = reg(MissileType.builder("zircon", Country.RU, Category.HYPERSONIC, Guidance.CRUISE)
            .size(9.0f, 0.7f).speed(11f).turn(3f).range(3500).warhead(Warhead.CRATER, 15f).altitude(40).stages(2).evasion(0.75f).build());
    /**
     * The only type that calls submunitions() or terminalSpeed(), and the only one in the IRBM
     * category.
     */
    public static final MissileType ORESHNIK = reg(MissileType.builder("oreshnik", Country.RU, Category.IRBM, Guidance.ICBM)
            .size(12.5f, 1.8f).speed(10f).range(25000).warhead(Warhead.KINETIC, 5f).stages(2).mirv(6).submunitions(6).terminalSpeed(16f).evasion(0.85f).build());

    /**
     * decoys() is called only by the five STRATEGIC ICBM-guided types, with counts from 2 to 4.
     * SOYUZ shares ICBM guidance but sets no decoys.
     */
    public static final MissileType MINUTEMAN = reg(MissileType.builder("minuteman", Country.US, Category.STRATEGIC, Guidance.ICBM)
            .size(18.2f, 1.85f).speed(10f).range(60000).warhead(Warhead.NUCLEAR, 62f).stages(3).evasion(0.5f).decoys(3).build());
    public static final MissileType TRIDENT = reg(MissileType.builder("trident", Country.US, Category.STRATEGIC, Guidance.ICBM)
            .size(13.4f, 2.11f).speed(10f).range(60000).warhead(Warhead.NUCLEAR, 36f).stages(3).mirv(4).evasion(0.55f).decoys(2).build());
    public static final MissileType TOPOL_M = reg(MissileType.builder("topol_m", Country.RU, Category.STRATEGIC, Guidance.ICBM)
            .size(22.7f, 1.95f).speed(10f).range(60000).warhead(Warhead.NUCLEAR, 66f).stages(3).evasion(0.6f).decoys(4).build());
    public static final MissileType SARMAT = reg(MissileType.builder("sarmat", Country.RU, Category.STRATEGIC, Guidance.ICBM)
            .size(35.3f, 3.0f).speed(10f).range(100000).warhead(Warhead.NUCLEAR, 44f).stages(2).mirv(6).evasion(0.6f).decoys(2).build());
    public static final MissileType DF41 = reg(MissileType.builder("df41", Country.CN, Category.STRATEGIC, Guidance.ICBM)
            .size(21.0f, 2.25f).speed(10f).range(80000).warhead(Warhead.NUCLEAR, 40f).stages(3).mirv(4).evasion(0.55f).decoys(2).build());

    /**
     * ICBM guidance under the SPACE category with an HE warhead and no evasion() call, so its
     * evasion stays at the builder default.
     */
    public static final MissileType SOYUZ = reg(MissileType.builder("soyuz", Country.RU, Category.SPACE, Guidance.ICBM)
            .size(46.3f, 2.95f).speed(10f).range(100000).warhead(Warhead.HE, 8f).stages(3).build());

    /**
     * The only type with TORPEDO guidance and the TSUNAMI warhead. Its evasion of 0.95 is the
     * highest in the registry.
     */
    public static final MissileType POSEIDON = reg(MissileType.builder("poseidon", Country.RU, Category.STRATEGIC, Guidance.TORPEDO)
            .size(20.0f, 1.6f).speed(2.6f).turn(2f).range(8000).warhead(Warhead.TSUNAMI, 40f).evasion(0.95f).build());

    /**
     * Every INTERCEPTOR-category type uses INTERCEPTOR guidance, a FRAG warhead and an explicit
     * burn(). Their turn values range from 8 (A235) to 22 (PANTSIR).
     */
    public static final MissileType S400 = reg(MissileType.builder("s400", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(7.5f, 0.515f).speed(9f).turn(14f).range(420).warhead(Warhead.FRAG, 3f).burn(140).build());
    public static final MissileType PATRIOT = reg(MissileType.builder("patriot", Country.US, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(5.2f, 0.290f).speed(9.5f).turn(16f).range(360).warhead(Warhead.FRAG, 2.5f).burn(120).build());
    public static final MissileType TAMIR = reg(MissileType.builder("tamir", Country.IL, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(3.0f, 0.160f).speed(7f).turn(18f).range(200).warhead(Warhead.FRAG, 2f).burn(90).renderScale(1.2f).build());
    public static final MissileType PANTSIR = reg(MissileType.builder("pantsir", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(3.2f, 0.170f).speed(7.5f).turn(22f).range(200).warhead(Warhead.FRAG, 2f).burn(60).renderScale(1.2f).build());
    public static final MissileType THAAD = reg(MissileType.builder("thaad", Country.US, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(6.17f, 0.34f).speed(13f).turn(10f).range(520).warhead(Warhead.FRAG, 2f).burn(120).build());
    public static final MissileType S500 = reg(MissileType.builder("s500", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(7.6f, 0.52f).speed(14f).turn(11f).range(620).warhead(Warhead.FRAG, 3f).burn(150).build());
    public static final MissileType A235 = reg(MissileType.builder("a235", Country.RU, Category.INTERCEPTOR, Guidance.INTERCEPTOR)
            .size(10.0f, 1.0f).speed(20f).turn(8f).range(900).warhead(Warhead.FRAG, 4f).burn(200).stages(2).build());

    // MLRS rockets
    public static final MissileType GRAD = reg(MissileType.builder("grad", Country.RU, Category.ROCKET, Guidance.ROCKET)
            .size(2.87f, 0.122f).speed(4.6f).range(320).warhead(Warhead.HE, 3.2f).burn(36).dispersion(0.02f).renderScale(1.3f).build());
    public static final MissileType TOS = reg(MissileType.builder("tos", Country.RU, Category.ROCKET, Guidance.ROCKET)
            .size(3.30f, 0.220f).speed(3.4f).range(130).warhead(Warhead.THERMOBARIC, 7f).burn(30).dispersion(0.018f).renderScale(1.2f).build());
    /**
     * TORNADO and GMLRS are the only rockets that call guided() and evasion(). Their dispersion is
     * at least ten times smaller than that of GRAD or TOS (0.0015 and 0.001 against 0.02 and
     * 0.018).
     */
    public static final MissileType TORNADO = reg(MissileType.builder("tornado", Country.RU, Category.ROCKET, Guidance.ROCKET)
            .size(7.60f, 0.300f).speed(6.5f).range(760).warhead(Warhead.CRATER, 5f).burn(50).dispersion(0.0015f).guided().evasion(0.10f).build());
    public static final MissileType GMLRS = reg(MissileType.builder("gmlrs", Country.US, Category.ROCKET, Guidance.ROCKET)
            .size(3.94f, 0.227f).speed(6.0f).range(620).warhead(Warhead.CRATER, 4.2f).burn(44).dispersion(0.001f).guided().evasion(0.10f).build());

    // glide bombs
    public static final MissileType FAB250 = reg(MissileType.builder("fab250", Country.RU, Category.BOMB, Guidance.GLIDE)
            .size(1.96f, 0.325f).speed(2.8f).turn(3f).range(700).warhead(Warhead.CRATER, 7f).evasion(0.35f).renderScale(0.6f).build());
    /**
     * All four glide bombs share renderScale(0.6f) and GLIDE guidance; they differ only in size,
     * speed, turn, range, warhead strength and evasion.
     */
    public static final MissileType FAB500 = reg(MissileType.builder("fab500", Country.RU, Category.BOMB, Guidance.GLIDE)
            .size(2.47f, 0.400f).speed(2.8f).turn(3f).range(800).warhead(Warhead.CRATER, 10f).evasion(0.30f).renderScale(0.6f).build());
    public static final MissileType FAB1500 = reg(MissileType.builder("fab1500", Country.RU, Category.BOMB, Guidance.GLIDE)
            .size(3.00f, 0.580f).speed(2.6f).turn(2.5f).range(650).warhead(Warhead.CRATER, 15f).evasion(0.25f).renderScale(0.6f).build());
    /**
     * Has the longest range (900) and the highest evasion (0.40) of the bombs.
     */
    public static final MissileType JDAM_ER = reg(MissileType.builder("jdam_er", Country.US, Category.BOMB, Guidance.GLIDE)
            .size(2.25f, 0.270f).speed(2.8f).turn(3f).range(900).warhead(Warhead.CRATER, 6f).evasion(0.40f).renderScale(0.6f).build());

    /**
     * Blocks instantiation; everything here is static.
     */
    private MissileTypes() {}

    /**
     * Returns its argument so it can wrap each builder call inside a field initializer. reg() is
     * private and called only from those initializers, so registration finishes once class
     * initialization is done and the order of all() matches declaration order.
     */
    private static MissileType reg(MissileType t) {
        // For a key that is already present, LinkedHashMap keeps the entry's original position and
        // replaces its value.
        BY_ID.put(t.id, t);
        ALL.add(t);
        return t;
    }

    /** Falls back to IGLA when the id is unknown. */
    public static MissileType get(String id) {
        // A null id also yields IGLA, because HashMap-based maps accept null keys and simply find
        // no entry. Callers therefore cannot tell a missing id from a real "igla" lookup;
        // byIdOrNull() exists for that.
        return BY_ID.getOrDefault(id, IGLA);
    }

    /** {@code null} if the id isn't a registered type. */
    public static MissileType byIdOrNull(String id) {
        // Plain map read with no fallback, for callers that must reject ids that are not
        // registered.
        return BY_ID.get(id);
    }

    public static List<MissileType> all() {
        // Returns a read-only view over ALL rather than a copy. It cannot be modified through the
        // view, and its contents are fixed once the class has initialized.
        return Collections.unmodifiableList(ALL);
    }
}
