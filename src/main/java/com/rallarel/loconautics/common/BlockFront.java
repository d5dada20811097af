package com.rallarel.loconautics.common;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A block's front, the point one block ahead of its centre along its facing,
 * projected out of its sub level into world space.
 */
public final class BlockFront {

    private BlockFront() {
    }

    /** The front contact point of a block in world space, projected out of its sub level. */
    public static Vec3 frontPoint(Level level, BlockPos pos, Direction facing) {
        // The facing's unit normal is added to the centre, in the block's own sub level
        // coordinates. For example, pos (0,64,0) facing NORTH gives (0.5,64.5,-0.5), which is then
        // projected.
        Vec3 logical = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(facing.getNormal()));
        return Sable.HELPER.projectOutOfSubLevel(level, logical);
    }

    /** The same block's back point, one block behind its centre. */
    public static Vec3 backPoint(Level level, BlockPos pos, Direction facing) {
        return frontPoint(level, pos, facing.getOpposite());
    }

    /** Whether a point lies within the given radius of this block's front and nearer its front than its back. */
    public static boolean isInFront(Level level, BlockPos pos, Direction facing, Vec3 point, double disc) {
        // The distances are squared, so the radius is squared below too, and no roots are taken.
        double nearFront = point.distanceToSqr(frontPoint(level, pos, facing));
        return nearFront < point.distanceToSqr(backPoint(level, pos, facing))
                && nearFront <= disc * disc;
    }
}
