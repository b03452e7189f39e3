// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import org.lwjgl.glfw.GLFW;

/** The client's settings and key mappings, at their defaults. */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = {
            new KeyMapping("key.hotbar.1", GLFW.GLFW_KEY_1, "key.categories.inventory"),
            new KeyMapping("key.hotbar.2", GLFW.GLFW_KEY_2, "key.categories.inventory"),
            new KeyMapping("key.hotbar.3", GLFW.GLFW_KEY_3, "key.categories.inventory"),
            new KeyMapping("key.hotbar.4", GLFW.GLFW_KEY_4, "key.categories.inventory"),
            new KeyMapping("key.hotbar.5", GLFW.GLFW_KEY_5, "key.categories.inventory"),
            new KeyMapping("key.hotbar.6", GLFW.GLFW_KEY_6, "key.categories.inventory"),
            new KeyMapping("key.hotbar.7", GLFW.GLFW_KEY_7, "key.categories.inventory"),
            new KeyMapping("key.hotbar.8", GLFW.GLFW_KEY_8, "key.categories.inventory"),
            new KeyMapping("key.hotbar.9", GLFW.GLFW_KEY_9, "key.categories.inventory")};
    /** Every mapping; NeoForge's key mapping registration appends the mods' ones here. */
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", CloudStatus.FANCY, v -> {
    });
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0, v -> {
    });
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70, v -> {
    });
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * The game directory is ignored and no options.txt is read here, unlike Minecraft, whose
     * constructor loads the saved settings from that directory, so every option and key stays at
     * its default.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        // This list holds fewer mappings than Minecraft's, which also has keys such as the
        // screenshot, fullscreen and player list ones; the hotbar slots still come last, as there.
        KeyMapping[] base = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
                keyDrop, keyInventory, keyChat, keyTogglePerspective, keyPickItem};
        keyMappings = new KeyMapping[base.length + keyHotbarSlots.length];
        System.arraycopy(base, 0, keyMappings, 0, base.length);
        System.arraycopy(keyHotbarSlots, 0, keyMappings, base.length, keyHotbarSlots.length);
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
