/*
 * Holds the bearing's shapes, modelled facing up and rotated per direction by VoxelShaper. The
 * body fills 0–11.9, the plate fills 12.1–16, and the plate's collision box is a narrower 3–13
 * square.
 */
package com.rallarel.loconautics.content.turntablebearing;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public final class TurntableBearingShapes {

    public static final VoxelShaper
            BEARING_ASSEMBLED = VoxelShaper.forDirectional(Block.box(0, 0, 0, 16, 11.9, 16), Direction.UP),
            PLATE = VoxelShaper.forDirectional(Block.box(0, 12.1, 0, 16, 16, 16), Direction.UP),
            PLATE_COLLISION = VoxelShaper.forDirectional(Block.box(3, 12, 3, 13, 16, 13), Direction.UP);

    private TurntableBearingShapes() {
    }
}
