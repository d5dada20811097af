// Stand-in for Catnip: net.createmod.catnip.gui.element.DelegatedStencilElement, a stencil whose inside is drawn
// by another element. Nothing is drawn here; it keeps its place and renderer.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

public class DelegatedStencilElement implements ScreenElement {
    private int x;
    private int y;
    private FadableScreenElement elementRenderer;

    public DelegatedStencilElement at(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public DelegatedStencilElement withElementRenderer(FadableScreenElement renderer) {
        this.elementRenderer = renderer;
        return this;
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y) {
    }
}
