package com.rallarel.loconautics.content.schedule.map.client;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MapTrackOverlay {

    private MapTrackOverlay() {
    }

    /**
     * A single drawable edge in world space. {@code xs}/{@code zs} are sample
     * points along the edge (straight = 2 points, curve = segmentCount+1);
     * consecutive pairs form short straight sub-segments approximating the curve.
     */
    public record Edge(UUID graphId, TrackNodeLocation n1, TrackNodeLocation n2,
                       int netMin, int netMax, double[] xs, double[] zs) {

        /** Total arc length over (xs, zs). */
        public double arcLength() {
            // Sums the chord lengths between samples. It is 0 when there are fewer than two
            // points.
            double total = 0;
            for (int i = 1; i < xs.length; i++) {
                double dx = xs[i] - xs[i - 1];
                double dz = zs[i] - zs[i - 1];
                total += Math.sqrt(dx * dx + dz * dz);
            }
            return total;
        }

        public long key() {
            // Since netMin is at most netMax, both directions of one node pair give the same key,
            // e.g. nets 3 and 7 give 0x0000000300000007.
            return (long) netMin << 32 | (netMax & 0xFFFFFFFFL);
        }
    }

    /**
     * Walks every track graph node in {@code dim} and emits each non-interdimensional
     * edge once. Uses {@link TrackEdge#getPosition(TrackGraph, double)} so curves are
     * sampled along the actual arc.
     */
    public static List<Edge> collect(ResourceKey<Level> dim) {
        List<Edge> out = new ArrayList<>();
        // With no track networks loaded, the result is an empty list.
        if (Create.RAILWAYS.trackNetworks == null) return out;

        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            for (TrackNodeLocation locA : graph.getNodes()) {
                if (!dim.equals(locA.getDimension()))
                    continue;
                TrackNode a = graph.locateNode(locA);
                // A location listed by the graph can still fail to resolve to a node, and such
                // locations are skipped.
                if (a == null)
                    continue;
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(a).entrySet()) {
                    TrackNode b = entry.getKey();
                    TrackEdge edge = entry.getValue();
                    if (edge.isInterDimensional())
                        continue;
                    // Undirected dedup: emit each edge once from its lower-netId endpoint.
                    if (a.getNetId() > b.getNetId())
                        continue;
                    // The segment count is clamped to at least 1 so the division below never
                    // divides by zero. A straight edge is sampled at t = 0 and t = 1 only. A turn
                    // with 4 segments is sampled at t = 0, 0.25, 0.5, 0.75, 1.
                    int seg = edge.isTurn() ? Math.max(1, edge.getTurn().getSegmentCount()) : 1;
                    double[] xs = new double[seg + 1];
                    double[] zs = new double[seg + 1];
                    for (int i = 0; i <= seg; i++) {
                        Vec3 p = edge.getPosition(graph, (double) i / seg);
                        xs[i] = p.x;
                        zs[i] = p.z;
                    }
                    // Endpoint locations keep the walk order (a then b), while the net ids are
                    // normalised to min/max for key().
                    out.add(new Edge(graph.id, a.getLocation(), b.getLocation(),
                            Math.min(a.getNetId(), b.getNetId()),
                            Math.max(a.getNetId(), b.getNetId()),
                            xs, zs));
                }
            }
        }
        return out;
    }
}
