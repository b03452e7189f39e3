// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** What an advancement shows, read as far as its chat line needs: the title and announce_to_chat (the mod's are all of the task frame). */
public record DisplayInfo(Component title, boolean shouldAnnounceChat) {}
