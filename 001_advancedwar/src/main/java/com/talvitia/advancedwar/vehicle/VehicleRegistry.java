/*
 * Declares deferred registers for entity types and sound events under the "advancedwar" namespace,
 * holding one vehicle entity type and three sound events. The holders resolve only after
 * register(bus) attaches both registers to the mod event bus and registration has run, so get() on
 * them must wait until then.
 */
package com.talvitia.advancedwar.vehicle;

import com.talvitia.advancedwar.AdvancedWar;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Vehicle entity and sound registration. */
public final class VehicleRegistry {

    /**
     * Entries added here are created lazily through their suppliers when the registry event fires.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "advancedwar");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");

    /**
     * Gives a 2 by 2 hitbox, client tracking within 16 chunks, and a position sync every 2 ticks;
     * the builder id matches the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VehicleEntity>> VEHICLE =
            ENTITIES.register("mlrs_vehicle",
                    () -> EntityType.Builder.<VehicleEntity>of(VehicleEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .clientTrackingRange(16)
                            .updateInterval(2)
                            .build("mlrs_vehicle"));

    /** Driving sounds (truck, tracked) and the deploy sound. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_TRUCK = sound("vehicle_truck");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_TRACKED = sound("vehicle_tracked");
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_DEPLOY = sound("vehicle_deploy");

    /**
     * The registry name and the sound id share one name, and a variable-range event takes its
     * hearing distance from the played volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(name)));
    }

    private VehicleRegistry() {}

    /**
     * Both registers must be attached here, or the holders above never resolve.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        SOUNDS.register(bus);
    }
}
