package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Consist-relative facing: which way each car of an ordered consist faces, read from its hinges
 * to its neighbours, or from where the neighbour's anchor lies when the hinges are undecided.
 */
public final class ConsistFacing {

    private ConsistFacing() {
    }

    /** Below this the hinge score is undecided and the chord between anchors votes instead. */
    private static final double MIN_HINGE = 0.25;
    /** Below this the chord along the car's facing is undecided too. */
    private static final double MIN_CHORD = 0.5;

    /**
     * Signed measure of whether car {@code index} of {@code cars} (an ordered consist) faces the
     * head: positive when it does, negative when it is reversed, zero when nothing can tell.
     * Read off the hinge offsets toward head and tail; a car with one neighbour reads one hinge.
     */
    public static double frontScore(ServerLevel level, List<SableTrain> cars, int index) {
        SableTrain car = cars.get(index);
        // NaN marks a missing neighbour, so an end car scores from its single hinge and the
        // missing side counts as 0.
        double towardHead = index > 0 ? TrainLength.hingeOffset(level, car, cars.get(index - 1)) : Double.NaN;
        double towardTail = index < cars.size() - 1 ? TrainLength.hingeOffset(level, car, cars.get(index + 1)) : Double.NaN;
        // The head hinge counts plus and the tail hinge minus. For example, towardHead 0.8 and
        // towardTail -0.6 give 1.4.
        double score = (Double.isNaN(towardHead) ? 0 : towardHead) - (Double.isNaN(towardTail) ? 0 : towardTail);
        // A score such as 0.1, below MIN_HINGE, is undecided and the chord decides instead.
        return Math.abs(score) >= MIN_HINGE ? score : chordScore(level, cars, index);
    }

    /** The hinge reads undecided: project the vector from the car's anchor to its head-side
     *  neighbour's (or tail-side for the first car) onto the car's facing. */
    private static double chordScore(ServerLevel level, List<SableTrain> cars, int index) {
        boolean head = index > 0;
        // A lone car has no neighbour to measure against.
        if (!head && cars.size() < 2) {
            return 0;
        }
        SableTrain car = cars.get(index);
        SableTrain neighbour = cars.get(head ? index - 1 : index + 1);
        ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
        ServerSubLevel other = SubLevelData.resolve(level, neighbour.car().subLevelId());
        if (sub == null || other == null) {
            return 0;
        }
        Vector3d here = SableTrainSpawner.bogeyAnchorWorld(sub, car.car());
        Vector3d there = SableTrainSpawner.bogeyAnchorWorld(other, neighbour.car());
        Vec3 facing = SableTrainSpawner.currentFacing(sub, car.car());
        // Only the horizontal components count, so a height difference between anchors casts no
        // vote.
        double along = facing.x * (there.x - here.x) + facing.z * (there.z - here.z);
        if (Math.abs(along) < MIN_CHORD) {
            return 0;
        }
        // For the first car the neighbour lies toward the tail, so the sign is flipped to keep
        // positive meaning "faces the head".
        return head ? along : -along;
    }

    /**
     * The axle nose of the first car that has one, or null when none does. With more than one
     * car, the list is reversed in place when that car's score disagrees with where its nose
     * points.
     */
    @Nullable
    public static Vec3 noseFirst(ServerLevel level, List<SableTrain> cars) {
        for (int i = 0; i < cars.size(); i++) {
            Vec3 nose = SableTrainDriver.axleNose(cars.get(i));
            if (nose == null) {
                continue;
            }
            // A single car has no consist to reorder, so its body is not resolved.
            ServerSubLevel sub = cars.size() > 1
                    ? SubLevelData.resolve(level, cars.get(i).car().subLevelId()) : null;
            if (sub != null) {
                Vec3 facing = SableTrainSpawner.currentFacing(sub, cars.get(i).car());
                // +1 when the nose points along the car's facing (horizontal dot product ≥ 0),
                // otherwise -1.
                double side = facing.x * nose.x + facing.z * nose.z >= 0 ? 1 : -1;
                if (frontScore(level, cars, i) * side < 0) {
                    // This reorders the caller's list. The loop returns right after, so the
                    // now-stale index i is never reused.
                    Collections.reverse(cars);
                }
            }
            return nose;
        }
        return null;
    }

    /**
     * Per car, whether it is reversed in the consist. A car whose score is zero copies the car
     * before it; a lone car asks the spawner whether it faces against {@code nose}.
     */
    public static boolean[] reversed(ServerLevel level, List<SableTrain> cars, @Nullable Vec3 nose) {
        boolean[] out = new boolean[cars.size()];
        for (int i = 0; i < out.length; i++) {
            double score = frontScore(level, cars, i);
            if (score != 0) {
                out[i] = score < 0;
            } else if (cars.size() == 1) {
                out[i] = SableTrainSpawner.facesAgainst(level, cars.get(i), nose);
            } else {
                // A first car with no decision defaults to not reversed. Later undecided cars
                // follow their predecessor.
                out[i] = i > 0 && out[i - 1];
                LoconauticsConstants.LOGGER.info("[sabletrain] relocate: car {} of {} has no hinge or neighbor to say which way it faces, copying car {}",
                        i + 1, out.length, i);
            }
        }
        return out;
    }
}
