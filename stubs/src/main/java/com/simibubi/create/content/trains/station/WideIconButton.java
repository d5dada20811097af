// Stand-in for Create: com.simibubi.create.content.trains.station.WideIconButton.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.foundation.gui.widget.IconButton;

import net.createmod.catnip.gui.element.ScreenElement;

/** A 26x18 icon button. */
public class WideIconButton extends IconButton {
    public WideIconButton(int x, int y, ScreenElement icon) {
        super(x, y, 26, 18, icon);
    }
}
