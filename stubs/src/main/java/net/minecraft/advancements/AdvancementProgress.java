// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.advancements;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Which criteria of an advancement a player has done (and when). */
public class AdvancementProgress {
    /**
     * Undone criteria map to null. Unlike the game's class, progress here cannot be revoked and
     * has no codec.
     */
    private final Map<String, Instant> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) criteria.putIfAbsent(name, null);
    }

    public boolean isDone() { return requirements.test(name -> criteria.get(name) != null); }

    public boolean grantProgress(String name) {
        if (!criteria.containsKey(name) || criteria.get(name) != null) return false;
        criteria.put(name, Instant.now());
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (v == null) out.add(k); });
        return out;
    }

    @Override public String toString() { return "AdvancementProgress{criteria=" + criteria + ", requirements=" + requirements.requirements() + "}"; }
}
