// Stand-in for Create: com.simibubi.create.content.trains.track.TrackPropagator.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalPropagator;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Puts a newly placed track into the railway graphs: its end nodes, its edges and its curves. */
public class TrackPropagator {
    public static TrackGraph onRailAdded(LevelAccessor level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ITrackBlock track))
            return null;
        List<TrackNodeLocation.DiscoveredLocation> ends = new ArrayList<>(track.getConnected(level, pos, state, false, null));
        List<TrackNodeLocation> reached = new ArrayList<>(ends);
        for (TrackNodeLocation end : ends)
            reached.addAll(ITrackBlock.walkConnectedTracks(level, end, false));
        // A curve joins the graph at its far end too.
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity tbe)
            for (BezierConnection curve : tbe.getConnections().values())
                reached.add(new TrackNodeLocation(curve.starts.getSecond()).in(ends.get(0).dimension));
        List<TrackGraph> touching = new ArrayList<>();
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (TrackNodeLocation end : reached)
                if (graph.locateNode(end) != null && !touching.contains(graph))
                    touching.add(graph);
        TrackGraph graph;
        if (touching.isEmpty()) {
            graph = new TrackGraph(UUID.randomUUID());
            Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        } else {
            graph = touching.get(0);
            for (TrackGraph other : touching.subList(1, touching.size())) {
                other.transferAll(graph);
                Create.RAILWAYS.trackNetworks.remove(other.id);
            }
        }
        Vec3 up = track.getUpNormal(level, pos, state);
        for (int i = 0; i + 1 < ends.size(); i += 2) {
            TrackNode a = graph.addNode(ends.get(i), graph.getNodes().size() + 1, up);
            TrackNode b = graph.addNode(ends.get(i + 1), graph.getNodes().size() + 1, up);
            connect(graph, a, b, null, track.getMaterial());
        }
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity tbe)
            for (BezierConnection curve : tbe.getConnections().values()) {
                TrackNodeLocation from = new TrackNodeLocation(curve.starts.getFirst()).in(ends.get(0).dimension);
                TrackNodeLocation to = new TrackNodeLocation(curve.starts.getSecond()).in(ends.get(0).dimension);
                TrackNode a = graph.addNode(from, graph.getNodes().size() + 1, curve.normals.getFirst());
                TrackNode b = graph.addNode(to, graph.getNodes().size() + 1, curve.normals.getSecond());
                if (graph.getConnection(Couple.create(a, b)) == null) {
                    TrackEdge edge = new TrackEdge(a, b, curve, curve.getMaterial());
                    graph.putConnection(a, b, edge);
                    graph.putConnection(b, a, new TrackEdge(b, a, curve.secondary(), curve.getMaterial()));
                    recordCrossings(graph, edge);
                }
            }
        if (!graph.getPoints(EdgePointType.SIGNAL).isEmpty())
            SignalPropagator.propagateSignalGroups(graph);
        graph.markDirty();
        return graph;
    }

    /** Notes where the new curve crosses the other curves of the graph, on both edges. */
    private static void recordCrossings(TrackGraph graph, TrackEdge edge) {
        for (TrackNodeLocation location : new ArrayList<>(graph.getNodes())) {
            TrackNode from = graph.locateNode(location);
            for (TrackEdge other : graph.getConnectionsFrom(from).values()) {
                if (other == edge || !other.isTurn() || other.node1 == edge.node2 && other.node2 == edge.node1)
                    continue;
                var crossings = edge.getIntersection(edge.node1, edge.node2, other, other.node1, other.node2);
                if (crossings.isEmpty())
                    continue;
                edge.getEdgeData().intersections.put(other, crossings);
                other.getEdgeData().intersections.put(edge, crossings.stream().map(c -> new double[] {c[1], c[0]}).toList());
            }
        }
    }

    private static void connect(TrackGraph graph, TrackNode a, TrackNode b, BezierConnection turn, TrackMaterial material) {
        if (graph.getConnection(Couple.create(a, b)) != null)
            return;
        graph.putConnection(a, b, new TrackEdge(a, b, turn, material));
        graph.putConnection(b, a, new TrackEdge(b, a, turn, material));
    }
}
