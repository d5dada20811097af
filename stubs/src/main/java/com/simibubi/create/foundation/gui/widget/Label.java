// Stand-in for Create: com.simibubi.create.foundation.gui.widget.Label.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A line of text at a place on a screen. */
public class Label extends AbstractWidget {
    public Component text;
    protected boolean hasShadow;

    public Label(int x, int y, Component text) {
        super(x, y, 16, 16, Component.empty());
        this.text = text;
    }

    protected String suffix = "";

    public Label withSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public Label withShadow() {
        hasShadow = true;
        return this;
    }

    /**
     * Draws nothing here; Create's Label draws its text, suffix and optional shadow.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
