package com.rallarel.loconautics.trainphysics.spacing;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a point along a member's own track from its front end over a finite look-ahead to find,
 * in one pass, the nearest {@link Footprint} hit and the nearest blocked {@link GhostObstacles
 * block}. While the member scans in its forward direction along a stored route, the walk takes
 * that route's choices at each junction.
 *
 * <p>{@link TrainSpacing} is the one consumer.
 */
final class RouteScout {

    /**
     * Sample distance along the rail.
     */
    static final double STEP = 1.0;

    /**
     * One scan's findings: the free distance and either the footprint hit or the blocked block.
     * Both are null, with infinite free distance, when nothing was found within the look-ahead.
     */
    record Scan(double free, Footprint hit, BlockPos block) {
    }

    private RouteScout() {
    }

    /**
     * Scans along the member from its front end over the given look-ahead. Returns null when the
     * member has no readable track position to start from.
     *
     * @param train     the scanning member
     * @param own       its fresh footprint
     * @param sign      the scan direction sign relative to the member's forward axis
     * @param look      the scan distance
     * @param obstacles the hit candidates; every candidate is tested against every sampled point
     * @param blockLevel the level for the terrain-block scan, or null to scan hits only
     */
    static Scan scan(SableTrain train, Footprint own, double sign, double look, List<Footprint> obstacles,
                     ServerLevel blockLevel) {
        SableTrain.Car car = train.car();
        List<SableTrain.Bogey> chain = car.chain();
        // A forward scan starts from the last bogey's rail and a backward scan from the first;
        // with no bogeys the car's own carriage is used.
        RailCarriage member = chain.isEmpty() ? car.carriage()
                : (sign >= 0.0 ? chain.get(chain.size() - 1) : chain.get(0)).rail();
        if (member == null || member.graph() == null) {
            return null;
        }
        // The chord between the bogeys gives the axis when there is one; the carriage's own
        // forward is the fallback.
        Vec3 memberForward = chain.isEmpty() ? null : TrainRailAdvance.bogeyChordForward(chain);
        if (memberForward == null) {
            memberForward = member.forward();
        }
        // Horizontal scan axis: the member's forward, flipped for a backward scan. Only x and z
        // are used.
        double alignX = memberForward.x * (sign >= 0.0 ? 1.0 : -1.0);
        double alignZ = memberForward.z * (sign >= 0.0 ? 1.0 : -1.0);
        Vec3 leadPos = member.leadingPos();
        Vec3 trailPos = member.trailingPos();
        if (leadPos == null || trailPos == null) {
            return null;
        }
        // The end lying further along the scan axis is the front; a tie picks the leading point.
        boolean leadLeading = leadPos.x * alignX + leadPos.z * alignZ
                >= trailPos.x * alignX + trailPos.z * alignZ;
        TravellingPoint frontPoint = leadLeading ? member.leading() : member.trailing();
        Vec3 frontPos = leadLeading ? leadPos : trailPos;
        if (frontPoint == null || frontPoint.edge == null || !readable(frontPoint.edge)) {
            return null;
        }
        // The edge direction at the front point, projected on the scan axis, tells which way to
        // travel along the edge. Near zero means the edge runs across the axis, so no direction
        // can be chosen.
        Vec3 frontDir = frontPoint.edge.getDirectionAt(frontPoint.position);
        double dirAlign = frontDir == null ? 0.0 : frontDir.x * alignX + frontDir.z * alignZ;
        if (Math.abs(dirAlign) < 0.001) {
            return null;
        }
        double dir = dirAlign > 0.0 ? 1.0 : -1.0;
        // How far the own footprint reaches past the front point, never below zero. Example:
        // halfLength 6 with the front point 4.5 from the centre gives nose 1.5.
        double nose = Math.max(0.0, own.halfLength() - Math.hypot(frontPos.x - own.x(), frontPos.z - own.z()));
        TrackGraph graph = member.graph();
        // A copy, so the walk never moves the member's own travelling point.
        TravellingPoint tp = new TravellingPoint(frontPoint.node1, frontPoint.node2, frontPoint.edge, frontPoint.position, frontPoint.upsideDown);
        // The stored route is followed only on a forward scan with a non-empty remaining path;
        // otherwise steering takes no preference.
        TravellingPoint.ITrackSelector steering = sign >= 0.0 && member.remainingPath() != null
                && !member.remainingPath().isEmpty() ? routeSelector(member.remainingPath())
                : tp.steer(TravellingPoint.SteerDirection.NONE, member.upNormal());
        List<Footprint> zone = aheadOf(obstacles, frontPos, alignX, alignZ, nose);
        double walked = 0.0;
        // When terrain is scanned, blocked cells count only after the walk has passed one
        // unblocked sample.
        boolean blocksArmed = blockLevel == null; // a start inside a blocked cell does not count
        while (walked <= look) {
            // Zero-length edges are passed through without sampling.
            if (tp.edge.getLength() >= 1e-9) {
                Vec3 pos = tp.getPosition(graph);
                Footprint hit = hitAt(zone, pos, nose);
                if (hit != null) {
                    // The hit lies somewhere within the last step, so the last clear sample is one
                    // step back. Example: a hit at walked 5 gives free 4.
                    return new Scan(Math.max(0.0, walked - STEP), hit, null);
                }
                if (blockLevel != null) {
                    boolean blocked = GhostObstacles.isBlocked(blockLevel, pos);
                    if (blocked && blocksArmed) {
                        // Footprints are tested with the nose as margin, but a block is a single
                        // point, so the nose comes off the free distance here.
                        return new Scan(Math.max(0.0, walked - STEP - nose), null,
                                BlockPos.containing(pos));
                    }
                    blocksArmed |= !blocked;
                }
            }
            // dir has magnitude 1, so each travel asks for one STEP.
            double traveled = tp.travel(graph, dir, steering, tp.ignoreEdgePoints(),
                    tp.ignoreTurns(), tp.ignorePortals());
            walked += Math.abs(traveled);
            // Less than half a step moved means the track ended. A lost or unreadable edge also
            // ends the walk, and the line then counts as open.
            if (Math.abs(traveled) < 0.5 || tp.edge == null || !readable(tp.edge)) {
                break;
            }
        }
        return new Scan(Double.POSITIVE_INFINITY, null, null);
    }

    /**
     * The hit candidates worth scanning against: all except those that already cover the front
     * point while lying behind it.
     */
    private static List<Footprint> aheadOf(List<Footprint> obstacles, Vec3 frontPos,
                                                  double alignX, double alignZ, double nose) {
        List<Footprint> zone = new ArrayList<>(obstacles.size());
        for (Footprint other : obstacles) {
            boolean onTop = other.covers(frontPos.x, frontPos.y, frontPos.z, nose);
            // Behind means the centre sits at or behind the front point along the scan axis.
            boolean behind = (other.x() - frontPos.x) * alignX + (other.z() - frontPos.z) * alignZ <= 0.0;
            // A footprint already covering the front from behind would hit at the first sample and
            // leave zero room in the scan direction.
            if (onTop && behind) {
                continue;
            }
            zone.add(other);
        }
        return zone;
    }

    /**
     * Only same-dimension edges with a first node that RailSeams reports no host for can be
     * walked.
     */
    private static boolean readable(TrackEdge edge) {
        return !edge.isInterDimensional() && edge.node1 != null
                && RailSeams.hostIdOf(edge.node1.getLocation()) == null;
    }

    /**
     * This returns the first covering footprint in list order, which need not be the nearest.
     * halfLength is used as the covering margin.
     */
    private static Footprint hitAt(List<Footprint> obstacles, Vec3 pos, double halfLength) {
        for (Footprint other : obstacles) {
            if (other.covers(pos.x, pos.y, pos.z, halfLength)) {
                return other;
            }
        }
        return null;
    }

    /**
     * At a forking node, takes the option matching the first step of the remaining path that
     * has one, defaulting to the first option when no entry matches.
     */
    private static TravellingPoint.ITrackSelector routeSelector(List<Couple<TrackNode>> path) {
        // The earliest step in the path whose edge leaves this node wins, whatever its position in
        // the path.
        return (graph, options) -> {
            List<Map.Entry<TrackNode, TrackEdge>> choices = options.getSecond();
            for (Couple<TrackNode> step : path) {
                TrackEdge wanted = graph.getConnection(step);
                for (Map.Entry<TrackNode, TrackEdge> candidate : choices) {
                    if (candidate.getValue() == wanted) {
                        return candidate;
                    }
                }
            }
            // Throws when there are no options.
            return choices.get(0);
        };
    }
}
