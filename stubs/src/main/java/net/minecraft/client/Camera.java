// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the view is: at the camera entity's eyes, or 4 blocks back (or ahead) in third person. */
public class Camera {
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private float xRot;
    private float yRot;
    private boolean detached;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        Vec3 eye = entity.getEyePosition(partialTick);
        setPosition(eye);
        if (detached) {
            if (thirdPersonReverse) {
                setRotation(yRot + 180.0F, -xRot);
            }
            // Scale is always 1 and the full distance is used, where the game passes a living
            // entity's scale and shortens the distance so the view stops before blocks behind it.
            CalculateDetachedCameraDistanceEvent event = new CalculateDetachedCameraDistanceEvent(this, thirdPersonReverse, 1.0F, 4.0F);
            NeoForge.EVENT_BUS.post(event);
            setPosition(eye.subtract(new Vec3(forwards).scale(event.getDistance())));
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        Vec3 look = Vec3.directionFromRotation(xRot, yRot);
        forwards.set((float) look.x, (float) look.y, (float) look.z);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    /** The turn that ViewportEvent.ComputeCameraAngles listeners asked for. */
    public void setAnglesInternal(float yaw, float pitch) {
        setRotation(yaw, pitch);
    }

    public boolean isDetached() {
        return detached;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /** The view's turn: yaw about Y (from facing south), then pitch. */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F),
                -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Entity getEntity() {
        return entity;
    }
}
