/*
 * Runs each train's station state machine, one step per call to tickStation with the train and its
 * cab controller. The step reads the train's stop and speed and writes its distance, approach
 * total, dwell and stop position back onto it. Consist helpers walk the cars connected this tick
 * through TrainConsist and look them up in SableTrainRegistry, so the stop is owned by one car and
 * a departure from any car pulls the others off too. Nose lookups come from ConsistNose;
 * onServerTick advances the shared tick counter.
 */
package com.rallarel.loconautics.trainphysics.station;

import com.rallarel.loconautics.compat.computercraft.CcControl;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.trainmail.TrainMailTransfer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A train's stops at stations: the nose it approaches them with, and the station state each
 * train steps through, {@code RUNNING → STOPPING → STOPPED → DEPARTING → RUNNING}.
 *
 * <p>The schedule, a computer or the assembly sets the stop ({@link SableTrain#setCurrentStation});
 * {@link #tickStation} settles the train on it, counts the dwell, and lets it go once the stop is
 * released or a driver pulls away.
 */
@EventBusSubscriber(modid = "loconautics")
public final class TrainStations {

    /** Below this speed (blocks per tick) a train counts as standing. */
    private static final double STANDING = 1e-3;

    /** How far the nose must get from where it stopped before the stop is left behind. */
    private static final double LEAVE_DISTANCE = 2.0;

    /** Advances once at the start of every server tick; per-tick caches key on it. */
    public static int stationTickCounter;

    private TrainStations() {
    }

    /** The rail of the consist's leading end. */
    @Nullable
    public static RailCarriage noseRail(SableTrain train) {
        // A null train gives null without reaching ConsistNose.
        return train == null ? null : ConsistNose.rail(train);
    }

    /** The track point at the consist's leading end. */
    @Nullable
    public static TravellingPoint nosePoint(SableTrain train) {
        return train == null ? null : ConsistNose.point(train);
    }

    /** Same station by id; null never matches. */
    public static boolean sameStation(@Nullable GlobalStation a, @Nullable GlobalStation b) {
        if (a == null || b == null) return false;
        // Stations match when they are the same instance or have equal non-null ids; two different
        // instances without ids never match.
        return a == b || (a.id != null && a.id.equals(b.id));
    }

    /**
     * The bogey farthest along the car's heading: the axle's nose, otherwise the drive chord
     * turned by the sign of the speed. Without a heading, the last bogey, which is the leading one
     * on the chain. Bogeys without a rail are only picked when none has one.
     */
    public static SableTrain.Bogey frontBogey(SableTrain train, List<SableTrain.Bogey> bogeys) {
        Vec3 ahead = SableTrainDriver.axleNose(train);
        if (ahead == null) {
            // With no axle nose, the drive chord gives the heading, reversed when the train runs
            // backwards.
            Vec3 chord = SableTrainDriver.scheduleDriveTangent(train);
            if (chord != null) ahead = train.speed() < 0 ? chord.scale(-1) : chord;
        }
        SableTrain.Bogey best = null;
        // best == null in the test below also takes the first candidate, whatever its projection.
        double bestAlong = -Double.MAX_VALUE;
        if (ahead != null) {
            for (SableTrain.Bogey bogey : bogeys) {
                if (bogey.rail() == null) continue;
                Vector3d c = bogey.rail().center();
                if (c == null) continue;
                // Dot product of the rail centre with the heading: a larger value lies farther
                // ahead. Example: heading (1,0,0) and centres at x=10 and x=14 pick the bogey at
                // x=14.
                double along = c.x * ahead.x + c.y * ahead.y + c.z * ahead.z;
                if (best == null || along > bestAlong) {
                    best = bogey;
                    bestAlong = along;
                }
            }
        }
        // Falls back to the last bogey when there is no heading or no bogey has a rail centre;
        // bogeys must not be empty, or get(-1) throws.
        return best != null ? best : bogeys.get(bogeys.size() - 1);
    }

    /**
     * The car that holds the consist's stop: a car with a stop set, otherwise the consist's nose
     * car. Null for a train without a car.
     */
    @Nullable
    public static SableTrain stopOwner(SableTrain train) {
        if (train == null || train.car() == null || train.level() == null) return null;
        // The first car in connectedThisTick order that holds a stop and is not RUNNING wins, so
        // with several such cars that order decides.
        for (UUID id : TrainConsist.connectedThisTick(train.level(), train.car().subLevelId())) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            if (car != null && car.currentStation() != null && car.stationState() != SableTrain.StationState.RUNNING) {
                return car;
            }
        }
        return ConsistNose.of(train).car();
    }

    /**
     * One station tick of a train; {@code controller} is its cab, null for a ghost. A train with
     * a stop slows onto it ({@code STOPPING}) and is {@code STOPPED} once it stands; it then
     * counts its dwell, runs its mail at the stop, and departs when the stop is cleared, its
     * driver or a computer powers away, or another car of its consist departs. It is
     * {@code RUNNING} again once its nose has left the spot it stopped on.
     */
    public static void tickStation(SableTrain train, @Nullable AnalogControllerBlockEntity controller) {
        if (train == null || train.level() == null || train.car() == null) return;
        // Example: a speed of 0.0005 counts as standing, and 0.002 does not.
        boolean standing = Math.abs(train.speed()) <= STANDING;
        GlobalStation stop = train.currentStation();
        switch (train.stationState()) {
            case RUNNING -> {
                // MAX_VALUE marks "no stop" in the distance field.
                if (stop == null) {
                    train.setDistanceToStation(Double.MAX_VALUE);
                    return;
                }
                double distance = distanceTo(train, stop);
                train.setDistanceToStation(distance);
                // The approach total keeps the distance from where the stop was first seen, and
                // the STOPPING state refreshes only the current distance. The switch does not fall
                // through, so the first STOPPING step runs on the next call.
                train.setApproachTotal(distance);
                train.setStationState(SableTrain.StationState.STOPPING);
            }
            case STOPPING -> {
                if (stop == null) {
                    train.setStationState(SableTrain.StationState.RUNNING);
                    return;
                }
                train.setDistanceToStation(distanceTo(train, stop));
                // Arrival depends only on standing, not on how close the station is.
                if (standing) arrive(train, stop);
            }
            case STOPPED -> {
                // The driver pulls only when the cab is in use, not run by the schedule, and given
                // nonzero power.
                boolean driverPulls = controller != null && controller.hasUser()
                        && !controller.isScheduleControlled() && controller.getCurrentPower() != 0;
                // A computer driving the car off, or another car of its consist leaving, takes it
                // off the stop too.
                boolean computerPulls = CcControl.isDriving(train.id()) && !standing;
                if (stop == null || driverPulls || computerPulls || mateDeparting(train)) {
                    // Clearing the stop before DEPARTING lets the DEPARTING step tell a newly set
                    // stop apart from the one just left.
                    train.setDwellTicks(0);
                    train.setCurrentStation(null);
                    train.setStationState(SableTrain.StationState.DEPARTING);
                    return;
                }
                // Dwell counts ticks spent STOPPED, and mail transfer runs on each of them.
                train.setDwellTicks(train.dwellTicks() + 1);
                TrainMailTransfer.tick(train);
            }
            case DEPARTING -> {
                // A new stop set before the train got away settles it again.
                if (stop != null && standing) {
                    arrive(train, stop);
                    return;
                }
                Vector3dc stoppedAt = train.atStationPos();
                Vector3d nose = nosePosition(train);
                // Example: stopped at (0,64,0), a nose at (1.5,64,0) stays DEPARTING and one at
                // (2,64,0) is RUNNING. An unknown stop spot or nose leaves at once.
                if (stoppedAt == null || nose == null || nose.distance(stoppedAt) >= LEAVE_DISTANCE) {
                    train.setAtStation(null);
                    train.setDistanceToStation(Double.MAX_VALUE);
                    train.setStationState(SableTrain.StationState.RUNNING);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        // Plain int increment, so the counter wraps past Integer.MAX_VALUE.
        stationTickCounter++;
    }

    /** Whether another car of the train's consist is departing its stop. */
    private static boolean mateDeparting(SableTrain train) {
        // Called only from the STOPPED case, after tickStation has checked that the car is
        // non-null. The train itself is skipped.
        for (UUID id : TrainConsist.connectedThisTick(train.level(), train.car().subLevelId())) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            if (car != null && car != train && car.stationState() == SableTrain.StationState.DEPARTING) return true;
        }
        return false;
    }

    private static void arrive(SableTrain train, GlobalStation stop) {
        train.setAtStation(stop);
        // This nose position is what the DEPARTING step measures LEAVE_DISTANCE from.
        train.setAtStationPos(nosePosition(train));
        train.setDistanceToStation(0.0);
        train.setDwellTicks(0);
        train.setStationState(SableTrain.StationState.STOPPED);
    }

    /** Straight-line distance from the nose wheel to the station block; MAX_VALUE when unknown. */
    private static double distanceTo(SableTrain train, GlobalStation station) {
        Vector3d nose = nosePosition(train);
        if (nose == null || station.getBlockEntityPos() == null) return Double.MAX_VALUE;
        var pos = station.getBlockEntityPos();
        // Measures to the block's centre. Example: a station at (10,64,5) and a nose at
        // (10.5,64.5,8.5) are 3.0 apart.
        return nose.distance(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** The nose wheel in the world, or the train's last known position. */
    @Nullable
    private static Vector3d nosePosition(SableTrain train) {
        // The nose wheel is preferred; without it, a copy of the last known position stands in, or
        // null when that is unknown too.
        Vec3 wheel = ConsistNose.wheelPos(train);
        if (wheel != null) return new Vector3d(wheel.x, wheel.y, wheel.z);
        return train.lastKnownPos() == null ? null : new Vector3d(train.lastKnownPos());
    }
}
