// Stand-in for Create: com.simibubi.create.foundation.gui.widget.ScrollInput.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.createmod.catnip.theme.Color;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A value in [min, max) changed by scrolling over it; shift scrolls by the shift step. */
public class ScrollInput extends AbstractWidget {
    protected static final Color HEADER_RGB = new Color(0x5391E1);

    protected int state;
    protected int min;
    protected int max = 1;
    protected int shiftStep = 5;
    protected MutableComponent title = Component.empty();
    protected Consumer<Integer> onScroll;
    protected final List<Component> toolTip = new ArrayList<>();
    protected Label displayLabel;
    protected Function<Integer, Component> formatter = i -> Component.literal(String.valueOf(i));
    private Function<StepContext, Integer> step = standardStep();

    public ScrollInput(int x, int y, int w, int h) {
        super(x, y, w, h, Component.empty());
    }

    public Function<StepContext, Integer> standardStep() {
        return c -> c.shift ? shiftStep : 1;
    }

    public ScrollInput withStepFunction(Function<StepContext, Integer> step) {
        this.step = step;
        return this;
    }

    public ScrollInput withRange(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ScrollInput withShiftStep(int step) {
        this.shiftStep = step;
        return this;
    }

    public ScrollInput titled(MutableComponent title) {
        this.title = title;
        return this;
    }

    public ScrollInput calling(Consumer<Integer> onScroll) {
        this.onScroll = onScroll;
        return this;
    }

    public ScrollInput format(Function<Integer, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    /** Shows the formatted value on the label whenever it changes. */
    public ScrollInput writingTo(Label label) {
        this.displayLabel = label;
        writeToLabel();
        return this;
    }

    protected void writeToLabel() {
        if (displayLabel != null)
            displayLabel.text = formatter.apply(state);
    }

    public ScrollInput setState(int state) {
        this.state = state;
        clampState();
        writeToLabel();
        return this;
    }

    public int getState() {
        return state;
    }

    /** Tells the listener the current value. */
    public void onChanged() {
        writeToLabel();
        updateTooltip();
        if (onScroll != null)
            onScroll.accept(state);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The mouse position is ignored here, while Create's ScrollInput also needs the widget
        // hovered before it scrolls.
        if (!active || !visible || scrollY == 0)
            return false;
        StepContext context = new StepContext();
        context.forward = scrollY > 0;
        context.currentValue = state;
        context.shift = Screen.hasShiftDown();
        int prior = state;
        int delta = step.apply(context);
        state += context.forward ? delta : -delta;
        clampState();
        if (prior != state)
            onChanged();
        return prior != state;
    }

    protected void clampState() {
        if (state >= max)
            state = max - 1;
        if (state < min)
            state = min;
    }

    /** The title and current value, as shown on hover. */
    protected void updateTooltip() {
        toolTip.clear();
        toolTip.add(title);
        toolTip.add(formatter.apply(state));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        doRender(graphics, mouseX, mouseY, partialTicks);
    }

    /** Scroll inputs draw nothing themselves; screens draw their frames. */
    public void doRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    /** What a scroll step is computed from. */
    public static class StepContext {
        public int currentValue;
        public boolean forward;
        public boolean shift;
    }
}
