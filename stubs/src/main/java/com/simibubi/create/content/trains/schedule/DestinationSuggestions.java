// Stand-in for Create: com.simibubi.create.content.trains.schedule.DestinationSuggestions.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/** Station name suggestions under a text box: the known stations that start with what is typed. */
public class DestinationSuggestions {
    private final EditBox textBox;
    private final List<IntAttached<String>> viableStations;
    private boolean allowSuggestions;
    public final List<String> shown = new ArrayList<>();

    /**
     * Only the text box and station list are kept, and the game, screen, font and layout arguments
     * are ignored because nothing is drawn; Create's class extends the command suggestion widget
     * and uses them to render the list.
     */
    public DestinationSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font,
                                  List<IntAttached<String>> viableStations, boolean anchorToBottom, int yOffset) {
        this.textBox = input;
        this.viableStations = viableStations;
    }

    public void setAllowSuggestions(boolean allow) {
        this.allowSuggestions = allow;
    }

    public void updateCommandInfo() {
        shown.clear();
        if (!allowSuggestions)
            return;
        String typed = textBox.getValue().toLowerCase(Locale.ROOT);
        for (IntAttached<String> station : viableStations)
            if (station.getSecond().toLowerCase(Locale.ROOT).startsWith(typed))
                shown.add(station.getSecond());
    }
}
