// Stand-in for Create: com.simibubi.create.foundation.gui.widget.SelectionScrollInput.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A scroll input over a list of named options. */
public class SelectionScrollInput extends ScrollInput {
    protected List<? extends Component> options = new ArrayList<>();

    public SelectionScrollInput(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public ScrollInput forOptions(List<? extends Component> options) {
        this.options = options;
        this.max = options.size();
        // Create's version also lists every option in the tooltip and marks the current one.
        format(i -> options.get(i));
        clampState();
        return this;
    }
}
