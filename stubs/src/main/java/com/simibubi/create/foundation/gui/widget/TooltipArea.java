// Stand-in for Create: com.simibubi.create.foundation.gui.widget.TooltipArea.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** An invisible area showing a tooltip when hovered. */
public class TooltipArea extends AbstractWidget {
    private List<Component> tooltip = new ArrayList<>();

    public TooltipArea(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public TooltipArea withTooltip(List<Component> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /**
     * Never shows the tooltip here; Create's TooltipArea draws it while hovered.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
