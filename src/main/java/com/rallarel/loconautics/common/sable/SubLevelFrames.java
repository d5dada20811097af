package com.rallarel.loconautics.common.sable;

import com.rallarel.loconautics.LoconauticsConstants;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Converts directions and positions between world space and the frame of a containing sub-level.
 */
public final class SubLevelFrames {

    private SubLevelFrames() {
    }

    /**
     * Re-express a world direction in the local frame of the sub-level containing {@code pos}.
     * Identity when the block is not in any sub-level.
     */
    public static Vec3 lookToLocal(Level level, BlockPos pos, Vec3 worldLook) {
        SubLevel host = Sable.HELPER.getContaining(level, pos);
        // With no host, the very same worldLook instance is returned; the overload below relies on
        // that.
        return host != null ? host.logicalPose().transformNormalInverse(worldLook) : worldLook;
    }

    /**
     * A getter that is not a Level returns the look unchanged.
     */
    public static Vec3 lookToLocal(BlockGetter getter, BlockPos pos, Vec3 worldLook) {
        if (getter instanceof Level level) {
            Vec3 local = lookToLocal(level, pos, worldLook);
            // The != is a reference check, so the no-host path never logs. Logging happens on the
            // server side only.
            if (!level.isClientSide && local != worldLook) {
                LoconauticsConstants.LOGGER.info("[tracklook] pos {} world look {} local look {}", pos, worldLook, local);
            }
            return local;
        }
        return worldLook;
    }

    /**
     * Whether two local positions are within {@code distance} blocks in the <i>world</i> frame.
     */
    public static boolean closerInWorld(Level level, Vec3i a, Vec3i b, double distance) {
        // Both cells are compared at their centers, so neighbouring cells start 1 block apart
        // before projection.
        Vec3 worldA = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(a));
        Vec3 worldB = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(b));
        // The squared distances avoid a sqrt. The comparison is strict, so exactly distance apart
        // counts as not closer.
        return worldA.distanceToSqr(worldB) < distance * distance;
    }
}
