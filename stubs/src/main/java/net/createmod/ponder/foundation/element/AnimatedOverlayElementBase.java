// Stand-in for Ponder: net.createmod.ponder.foundation.element.AnimatedOverlayElementBase, an overlay element with
// a fade value.
package net.createmod.ponder.foundation.element;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.api.element.AnimatedOverlayElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

public abstract class AnimatedOverlayElementBase implements AnimatedOverlayElement {
    protected final LerpedFloat fade = LerpedFloat.linear().startWithValue(0);
    private boolean visible = true;

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public float getFade(float partialTicks) {
        return fade.getValue(partialTicks);
    }

    @Override
    public void tick(PonderScene scene) {
        fade.tickChaser();
    }

    /**
     * The fade is left as it is, while Ponder's reset sets it back to 0.
     */
    @Override
    public void reset(PonderScene scene) {
    }

    @Override
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks) {
        render(scene, screen, graphics, partialTicks, getFade(partialTicks));
    }

    protected abstract void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks,
                                   float fade);
}
