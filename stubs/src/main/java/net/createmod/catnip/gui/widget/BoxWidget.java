// Stand-in for Catnip: net.createmod.catnip.gui.widget.BoxWidget, a box button showing an element; it keeps the
// element and calls its callback when clicked. Nothing is drawn.
package net.createmod.catnip.gui.widget;

import java.util.function.Consumer;
import java.util.function.Function;

import net.createmod.catnip.gui.element.FadableScreenElement;
import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class BoxWidget extends net.minecraft.client.gui.components.AbstractWidget {
    /**
     * The default gradient draws nothing here, unlike Catnip's.
     */
    public static Function<BoxWidget, FadableScreenElement> gradientFactory = box -> (graphics, x, y, alpha) -> {
    };

    private ScreenElement element;
    private Runnable callback;

    public BoxWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public BoxWidget showingElement(ScreenElement element) {
        this.element = element;
        return this;
    }

    public BoxWidget modifyElement(Consumer<ScreenElement> modification) {
        if (element != null)
            modification.accept(element);
        return this;
    }

    public BoxWidget withCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void tick() {
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (callback != null)
            callback.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
