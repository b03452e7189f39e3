// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.advancements;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An advancement as read from its data file: its parent, its display and what completes it (criterion names and requirements). */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRequirements requirements) {
    public static final Codec<Advancement> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Advancement, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T parentValue = map.get("parent");
                Optional<ResourceLocation> parent = parentValue == null ? Optional.empty()
                        : ops.getStringValue(parentValue).result().map(ResourceLocation::parse);
                // Only the title's translate key (empty if absent) and announce_to_chat (default
                // true) are read. Unlike the game, icon, description and frame are neither read
                // nor required.
                Optional<DisplayInfo> display = ops.getMap(map.get("display")).result().map(d -> new DisplayInfo(
                        Component.translatable(ops.getMap(d.get("title")).flatMap(t -> ops.getStringValue(t.get("translate"))).result().orElse("")),
                        ops.getBooleanValue(d.get("announce_to_chat")).result().orElse(true)));
                List<String> names = new ArrayList<>();
                T criteria = map.get("criteria");
                // Only the criterion names are kept, whereas the game also decodes each trigger
                // and fails on an unknown one.
                if (criteria != null) ops.getMapValues(criteria).result().ifPresent(s -> s.forEach(p ->
                        ops.getStringValue(p.getFirst()).result().ifPresent(names::add)));
                if (names.isEmpty()) return DataResult.error(() -> "Advancement criteria cannot be empty");
                AdvancementRequirements req = AdvancementRequirements.allOf(names);
                T reqValue = map.get("requirements");
                // Unlike the game, these groups are not checked against the criteria names, so an
                // unknown or unused name still decodes.
                if (reqValue != null) {
                    List<List<String>> groups = new ArrayList<>();
                    ops.getStream(reqValue).result().ifPresent(s -> s.forEach(g -> {
                        List<String> group = new ArrayList<>();
                        ops.getStream(g).result().ifPresent(gs -> gs.forEach(n -> ops.getStringValue(n).result().ifPresent(group::add)));
                        groups.add(group);
                    }));
                    req = new AdvancementRequirements(groups);
                }
                return DataResult.success(Pair.of(new Advancement(parent, display, req), ops.empty()));
            });
        }

        // Writes parent, criteria and requirements only: display is dropped and every criterion
        // gets the trigger minecraft:impossible, where the game writes each real trigger and the
        // display.
        @Override
        public <T> DataResult<T> encode(Advancement a, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> fields = new ArrayList<>();
            a.parent().ifPresent(p -> fields.add(Pair.of(ops.createString("parent"), ops.createString(p.toString()))));
            List<Pair<T, T>> criteria = new ArrayList<>();
            for (String n : a.requirements().names())
                criteria.add(Pair.of(ops.createString(n), ops.createMap(java.util.stream.Stream.of(
                        Pair.of(ops.createString("trigger"), ops.createString("minecraft:impossible"))))));
            fields.add(Pair.of(ops.createString("criteria"), ops.createMap(criteria.stream())));
            fields.add(Pair.of(ops.createString("requirements"), ops.createList(a.requirements().requirements().stream()
                    .map(g -> ops.createList(g.stream().map(ops::createString))))));
            return DataResult.success(ops.createMap(fields.stream()));
        }
    };
}
