// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.fml;

import java.util.Locale;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** A loaded mod: its id, its event bus and the configs it registered. */
public abstract class ModContainer {
    protected final String modId;

    protected ModContainer(String modId) {
        this.modId = modId;
    }

    public final String getModId() { return modId; }

    /** Registers a config (with the ConfigTracker, which loads it) under the default file name {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        ConfigTracker.INSTANCE.registerConfig(new ModConfig(type, configSpec, String.format(Locale.ROOT, "%s-%s.toml", modId, type.extension())));
    }
}
