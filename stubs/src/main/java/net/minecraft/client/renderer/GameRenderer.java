// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Draws nothing; keeps the main camera, placed from the camera entity when asked. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** No frames are drawn, so the camera is placed at the current camera entity when read. */
    public Camera getMainCamera() {
        if (minecraft.getCameraEntity() != null && minecraft.level != null) {
            mainCamera.setup(minecraft.level, minecraft.getCameraEntity(),
                    !minecraft.options.getCameraType().isFirstPerson(),
                    minecraft.options.getCameraType().isMirrored(), 1.0F);
        }
        return mainCamera;
    }
}
