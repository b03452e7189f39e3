// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;

public interface DefaultedRegistry<T> extends Registry<T> {
    @Override ResourceLocation getKey(T value);
    @Override T get(@Nullable ResourceLocation name);
}
