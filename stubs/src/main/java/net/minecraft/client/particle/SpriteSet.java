// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite get(int particleAge, int particleMaxAge);
}
