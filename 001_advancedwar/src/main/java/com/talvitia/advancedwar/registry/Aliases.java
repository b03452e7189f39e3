package com.talvitia.advancedwar.registry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers aliases under an old namespace onto every entry of an existing
 * {@link DeferredRegister}, so ids written against the old namespace resolve
 * to the same holder.
 */
public final class Aliases {

    private Aliases() {
    }

    /** Every entry of {@code register} now also resolves as {@code oldNamespace:<same path>}. */
    public static <T> void from(DeferredRegister<T> register, String oldNamespace) {
        // Only entries already registered when this runs get an alias, so call it after all
        // registrations on this register.
        for (DeferredHolder<T, ? extends T> holder : register.getEntries()) {
            ResourceLocation id = holder.getId();
            // The namespace is swapped and the path kept, so oldNamespace:orlan resolves to the
            // holder registered under the same path.
            register.addAlias(ResourceLocation.fromNamespaceAndPath(oldNamespace, id.getPath()), id);
        }
    }
}
