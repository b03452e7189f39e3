package com.talvitia.advancedwar.world;

import com.talvitia.advancedwar.api.AirTarget;
import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class AirDefense {
    /**
     * Класс воздушной цели — то, против чего наводятся зенитные и
     * противоракетные комплексы.
     */
    public enum TargetClass {
        /**
         * Adding a constant needs a matching vs* field in Profile and a case in skill, or that
         * switch stops compiling.
         */
        CRUISE, BALLISTIC, HYPERSONIC, STRATEGIC, DRONE, ROCKET
    }

    /** Профиль зенитного комплекса: ТТХ + таблица шансов по классам целей. */
    public record Profile(
            String id,
            int minRange,       // горизонтальная мёртвая зона
            int radius,         // поражение цели
            int detect,         // обнаружение (должно быть > radius)
            int capacity,       // пусков в боекомплекте
            int reload,         // тиков перезарядки пусковой
            int trackScans,     // сканов до взятия цели на сопровождение
            float maxTargetSpeed, // выше — скорость цели не догнать
            float vsCruise,     // шанс поражения КР/бомбы за пуск
            float vsBallistic,
            float vsHypersonic,
            float vsStrategic,
            float vsDrone,
            float vsRocket,
            int minAlt,         // минимальная высота цели
            float discrimination // способность отличить настоящую БГ от ложной (0..1)
    ) {
        /**
         * This switch has no default, so every TargetClass must map to its own chance column.
         */
        public float skill(TargetClass cls) {
            return switch (cls) {
                case CRUISE -> vsCruise;
                case BALLISTIC -> vsBallistic;
                case HYPERSONIC -> vsHypersonic;
                case STRATEGIC -> vsStrategic;
                case DRONE -> vsDrone;
                case ROCKET -> vsRocket;
            };
        }
    }

    // ---- ПВО ----

    /** С-400. */
    public static final Profile S400 = new Profile("s400",
            25, 240, 360, 8, 30, 5, 18.0f,
            0.85f, 0.90f, 0.70f, 0.65f, 0.80f, 0.55f,
            0, 0.15f);

    /** Patriot. */
    public static final Profile PATRIOT = new Profile("patriot",
            12, 190, 280, 16, 20, 3, 17.0f,
            0.90f, 1.00f, 0.80f, 0.55f, 0.85f, 0.65f,
            0, 0.20f);

    /** «Железный купол». */
    public static final Profile IRON_DOME = new Profile("tamir",
            6, 120, 180, 40, 8, 2, 9.5f,
            1.00f, 0.75f, 0.25f, 0.10f, 0.95f, 0.95f,
            0, 0.05f);

    /** «Панцирь»: ближняя самооборона, по скоростным целям плохо. */
    public static final Profile PANTSIR = new Profile("pantsir",
            3, 170, 230, 12, 10, 2, 7.0f,
            0.85f, 0.30f, 0.05f, 0.02f, 0.90f, 0.80f,
            0, 0.0f);

    /** THAAD: не бьёт КР и БПЛА. */
    public static final Profile THAAD = new Profile("thaad",
            40, 300, 520, 8, 6, 3, 20.0f,
            0.00f, 0.95f, 0.60f, 0.85f, 0.0f, 0.30f,
            60, 0.55f);

    /** С-500. */
    public static final Profile S500 = new Profile("s500",
            30, 380, 600, 6, 10, 4, 24.0f,
            0.85f, 0.95f, 0.85f, 0.85f, 0.60f, 0.40f,
            0, 0.50f);

    // ---- наземные ПРО ----

    /** А-235: не бьёт КР, БПЛА и ракеты. */
    public static final Profile A235 = new Profile("a235",
            80, 520, 900, 2, 30, 5, 34.0f,
            0.00f, 0.70f, 0.50f, 0.95f, 0.0f, 0.0f,
            140, 0.40f);

    public static final double RADAR_HEIGHT = 3.0;

    private AirDefense() {}

    public static Profile profile(String id) {
        return switch (id) {
            case "s400" -> S400;
            case "patriot" -> PATRIOT;
            case "pantsir" -> PANTSIR;
            case "thaad" -> THAAD;
            case "s500" -> S500;
            case "a235" -> A235;
            // Any id not listed here falls back to Iron Dome, including "tamir", which is
            // IRON_DOME's own id.
            default -> IRON_DOME;
        };
    }

    public static TargetClass classify(MissileType type) {
        return switch (type.category) {
            // Bombs share the cruise column, and every category not named here counts as
            // ballistic.
            case CRUISE, BOMB -> TargetClass.CRUISE;
            case HYPERSONIC -> TargetClass.HYPERSONIC;
            case STRATEGIC, IRBM -> TargetClass.STRATEGIC;
            case ROCKET -> TargetClass.ROCKET;
            default -> TargetClass.BALLISTIC;
        };
    }

    /** Базовый шанс поражения цели за один пуск. */
    public static float killChance(MissileType interceptor, MissileType target) {
        // Evasion cuts the chance by at most 55%. Example: evasion 0.4 against S400 cruise skill
        // 0.85 gives 0.93 * 0.78 * 0.85 ≈ 0.62.
        return 0.93f * (1.0f - target.evasion * 0.55f)
                * profile(interceptor.id).skill(classify(target));
    }

    /**
     * Шанс поражения произвольной воздушной цели — та же формула, что для
     * ракет.
     */
    public static float killChance(MissileType interceptor, AirTarget target) {
        return 0.93f * (1.0f - target.getEvasion() * 0.55f)
                * profile(interceptor.id).skill(target.getTargetClass());
    }

    /**
     * Сколько ракет шлёт батарея по одной цели: манёвренным (evasion > 0.5) —
     * три, остальным — две.
     */
    public static int salvo(MissileType target) {
        return salvo(target.evasion);
    }

    public static int salvo(float evasion) {
        return evasion > 0.5f ? 3 : 2;
    }

    /** Комплексы с минимальной высотой цели и С-500 стреляют одной ракетой, остальные — залпом. */
    public static int salvo(Profile profile, float evasion) {
        // THAAD and A235 (minAlt > 0) and S500 fire one missile. The rest fire two, or three when
        // evasion is strictly above 0.5.
        return profile.minAlt() <= 0 && !profile.id().equals("s500")
                ? 2 + (evasion > 0.5f ? 1 : 0) : 1;
    }

    /** Баллистическая цель: боевой блок или ракета с баллистическим наведением. */
    public static boolean isBallistic(MissileEntity missile) {
        MissileType.Guidance g = missile.getMissileType().guidance;
        // This test is wider than the ballistic_intercept award check, because reentry vehicles
        // and ROCKET guidance count here too.
        return missile.isReentryVehicle() || g == MissileType.Guidance.BALLISTIC
                || g == MissileType.Guidance.ICBM || g == MissileType.Guidance.ROCKET;
    }

    /** Прямая от РЛС до цели не упирается в рельеф; незагруженные чанки не перекрывают. */
    public static boolean lineOfSight(ServerLevel level, Vec3 radar, Vec3 target) {
        Vec3 delta = target.subtract(radar);
        double dist = delta.length();
        // Paths shorter than 10 blocks are not sampled and always count as clear.
        if (dist < 10) return true;
        Vec3 step = delta.scale(1.0 / dist);
        // Samples every 4 blocks from 6 out to 3 short of the target, so ground at either end
        // never blocks. For dist 30 that is t = 6, 10 … 26.
        for (double t = 6; t < dist - 3; t += 4) {
            Vec3 p = radar.add(step.scale(t));
            int x = Mth.floor(p.x), z = Mth.floor(p.z);
            // Flooring before the shift by 4 keeps negative coordinates in the right chunk.
            // Samples over unloaded chunks are skipped and never block.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            // This heightmap ignores leaves, so foliage does not hide a target.
            if (p.y < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)) {
                return false;
            }
        }
        return true;
    }

    /** Высота цели над рельефом; для незагруженного чанка — 1000. */
    public static double heightAboveGround(ServerLevel level, Vec3 pos) {
        int x = Mth.floor(pos.x), z = Mth.floor(pos.z);
        // 1000 is above every minAlt in the profiles here (at most 140), so a target over unloaded
        // terrain reads as high.
        if (!level.hasChunk(x >> 4, z >> 4)) return 1000;
        return pos.y - level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }
}
