// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);

    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);
}
