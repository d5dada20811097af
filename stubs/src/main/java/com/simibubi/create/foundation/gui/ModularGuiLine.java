// Stand-in for Create: com.simibubi.create.foundation.gui.ModularGuiLine.
package com.simibubi.create.foundation.gui;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.components.AbstractWidget;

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
}
