// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    /**
     * The game uses getHolderOrThrow and throws on a missing key instead.
     */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // A vanilla type missing from the data falls back to a direct holder named after the key.
        return damageTypes.getHolder(key).<Holder<DamageType>>map(h -> h)
                .orElseGet(() -> Holder.direct(new DamageType(key.location().getPath(), 0.1f)));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(holder(key), entity);
    }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        // The game picks player_explosion whenever both entities are given; here only a causing
        // player does.
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
