// Stand-in for Minecraft client: net.minecraft.client.KeyboardHandler, the window's key callback.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The window keeps the key held or let go; the key goes to the open screen, or else presses and releases the key mappings bound to it; then the key event is posted.
 * Typed characters go to the open screen.
 */
public class KeyboardHandler {
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        Minecraft minecraft = Minecraft.getInstance();
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        if (minecraft.screen != null) {
            // Key releases never reach the screen here, where the game calls the screen's
            // keyReleased for them.
            if (action != GLFW.GLFW_RELEASE) {
                minecraft.screen.keyPressed(key, scanCode, modifiers);
            }
        } else {
            InputConstants.Key mapped = InputConstants.Type.KEYSYM.getOrCreate(key);
            KeyMapping.set(mapped, action != GLFW.GLFW_RELEASE);
            if (action == GLFW.GLFW_PRESS) {
                KeyMapping.click(mapped);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action));
    }

    /** The window's character callback: each character of the code point goes to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            for (char c : Character.toChars(codePoint)) {
                minecraft.screen.charTyped(c, modifiers);
            }
        }
    }
}
