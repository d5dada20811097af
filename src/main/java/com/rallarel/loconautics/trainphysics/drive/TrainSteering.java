package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.foundation.debug.SteerTrace;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class TrainSteering {
    /**
     * Last logged steering tag per car, so a tag is only logged when it changes.
     */
    private static final Map<UUID, String> LOGGED_STEERING_TAG = new HashMap<>();

    private TrainSteering() {}

    /**
     * Steers a car from its own steering input, or lets it follow the car ahead or take the driver's intent
     * when it has no input of its own.
     */
    static void tickSteering(SableTrain train) {
        // Derailed and physics cars are not steered by rail input at all.
        if (train.isDerailed() || train.isPhysics()) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) {
            return;
        }
        SableTrain.Car car = train.car();
        if (car.subLevelId() == null) {
            return;
        }
        ServerSubLevel sub = container.getSubLevel(car.subLevelId()) instanceof ServerSubLevel s
                && !s.isRemoved() ? s : null;
        if (sub == null) {
            return;
        }

        // Read the steering input and facing from the car's drive source.
        TrainDriveSource steerAxle = TrainPropulsion.driveSourceIn(sub);
        // A car without a drive source reads as zero input.
        int steerInput = steerAxle == null ? 0 : steerAxle.getSteerInput();
        Direction controllerAhead = DriveSources.front(steerAxle, sub);

        SableTrain leader = drivenLeader(train);
        SableTrain aheadOfMe = leaderAhead(train, leader);

        // Record this car's steering mode for tracing.
        for (SableTrain.Bogey bogey : car.bogeys()) {
            SteerTrace.owner(bogey.rail(), car.subLevelId());
        }
        // Tracing runs before any decision, so every car is tagged each tick whatever branch it
        // takes.
        tagJunctions(train, car.subLevelId() + " mode=" + describeMode(train, steerInput, controllerAhead,
                leader, aheadOfMe));

        // A facing with zero input is not own control, so such a car may still follow the car
        // ahead.
        boolean ownControl = controllerAhead != null && steerInput != 0;
        // driven means this car is itself the leader.
        boolean driven = leader != null && car.subLevelId().equals(leader.car().subLevelId());

        if (!ownControl) {
            // If following fails, the car falls through to the later branches.
            if (aheadOfMe != null && followAhead(train, aheadOfMe)) {
                String mode = (driven ? "driver" : "car")
                        + " follows " + aheadOfMe.car().subLevelId().toString().substring(0, 8);
                SteerTrace.mode(car.subLevelId(), mode);
                // The driver without input of its own drops its intent.
                if (driven) {
                    train.setSteerIntent(null);
                }
                // Other cars carry the driver's intent.
                applySteerTarget(car, !driven && leader != null ? leader.steerIntent() : null);
                return;
            }
            // The front car of the consist takes the driver's intent.
            if (aheadOfMe == null && leader != null && !car.subLevelId().equals(leader.car().subLevelId())) {
                SteerTrace.mode(car.subLevelId(), "front car takes driver intent " + leader.steerIntent());
                clearFollow(car);
                applySteerTarget(car, leader.steerIntent());
                return;
            }
        }

        // Steer from this car's own input; no input clears the intent.
        SteerTrace.mode(car.subLevelId(), "own input " + steerInput
                + " ahead=" + (ownControl ? "n/a" : aheadOfMe != null));
        train.setSteerIntent(target(controllerAhead, steerInput));
        clearFollow(car);
        applySteerTarget(car, train.steerIntent());
    }

    /**
     * A one line summary of this car's steering state: its input, whether it is the driver, the car ahead,
     * the driver and its intent, and whether the driver has a path of its own.
     */
    private static String describeMode(SableTrain train, int steerInput, Direction controllerAhead,
            SableTrain leader, SableTrain aheadOfMe) {
        boolean ownControl = controllerAhead != null && steerInput != 0;
        boolean driven = leader != null && train.car().subLevelId().equals(leader.car().subLevelId());
        return (ownControl ? "input" + steerInput : "noinput") + (driven ? " leader" : " other")
                + (aheadOfMe == null ? " ahead=none" : " ahead=" + aheadOfMe.car().subLevelId().toString().substring(0, 8))
                + (leader == null ? " driver=none" : " driver=" + leader.car().subLevelId().toString().substring(0,
                        8) + " driverIntent=" + leader.steerIntent())
                + " ownPath=" + (leader != null && driven && leader.leadingBogeyRail() != null
                        && leader.leadingBogeyRail().remainingPath() != null);
    }

    /**
     * Tags the car's carriages with its steering state for the steering log, logging the tag when it changes.
     */
    private static void tagJunctions(SableTrain train, String mode) {
        SableTrain.Car car = train.car();
        // mode must contain "mode=", otherwise indexOf yields -1 and substring throws; the caller
        // always includes it.
        String entry = car.subLevelId().toString().substring(0, 8) + " " + mode.substring(mode.indexOf("mode="));
        // The first tag for a car compares against null and is always logged.
        if (!entry.equals(LOGGED_STEERING_TAG.put(car.subLevelId(), entry))) {
            LoconauticsConstants.LOGGER.info("[issue274] car {}", entry);
        }
        for (SableTrain.Bogey bogey : car.bogeys()) {
            bogey.rail().setJunctionTag(entry);
        }
        if (car.carriage() != null) {
            car.carriage().setJunctionTag(entry);
        }
    }

    /**
     * Drops any follow point on the car's bogey carriages.
     */
    static void clearFollow(SableTrain.Car car) {
        for (SableTrain.Bogey bogey : car.bogeys()) {
            if (bogey.rail() != null) {
                bogey.rail().clearFollowPoint();
            }
        }
    }

    /**
     * Turns the controller's facing and the input into a steer direction: counter-clockwise for negative
     * input, clockwise for positive. No facing or no input gives null, no steering.
     */
    static Direction target(Direction front, int intent) {
        if (front == null || intent == 0) {
            return null;
        }
        // E.g. a NORTH facing gives WEST for negative input and EAST for positive.
        return intent < 0 ? front.getCounterClockWise() : front.getClockWise();
    }

    /**
     * Hands the steer target to every carriage of the car; null clears it.
     */
    static void applySteerTarget(SableTrain.Car car, Direction target) {
        // The directions from target are horizontal, so this is a unit vector, e.g. EAST gives (1,
        // 0, 0).
        Vec3 forward = target == null ? null : new Vec3(target.getStepX(), 0, target.getStepZ());
        for (SableTrain.Bogey bogey : car.bogeys()) {
            bogey.rail().setSteerTarget(forward);
        }
        if (car.carriage() != null) {
            car.carriage().setSteerTarget(forward);
        }
    }

    /**
     * Points the car's closest bogey carriage at the nearest end of the car ahead on the same graph.
     * Returns whether a follow point was set.
     */
    static boolean followAhead(SableTrain train, SableTrain ahead) {
        if (train.isTrackless() || ahead.isTrackless()) {
            SteerTrace.mode(train.car().subLevelId(), "follow refused, trackless "
                    + train.isTrackless() + " ahead " + ahead.isTrackless());
            return false;
        }
        RailCarriage best = null;
        TravellingPoint target = null;
        // Squared distances: the closest pair over all own bogeys and both ends of each bogey
        // ahead wins.
        double metric = Double.MAX_VALUE;
        for (SableTrain.Bogey candidate : train.car().bogeys()) {
            RailCarriage mine = candidate.rail();
            Vec3 mineEnd = mine.leadingPos();
            if (mineEnd == null) {
                continue;
            }
            for (SableTrain.Bogey ownBogey : ahead.car().bogeys()) {
                RailCarriage chased = ownBogey.rail();
                // Carriages on different graph objects are never chased.
                if (chased.graph() != mine.graph()) {
                    continue;
                }
                Vec3 chasedEnd = chased.leadingPos();
                // Strict comparison keeps the first pair found when distances tie.
                if (chasedEnd != null && chasedEnd.distanceToSqr(mineEnd) < metric) {
                    metric = chasedEnd.distanceToSqr(mineEnd);
                    best = mine;
                    target = chased.leading();
                }
                Vec3 trailEnd = chased.trailingPos();
                if (trailEnd != null && trailEnd.distanceToSqr(mineEnd) < metric) {
                    metric = trailEnd.distanceToSqr(mineEnd);
                    best = mine;
                    target = chased.trailing();
                }
            }
        }
        if (best != null && target != null) {
            best.followPoint(target);
            return true;
        }
        SteerTrace.mode(train.car().subLevelId(), "follow refused, no point on the same graph");
        return false;
    }

    /**
     * The car governing the turns of the consist containing the given car, or null when the car is not
     * coupled to any other.
     */
    static SableTrain drivenLeader(SableTrain train) {
        ServerLevel level = train.level();
        UUID my = train.car().subLevelId();
        if (level == null || my == null) {
            return null;
        }
        Set<UUID> consist = TrainConsist.connectedThisTick(level, my);
        // A lone car has no leader and steers only from its own input.
        if (consist.size() <= 1) {
            return null;
        }
        return ConsistTurns.governing(train);
    }

    /**
     * The neighbouring car on the side of this car toward the front of the consist, as given by the leader's
     * travel direction. Without a known front, the neighbour toward the leader is taken, else the other one.
     */
    static SableTrain leaderAhead(SableTrain train, SableTrain leader) {
        UUID my = train.car().subLevelId();
        if (leader == null || my == null) {
            return null;
        }
        UUID leadId = leader.car().subLevelId();
        List<UUID> chain = TrainConsist.orderedChainThisTick(train.level(), leadId);
        int myIndex = chain.indexOf(my);
        int leadIndex = chain.indexOf(leadId);
        if (myIndex < 0 || leadIndex < 0) {
            return null;
        }
        int frontward = frontDirection(leader, chain, leadIndex);
        if (frontward != 0) {
            // The front car's index runs off the chain, so it gets null.
            return neighbor(chain, myIndex + frontward);
        }
        // No known front: the leader follows nobody, other cars look toward the leader first.
        if (myIndex == leadIndex) {
            return null;
        }
        // E.g. chain [A, B, C] with the leader at 0 and this car at 2 gives direction -1, so B.
        int direction = leadIndex < myIndex ? -1 : 1;
        SableTrain near = neighbor(chain, myIndex + direction);
        // When nothing is registered toward the leader, the car on the other side is taken.
        return near != null ? near : neighbor(chain, myIndex - direction);
    }

    /**
     * The train at a chain index, or null when the index is out of range or no train is registered there.
     */
    private static SableTrain neighbor(List<UUID> chain, int at) {
        if (at < 0 || at >= chain.size()) {
            return null;
        }
        return SableTrainRegistry.bySubLevel(chain.get(at));
    }

    /**
     * The chain offset (-1 or 1) from the leader toward the front of the consist, or 0 when unknown.
     */
    private static int frontDirection(SableTrain leader, List<UUID> chain, int leadIndex) {
        SableTrain before = neighbor(chain, leadIndex - 1);
        SableTrain after = neighbor(chain, leadIndex + 1);
        // A leader with no registered neighbours has no front to find.
        if (before == null && after == null) {
            return 0;
        }
        Vec3 forward = travelDirection(leader);
        if (forward == null) {
            return 0;
        }
        // A trackless leader has no rail ends to compare, so the neighbour before it is taken when
        // present.
        if (leader.isTrackless()) {
            return before != null ? -1 : 1;
        }
        Vec3 lead = leader.car().carriage().leadingPos();
        if (lead == null) {
            return before != null ? -1 : 1;
        }
        // Only a neighbour whose leading point lies ahead of the leader's along the travel
        // direction counts, and the furthest one wins; if none does, hitched stays 0.
        int hitched = 0;
        double nested = 0;
        SableTrain[] neighbors = {before, after};
        for (int i = 0; i < neighbors.length; i++) {
            SableTrain neighbor = neighbors[i];
            if (neighbor != null && !neighbor.isTrackless()) {
                Vec3 end = neighbor.car().carriage().leadingPos();
                if (end != null && end.subtract(lead).dot(forward) > nested) {
                    nested = end.subtract(lead).dot(forward);
                    hitched = i == 0 ? -1 : 1;
                }
            }
        }
        return hitched;
    }

    /**
     * The direction a car is travelling in: the forward axis of its leading bogey carriage (or its carriage),
     * flipped when the speed is negative. Null while at rest.
     */
    static Vec3 travelDirection(SableTrain train) {
        RailCarriage rail = train.leadingBogeyRail();
        if (rail == null) {
            rail = train.car().carriage();
        }
        Vec3 forward = rail == null ? null : rail.forward();
        // Speeds below 1e-4 count as at rest, giving no direction.
        if (forward == null || Math.abs(train.speed()) < 1e-4) {
            return null;
        }
        // Negative speed flips the forward axis to the reverse travel direction.
        return forward.scale(Math.signum(train.speed()));
    }

    /**
     * Whether this train's car holds an analog controller that is in use by a player or a schedule.
     */
    static boolean isDrivenLeader(SableTrain t) {
        if (t.isDerailed() || t.isPhysics()) {
            return false;
        }
        UUID id = t.car().subLevelId();
        ServerSubLevel sub = SubLevelData.resolve(t.level(), id);
        if (sub == null) {
            return false;
        }
        AnalogControllerBlockEntity c = SableTrainDriver.analogControllerIn(sub);
        // Either a riding player or a schedule counts as driving.
        return c != null && (c.hasUser() || c.isScheduleControlled());
    }
}
