// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

/**
 * Holds the text only; Minecraft's Tooltip also wraps and narrates it.
 */
public class Tooltip {
    private final Component message;
    @Nullable
    private final Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, null);
    }
}
