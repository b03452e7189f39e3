// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.model.geom;

/** The baked entity model layers; the mod's own meshes need none of them. */
public class EntityModelSet {
}
