// Stand-in for Create: com.simibubi.create.foundation.gui.ModularGuiLineBuilder.
package com.simibubi.create.foundation.gui;

import java.util.function.BiConsumer;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import com.simibubi.create.foundation.gui.widget.TooltipArea;

import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Lays widgets out left to right on a line, binding each to a data key. */
public class ModularGuiLineBuilder {
    private final ModularGuiLine target;
    private final Font font;
    private final int x;
    private final int y;

    public ModularGuiLineBuilder(Font font, ModularGuiLine target, int x, int y) {
        this.font = font;
        this.target = target;
        this.x = x;
        this.y = y;
    }

    public ModularGuiLineBuilder addScrollInput(int x, int width, BiConsumer<ScrollInput, Label> inputTransform,
                                                String dataKey) {
        ScrollInput input = new ScrollInput(this.x + x, y - 4, width, 18);
        Label label = new Label(this.x + x + 5, y, Component.empty());
        inputTransform.accept(input, label);
        // Unlike Create's builder, which binds the label with input.writingTo(label), this stub
        // leaves the label unbound, so it shows only what the transform sets.
        target.add(Pair.of(input, dataKey));
        target.add(Pair.of(label, "Dummy"));
        return this;
    }

    public ModularGuiLineBuilder addTextInput(int x, int width, BiConsumer<EditBox, TooltipArea> inputTransform,
                                              String dataKey) {
        EditBox input = new EditBox(font, this.x + x + 5, y, width - 9, 8, Component.empty());
        TooltipArea area = new TooltipArea(this.x + x, y - 4, width, 18);
        inputTransform.accept(input, area);
        target.add(Pair.of(input, dataKey));
        target.add(Pair.of(area, "Dummy"));
        return this;
    }
}
