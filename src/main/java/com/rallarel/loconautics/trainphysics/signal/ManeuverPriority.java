package com.rallarel.loconautics.trainphysics.signal;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Decides which of two trains meeting at a junction has to wait.
 */
final class ManeuverPriority {
    /** A crossing inside this is an exact tie. */
    private static final double PARALLEL = 0.001;

    /** The last logged decision per pair, so repeated decisions stay quiet. */
    private static final Map<String, String> LAST = new HashMap<>();

    static boolean isManeuvering(UUID trainId) {
        SableScheduleRuntime runtime = SableScheduleRuntime.get(trainId);
        return runtime != null && runtime.maneuver();
    }

    /**
     * Who yields where two trains meet: the train without the reservation
     * waits; otherwise the right of way, by which side one heads in from
     * relative to the other. The higher uuid waits only on an exact tie.
     */
    static boolean mustWait(
        SableTrain probe,
        SableTrain blocker,
        boolean blockerHolds,
        boolean probeHolds,
        TrackNode junction) {
        // Exactly one holds the reservation. The probe waits only if the blocker is that one.
        if (blockerHolds != probeHolds) {
            log(probe, blocker, "reservation", blockerHolds);
            return blockerHolds;
        }
        double cross = approachCross(probe, blocker, junction);
        // Headings are unit vectors, so cross is the sine of the angle between them. Probe (0,0,1)
        // against blocker (1,0,0) gives -1, so the probe waits; with the roles swapped it gives
        // +1. Parallel or opposite headings give about 0 and fall to the tie-break.
        if (Math.abs(cross) > PARALLEL) {
            boolean yield = cross < 0;
            log(probe, blocker, "right of way", yield);
            return yield;
        }
        // compareTo is antisymmetric, as is the cross. Each train, asking with the roles swapped,
        // reaches the opposite answer.
        boolean yield = probe.id().compareTo(blocker.id()) > 0;
        log(probe, blocker, "lower uuid", yield);
        return yield;
    }

    /**
     * The cross of two approach headings; negative means the probe yields,
     * zero when either heading is unknown.
     */
    private static double approachCross(
        SableTrain probe,
        SableTrain blocker,
        TrackNode junction) {
        Vec3 a = approach(probe, junction);
        Vec3 b = approach(blocker, junction);
        // A missing heading gives 0, which always ends in the uuid tie-break.
        return a == null || b == null ? 0 : a.x * b.z - a.z * b.x;
    }

    /** The horizontal unit heading from a train's nose into a junction. */
    private static Vec3 approach(SableTrain train, TrackNode junction) {
        RailCarriage car = train.car() == null ? null : train.car().carriage();
        TrackGraph graph = car == null ? null : car.graph();
        TravellingPoint nose = TrainStations.nosePoint(train);
        if (graph == null || nose == null || nose.edge == null) {
            return null;
        }
        Vec3 from = car.worldPointOf(nose);
        Vec3 to = junction.getLocation().getLocation();
        // Height is dropped so slopes do not tilt the comparison.
        Vec3 heading = new Vec3(to.x - from.x, 0, to.z - from.z);
        double length = heading.length();
        // A nose sitting on the junction has no heading and counts as unknown.
        return length < 1.0E-6 ? null : heading.scale(1 / length);
    }

    private static void log(
        SableTrain probe,
        SableTrain blocker,
        String why,
        boolean yield) {
        String result = why + yield;
        // put returns the previous result for this ordered pair, so a line is logged only when the
        // decision or its reason changes.
        if (result.equals(LAST.put(probe.id().toString() + blocker.id(), result))) {
            return;
        }
        LoconauticsConstants.LOGGER.info(
            "[maneuver] priority {} vs {} decided by {}, {} waits",
            ConsistNose.shortId(probe.id()),
            ConsistNose.shortId(blocker.id()),
            why,
            yield ? ConsistNose.shortId(probe.id()) : ConsistNose.shortId(blocker.id()));
    }

    private ManeuverPriority() {}
}
