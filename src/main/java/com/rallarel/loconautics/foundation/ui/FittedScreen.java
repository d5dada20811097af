package com.rallarel.loconautics.foundation.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A screen that scales its content down around the window centre so its authored layout fits
 * the window. Mouse input is mapped back into authored coordinates before it reaches the widgets.
 */
public abstract class FittedScreen extends NoBlurScreen {
    /** Breathing room kept between the menu and the window edges. */
    private static final float MARGIN = 4.0F;

    /** Never shrink past this. */
    private static final float MIN_FIT = 0.30F;

    /** Set while the fitted content renders, so a nested background call draws nothing. */
    private boolean insideFit;

    protected FittedScreen(Component title) {
        super(title);
    }

    /** Full authored width, margins included. */
    protected abstract int fitWidth();

    /** Full authored height, margins included. */
    protected abstract int fitHeight();

    /** How much this menu is shrunk for the current window; 1.0 means it already fits untouched. */
    protected final float fit() {
        // Example: a 320×240 window with a 400×200 layout gives horizontal 312/400 = 0.78 and
        // vertical 232/200 = 1.16, so fit is 0.78. The result is clamped to 0.30..1 and never
        // enlarges the layout.
        float horizontal = (this.width - 2.0F * MARGIN) / fitWidth();
        float vertical = (this.height - 2.0F * MARGIN) / fitHeight();
        return Math.max(MIN_FIT, Math.min(1.0F, Math.min(horizontal, vertical)));
    }

    private double localX(double x) {
        // This inverts the pose in render: the centre stays put. With width 400 and fit 0.5, x =
        // 300 maps to 400.
        return (x - this.width / 2.0) / fit() + this.width / 2.0;
    }

    private double localY(double y) {
        return (y - this.height / 2.0) / fit() + this.height / 2.0;
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float fit = fit();
        // The background is drawn unscaled; only the content gives way to the fit.
        renderBackground(graphics, mouseX, mouseY, partialTick);

        // Set before renderFitted because super.render calls renderBackground, which would
        // otherwise draw a second, scaled background.
        this.insideFit = true;
        graphics.pose().pushPose();
        graphics.pose().translate(this.width / 2.0F, this.height / 2.0F, 0);
        graphics.pose().scale(fit, fit, 1);
        graphics.pose().translate(-this.width / 2.0F, -this.height / 2.0F, 0);

        // Mouse coordinates are rounded because the widget render path takes ints.
        renderFitted(graphics, (int) Math.round(localX(mouseX)), (int) Math.round(localY(mouseY)), partialTick);

        graphics.pose().popPose();
        this.insideFit = false;
    }

    /** The background is drawn by {@link #render} at full size, not inside {@link #renderFitted},
     * so calls made while the fitted content renders are skipped. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.insideFit) return;
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
    }

    /** Everything this screen draws goes here, in authored coordinates. */
    protected void renderFitted(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The mouse handlers are final; subclasses override the fitted* hooks, which already receive
     * authored coordinates.
     */
    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        return fittedMouseClicked(localX(mouseX), localY(mouseY), button);
    }

    @Override
    public final boolean mouseReleased(double mouseX, double mouseY, int button) {
        return fittedMouseReleased(localX(mouseX), localY(mouseY), button);
    }

    @Override
    public final boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A pixel of drag on the shrunken thumb is more than a pixel of drag on the authored one.
        float fit = fit();
        return fittedMouseDragged(localX(mouseX), localY(mouseY), button, dragX / fit, dragY / fit);
    }

    @Override
    public final boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll amounts are not divided by fit, unlike drag deltas.
        return fittedMouseScrolled(localX(mouseX), localY(mouseY), scrollX, scrollY);
    }

    @Override
    public final void mouseMoved(double mouseX, double mouseY) {
        // Moves are forwarded in authored coordinates too.
        super.mouseMoved(localX(mouseX), localY(mouseY));
    }

    protected boolean fittedMouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    protected boolean fittedMouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    protected boolean fittedMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    protected boolean fittedMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
