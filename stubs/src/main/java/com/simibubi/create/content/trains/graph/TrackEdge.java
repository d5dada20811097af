// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackEdge.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** A directed edge node1 -> node2; straight, or along its bezier when it has a turn. */
public class TrackEdge {
    public TrackNode node1;
    public TrackNode node2;
    BezierConnection turn;
    EdgeData edgeData;
    TrackMaterial trackMaterial;

    public TrackEdge(TrackNode node1, TrackNode node2, BezierConnection turn, TrackMaterial trackMaterial) {
        this.node1 = node1;
        this.node2 = node2;
        this.turn = turn;
        this.trackMaterial = trackMaterial;
        this.edgeData = new EdgeData(this);
    }

    public boolean isTurn() {
        return turn != null;
    }

    public BezierConnection getTurn() {
        return turn;
    }

    public EdgeData getEdgeData() {
        return edgeData;
    }

    public TrackMaterial getTrackMaterial() {
        return trackMaterial;
    }

    public boolean isInterDimensional() {
        return !Objects.equals(node1.getLocation().dimension, node2.getLocation().dimension);
    }

    public double getLength() {
        if (isInterDimensional())
            return 0;
        if (isTurn())
            return turn.getLength();
        return node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    /** t runs from 0 at node1 to 1 at node2. */
    public Vec3 getPosition(TrackGraph graph, double t) {
        if (isTurn())
            return turn.getPosition(t);
        return node1.getLocation().getLocation().lerp(node2.getLocation().getLocation(), t);
    }

    public Vec3 getNormal(TrackGraph graph, double t) {
        if (isTurn())
            return turn.getNormal(t);
        return node1.getNormal().lerp(node2.getNormal(), t).normalize();
    }

    /** The unit direction of travel at node1 (fromFirst) or at node2, pointing from node1 toward node2. */
    public Vec3 getDirection(boolean fromFirst) {
        if (isTurn())
            return turn.getDirection(fromFirst ? 0 : 1);
        return node2.getLocation().getLocation().subtract(node1.getLocation().getLocation()).normalize();
    }

    /** The unit direction of travel at parameter t. */
    public Vec3 getDirectionAt(double t) {
        if (isTurn())
            return turn.getDirection(t);
        return getDirection(true);
    }

    /** The parameter reached after moving the given distance from currentT. */
    public double incrementT(double currentT, double distance) {
        if (isTurn())
            return turn.incrementT(currentT, distance);
        double length = getLength();
        return length == 0 ? 1 : currentT + distance / length;
    }

    /** Whether a train leaving this edge at node2 may continue onto other without a sharp kink. */
    public boolean canTravelTo(TrackEdge other) {
        if (isInterDimensional() || other.isInterDimensional())
            return true;
        return getDirection(false).dot(other.getDirection(true)) > 7 / 8.0;
    }

    /**
     * Where this edge (node1 to node2) crosses the other one seen from above: for each crossing, the
     * distance along this edge and along the other. Both are walked in half-block segments (a
     * straight edge in one).
     */
    public Collection<double[]> getIntersection(TrackNode node1, TrackNode node2, TrackEdge other, TrackNode other1,
                                                TrackNode other2) {
        List<Vec3> mine = samples(node1);
        List<Vec3> theirs = other.samples(other1);
        Collection<double[]> intersections = new ArrayList<>();
        double offset = 0;
        for (int i = 0; i + 1 < mine.size(); i++) {
            double otherOffset = 0;
            for (int j = 0; j + 1 < theirs.size(); j++) {
                double[] crossing = VecHelper.intersectRanged(mine.get(i), theirs.get(j), mine.get(i + 1), theirs.get(j + 1),
                    Direction.Axis.Y);
                if (crossing != null)
                    intersections.add(new double[] {offset + crossing[0], otherOffset + crossing[1]});
                otherOffset += theirs.get(j).distanceTo(theirs.get(j + 1));
            }
            offset += mine.get(i).distanceTo(mine.get(i + 1));
        }
        return intersections;
    }

    /** The edge's points from its start: both ends when straight, every half block along a turn. */
    private List<Vec3> samples(TrackNode start) {
        List<Vec3> points = new ArrayList<>();
        points.add(start.getLocation().getLocation());
        int segments = isTurn() ? turn.getSegmentCount() : 1;
        double length = getLength();
        for (int i = 1; i <= segments; i++)
            points.add(i == segments ? (start == node1 ? node2 : node1).getLocation().getLocation()
                : getPosition(null, i * .5 / length));
        return points;
    }
}
