// Stand-in for Ponder: an outline or line shown in a scene; it keeps its colour, slot and shape.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.PonderPalette;

public class OutlineElement extends TimedOverlayElement {
    private final PonderPalette color;
    private final Object slot;
    private final Object shape;

    public OutlineElement(PonderPalette color, Object slot, Object shape, int duration) {
        super(duration);
        this.color = color;
        this.slot = slot;
        this.shape = shape;
    }
}
