// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity e) { return new EntityCollisionContext(e); }
}
