/*
 * Draws a client-side overlay that colours the track graph by signal block, for nodes within a
 * fixed distance of the camera. show walks every node in range and each edge leaving it, picks one
 * node to draw each shared edge, and hands the edge to showEdge. showEdge chooses between a plain
 * single-colour line and the boundary-splitting paths for straight or curved track. Every point is
 * sampled in the track's logical space and mapped to world space through at and worldOf, so track
 * on a moving sub-level lines up with what is rendered.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.BezierConnection;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.outliner.Outliner;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * 示信号区段之色于轨图. 轨之逻辑位经 sub-level 位移矩阵变世界位而后绘.
 */
public final class SignalEdgePreview {

    /**
     * Distance in blocks from the camera eye beyond which a node is skipped; it is measured in
     * world space after the sub-level transform.
     */
    private static final double RANGE = 50;
    /**
     * Outline width for every line drawn here, one eighth of a block.
     */
    private static final float WIDTH = 1 / 8f;

    private SignalEdgePreview() {
    }

    public static void show(final TrackGraph graph) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.cameraEntity;
        if (camera == null || mc.level == null)
            return;

        Vec3 focus = camera.getEyePosition();
        Map<UUID, SignalEdgeGroup> groups = Create.RAILWAYS.sided(null).signalEdgeGroups;
        for (TrackNodeLocation l : graph.getNodes()) {
            TrackNode node1 = l == null ? null : graph.locateNode(l);
            // Nodes that cannot be resolved or that belong to another dimension than the client
            // level are skipped before any distance work.
            if (node1 == null || !mc.level.dimension().equals(l.dimension))
                continue;
            // node 距屏之量从本砖逻辑位判 (sub-level 砖逻辑位含位移矩阵, 必经 toWorld 变世界位)
            if (worldOf(l, l.getLocation()).distanceTo(focus) > RANGE)
                continue;

            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node1);
            if (connections == null)
                continue;
            int hash1 = node1.hashCode();

            for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
                TrackNode node2 = entry.getKey();
                TrackEdge edge = entry.getValue();
                // Edges whose two ends lie in different dimensions are never drawn.
                if (!edge.node1.getLocation().dimension.equals(edge.node2.getLocation().dimension))
                    continue;
                // When both ends are in range, the edge is drawn only from the end with the higher
                // hash. For example, with A at hash 1 and B at hash 2: from A the far hash is
                // higher and B is in range, so it is skipped; from B it is drawn at 5/64. If only
                // A is in range, A draws it at 6/64.
                boolean farHashHigher = node2.hashCode() > hash1;
                if (farHashHigher && worldOf(node2.getLocation(), node2.getLocation().getLocation())
                        .distanceTo(focus) <= RANGE)
                    continue;
                // The lift of 5 or 6 sixty-fourths of a block raises the line above the rail, and
                // the two heights depend on which end drew the edge.
                showEdge(graph, node1, node2, edge, groups, new Vec3(0, (farHashHigher ? 6 : 5) / 64f, 0));
            }
        }
    }

    private static void showEdge(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge,
                                 Map<UUID, SignalEdgeGroup> groups, Vec3 yOffset) {
        EdgeData data = edge.getEdgeData();
        Outliner outliner = Outliner.getInstance();

        // Straight track with no signal boundary becomes one line from t = 0 to t = 1 in the
        // colour of the edge's effective group, and nothing is drawn if that group is unknown.
        if (!edge.isTurn()) {
            if (data.hasSignalBoundaries()) {
                showStraightWithSignals(graph, node1, node2, edge, groups, yOffset);
                return;
            }
            SignalEdgeGroup group = singleGroup(graph, data, groups);
            if (group != null)
                outliner.showLine(edge, at(graph, edge, 0, yOffset), at(graph, edge, 1, yOffset))
                        .colored(group.color.get())
                        .lineWidth(WIDTH);
            return;
        }

        // On a curve with boundaries, the split drawing runs first and the single-group pass below
        // still follows whenever an effective group id resolves.
        if (data.hasSignalBoundaries())
            showCurveWithSignals(graph, node1, node2, edge, groups, yOffset);

        SignalEdgeGroup group = singleGroup(graph, data, groups);
        if (group == null)
            return;
        BezierConnection turn = edge.getTurn();
        Vec3 prev = null;
        // The curve is sampled at segmentCount + 1 evenly spaced t values and drawn as
        // segmentCount chords, each keyed by its start point.
        for (int i = 0; i <= turn.getSegmentCount(); i++) {
            Vec3 current = at(graph, edge, i * 1f / turn.getSegmentCount(), yOffset);
            if (prev != null) {
                outliner.showLine(Pair.of(edge, prev), prev, current)
                        .colored(group.color.get())
                        .lineWidth(WIDTH);
            }
            prev = current;
        }
    }

    private static void showStraightWithSignals(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge,
                                                Map<UUID, SignalEdgeGroup> groups, Vec3 yOffset) {
        Outliner outliner = Outliner.getInstance();
        // Boundary positions come as distances along the edge and are divided by this length to
        // give t values.
        double totalLength = edge.getLength();
        double prevT = 0;
        SignalBoundary prevBoundary = null;
        for (TrackEdgePoint point : edge.getEdgeData()
                .getPoints()) {
            if (!(point instanceof SignalBoundary boundary))
                continue;
            prevBoundary = boundary;
            SignalEdgeGroup group = groups.get(boundary.getGroup(node1));
            // For example, on a 10-block edge with a boundary at 4, nextT is 0.4 and the line ends
            // 1/16 block earlier, at t = 0.39375.
            double nextT = boundary.getLocationOn(edge) / totalLength;
            if (group != null) {
                // Each stretch uses the group of the boundary on its node1 side. A stretch after
                // the first starts 1/16 block past the previous boundary, leaving a gap at each
                // signal.
                outliner.showLine(Pair.of(boundary, edge), at(graph, edge, prevT + (prevT == 0 ? 0 : 1 / 16d / totalLength), yOffset),
                                at(graph, edge, nextT - 1 / 16d / totalLength, yOffset))
                        .colored(group.color.get())
                        .lineWidth(WIDTH);
            }
            prevT = nextT;
        }
        // When the point list holds no SignalBoundary, nothing is drawn at all.
        if (prevBoundary == null)
            return;
        // The stretch after the last boundary takes that boundary's node2-side group and runs to t
        // = 1.
        SignalEdgeGroup group = groups.get(prevBoundary.getGroup(node2));
        if (group != null)
            outliner.showLine(edge, at(graph, edge, prevT + 1 / 16d / totalLength, yOffset), at(graph, edge, 1, yOffset))
                    .colored(group.color.get())
                    .lineWidth(WIDTH);
    }

    private static void showCurveWithSignals(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge,
                                             Map<UUID, SignalEdgeGroup> groups, Vec3 yOffset) {
        Outliner outliner = Outliner.getInstance();
        Iterator<TrackEdgePoint> iterator = edge.getEdgeData()
                .getPoints()
                .iterator();
        SignalBoundary boundary = nextBoundary(iterator);
        if (boundary == null)
            return;
        // The colour starts as the first boundary's node1-side group; if that group is unknown,
        // the whole curve is left undrawn by this method.
        SignalEdgeGroup initialSignalGroup = groups.get(boundary.getGroup(node1));
        if (initialSignalGroup == null)
            return;
        double segmentLength = boundary.getLocationOn(edge);
        Color segmentColor = initialSignalGroup.color.get();

        Vec3 prev = null;
        BezierConnection turn = edge.getTurn();
        for (int i = 0; i <= turn.getSegmentCount(); i++) {
            double t = i * 1f / turn.getSegmentCount();
            Vec3 current = at(graph, edge, t, yOffset);
            if (prev != null) {
                // When a sample's distance along the curve passes the current boundary, the chord
                // is cut 0.125 block before the boundary and resumes 0.125 block after it. At most
                // one boundary is consumed per sample step.
                if (boundary != null && t * turn.getLength() > segmentLength) {
                    current = at(graph, edge, (segmentLength - 0.125) / turn.getLength(), yOffset);
                    outliner.showLine(Pair.of(edge, prev), prev, current)
                            .colored(segmentColor)
                            .lineWidth(WIDTH);
                    current = at(graph, edge, (segmentLength + 0.125) / turn.getLength(), yOffset);
                    prev = current;
                    // The colour switches to the node2-side group only if that id is known,
                    // otherwise the previous colour carries on.
                    UUID nextGroup = boundary.getGroup(node2);
                    if (nextGroup != null && groups.containsKey(nextGroup))
                        segmentColor = groups.get(nextGroup).color.get();
                    boundary = nextBoundary(iterator);
                    // Once the boundaries run out, the boundary != null check stops any further
                    // cuts, whatever segmentLength holds.
                    segmentLength = boundary == null ? 0 : boundary.getLocationOn(edge);
                }
                outliner.showLine(Pair.of(edge, prev), prev, current)
                        .colored(segmentColor)
                        .lineWidth(WIDTH);
            }
            prev = current;
        }
    }

    /**
     * Skips other edge point types and returns null once the iterator is exhausted.
     */
    private static SignalBoundary nextBoundary(Iterator<TrackEdgePoint> iterator) {
        while (iterator.hasNext()) {
            TrackEdgePoint next = iterator.next();
            if (next instanceof SignalBoundary boundary)
                return boundary;
        }
        return null;
    }

    private static SignalEdgeGroup singleGroup(TrackGraph graph, EdgeData data, Map<UUID, SignalEdgeGroup> groups) {
        // A null id or an id missing from the map both yield null, and callers then draw nothing.
        UUID id = data.getEffectiveEdgeGroupId(graph);
        return id == null ? null : groups.get(id);
    }

    /** 轨之逻辑位 → 世界位. 元位移轨含 sub-level 位移矩阵, 必经此视方位. */
    private static Vec3 at(TrackGraph graph, TrackEdge edge, double t, Vec3 yOffset) {
        // Every point is taken in node1's frame, so both ends of the edge share one sub-level
        // transform.
        return worldOf(edge.node1.getLocation(), edge.getPosition(graph, t).add(yOffset));
    }

    private static Vec3 worldOf(TrackNodeLocation frame, Vec3 local) {
        SubLevel sub = RailSeams.clientHostOf(frame);
        // Off a sub-level, the logical position is already the world position.
        if (sub == null)
            return local;
        Vector3d w = sub.logicalPose().transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(w.x, w.y, w.z);
    }
}
