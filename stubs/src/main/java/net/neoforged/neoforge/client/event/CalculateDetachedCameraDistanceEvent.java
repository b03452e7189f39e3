// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when the third-person camera distance is computed; listeners may change it. */
public class CalculateDetachedCameraDistanceEvent extends Event {
    private final Camera camera;
    private float distance;

    public CalculateDetachedCameraDistanceEvent(Camera camera, boolean cameraFlipped, float entityScale, float distance) {
        this.camera = camera;
        this.distance = distance;
    }

    public Camera getCamera() { return camera; }

    public float getDistance() { return distance; }

    public void setDistance(float distance) { this.distance = distance; }
}
