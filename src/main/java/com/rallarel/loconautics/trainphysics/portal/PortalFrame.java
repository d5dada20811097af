/*
 * Describes a portal as a pair of track node locations in two dimensions, with a point at each
 * end, the horizontal inward direction at the near end and the yaw that turns near-side headings
 * into far-side ones. of builds it from a crossing in a track graph, returning null unless exactly
 * one node lies in the home dimension. The rest maps positions, directions and orientations
 * between the two sides by translating about the end points and rotating about Y. inverted swaps
 * the ends to give the same portal seen from the far side.
 */
package com.rallarel.loconautics.trainphysics.portal;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record PortalFrame(ResourceKey<Level> nearDim, ResourceKey<Level> farDim, TrackNodeLocation nearLoc,
        TrackNodeLocation farLoc, Vec3 nearPoint, Vec3 farPoint, Vec3 inward, double yaw) {

    /**
     * Edges no longer than this, and directions whose horizontal part has a squared length no
     * larger than this, are skipped.
     */
    private static final double ZERO_LENGTH = 1e-6;

    public static PortalFrame of(TrackGraph graph, Couple<TrackNodeLocation> crossing, ResourceKey<Level> home) {
        if (graph == null || crossing == null || home == null) return null;
        if (crossing.getFirst() == null || crossing.getSecond() == null) return null;
        if (crossing.getFirst().dimension == null || crossing.getSecond().dimension == null) return null;

        boolean firstHome = crossing.getFirst().dimension.equals(home);
        TrackNodeLocation near = crossing.get(firstHome);
        TrackNodeLocation far = crossing.get(!firstHome);

        // Rejects crossings where both or neither node is in home.
        if (!near.dimension.equals(home) || far.dimension.equals(home)) return null;

        Vec3 away = awayFrom(graph, near);
        Vec3 out = awayFrom(graph, far);
        if (away == null || out == null) return null;

        // yaw turns inward into out. Example: inward (0, 0, 1) has heading 0, out (1, 0, 0) has
        // heading π/2, so yaw is π/2, and rotateY(π/2) maps (0, 0, 1) to (1, 0, 0).
        Vec3 inward = away.reverse();
        double yaw = heading(out) - heading(inward);

        return new PortalFrame(
            near.dimension,
            far.dimension,
            near,
            far,
            near.getLocation(),
            far.getLocation(),
            inward,
            yaw);
    }

    /**
     * Uses the first usable edge in the order the connection map gives, flattened to the
     * horizontal plane and normalized; null if the node is missing or has no such edge.
     */
    private static Vec3 awayFrom(TrackGraph graph, TrackNodeLocation loc) {
        TrackNode node = graph.locateNode(loc);
        if (node == null) return null;

        for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node)
            .entrySet()) {
            if (entry.getValue()
                .getLength() <= ZERO_LENGTH)
                continue;

            Vec3 d = entry.getValue()
                .getDirection(true);

            Vec3 flat = new Vec3(d.x, 0, d.z);

            if (flat.lengthSqr() > ZERO_LENGTH) return flat.normalize();
        }

        return null;
    }

    /**
     * Heading measured from +Z toward +X, matching the sense of rotateY.
     */
    private static double heading(Vec3 d) {
        return Math.atan2(d.x, d.z);
    }

    /**
     * The new inward is farInward(), and the yaw is negated, so rotation() of the result undoes
     * this frame's.
     */
    public PortalFrame inverted() {
        return new PortalFrame(
            farDim,
            nearDim,
            farLoc,
            nearLoc,
            farPoint,
            nearPoint,
            dirToFar(inward).reverse(),
            -yaw);
    }

    /**
     * Matches regardless of which node the crossing lists first.
     */
    public boolean isPortal(Couple<TrackNodeLocation> crossing) {
        if (crossing == null) return false;

        TrackNodeLocation a = crossing.getFirst();
        TrackNodeLocation b = crossing.getSecond();

        return (nearLoc.equals(a) && farLoc.equals(b)) || (nearLoc.equals(b) && farLoc.equals(a));
    }

    public boolean samePortal(PortalFrame other) {
        if (other == null) return false;

        return (nearLoc.equals(other.nearLoc) && farLoc.equals(other.farLoc)) || (
            nearLoc.equals(other.farLoc)
                && farLoc.equals(
                    other.nearLoc));
    }

    /**
     * Built fresh on each call; callers below mutate it with conjugate and mul.
     */
    public Quaterniond rotation() {
        return new Quaterniond().rotateY(yaw);
    }

    public Vec3 toFar(Vec3 near) {
        Vector3d v = toFar(new Vector3d(near.x, near.y, near.z));
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 toNear(Vec3 far) {
        Vector3d v = toNear(new Vector3d(far.x, far.y, far.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Offset from the near point, rotated, then placed at the far point; toNear reverses this with
     * the conjugate, which for this unit quaternion is its inverse.
     */
    public Vector3d toFar(Vector3dc near) {
        Vector3d d = new Vector3d(near).sub(nearPoint.x, nearPoint.y, nearPoint.z);

        return rotation().transform(d)
            .add(farPoint.x, farPoint.y, farPoint.z);
    }

    public Vector3d toNear(Vector3dc far) {
        Vector3d d = new Vector3d(far).sub(farPoint.x, farPoint.y, farPoint.z);

        return rotation().conjugate()
            .transform(d)
            .add(nearPoint.x, nearPoint.y, nearPoint.z);
    }

    public Vec3 dirToFar(Vec3 near) {
        Vector3d v = rotation().transform(new Vector3d(near.x, near.y, near.z));
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 dirToNear(Vec3 far) {
        Vector3d v = rotation().conjugate()
            .transform(new Vector3d(far.x, far.y, far.z));

        return new Vec3(v.x, v.y, v.z);
    }

    public Vector3d dirToFar(Vector3dc near) {
        return rotation().transform(new Vector3d(near));
    }

    public Vector3d dirToNear(Vector3dc far) {
        return rotation().conjugate()
            .transform(new Vector3d(far));
    }

    /**
     * The portal rotation is applied on the left, followed by normalization.
     */
    public Quaterniond orientToFar(Quaterniondc near) {
        return rotation().mul(near)
            .normalize();
    }

    public Quaterniond orientToNear(Quaterniondc far) {
        return rotation().conjugate()
            .mul(far)
            .normalize();
    }

    /**
     * Signed distance of a near-side position past the near point along inward; positive means
     * further in the inward direction.
     */
    public double depth(Vec3 nearPos) {
        return nearPos.subtract(nearPoint)
            .dot(inward);
    }

    public double depth(Vector3dc nearPos) {
        return (nearPos.x() - nearPoint.x) * inward.x
            + (nearPos.y() - nearPoint.y) * inward.y
            + (nearPos.z() - nearPoint.z) * inward.z;
    }

    /**
     * The far-side counterpart of inward: the mapped inward reversed, as used by inverted().
     */
    public Vec3 farInward() {
        return dirToFar(inward).reverse();
    }
}
