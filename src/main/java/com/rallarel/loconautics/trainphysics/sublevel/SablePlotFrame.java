/*
 * Maps vectors between world space and a sub-level's local frame through the sub-level's logical
 * pose. Positions use the position transforms, while directions use the inverse normal transform.
 */
package com.rallarel.loconautics.trainphysics.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Converts positions and directions between world coordinates and a sub-level's local frame,
 * using the sub-level's logical pose.
 */
public final class SablePlotFrame {

    private SablePlotFrame() {}

    public static Vec3 toLocalPos(ServerSubLevel sub, Vec3 world) {
        // The source and destination vectors are both built fresh, so the caller's Vec3 is never
        // touched.
        Vector3d l = sub.logicalPose().transformPositionInverse(new Vector3d(world.x, world.y, world.z), new Vector3d());
        return new Vec3(l.x, l.y, l.z);
    }

    public static Vec3 toWorldPos(ServerSubLevel sub, Vec3 local) {
        Vector3d w = sub.logicalPose().transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z);
    }

    public static Vec3 toLocalDir(ServerSubLevel sub, Vec3 world) {
        Vector3d l = sub.logicalPose().transformNormalInverse(new Vector3d(world.x, world.y, world.z), new Vector3d());
        return new Vec3(l.x, l.y, l.z);
    }
}
