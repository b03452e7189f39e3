// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) { this.string = string; }

    public String getString() { return string; }

    @Override public String toString() { return string; }
}
