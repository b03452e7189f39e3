// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> c) {
        return new EntityTypeTest<>() {
            @Nullable @Override public T tryCast(B b) { return c.isInstance(b) ? c.cast(b) : null; }
        };
    }

    @Nullable T tryCast(B b);
}
