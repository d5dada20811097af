/*
 * Keeps a carriage or bogey on a Create track graph as three travelling points: leading, trailing
 * and a seed midway. They move each tick by the speed set beforehand. Building places the seed,
 * then the two end points half the spacing either side of it. tick moves the front point in the
 * travel direction first, with a selector that decides junction exits, then moves the seed and the
 * back point by the distance actually covered, replaying the front's exits from ownTurns.
 * Position, tangent and up are read from these points through RailSeams, and orientationTo turns
 * them into the body rotation.
 */
package com.rallarel.loconautics.trainphysics.rail;

import com.rallarel.loconautics.compat.railways.RailwaysSwitches;
import com.rallarel.loconautics.common.track.TrackProfile;
import com.rallarel.loconautics.foundation.debug.SteerTrace;
import com.rallarel.loconautics.trainphysics.portal.PortalFrame;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackMaterial;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A carriage's (or one bogey's) place on a Create track graph: a leading and a trailing
 * {@link TravellingPoint} {@link #bogeySpacing()} apart along the track, with a seed point between
 * them. The points move together by the speed set before each {@link #tick()}; at junctions they
 * choose an exit from, in order, the turn log of the consist's leader, the point they follow, the
 * planned path, the steer target and the shared turn memory.
 *
 * <p>Graph positions are in the frame of the track's host: plain world track, or a sub-level plot
 * (track carried on a moving body). World-space answers go through {@link RailSeams}.
 */
public final class RailCarriage {

    /** Centre, unit tangent and unit normal of the rail at a point, in world space. */
    public record PointFrame(Vector3d c, Vector3d t, Vector3d n) {
    }

    /** Distance from a rail end within which a point counts as at the railhead. */
    private static final double END_EPSILON = 1.0e-3;

    /**
     * Replaced by the live graph on each tick and by the surviving graph after a weld, so the
     * points can outlive the graph they were made on.
     */
    private TrackGraph graph;
    private TravellingPoint leading;
    private TravellingPoint trailing;
    private TravellingPoint seed;
    /**
     * Fallback up for when the leading point gives no usable track normal.
     */
    private Vec3 upNormal;
    /**
     * Never negative; clamped in the constructor.
     */
    private final double spacing;

    /**
     * Signed distance moved per tick(); a positive value moves toward the leading point.
     */
    private double speed;
    private double travelIntent;
    /**
     * Whether the last tick moved with the sign of travelIntent, or the intent was zero; a leader
     * writes to the turn log only while this holds.
     */
    private boolean intentAgrees = true;
    /**
     * Chooses which point portalWithin probes from; only setLastTravelSign changes it.
     */
    private double lastTravelSign = 1.0;
    private boolean reachedEnd;
    /** The point that stopped at a track end, for the outward direction of the railhead. */
    private TravellingPoint endPoint;
    /**
     * Whether the move that stopped at an end was forward, so the end reached is the stopped
     * point's node2 rather than its node1.
     */
    private boolean endForward;
    private boolean independent;

    /**
     * Taken from the world chord direction when built by seededAt, or copied by
     * adoptReferenceFrame.
     */
    private Vector3d referenceForward;
    private Vector3d referenceUp = new Vector3d(0, 1, 0);

    /** The dimension the carriage calls home; points in any other are past a portal. */
    private ResourceKey<Level> home;
    private PortalFrame portal;
    /**
     * The first non-seam portal the points ran into during the last tick; cleared at the start of
     * each tick and when setPortal takes the same portal.
     */
    private PortalFrame pendingPortal;

    private Vec3 steerTarget;
    private String junctionTag;
    private TravellingPoint follow;
    private List<Couple<TrackNode>> path;
    private TurnMemory turnMemory;
    private TurnMemory.BogeyId turnId;
    private TurnLog turnLog;
    private boolean turnLead;
    /**
     * For a leader, the ledger index after its last record; for a follower, the next entry to
     * replay.
     */
    private long turnCursor;

    /**
     * Exits the front point took, by junction location, so the seed and the back point take the
     * same ones; an entry goes once the back point has passed its junction.
     */
    private final Map<TrackNodeLocation, TrackNodeLocation> ownTurns = new HashMap<>();

    /**
     * home comes from the dimension of the seed's node1; without one home stays null, and isFar
     * then never reports a point as far.
     */
    private RailCarriage(TrackGraph graph, TravellingPoint seed, Vec3 upNormal, double spacing) {
        this.graph = graph;
        // The seed is copied so later travel never moves the caller's point.
        this.seed = copy(seed);
        this.upNormal = upNormal == null ? new Vec3(0, 1, 0) : upNormal;
        this.spacing = Math.max(0.0, spacing);
        TrackNodeLocation at = seed.node1 == null ? null : seed.node1.getLocation();
        this.home = at == null ? null : at.dimension;
    }

    // ── construction ───────────────────────────────────────────────────────────

    /**
     * A carriage centred {@code offset} along the edge from a graph location, its points
     * {@code spacing} apart. Null when the location's edge is not on its graph.
     */
    @Nullable
    public static RailCarriage at(TrackGraphLocation location, Vec3 upNormal, double spacing, double offset) {
        // Null when the location cannot be turned into a point on its edge.
        TravellingPoint point = RailFollower.pointAt(location);
        return point == null ? null : seededAt(point, location.graph, upNormal, spacing, offset);
    }

    /**
     * A carriage centred {@code offset} along the track from a seed point, its points
     * {@code spacing} apart. Null without a seed or graph.
     */
    @Nullable
    public static RailCarriage seededAt(TravellingPoint seed, TrackGraph graph, Vec3 upNormal,
                                        double spacing, double offset) {
        if (seed == null || seed.edge == null || graph == null) return null;
        RailCarriage carriage = new RailCarriage(graph, seed, upNormal, spacing);
        // The offset moves the seed with straight(), which takes the straightest exit without
        // noting it, before the end points are placed around it. Offsets under 1e-9 skip the
        // travel.
        if (Math.abs(offset) > 1.0e-9) carriage.seed.travel(graph, offset, carriage.straight(),
                carriage.seed.ignoreEdgePoints(), carriage.seed.ignoreTurns(), carriage.seed.ignorePortals());
        carriage.placePoints();
        Vec3 fwd = carriage.forward();
        // The body-local forward axis is the world chord direction at build time; +X is used only
        // when forward() gives null.
        carriage.referenceForward = fwd == null ? new Vector3d(1, 0, 0) : new Vector3d(fwd.x, fwd.y, fwd.z);
        return carriage;
    }

    /**
     * The route option whose exit continues {@code route}: the leg from the junction to the next
     * node of a route pair. Null when none of the options is on the route.
     */
    @Nullable
    public static Map.Entry<TrackNode, TrackEdge> pickAlong(List<Couple<TrackNode>> route, TrackGraph graph,
                                                            List<Map.Entry<TrackNode, TrackEdge>> options) {
        if (route == null || options == null) return null;
        // Route steps are scanned in order, so the earliest step any option matches wins. An
        // option matches a step when its edge starts at the step's first node and its exit is the
        // step's second node.
        for (Couple<TrackNode> step : route) {
            for (Map.Entry<TrackNode, TrackEdge> option : options) {
                TrackEdge edge = option.getValue();
                // Matched by location, since graphs merge and split and swap their node objects.
                if (sameNode(edge.node1, step.getFirst()) && sameNode(option.getKey(), step.getSecond()))
                    return option;
            }
        }
        return null;
    }

    private static boolean sameNode(TrackNode a, TrackNode b) {
        // Identity first, then location, so nodes from a merged or split graph still compare
        // equal.
        return a == b || a != null && b != null && a.getLocation().equals(b.getLocation());
    }

    /** Puts the leading and trailing points half the spacing either side of the seed. */
    private void placePoints() {
        leading = copy(seed);
        trailing = copy(seed);
        // ownTurns is emptied so exits from an earlier placement are not replayed; the exits noted
        // while placing the ends are the ones the seed and back point replay on later ticks.
        ownTurns.clear();
        leading.travel(graph, spacing / 2, straightRecording(), leading.ignoreEdgePoints(),
                leading.ignoreTurns(), leading.ignorePortals());
        trailing.travel(graph, -spacing / 2, straightRecording(), trailing.ignoreEdgePoints(),
                trailing.ignoreTurns(), trailing.ignorePortals());
    }

    private static TravellingPoint copy(TravellingPoint p) {
        if (p == null) return null;
        // Only node pair, edge, position and upside-down are carried into the copy.
        return new TravellingPoint(p.node1, p.node2, p.edge, p.position, p.upsideDown);
    }

    // ── graph state ────────────────────────────────────────────────────────────

    public TrackGraph graph() {
        return graph;
    }

    public TravellingPoint leading() {
        return leading;
    }

    public TravellingPoint trailing() {
        return trailing;
    }

    /** A copy of the point midway between the leading and trailing points. */
    public TravellingPoint seedPoint() {
        return copy(seed);
    }

    public double bogeySpacing() {
        return spacing;
    }

    public boolean isIndependent() {
        return independent;
    }

    public void setIndependent(boolean independent) {
        this.independent = independent;
    }

    /** Whether both points still sit on edges of the graph. */
    public boolean edgesValid() {
        return validOn(leading) && validOn(trailing);
    }

    private boolean validOn(TravellingPoint p) {
        if (graph == null || p == null || p.edge == null || p.node1 == null || p.node2 == null) return false;
        // The nodes are looked up again by location, since the point's node objects may come from
        // a graph that has since merged or split. The point is valid only if this graph still
        // connects those two locations.
        TrackNode n1 = graph.locateNode(p.node1.getLocation());
        TrackNode n2 = graph.locateNode(p.node2.getLocation());
        return n1 != null && n2 != null && graph.getConnection(Couple.create(n1, n2)) != null;
    }

    /** Whether the last move stopped at a track end. */
    public boolean reachedEnd() {
        return reachedEnd;
    }

    /** Forgets the track-end stop, so the next tick tries to move again. */
    public void unstick() {
        reachedEnd = false;
        endPoint = null;
        pendingPortal = null;
        // Clearing blocked lets the points travel again on the next tick.
        if (leading != null) leading.blocked = false;
        if (trailing != null) trailing.blocked = false;
    }

    /** The track material under the leading point. */
    public TrackMaterial trackMaterial() {
        // Uses the trailing point when the leading one has no edge.
        TravellingPoint p = leading != null && leading.edge != null ? leading : trailing;
        return p == null || p.edge == null ? null : p.edge.getTrackMaterial();
    }

    public TrackProfile trackProfile() {
        TrackMaterial material = trackMaterial();
        // No material under either point gives the standard profile.
        return material == null ? TrackProfile.STANDARD : TrackProfile.of(material);
    }

    public boolean isOnMonorail() {
        return trackProfile().isMonorail();
    }

    /** Whether either point is on a curved edge. */
    public boolean isOnCurve() {
        return leading != null && leading.edge != null && leading.edge.isTurn()
                || trailing != null && trailing.edge != null && trailing.edge.isTurn();
    }

    /** The sub-level carrying the track under the leading point, or null for world track. */
    @Nullable
    public ServerSubLevel activeSub() {
        return leading == null || leading.node1 == null ? null : RailSeams.serverHostOf(leading.node1.getLocation());
    }

    /** Whether the track lies in a sub-level plot whose body is not loaded. */
    public boolean railHostMissing() {
        return leading != null && leading.node1 != null && RailSeams.hostBodyMissing(leading.node1.getLocation());
    }

    /** The tilt of the track's host body from upright, in radians; 0 on world track. */
    public double hostTilt() {
        ServerSubLevel host = activeSub();
        if (host == null) return 0.0;
        // World up is rotated by the host's orientation, and the angle to vertical comes from its
        // y over its length; the clamp keeps acos defined under rounding. For example, up
        // (0,0.7071,0.7071) gives acos(0.7071), about 0.785 rad.
        Vector3d up = host.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        return Math.acos(Math.max(-1.0, Math.min(1.0, up.y / Math.max(1.0e-9, up.length()))));
    }

    // ── world geometry ─────────────────────────────────────────────────────────

    /** World position of a point on this carriage's graph; a point past the portal is brought back through it. */
    public Vec3 worldPointOf(TravellingPoint p) {
        if (p == null || p.edge == null) return null;
        // The position is read on the point's live graph in its host's frame, then mapped to world
        // through the host of node1.
        Vec3 local = p.getPosition(RailSeams.liveGraphOf(p, graph));
        Vec3 world = RailSeams.worldPointOf(p.node1.getLocation(), local);
        // A point in a dimension other than home is mapped back through the portal, so both ends
        // are given in one frame.
        return portal != null && isFar(p) ? portal.toNear(world) : world;
    }

    @Nullable
    public Vec3 leadingPos() {
        return worldPointOf(leading);
    }

    @Nullable
    public Vec3 trailingPos() {
        return worldPointOf(trailing);
    }

    /** The leading point's world position, else the trailing one's. */
    public Vec3 leadingRailPos() {
        Vec3 p = leadingPos();
        return p != null ? p : trailingPos();
    }

    /** World midpoint of the leading and trailing points, or null when either is off an edge. */
    @Nullable
    public Vector3d center() {
        Vec3 a = leadingPos();
        Vec3 b = trailingPos();
        if (a == null || b == null) return null;
        // Null when either end point is off an edge.
        return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z).mul(0.5);
    }

    /** The centre as a Vec3, or the seed's world position when a point is off an edge. */
    public Vec3 moveCenter() {
        Vector3d c = center();
        // Falls back to the seed's position when either end gives no position.
        return c != null ? new Vec3(c.x, c.y, c.z) : worldPointOf(seed);
    }

    /** Unit world direction from the trailing to the leading point; the edge tangent when they meet. */
    public Vec3 forward() {
        Vec3 a = leadingPos();
        Vec3 b = trailingPos();
        // A chord under about 3e-5 blocks falls back to the edge tangent, and then to +X.
        if (a != null && b != null && a.distanceToSqr(b) > 1.0e-9) return a.subtract(b).normalize();
        Vec3 tangent = edgeTangent();
        return tangent != null ? tangent : new Vec3(1, 0, 0);
    }

    /** Unit world tangent of the leading point's edge at its position, node1 toward node2. */
    @Nullable
    public Vec3 edgeTangent() {
        TravellingPoint p = leading != null && leading.edge != null ? leading : trailing;
        if (p == null || p.edge == null) return null;
        double length = p.edge.getLength();
        // A zero-length edge has no parameter, so its start direction is used.
        Vec3 local = length <= 0 ? p.edge.getDirection(true) : p.edge.getDirectionAt(tAt(p));
        Vec3 world = RailSeams.isSeam(p.node1.getLocation(), p.node2.getLocation())
                // A seam's ends lie in different frames: its way runs across, world end to world end.
                ? RailSeams.worldPosOf(p.node2.getLocation()).subtract(RailSeams.worldPosOf(p.node1.getLocation()))
                : RailSeams.worldDirOf(p.node1.getLocation(), local);
        // A direction too short to normalise gives null.
        return world == null || world.lengthSqr() < 1.0e-12 ? null : world.normalize();
    }

    private static double tAt(TravellingPoint p) {
        double length = p.edge.getLength();
        if (length <= 0) return 0;
        // On a straight edge the parameter is position over length: 3 on a 12-block edge gives
        // 0.25.
        if (!p.edge.isTurn()) return Math.max(0, Math.min(1, p.position / length));
        // A curve's parameter is not proportional to distance; step it from the start.
        return Math.max(0, Math.min(1, p.edge.incrementT(0, p.position)));
    }

    /** World up of the track at the leading point, else the up the carriage was made with. */
    public Vec3 upNormal() {
        TravellingPoint p = leading != null && leading.edge != null ? leading : null;
        // Only the leading point with a non-zero edge is read; the trailing point is never used
        // here.
        if (p != null && p.edge.getLength() > 0) {
            Vec3 n = p.edge.getNormal(graph, tAt(p));
            Vec3 world = n == null ? null : RailSeams.worldDirOf(p.node1.getLocation(), n);
            if (world != null && world.lengthSqr() > 1.0e-9) return world.normalize();
        }
        return upNormal;
    }

    /** The body-local axis the car runs along, fixed when the carriage was built. */
    public Vector3d referenceForward() {
        // Returns a copy, so callers cannot change the stored axis.
        return new Vector3d(referenceForward);
    }

    /** The body-local up axis. */
    public Vector3d referenceUp() {
        return new Vector3d(referenceUp);
    }

    /** Keeps another carriage's body-local frame, so a rebuilt car faces as it did. */
    public void adoptReferenceFrame(@Nullable RailCarriage reference) {
        if (reference == null) return;
        // The getters return copies, so this carriage keeps its own vectors.
        referenceForward = reference.referenceForward();
        referenceUp = reference.referenceUp();
    }

    /**
     * The body orientation that turns the local reference axes onto a world tangent and the
     * track's up.
     */
    public Quaterniond orientationTo(Vector3d tangent) {
        Vector3d t = new Vector3d(tangent);
        // A near-zero tangent is replaced by the chord direction.
        if (t.lengthSquared() < 1.0e-12) {
            Vec3 f = forward();
            t.set(f.x, f.y, f.z);
        }
        t.normalize();
        Vec3 u0 = upNormal();
        Vector3d up = new Vector3d(u0.x, u0.y, u0.z);
        // Up is made square to the tangent; a tangent along up falls back to world up.
        up.sub(new Vector3d(t).mul(up.dot(t)));
        // When the tangent runs along track up, world up minus its tangent part is used. For
        // example, t=(0,0,1) with up (0,0,1) squares to zero, and the fallback gives (0,1,0).
        if (up.lengthSquared() < 1.0e-9) up.set(0, 1, 0).sub(new Vector3d(t).mul(t.y));
        up.normalize();
        // Side is tangent cross up, completing a right-handed world basis.
        Vector3d side = new Vector3d(t).cross(up).normalize();
        Vector3d rf = new Vector3d(referenceForward).normalize();
        // The reference up is squared to the reference forward, so both bases are orthonormal and
        // their product is a pure rotation.
        Vector3d ru = new Vector3d(referenceUp).sub(new Vector3d(rf).mul(referenceUp.dot(rf))).normalize();
        Vector3d rs = new Vector3d(rf).cross(ru).normalize();
        // World basis times the transpose of the local basis maps each local axis onto its world
        // counterpart.
        Matrix3d world = new Matrix3d(t, up, side);
        Matrix3d local = new Matrix3d(rf, ru, rs).transpose();
        // The result is normalised against rounding left by the matrix product.
        return new Quaterniond().setFromNormalized(world.mul(local)).normalize();
    }

    /** The orientation along the chord from the trailing to the leading point. */
    public Quaterniond chordFrameQuaternion() {
        Vec3 f = forward();
        return orientationTo(new Vector3d(f.x, f.y, f.z));
    }

    /** The rail frame at the centre, along the given tangent; null when the centre is unknown. */
    @Nullable
    public PointFrame railFrame(Vector3d tangent) {
        Vector3d c = center();
        if (c == null) return null;
        Vector3d t = tangent == null || tangent.lengthSquared() < 1.0e-12
                ? new Vector3d(forward().x, forward().y, forward().z) : new Vector3d(tangent).normalize();
        Vec3 u = upNormal();
        Vector3d n = new Vector3d(u.x, u.y, u.z);
        n.sub(new Vector3d(t).mul(n.dot(t)));
        // A track up parallel to the tangent falls back to plain world up, without squaring.
        if (n.lengthSquared() < 1.0e-9) n.set(0, 1, 0);
        return new PointFrame(c, t, n.normalize());
    }

    // ── rail ends ──────────────────────────────────────────────────────────────

    /** The world direction off the rail end the carriage stopped at, or null when not at an end. */
    @Nullable
    public Vec3 railheadOutward() {
        // Null unless the last end stop recorded its point and edge.
        if (!reachedEnd || endPoint == null || endPoint.edge == null) return null;
        Vec3 local = endPoint.edge.getDirection(!endForward);
        // After a forward stop, the direction at the edge's node2 end is used as is; after a
        // backward stop, the node1-end direction is flipped. Either way the result points off the
        // rail.
        Vec3 world = RailSeams.worldDirOf(endPoint.node1.getLocation(), endForward ? local : local.scale(-1));
        return world == null ? null : world.normalize();
    }

    /** Whether a point lies within {@code distance} of a track end. */
    public boolean railheadWithin(double distance) {
        return nearEnd(leading, distance) || nearEnd(trailing, distance);
    }

    private boolean nearEnd(TravellingPoint p, double distance) {
        if (p == null || p.edge == null || graph == null) return false;
        double length = p.edge.getLength();
        // Counts only when the nearby node is a railhead by RailSeams, not an ordinary node
        // between edges. For example, position 0.4 on a 10-block edge with distance 0.5 is near
        // node1.
        return p.position <= distance && RailSeams.railheadOf(graph, p.node1) != null
                || length - p.position <= distance && RailSeams.railheadOf(graph, p.node2) != null;
    }

    // ── portals ────────────────────────────────────────────────────────────────

    public PortalFrame portal() {
        return portal;
    }

    /** Takes a portal frame; the side it calls near becomes home. */
    public void setPortal(@Nullable PortalFrame frame) {
        this.portal = frame;
        // The portal's near dimension becomes home, so isFar now judges the points against it.
        if (frame != null) home = frame.nearDim();
        // A pending stop for this same portal is dropped once the portal is held.
        if (frame != null && frame.samePortal(pendingPortal)) pendingPortal = null;
    }

    public void clearPortal() {
        portal = null;
        pendingPortal = null;
    }

    /** A portal the last move stopped in front of, not yet taken on; null otherwise. */
    @Nullable
    public PortalFrame pendingPortal() {
        return pendingPortal;
    }

    /** Whether the point lies past the portal, in a dimension other than home. */
    public boolean isFar(TravellingPoint p) {
        if (p == null || p.node1 == null || home == null) return false;
        // On an inter-dimensional edge, a point past its start belongs to node2's dimension;
        // otherwise node1 decides.
        TrackNode at = p.edge != null && p.edge.isInterDimensional() && p.position > 0 ? p.node2 : p.node1;
        ResourceKey<Level> dim = at.getLocation().dimension;
        return dim != null && !dim.equals(home);
    }

    public boolean anyPointFar() {
        return isFar(leading) || isFar(trailing);
    }

    /** The first portal within {@code reach} along the travel direction, or null. */
    @Nullable
    public PortalFrame portalWithin(double reach) {
        // Probes from a copy of the point at the front for lastTravelSign.
        TravellingPoint front = lastTravelSign >= 0 ? leading : trailing;
        if (front == null || front.edge == null || graph == null) return null;
        TravellingPoint probe = copy(front);
        PortalFrame[] found = new PortalFrame[1];
        // A sign of zero probes forward. selector(probe, false) only reads ownTurns, so probing
        // leaves the carriage's points and recorded exits as they were.
        probe.travel(graph, Math.copySign(reach, lastTravelSign == 0 ? 1 : lastTravelSign), selector(probe, false),
                probe.ignoreEdgePoints(), probe.ignoreTurns(), crossing -> {
                    // Seams neither stop the probe nor count as portals; the first real portal is
                    // recorded and stops it.
                    if (RailSeams.isSeam(crossing)) return false;
                    found[0] = PortalFrame.of(graph, crossing, home);
                    return true;
                });
        return found[0];
    }

    // ── steering inputs ────────────────────────────────────────────────────────

    /** Prefers, at junctions, the exit leading toward this point. */
    public void followPoint(TravellingPoint point) {
        // Copied, so later travel of the caller's point does not shift the target.
        this.follow = copy(point);
    }

    public void clearFollowPoint() {
        this.follow = null;
    }

    /** A world direction to favour at junctions; null drops it. */
    public void setSteerTarget(@Nullable Vec3 target) {
        this.steerTarget = target;
    }

    /** Label of the junction choice, kept for the steer trace. */
    public void setJunctionTag(String tag) {
        this.junctionTag = tag;
    }

    public void setTurnMemory(TurnMemory memory, TurnMemory.BogeyId id) {
        this.turnMemory = memory;
        this.turnId = id;
    }

    /** Shares a turn ledger: the leader writes its junction exits, the others replay them. */
    public void setTurnLog(TurnLog log, boolean lead) {
        // A new log, or one whose head is behind the cursor, resets the cursor: to the head for a
        // leader and to 0 for a follower, which then replays from the start. A leader's cursor is
        // then set to the head on every call.
        if (log != turnLog || log.head() < turnCursor) turnCursor = lead ? log.head() : 0;
        this.turnLog = log;
        this.turnLead = lead;
        if (lead) turnCursor = log.head();
    }

    /** The next ledger entry this follower will replay. */
    public long turnCursor() {
        return turnCursor;
    }

    public void setPath(@Nullable List<Couple<TrackNode>> path) {
        // Copied, so the caller's list is never trimmed.
        this.path = path == null ? null : new ArrayList<>(path);
    }

    /** The planned route still ahead, or null without one. */
    @Nullable
    public List<Couple<TrackNode>> remainingPath() {
        return path;
    }

    public void clearPath() {
        path = null;
    }

    // ── motion ─────────────────────────────────────────────────────────────────

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /** The movement the driver asked for, before corrections; its sign sets the junction side. */
    public void setTravelIntent(double intent) {
        this.travelIntent = intent;
    }

    public double lastTravelSign() {
        return lastTravelSign;
    }

    public void setLastTravelSign(double sign) {
        this.lastTravelSign = sign;
    }

    /** Re-centres the carriage on a point, possibly of another graph. */
    public void recenterOn(TravellingPoint point, TrackGraph onGraph) {
        if (point == null || point.edge == null) return;
        // A null graph keeps the current one.
        if (onGraph != null) graph = onGraph;
        seed = copy(point);
        // placePoints also empties ownTurns, so no exits from the old placement carry over.
        placePoints();
    }

    /** Puts the trailing and leading points where given, the seed midway. */
    public void seatPoints(TravellingPoint trailingPoint, TravellingPoint leadingPoint) {
        if (trailingPoint == null || leadingPoint == null) return;
        trailing = copy(trailingPoint);
        leading = copy(leadingPoint);
        // The seed is found by moving half the spacing from the trailing point with a selector
        // that does not decide; ownTurns is left as it is.
        seed = copy(trailingPoint);
        seed.travel(graph, spacing / 2, selector(seed, false), seed.ignoreEdgePoints(), seed.ignoreTurns(),
                seed.ignorePortals());
    }

    /**
     * Moves the points by the speed along the track. The front point in the direction of travel
     * moves first and chooses the exits; the others take the same ones. A point stopped at a track
     * end stops the others at the same distance, and marks {@link #reachedEnd()}.
     */
    public void tick() {
        // Nothing moves with a missing graph or point, or at a speed under 1e-12, and reachedEnd
        // keeps its value.
        if (graph == null || leading == null || trailing == null || Math.abs(speed) < 1.0e-12) return;
        // The leading point's live graph replaces the stored one first, so all three points travel
        // on the graph the track now belongs to.
        TrackGraph live = RailSeams.liveGraphOf(leading, graph);
        if (live != null) graph = live;
        boolean forward = speed > 0;
        // A correction against the intended travel never writes the leader's ledger.
        intentAgrees = travelIntent == 0 || travelIntent > 0 == forward;
        // The front is the point in the direction of travel: leading when speed is positive.
        TravellingPoint front = forward ? leading : trailing;
        TravellingPoint back = forward ? trailing : leading;

        pendingPortal = null;
        // All three travels run between beginTravel and endTravel.
        RailwaysSwitches.beginTravel(leading, trailing);
        // Only the front decides exits; the distance it actually covers, shorter when blocked, is
        // what the seed and back point move.
        double moved = front.travel(graph, speed, selector(front, true), front.ignoreEdgePoints(),
                front.ignoreTurns(), portalListener());
        boolean blocked = front.blocked;
        // reachedEnd is set only on a blocked move that fell short, and is otherwise kept until
        // unstick. A short stop with a pending portal is a portal stop, not an end. For example,
        // speed 0.5, 0.2 moved and no portal sets reachedEnd and keeps the front as endPoint.
        if (blocked && Math.abs(moved) < Math.abs(speed)) {
            reachedEnd = pendingPortal == null;
            if (reachedEnd) {
                endPoint = copy(front);
                endForward = forward;
            }
        }
        // The seed moves before the back point so it can read the front's exits while they are
        // still in ownTurns; the back point moves last and removes each exit it uses.
        seed.travel(graph, moved, selector(seed, false), seed.ignoreEdgePoints(), seed.ignoreTurns(),
                portalListener());
        back.travel(graph, moved, selector(back, false, true), back.ignoreEdgePoints(), back.ignoreTurns(),
                portalListener());
        RailwaysSwitches.endTravel();
        // Runs after the move, so the path is trimmed to wherever the front now is.
        consumePath();
    }

    /** Drops the route steps the front point has already passed. */
    private void consumePath() {
        if (path == null || path.isEmpty()) return;
        // Steps before the one the front is on are dropped; if no step matches, the whole path is
        // kept.
        TravellingPoint front = speed >= 0 ? leading : trailing;
        for (int i = 0; i < path.size(); i++) {
            Couple<TrackNode> step = path.get(i);
            // A step matches the front's edge in either direction.
            boolean onStep = sameNode(step.getFirst(), front.node1) && sameNode(step.getSecond(), front.node2)
                    || sameNode(step.getFirst(), front.node2) && sameNode(step.getSecond(), front.node1);
            if (onStep) {
                path = new ArrayList<>(path.subList(i, path.size()));
                return;
            }
        }
    }

    /** Seams are crossed freely; a real portal is crossed only once this carriage holds it. */
    private TravellingPoint.IPortalListener portalListener() {
        return crossing -> {
            // A true result stops the point. A crossable seam passes; any other seam stops it like
            // a track end.
            if (RailSeams.isSeam(crossing)) return !RailSeams.crossable(crossing);
            // A portal already held passes; any other stops the point, and only the first one is
            // kept as pending.
            if (portal != null && portal.isPortal(crossing)) return false;
            if (pendingPortal == null) pendingPortal = PortalFrame.of(graph, crossing, home);
            return true;
        };
    }

    private TravellingPoint.ITrackSelector straight() {
        // Takes the straightest exit with no heading and notes nothing; used only to move the seed
        // by the build offset.
        return (g, pair) -> straightest(pair.getFirst(), pair.getSecond(), null);
    }

    /** The straightest exit, noted so the other points of this carriage take it as well. */
    private TravellingPoint.ITrackSelector straightRecording() {
        return (g, pair) -> {
            // An exit already noted at this junction is reused; otherwise the straightest is
            // chosen and noted.
            Map.Entry<TrackNode, TrackEdge> known = ownTurnFrom(pair.getSecond(), false);
            if (known != null) return known;
            Map.Entry<TrackNode, TrackEdge> pick = straightest(pair.getFirst(), pair.getSecond(), null);
            noteOwnTurn(pick);
            return pick;
        };
    }

    /**
     * The exit chooser for one point: the front point decides and notes its choice, the other
     * points replay it.
     */
    private TravellingPoint.ITrackSelector selector(TravellingPoint self, boolean decides) {
        return selector(self, decides, false);
    }

    /** As above; the back point ({@code last}) uses up the exits it replays. */
    private TravellingPoint.ITrackSelector selector(TravellingPoint self, boolean decides, boolean last) {
        return (g, pair) -> {
            boolean forward = pair.getFirst();
            List<Map.Entry<TrackNode, TrackEdge>> options = pair.getSecond();
            // An exit the carriage already noted at this junction wins over every other choice,
            // for the deciding point too.
            Map.Entry<TrackNode, TrackEdge> own = ownTurnFrom(options, last);
            if (own != null) return own;
            Map.Entry<TrackNode, TrackEdge> pick = decides ? decide(self, forward, options) : null;
            // Points that do not decide and have nothing noted head toward the follow point, then
            // take the straightest exit.
            if (pick == null) pick = towardFollow(options);
            if (pick == null) pick = straightest(forward, options, self);
            // Only the deciding point notes exits, so ownTurns holds the front's choices.
            if (decides) noteOwnTurn(pick);
            return pick;
        };
    }

    private Map.Entry<TrackNode, TrackEdge> ownTurnFrom(List<Map.Entry<TrackNode, TrackEdge>> options, boolean useUp) {
        if (ownTurns.isEmpty() || options.isEmpty()) return null;
        // The options' edges all start at the junction, so the first edge's node1 location keys
        // it; the exit is matched by the option's key location.
        TrackNodeLocation junction = options.get(0).getValue().node1.getLocation();
        // With useUp the entry is removed, so the back point uses each exit once.
        TrackNodeLocation exit = useUp ? ownTurns.remove(junction) : ownTurns.get(junction);
        if (exit == null) return null;
        for (Map.Entry<TrackNode, TrackEdge> option : options)
            if (option.getKey().getLocation().equals(exit)) return option;
        return null;
    }

    private void noteOwnTurn(Map.Entry<TrackNode, TrackEdge> pick) {
        if (pick != null) ownTurns.put(pick.getValue().node1.getLocation(), pick.getKey().getLocation());
    }

    /** The front point's choice at a junction, by the priorities of the class comment. */
    private Map.Entry<TrackNode, TrackEdge> decide(TravellingPoint self, boolean forward,
                                                   List<Map.Entry<TrackNode, TrackEdge>> options) {
        Map.Entry<TrackNode, TrackEdge> pick = null;
        String how = null;
        // A follower replays the leader's ledger, one entry per junction.
        if (turnLog != null && !turnLead) {
            // A matched entry advances the cursor by one; an entry not among the options leaves
            // the cursor for a later junction.
            TrackNode crumb = turnLog.at(turnCursor);
            if (crumb != null) {
                for (Map.Entry<TrackNode, TrackEdge> option : options) {
                    if (sameNode(option.getKey(), crumb)) {
                        pick = option;
                        how = "replayed leader";
                        turnCursor++;
                        break;
                    }
                }
            }
        }
        if (pick == null && (pick = towardFollow(options)) != null) how = "followed";
        // The route choice is worked out even when another rule already picked, because turn
        // memory is handed it below.
        Map.Entry<TrackNode, TrackEdge> planned = pickAlong(path, graph, options);
        if (pick == null && planned != null) {
            pick = planned;
            how = "route";
        }
        if (pick == null && steerTarget != null && (pick = alongSteer(options)) != null) how = "steered";
        if (pick == null) {
            Map.Entry<TrackNode, TrackEdge> fallback = straightest(forward, options, self);
            boolean remembered = turnMemory != null && turnId != null && self.edge != null;
            // With memory, an identity and an edge under the point, memory settles between the
            // straightest exit and the route; otherwise the straightest wins.
            pick = remembered ? turnMemory.settle(self.edge, forward, options, fallback, planned, turnId) : fallback;
            how = remembered ? "memory" : "straight";
        } else if (turnMemory != null && turnId != null && self.edge != null) {
            // A choice made by an earlier rule is still passed to memory as both the pick and the
            // plan; the result is not used.
            turnMemory.settle(self.edge, forward, options, pick, pick, turnId);
        }
        // The leader records only moves that agree with the intent, and its cursor becomes the
        // returned index plus one.
        if (turnLog != null && turnLead && intentAgrees && pick != null) turnCursor = turnLog.record(pick.getKey()) + 1;
        if (pick != null) SteerTrace.pick(this, how + (junctionTag == null ? "" : " " + junctionTag), options.size(),
                pick.getKey().getLocation().toString());
        return pick;
    }

    /** The exit toward the followed point: its own edge, else the one ending nearest it. */
    private Map.Entry<TrackNode, TrackEdge> towardFollow(List<Map.Entry<TrackNode, TrackEdge>> options) {
        // Nothing to follow, or a followed point off an edge, gives null so the next rule decides.
        if (follow == null || follow.edge == null) return null;
        for (Map.Entry<TrackNode, TrackEdge> option : options) {
            TrackNode exit = option.getKey();
            // An exit at either node of the followed point's edge wins at once.
            if (sameNode(exit, follow.node1) || sameNode(exit, follow.node2)) return option;
        }
        Vec3 target = follow.getPosition(graph);
        Map.Entry<TrackNode, TrackEdge> best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<TrackNode, TrackEdge> option : options) {
            // Otherwise the exit node nearest the followed position by squared distance wins; ties
            // keep the earlier option.
            double d = option.getKey().getLocation().getLocation().distanceToSqr(target);
            if (d < bestDist) {
                bestDist = d;
                best = option;
            }
        }
        return best;
    }

    /** The exit best lined up with the steer target direction. */
    private Map.Entry<TrackNode, TrackEdge> alongSteer(List<Map.Entry<TrackNode, TrackEdge>> options) {
        Map.Entry<TrackNode, TrackEdge> best = null;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Map.Entry<TrackNode, TrackEdge> option : options) {
            TrackEdge edge = option.getValue();
            // Each exit's direction at its node2 end is mapped to world through the host of its
            // start node; an exit with no world direction is skipped.
            Vec3 dir = RailSeams.worldDirOf(edge.node1.getLocation(), edge.getDirection(false));
            if (dir == null) continue;
            // Only the horizontal parts count. The steer target's length scales every score alike,
            // so it does not change the pick. For example, target (1,0,0) scores an exit heading
            // (0.6,0,0.8) at 0.6 and one heading (1,0,0) at 1.
            double dot = dir.x * steerTarget.x + dir.z * steerTarget.z;
            if (dot > bestDot) {
                bestDot = dot;
                best = option;
            }
        }
        return best;
    }

    /** The exit bending least from the edge the point is on. */
    private static Map.Entry<TrackNode, TrackEdge> straightest(boolean forward,
                                                               List<Map.Entry<TrackNode, TrackEdge>> options,
                                                               @Nullable TravellingPoint self) {
        if (options.isEmpty()) return null;
        Vec3 heading = null;
        if (self != null && self.edge != null)
            heading = forward ? self.edge.getDirection(false) : self.edge.getDirection(true).scale(-1);
        Map.Entry<TrackNode, TrackEdge> best = options.get(0);
        // Without a point on an edge, the first option is taken.
        if (heading == null) return best;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Map.Entry<TrackNode, TrackEdge> option : options) {
            // Each exit's start direction is compared with the heading; the highest dot, the least
            // bend, wins, and ties keep the earlier option.
            double dot = heading.dot(option.getValue().getDirection(true));
            if (dot > bestDot) {
                bestDot = dot;
                best = option;
            }
        }
        return best;
    }

    // ── hopping onto other rail ────────────────────────────────────────────────

    /** Probes for rail of another graph ahead of an ended rail. */
    public SableRailHop.Probe railAheadProbe(ServerLevel level, ServerSubLevel self, Vec3 probe, Vec3 outward,
                                             Vec3 up, boolean sweep) {
        // Probes with a reach of 1.0 from this carriage's graph and the sub-level carrying its
        // track.
        return SableRailHop.probe(level, graph, activeSub(), self, probe, outward, up, 1.0, sweep);
    }

    /** The rail found ahead, or null. */
    @Nullable
    public SableRailHop.Result railAheadTarget(ServerLevel level, ServerSubLevel self, Vec3 probe, Vec3 outward,
                                               Vec3 up, boolean sweep) {
        SableRailHop.Probe found = railAheadProbe(level, self, probe, outward, up, sweep);
        return found == null ? null : found.hit();
    }

    /**
     * Welds the rail end this carriage stopped at to the nearest node of the rail found ahead, so
     * the points can run on. True when a seam now joins them.
     */
    public boolean weldAheadTo(SableRailHop.Result target) {
        // Needs a recorded end point, so it only works after a stop at a track end.
        if (target == null || target.graph() == null || target.location() == null || endPoint == null) return false;
        // The stopped end is node2 after forward travel and node1 after backward.
        TrackNode end = endForward ? endPoint.node2 : endPoint.node1;
        Couple<TrackNodeLocation> edge = target.location().edge;
        TrackNode a = target.graph().locateNode(edge.getFirst());
        TrackNode b = target.graph().locateNode(edge.getSecond());
        if (end == null || a == null && b == null) return false;
        Vec3 from = RailSeams.worldPosOf(end.getLocation());
        // Takes the nearer of the target edge's two nodes in world space, or the only one found;
        // at equal distance a wins.
        TrackNode near = a == null ? b : b == null ? a
                : RailSeams.worldPosOf(a.getLocation()).distanceToSqr(from)
                        <= RailSeams.worldPosOf(b.getLocation()).distanceToSqr(from) ? a : b;
        TrackMaterial material = trackMaterial();
        boolean welded = RailSeams.weld(graph, end, target.graph(), near, material);
        if (welded) {
            // The smaller graph was merged into the larger; follow the survivor.
            if (graph.locateNode(end.getLocation()) == null) graph = target.graph();
            // unstick clears the end stop, so the next tick moves on across the new seam.
            unstick();
        }
        return welded;
    }

    @Override
    public String toString() {
        Vector3d c = center();
        // Prints the world centre, or "off edge" when either point has no position.
        return "RailCarriage[" + (c == null ? "off edge" : String.format("%.2f %.2f %.2f", c.x, c.y, c.z))
                + " spacing " + spacing + (independent ? " independent" : "") + (reachedEnd ? " ended" : "") + "]";
    }
}
