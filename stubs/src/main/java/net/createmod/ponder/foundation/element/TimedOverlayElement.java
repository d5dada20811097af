// Stand-in for Ponder: an overlay element shown for a number of ticks; base of the kept texts, inputs and outlines.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.element.PonderOverlayElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

public abstract class TimedOverlayElement implements PonderOverlayElement {
    private final int duration;
    private int remaining;
    private boolean visible;

    protected TimedOverlayElement(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible)
            remaining = duration;
    }

    @Override
    public void tick(PonderScene scene) {
        if (visible && --remaining <= 0)
            visible = false;
    }

    @Override
    public void reset(PonderScene scene) {
        visible = false;
    }

    @Override
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks) {
    }
}
