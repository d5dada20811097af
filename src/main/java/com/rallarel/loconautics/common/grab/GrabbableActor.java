/*
 * Gives grabbable block entities a default grab centre, the middle of their block in sub-level
 * coordinates. worldCenter turns that point into world space through SubLevelData, using the
 * sub-level's current pose.
 */
package com.rallarel.loconautics.common.grab;

import com.rallarel.loconautics.common.sable.SubLevelData;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * A block entity on a sub-level that players can grab and drag, each with their own
 * {@link GrabConstraint}. Its grab centre is the middle of its block, in the sub-level's own
 * coordinates.
 */
public interface GrabbableActor extends GrabTarget {

    /** The position of the grabbed block; block entities have it already. */
    BlockPos getBlockPos();

    @Override
    default Vector3d getGrabCenter() {
        BlockPos pos = getBlockPos();
        // Adding 0.5 on each axis moves from the block's minimum corner to its centre: block (2,
        // 5, -3) gives (2.5, 5.5, -2.5).
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** The grab centre in the world, placed by the sub-level's current pose. */
    default Vec3 worldCenter(SubLevel subLevel) {
        return SubLevelData.toVec3(SubLevelData.worldOf(subLevel, getGrabCenter()));
    }
}
