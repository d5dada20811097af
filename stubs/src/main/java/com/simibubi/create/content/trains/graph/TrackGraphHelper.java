// Stand-in for Create: com.simibubi.create.content.trains.graph.TrackGraphHelper.
package com.simibubi.create.content.trains.graph;

import java.util.Map;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.track.BezierTrackPointLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Finds where on the graphs a track block (or a spot on a curve) lies. */
public class TrackGraphHelper {
    /**
     * The straight edge through the centre of the track at pos along the axis, oriented so that its
     * first node lies on the side the axis direction points away from.
     */
    public static TrackGraphLocation getGraphLocationAt(Level level, BlockPos pos, Direction.AxisDirection targetDirection,
                                                        Vec3 targetAxis) {
        // Unlike Create, which returns null when the block at pos is not a track block, this stub
        // never reads the block at pos. It takes the first straight edge in the level's dimension
        // whose direction is within 0.99 of the axis and whose line passes within half a block of
        // the block's centre.
        Vec3 center = new Vec3(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        Vec3 axis = targetAxis.normalize().scale(targetDirection == Direction.AxisDirection.POSITIVE ? 1 : -1);
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (TrackNodeLocation location : graph.getNodes()) {
                if (!level.dimension().equals(location.dimension))
                    continue;
                TrackNode node = graph.locateNode(location);
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node).entrySet()) {
                    TrackEdge edge = entry.getValue();
                    if (edge.isTurn() || edge.isInterDimensional())
                        continue;
                    Vec3 a = node.getLocation().getLocation();
                    Vec3 b = entry.getKey().getLocation().getLocation();
                    Vec3 dir = b.subtract(a);
                    double length = dir.length();
                    if (length < 1e-9 || dir.scale(1 / length).dot(axis) < 0.99)
                        continue;
                    double along = center.subtract(a).dot(dir) / length;
                    if (along < 0 || along > length)
                        continue;
                    if (a.add(dir.scale(along / length)).distanceTo(center) > 0.5)
                        continue;
                    TrackGraphLocation out = new TrackGraphLocation();
                    out.graph = graph;
                    out.edge = Couple.create(node.getLocation(), entry.getKey().getLocation());
                    out.position = along;
                    return out;
                }
            }
        return null;
    }

    /** The curve from the track at pos to the given target, at the middle of the given half-block segment. */
    public static TrackGraphLocation getBezierGraphLocationAt(Level level, BlockPos pos, Direction.AxisDirection direction,
                                                              BezierTrackPointLocation bezier) {
        // Unlike Create, this stub does not check for a track block entity at pos. It matches any
        // curve whose stored ends are pos and the target.
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (TrackNodeLocation location : graph.getNodes()) {
                if (!level.dimension().equals(location.dimension))
                    continue;
                TrackNode node = graph.locateNode(location);
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node).entrySet()) {
                    TrackEdge edge = entry.getValue();
                    if (!edge.isTurn() || !edge.getTurn().bePositions.getFirst().equals(pos)
                        || !edge.getTurn().bePositions.getSecond().equals(bezier.curveTarget()))
                        continue;
                    boolean forward = direction == Direction.AxisDirection.POSITIVE;
                    double length = edge.getLength();
                    double at = Math.min(length, (bezier.segment() + .5) * length / edge.getTurn().getSegmentCount());
                    TrackGraphLocation out = new TrackGraphLocation();
                    out.graph = graph;
                    out.edge = forward ? Couple.create(node.getLocation(), entry.getKey().getLocation())
                        : Couple.create(entry.getKey().getLocation(), node.getLocation());
                    out.position = forward ? at : length - at;
                    return out;
                }
            }
        return null;
    }
}
