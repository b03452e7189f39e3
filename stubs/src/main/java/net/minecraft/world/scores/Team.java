// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;

public abstract class Team {

    public abstract String getName();
    public abstract boolean isAllowFriendlyFire();
    public abstract boolean canSeeFriendlyInvisibles();
    public abstract ChatFormatting getColor();
    public abstract Collection<String> getPlayers();
}
