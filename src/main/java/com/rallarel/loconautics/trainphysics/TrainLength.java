package com.rallarel.loconautics.trainphysics;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.spacing.CarExtent;
import com.rallarel.loconautics.trainphysics.spawn.ArticulationLinks;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Lays out a consist's axles and measures its cars and overall span, in blocks. Cars are looked up
 * by sub-level id; unloaded cars fall back to stored or bogey-based figures.
 */
public final class TrainLength {

    /** The gap kept between two coupled car bodies. */
    public static final double COUPLING_GAP = 0.0;

    /** One axle of one car, with its running offset along the consist. */
    public record BogeyPlace(UUID subLevelId, int carIndex, int bogeyIndex, BlockPos localPos, double offset,
            Vector3d world) {
    }

    private TrainLength() {
    }

    /**
     * The consist's axles laid out nose to tail. The chain is walked in coupling order from whichever car is asked
     * for, and the walk is reversed if it ends at the nose. Each axle's offset is the distance walked along the
     * axles up to it.
     */
    public static List<BogeyPlace> places(ServerLevel level, UUID anyId) {
        // Offsets are left at 0 here and filled in only after the walk has been turned nose first.
        List<BogeyPlace> walk = collect(level, anyId);
        // A walk whose first-to-last direction agrees with the nose direction ends at the nose.
        if (noseLast(level, anyId, walk)) {
            Collections.reverse(walk);
        }
        List<BogeyPlace> out = new ArrayList<>(walk.size());
        for (BogeyPlace place : walk) {
            // reach() reads the list being built, so each offset builds on the one before it in
            // nose-to-tail order. Axles at (0,0,0) and (3,0,4) get offsets 0 and 5.
            out.add(new BogeyPlace(place.subLevelId(), place.carIndex(), place.bogeyIndex(), place.localPos(),
                    reach(out, place.world()), place.world()));
        }
        return out;
    }

    /**
     * The length of the whole consist, in blocks. A single car is just its own length; otherwise it runs from the
     * outer end of the lead car to the outer end of the tail car.
     */
    public static double consistLength(ServerLevel level, UUID anyId) {
        if (level == null || anyId == null) {
            return 0;
        }
        List<SableTrain> cars = new ArrayList<>();
        for (UUID id : TrainConsist.orderedChain(level, anyId)) {
            SableTrain train = SableTrainRegistry.bySubLevel(id);
            if (train != null && train.car() != null) {
                cars.add(train);
            }
        }
        if (cars.isEmpty()) {
            return 0;
        }

        // Both ends plus each centre-to-centre spacing. For one car the two end reaches are both
        // half its length.
        double total = endReach(level, cars, true) + endReach(level, cars, false);
        for (int i = 1; i < cars.size(); i++) {
            total += centerSpacing(level, cars.get(i - 1), cars.get(i),
                    carLength(level, cars.get(i - 1)) / 2.0, carLength(level, cars.get(i)) / 2.0);
        }
        return cars.size() == 1 ? carLength(level, cars.get(0)) : total;
    }

    /**
     * How far the lead (or tail) car reaches out from its bogeys' midpoint on the side away from its neighbour.
     * The knuckle coupling it to the neighbour tells which side that is; without one, half the car's length is used.
     */
    public static double endReach(ServerLevel level, List<SableTrain> cars, boolean first) {
        SableTrain car = cars.get(first ? 0 : cars.size() - 1);
        double half = carLength(level, car) / 2.0;
        if (cars.size() < 2) {
            return half;
        }
        // The neighbour is the second car for the lead and the second-to-last car for the tail.
        double hinge = hingeOffset(level, car, cars.get(first ? 1 : cars.size() - 2));
        double[] reach = reaches(level, car);
        if (Double.isNaN(hinge) || reach == null) {
            return half;
        }
        // reach is {forward, backward, spacing}. A positive hinge means the knuckle lies forward,
        // so the outer end is backward. The result is never less than half the bogey spacing:
        // forward 6, backward 3, spacing 8 and hinge +5 give max(4, 3) = 4.
        return Math.max(reach[2] / 2.0, hinge > 0 ? reach[1] : reach[0]);
    }

    /**
     * Where the knuckle that joins this car to {@code neighbour} sits along this body's own length axis, in
     * blocks off its bogeys' midpoint. NaN if there is no such knuckle.
     */
    public static double hingeOffset(ServerLevel level, SableTrain car, SableTrain neighbour) {
        ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
        // bogeyMid divides by the bogey count, so an empty list has to stop here.
        if (sub == null || car.car().bogeys().isEmpty()) {
            return Double.NaN;
        }
        for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class)) {
            // Only the first connected knuckle whose partner is the neighbour counts.
            if (knuckle.isConnected() && neighbour.car().subLevelId().equals(knuckle.getPartnerSubLevelId())) {
                Vector3d axis = lengthAxis(car.car(), car.car().bogeys());
                Vector3d mid = bogeyMid(sub, car.car().bogeys());
                Vector3d hinge = knuckle.hingePlot();
                // Only x and z are projected, so the knuckle's height does not count.
                return (hinge.x - mid.x) * axis.x + (hinge.z - mid.z) * axis.z;
            }
        }
        return Double.NaN;
    }

    private static Vector3d bogeyMid(ServerSubLevel sub, List<SableTrain.Bogey> bogeys) {
        BlockPos center = sub.getPlot().getCenterBlock();
        Vector3d mid = new Vector3d();
        for (SableTrain.Bogey bogey : bogeys) {
            // The +0.5 puts each bogey at its block centre. Height is dropped.
            mid.add(center.getX() + bogey.localPos().getX() + 0.5, 0,
                    center.getZ() + bogey.localPos().getZ() + 0.5);
        }
        return mid.div(bogeys.size());
    }

    /**
     * The distance between two adjacent car bodies' centres.
     *
     * <p>
     * Hinged cars use the distance between their bogey anchors. Cars coupled by knuckles use both hinge offsets
     * plus a clearance. Otherwise the rail-measured gap between their reference bogeys is used, and failing that
     * the two half lengths.
     */
    public static double centerSpacing(ServerLevel level, SableTrain prev, SableTrain car,
            double prevHalf, double half) {
        ServerSubLevel subA = SubLevelData.resolve(level, prev.car().subLevelId());
        ServerSubLevel subB = SubLevelData.resolve(level, car.car().subLevelId());
        if (subA != null && subB != null
                && ArticulationLinks.hinged(level, prev.car().subLevelId(), car.car().subLevelId())) {
            // Hinged cars are checked first, so a hinge wins over knuckles and rail positions.
            return SableTrainSpawner.bogeyAnchorWorld(subA, prev.car())
                    .distance(SableTrainSpawner.bogeyAnchorWorld(subB, car.car()));
        }
        double fromPrev = hingeOffset(level, prev, car);
        double fromCar = hingeOffset(level, car, prev);
        if (!Double.isNaN(fromPrev) && !Double.isNaN(fromCar)) {
            // Offsets of +5 and -4 give 5 + 2 + 4 = 11. Only the size of each offset is used, not
            // its side.
            return Math.abs(fromPrev) + 2.0 + Math.abs(fromCar);
        }
        double measured = railMidGap(prev, car);
        // This last fallback treats the cars as two bodies touching end to end.
        return Double.isNaN(measured) ? prevHalf + COUPLING_GAP + half : measured;
    }

    /**
     * The distance between the two cars' first reference bogeys, or NaN if either is unknown.
     */
    private static double railMidGap(SableTrain a, SableTrain b) {
        Vector3d[] first = TrainRailAdvance.bogeyReference(null, a.car());
        Vector3d[] second = TrainRailAdvance.bogeyReference(null, b.car());
        return first == null || second == null ? Double.NaN : first[0].distance(second[0]);
    }

    /**
     * A consist's overall length from its car lengths, with the coupling gap between each pair of cars.
     */
    public static double rake(List<Double> carLengths) {
        double total = 0;
        for (double length : carLengths) {
            total += length;
        }
        // An empty list is 0. For n cars the gap is added n - 1 times: lengths 10, 12 and 8 give
        // 30 + 2 * COUPLING_GAP.
        return carLengths.isEmpty() ? 0
                : total + COUPLING_GAP
                        * (carLengths.size() - 1);
    }

    /**
     * Falls back to the bogey spacing (at least one block) when the car's extent is unknown.
     */
    public static double carLength(ServerLevel level, SableTrain train) {
        CarExtent extent = extentOf(level, train);
        if (extent == null) {
            // Same rule as spacingOf: no carriage counts as one block.
            return train.car().carriage() == null ? 1.0 : Math.max(1.0, train.car().carriage().bogeySpacing());
        }
        // Never shorter than the bogey spacing.
        return Math.max(spacingOf(train), 2.0 * extent.halfLength());
    }

    private static double spacingOf(SableTrain train) {
        return train.car().carriage() == null ? 1.0 : Math.max(1.0, train.car().carriage().bogeySpacing());
    }

    /** The live footprint if the car is loaded, else the stored one. */
    public static CarExtent extentOf(ServerLevel level, SableTrain train) {
        CarExtent live = measure(level, train);
        return live != null ? live : train.extent();
    }

    /**
     * The car's footprint measured along and across its length axis, about its bogeys' midpoint; null if the
     * sub-level is not loaded.
     */
    public static CarExtent measure(ServerLevel level, SableTrain train) {
        SableTrain.Car car = train.car();
        ServerSubLevel sub = SubLevelData.resolve(level, car.subLevelId());
        if (sub == null) {
            return null;
        }

        List<SableTrain.Bogey> bogeys = car.bogeys();
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        boolean bare = bogeys.isEmpty();
        // A car without bogeys uses +X and the box centre, since it has no length axis.
        Vector3d axis = bare ? new Vector3d(1, 0, 0) : lengthAxis(car, bogeys);
        Vector3d mid = bare
                ? new Vector3d((box.minX() + box.maxX() + 1) * 0.5, 0, (box.minZ() + box.maxZ() + 1) * 0.5)
                : bogeyMid(sub, bogeys);

        // Forward and backward start at 0, so neither goes negative even when the midpoint lies
        // outside the box.
        double forward = 0;
        double backward = 0;
        // Left and right start very low, so each takes the largest corner value even if that value
        // is negative.
        double left = -Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Bits 0 and 1 of i choose the x and z side, giving all four corners. The +1.0 turns
            // the inclusive max block into its far face.
            double x = (i & 1) == 0 ? box.minX() : box.maxX() + 1.0;
            double z = (i & 2) == 0 ? box.minZ() : box.maxZ() + 1.0;
            double along = (x - mid.x) * axis.x + (z - mid.z) * axis.z;
            // This is the along-axis direction turned a quarter turn in the horizontal plane.
            double across = -(x - mid.x) * axis.z + (z - mid.z) * axis.x;
            forward = Math.max(forward, along);
            backward = Math.max(backward, -along);
            left = Math.max(left, across);
            right = Math.max(right, -across);
        }
        // Without bogeys there is no length axis, so no reach along it is reported.
        if (bare) {
            forward = 0;
            backward = 0;
        }

        // Height is at least one block.
        return new CarExtent(forward, backward, left, right, Math.max(1.0, box.maxY() + 1.0 - box.minY()));
    }

    private static double[] reaches(ServerLevel level, SableTrain train) {
        CarExtent extent = extentOf(level, train);
        // endReach reads this as index 0 forward, 1 backward, 2 bogey spacing.
        return extent == null ? null : new double[] {
                extent.forward(), extent.backward(), spacingOf(train) };
    }

    /**
     * The car's width across its length axis, in blocks, at least one.
     */
    public static double carWidth(ServerLevel level, SableTrain train) {
        CarExtent extent = extentOf(level, train);
        return extent == null ? 1 : Math.max(1, extent.width());
    }

    /**
     * The car's height, in blocks, at least one.
     */
    public static double carHeight(ServerLevel level, SableTrain train) {
        CarExtent extent = extentOf(level, train);
        return extent == null ? 1 : Math.max(1, extent.height());
    }

    /** The widest car body in the consist, in blocks. */
    public static double consistWidth(ServerLevel level, UUID anyId) {
        // An empty or unreadable chain gives 0, not the one-block floor of a single car.
        double widest = 0;
        for (SableTrain car : carsOf(level, anyId)) {
            widest = Math.max(widest, carWidth(level, car));
        }
        return widest;
    }

    /** The tallest car body in the consist, in blocks. */
    public static double consistHeight(ServerLevel level, UUID anyId) {
        double tallest = 0;
        for (SableTrain car : carsOf(level, anyId)) {
            tallest = Math.max(tallest, carHeight(level, car));
        }
        return tallest;
    }

    private static List<SableTrain> carsOf(ServerLevel level, UUID anyId) {
        List<SableTrain> cars = new ArrayList<>();
        if (level == null || anyId == null) {
            return cars;
        }
        for (UUID id : TrainConsist.orderedChain(level, anyId)) {
            SableTrain train = SableTrainRegistry.bySubLevel(id);
            if (train != null && train.car() != null) {
                cars.add(train);
            }
        }
        return cars;
    }

    /**
     * The span of the whole consist's bounding boxes projected onto an axis, as {@code {min,max}}; {@code null}
     * for a zero axis or with no readable car.
     */
    public static double[] reachAlong(ServerLevel level, UUID anyId, Vec3 axis) {
        Vec3 unit = axis.normalize();
        // Vec3.normalize gives a zero vector for a near-zero axis, and this check catches that.
        if (unit.lengthSqr() < 1e-9) {
            return null;
        }
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (SableTrain car : carsOf(level, anyId)) {
            ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
            if (sub == null) {
                continue;
            }
            BoundingBox3ic box = sub.getPlot().getBoundingBox();
            // Bits 0, 1 and 2 choose the x, y and z side of all eight box corners. Each corner is
            // taken into world space before it is projected.
            for (int corner = 0; corner < 8; corner++) {
                Vector3d at = SubLevelData.worldOf(sub, new Vector3d(
                        (corner & 1) == 0 ? box.minX() : box.maxX() + 1.0,
                        (corner & 2) == 0 ? box.minY() : box.maxY() + 1.0,
                        (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1.0));
                double along = at.x * unit.x + at.y * unit.y + at.z * unit.z;
                low = Math.min(low, along);
                high = Math.max(high, along);
            }
        }
        // high < low only when no car resolved a sub-level.
        return high < low ? null : new double[] { low, high };
    }

    /**
     * How far a point sits from the middle of the consist's span along an axis, in blocks; NaN if the span is
     * unknown.
     */
    public static double toBodyMiddle(ServerLevel level, UUID anyId, Vec3 point, Vec3 axis) {
        double[] reach = reachAlong(level, anyId, axis);
        // For a span of [10, 30] and a point projecting to 25, the result is |25 - 20| = 5.
        return reach == null ? Double.NaN : Math.abs(point.dot(axis.normalize()) - (reach[0] + reach[1]) * 0.5);
    }

    /**
     * Horizontal unit axis along the carriage: its reference forward, else from the first to the last bogey,
     * else +X.
     */
    public static Vector3d lengthAxis(SableTrain.Car car, List<SableTrain.Bogey> bogeys) {
        Vector3d reference = car.carriage() == null ? null : car.carriage().referenceForward();
        if (reference != null) {
            Vector3d u = new Vector3d(reference.x, 0, reference.z);
            if (u.lengthSquared() > 1e-9) {
                return u.normalize();
            }
        }

        // Without a usable reference forward, bogeys must not be empty. The callers shown check
        // for this before calling.
        BlockPos a = bogeys.get(0).localPos();
        BlockPos b = bogeys.get(bogeys.size() - 1).localPos();
        Vector3d u = new Vector3d(b.getX() - a.getX(), 0, b.getZ() - a.getZ());
        // The height difference is dropped, and coincident end bogeys fall back to +X.
        if (u.lengthSquared() > 1e-9) {
            return u.normalize();
        }
        return new Vector3d(1, 0, 0);
    }

    /**
     * A car's bogeys ordered nose to tail. Given {@code ahead} (the last axle already walked), the bogey nearest
     * to it comes first; otherwise they are ordered along the car's nose axis, or simply reversed if there is none.
     */
    public static List<SableTrain.Bogey> noseToTail(SableTrain train, ServerSubLevel sub, Vector3d ahead) {
        // A copy is sorted, so the car's own list is left in its order.
        List<SableTrain.Bogey> ordered = new ArrayList<>(train.car().bogeys());
        if (ordered.size() < 2) {
            return ordered;
        }
        if (ahead != null) {
            // The bogey nearest the last walked axle comes first. Bogeys with no world position go
            // last.
            ordered.sort(Comparator.comparingDouble(b -> {
                Vector3d w = worldOf(sub, b);
                return w == null ? Double.MAX_VALUE : ahead.distanceSquared(w);
            }));
            return ordered;
        }
        Vector3d axis = noseAxis(train, sub, ordered);
        if (axis == null) {
            Collections.reverse(ordered);
            return ordered;
        }
        ordered.sort(Comparator.comparingDouble(b -> {
            Vector3d w = worldOf(sub, b);
            // The sort uses the negative dot product, so the bogey farthest along the nose axis
            // comes first.
            return w == null ? Double.MAX_VALUE : -axis.dot(w);
        }));
        return ordered;
    }

    /**
     * One axle's world position: its rail centre if it has one, else its block's position in the world.
     */
    public static Vector3d worldOf(ServerSubLevel sub, SableTrain.Bogey bogey) {
        Vector3d rail = bogey.rail() == null ? null : bogey.rail().center();
        // This can still return null, and collect skips such axles.
        return rail != null ? rail : SubLevelData.worldOfOffset(sub, bogey.localPos());
    }

    /** Every axle in the consist, car by car in chain order. */
    private static List<BogeyPlace> collect(ServerLevel level, UUID anyId) {
        List<BogeyPlace> out = new ArrayList<>();
        if (level == null || anyId == null) {
            return out;
        }
        List<UUID> chain = TrainConsist.orderedChain(level, anyId);
        // carIndex is the chain position, so skipped cars leave gaps in it. bogeyIndex likewise
        // keeps gaps for axles with no position.
        for (int carIndex = 0; carIndex < chain.size(); carIndex++) {
            UUID id = chain.get(carIndex);
            SableTrain train = SableTrainRegistry.bySubLevel(id);
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            if (train == null || train.car() == null || sub == null) {
                continue;
            }
            // Each car after the first starts from the axle nearest the last one already walked.
            // The first car ends with the axle nearest the next car, so its order follows the walk.
            Vector3d next = out.isEmpty() ? firstWorld(level, chain, carIndex + 1) : null;
            List<SableTrain.Bogey> ordered = noseToTail(train, sub,
                    out.isEmpty() ? next : out.get(out.size() - 1).world());
            if (next != null) {
                Collections.reverse(ordered);
            }
            for (int i = 0; i < ordered.size(); i++) {
                Vector3d here = worldOf(sub, ordered.get(i));
                if (here == null) {
                    continue;
                }
                out.add(new BogeyPlace(id, carIndex, i, ordered.get(i).localPos(), 0, here));
            }
        }
        return out;
    }

    /** The world position of the first placed axle on any car from {@code from} on in the chain, or null. */
    private static Vector3d firstWorld(ServerLevel level, List<UUID> chain, int from) {
        for (int j = from; j < chain.size(); j++) {
            SableTrain train = SableTrainRegistry.bySubLevel(chain.get(j));
            ServerSubLevel sub = SubLevelData.resolve(level, chain.get(j));
            if (train == null || train.car() == null || sub == null) {
                continue;
            }
            for (SableTrain.Bogey bogey : train.car().bogeys()) {
                Vector3d w = worldOf(sub, bogey);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Whether the walk ends at the nose, judged by the chain's axle nose direction.
     */
    private static boolean noseLast(ServerLevel level, UUID anyId, List<BogeyPlace> walk) {
        if (walk.size() < 2) {
            return false;
        }
        Vec3 nose = chainAxleNose(anyId, walk);
        if (nose == null) {
            return false;
        }
        // Straight-line span from the first walked axle to the last.
        Vector3d span = new Vector3d(walk.get(walk.size() - 1).world()).sub(walk.get(0).world());
        return span.dot(nose.x, nose.y, nose.z) > 0.0;
    }

    /**
     * The chain's axle nose, from the caller's own car, else from the first car in the walk that has one.
     */
    private static Vec3 chainAxleNose(UUID anyId, List<BogeyPlace> walk) {
        // The caller's own car takes priority, so the same consist can be laid out in either
        // direction depending on which car is asked.
        SableTrain caller = SableTrainRegistry.bySubLevel(anyId);
        Vec3 nose = caller == null ? null : SableTrainDriver.axleNose(caller);
        if (nose != null) {
            return nose;
        }
        for (BogeyPlace place : walk) {
            SableTrain owner = SableTrainRegistry.bySubLevel(place.subLevelId());
            Vec3 axle = owner == null ? null : SableTrainDriver.axleNose(owner);
            if (axle != null) {
                return axle;
            }
        }
        return null;
    }

    private static double reach(List<BogeyPlace> walked, Vector3d here) {
        if (walked.isEmpty()) {
            return 0.0;
        }
        BogeyPlace last = walked.get(walked.size() - 1);
        // The distance is straight-line between consecutive axles, not measured along the rail, so
        // curves come out slightly short.
        return last.offset() + last.world().distance(here);
    }

    private static Vector3d noseAxis(SableTrain train, ServerSubLevel sub, List<SableTrain.Bogey> bogeys) {
        Vec3 nose = SableTrainDriver.axleNose(train);
        if (nose != null) {
            return new Vector3d(nose.x, nose.y, nose.z);
        }
        // The list has not been sorted yet, so "rear" and "front" are simply its first and last
        // entries.
        Vector3d rear = worldOf(sub, bogeys.get(0));
        Vector3d front = worldOf(sub, bogeys.get(bogeys.size() - 1));
        if (rear == null || front == null) {
            return null;
        }
        Vector3d chord = new Vector3d(front).sub(rear);
        return chord.lengthSquared() < 1e-9 ? null : chord.normalize();
    }
}
