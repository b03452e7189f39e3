// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(
        Map<ArmorItem.Type, Integer> defense,
        int enchantmentValue,
        Holder<SoundEvent> equipSound,
        Supplier<Ingredient> repairIngredient,
        List<ArmorMaterial.Layer> layers,
        float toughness,
        float knockbackResistance) {

    /**
     * Unlike the game's layer, no suffix or dyeable flag is kept.
     */
    public static final class Layer {
        private final ResourceLocation assetName;

        public Layer(ResourceLocation assetName) {
            this.assetName = assetName;
        }
    }
}
