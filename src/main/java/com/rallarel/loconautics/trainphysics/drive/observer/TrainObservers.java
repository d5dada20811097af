/*
 * Each tick, collects the rail placements of a Sable train's car: the car's own carriage and every
 * bogey rail whose bogey is still on track. For each placement, every observer point on its graph
 * is turned from an edge position into a world point. An observer whose point lies along the chord
 * from the rail's trailing to its leading position, within one block of it, is kept alive with the
 * train's Create shadow. pointOf resolves the world point and between does the segment test;
 * nothing is kept between calls.
 */
package com.rallarel.loconautics.trainphysics.drive.observer;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.observer.TrackObserver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Lights Create's train observers under a Sable train: an observer whose track point lies
 * between the ends of one of the car's rails is kept alive by the train's Create shadow, as a
 * Create train passing over it would.
 */
public final class TrainObservers {

    /** How far beside a rail's chord an observer point may sit and still be under it. */
    private static final double REACH = 1.0;

    private TrainObservers() {
    }

    /** One observer pass for the train; a train without a shadow lights nothing. */
    public static void tick(SableTrain train) {
        // A missing train or car does nothing; a train with no Create shadow has nothing to keep
        // observers alive with.
        if (train == null || train.car() == null) return;
        Train shadow = CreateTrainShadow.of(train.id());
        if (shadow == null) return;
        // Each rail is tested on its own, so an observer under any of them counts, and one under
        // two rails is kept alive once per rail.
        List<RailCarriage> rails = new ArrayList<>();
        if (train.car().carriage() != null) rails.add(train.car().carriage());
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            // A bogey reported off track is skipped even while it still holds a rail placement.
            if (bogey.rail() != null && !train.isBogeyOffTrack(bogey.localPos())) rails.add(bogey.rail());
        }
        for (RailCarriage rail : rails) {
            TrackGraph graph = rail.graph();
            Vec3 lead = rail.leadingPos();
            Vec3 trail = rail.trailingPos();
            // A rail without a graph or either end position cannot place a chord, so it is
            // skipped.
            if (graph == null || lead == null || trail == null) continue;
            for (TrackObserver observer : graph.getPoints(EdgePointType.OBSERVER)) {
                // The observer's edge nodes are looked up by location in this graph; a node not
                // found gives null, and pointOf then returns no point.
                Vec3 at = pointOf(graph, observer.edgeLocation.getFirst() == null ? null : graph.locateNode(observer.edgeLocation.getFirst()),
                        observer.edgeLocation.getSecond() == null ? null : graph.locateNode(observer.edgeLocation.getSecond()),
                        observer.position);
                if (at != null && between(at, trail, lead)) observer.keepAlive(shadow);
            }
        }
    }

    /** The world point at {@code position} blocks along the edge from node1 to node2, or null. */
    private static Vec3 pointOf(TrackGraph graph, TrackNode node1, TrackNode node2, double position) {
        if (node1 == null || node2 == null) return null;
        // Only an edge running from node1 to node2 in this graph is used; a zero-length edge has
        // no position to scale by.
        TrackEdge edge = graph.getConnectionsFrom(node1).get(node2);
        if (edge == null || edge.getLength() <= 0) return null;
        // The position is in blocks, and dividing by the edge length gives the fraction along the
        // edge, clamped to 0..1 so a position past either end sits on that end. For example,
        // position 3 on a 12-block edge gives 0.25.
        return edge.getPosition(graph, Math.max(0, Math.min(1, position / edge.getLength())));
    }

    /** Whether {@code at} lies on the segment from a to b, within {@link #REACH} of it. */
    private static boolean between(Vec3 at, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // When the chord ends are under about 3e-5 blocks apart, the segment is treated as a point
        // and only the distance to a counts.
        if (len2 < 1e-9) return at.distanceToSqr(a) <= REACH * REACH;
        // t is the projection of at onto the chord as a fraction of its length, 0 at a and 1 at b.
        // For example, a=(0,0,0), b=(10,0,0) and at=(4,0.5,0) give t=0.4, foot (4,0,0) and
        // distance 0.5, which is within reach.
        double t = at.subtract(a).dot(ab) / len2;
        // A point beyond either end of the chord is rejected, however close it is to the line.
        if (t < 0 || t > 1) return false;
        return at.distanceToSqr(a.add(ab.scale(t))) <= REACH * REACH;
    }
}
