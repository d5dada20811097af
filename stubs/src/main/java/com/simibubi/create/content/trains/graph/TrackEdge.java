// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackEdge.
package com.simibubi.create.content.trains.graph;

import java.util.Objects;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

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
}
