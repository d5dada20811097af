// Stand-in for Create: com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer.
package com.simibubi.create.content.contraptions.pulley;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;

/** Draws pulleys; the coil texture scrolls with the rope's length. */
public class AbstractPulleyRenderer {
    /** Scrolls the coil's texture by the offset (in blocks of rope, 16 pixels each) in the speed's direction. */
    public static void scrollCoil(SuperByteBuffer coil, SpriteShiftEntry coilShift, float offset, float speed) {
        float scroll = offset * speed / 16f;
        coil.shiftUVScrolling(coilShift, 0, scroll - (float) Math.floor(scroll));
    }
}
