package com.rallarel.loconautics.trainphysics.rail;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * What the track ahead of a train's nose does: slopes, curves, seams between
 * hosts and the gap past the end of the graph, read off Create's track graph.
 */
public final class TrackAhead {

    /** Default distance scanned ahead, in blocks. */
    public static final double DEFAULT_RANGE = 256.0D;

    /** Furthest scan range. */
    public static final double MAX_RANGE = 1024.0D;

    /** Default slope change, in degrees, that counts as a change. */
    public static final double DEFAULT_SLOPE_DELTA = 1.0D;

    /** How far past the end of the graph to look for more rail. */
    private static final double GAP_RANGE = 12.0D;

    /** Smallest turn, in degrees, that counts as a curve. */
    private static final double MIN_CURVE_DEGREES = 1.0D;

    /** Stops a runaway walk regardless of the requested distance. */
    private static final int MAX_PIECES = 4096;

    private TrackAhead() {
    }

    /**
     * One stretch of track ahead: a rail edge, or a seam between hosts.
     *
     * @param start     distance from the nose to the piece's start
     * @param length    distance the piece spans; the first one is shortened to start at the nose
     * @param host      the sub-level carrying the piece, null on world track
     * @param seam      whether the piece bridges two hosts
     * @param turn      whether the piece is a curved rail
     * @param fromWorld world position of the piece's start
     * @param toWorld   world position of the piece's end
     * @param fromDir   world direction of travel at the start
     * @param toDir     world direction of travel at the end
     */
    public record Piece(double start, double length, UUID host, boolean seam, boolean turn,
                        Vec3 fromWorld, Vec3 toWorld, Vec3 fromDir, Vec3 toDir) {
        double end() {
            return start + length;
        }
    }

    /** Where the rail runs out: the distance from the nose, the world position, the host. */
    public record End(double distance, Vec3 world, UUID host) {
    }

    /** A bend ahead; {@code degrees} is negative to the left. */
    public record Curve(double distance, double length, double degrees, double radius, UUID host) {
    }

    /** The grade (in degrees, positive uphill) changes from {@code from} to {@code to}. */
    public record SlopeChange(double distance, double from, double to) {
    }

    /**
     * The track moves from one host to another (null is world track): across a welded seam
     * ({@code joined}) or, past the end of the graph, across a gap to rail the train would have
     * to bridge.
     */
    public record TrackChange(double distance, UUID from, UUID to, boolean joined, double gap, Vec3 world) {
    }

    /**
     * The track ahead of a train's nose, as far as it was scanned.
     *
     * @param startHost the host of the track under the nose, null on world track
     * @param pieces    the stretches in order from the nose
     * @param changes   host changes in order of distance
     * @param end       where the rail runs out within the range, or null
     */
    public record Report(UUID startHost, List<Piece> pieces, List<TrackChange> changes, End end, double range) {
    }

    /**
     * Walks the nose carriage's track graph ahead of the nose for {@code range} blocks, keeping the
     * straightest way through junctions. Null when the train is not on a graph.
     */
    public static Report scan(SableTrain train, double range) {
        range = Mth.clamp(range, 0.0D, MAX_RANGE);
        TravellingPoint nose = TrainStations.nosePoint(train);
        RailCarriage rail = TrainStations.noseRail(train);
        TrackGraph graph = rail == null ? null : rail.graph();
        if (nose == null || nose.edge == null || graph == null) {
            return null;
        }
        List<Piece> pieces = new ArrayList<>();
        List<TrackChange> changes = new ArrayList<>();
        TrackNode from = nose.node1;
        TrackNode to = nose.node2;
        TrackEdge edge = nose.edge;
        double startT = Mth.clamp(edge.incrementT(0.0D, nose.position), 0.0D, 1.0D);
        double covered = 0.0D;
        End end = null;
        while (covered < range && pieces.size() < MAX_PIECES) {
            Piece piece = piece(graph, edge, from, to, startT, covered);
            if (!pieces.isEmpty()) {
                Piece last = pieces.get(pieces.size() - 1);
                // A host change is reported where the new host's track begins; a seam before it is
                // the joint that was crossed.
                if (!Objects.equals(last.host(), piece.host()) && !piece.seam()) {
                    changes.add(new TrackChange(piece.start(), hostBefore(pieces), piece.host(), true,
                            last.seam() ? last.length() : 0.0D, piece.fromWorld()));
                }
            }
            pieces.add(piece);
            covered = piece.end();
            startT = 0.0D;
            TrackEdge next = straightest(graph, edge, from, to);
            if (next == null) {
                end = new End(covered, piece.toWorld(), piece.host());
                TrackChange gap = gapPast(graph, piece, covered);
                if (gap != null) {
                    changes.add(gap);
                }
                break;
            }
            from = to;
            to = next.node2 == from ? next.node1 : next.node2;
            edge = next;
        }
        UUID startHost = pieces.isEmpty() ? null : pieces.get(0).host();
        return new Report(startHost, pieces, changes, end != null && end.distance() <= range ? end : null, range);
    }

    private static UUID hostBefore(List<Piece> pieces) {
        for (int i = pieces.size() - 1; i >= 0; i--) {
            if (!pieces.get(i).seam()) {
                return pieces.get(i).host();
            }
        }
        return pieces.get(0).host();
    }

    private static Piece piece(TrackGraph graph, TrackEdge edge, TrackNode from, TrackNode to, double startT,
                               double covered) {
        boolean seam = RailSeams.isSeam(from.getLocation(), to.getLocation());
        double length = seam ? RailSeams.seamLength(from.getLocation(), to.getLocation()) : edge.getLength();
        length *= 1.0D - startT;
        Vec3 fromWorld;
        Vec3 toWorld;
        Vec3 fromDir;
        Vec3 toDir;
        if (seam) {
            fromWorld = RailSeams.worldPosOf(from.getLocation());
            toWorld = RailSeams.worldPosOf(to.getLocation());
            Vec3 across = toWorld.subtract(fromWorld);
            fromDir = toDir = across.lengthSqr() < 1.0E-9D
                    ? RailSeams.worldDirOf(from.getLocation(), edge.getDirection(true))
                    : across.normalize();
        } else {
            fromWorld = RailSeams.worldPointOf(from.getLocation(), edge.getPosition(graph, startT));
            toWorld = RailSeams.worldPointOf(from.getLocation(), edge.getPosition(graph, 1.0D));
            fromDir = RailSeams.worldDirOf(from.getLocation(), edge.getDirectionAt(startT));
            toDir = RailSeams.worldDirOf(from.getLocation(), edge.getDirectionAt(1.0D));
        }
        return new Piece(covered, length, RailSeams.hostIdOf(from.getLocation()), seam, edge.isTurn(),
                fromWorld, toWorld, fromDir, toDir);
    }

    /** The edge leaving {@code to} that bends least from the way the train is going; null at an end. */
    private static TrackEdge straightest(TrackGraph graph, TrackEdge edge, TrackNode from, TrackNode to) {
        Map<TrackNode, TrackEdge> exits = graph.getConnectionsFrom(to);
        if (exits == null) {
            return null;
        }
        Vec3 heading = RailSeams.worldDirOf(from.getLocation(), edge.getDirectionAt(1.0D));
        TrackEdge best = null;
        double bestDot = 0.0D;
        for (Map.Entry<TrackNode, TrackEdge> exit : exits.entrySet()) {
            if (exit.getKey() == from) {
                continue;
            }
            TrackEdge candidate = exit.getValue();
            Vec3 dir = RailSeams.worldDirOf(to.getLocation(), candidate.getDirection(true));
            double dot = heading.dot(dir);
            // Only a way on, never a reversal.
            if (dot > bestDot) {
                best = candidate;
                bestDot = dot;
            }
        }
        return best;
    }

    /** Rail of another graph straight ahead within {@link #GAP_RANGE} of the end, if any. */
    private static TrackChange gapPast(TrackGraph graph, Piece last, double covered) {
        Vec3 at = last.toWorld();
        Vec3 dir = last.toDir();
        TrackChange best = null;
        for (TrackGraph other : com.simibubi.create.Create.RAILWAYS.trackNetworks.values()) {
            if (other == graph) {
                continue;
            }
            for (var location : other.getNodes()) {
                Vec3 world = RailSeams.worldPosOf(location);
                Vec3 offset = world.subtract(at);
                double ahead = offset.dot(dir);
                // Nearly on the line ahead: at most one block off to the side.
                if (ahead <= 0.0D || ahead > GAP_RANGE || offset.lengthSqr() - ahead * ahead > 1.0D) {
                    continue;
                }
                if (best == null || ahead < best.gap()) {
                    best = new TrackChange(covered + ahead, last.host(), RailSeams.hostIdOf(location), false,
                            ahead, world);
                }
            }
        }
        return best;
    }

    /** The first bend of at least {@link #MIN_CURVE_DEGREES}, consecutive curved rails turning the same way counted as one. */
    public static Curve nextCurve(Report report) {
        List<Piece> pieces = report.pieces();
        for (int i = 0; i < pieces.size(); i++) {
            Piece first = pieces.get(i);
            if (!first.turn()) {
                continue;
            }
            double degrees = turnDegrees(first);
            double length = first.length();
            int j = i + 1;
            while (j < pieces.size() && pieces.get(j).turn()
                    && Math.signum(turnDegrees(pieces.get(j))) == Math.signum(degrees)) {
                degrees += turnDegrees(pieces.get(j));
                length += pieces.get(j).length();
                j++;
            }
            if (Math.abs(degrees) >= MIN_CURVE_DEGREES) {
                double radius = length / Math.toRadians(Math.abs(degrees));
                return new Curve(first.start(), length, degrees, radius, first.host());
            }
            i = j - 1;
        }
        return null;
    }

    /** Horizontal turn over a piece, negative to the left. */
    private static double turnDegrees(Piece piece) {
        Vec3 a = piece.fromDir();
        Vec3 b = piece.toDir();
        double cross = a.z * b.x - a.x * b.z;
        double dot = a.x * b.x + a.z * b.z;
        return -Math.toDegrees(Math.atan2(cross, dot));
    }

    /** The grade in degrees {@code distance} blocks ahead; null past the scanned track. */
    public static Double slopeAt(Report report, double distance) {
        for (Piece piece : report.pieces()) {
            if (distance <= piece.end()) {
                double t = piece.length() <= 0.0D ? 0.0D : Mth.clamp((distance - piece.start()) / piece.length(), 0.0D, 1.0D);
                return grade(piece.fromDir().lerp(piece.toDir(), t));
            }
        }
        return null;
    }

    private static double grade(Vec3 dir) {
        return Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)));
    }

    /** The first place, sampled each block, where the grade differs from the nose's by {@code minDelta} or more. */
    public static SlopeChange nextSlopeChange(Report report, double minDelta) {
        Double here = slopeAt(report, 0.0D);
        if (here == null) {
            return null;
        }
        List<Piece> pieces = report.pieces();
        double length = pieces.get(pieces.size() - 1).end();
        for (double d = 1.0D; d <= length; d += 1.0D) {
            Double there = slopeAt(report, d);
            if (there != null && Math.abs(there - here) >= minDelta) {
                return new SlopeChange(d, here, there);
            }
        }
        return null;
    }

    /** The nearest change of host ahead, or null. */
    public static TrackChange firstChange(Report report) {
        return report.changes().isEmpty() ? null : report.changes().get(0);
    }

    /** The nearest change onto sub-level track ({@code toSubLevel}) or onto world track. */
    public static TrackChange nextChange(Report report, boolean toSubLevel) {
        for (TrackChange change : report.changes()) {
            if ((change.to() != null) == toSubLevel) {
                return change;
            }
        }
        return null;
    }
}
