// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: sounds are taken and dropped. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }

    /** Nothing plays here, so no sound is ever active. */
    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
