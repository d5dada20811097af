package com.rallarel.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * World-space positions of travelling points and of a carriage (midpoint of its
 * leading and trailing points). Null when a point isn't on an edge.
 */
public final class RailPose {
    /** World-space point of one travelling point. */
    public static Vector3d position(@Nullable TravellingPoint tp, TrackGraph graph) {
        // Returns null when there is no point or it is not on an edge, so callers must check
        // before using the result.
        if (tp == null || tp.edge == null) return null;
        Vec3 p = tp.getPosition(graph);
        return new Vector3d(p.x, p.y, p.z);
    }

    /** Carriage world position: midpoint of the leading and trailing travelling points. */
    public static Vector3d carriagePosition(@Nullable TravellingPoint leading, @Nullable TravellingPoint trailing, TrackGraph graph) {
        Vector3d a = position(leading, graph);
        Vector3d b = position(trailing, graph);
        // add writes into a, which is a fresh vector from position. For example, (0,64,0) and
        // (4,64,2) give (2,64,1).
        return a == null || b == null ? null : a.add(b).mul(0.5);
    }

    private RailPose() {}
}
