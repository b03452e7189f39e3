package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * A family of unmanned strike platforms. Every difference between them sits in this enum,
 * same shape as {@link HeliKind}: one {@link UavEntity} class, one table.
 */
public enum UavKind {
    /** The MQ-9: four Hellfires, two bombs. */
    REAPER("mq9", 0.62f, MissileTypes.HELLFIRE, 4, 2),
    /** The Orion: four Kh-BPLA missiles, no bombs. */
    ORION("orion", 0.62f, MissileTypes.KH_BPLA, 4, 0);

    /** Short name of the airframe. */
    public final String id;
    /** Uniform render scale. */
    public final float scale;
    /** The missile it carries, {@link #missiles} of them. */
    public final MissileType missile;
    /** Missile stores. */
    public final int missiles;
    /** Bomb stores. */
    public final int bombs;

    UavKind(String id, float scale, MissileType missile, int missiles, int bombs) {
        this.id = id;
        this.scale = scale;
        this.missile = missile;
        this.missiles = missiles;
        this.bombs = bombs;
    }

    /** The registered entity type of this kind. */
    @SuppressWarnings("unchecked")
    public EntityType<UavEntity> entityType() {
        // Every kind but ORION maps to the MQ9 type, so a new constant needs a branch here and in
        // of().
        return (EntityType<UavEntity>) (Object) (this == ORION
                ? AviationRegistry.ORION.get() : AviationRegistry.MQ9.get());
    }

    /**
     * The kind a registered entity type names; anything unrecognised, {@code null} included,
     * falls back to REAPER rather than throwing.
     */
    public static UavKind of(@Nullable EntityType<?> type) {
        // Identity comparison against the registered type; MQ9 and unknown types both give REAPER.
        return type == AviationRegistry.ORION.get() ? ORION : REAPER;
    }
}
