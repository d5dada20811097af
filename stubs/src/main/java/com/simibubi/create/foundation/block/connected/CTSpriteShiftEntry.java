// Stand-in for Create: com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry.
package com.simibubi.create.foundation.block.connected;

import net.createmod.catnip.render.SpriteShiftEntry;

/** A sprite shift onto a connected-texture sheet: tile index picks the cell of the sheet. */
public class CTSpriteShiftEntry extends SpriteShiftEntry {
    protected final CTType type;

    public CTSpriteShiftEntry(CTType type) {
        this.type = type;
    }

    public float getTargetU(float localU, int index) {
        int size = type.getSheetSize();
        // Takes localU as a cell fraction; Create first un-maps it from the original sprite.
        return getTarget().getU((localU + index % size) / size);
    }

    public float getTargetV(float localV, int index) {
        int size = type.getSheetSize();
        return getTarget().getV((localV + index / size) / size);
    }
}
