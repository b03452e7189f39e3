// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.datafixers.types;

/** A data-fixer type; the mod only passes null where one is asked for. */
public abstract class Type<A> {
}
