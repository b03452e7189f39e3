/*
 * Computes radiation exposure on the server. Powered FVUs add and remove their positions in a
 * per-dimension set, rateAt combines RadiationField's output with sky cover and a background
 * floor, and protection multiplies gear, iodide and shelter factors. Every PERIOD ticks, tick adds
 * the shielded dose to each survival player's stored DOSE, triggers sickness and sends readouts to
 * dosimeter holders.
 */
package com.talvitia.advancedwar.rad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.world.Awards;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The radiation subsystem: dose rate, FVU shelters, protective gear, dose accumulation and
 * acute-sickness thresholds.
 */
public final class Radiation {
    private Radiation() {
    }

    /** Background dose rate, added everywhere. */
    public static final float BACKGROUND = 1.5e-07f;

    /** Dose-update period in ticks. */
    public static final int PERIOD = 10;

    /** Registered FVUs per dimension. Mutated only on the server thread (BE ticks and events). */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> FVUS = new HashMap<>();

    /** Called by {@link FvuBlockEntity} when an FVU becomes powered. */
    static void addFvu(Level level, BlockPos p) {
        // immutable() stores a fixed copy, because a mutable position that changed after insertion
        // would break the HashSet lookup.
        FVUS.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(p.immutable());
    }

    /**
     * Removing a position or dimension that is not present does nothing. Emptied sets stay in the
     * map and are treated as having no shelters.
     */
    static void removeFvu(Level level, BlockPos p) {
        Set<BlockPos> s = FVUS.get(level.dimension());
        if (s != null) {
            s.remove(p);
        }
    }

    /** Wired to {@code ServerStoppedEvent}. */
    public static void clear() {
        FVUS.clear();
    }

    /**
     * The local dose rate: field contribution (quartered where the sky is not visible) plus background.
     */
    public static float rateAt(ServerLevel level, Vec3 p) {
        RadiationField f = RadiationField.get(level);
        // With no active field contribution, the result is bare background and the sky check is
        // skipped. For example, a field value of 0.4 under a roof becomes 0.1 plus 1.5e-7.
        float r = f.isEmpty() ? 0f : f.rate(p, level.getGameTime());
        if (r <= 0f) {
            return BACKGROUND;
        }
        if (!level.canSeeSky(BlockPos.containing(p).above())) {
            r *= 0.25f;
        }
        return r + BACKGROUND;
    }

    /** Shielding multiplier in (0, 1]—mask, suit, iodide, shelter—floored so "protected" never means "immune". */
    public static float protection(ServerPlayer p) {
        // Worked example: all four gear pieces give 1 − 0.85 = 0.15, iodide lowers that to 0.09,
        // and a shelter lowers it to 0.009, which the floor raises to 0.03. A shelter alone gives
        // 0.1.
        float k = 1f;
        if (p.getItemBySlot(EquipmentSlot.HEAD).is(RadRegistry.GAS_MASK.get())) {
            k -= 0.30f;
        }
        if (p.getItemBySlot(EquipmentSlot.CHEST).is(RadRegistry.OZK_CAPE.get())) {
            k -= 0.25f;
        }
        if (p.getItemBySlot(EquipmentSlot.LEGS).is(RadRegistry.OZK_STOCKINGS.get())) {
            k -= 0.20f;
        }
        if (p.getItemBySlot(EquipmentSlot.FEET).is(RadRegistry.OZK_BOOTS.get())) {
            k -= 0.10f;
        }
        if (p.hasEffect(RadRegistry.IODINE)) {
            k *= 0.60f;
        }
        if (inShelter(p)) {
            k *= 0.10f;
        }
        return Math.max(0.03f, k);
    }

    /** True when the player is under cover and within reach of a powered FVU. */
    static boolean inShelter(ServerPlayer p) {
        Set<BlockPos> s = FVUS.get(p.level().dimension());
        // A player who can see the sky is never sheltered, even right beside an FVU, and that case
        // returns before the scan.
        if (s == null || s.isEmpty() || p.level().canSeeSky(p.blockPosition().above())) {
            return false;
        }
        // Squared distances are compared with 144 using a strict less-than, so a player exactly 12
        // blocks from an FVU is outside its reach.
        double r2 = FvuBlockEntity.REACH * FvuBlockEntity.REACH;
        for (BlockPos f : s) {
            if (f.distSqr(p.blockPosition()) < r2) {
                return true;
            }
        }
        return false;
    }

    public static float dose(ServerPlayer p) {
        return p.getData(RadRegistry.DOSE);
    }

    /**
     * Per-level tick (wired to {@code LevelTickEvent.Post} on the server): accumulates dose, applies
     * sickness and sends dosimeter readouts.
     */
    public static void tick(ServerLevel level) {
        // Only every tenth game tick does any work.
        if (level.getGameTime() % PERIOD != 0L) {
            return;
        }
        RadiationField field = RadiationField.get(level);
        // Every multiple of 200 is also a multiple of 10, so pruning runs on every twentieth
        // update and passes the current time.
        if (level.getGameTime() % 200L == 0L) {
            field.prune(level.getGameTime());
        }
        for (ServerPlayer p : level.players()) {
            float dose = dose(p);
            float rate = 0f;
            if (!p.isCreative() && !p.isSpectator()) {
                rate = rateAt(level, p.getEyePosition());
                // Each update covers 10 ticks, or half a second, and the rate is divided by 3600,
                // which treats it as a per-hour value. For example, a rate of 2 with no protection
                // adds about 0.000278 per update.
                float taken = rate * protection(p) * PERIOD / 20f / 3600f;
                // Slow recovery below the lethal dose.
                float repair = dose < 6f ? 0.00025f : 0f;
                // Below 6 Sv the fixed repair of 0.00025 per update comes to 0.0005 per second, so
                // 1 Sv heals in about 2000 s where the exposure is only background. The value is
                // clamped at zero and written only when it changes.
                float next = Math.max(0f, dose + taken - repair);
                if (next != dose) {
                    p.setData(RadRegistry.DOSE, next);
                }
                // The award fires only on an upward crossing of 1 Sv within a single update.
                if (dose < 1f && next >= 1f) {
                    Awards.grant(p, "radiation");
                }
                if (next > 0.25f) {
                    sickness(level, p, next);
                }
                dose = next;
            }
            // A held dosimeter receives the readout.
            if (p.getMainHandItem().getItem() instanceof DosimeterItem
                    || p.getOffhandItem().getItem() instanceof DosimeterItem) {
                // The rate stays 0 only for creative and spectator players, since rateAt never
                // returns less than BACKGROUND. Those players get a freshly computed rate and
                // their unchanged dose.
                PacketDistributor.sendToPlayer(p,
                        new RadNet.Status(rate <= 0f ? rateAt(level, p.getEyePosition()) : rate,
                                dose, protection(p)));
            }
        }
    }

    private static void sickness(ServerLevel level, ServerPlayer p, float dose) {
        RandomSource r = level.random;
        // At 6 Sv or more the player takes a 1000-damage radiation hit, and the return skips the
        // milder effects.
        if (dose >= 6f) {
            AdvancedWar.LOGGER.info("[rad] {} dies of radiation ({} Sv)",
                    p.getGameProfile().getName(), dose);
            p.hurt(new DamageSource(level.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(RadRegistry.RADIATION)), 1000f);
            return;
        }
        // The confusion chance is rolled on each update: 2.5% at 0.5 Sv and 4% at 2 Sv.
        if (dose >= 0.5f && r.nextFloat() < 0.02f + dose * 0.01f) {
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false));
        }
        if (dose >= 1.0f) {
            // These effects last 60 ticks, longer than the 10-tick update period, so they stay
            // applied without gaps while the dose is above the threshold.
            p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, dose >= 3f ? 1 : 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, dose >= 2f ? 1 : 0, false, false));
        }
        // The wither chance rises from 8% at 2 Sv to 18% at 4 Sv, where the amplifier also
        // increases.
        if (dose >= 2.0f && r.nextFloat() < 0.08f + (dose - 2f) * 0.05f) {
            p.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, dose >= 4f ? 1 : 0, false, false));
        }
        if (dose >= 4.0f) {
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, false));
        }
    }
}
