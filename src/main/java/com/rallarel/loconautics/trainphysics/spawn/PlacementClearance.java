package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The one meaning of "these cars fit": would any car's footprint land on a train already
 * registered on the level.
 */
public final class PlacementClearance {

    private PlacementClearance() {
    }

    /** Each span is trimmed by this much at both ends, at most half its length. */
    private static final double END_INSET = 0.5;
    /** Closest approach between two spans below which they count as touching. */
    private static final double MIN_DISTANCE = 0.5;

    private static final double EPSILON = 1.0e-9;

    /** The clearance footprint of one car: a segment along its facing. */
    public record Span(Vec3 from, Vec3 to) {
    }

    @Nullable
    public static Span between(@Nullable Vec3 a, @Nullable Vec3 b) {
        if (a == null || b == null) {
            return null;
        }
        Vec3 axis = b.subtract(a);
        double length = axis.length();
        // A near-zero span is returned untrimmed, which avoids dividing by its length.
        if (length < EPSILON) {
            return new Span(a, b);
        }
        // Spans shorter than twice the inset shrink to their midpoint instead of inverting.
        Vec3 trim = axis.scale(Math.min(END_INSET, length / 2) / length);
        // For example, length 3 trims 0.5 at each end, leaving 2. Length 0.6 trims 0.3 at each end
        // and collapses to its midpoint.
        return new Span(a.add(trim), b.subtract(trim));
    }

    /** The footprint of one car: a span {@code bodies} long, centred between the two wheel
     *  positions and along their axis, or null when the wheels coincide. */
    @Nullable
    public static Span extent(@Nullable Vec3 wheelFront, @Nullable Vec3 wheelBack, double bodies) {
        if (wheelFront == null || wheelBack == null) {
            return null;
        }
        Vec3 axis = wheelFront.subtract(wheelBack);
        // Coinciding wheels give no axis to lay the body along.
        if (axis.lengthSqr() < EPSILON) {
            return null;
        }
        // For example, wheels at x=4 and x=0 with bodies 6 give centre 2 and a raw span from -1 to
        // 5, trimmed to -0.5 to 4.5.
        Vec3 half = axis.normalize().scale(bodies / 2);
        Vec3 center = wheelFront.add(wheelBack).scale(0.5);
        return between(center.subtract(half), center.add(half));
    }

    /**
     * The first train one of {@code cars} would land on, judged from the nominal seats: car
     * {@code i} is laid at {@code seats[i]}, and a seat that cannot resolve contributes no
     * footprint. Trains in {@code cars} are ignored. Returns null when the set clears.
     */
    @Nullable
    public static SableTrain blocker(ServerLevel level, List<SableTrain> cars,
                                     List<TrackGraphLocation> seats, Vec3 up) {
        // Cars of the candidate set never count as blocking each other or themselves.
        Set<UUID> ownTrains = new HashSet<>();
        for (SableTrain car : cars) {
            ownTrains.add(car.id());
        }
        // Cars or seats beyond the shorter of the two lists are not checked.
        for (int i = 0; i < cars.size() && i < seats.size(); i++) {
            SableTrain car = cars.get(i);
            if (car.car().carriage() == null) {
                continue;
            }
            RailCarriage nominal = RailCarriage.at(seats.get(i), up,
                    car.car().carriage().bogeySpacing(), 0);
            Span footprint = nominal == null ? null
                    : extent(nominal.leadingPos(), nominal.trailingPos(),
                            TrainLength.carLength(level, car));
            SableTrain blocker = footprint == null ? null : blocker(level, footprint, ownTrains);
            if (blocker != null) {
                return blocker;
            }
        }
        return null;
    }

    /** The first registered, non-ghost train on this level, outside {@code ignoredTrains},
     *  whose footprint comes within {@link #MIN_DISTANCE} of the candidate, or null. */
    @Nullable
    public static SableTrain blocker(ServerLevel level, Span footprint, Set<java.util.UUID> ignoredTrains) {
        for (SableTrain other : SableTrainRegistry.all()) {
            // Trains on another level, ghost trains and trains without a car never block.
            if (other.level() != level || other.isGhost() || other.car() == null) {
                continue;
            }
            if (ignoredTrains.contains(other.id())) {
                continue;
            }
            Span there = spanOf(level, other);
            // Squared distances are compared, so MIN_DISTANCE 0.5 becomes a threshold of 0.25.
            if (there != null && distanceSqr(footprint, there) < MIN_DISTANCE * MIN_DISTANCE) {
                return other;
            }
        }
        return null;
    }

    /** A registered car's footprint: laid on its rail while it is railed, otherwise along the
     *  hull's current facing from its bogey anchor. */
    @Nullable
    private static Span spanOf(ServerLevel level, SableTrain train) {
        double length = TrainLength.carLength(level, train);
        RailCarriage rail = train.car().carriage();
        // A derailed or trackless car's carriage no longer tells where it is; use the hull.
        if (rail != null && !train.isDerailed() && !train.isTrackless()) {
            Span railed = extent(rail.leadingPos(), rail.trailingPos(), length);
            // Null when the rail wheels coincide; the hull facing is used instead.
            if (railed != null) {
                return railed;
            }
        }
        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        if (sub == null) {
            return null;
        }
        Vector3d anchor = SableTrainSpawner.bogeyAnchorWorld(sub, train.car());
        Vec3 facing = SableTrainSpawner.currentFacing(sub, train.car());
        Vec3 center = new Vec3(anchor.x, anchor.y, anchor.z);
        Vec3 half = facing.scale(length / 2);
        return between(center.subtract(half), center.add(half));
    }

    /** Minimum squared distance between two segments. */
    private static double distanceSqr(Span a, Span b) {
        Vec3 d1 = a.to().subtract(a.from());
        Vec3 d2 = b.to().subtract(b.from());
        Vec3 r = a.from().subtract(b.from());
        double lengthA = d1.dot(d1);
        double lengthB = d2.dot(d2);
        double f = d2.dot(r);
        double s;
        double t;
        // Both segments are points, so the distance is simply between their starts.
        if (lengthA <= EPSILON && lengthB <= EPSILON) {
            return r.lengthSqr();
        } else if (lengthA <= EPSILON) {
            s = 0;
            t = Mth.clamp(f / lengthB, 0, 1);
        } else {
            double c = d1.dot(r);
            if (lengthB <= EPSILON) {
                s = Mth.clamp(-c / lengthA, 0, 1);
                t = 0;
            } else {
                double cross = d1.dot(d2);
                double denom = lengthA * lengthB - cross * cross;
                // A denominator near zero means parallel segments. s starts at 0 and t is solved
                // for that point.
                s = denom > EPSILON ? Mth.clamp((cross * f - c * lengthB) / denom, 0, 1) : 0;
                t = (cross * s + f) / lengthB;
                // A t outside [0, 1] is clamped to the nearer end of b, and s is recomputed for
                // that endpoint.
                if (t < 0) {
                    t = 0;
                    s = Mth.clamp(-c / lengthA, 0, 1);
                } else if (t > 1) {
                    t = 1;
                    s = Mth.clamp((cross - c) / lengthA, 0, 1);
                }
            }
        }
        Vec3 near1 = a.from().add(d1.scale(s));
        Vec3 near2 = b.from().add(d2.scale(t));
        return near1.distanceToSqr(near2);
    }
}
