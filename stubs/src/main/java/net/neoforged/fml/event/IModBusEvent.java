// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.fml.event;

/** Marker for events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
