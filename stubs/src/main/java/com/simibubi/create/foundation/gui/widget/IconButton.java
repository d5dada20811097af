// Stand-in for Create: com.simibubi.create.foundation.gui.widget.IconButton.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** An 18x18 button showing an icon; runs its callback when clicked. */
public class IconButton extends AbstractWidget {
    protected ScreenElement icon;
    public boolean green;
    protected final List<Component> toolTip = new ArrayList<>();
    protected Runnable callback = () -> {
    };

    public IconButton(int x, int y, ScreenElement icon) {
        this(x, y, 18, 18, icon);
    }

    public IconButton(int x, int y, int w, int h, ScreenElement icon) {
        super(x, y, w, h, Component.empty());
        this.icon = icon;
    }

    @SuppressWarnings("unchecked")
    public <T extends IconButton> T withCallback(Runnable callback) {
        this.callback = callback;
        return (T) this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        callback.run();
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public void setToolTip(Component text) {
        toolTip.clear();
        toolTip.add(text);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        doRender(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Only the icon is drawn here, and green is never read, while Create first draws the button's
     * background texture, which changes on hover, press and green.
     */
    public void doRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (visible && icon != null)
            icon.render(graphics, getX() + 1, getY() + 1);
    }
}
