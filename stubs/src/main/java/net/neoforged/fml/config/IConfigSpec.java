// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.fml.config;

/** A config's schema. */
public interface IConfigSpec {
    boolean isEmpty();
}
