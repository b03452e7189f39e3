// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Members are fixed in code here, not loaded from tag files as in the game.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion",
            "firework", "explosion", "player_explosion", "bad_respawn_point");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability", "out_of_world", "generic_kill");

    private DamageTypeTags() {}

    private static TagKey<DamageType> create(String name, String... members) {
        return TagKey.withMembers(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)), members);
    }
}
