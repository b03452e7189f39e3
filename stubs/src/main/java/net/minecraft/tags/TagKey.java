// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /** Stand-in for the loaded tag files: the entry ids of each tag. */
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the entry with this id is in the tag. */
    public boolean contains(ResourceLocation id) { return MEMBERS.getOrDefault(this, Set.of()).contains(id); }

    /** Names the members of a vanilla tag (ids without namespace are minecraft ids). */
    static <T> TagKey<T> withMembers(TagKey<T> tag, String... ids) {
        Set<ResourceLocation> set = MEMBERS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet());
        for (String id : ids) set.add(ResourceLocation.parse(id));
        return tag;
    }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
