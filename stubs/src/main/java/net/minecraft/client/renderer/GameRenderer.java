// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/**
 * Draws no pixels; a frame makes the calls and posts the events Minecraft's frame does: the pick, the camera
 * (its angles and field of view), the level's stages, the first-person hands, then the HUD.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float fovModifier = 1.0F;
    private float oldFovModifier = 1.0F;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The camera as the last frame placed it. */
    public Camera getMainCamera() {
        return mainCamera;
    }

    /** A client tick: the view widening moves halfway toward what the camera player asks. */
    public void tick() {
        float f = minecraft.getCameraEntity() instanceof AbstractClientPlayer p ? p.getFieldOfViewModifier() : 1.0F;
        oldFovModifier = fovModifier;
        fovModifier = Math.max(0.1F, Math.min(1.5F, fovModifier + (f - fovModifier) * 0.5F));
    }

    /** The block the camera entity looks at (within its reach), or null. */
    public void pick(float partialTick) {
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null) return;
        double reach = 4.5; // a survival player's block reach
        Vec3 eye = entity.getEyePosition(partialTick);
        Vec3 end = eye.add(entity.getLookAngle().scale(reach));
        minecraft.hitResult = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
    }

    /** One frame: the level when asked and a level is shown, then the HUD unless hidden. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
            pick(partialTick);
            renderLevel(deltaTracker, partialTick);
        }
        if (minecraft.level != null && !minecraft.options.hideGui) {
            minecraft.gui.render(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), deltaTracker);
        }
    }

    private void renderLevel(DeltaTracker deltaTracker, float partialTick) {
        Entity entity = minecraft.getCameraEntity();
        mainCamera.setup(minecraft.level, entity, !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick,
                mainCamera.getYRot(), mainCamera.getXRot(), 0.0F);
        NeoForge.EVENT_BUS.post(angles);
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        double fov = getFov(partialTick, true);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, 512.0F);
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate());
        minecraft.levelRenderer.renderLevel(deltaTracker, shouldRenderBlockOutline(), mainCamera, this, modelView, projection);
        renderItemInHand(partialTick);
    }

    /** The configured field of view widened by the fov modifier, as ViewportEvent.ComputeFov listeners change it. */
    private double getFov(float partialTick, boolean useFovSetting) {
        double fov = 70.0;
        if (useFovSetting) fov = minecraft.options.fov().get() * (oldFovModifier + (fovModifier - oldFovModifier) * partialTick);
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(mainCamera, partialTick, fov, useFovSetting);
        NeoForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    private boolean shouldRenderBlockOutline() {
        return !minecraft.options.hideGui && minecraft.getCameraEntity() instanceof Player p && !p.isSpectator();
    }

    /** In first person, each hand with its item (a RenderHandEvent each; cancelled: not drawn). */
    private void renderItemInHand(float partialTick) {
        if (!minecraft.options.getCameraType().isFirstPerson() || !(minecraft.getCameraEntity() instanceof AbstractClientPlayer p)
                || p.isSpectator() || minecraft.options.hideGui) return;
        for (InteractionHand hand : InteractionHand.values()) {
            NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), minecraft.renderBuffers().bufferSource(),
                    LightTexture.FULL_BRIGHT, partialTick, p.getViewXRot(partialTick), 0.0F, 0.0F, p.getItemInHand(hand)));
        }
    }
}
