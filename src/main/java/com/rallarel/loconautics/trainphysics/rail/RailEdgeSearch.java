package com.rallarel.loconautics.trainphysics.rail;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackMaterial;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Track-graph search: samples each candidate edge every 1/4 block within a height band
 * and horizontal radius of the searcher, keeps edges whose endpoints are both on the
 * given host, and requires the edge to head roughly the way the look vector heads.
 */
public final class RailEdgeSearch {
    /**
     * Sample spacing in blocks. An edge 3 long gives 12 steps and 13 samples, including both ends.
     */
    private static final double SAMPLE_STEP = 0.25;

    private RailEdgeSearch() {}

    /** Nearest accepted edge seen by {@link #nearest}. */
    public record Found(TrackGraphLocation location, Vec3 upNormal, double railY, double distSqr) {}

    /**
     * Nearest graph edge to {@code origin} along {@code look}, scoped to one rail
     * host, accepting only track materials {@code accepts} admits. {@code hanging}
     * selects the band: above {@code origin} when true, below it otherwise.
     */
    @Nullable
    public static Found nearest(ResourceKey<Level> dimension, ServerSubLevel host, Vec3 origin, Vec3 look,
                                double radius, double below, boolean hanging,
                                Predicate<TrackMaterial> accepts) {
        // The band is [y, y+below] when hanging and [y-below, y] otherwise. nearestOnEdge allows 1
        // extra block above maxY.
        double minY = hanging ? origin.y : origin.y - below;
        double maxY = hanging ? origin.y + below : origin.y;
        // This is zero when looking straight up or down, and then the heading check is skipped.
        double lookFlat = Math.sqrt(look.x * look.x + look.z * look.z);

        Found best = null;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            for (TrackNodeLocation nodeLoc : graph.getNodes()) {
                if (!dimension.equals(nodeLoc.dimension)) continue;
                TrackNode node1 = graph.locateNode(nodeLoc);
                if (node1 == null) continue;
                Vec3 start = nodeLoc.getLocation();
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node1).entrySet()) {
                    TrackEdge edge = entry.getValue();
                    double length = edge.getLength();
                    if (edge.isInterDimensional()) continue;
                    if (length <= 0) continue;
                    if (!accepts.test(edge.getTrackMaterial())) continue;
                    // Quick reject: no point on the edge lies farther than its length from the
                    // start node. With length 4 and radius 2, a start more than 6 blocks away
                    // horizontally cannot have a sample within radius.
                    if (horizontalSqr(start, origin) > (length + radius) * (length + radius)) continue;
                    TrackNodeLocation endLoc = entry.getKey().getLocation();
                    // host scope: both endpoints must be on the given server sub-level
                    if (RailSeams.serverHostOf(nodeLoc) != host || RailSeams.serverHostOf(endLoc) != host) continue;

                    Found found = nearestOnEdge(graph, edge, nodeLoc, endLoc, length,
                            origin, look, lookFlat, radius, minY, maxY);
                    // The comparison is strict, so on a tie the first edge seen is kept.
                    if (found != null && (best == null || found.distSqr < best.distSqr)) {
                        best = found;
                    }
                }
            }
        }
        return best;
    }

    /** Sampled nearest point on one edge; null when out of band/range or heading against the look vector. */
    @Nullable
    private static Found nearestOnEdge(TrackGraph graph, TrackEdge edge,
                                       TrackNodeLocation nodeLoc, TrackNodeLocation endLoc, double length,
                                       Vec3 origin, Vec3 look, double lookFlat, double radius,
                                       double minY, double maxY) {
        // At least one step, so even a very short edge samples both of its ends.
        int steps = Math.max(1, (int) Math.ceil(length / SAMPLE_STEP));
        double bestT = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 p = edge.getPosition(graph, t);
            if (p.y < minY || p.y > maxY + 1) continue; // height band, +1 slack above
            if (horizontalSqr(p, origin) > radius * radius) continue;
            // Ranking uses full 3D distance, while the radius filter above is horizontal only.
            double dist = p.distanceToSqr(origin);
            if (dist < bestDist) {
                bestDist = dist;
                bestT = t;
            }
        }
        // -1 means no sample fell inside both the band and the radius.
        if (bestT < 0) return null;

        if (lookFlat > 1e-6) {
            // edge tangent (central difference) must point the way the look vector heads
            double ahead = Math.min(1.0, bestT + 0.5 / length);
            double behind = Math.max(0.0, bestT - 0.5 / length);
            Vec3 tangent = edge.getPosition(graph, ahead).subtract(edge.getPosition(graph, behind));
            // Only the horizontal dot product counts. A tangent perpendicular to the look vector
            // (dot product 0) is still accepted.
            if (tangent.x * look.x + tangent.z * look.z < 0) return null;
        }

        TrackGraphLocation location = new TrackGraphLocation();
        location.graph = graph;
        location.edge = Couple.create(nodeLoc, endLoc);
        // Position is in blocks from nodeLoc along the edge. For example, t 0.5 on an 8-block edge
        // gives 4.
        location.position = bestT * length;
        Vec3 point = edge.getPosition(graph, bestT);
        return new Found(location, edge.getNormal(graph, bestT), point.y, bestDist);
    }

    private static double horizontalSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }
}
