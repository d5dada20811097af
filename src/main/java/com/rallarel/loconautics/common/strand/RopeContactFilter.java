/*
 * Cancels block-versus-world contacts at a rope end's own block when the hit lies near the first
 * few segments of rope at that end. allow and clear add and remove entries in a shared concurrent
 * map keyed by rope. During each physics step the callback scans that map and drops inactive
 * ropes. For a matching rope, passes builds a short chain from the holder point through the
 * nearest rope points, then measures the hit's distance to each link with segmentDistance.
 */
package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.common.sable.BodyRef;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Block collision callback that drops contacts at a rope end's own local block
 * when the hit lies within reach of the rope's run next to that end.
 * Ropes opt in through {@link #allow} and leave through {@link #clear}.
 */
public final class RopeContactFilter implements BlockSubLevelCollisionCallback {
    public static final RopeContactFilter INSTANCE = new RopeContactFilter();

    /**
     * Added to the rope's collision radius, so hits up to a sixteenth of a block outside the
     * radius still count as near the rope.
     */
    private static final double MARGIN = 0.0625;
    /**
     * One shared result is returned for every dropped contact.
     */
    private static final CollisionResult REMOVE =
            new CollisionResult(JOMLConversion.ZERO, true);

    private record Pass(ResourceKey<Level> dimension, RopeHandle.AttachmentPoint end, int segments) {}

    private static final Map<AttachedRopePhysicsObject, Pass> PASSES = new ConcurrentHashMap<>();

    private RopeContactFilter() {}

    public static void allow(ServerLevel level, AttachedRopePhysicsObject rope,
                             RopeHandle.AttachmentPoint end, int segments) {
        // Segments are clamped to at least 1, so the chain always holds the holder point and one
        // rope point. A second call for the same rope replaces its earlier pass.
        PASSES.put(rope, new Pass(level.dimension(), end, Math.max(1, segments)));
    }

    public static void clear(AttachedRopePhysicsObject rope) {
        PASSES.remove(rope);
    }

    @Override
    public CollisionResult sable$onCollision(BlockPos pos, @Nullable BlockPos otherPos,
                                              Vector3d hit, double impactVelocity) {
        // Only block-vs-world contacts (no other block) during a physics step are filtered.
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
        if (otherPos != null || system == null) return CollisionResult.NONE;
        ServerLevel level = system.getLevel();
        for (Map.Entry<AttachedRopePhysicsObject, Pass> e : PASSES.entrySet()) {
            AttachedRopePhysicsObject rope = e.getKey();
            Pass pass = e.getValue();
            // Removing while iterating is allowed because ConcurrentHashMap iterators never throw
            // ConcurrentModificationException.
            if (!rope.isActive()) { PASSES.remove(rope); continue; }
            if (!pass.dimension().equals(level.dimension())) continue;
            StrandEnd end = rope.endOf(pass.end());
            if (end == null || !end.local().equals(pos)) continue;
            // The first matching rope that passes decides the result, and later ropes are not
            // checked.
            if (passes(level, rope, pass, end, hit)) return REMOVE;
        }
        return CollisionResult.NONE;
    }

    private static boolean passes(ServerLevel level, AttachedRopePhysicsObject rope,
                                  Pass pass, StrandEnd end, Vector3d hit) {
        List<Vector3d> points = rope.getPoints();
        int n = points.size();
        AttachedRopePhysicsObject.Attachment att = rope.attachments.get(pass.end());
        // With fewer than two points or no attachment for this end, the contact is kept.
        if (n < 2 || att == null) return false;
        ServerSubLevel sub = end.subLevelId() == null
                ? null : BodyRef.of(level, end.subLevelId()).sub();

        // The short run pinned at this end, holder first, in the end's local frame.
        // A hit counts only if it lies within the collision radius plus margin of that run.
        Vector3d[] chain = new Vector3d[Math.min(pass.segments(), n - 1) + 1];
        // Chain length is min(segments, n - 1) + 1. For example, segments 3 and n = 10 give the
        // holder plus points 1..3, or points 8, 7, 6 for the END side.
        chain[0] = rope.holderPoint(level, att, sub);
        for (int k = 1; k < chain.length; k++) {
            Vector3d p = points.get(pass.end() == RopeHandle.AttachmentPoint.END
                    ? n - 1 - k : k);
            // On a sub-level, world-space rope points are moved into that body's frame with the
            // inverse logical pose, so every link shares one frame with the holder point.
            chain[k] = sub == null ? new Vector3d(p)
                    : sub.logicalPose().transformPositionInverse(p, new Vector3d());
        }
        double reach = rope.getCollisionRadius() + MARGIN;
        double nearest = chain.length == 1 ? hit.distance(chain[0]) : Double.MAX_VALUE;
        for (int k = 1; k < chain.length; k++) {
            nearest = Math.min(nearest, segmentDistance(hit, chain[k - 1], chain[k]));
        }
        return nearest <= reach;
    }

    /** Distance from p to the clamped segment a..b. */
    private static double segmentDistance(Vector3dc p, Vector3dc a, Vector3dc b) {
        double abx = b.x() - a.x(), aby = b.y() - a.y(), abz = b.z() - a.z();
        double lenSq = abx * abx + aby * aby + abz * abz;
        // A near-zero-length segment uses t = 0, which is the distance to a.
        double t = lenSq < 1.0e-12 ? 0.0
                : ((p.x() - a.x()) * abx + (p.y() - a.y()) * aby + (p.z() - a.z()) * abz) / lenSq;
        // Clamping keeps the closest point on the segment. For a=(0,0,0), b=(2,0,0), p=(3,1,0), t
        // = 1.5 becomes 1, the closest point is (2,0,0) and the distance is 1.
        t = Math.max(0.0, Math.min(1.0, t));
        double dx = a.x() + abx * t - p.x();
        double dy = a.y() + aby * t - p.y();
        double dz = a.z() + abz * t - p.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

}
