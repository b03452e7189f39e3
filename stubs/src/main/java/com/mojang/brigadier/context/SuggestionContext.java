// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) { this.parent = parent; this.startPos = startPos; }
}
