// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    @Nullable private final Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) { this.entity = entity; }

    @Nullable public Entity getEntity() { return entity; }
}
