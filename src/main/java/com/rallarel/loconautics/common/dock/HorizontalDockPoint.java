package com.rallarel.loconautics.common.dock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Computes a dock seat position in the block's local space and maps it to world space through the
 * pose of the sub-level that contains the block. Also builds a rotation that faces the given side.
 */
public final class HorizontalDockPoint {
    private HorizontalDockPoint() {
    }

    public static Vec3 anchorLocal(BlockEntity be, Direction face, double seatOffset) {
        // Moves the block centre along the face normal. For a block at (0,0,0), face EAST and
        // offset 0.625, the result is (1.125, 0.5, 0.5).
        return Vec3.atCenterOf(be.getBlockPos()).add(Vec3.atLowerCornerOf(face.getNormal()).scale(seatOffset));
    }

    public static Vec3 worldPoint(BlockEntity be, Vec3 anchorLocal) {
        SubLevel sub = Sable.HELPER.getContaining(be);
        if (sub == null) {
            // Outside any sub-level, the local point is already a world point.
            return anchorLocal;
        }
        Vector3d w = sub.logicalPose().transformPosition(new Vector3d(anchorLocal.x, anchorLocal.y, anchorLocal.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z);
    }

    public static Quaterniond orientation(Direction face) {
        Vec3i out = face.getNormal();
        // Rotates the +Y axis onto the face's outward normal.
        return new Quaterniond().rotationTo(0, 1, 0, out.getX(), out.getY(), out.getZ());
    }
}
