package com.rallarel.loconautics.common.sable;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reads of a sub-level's pose and motion. Nothing is cached; every call reads the live state.
 */
public final class SubLevelData {

    private SubLevelData() {
    }

    /** The live pose. */
    public static Pose3dc pose(SubLevel sub) {
        return sub.logicalPose();
    }

    /**
     * The live {@link ServerSubLevel} behind an id, or null when it is missing or removed.
     */
    public static ServerSubLevel resolve(ServerLevel level, UUID id) {
        if (level == null || id == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // An id that resolves to something other than a ServerSubLevel also gives null.
        return container != null && container.getSubLevel(id) instanceof ServerSubLevel sub
                && !sub.isRemoved() ? sub : null;
    }

    /** World-space position of the sub-level's pose. Live read every call. */
    public static Vector3d position(SubLevel sub) {
        // The copy lets callers change the result without touching the pose's position.
        return new Vector3d(sub.logicalPose().position());
    }

    /** Live scalar altitude (world Y of the pose position). */
    public static double altitude(SubLevel sub) {
        return sub.logicalPose().position().y();
    }

    /** Transform a body-local point into world space using the live pose. */
    public static Vector3d worldOf(SubLevel sub, Vector3dc localOffset) {
        // The input is copied first, so the caller's vector is never the one passed to the
        // transform.
        return sub.logicalPose().transformPosition(new Vector3d(localOffset), new Vector3d());
    }

    /** World-space sample of a given local block (block center). */
    public static Vector3d worldOfBlock(SubLevel sub, BlockPos localBlock) {
        // For example, local block (2, 5, -3) samples (2.5, 5.5, -2.5).
        return worldOf(sub, new Vector3d(
                localBlock.getX() + 0.5, localBlock.getY() + 0.5, localBlock.getZ() + 0.5));
    }

    /** World-space sample of a local cell addressed as an offset from the plot's center block. */
    public static Vector3d worldOfOffset(SubLevel sub, Vec3i offset) {
        // The offset is added to the plot's center block, not to the plot's minimum corner.
        return worldOfBlock(sub, sub.getPlot().getCenterBlock().offset(offset));
    }

    /** Map a world-space point back into body-local space. Inverse of {@link #worldOf}. */
    public static Vector3d localOf(SubLevel sub, Vector3dc worldPoint) {
        return sub.logicalPose().transformPositionInverse(new Vector3d(worldPoint), new Vector3d());
    }

    /** World Y of a local cell addressed as an offset from the plot's center block. */
    public static double altitudeOfOffset(SubLevel sub, Vec3i offset) {
        return worldOfOffset(sub, offset).y;
    }

    /** The orientation quaternion. */
    public static Quaterniondc orientation(SubLevel sub) {
        return sub.logicalPose().orientation();
    }

    /** Rotate a body-local direction into a world direction. */
    public static Vector3d directionOf(SubLevel sub, Vector3dc localDir) {
        return sub.logicalPose().transformNormal(new Vector3d(localDir), new Vector3d());
    }

    /** Body forward (+Z) in world space. */
    public static Vector3d forward(SubLevel sub) {
        return directionOf(sub, new Vector3d(0, 0, 1));
    }

    /** Body up (+Y) in world space. */
    public static Vector3d up(SubLevel sub) {
        return directionOf(sub, new Vector3d(0, 1, 0));
    }

    /** Body right (+X) in world space. */
    public static Vector3d right(SubLevel sub) {
        return directionOf(sub, new Vector3d(1, 0, 0));
    }

    // ---------------------------------------------------------------------------------
    // Orientation angles
    //
    // Derived from the orientation quaternion with a given local reference axis. Each
    // angle is computed independently from its own pair of axes.
    // ---------------------------------------------------------------------------------

    /** Yaw (degrees) of a reference axis. Yaw is 0 with the axis pointing world +Z, 90 at -X. */
    public static double yawDeg(SubLevel sub) {
        return yawDeg(orientation(sub), new Vector3d(0, 0, 1));
    }

    /** Yaw (degrees) for an arbitrary local reference axis. */
    public static double yawDeg(Quaterniondc orientation, Vector3dc localRefAxis) {
        Vector3d f = orientation.transform(new Vector3d(localRefAxis));
        // Examples: axis at +Z gives atan2(0, 1) = 0, at -X gives 90, at +X gives -90, and at -Z
        // gives 180. The range is (-180, 180].
        return Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    /** Pitch (degrees) of a reference axis. Pitch is 0 with the axis pointing level. */
    public static double pitchDeg(Quaterniondc orientation, Vector3dc localRefAxis) {
        Vector3d f = orientation.transform(new Vector3d(localRefAxis));
        // Rounding can push y just past ±1, where asin returns NaN, so it is clamped. The sign is
        // negated: an axis pointing straight up gives -90, and y = 0.5 gives -30.
        return Math.toDegrees(Math.asin(-Math.max(-1.0, Math.min(1.0, f.y))));
    }

    /**
     * Roll (degrees) of a reference axis: how far body up leans from world up, measured about the
     * reference axis. Only meaningful for a near-horizontal reference axis.
     */
    public static double rollDeg(Quaterniondc orientation, Vector3dc localRefAxis) {
        Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
        // (z, 0, -x) is the reference axis turned 90° about local Y. For +Z it is +X. A level body
        // gives atan2(0, 1) = 0, and an inverted one gives 180.
        Vector3d side = orientation.transform(new Vector3d(localRefAxis.z(), 0, -localRefAxis.x()));
        return Math.toDegrees(Math.atan2(side.y, up.y));
    }

    /**
     * True when the world Y of body up is at least {@code minUpDot} (1 = perfectly erect,
     * 0 = sideways).
     */
    public static boolean isUpright(SubLevel sub, double minUpDot) {
        // For a unit orientation, up.y is the cosine of the tilt. For example, 0.5 accepts a tilt
        // of up to 60°.
        return up(sub).y >= minUpDot;
    }

    // ---------------------------------------------------------------------------------
    // Rigid body motion
    //
    // Uses the rigid body handle when the sub-level has a valid one (server side only);
    // otherwise the reads return null and the writes do nothing.
    // ---------------------------------------------------------------------------------

    private static RigidBodyHandle body(SubLevel sub) {
        // Any sub-level that is not a ServerSubLevel has no body here.
        if (!(sub instanceof ServerSubLevel server)) return null;
        RigidBodyHandle handle = RigidBodyHandle.of(server);
        return handle == null || !handle.isValid() ? null : handle;
    }

    /** World-space linear velocity, or null when the body is not available. */
    public static Vector3d linearVelocity(SubLevel sub) {
        RigidBodyHandle handle = body(sub);
        return handle == null ? null : handle.getLinearVelocity(new Vector3d());
    }

    /** Angular velocity, or null when the body is not available. */
    public static Vector3d angularVelocity(SubLevel sub) {
        RigidBodyHandle handle = body(sub);
        return handle == null ? null : handle.getAngularVelocity(new Vector3d());
    }

    /** Zero the linear velocity, leaving rotation untouched. */
    public static void stopLinear(SubLevel sub) {
        RigidBodyHandle handle = body(sub);
        if (handle == null) return;
        // This adds the negated current velocity as a change, with zero angular change, rather
        // than setting the velocity directly.
        handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(), new Vector3d());
    }

    /**
     * Resting once both linear and angular speed are at most {@code maxSpeed}. Unknown motion
     * counts as at-rest.
     */
    public static boolean atRest(SubLevel sub, double maxSpeed) {
        Vector3d lin = linearVelocity(sub);
        Vector3d ang = angularVelocity(sub);
        // With no body, for example on a non-server sub-level, this always reports rest.
        if (lin == null || ang == null) return true;
        return lin.length() <= maxSpeed && ang.length() <= maxSpeed;
    }

    // ---------------------------------------------------------------------------------
    // Heading and tilt axis
    // ---------------------------------------------------------------------------------

    /**
     * Unsigned angle between two direction vectors on the horizontal plane. Treats two opposite
     * horizontal headings as different (distinguishes "stern first" from "bow first").
     */
    public static double headingDiffDeg(Vector3dc a, Vector3dc b) {
        // Only X and Z are used. For example, (1, 0, 0) against (-1, 5, 0) gives 180.
        double la = Math.hypot(a.x(), a.z());
        double lb = Math.hypot(b.x(), b.z());
        // A near-vertical axis has no meaningful horizontal heading; treat as perpendicular.
        if (la < 1.0e-9 || lb < 1.0e-9) return 90.0;
        double dot = (a.x() * b.x() + a.z() * b.z()) / (la * lb);
        // Rounding can leave the normalized dot slightly outside [-1, 1], where acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
    }

    /** Unsigned angle between two axes ignoring direction (0 = parallel, 90 = perpendicular). */
    public static double axisDiffDeg(Vector3dc a, Vector3dc b) {
        double diff = headingDiffDeg(a, b);
        // Folds opposite directions together. For example, 150 becomes 30 and 180 becomes 0.
        return diff > 90.0 ? 180.0 - diff : diff;
    }

    /** Convert a {@code Vec3} to a mutable JOML vector for rotation math. */
    public static Vector3d of(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    /** Convert a JOML vector back to an immutable {@code Vec3}. */
    public static Vec3 toVec3(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
