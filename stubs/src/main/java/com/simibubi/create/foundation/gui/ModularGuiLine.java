// Stand-in for Create: com.simibubi.create.foundation.gui.ModularGuiLine.
package com.simibubi.create.foundation.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.simibubi.create.foundation.gui.widget.ScrollInput;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;

/** One line of editor widgets, each bound to a data key. */
public class ModularGuiLine {
    List<Pair<AbstractWidget, String>> widgets = new ArrayList<>();
    List<Couple<Integer>> customBoxes = new ArrayList<>();
    boolean speechBubble;

    public void add(Pair<AbstractWidget, String> widget) {
        widgets.add(widget);
    }

    public int size() {
        return widgets.size();
    }

    public void forEach(Consumer<AbstractWidget> action) {
        widgets.forEach(pair -> action.accept(pair.getFirst()));
    }

    public void clear() {
        widgets.clear();
    }

    /** Each text box and scroll input takes the value its key holds in the data. */
    public void loadValues(CompoundTag data) {
        for (Pair<AbstractWidget, String> pair : widgets) {
            if (pair.getFirst() instanceof EditBox box)
                box.setValue(data.getString(pair.getSecond()));
            if (pair.getFirst() instanceof ScrollInput input)
                input.setState(data.getInt(pair.getSecond()));
        }
    }

    /** Each text box's and scroll input's value goes into the data under its key. */
    public void saveValues(CompoundTag data) {
        for (Pair<AbstractWidget, String> pair : widgets) {
            if (pair.getFirst() instanceof EditBox box)
                data.putString(pair.getSecond(), box.getValue());
            if (pair.getFirst() instanceof ScrollInput input)
                data.putInt(pair.getSecond(), input.getState());
        }
    }

    /** Each widget, or each custom box, gets a box behind it; the first may be a speech bubble. */
    public void renderWidgetBG(int guiLeft, GuiGraphics graphics) {
        boolean first = true;
        if (!customBoxes.isEmpty()) {
            for (Couple<Integer> box : customBoxes) {
                box(graphics, guiLeft + box.getFirst(), box.getSecond(), first & speechBubble);
                first = false;
            }
            return;
        }
        for (Pair<AbstractWidget, String> pair : widgets) {
            if (pair.getSecond().equals("Dummy"))
                continue;
            box(graphics, pair.getFirst().getX(), pair.getFirst().getWidth(), first & speechBubble);
            first = false;
        }
    }

    /** Draws one box one row (18 px) tall from the top of the line, where the caller has moved the pose. */
    protected void box(GuiGraphics graphics, int x, int width, boolean speechBubble) {
        graphics.fill(x, 0, x + width, 18, 0xFF393939);
    }
}
