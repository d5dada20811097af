// Stand-in for Minecraft client: net.minecraft.client.gui.LayeredDraw.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/**
 * The game's class also collects layers and renders them in order; here only the Layer interface
 * is kept, and Gui holds the layers itself.
 */
public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
