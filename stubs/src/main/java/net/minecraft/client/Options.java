// Stand-in for Minecraft client: net.minecraft.client.Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public boolean hideGui;
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);
    /**
     * There is no setter here, so it stays first person; the game's options can switch it.
     */
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }

    public CameraType getCameraType() {
        return cameraType;
    }
}
