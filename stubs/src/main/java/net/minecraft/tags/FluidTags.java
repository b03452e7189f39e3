// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Members are fixed in code, where the game loads them from tag files.
 */
public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water", "water", "flowing_water");
    public static final TagKey<Fluid> LAVA = create("lava", "lava", "flowing_lava");

    private FluidTags() {}

    private static TagKey<Fluid> create(String name, String... members) {
        return TagKey.withMembers(TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name)), members);
    }
}
