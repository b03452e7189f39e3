// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Groups of criterion names: done when every group has at least one done criterion. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public static AdvancementRequirements allOf(Collection<String> names) {
        return new AdvancementRequirements(names.stream().map(List::of).toList());
    }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) if (group.stream().noneMatch(done)) return false;
        return true;
    }

    public Set<String> names() {
        Set<String> out = new LinkedHashSet<>();
        requirements.forEach(out::addAll);
        return out;
    }
}
