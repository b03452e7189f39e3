// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

/** Answers a capability of an object (e.g. a block entity) for a context (e.g. a side), or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
