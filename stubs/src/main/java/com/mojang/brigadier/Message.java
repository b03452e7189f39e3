// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.brigadier;

/** A text shown to the user (Minecraft's Component is one). */
public interface Message {
    String getString();
}
