// Stand-in for Minecraft client: net.minecraft.client.gui.components.CycleButton.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values on each click. */
public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private int index;

    CycleButton(int x, int y, int width, int height, Component message, List<T> values, int index) {
        super(x, y, width, height, message);
        this.values = values;
        this.index = index;
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always steps forward and leaves the label as it is; the game steps back with Shift held,
        // relabels and calls its callback.
        index = (index + 1) % values.size();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
