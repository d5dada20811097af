// Stand-in for Create: com.simibubi.create.content.trains.signal.EdgeGroupColor.
package com.simibubi.create.content.trains.signal;

import net.createmod.catnip.theme.Color;

/** The colour a signal group is drawn in. */
public enum EdgeGroupColor {
    YELLOW(0xEBC255), GREEN(0x51C054), BLUE(0x5391E1), ORANGE(0xE36E36), LAVENDER(0xCB92BA), RED(0xA43538),
    CYAN(0x6EDAD9), BROWN(0xA17C58), WHITE(0xE5E1DC);

    private final Color color;

    EdgeGroupColor(int rgb) {
        this.color = new Color(rgb);
    }

    public Color get() {
        return color;
    }
}
