// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The stand-in draws nothing, so every box counts as in view. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
