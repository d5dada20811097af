// Stand-in for Minecraft client: net.minecraft.client.MouseHandler.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The window's mouse callbacks: buttons go to the open screen or press key mappings, the wheel to
 * the screen or the hotbar, and the cursor's movement, gathered between turns, turns the player.
 */
public class MouseHandler {
    /** The default of the mouse sensitivity option; there is no options screen here. */
    private static final double SENSITIVITY = 0.5;
    private double xpos;
    private double ypos;
    private double xVelocity;
    private double yVelocity;

    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean press = action == GLFW.GLFW_PRESS;
        if (minecraft.screen != null) {
            if (press) {
                // The raw window position is passed; the game scales it to GUI units first.
                minecraft.screen.mouseClicked(xpos, ypos, button);
            } else {
                minecraft.screen.mouseReleased(xpos, ypos, button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, press);
        if (press) {
            KeyMapping.click(key);
        }
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(scrollX, scrollY, xpos, ypos)).isCanceled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(xpos, ypos, scrollX, scrollY);
        } else if (minecraft.player != null && scrollY != 0) {
            // Scrolling down moves to the next hotbar slot.
            minecraft.player.getInventory().selected = Math.floorMod(minecraft.player.getInventory().selected - (int) Math.signum(scrollY), 9);
        }
    }

    /**
     * The open screen gets no mouseMoved or mouseDragged calls here, unlike the game, which passes
     * cursor moves to it.
     */
    public void onMove(long window, double x, double y) {
        xVelocity += x - xpos;
        yVelocity += y - ypos;
        xpos = x;
        ypos = y;
    }

    /** The movement gathered since the last turn turns the player, scaled by the sensitivity that listeners may change. */
    public void turnPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player != null && minecraft.screen == null) {
            CalculatePlayerTurnEvent event = NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(SENSITIVITY, false));
            // The game's smooth-camera and spyglass cases, which turn by other factors, are absent
            // here.
            double factor = Math.pow(event.getMouseSensitivity() * 0.6 + 0.2, 3) * 8.0;
            int invert = minecraft.options.invertYMouse().get() ? -1 : 1;
            player.setYRot(player.getYRot() + (float) (xVelocity * factor * 0.15));
            player.setXRot(Mth.clamp(player.getXRot() + (float) (yVelocity * factor * invert * 0.15), -90.0F, 90.0F));
        }
        xVelocity = 0;
        yVelocity = 0;
    }

    public double getXVelocity() {
        return xVelocity;
    }

    public double getYVelocity() {
        return yVelocity;
    }
}
