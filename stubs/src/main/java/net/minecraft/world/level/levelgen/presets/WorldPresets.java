// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = register("normal");
    public static final ResourceKey<WorldPreset> FLAT = register("flat");

    private static ResourceKey<WorldPreset> register(String id) {
        return ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace(id));
    }

    public static WorldDimensions createNormalWorldDimensions(RegistryAccess reg) {
        // The registry access is ignored here; Minecraft looks the normal preset up in it.
        return new WorldPreset(false).createWorldDimensions();
    }
}
