// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = Objects.requireNonNull(id, "Profile ID must not be null");
        this.name = Objects.requireNonNull(name, "Profile name must not be null");
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    @Override public boolean equals(Object o) {
        return o instanceof GameProfile p && id.equals(p.id) && name.equals(p.name);
    }
    /**
     * Unlike authlib's, this text lists no properties: the stub keeps no property map.
     */
    @Override public int hashCode() { return 31 * id.hashCode() + name.hashCode(); }
    @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
