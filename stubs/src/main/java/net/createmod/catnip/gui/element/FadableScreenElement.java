// Stand-in for Catnip: net.createmod.catnip.gui.element.FadableScreenElement, a screen element drawn with an alpha.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

public interface FadableScreenElement extends ScreenElement {
    void render(GuiGraphics graphics, int x, int y, float alpha);

    @Override
    default void render(GuiGraphics graphics, int x, int y) {
        render(graphics, x, y, 1);
    }
}
