// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.serialization;

/** How settled a registry or its data is; only "stable" is used here. */
public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");

    private final String name;

    private Lifecycle(String name) { this.name = name; }

    public static Lifecycle stable() { return STABLE; }

    @Override public String toString() { return name; }
}
