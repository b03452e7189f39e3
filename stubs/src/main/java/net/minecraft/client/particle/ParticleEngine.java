// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;

/** Keeps the registered providers; particles added to it are dropped, as nothing is drawn. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        providers.put(type, registration.create(new MutableSpriteSet(id)));
    }

    public void add(Particle particle) {
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites of one particle type: frames named after the type, 12 of them. */
    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        MutableSpriteSet(ResourceLocation id) {
            ResourceLocation atlas = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
            for (int i = 0; i < 12; i++) {
                sprites.add(new TextureAtlasSprite(atlas, id == null ? null : id.withSuffix("_" + i)));
            }
        }

        @Override
        public TextureAtlasSprite get(int particleAge, int particleMaxAge) {
            return sprites.get(particleAge * (sprites.size() - 1) / particleMaxAge);
        }
    }
}
