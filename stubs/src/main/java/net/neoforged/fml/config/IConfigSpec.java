// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.fml.config;

/** A config's schema. */
public interface IConfigSpec {
    /** Takes the values read from the config file (by dotted path, as written there); others keep their defaults. */
    void acceptConfig(java.util.Map<String, String> values);
}
