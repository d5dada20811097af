// Stand-in for Create: com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer.
package com.simibubi.create.content.equipment.goggles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The goggle overlay; the stand-in keeps only where the looked-at block's information is read from. */
public class GoggleOverlayRenderer {
    /** The block whose information shows for the looked-at position: the block itself. */
    public static BlockPos proxiedOverlayPosition(Level level, BlockPos pos) {
        return pos;
    }
}
