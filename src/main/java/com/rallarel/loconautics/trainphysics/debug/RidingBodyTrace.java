/*
 * When the DEBUG config is on, logs each car's non-train riders at most once every 10 game ticks
 * per car. A rider is any other sub-level that SubLevelOverlap.test finds touching the car with a
 * small downward probe. Between logs, noteSink folds per-step push values into a Sink per car, and
 * trace drains it so each line reports only the pushes since the previous drain. For each rider,
 * trace logs both masses, the rider's velocity relative to the car in the car's frame, the rider's
 * car-local position, and the overlap depth and axis. retain must be called with the live car ids
 * to prune both maps.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelOverlap;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class RidingBodyTrace {

    /**
     * Fixed when the class initializes, so both entry points become no-ops when debugging is off.
     */
    public static final boolean TRACE = LoconauticsConfig.DEBUG;

    /**
     * With a log at tick 100, the next can come at tick 110 at the earliest; a call at tick 105
     * returns early.
     */
    private static final long EVERY_TICKS = 10;

    /**
     * Passed as the last argument to SubLevelOverlap.test: an offset of 0.1 straight down in y.
     */
    private static final Vector3d RESTING_PROBE = new Vector3d(0.0, -0.1, 0.0);

    /**
     * sum adds every push, max keeps the largest, lifts counts positive pushes, and steps counts
     * all of them. For example, pushes 0.2, -0.1 and 0.3 give sum 0.4, max 0.3, lifts 2 and steps
     * 3. max starts at the first push, so all-negative input gives the least negative value.
     */
    private record Sink(double sum, double max, int lifts, int steps) {
        Sink add(double s) {
            return new Sink(sum + s, Math.max(max, s), lifts + (s > 0.0 ? 1 : 0), steps + 1);
        }
    }

    private static final Map<UUID, Sink> SINKS = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private RidingBodyTrace() {
    }

    public static void noteSink(UUID carId, double push) {
        if (!TRACE) {
            return;
        }
        // The first push creates a Sink equal to one add on an empty record. Later pushes go
        // through a.add(push), and the freshly built b is ignored.
        SINKS.merge(carId, new Sink(push, push, push > 0.0 ? 1 : 0, 1), (a, b) -> a.add(push));
    }

    public static void trace(ServerSubLevel car, String glueMode, double leanDeg, long gameTick) {
        if (!TRACE) {
            return;
        }
        Long last = LAST.get(car.getUniqueId());
        if (last != null && gameTick - last < EVERY_TICKS) {
            return;
        }
        LAST.put(car.getUniqueId(), gameTick);
        // The sink is removed before the validity checks below, so a call that bails out there
        // discards the pushes gathered since the last log.
        Sink sink = SINKS.remove(car.getUniqueId());
        ServerSubLevelContainer container = SubLevelContainer.getContainer(car.getLevel());
        RigidBodyHandle carBody = RigidBodyHandle.of(car);
        MassData carMass = car.getMassTracker();
        if (container == null || carBody == null || carMass == null || carMass.isInvalid()) {
            return;
        }
        Pose3d carPose = car.logicalPose();
        Vector3d carMassWorld = carPose.transformPosition(new Vector3d(carMass.getCenterOfMass()), new Vector3d());
        Vector3d carVel = carBody.getLinearVelocity(new Vector3d());
        Vector3d carOmega = carBody.getAngularVelocity(new Vector3d());
        // For a unit quaternion the conjugate is the inverse, so carInv rotates world vectors into
        // the car's frame.
        Quaterniond carInv = new Quaterniond(carPose.orientation()).conjugate();
        for (ServerSubLevel other : container.getAllSubLevels()) {
            if (other == car || other.isRemoved()) {
                continue;
            }
            // Other train cars and ghost wheel bodies are skipped, leaving only foreign bodies
            // that could be riding the car.
            if (SableTrainRegistry.bySubLevel(other.getUniqueId()) != null
                    || GhostWheelBodies.isWheelBody(other.getUniqueId())) {
                continue;
            }
            SubLevelOverlap.Hit hit = SubLevelOverlap.test(car, other, new Vector3d(), RESTING_PROBE);
            MassData otherMass = other.getMassTracker();
            RigidBodyHandle otherBody = RigidBodyHandle.of(other);
            if (hit == null || otherMass == null || otherMass.isInvalid() || otherBody == null) {
                continue;
            }
            Vector3d otherMassWorld = other.logicalPose().transformPosition(new Vector3d(otherMass.getCenterOfMass()), new Vector3d());
            // Velocity of the car's material at the rider's centre of mass is v + ω × r, where r
            // runs from the car's centre of mass to the rider's. For example, with ω = (0, 1, 0),
            // r = (1, 0, 0) and v = 0, the result is (0, 0, -1).
            Vector3d carVelAtOther = new Vector3d(carOmega).cross(new Vector3d(otherMassWorld).sub(carMassWorld)).add(carVel);
            // The rider's velocity minus that local car velocity, rotated into the car frame. A
            // zero vector means the rider moves exactly with the deck.
            Vector3d slide = carInv.transform(otherBody.getLinearVelocity(new Vector3d()).sub(carVelAtOther));
            Vector3d local = carPose.transformPositionInverse(otherMassWorld, new Vector3d());
            LoconauticsConstants.LOGGER.info(
                    "[ridingbody] car={} rider={} riderMass={} carMass={} slideInCarFrame=({}, {}, {}) riderAtPlot=({}, {}, {}) depth={} axis={} glue={} lean={} deg sink sum={} max={} lifts={}/{} riderSpin={}",
                    LogFormat.shortId(car), LogFormat.shortId(other), LogFormat.f(otherMass.getMass()),
                    LogFormat.f(carMass.getMass()), LogFormat.f(slide.x), LogFormat.f(slide.y), LogFormat.f(slide.z),
                    LogFormat.f(local.x), LogFormat.f(local.y), LogFormat.f(local.z), LogFormat.f(hit.depth()),
                    hit.axis(), glueMode, LogFormat.f(leanDeg),
                    sink == null ? "none" : LogFormat.f(sink.sum()), sink == null ? "none" : LogFormat.f(sink.max()),
                    sink == null ? 0 : sink.lifts(), sink == null ? 0 : sink.steps(),
                    LogFormat.f(otherBody.getAngularVelocity(new Vector3d()).length()));
        }
    }

    /**
     * Drops state for cars not in live. Without this, entries for removed cars stay in both maps.
     */
    public static void retain(Set<UUID> live) {
        SINKS.keySet().retainAll(live);
        LAST.keySet().retainAll(live);
    }
}
