package com.rallarel.loconautics.common.strand;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Where strands leave their endpoint blocks, as offsets from the block center
 * in block-local space.
 */
public final class StrandAnchors {

    /** X offset of the hose nozzle anchor from the block center. */
    private static final double HOSE_NOZZLE_OFFSET = 0.0;

    private StrandAnchors() {}

    /** Where a hose strand plugs into the nozzle block. */
   public  static Vec3 hoseNozzle(BlockPos local) {
        // With a zero offset the anchor is the block center: local (2, 5, -1) gives (2.5, 5.5,
        // -0.5).
        return Vec3.atCenterOf(local).add(HOSE_NOZZLE_OFFSET, 0, 0);
    }

}
