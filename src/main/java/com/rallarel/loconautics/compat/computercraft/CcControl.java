package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.schedule.LocomotiveHardware;
import com.rallarel.loconautics.content.schedule.RouteDistance;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.door.TrainDoorsAccessor;
import com.rallarel.loconautics.trainphysics.drive.AxleGearing;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.drive.TrainSteeringAccessor;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.StationLanding;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;

/**
 * Per-train drive state held by a ComputerCraft program: target speed, acceleration, brake,
 * steering and doors, plus park and stop runs. Applied to the train once per tick by
 * {@link #apply}.
 */
public final class CcControl {
    /** Queued when a park run ends or is abandoned: whether it landed on target, then the park token. */
    public static final String PARKED_EVENT = "train_parked";
    /** Queued when a {@link #stopAt} run ends: its token, then whether it settled ({@code false} when abandoned). */
    public static final String STOPPED_EVENT = "train_stopped";

    /**
     * One state per train id, written only by claim, claimClean, release and retain.
     */
    private static final Map<UUID, CcControl> ACTIVE = new HashMap<>();
    /**
     * Trains released while a steer was standing. The next apply for the train clears that steer
     * once and drops the id.
     */
    private static final Set<UUID> RELEASED_STEER = ConcurrentHashMap.newKeySet();
    /** Last park token handed out; each {@link #parkAt} takes the next. */
    private static int lastParkId;
    /** Last stop token handed out; each {@link #stopAt} takes the next. */
    private static int lastStopId;
    /** Ticks between re-reads of the carriage's drivetrain. */
    private static final int DRIVETRAIN_RECHECK_TICKS = 20;

    /** Minimum ticks between two changes of the transmission's computer drive. */
    private static final int DRIVE_MIN_TICKS = 5;
    /** Smallest change in commanded RPM that is written to the transmission. */
    private static final float RPM_STEP = 8f;

    private final UUID trainId;
    /**
     * Each demand is null while the program leaves it to the train; apply writes only the non-null
     * ones.
     */
    private Double targetSpeed;
    private Double accel;
    private Double brakeScale;
    private Integer steer;
    private Boolean doors;

    /** The station being parked at and the target location; {@link #isParking()} while the
     *  location is set. */
    private GlobalStation parkStation;
    private TrackGraphLocation parkLocation;
    /** The route of the park, handed to the nose carriage when the path follows it. */
    private List<Couple<TrackNode>> parkRoute;
    /** The nose carriage passed to {@link #parkAt}, whose route is cleared when the park is abandoned. */
    private RailCarriage parkNose;
    /** The path's direction, applied to the approach speed and reported as the station direction
     *  on arrival. */
    private int parkDirection;
    /** Sign of the on-edge distance to the target when first read, held for the rest of the park;
     *  0 until read. */
    private int terminalSense;
    /** {@code +1} when the target was ahead at the first reading, {@code -1} when already passed;
     *  0 until read. */
    private int brakeSense;
    /** Token of the current park, carried by its {@link #PARKED_EVENT}. */
    private int parkId;
    /** Whether a {@link #stopAt} run is in progress. */
    private boolean stopping;
    /** Whether the current stop run brakes fully. */
    private boolean emergencyStop;
    /** Token of the current stop run, carried by its {@link #STOPPED_EVENT}. */
    private int stopId;
    /** Distance left in the stop run, or {@code NaN} when none was given. */
    private double stopRemaining = Double.NaN;
    /** Direction of travel when the stop run began. */
    private int stopSense;

    private CcControl(UUID trainId) { this.trainId = trainId; }

    /**
     * Keeps an existing state with its demands and any park or stop, unlike claimClean.
     */
    public static CcControl claim(UUID trainId) {
        return ACTIVE.computeIfAbsent(trainId, CcControl::new);
    }

    /** Claims the train with a fresh state, replacing any previous one. */
    public static CcControl claimClean(UUID trainId) {
        CcControl control = new CcControl(trainId);
        CcControl prior = ACTIVE.put(trainId, control);
        if (prior != null) {
            // The previous holder hears that its park was abandoned.
            prior.abandonPark();
            // Uses the prior state's last-read drivetrain; a prior that never read one clears
            // nothing.
            prior.clearTransmission();
        }
        return control;
    }

    public static CcControl get(UUID trainId) {
        return ACTIVE.get(trainId);
    }

    /** Whether anything holds the train. */
    public static boolean held(UUID trainId) {
        return ACTIVE.containsKey(trainId);
    }

    /** Drops the hold on the train, abandoning any park and clearing the transmission drive. A
     *  held steer is cleared on the train's next {@link #apply}. */
    public static void release(UUID trainId) {
        CcControl prior = ACTIVE.remove(trainId);
        if (prior != null) {
            LoconauticsConstants.LOGGER.info("[ccsteer] dropped control of {} steer={}", trainId, prior.steer);
            prior.abandonPark();
            prior.clearTransmission();
            // Only a standing steer needs clearing. The id is queued because apply still runs for
            // the train after it has left ACTIVE.
            if (prior.steer != null) RELEASED_STEER.add(trainId);
        }
    }

    /**
     * Drops the hold on every train not in {@code live}.
     *
     * @param live the ids of the trains still present
     */
    public static void retain(java.util.Set<UUID> live) {
        // Released steers of trains no longer present are dropped as well, so the set does not
        // keep their ids.
        RELEASED_STEER.retainAll(live);
        ACTIVE.entrySet().removeIf(entry -> {
            // Unlike release, no PARKED_EVENT is queued here; only the transmission drive is
            // cleared.
            if (live.contains(entry.getKey())) return false;
            entry.getValue().clearTransmission();
            return true;
        });
    }

    /** Whether the train is parking or has a non-zero target speed. */
    public static boolean isDriving(UUID trainId) {
        CcControl control = ACTIVE.get(trainId);
        if (control == null) return false;
        // && binds tighter than ||, so a park counts on its own. Speeds within 1e-6 of zero count
        // as stopped.
        return control.isParking() || control.targetSpeed != null && Math.abs(control.targetSpeed) > 1.0e-6;
    }

    /** Whether a program holds the doors of this train. */
    public static boolean holdsDoors(UUID trainId) {
        CcControl control = ACTIVE.get(trainId);
        return control != null && control.doors != null;
    }

    public void setTargetSpeed(double speed) {
        this.targetSpeed = speed;
        // A new target speed supersedes any park or stop in progress.
        abandonPark();
        abandonStop();
    }

    /** Ends a park in progress and reports it as not on target. */
    private void abandonPark() {
        if (!isParking()) return;
        parkStation = null;
        parkLocation = null;
        if (parkRoute != null && parkNose != null) parkNose.clearPath();
        parkRoute = null;
        parkNose = null;
        CcEvents.queue(trainId, PARKED_EVENT, false, parkId);
    }

    /** Starts a stop run over {@code distance} ({@code NaN} for none), braking fully when
     *  {@code emergency}. Returns the token its {@link #STOPPED_EVENT} will carry. */
    public int stopAt(SableTrain train, boolean emergency, double distance) {
        abandonPark();
        abandonStop();
        // Tokens are shared by all trains and start at 1, so a token names one run. After
        // Integer.MAX_VALUE runs they wrap to negative.
        this.stopId = ++lastStopId;
        this.stopping = true;
        this.emergencyStop = emergency;
        this.stopRemaining = distance;
        // The current direction of travel, or the commanded one when at rest.
        double speed = train.speed();
        // When the train is at rest and has no commanded speed, the sense is 0, and the next
        // driveStop ends the run at once as settled.
        this.stopSense = Math.abs(speed) > 1.0e-4 ? (int) Math.signum(speed) : (int) Math.signum(train.targetSpeed());
        // An emergency stop brakes fully from the start.
        this.brakeScale = emergency ? 1.0 : null;
        return this.stopId;
    }

    /** Whether a stop run is in progress. */
    public boolean isStopping() { return stopping; }

    private void abandonStop() {
        if (!stopping) return;
        stopping = false;
        CcEvents.queue(trainId, STOPPED_EVENT, stopId, false);
    }

    /** Advances the stop run by one tick: approach under the servo brake, full brake on an
     *  emergency or overrun, and settle once slow enough. */
    private void driveStop(SableTrain train) {
        double speed = Math.abs(train.speed());
        boolean measured = !Double.isNaN(stopRemaining);
        // The per-tick speed is taken as the distance covered this tick: 10 left at speed 0.4
        // leaves 9.6.
        if (measured) stopRemaining -= speed;
        boolean overrun = measured && stopRemaining <= 0.0;
        // Settling needs speed at most 0.03, plus one of: no distance given, an overrun, or at
        // most 0.5 left. For example, speed 0.02 with 0.4 left settles.
        boolean settled = speed <= 0.03 && (!measured || overrun || stopRemaining <= 0.5);
        if (stopSense == 0 || settled) {
            stopping = false;
            targetSpeed = 0.0;
            brakeScale = 1.0;
            StationLanding.applySnap(train, 0.0);
            CcEvents.queue(train, STOPPED_EVENT, stopId, true);
            return;
        }
        // An overrun brakes fully but only reports once the settle test above passes.
        if (emergencyStop || overrun) {
            targetSpeed = 0.0;
            brakeScale = 1.0;
            return;
        }
        // A null brakeScale stops apply from rewriting the brake each tick, leaving deceleration
        // to the servo brake.
        brakeScale = null;
        // Without a distance, the target is zero and the servo brake slows the train until it
        // settles.
        targetSpeed = measured ? stopSense * StationLanding.approachSpeed(train, stopRemaining) : 0.0;
        train.setServoBrake(true);
    }

    public void setAccel(Double accel) {
        this.accel = accel;
    }

    public void setBrakeScale(Double scale) {
        this.brakeScale = scale;
    }

    public void setSteer(Integer steer) {
        this.steer = steer;
    }

    /** The standing steer command, or {@code null}. */
    public Integer steer() {
        return steer;
    }

    public void setDoors(Boolean doors) {
        this.doors = doors;
    }

    /** Starts parking the train along {@code path}.
     *  @return the token {@link #PARKED_EVENT} will carry */
    public int parkAt(SchedulePath path, RailCarriage nose) {
        abandonPark();
        abandonStop();
        this.parkNose = nose;
        this.parkId = ++lastParkId;
        this.parkStation = path.station();
        this.parkLocation = path.target();
        this.parkRoute = path.route();
        this.parkDirection = path.direction();
        // Reset so drivePark takes both senses from its first reading of this park.
        this.terminalSense = 0;
        this.brakeSense = 0;
        // Drops any earlier brake demand.
        this.brakeScale = null;

        // The nose gets the route only when one is given and the path follows it.
        if (nose != null && path.followsRoute()) nose.setPath(path.route());
        return this.parkId;
    }

    /**
     * @return whether a park is in progress
     */
    public boolean isParking() {
        return parkLocation != null;
    }

    /** Applies the held demands to the train; called once per physics tick. */
    public static void apply(SableTrain train) {
        // Runs before the ACTIVE lookup, so a released steer is cleared even though the train is
        // no longer held.
        if (RELEASED_STEER.remove(train.id())) TrainSteeringAccessor.clear(train);

        CcControl control = ACTIVE.get(train.id());
        if (control == null) return;
        // The stop run sets this tick's targetSpeed and brakeScale before they are applied below.
        if (control.stopping) control.driveStop(train);
        boolean held = train.brakeHold();
        // May zero targetSpeed and clear the transmission when the drivetrain check fails.
        boolean driven = control.drivetrainWorks(train);

        if (control.isParking()) {
            if (held) {
                // The brake hold has the train; nothing to drive.
            } else if (driven) control.drivePark(train);
            else control.stop(train);
        }
        // Without a working drivetrain the train is driven to zero.
        if (control.targetSpeed != null && !held) {
            double desired = driven ? control.targetSpeed : 0.0;
            if (driven) control.driveTransmission(train, desired);
            // The program's speed can only lower the physics target, never raise it or flip its
            // sign.
            train.setTargetSpeed(capped(train.targetSpeed(), desired));
        }
        if (control.accel != null && !held && driven) train.setAccel(control.accel);
        if (control.brakeScale != null) {
            train.setBrakeScale(control.brakeScale);
            // The train counts as braked only for a positive scale.
            train.setBraked(control.brakeScale > 0);
        }
        if (control.doors != null) TrainDoorsAccessor.setDoors(train, control.doors);
        if (control.steer != null) TrainSteeringAccessor.steer(train, control.steer);
    }

    /** Last result of the drivetrain check, refreshed every {@link #DRIVETRAIN_RECHECK_TICKS}. */
    private boolean drivetrainOk;
    /** The drivetrain as last read. */
    private LocomotiveHardware.Drivetrain drivetrain;
    /**
     * Half of Long.MIN_VALUE makes the first check pass without the subtraction overflowing.
     */
    private long drivetrainCheckedAt = Long.MIN_VALUE / 2;

    private boolean drivetrainWorks(SableTrain train) {
        long now = train.level().getGameTime();
        if (now - drivetrainCheckedAt >= DRIVETRAIN_RECHECK_TICKS) {
            drivetrainCheckedAt = now;
            ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
            drivetrain = sub == null ? null : LocomotiveHardware.drivetrain(sub);
            drivetrainOk = drivetrain != null && drivetrain.ok();
            // No working drivetrain: release the transmission and zero the target speed.
            if (!drivetrainOk) {
                clearTransmission();
                // A null target stays null, so an idle program is not turned into a speed demand.
                if (targetSpeed != null) targetSpeed = 0.0;
            }
        }
        return drivetrainOk;
    }

    /** Releases the transmission from computer drive. */
    private void clearTransmission() {
        // The drivetrain is null until the first check and after a check finds no sub level.
        if (drivetrain == null || drivetrain.transmission() == null) return;
        drivetrain.transmission().clearComputerDrive();
    }

    /** Turns the desired speed into an RPM and direction at the transmission. Changes smaller than
     *  {@link #RPM_STEP} are skipped, and a new drive waits at least {@link #DRIVE_MIN_TICKS}
     *  after the last one.
     *  @param desired the desired signed speed */
    private void driveTransmission(SableTrain train, double desired) {
        TransmissionBlockEntity transmission = drivetrain.transmission();
        double input = transmission.getSpeed();
        boolean running = transmission.isComputerDriven();
        float rpm = 0f;
        // With no speed desired, a running drive keeps its direction, so a stop does not flip the
        // gearing.
        boolean reversed = running && transmission.isComputerReversed();
        if (desired != 0.0) {
            // Speed per RPM at the bearing axle's cap.
            double perRpm = AxleGearing.gearedSpeed(TrainPropulsion.bearingAxleCapBpt(),
                    drivetrain.axle().gearRatio(), 1.0);
            // No input rotation or no usable gearing: leave the drive as it is.
            if (Math.abs(input) < 1.0e-3 || perRpm <= 1.0e-9) return;
            // Capped at 256. For example, desired 0.5 at 0.004 per RPM gives 125 RPM.
            rpm = (float) Math.min(256.0, Math.abs(desired) / perRpm);
            double outSign = Math.signum(desired) * TrainPropulsion.axleSign(train);
            // Reversed when the wanted output sign and the input rotation differ.
            reversed = outSign * Math.signum(input) < 0.0;
        }
        if (running) {
            // A change to or from zero is always written, however small. For example, 100 to 105
            // RPM is skipped, but 5 to 0 is written.
            boolean sameStep = Math.abs(rpm - transmission.getComputerRpm()) < RPM_STEP
                    && (rpm == 0f) == (transmission.getComputerRpm() == 0f);
            if (sameStep && reversed == transmission.isComputerReversed()) return;
            // The rate limit applies only to a drive already running; the first engagement is
            // immediate.
            if (train.level().getGameTime() - driveSetAt < DRIVE_MIN_TICKS) return;
        }
        driveSetAt = train.level().getGameTime();
        transmission.setComputerDrive(rpm, reversed);
    }

    /** Game time of the last transmission change. */
    private long driveSetAt = Long.MIN_VALUE / 2;

    /** Limits the physics target speed to the desired one; zero when nothing is desired or the
     *  signs differ. */
    private static double capped(double physics, double desired) {
        // For example, capped(5, 3) = 3, capped(2, 3) = 2 and capped(2, -3) = 0. A physics target
        // of zero always gives zero.
        if (desired == 0.0 || Math.signum(physics) != Math.signum(desired))
            return 0.0;
        return Math.signum(desired) * Math.min(Math.abs(physics), Math.abs(desired));
    }

    /** Drives the train toward the park target and lands it once it can snap or has gone past.
     *  Without a usable nose position or a reachable target the park ends via {@link #stop}. */
    private void drivePark(SableTrain train) {
        RailCarriage carriage = TrainStations.noseRail(train);
        TrackGraph graph = carriage == null ? null : carriage.graph();
        TravellingPoint nose = TrainStations.nosePoint(train);
        if (graph == null || nose == null || nose.edge == null) {
            stop(train);
            return;
        }

        // NaN when the nose is not on the target's edge. remaining is -1 when the target cannot be
        // reached along the route.
        double onEdge = RouteDistance.signedOnEdge(nose, parkLocation);
        double remaining = RouteDistance.remaining(nose, graph, parkRoute, parkLocation);
        if (Double.isNaN(onEdge) && remaining == -1.0) {
            // Neither on this edge nor reachable along the route.
            stop(train);
            return;
        }
        double error = remaining + StationLanding.parkOffset;
        if (!Double.isNaN(onEdge)) {
            // On the target's edge: the side first read is held for the rest of the park.
            if (terminalSense == 0) terminalSense = onEdge >= 0.0 ? 1 : -1;
            error = terminalSense * onEdge + StationLanding.parkOffset;
        }
        double gap = Math.abs(error);
        // Fixed at the first reading, so passing the target later does not flip it.
        if (brakeSense == 0) brakeSense = error >= 0.0 ? 1 : -1;
        // The train keeps approaching until it is close enough to snap or has gone past.
        if (!StationLanding.canSnap(train, gap) && !StationLanding.wentPast(error, brakeSense)) {
            if (brakeSense < 0) {
                // The target was already behind at the first reading.
                arrive(train, 0.0, false);
                return;
            }
            targetSpeed = parkDirection * ConsistNose.frameFlip(train)
                    * StationLanding.approachSpeed(train, gap);
            train.setServoBrake(true);
            return;
        }

        arrive(train, parkDirection * error, true);
    }

    /** Lands the train and, when parking at a station, marks it as stopped there. */
    private void arrive(SableTrain train, double signedGap, boolean onTarget) {
        // Read before land, which nulls the park fields.
        GlobalStation station = parkStation;
        double direction = parkDirection;
        land(train, signedGap, onTarget);
        if (station == null) return;
        train.setCurrentStation(station);
        train.setStationDirection(direction);
        train.setDistanceToStation(0.0);
        train.setStationState(SableTrain.StationState.STOPPED);
        train.setAtStation(station);
    }

    /** Ends the park: clears the nose carriage's route, holds the train at zero with full brake,
     *  snaps it, and queues {@link #PARKED_EVENT} with whether it {@code landed} on target. */
    private void land(SableTrain train, double signedGap, boolean landed) {
        parkStation = null;
        parkLocation = null;
        RailCarriage nose = TrainStations.noseRail(train);
        if (parkRoute != null && nose != null) nose.clearPath();
        parkRoute = null;
        targetSpeed = 0.0;
        brakeScale = 1.0;
        // NaN means there is no gap to the target, so the train is snapped where it stands.
        if (Double.isNaN(signedGap)) StationLanding.applySnap(train, 0.0);
        else StationLanding.snapConsist(train, signedGap);
        CcEvents.queue(train, PARKED_EVENT, landed, parkId);
    }

    /** Ends the park where the train stands, not on target. */
    private void stop(SableTrain train) {
        land(train, Double.NaN, false);
    }

}
