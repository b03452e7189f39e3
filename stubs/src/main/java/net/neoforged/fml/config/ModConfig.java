// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.fml.config;

import java.util.Locale;

/** A config registered by a mod: its kind, its schema and its file name under config/. */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public IConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }

    @Override
    public String toString() { return type + " config " + fileName; }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
