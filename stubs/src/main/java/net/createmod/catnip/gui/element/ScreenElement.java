// Stand-in for Catnip: net.createmod.catnip.gui.element.ScreenElement, something drawn at a place on a screen.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

public interface ScreenElement {
    void render(GuiGraphics graphics, int x, int y);
}
