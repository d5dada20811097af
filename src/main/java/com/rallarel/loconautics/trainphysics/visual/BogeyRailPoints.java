/*
 * Turns the rail link stored on a bogey into world-space chord points for rendering on the client.
 * tick, or the first chordAt, resolves the link's graph, edges and distances on the client's track
 * graph into graph-space points and caches them per bogey. chordAt then places those points
 * through the host sub-level's render pose every frame, and worldFrame builds the bogey model's
 * rotation from the chord. Node lookups by net id go through a per-graph index that is rebuilt
 * when the node count changes.
 */
package com.rallarel.loconautics.trainphysics.visual;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * The client's view of the rail under a train bogey: the two track points of the rail link the
 * server stored on the bogey ({@link BogeyYawVisual#getRailLink}), found on the client's copy of
 * the track graph. Points are kept in the graph's own space per tick and placed in the world per
 * frame, so a rail laid on a moving sub-level follows its host smoothly.
 */
@OnlyIn(Dist.CLIENT)
public final class BogeyRailPoints {

    /**
     * The rail chord in world space: the leading and trailing points, the track's up normal there,
     * and whether the rail last travelled backwards (the chord then points from lead to trail).
     */
    public record Chord(Vec3 lead, Vec3 trail, Vec3 up, boolean flipped) {
        /** The unit direction of travel along the chord, or null when its ends coincide. */
        @Nullable
        public Vec3 forward() {
            // When flipped, the direction runs from lead to trail instead of from trail to lead.
            Vec3 d = flipped ? trail.subtract(lead) : lead.subtract(trail);
            return d.lengthSqr() < 1e-12 ? null : d.normalize();
        }
    }

    /** The chord in graph space, as last read by {@link #tick}, with the host it lies on. */
    private record Points(Vec3 lead, Vec3 trail, Vec3 up, boolean flipped, @Nullable UUID host) {
    }

    /** A graph's nodes by net id, with the node count they were read at. */
    private record NodeIndex(int count, Map<Integer, TrackNode> byNetId) {
    }

    /**
     * Weak keys let block entities that are gone drop out without explicit removal; the
     * synchronized wrapper is needed because WeakHashMap itself is not thread-safe.
     */
    private static final Map<AbstractBogeyBlockEntity, Points> POINTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by graph id; entries are replaced on rebuild and never removed here.
     */
    private static final Map<UUID, NodeIndex> NODES = new ConcurrentHashMap<>();

    private BogeyRailPoints() {
    }

    /** Per client tick: reads the bogey's rail points afresh, or forgets them when it has no rail. */
    public static void tick(AbstractBogeyBlockEntity be) {
        Points points = read(be);
        // Forgetting the points makes chordAt try a fresh read instead of posing a stale rail.
        if (points == null) POINTS.remove(be);
        else POINTS.put(be, points);
    }

    /**
     * The bogey's rail chord in the world for this frame, or null when the bogey has no rail link
     * or its track is not known on the client.
     */
    @Nullable
    public static Chord chordAt(AbstractBogeyBlockEntity be, ClientSubLevel sub) {
        Points points = POINTS.get(be);
        if (points == null) {
            // A bogey not ticked yet is read at once, so its first frame is already posed.
            points = read(be);
            if (points == null) return null;
            POINTS.put(be, points);
        }
        ClientSubLevel host = hostOf(points);
        // With no matching host, the stored points are already world coordinates.
        if (host == null) return new Chord(points.lead(), points.trail(), points.up(), points.flipped());
        Pose3dc pose = host.renderPose();
        return new Chord(pose.transformPosition(points.lead()), pose.transformPosition(points.trail()),
                pose.transformNormal(points.up()), points.flipped());
    }

    /**
     * The world rotation that turns a bogey model's along-track axis (+Z) onto the chord's
     * direction of travel and its +Y onto the track's up.
     */
    public static Quaternionf worldFrame(Chord chord, Quaternionf dest) {
        Vec3 forward = chord.forward();
        if (forward == null) return dest.identity();
        // A zero-length up falls back to world up.
        Vec3 up = chord.up().lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : chord.up().normalize();
        // right is up × forward; trueUp below is forward × right, which makes the three axes
        // orthogonal even when the track normal is tilted against the chord.
        Vec3 right = up.cross(forward);
        // A track normal along the chord cannot give a frame; the world up is used instead.
        if (right.lengthSqr() < 1e-9) right = new Vec3(0, 1, 0).cross(forward);
        // Reached only when forward is vertical as well, so no heading can be formed.
        if (right.lengthSqr() < 1e-9) return dest.identity();
        right = right.normalize();
        Vec3 trueUp = forward.cross(right);
        // JOML fills this constructor column by column, so the columns are right, trueUp and
        // forward and map model X, Y and Z onto them.
        Matrix3f basis = new Matrix3f(
                (float) right.x, (float) right.y, (float) right.z,
                (float) trueUp.x, (float) trueUp.y, (float) trueUp.z,
                (float) forward.x, (float) forward.y, (float) forward.z);
        // setFromNormalized relies on the basis being orthonormal, which the normalised cross
        // products above give.
        return dest.setFromNormalized(basis);
    }

    /** The sub-level the bogey's rail is laid on, or null when the rail is in the world. */
    @Nullable
    public static ClientSubLevel railHost(AbstractBogeyBlockEntity be) {
        Points points = POINTS.get(be);
        if (points == null) points = read(be);
        return points == null ? null : hostOf(points);
    }

    @Nullable
    private static ClientSubLevel hostOf(Points points) {
        if (points.host() == null) return null;
        // The host counts only if the sub-level now containing the lead point has the id recorded
        // at read time; otherwise null is returned and chordAt uses the points unchanged.
        ClientSubLevel host = Sable.HELPER.getContainingClient(points.lead());
        return host != null && points.host().equals(host.getUniqueId()) ? host : null;
    }

    @Nullable
    private static Points read(AbstractBogeyBlockEntity be) {
        BogeyYawVisual.Link link = BogeyYawVisual.getRailLink(be);
        Level level = be.getLevel();
        if (link == null || level == null) return null;
        // sided(level) picks the client-side railway data, so the graph is the client's copy of
        // the track.
        TrackGraph graph = Create.RAILWAYS.sided(level).trackNetworks.get(link.graphId());
        if (graph == null) return null;
        TrackEdge leadEdge = edge(graph, link.leadNode1(), link.leadNode2());
        TrackEdge trailEdge = edge(graph, link.trailNode1(), link.trailNode2());
        if (leadEdge == null || trailEdge == null) return null;
        // The same fraction gives the normal, so up is taken at the lead point.
        double leadT = along(leadEdge, link.leadPos());
        Vec3 lead = leadEdge.getPosition(graph, leadT);
        Vec3 trail = trailEdge.getPosition(graph, along(trailEdge, link.trailPos()));
        Vec3 up = leadEdge.getNormal(graph, leadT);
        // The host id is taken once per read, from the sub-level that contains the lead point.
        ClientSubLevel host = Sable.HELPER.getContainingClient(lead);
        return new Points(lead, trail, up == null ? new Vec3(0, 1, 0) : up, link.chordFlipped(),
                host == null ? null : host.getUniqueId());
    }

    /** The fraction along the edge for a distance along it, kept on the edge. */
    private static double along(TrackEdge edge, double distance) {
        double length = edge.getLength();
        // Example: 3 along a 4-long edge gives 0.75, 6 gives 1, and any distance on a zero-length
        // edge gives 0.
        return length <= 0 ? 0 : Math.max(0, Math.min(1, distance / length));
    }

    @Nullable
    private static TrackEdge edge(TrackGraph graph, int netId1, int netId2) {
        TrackNode node1 = node(graph, netId1);
        TrackNode node2 = node(graph, netId2);
        if (node1 == null || node2 == null) return null;
        // The edge is looked up in the node1-to-node2 direction; the result is null when those
        // nodes are not connected that way.
        return graph.getConnectionsFrom(node1).get(node2);
    }

    /** The graph's node with this net id; the index is rebuilt when the graph's node count changed. */
    @Nullable
    private static TrackNode node(TrackGraph graph, int netId) {
        int count = graph.getNodes().size();
        NodeIndex index = NODES.get(graph.id);
        // A missing index or a different node count triggers a full rebuild from the graph's node
        // locations.
        if (index == null || index.count() != count) {
            Map<Integer, TrackNode> byNetId = new HashMap<>();
            for (TrackNodeLocation location : graph.getNodes()) {
                TrackNode node = graph.locateNode(location);
                if (node != null) byNetId.put(node.getNetId(), node);
            }
            index = new NodeIndex(count, byNetId);
            NODES.put(graph.id, index);
        }
        return index.byNetId().get(netId);
    }
}
