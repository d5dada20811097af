package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.common.turntable.Turntable;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.destination.CoupleInstruction;
import com.rallarel.loconautics.content.schedule.destination.DestinationInstruction;
import com.rallarel.loconautics.content.schedule.destination.ScheduleInstruction;
import com.rallarel.loconautics.content.schedule.destination.WaypointInstruction;
import com.rallarel.loconautics.content.trainmail.PostalEntry;
import com.rallarel.loconautics.content.trainmail.PostalPlan;
import com.rallarel.loconautics.content.trainmail.PostalState;
import com.rallarel.loconautics.content.trainmail.SablePostalWorld;
import com.rallarel.loconautics.content.trainmail.TrainMailTransfer;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.TurntableTrace;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainBrakes;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.signal.SignalSnap;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.StationLanding;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.utility.CreateLang;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Runs an assigned schedule for a Sable train consist: plans each leg, drives the cab
 * controller along the route, lands on the stop and waits out the stop's conditions.
 */
public final class SableScheduleRuntime implements PostalState {

    /** Within this distance of the mark a leg counts as arrived. */
    private static final double ARRIVE_RADIUS = 3.0;
    /** Distance a plate entry stops short of the mark. */
    private static final double ENTRY_CLEARANCE = 3.0;
    /** Braking always starts at least this far from the stop. */
    private static final double BRAKE_MIN_RANGE = 4.0;
    /** The arrival chime arms beyond this distance and plays once inside {@link #CHIME_RANGE}. */
    private static final double CHIME_ARM_RANGE = 100.0;
    /**
     * The chime plays only once the remaining distance is inside this range.
     */
    private static final double CHIME_RANGE = 60.0;

    /** Skipped turntable turns in a row before a cooldown and a no-path report. */
    private static final int MAX_IDLE_TURNS = 3;

    /** Lost route measurements in a row before a cooldown. */
    private static final int MAX_LOST_MEASURES = 3;

    /** Ticks between route rechecks while in transit. */
    private static final int REPLAN_TICKS = 20;

    /**
     * Ticks between checks whether a repeat postal stop can be skipped.
     */
    private static final int POSTAL_CHECK_TICKS = 10;

    /**
     * Ticks the runtime sits with zero power after startCooldown.
     */
    private static final int COOLDOWN = 40;
    /**
     * Short cooldown before a requested wait is polled again.
     */
    private static final int WAIT_POLL = 10;

    /** How often a waiting train's condition progress is saved. */
    private static final int CONDITION_SAVE_TICKS = 20;

    /** Ticks before the lever probe reads the axle, and ticks before it gives up. */
    private static final int LEVER_PROBE_SETTLE = 3;
    private static final int LEVER_PROBE_GIVE_UP = 60;
    /**
     * The probe runs only while the train is at or below this speed.
     */
    private static final double LEVER_PROBE_MAX_SPEED = 0.01;

    /**
     * Keyed by the id of the car that holds the schedule, which can move within a consist. Entries
     * live in memory only.
     */
    private static final Map<UUID, SableScheduleRuntime> RUNTIMES = new ConcurrentHashMap<>();

    /**
     * PRE_TRANSIT plans a leg, IN_TRANSIT drives it, TURNTABLE waits on a plate and POST_TRANSIT
     * waits on the stop's conditions. A restore turns IN_TRANSIT and TURNTABLE back into
     * PRE_TRANSIT.
     */
    public enum State {
        PRE_TRANSIT, IN_TRANSIT, TURNTABLE, POST_TRANSIT
    }

    public Schedule schedule;
    /**
     * Index into schedule entries. It is kept within range when assigned or restored.
     */
    public int currentEntry;
    public State state = State.PRE_TRANSIT;
    public boolean paused;
    /** The schedule ran to its end. */
    public boolean completed;

    /** Per column progress through the current stop's wait conditions. */
    private final List<Integer> conditionProgress = new ArrayList<>();
    /**
     * Parallel to conditionProgress: the context of each column's current condition.
     */
    private final List<CompoundTag> conditionContext = new ArrayList<>();

    private final ScheduleAnnouncer announcer = new ScheduleAnnouncer(this);

    private SableTrain train;
    private AnalogControllerBlockEntity controller;
    /** Throttle limit in notches, -1 for no limit. */
    private int powerLimit = -1;

    private SchedulePath path;
    /** Stopped on the mark at the destination. */
    private boolean parked;
    /** Sign along the target edge, 0 until measured. */
    private int terminalSense;
    /** Sign of the landing error when braking began, 0 until set. */
    private int brakeSense;
    /** The leg has left the edge it started on. */
    private boolean leftStartEdge;
    /** The trailing end lands on the mark this leg, set in orientNose. */
    private boolean tailLanding;
    /** Stopping for a red signal short of the destination. */
    private boolean signalHeld;
    /** Snapped to a standstill at the red signal. */
    private boolean signalParked;
    /** Last junction announcement, repeats are suppressed. */
    private String lastJunction;
    /** Last status key, repeated statuses are suppressed. */
    private String lastStatus;
    /** Remaining distance to the target, -1 when unknown. */
    private double lastRemaining = -1.0;
    /**
     * Counts ticks toward REPLAN_TICKS.
     */
    private int replanCounter;
    /**
     * Counts ticks toward POSTAL_CHECK_TICKS.
     */
    private int postalCheckCounter;
    /** The next PRE_TRANSIT plans without the departure announcement. */
    private boolean quietReplan;
    /** Which lever direction drives the axle forward, learned from the axle response. */
    private int leverSign = 1;
    /**
     * Set once the axle has answered a known power. Saved, so a reload does not probe again.
     */
    private boolean leverKnown;
    /**
     * Probe ticks used on this car, up to LEVER_PROBE_GIVE_UP.
     */
    private int leverProbeTicks;
    /** Controller notch count last seen, used when no controller is loaded. */
    private int maxNotches;
    /**
     * Ticks left before the state machine runs again.
     */
    private int cooldown;
    /** The held route is stale and must be planned again. */
    private boolean needsReplan;
    /**
     * The plate was asked to align and the turn is in progress.
     */
    private boolean turntableAligning;
    /** Turntable visits in a row that did not turn. */
    private int idleTurns;
    /**
     * Failed route measurements in a row, reset on the first good one.
     */
    private int lostMeasures;
    /**
     * release() has handed the controller back, so a cooldown no longer zeroes its power.
     */
    private boolean released;
    /** Why the train is held, null while it can run. */
    private String heldReason;

    /** Ticks a transient readiness fault is tolerated before the train is held. */
    private static final int NO_ROTATION_GRACE_TICKS = 40;
    /**
     * The grace for a missing driver is far longer than for no_rotation. Other reasons have no
     * grace.
     */
    private static final int NO_DRIVER_GRACE_TICKS = 300;
    private static final String NO_DRIVER = "no_driver";
    /**
     * Ticks in a row with the same transient reason.
     */
    private int transientTicks;
    private String transientReason;

    private static int graceTicks(String reason) {
        return switch (reason) {
            case "no_rotation" -> NO_ROTATION_GRACE_TICKS;
            case NO_DRIVER -> NO_DRIVER_GRACE_TICKS;
            default -> 0;
        };
    }

    /** The stop just left, so an entry filter naming it does not match again right away. */
    private UUID departedFrom;

    /**
     * Set beyond CHIME_ARM_RANGE and cleared when the chime plays or a departure is announced.
     */
    private boolean chimeArmed;

    /**
     * Postal trip flags exposed through PostalState.
     */
    private boolean postalTripped;
    private boolean postalRepeat;
    private boolean postalDeposit;
    /** Container blocks already warned about, cleared when the trip resets. */
    private final Set<UUID> postalWarned = new HashSet<>();

    /** A wait was requested, the next empty plan holds in place. */
    private boolean waitingHere;

    /** Counts ticks toward {@link #CONDITION_SAVE_TICKS}. */
    private int conditionSaveCounter;

    /** This tick falls in a {@link ScheduleGhostTrace} window. */
    private boolean traceNow;

    /** Running as a shunting maneuver, ended on arrival. */
    private boolean maneuver;

    /** Speed cap during a maneuver, percent of the normal top speed. */
    private int maneuverPercent = LoconauticsConstants.MANEUVER_DEFAULT_PERCENT;
    /** Wagons left behind by the maneuver. */
    private final Set<UUID> former = new HashSet<>();
    /** The train this maneuver berths behind. */
    private final Set<UUID> berthed = new HashSet<>();
    /** Plate legs recorded for the maneuver. */
    @Nullable
    private ManeuverPlan maneuverPlan;
    /** The dead end was reported, retries stay quiet until a path appears again. */
    private boolean deadEndNotified;
    /** Explanation added to the dead-end message. */
    @Nullable
    private Component maneuverWhy;

    /** Creeping toward the wagons without a route. */
    private boolean creeping;

    /** The maneuver already used its one reversal. */
    private boolean reversalUsed;

    /** Arrival chime playing, null when none. */
    @Nullable private ArrivalChime chime;

    /**
     * Returns null for a missing id, a missing schedule or one with no entries. Any runtime
     * already under this id is replaced. The saved index is clamped into range, so a saved 7 on a
     * three-entry schedule resumes at 2.
     */
    public static SableScheduleRuntime assign(UUID trainId, Schedule schedule) {
        if (trainId == null || schedule == null || schedule.entries.isEmpty()) return null;
        var rt = new SableScheduleRuntime();
        rt.schedule = schedule;
        // Resume at the saved index.
        rt.currentEntry = Mth.clamp(schedule.savedProgress, 0, schedule.entries.size() - 1);
        rt.state = State.PRE_TRANSIT;
        RUNTIMES.put(trainId, rt);
        var train = SableTrainRegistry.get(trainId);
        if (train != null) TrainStatusChat.newSchedule(train);
        return rt;
    }

    /**
     * Replans a schedule that is in transit when one of its cars is reseated in place, and hands
     * the lever of a schedule released while a ghost back in neutral as the car's body returns.
     */
    public static final CartStateStore REPLAN_ON_RESEAT = new CartStateStore() {
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent reason) {
            SableScheduleRuntime run = SableScheduleRuntime.forConsist(train);
            // A ghost holds no controller, so release() could not hand the lever back then.
            if (reason == CartEvent.EMBODIED && run != null && run.released) {
                AnalogControllerBlockEntity controller = SableTrainDriver.controllerIn(train);
                if (controller != null) controller.clearScheduleControl();
            }
            if (reason != CartEvent.RESEATED_IN_PLACE) return;
            // Only in-transit legs replan. A car reseated while the train waits or turns leaves
            // the state alone.
            if (run == null || run.state != State.IN_TRANSIT) return;
            // The replan after a reseat skips the departure announcement.
            run.quietReplan = true;
            run.state = State.PRE_TRANSIT;
        }

        @Override public void retain(Set<UUID> trains, Set<UUID> subLevels) {}
        @Override public String describe(UUID trainId, UUID subId) { return ""; }
    };

    @Nullable
    public static SableScheduleRuntime get(UUID trainId) { return RUNTIMES.get(trainId); }

    public static void clear(UUID trainId) {
        SableScheduleRuntime run = RUNTIMES.remove(trainId);
        // The drive is handed back as release() does, so a ghost's target speed goes to 0 too.
        if (run != null && run.train != null) run.release();
        // Also drops the nose pin of the train under this id.
        ConsistNose.forget(SableTrainRegistry.get(trainId));
    }

    /** The car and its consist mates, the car itself first. */
    public static List<SableTrain> consistCars(SableTrain train) {
        List<SableTrain> out = new ArrayList<>();
        for (UUID uuid : train.consistCache()) {
            SableTrain car = SableTrainRegistry.bySubLevel(uuid);
            if (car != null && car != train) out.add(car);
        }
        // Sort the mates so the order is deterministic.
        out.sort(Comparator.comparing(SableTrain::id));
        out.add(0, train);
        return out;
    }

    /** The id the consist's schedule is held under, null when no car has one. */
    @Nullable
    public static UUID consistKey(SableTrain train) {
        List<SableTrain> cars = consistCars(train);
        // A live runtime wins over a stored schedule.
        for (SableTrain car : cars) if (RUNTIMES.containsKey(car.id())) return car.id();
        ScheduleProgressStore store = storeOf(train);
        if (store == null) return null;
        for (SableTrain car : cars) if (store.hasSchedule(car.id())) return car.id();
        return null;
    }

    /** {@link #consistKey} by id, falls back onto the id itself. */
    public static UUID consistKey(UUID trainId) {
        SableTrain train = SableTrainRegistry.get(trainId);
        UUID key = train == null ? null : consistKey(train);
        return key == null ? trainId : key;
    }

    /** The runtime of any car in the consist, null when none has one. */
    @Nullable
    public static SableScheduleRuntime forConsist(SableTrain train) {
        for (SableTrain car : consistCars(train)) {
            SableScheduleRuntime run = RUNTIMES.get(car.id());
            if (run != null) return run;
        }
        return null;
    }

    @Nullable
    private static ScheduleProgressStore storeOf(SableTrain train) {
        // Null when the train has no level or server.
        return train.level() == null || train.level().getServer() == null ? null : ScheduleProgressStore.get(train.level().getServer());
    }

    public boolean heldAtSignal() { return signalHeld && drivesTrain(); }

    /** True while a schedule actively commands the train. */
    public boolean drivesTrain() { return !paused && !completed && schedule != null; }

    public boolean maneuver() { return maneuver; }

    /** The left behind set, unmodifiable view, changes go through {@link #rememberFormer}. */
    public Set<UUID> former() { return Collections.unmodifiableSet(former); }

    /** The left behind wagons plus the berthed train. */
    public Set<UUID> maneuverFriends() {
        Set<UUID> out = new HashSet<>(former);
        out.addAll(berthed);
        return out;
    }

    /** Replaces the berthed set with the given train, or clears it. */
    void recordBerth(@Nullable SableTrain wagon) {
        berthed.clear();
        if (wagon != null) berthed.add(wagon.id());
    }

    public void startManeuver(Set<UUID> former, int percent) {
        maneuver = true;
        // The percent is clamped to 1 to 75: 0 runs at 1 percent and 90 at 75.
        maneuverPercent = Math.clamp(percent, 1, LoconauticsConstants.MANEUVER_MAX_PERCENT);
        // The given set is copied before the field is cleared, so passing former() itself does not
        // empty it.
        Set<UUID> fresh = former == null ? Set.of() : Set.copyOf(former);
        this.former.clear();
        this.former.addAll(fresh);
        // A fresh maneuver starts without a leftover plan.
        maneuverPlan = null;
        deadEndNotified = false;
        reversalUsed = false;
        LoconauticsConstants.LOGGER.info("[maneuver] {} start, {} cars left behind", trainTag(), this.former.size());
        announcer.line(Component.literal("Maneuver started, " + this.former.size() + " cars left behind"));
        if (train != null) TrainStatusChat.maneuverStarted(train);
        saveManeuver();
    }

    public void endManeuver() {
        if (maneuver) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} end, {} cars still left behind", trainTag(), former.size());
            announcer.line(Component.literal("Maneuver done"));
            if (train != null) TrainStatusChat.maneuverEnded(train);
        }
        maneuver = false;
        maneuverPlan = null;
        maneuverWhy = null;
        berthed.clear();
        deadEndNotified = false;
        reversalUsed = false;
        saveManeuver();
    }

    public void clearFormer() { former.clear(); saveManeuver(); }

    public void rememberFormer(Set<UUID> wagons) {
        if (wagons != null) former.addAll(wagons);
        saveManeuver();
    }

    private void saveManeuver() {
        // Saved only once a tick has bound the train and its level.
        if (train != null && train.level() != null && schedule != null) sync();
    }

    private String trainTag() {
        return train == null ? "none" : LogFormat.shortId(train.id());
    }

    /** Rate-limited trace of the current turntable stage. */
    private void traceTurn(String stage, TurntableRegistry.Exit hop, Turntable impl) {
        if (train == null || train.level() == null) return;
        if (!TurntableTrace.due(trainTag() + stage, train.level().getGameTime(), 20)) return;
        UUID plate = hop == null ? null : hop.plate();
        var frame = TrackHostFrames.frameOf(plate);
        double error = impl == null || hop == null ? Double.NaN : TurntableRegistry.alignmentError(impl, hop.movingHead(), hop.worldHead());
        TurntableTrace.log(trainTag() + " " + stage
                + " ghost=" + train.isGhost() + " speed=" + String.format("%.3f", train.speed())
                + " impl=" + (impl == null ? "none" : impl.getClass().getSimpleName()) + " powered=" + (impl != null && impl.turntablePowered())
                + " sched=" + (impl != null && impl.turntableScheduleDriven())
                + " aligning=" + turntableAligning + " aligned=" + (impl != null && impl.turntableAligned())
                + " settled=" + (impl != null && impl.turntableSettled())
                + " error=" + String.format("%.2f", error)
                + " frameAngle=" + (frame == null ? "none" : String.format("%.2f", frame.angle()))
                + " frameLoaded=" + (frame != null && frame.loaded())
                + " hostMissing=" + (train.car() != null && train.car().carriage().railHostMissing())
                + " reserved=" + TurntableRegistry.reserved(plate)
                + " occupied=" + TurntableRegistry.occupied(plate)
                + " entry=" + (hop != null && hop.entry())
                + " plate=" + (plate == null ? "none" : LogFormat.shortId(plate)));
    }

    /** The planned sense of the current leg, 0 without a plan. */
    int plannedRel() {
        return maneuverPlan == null ? 0 : maneuverPlan.currentRel();
    }

    /** The stored plan found no route, the next pass plans from scratch. */
    void maneuverPlanFailed(String why) {
        LoconauticsConstants.LOGGER.info("[maneuver] {} stored plan {} found no route, planning again, {}", trainTag(), maneuverPlan, why);
        maneuverPlan = null;
    }

    /** Records a planned leg in the maneuver plan. */
    void recordManeuverLeg(SchedulePath path, int rel) {
        if (maneuverPlan == null) maneuverPlan = new ManeuverPlan();
        maneuverPlan.record(path.hop(), rel);
        TurntableRegistry.Exit hop = path.hop();
        String exit = hop == null ? "no plate" : hop.entry() ? "plate entry, leg ends at the approach end"
                : ManeuverPlan.backsOut(hop) ? "plate exit, backs out the way it came in"
                : "plate exit, spins and leaves " + (rel > 0 ? "cab" : "tail") + " end first";
        LoconauticsConstants.LOGGER.info("[maneuver] {} plan legs {} leg sense {} dir {} {}{}",
                trainTag(), maneuverPlan, rel > 0 ? "cab first" : "backing", path.direction(), exit,
                hop == null ? "" : ", heads entry " + hop.entryHead() + " moving " + hop.movingHead() + " world " + hop.worldHead());
    }

    /** A maneuver may reverse once. */
    boolean reversalAllowed() {
        return maneuver && !reversalUsed;
    }

    /** Records a leg that stops and reverses. */
    void recordReversalLeg(int rel) {
        if (maneuverPlan == null) maneuverPlan = new ManeuverPlan();
        maneuverPlan.recordReversal(rel);
        LoconauticsConstants.LOGGER.info("[maneuver] {} plan legs {} leg one {} then stop and reverse",
                trainTag(), maneuverPlan, rel > 0 ? "cab first" : "backing");
    }

    /** The maneuver leg ends at a reversal point, neither at a station nor on a plate. */
    private boolean reversalStop() {
        return maneuver && path != null && path.station() == null && path.hop() == null;
    }

    /** Stops at the reversal point and plans the way back. */
    private void turnAround(AnalogControllerBlockEntity controller) {
        // The reversal uses up the one allowed turnaround, moves the plan on and replans quietly
        // after a cooldown.
        command(controller, 0);
        train.setTargetSpeed(0);
        train.setScheduleHold(true);
        clearRoute();
        parked = false;
        reversalUsed = true;
        LoconauticsConstants.LOGGER.info("[maneuver] {} stopped at the reversal point, going back", trainTag());
        traceCycle("turnAround");
        announcer.line(Component.literal("Stopped clear of the switch, reversing"));
        advanceManeuver();
        terminalSense = 0;
        brakeSense = 0;
        lastRemaining = -1;
        quietReplan = true;
        needsReplan = true;
        state = State.PRE_TRANSIT;
        startCooldown();
    }

    /** Moves the maneuver plan to its next leg. */
    private void advanceManeuver() {
        if (maneuver && maneuverPlan != null) {
            maneuverPlan.advance();
            LoconauticsConstants.LOGGER.info("[maneuver] {} plate leg done, plan now {}", trainTag(), maneuverPlan);
        }
    }

    /** Speed factor, the maneuver percentage or 1. */
    private double maneuverScale() {
        return maneuver ? maneuverPercent / 100.0 : 1.0;
    }

    /** Caps a speed at the maneuver fraction of the geared top speed. */
    private double cappedSpeed(double bpt) {
        return maneuver ? Math.min(bpt, TrainPropulsion.gearedTopBpt(train) * maneuverScale()) : bpt;
    }

    /** Sets the explanation for a later dead-end message. */
    void explainManeuver(@Nullable Component why) {
        maneuverWhy = why;
    }

    /** No route for the maneuver: stop, retry after a cooldown, report the dead end once. */
    private void maneuverDeadEnd(AnalogControllerBlockEntity controller) {
        train.setTargetSpeed(0);
        // The hold is released while retrying. The dead end is reported once until a path appears.
        train.setScheduleHold(false);
        command(controller, 0);
        maneuverPlan = null;
        // Retries after 100 ticks, longer than the usual COOLDOWN.
        cooldown = LoconauticsConstants.MANEUVER_DEAD_END_RETRY_TICKS;
        String requested = currentInstruction() instanceof DestinationInstruction dest ? dest.getFilter() : "";
        LoconauticsConstants.LOGGER.info("[maneuver] {} dead end to \"{}\", retry in {} ticks, told={}", trainTag(), requested, cooldown, deadEndNotified);
        if (!deadEndNotified) {
            deadEndNotified = true;
            TrainStatusChat.maneuverDeadEnd(train, requested, maneuverWhy);
        }
    }

    /** Another running schedule train in transit to this station, or null. */
    @Nullable
    public static SableTrain headingTo(GlobalStation station, SableTrain asking) {
        for (SableScheduleRuntime run : RUNTIMES.values()) {
            // Paused runtimes, and the asking train itself, are not counted as heading anywhere.
            if (run.train == null || run.train == asking || run.paused) continue;
            if (run.state != State.IN_TRANSIT || run.path == null) continue;
            if (TrainStations.sameStation(station, run.path.station())) return run.train;
        }
        return null;
    }

    /** Runtimes live in memory only and are dropped when the server stops. */
    @EventBusSubscriber(modid = "loconautics")
    public static final class Lifecycle {
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            RUNTIMES.clear();
            ConsistNose.clearAll();
        }
    }

    /** Continues a paused schedule, false when there is nothing to resume. */
    public static boolean resume(UUID trainId) {
        // The runtime may sit under another car of the consist.
        SableScheduleRuntime run = RUNTIMES.get(consistKey(trainId));
        if (run == null || !run.paused || run.completed) return false;
        run.paused = false;
        // The stop just left may match again after a resume.
        run.departedFrom = null;
        run.state = State.PRE_TRANSIT;
        return true;
    }

    public SableTrain train() { return train; }

    /** The leading rail, the last bogey's rail or the carriage without bogeys. */
    public RailCarriage leadRail() {
        List<SableTrain.Bogey> bogeys = train.car().bogeys();
        return bogeys.isEmpty() ? train.car().carriage() : bogeys.get(bogeys.size() - 1).rail();
    }

    /** Hands the route to the rails. */
    private void setRoute(List<Couple<TrackNode>> route) {
        // The rails share one copy of the route.
        List<Couple<TrackNode>> own = route == null ? null : new ArrayList<>(route);
        List<SableTrain.Bogey> bogeys = train.car().bogeys();
        // A trackless train keeps no rail route.
        if (train.isTrackless()) return;
        if (bogeys.isEmpty()) {
            train.car().carriage().setPath(own);
            return;
        }
        bogeys.forEach(bogey -> bogey.rail().setPath(own));
        // A car without bogeys does not route the cars ahead.
        routeCarsAhead(route);
    }

    /** During a maneuver the other cars of the chain get the route too. */
    private void routeCarsAhead(List<Couple<TrackNode>> route) {
        if (!maneuver) return;
        for (UUID subId : TrainConsist.orderedChain(train.level(), train.car().subLevelId())) {
            SableTrain other = SableTrainRegistry.bySubLevel(subId);
            if (other == null || other == train || other.car() == null || other.isTrackless()) continue;
            // Null clears the other cars' route as well.
            List<Couple<TrackNode>> ownCopy = route == null ? null : new ArrayList<>(route);
            List<SableTrain.Bogey> bogeys = other.car().bogeys();
            if (bogeys.isEmpty()) other.car().carriage().setPath(ownCopy);
            else bogeys.forEach(bogey -> bogey.rail().setPath(ownCopy));
        }
    }

    private void clearRoute() { setRoute(null); }

    /** The consist end that lands on the mark. */
    private ConsistNose.Nose stopEnd() { return tailLanding ? ConsistNose.tail(train) : ConsistNose.of(train); }

    private TravellingPoint referencePoint() { return pointOf(stopEnd()); }

    /** The end's point, or the lead rail's leading point when the end has none on an edge. */
    private TravellingPoint pointOf(ConsistNose.Nose nose) {
        var point = nose.point();
        // An end without a point on an edge falls back onto the lead rail's leading point.
        return point != null && point.edge != null ? point : leadRail().leading();
    }

    private RouteDistance.Measure measure(TrackGraphLocation target) {
        return measureFrom(stopEnd(), target);
    }

    /** Route distance from the given consist end to the target. */
    private RouteDistance.Measure measureFrom(ConsistNose.Nose nose, TrackGraphLocation target) {
        if (path == null) return RouteDistance.Measure.unknown("no path");
        var point = pointOf(nose);
        RailCarriage rail = nose.rail();
        var graph = RailSeams.liveGraphOf(point, rail == null ? leadRail().graph() : rail.graph());
        return RouteDistance.measure(point, graph, path.route(), target);
    }

    /** Distance along the route to the target, -1 when unknown. */
    private double measureRemaining(TrackGraphLocation target) {
        return measure(target).distance();
    }

    private boolean onTargetEdge(TrackGraphLocation target) {
        return RouteDistance.onTargetEdge(referencePoint(), target);
    }

    /** Signed offset to the target along the current edge, NaN when not resolvable. */
    private double signedTerminalOffset(TrackGraphLocation target) {
        return RouteDistance.signedOnEdge(referencePoint(), target);
    }

    public void startCooldown() { cooldown = COOLDOWN; }

    /** Holds in place on the next empty plan, polled again after a short cooldown. */
    public void waitHere() {
        waitingHere = true;
        cooldown = WAIT_POLL;
    }

    /** Body direction toward the nearest left behind wagon, 0 when unknown. */
    private int wagonDirection() {
        Vec3 cab = ConsistNose.noseTangent(train);
        Vector3d ours = TrainStatusChat.bodyPosition(train);
        if (cab == null || ours == null) return 0;
        double best = Double.MAX_VALUE;
        int heading = 0;
        for (UUID left : former) {
            SableTrain wagon = SableTrainRegistry.get(left);
            Vector3d pos = wagon == null ? null : TrainStatusChat.bodyPosition(wagon);
            // Unloaded wagons, and those farther than the nearest found so far, are skipped.
            if (pos == null || ours.distanceSquared(pos) >= best) continue;
            best = ours.distanceSquared(pos);
            // The sign of the horizontal projection onto the cab tangent. A tangent of (1,0,0)
            // with the wagon at x - 5 gives -1. A wagon exactly abreast counts as ahead.
            heading = (pos.x - ours.x) * cab.x + (pos.z - ours.z) * cab.z >= 0 ? 1 : -1;
        }
        return heading * ConsistNose.frameFlip(train);
    }

    /** Without a route: a coupling maneuver creeps toward the wagons, anything else holds still. */
    private void holdWhileWaiting(AnalogControllerBlockEntity controller) {
        // Creeping happens only in a maneuver on a couple instruction, and only once a direction
        // is known.
        int toward = maneuver && currentInstruction() instanceof CoupleInstruction ? wagonDirection() : 0;
        if (toward != 0) {
            creeping = true;
            released = false;
            train.setScheduleHold(false);
            LoconauticsConstants.LOGGER.info("[maneuver] {} creeping toward the wagons, body direction {}", trainTag(), toward);
            drive(controller, toward);
            return;
        }
        released = false;
        train.setScheduleHold(true);
        train.setTargetSpeed(0);
        command(controller, 0);
    }

    @Override
    public boolean loconautics$tripped() { return postalTripped; }

    @Override
    public void loconautics$setTripped(boolean on) {
        postalTripped = on;
        // Switching the trip off forgets the warned containers.
        if (!on) postalWarned.clear();
    }

    @Override
    public void loconautics$setRepeat(boolean on) { postalRepeat = on; }

    @Override
    public Set<UUID> loconautics$warned() { return postalWarned; }

    @Override
    public boolean loconautics$repeat() { return postalRepeat; }

    @Override
    public boolean loconautics$deposit() { return postalDeposit; }

    @Override
    public void loconautics$setDeposit(boolean on) { postalDeposit = on; }

    @Nullable
    public ScheduleInstruction currentInstruction() {
        return schedule != null && currentEntry >= 0 && currentEntry < schedule.entries.size()
                ? schedule.entries.get(currentEntry).instruction : null;
    }

    public void setPowerLimit(int limit) { powerLimit = limit; }

    /** Notch count of the cab, or the remembered count when no cab is loaded. */
    public int maxPower() {
        return controller == null ? maxNotches : controller.getMaxPower();
    }

    private int currentPower() {
        return controller == null ? 0 : controller.getCurrentPower();
    }

    public void steer(int direction) {
        if (controller != null) controller.setScheduleSteer(direction);
    }

    /** The reason the train is currently held, null while it can continue. */
    @Nullable
    public String heldReason() { return heldReason; }

    @Nullable
    public GlobalStation targetStation() { return path == null ? null : path.station(); }

    /** Remaining distance to the target, -1 when unknown. */
    public double remainingToTarget() { return lastRemaining; }

    /** The given station is the stop just left. */
    public boolean justDeparted(@Nullable GlobalStation station) {
        return departedFrom != null && station != null && departedFrom.equals(station.id);
    }

    /** Everything needed to resume the schedule after a save and reload. */
    public CompoundTag saveProgress() {
        var tag = new CompoundTag();
        tag.putInt("Index", currentEntry);
        tag.putString("Phase", state.name());
        tag.putBoolean("Running", !paused);
        tag.putBoolean("Completed", completed);
        tag.putInt("Limit", powerLimit);
        // 0 = unknown, the lever is probed again.
        tag.putInt("LeverSign", leverKnown ? leverSign : 0);
        if (departedFrom != null) tag.putUUID("DepartedFrom", departedFrom);
        // The hold is kept, so a train held for want of rotation that comes back as a ghost stays put.
        if (heldReason != null) tag.putString("Held", heldReason);
        tag.putBoolean("Maneuver", maneuver);
        tag.putInt("ManeuverPercent", maneuverPercent);
        if (!former.isEmpty()) {
            var left = new ListTag();
            for (UUID id : former) left.add(NbtUtils.createUUID(id));
            tag.put("Former", left);
        }
        // Condition progress within a stop is saved too.
        if (state == State.POST_TRANSIT && !conditionProgress.isEmpty()) {
            tag.putIntArray("ConditionProgress", conditionProgress);
            var ctxList = new ListTag();
            for (CompoundTag ctx : conditionContext) ctxList.add(ctx.copy());
            tag.put("ConditionContext", ctxList);
        }
        return tag;
    }

    /** Restores saved progress, mid-route phases fall back to PRE_TRANSIT for a replan. */
    public void restoreProgress(CompoundTag tag) {
        if (tag == null || schedule == null || schedule.entries.isEmpty()) return;
        // The saved index is clamped to the schedule's current length.
        currentEntry = Math.max(0, Math.min(schedule.entries.size() - 1, tag.getInt("Index")));
        state = phaseOf(tag.getString("Phase"));
        // A missing Running flag restores as running.
        paused = tag.contains("Running") && !tag.getBoolean("Running");
        completed = tag.getBoolean("Completed");
        powerLimit = tag.contains("Limit") ? tag.getInt("Limit") : -1;
        int lever = tag.getInt("LeverSign");
        // A saved 0 keeps the lever unknown, so the probe runs again.
        if (lever != 0) { leverSign = lever; leverKnown = true; }
        departedFrom = tag.hasUUID("DepartedFrom") ? tag.getUUID("DepartedFrom") : null;
        heldReason = tag.contains("Held") ? tag.getString("Held") : null;
        maneuver = tag.getBoolean("Maneuver");
        maneuverPercent = tag.contains("ManeuverPercent") ? tag.getInt("ManeuverPercent") : LoconauticsConstants.MANEUVER_DEFAULT_PERCENT;
        former.clear();
        for (Tag ref : tag.getList("Former", Tag.TAG_INT_ARRAY)) former.add(NbtUtils.loadUUID(ref));
        // A route or turn in progress cannot be restored, so the leg is planned again without
        // announcement.
        if (state == State.IN_TRANSIT || state == State.TURNTABLE) {
            state = State.PRE_TRANSIT;
            quietReplan = true;
        }
        if (state == State.POST_TRANSIT) {
            // Keep the saved condition progress, reset it when it no longer fits the entry.
            boolean restored = loadConditions(tag);
            if (!restored) resetConditions();
            ScheduleGhostTrace.event(null, "restored phase POST_TRANSIT entry=" + currentEntry + " conditionsLoaded=" + restored + " " + conditionText());
        }
    }

    /** Loads per column condition progress, false when the saved shape no longer fits the entry. */
    private boolean loadConditions(CompoundTag tag) {
        var columns = schedule.entries.get(currentEntry).conditions;
        int[] progress = tag.getIntArray("ConditionProgress");
        var contexts = tag.getList("ConditionContext", 10); // 10 = compound tag
        // Both arrays must match the entry's column count, or the whole saved progress is dropped.
        if (progress.length != columns.size() || contexts.size() != columns.size()) return false;
        conditionProgress.clear();
        conditionContext.clear();
        for (int i = 0; i < progress.length; i++) {
            // Progress is clamped to the column length. Equal to the length means the column is
            // done.
            conditionProgress.add(Mth.clamp(progress[i], 0, columns.get(i).size()));
            conditionContext.add(contexts.getCompound(i));
        }
        return true;
    }

    private void resetConditions() {
        conditionProgress.clear();
        conditionContext.clear();
        for (var column : schedule.entries.get(currentEntry).conditions) {
            // One zero counter and one empty context per column, in the same order as the
            // conditions.
            conditionProgress.add(0);
            conditionContext.add(new CompoundTag());
        }
    }

    /** The state of the given name, PRE_TRANSIT for unknown names. */
    private static State phaseOf(String saved) {
        for (State s : State.values()) if (s.name().equals(saved)) return s;
        return State.PRE_TRANSIT;
    }

    /** Ticks the schedule of a train, only one car of a consist drives it. */
    public static void tick(SableTrain train, AnalogControllerBlockEntity controller) {
        if (train.isTrackless()) return;
        SableScheduleRuntime runtime = RUNTIMES.get(train.id());
        if (runtime == null) runtime = rehydrate(train);
        // Only the car chosen by keepsConsist runs the schedule. The other cars in the consist get
        // here with selfDrives false, and any schedule control they hold is released.
        boolean selfDrives = runtime != null && keepsConsist(train);
        // Logged before the tick runs, so the line shows the state this tick started from.
        logDriveState(train, controller, runtime != null, selfDrives);
        if (selfDrives) runtime.tickSelf(train, controller);
        else if (controller != null && controller.isScheduleControlled()) {
            // No runtime here, so schedule control is released.
            LoconauticsConstants.LOGGER.info("[schedule] {} no runtime, releasing controller", LogFormat.shortId(train.id()));
            logDriveState(train, controller, runtime != null, false);
            controller.clearScheduleControl();
        }
    }

    // Logs the drive state of a moving or powered train at most every 40 ticks.
    private static final Map<UUID, Long> DRIVE_LOGGED_AT = new HashMap<>();
    /**
     * Rate-limited per train id: it logs only while the train moves, has a target speed, or has
     * power or steering on its controller. It logs at most once every 40 game ticks.
     */
    private static void logDriveState(SableTrain train, AnalogControllerBlockEntity ctrl, boolean runtime, boolean keepsConsist) {
        boolean moving = Math.abs(train.targetSpeed()) > 1e-6 || Math.abs(train.speed()) > 1e-3
                || ctrl != null && (ctrl.getCurrentPower() != 0 || ctrl.getSteerInput() != 0);
        if (train.level() == null) return;
        long now = train.level().getGameTime();
        Long last = DRIVE_LOGGED_AT.get(train.id());
        if (!moving || last != null && now - last < 40) return;
        DRIVE_LOGGED_AT.put(train.id(), now);
        LoconauticsConstants.LOGGER.info("[issue301] {} runtime={} keeps={} residency={} ctrl={} power={} locked={} user={} schedCtrl={} steer={} speed={} target={} powered={} schedDriven={} schedHold={} station={}",
                LogFormat.shortId(train.id()), runtime, keepsConsist, train.residency(),
                ctrl != null, ctrl == null ? "none" : ctrl.getCurrentPower(),
                ctrl != null && ctrl.isLocked(), ctrl != null && ctrl.hasUser(), ctrl != null && ctrl.isScheduleControlled(), ctrl == null ? "none" : ctrl.getSteerInput(),
                String.format("%.3f", train.speed()), String.format("%.3f", train.targetSpeed()),
                train.isPowered(), train.isScheduleDriven(), train.scheduleHold(), train.stationState());
    }

    /** Rebuilds a runtime from the stored schedule and progress, null when none is stored. */
    @Nullable
    private static SableScheduleRuntime rehydrate(SableTrain train) {
        if (train.level() == null || train.level().getServer() == null) return null;
        ScheduleProgressStore store = ScheduleProgressStore.get(train.level().getServer());
        CompoundTag tag = store.getSchedule(train.id());
        if (tag == null) return null;
        // Going through assign clamps the stored index first. restoreProgress then overwrites it
        // with the saved progress when there is any.
        SableScheduleRuntime out = assign(train.id(), Schedule.fromTag(train.level().registryAccess(), tag));
        if (out != null) out.restoreProgress(store.getProgress(train.id()));
        return out;
    }

    /** Whether this car keeps the consist's schedule, extra schedules in the consist are dropped as items. */
    private static boolean keepsConsist(SableTrain train) {
        // Only cars that have a live runtime count. Two or more of them means the consist holds
        // duplicate schedules that must be reduced to one.
        List<SableTrain> carrying = new ArrayList<>();
        boolean solidLoaded = true;
        for (SableTrain mate : consistCars(train)) {
            if (!RUNTIMES.containsKey(mate.id())) continue;
            carrying.add(mate);
            solidLoaded &= subLevelOf(mate) != null;
        }
        // A consist with zero or one runtime keeps it on this car, with no further checks.
        if (carrying.size() < 2) return true;
        // The stop owner is consulted only while every carrying car has a loaded sub-level.
        // Otherwise the smallest id wins, which every car computes the same way.
        SableTrain truth = solidLoaded ? TrainStations.stopOwner(train) : null;
        SableTrain keep = carrying.contains(truth) ? truth
                : carrying.stream().min(Comparator.comparing(SableTrain::id)).orElse(train);
        // Duplicates whose sub-level is unloaded are left in place, because dropDuplicate needs a
        // sub-level to drop the item in.
        for (SableTrain dup : carrying) if (dup != keep && subLevelOf(dup) != null) dropDuplicate(dup, keep);
        return keep == train;
    }

    private static void dropDuplicate(SableTrain dup, SableTrain keep) {
        // Never null here, since keepsConsist only passes cars found in RUNTIMES.
        SableScheduleRuntime run = RUNTIMES.remove(dup.id());
        ScheduleProgressStore store = storeOf(dup);
        // Prefer the stored copy, fall back onto the runtime's schedule.
        CompoundTag nbt = store == null ? null : store.getSchedule(dup.id());
        if (nbt == null && run.schedule != null) nbt = run.schedule.write(dup.level().registryAccess());
        // The dropped item carries the index the duplicate had reached, under "Progress".
        if (nbt != null) nbt.putInt("Progress", run.currentEntry);
        if (store != null) store.remove(dup.id());
        if (run.train != null) run.release();
        ServerSubLevel sub = subLevelOf(dup);
        BlockPos at = ScheduleReadiness.driverSeat(sub, dup.id());
        // The item drops at the driver seat, or at the plot centre when no seat is found.
        ScheduleConductor.dropSchedule(sub.getLevel(), at != null ? at : sub.getPlot().getCenterBlock(), nbt);
        LoconauticsConstants.LOGGER.info("[schedshare] consist had two schedules, kept {} dropped {} as an item at {}",
                LogFormat.shortId(keep.id()), LogFormat.shortId(dup.id()), at);
    }

    /**
     * The train and controller are stored first because every helper called below reads the
     * fields, not the parameters.
     */
    private void tickSelf(SableTrain train, AnalogControllerBlockEntity controller) {
        this.train = train;
        this.controller = controller;
        traceNow = state == State.POST_TRANSIT && ScheduleGhostTrace.due(train);
        if (traceNow) ScheduleGhostTrace.log(train, stateText());
        // The chime ticks even while paused or completed, so it plays out after a stop.
        if (chime != null && !chime.tick()) chime = null;
        // A paused, completed or empty schedule gives up control and the route every tick it is
        // ticked. Without a controller the target speed is what drives, so it goes to 0.
        if (paused || completed || schedule == null || schedule.entries.isEmpty()) {
            if (controller == null) train.setTargetSpeed(0);
            else if (controller.isScheduleControlled()) controller.clearScheduleControl();
            clearRoute();
            return;
        }
        if (controller != null) maxNotches = controller.getMaxPower();
        // A player at any cab of the consist pauses the schedule.
        if (playerAtControls(train)) {
            // Pausing here also drops the nose pin, so the player drives without it. resume()
            // clears paused again.
            paused = true;
            if (controller != null) controller.clearScheduleControl();
            train.setScheduleHold(false);
            clearRoute();
            ConsistNose.forget(train);
            TrainStatusChat.manualControls(train);
            sync();
            return;
        }
        // Derailed or physics-driven trains get zero power. Only an in-transit leg is sent back to
        // planning; the other states resume where they were.
        if (train.isDerailed() || train.isPhysics()) {
            command(controller, 0);
            if (state == State.IN_TRANSIT) {
                quietReplan = true;
                state = State.PRE_TRANSIT;
            }
            return;
        }
        // Readiness is only checked while the train is loaded.
        if (!train.isGhost()) {
            var ready = ScheduleReadiness.check(subLevelOf(train), controller, train.id());
            // Without a driver here the schedule moves to a mate that has one.
            if (!ready.ok() && NO_DRIVER.equals(ready.reasonKey()) && handOff()) return;
            // Reasons that have a grace period are tolerated for that many ticks of the same
            // reason in a row. Any other reason holds at once. For no_driver the counter starts at
            // 0 and holds on the 301st tick with the same fault. A change of reason restarts the
            // count.
            int grace = ready.ok() ? 0 : graceTicks(ready.reasonKey());
            transientTicks = grace > 0 && ready.reasonKey().equals(transientReason) ? transientTicks + 1 : 0;
            transientReason = grace > 0 ? ready.reasonKey() : null;
            if (!ready.ok() && (grace == 0 || transientTicks >= grace)) {
                hold(controller, ready.reasonKey());
                return;
            }
            // While inside a grace period the train is told to stand still but is not held.
            if (grace > 0) { train.setTargetSpeed(0); return; }
        } else if ("no_rotation".equals(heldReason)) {
            // A ghost's drive cannot be checked: held for want of rotation, it stays put until
            // its body is back.
            hold(controller, heldReason);
            return;
        }
        // The first tick with no fault left releases the hold, clears the reason and reports
        // navigation as working again.
        if (heldReason != null) {
            heldReason = null;
            train.setScheduleHold(false);
            sync();
            TrainStatusChat.successfulNavigation(train);
        }
        if (cooldown > 0) {
            cooldown--;
            // During the cooldown the power is zeroed each tick. This is skipped after release()
            // gave the controller back, and skipped while creeping so the creep keeps driving.
            if (!released && controller != null && !creeping) controller.setScheduleTargetPower(0);
            return;
        }
        switch (state) {
            case PRE_TRANSIT -> tickPreTransit(controller);
            case IN_TRANSIT -> tickInTransit(controller);
            case TURNTABLE -> tickTurntable(controller);
            case POST_TRANSIT -> tickPostTransit(controller);
        }
    }

    /** Whether a player uses any cab controller in the consist. */
    private static boolean playerAtControls(SableTrain host) {
        for (SableTrain mate : consistCars(host)) {
            ServerSubLevel sub = subLevelOf(mate);
            if (sub == null) continue;
            for (var cab : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class))
                if (cab.hasUser()) return true;
        }
        return false;
    }

    /** Moves the schedule to a consist mate that can drive, false when there is none. */
    private boolean handOff() {
        SableTrain mate = drivableMate(train);
        // remove(key, value) moves the runtime only while it is still registered under this car.
        // That way a runtime already replaced or moved is not put under a mate a second time.
        if (mate == null || !RUNTIMES.remove(train.id(), this)) return false;
        RUNTIMES.put(mate.id(), this);
        ScheduleProgressStore store = storeOf(train);
        if (store != null) store.move(train.id(), mate.id());
        LoconauticsConstants.LOGGER.info("[schedshare] schedule moved from {} to {} in state {}",
                LogFormat.shortId(train.id()), LogFormat.shortId(mate.id()), state);
        if (controller != null) controller.clearScheduleControl();
        clearRoute();
        ConsistNose.forget(train);
        // The mate inherits the current hold state, and this car is released from it.
        mate.setScheduleHold(train.scheduleHold());
        train.setScheduleHold(false);
        // The lever is probed again on the new car.
        leverSign = 1;
        leverKnown = false;
        leverProbeTicks = 0;
        transientTicks = 0;
        transientReason = null;
        // A leg in progress is replanned quietly from the mate's position.
        if (state == State.IN_TRANSIT || state == State.TURNTABLE) resumeAfterTurn();
        return true;
    }

    /** A mate with a controller, preferring one that is ready to drive. */
    @Nullable
    private static SableTrain drivableMate(SableTrain host) {
        SableTrain fallback = null;
        for (SableTrain mate : consistCars(host)) {
            // The host itself is passed no sub-level. Mates are checked against their loaded
            // sub-level.
            ServerSubLevel sub = mate == host ? null : subLevelOf(mate);
            AnalogControllerBlockEntity ctrl = ScheduleReadiness.drivenController(sub, mate.id());
            if (ctrl == null) continue;
            // The first ready mate wins. Otherwise the first one that has a controller is kept as
            // the fallback.
            if (ScheduleReadiness.check(sub, ctrl, mate.id()).ok()) return mate;
            if (fallback == null) fallback = mate;
        }
        return fallback;
    }

    /** Stops and holds the train, the reason is logged and announced only when it changes. */
    private void hold(AnalogControllerBlockEntity controller, String reason) {
        if (controller != null) controller.setScheduleTargetPower(0);
        train.setTargetSpeed(0);
        train.setScheduleHold(true);
        // Any hold invalidates the route, so the first tick after the hold clears plans again.
        needsReplan = true;
        // Repeated holds for the same reason stay silent, and only a new reason is logged and sent
        // to chat; a new reason is saved with the progress.
        if (!reason.equals(heldReason)) {
            heldReason = reason;
            sync();
            LoconauticsConstants.LOGGER.info("[schedule] {} holding, {}", LogFormat.shortId(train.id()), reason);
            TrainStatusChat.cannotContinue(train, LoconauticsLang.translate("schedule.hold." + reason).component());
        }
    }

    private void release() {
        // The lever is handed back in neutral, so the drive stops with the schedule; without a
        // controller the target speed goes to 0. After release the cooldown no longer touches the
        // controller's power.
        released = true;
        signalHeld = false;
        signalParked = false;
        if (controller != null) controller.clearScheduleControl();
        else train.setTargetSpeed(0);
        train.setScheduleHold(false);
        clearRoute();
        ConsistNose.forget(train);
        terminalSense = 0;
        lastRemaining = -1;
        lastJunction = null;
        parked = false;
    }

    /**
     * Plans the current entry's leg. A missing path ends up waiting, reporting a dead end or
     * releasing the train.
     */
    private void tickPreTransit(AnalogControllerBlockEntity controller) {
        ScheduleEntry entry = schedule.entries.get(currentEntry);
        ScheduleInstruction ins = entry.instruction;
        // The quiet flag is consumed before the lever probe. If the probe defers planning, the
        // later plan announces its departure.
        boolean quiet = quietReplan;
        quietReplan = false;
        // Planning waits until the lever probe finishes or gives up, so the first leg does not
        // start with an unknown lever.
        if (probeLeverSign(controller)) return;
        if (creeping) {
            command(controller, 0);
            train.setTargetSpeed(0);
            // Once its couple is done the creep ends with the lever at rest, and the train stands
            // before the next leg is planned from its heading.
            if (!(ins instanceof CoupleInstruction)) {
                if (controller != null) controller.setCurrentPower(0);
                if (Math.abs(train.speed()) > LEVER_PROBE_MAX_SPEED) return;
                creeping = false;
            }
        }
        announcer.reset();
        parked = false;
        int leader = currentEntry;
        // The cab is pinned before start() so the instruction plans from the cab end.
        ConsistNose.pinCab(train);
        path = ins.start(this, train.level());
        // A rejected landing is treated as no path and goes through the no-path branches below.
        if (path != null && noseAgainstLanding(ins)) path = null;
        needsReplan = false;
        // The hold stays on only when there is no path and a wait was requested.
        if (path != null || !waitingHere) train.setScheduleHold(false);
        if (path == null) {
            // start() can advance currentEntry, for example when an instruction is skipped. The
            // new index is then checked against the end of the schedule instead of being planned
            // this tick.
            if (currentEntry != leader) { // the instruction moved the index
                wrapOrFinish(controller);
                return;
            }
            if (waitingHere) {
                waitingHere = false;
                holdWhileWaiting(controller);
                return;
            }
            if (maneuver && ins instanceof DestinationInstruction) {
                maneuverDeadEnd(controller);
                return;
            }
            release();
            return;
        }
        if (deadEndNotified) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} dead end cleared, a path appeared", trainTag());
            deadEndNotified = false;
        }
        released = false;
        // Only legs that follow a route hand it to the rails. Other legs leave the rails' path as
        // it was.
        if (path.followsRoute()) {
            setRoute(path.route());
        }
        // An empty route starts on the target edge already.
        leftStartEdge = path.route() != null && path.route().isEmpty();
        terminalSense = 0;
        brakeSense = 0;
        signalHeld = false;
        signalParked = false;
        lastRemaining = -1;
        lastJunction = null;
        // The nose is oriented before the plate reservation and before the state changes, because
        // both the landing end and the measurements read the pinned nose.
        orientNose();
        startHopLeg();
        // A leg away from a stop the train stands at without having departed it, as the station it
        // was assembled at, leaves that stop as depart() does for every other leg.
        GlobalStation standingAt = train.currentStation();
        if (standingAt != null && !TrainStations.sameStation(standingAt, path.station())) {
            departedFrom = standingAt.id;
            train.setCurrentStation(null);
        }
        state = State.IN_TRANSIT;
        if (!quiet) {
            chimeArmed = false;
            announcer.departing(ins);
        }
    }

    /** During a maneuver, rejects a landing that would put the nose against the station facing. */
    private boolean noseAgainstLanding(ScheduleInstruction instruction) {
        // The check applies only to maneuver legs that end at a station, not on a plate.
        if (!maneuver || path.hop() != null || path.station() == null) return false;
        if (!(instruction instanceof DestinationInstruction dest) || !dest.landsFront()) return false;
        // Two cab consists can land either way.
        if (StationRouting.twoCabs(train)) return false;
        // Landing again at the stop just left, on the same edge, is allowed either way.
        if (path.route() != null && path.route().isEmpty() && justDeparted(path.station())) return false;
        int nose = SableTrainDriver.noseSense(train, TrainStations.nosePoint(train));
        int leading = nose == path.direction() ? 1 : -1;
        Boolean along = StationRouting.travelAlongFacing(train, path);
        // An unknown facing does not reject the landing.
        boolean against = along != null && along != leading > 0;
        LoconauticsConstants.LOGGER.info("[maneuver] {} landing check at {}: leg direction {} cab end looks sense {} so the cab end {}, travel along the facing {}, nose ends against it {}",
                trainTag(), path.station().name, path.direction(), nose, leading > 0 ? "leads" : "trails", along == null ? "unknown" : along, against);
        if (!against) return false;
        explainManeuver(new StationRouting.Cause(StationRouting.Why.NOSE_AGAINST, path.station().name, "").component());
        // The no-path report uses haveMatch true, so the user sees "no path" rather than "no
        // stops".
        noPath(dest.getFilter(), "the nose would end against the station facing", true);
        // A rejected landing forgets any train this leg would berth behind.
        recordBerth(null);
        return true;
    }

    /** Picks the landing end for the leg and pins the nose to the leg's travel direction. */
    private void orientNose() {
        // The trailing end lands only on a maneuver's backing leg to a station, with no plate and
        // nothing berthed. Every other leg lands on the leading end.
        tailLanding = maneuver && plannedRel() < 0 && path.hop() == null && path.station() != null && berthed.isEmpty();
        Vec3 nose = train.isTrackless() ? null : ConsistNose.noseTangent(train);
        if (nose == null) return;
        // The nose is pinned to point along the leg. A path direction of -1 flips the tangent, so
        // the nose then sits at the other end.
        ConsistNose.pinTravel(train, nose.scale(path.direction()));
        LoconauticsConstants.LOGGER.info("[nose2c] schedule {} leg direction {} nose car {} sense now {} flip {}",
                LogFormat.shortId(train.id()), path.direction(),
                LogFormat.shortId(ConsistNose.of(train).car().id()),
                ConsistNose.senseOf(train), ConsistNose.frameFlip(train));
        traceFacing("leg start");
        LoconauticsConstants.LOGGER.info("[maneuver] {} leg lands on the {} end, nose car {} tail car {}",
                trainTag(), tailLanding ? "trailing" : "leading",
                LogFormat.shortId(ConsistNose.of(train).car().id()), LogFormat.shortId(ConsistNose.tail(train).car().id()));
    }

    private static String dirText(@Nullable Vec3 v) {
        return v == null ? "null" : String.format("(%.2f,%.2f,%.2f)", v.x, v.y, v.z);
    }

    /** Logs every facing of the consist during a maneuver. */
    private void traceFacing(String when) {
        if (!maneuver || train.isTrackless()) return;
        ConsistNose.Nose lead = ConsistNose.of(train);
        ConsistNose.Nose rear = ConsistNose.tail(train);
        LoconauticsConstants.LOGGER.info("[maneuver] {} facing at {}: cab {} look {} axle {} lead end car {} tangent {} trail end car {} tangent {} rel {} direction {} sense {} flip {} speed {}",
                trainTag(), when,
                dirText(SableTrainDriver.headingNose(train)),
                dirText(SableTrainDriver.driverLook(train)),
                dirText(SableTrainDriver.axleNose(train)),
                LogFormat.shortId(lead.car().id()), dirText(ConsistNose.noseTangent(lead)),
                LogFormat.shortId(rear.car().id()), dirText(ConsistNose.noseTangent(rear)),
                plannedRel(), path == null ? 0 : path.direction(), ConsistNose.senseOf(train), ConsistNose.frameFlip(train),
                String.format("%.3f", train.speed()));
    }

    /** Reserves the plate of a turntable leg, resets the idle turn count otherwise. */
    private void startHopLeg() {
        TurntableRegistry.Exit hop = path.hop();
        // A leg without a plate resets the idle turn count, so only plate visits in a row count
        // toward MAX_IDLE_TURNS.
        if (hop == null) { idleTurns = 0; return; }
        TurntableRegistry.reserve(hop.plate());
    }

    /** The nose sense, or the path direction when unknown. */
    private int noseDirection() {
        int nose = train.isTrackless() ? 0 : ConsistNose.senseOf(train);
        // An unknown nose (0) and a trackless train both fall back onto the planned direction.
        return nose != 0 ? nose : path.direction();
    }

    /** The nose direction in the body frame. */
    private int bodyDirection() {
        return noseDirection() * ConsistNose.frameFlip(train);
    }

    private void tickInTransit(AnalogControllerBlockEntity controller) {
        // needsReplan is set by hold(), recheckRoute, turns and lost measures. Any of them sends
        // the next tick back to planning.
        if (path == null || needsReplan) {
            state = State.PRE_TRANSIT;
            return;
        }
        // A stop that no longer needs a visit is dropped by replanning quietly. The instruction
        // decides what comes next.
        if (postalStopGone()) {
            quietReplan = true;
            needsReplan = true;
            state = State.PRE_TRANSIT;
            return;
        }
        // Coupling onto the berthed train counts as landing on the target, even short of the mark.
        if (berthCoupled()) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} coupled to the train it berthed behind, arriving", trainTag());
            train.setTargetSpeed(0);
            train.setScheduleHold(true);
            command(controller, 0);
            arrive(controller, true);
            return;
        }
        var targetLoc = path.target();
        RailCarriage rail = leadRail();
        if (!leftStartEdge) {
            // Still on the target edge at the start: drive until the edge is left.
            if (path.hop() == null && onTargetEdge(targetLoc)) {
                drive(controller);
                return;
            }
            leftStartEdge = true;
        }
        RouteDistance.Measure measured = measure(targetLoc);
        if (!measured.known()) {
            lostMeasure(controller, measured.reason());
            return;
        }
        double remaining = measured.distance();
        lostMeasures = 0;
        // The plate reservation is renewed every tick the leg runs.
        if (path.hop() != null) TurntableRegistry.reserve(path.hop().plate());
        // A plate exit stops with the body centred on the plate, measured along the target edge.
        boolean centered = centersOnPlate();
        // For a plate exit, ahead is the signed distance along the target edge, and toStop adds
        // the nose to body middle offset. Ahead 5 with an offset of 4 gives 9.
        double ahead = centered ? aheadOfTarget(targetLoc, remaining) : remaining;
        double toStop = centered ? Math.abs(ahead + landingOffset()) : remaining;
        // The route check gets ahead clamped at 0, so being past the target never reads as route
        // left.
        if (recheckRoute(Math.max(0.0, ahead))) return;
        tickChime(rail, remaining);
        // The gap to red is looked up in the body frame direction the train is driven in.
        double blocked = TrainSignals.gapToRed(train, bodyDirection());
        // Only a red signal before the target stops the train.
        boolean signalBinds = !Double.isNaN(blocked) && blocked < remaining;
        if (signalBinds && brakeForRed(controller, blocked)) return;
        clearSignalHold();
        // A waypoint is passed without stopping.
        if (waypointLeg()) {
            // Waypoints use the signed edge distance, so passing within ARRIVE_RADIUS or
            // overshooting both count.
            if (aheadOfTarget(targetLoc, remaining) <= ARRIVE_RADIUS) {
                passWaypoint(controller);
                return;
            }
            driveUnderCurveCap(controller);
            reportNextJunction(rail);
            return;
        }
        double v = Math.abs(train.speed());
        // Kinematic stopping distance v² / 2a. At 0.5 per tick with a deceleration of 0.01 it is
        // 12.5, and braking starts at 1.2 × 12.5 = 15. It never starts closer than
        // BRAKE_MIN_RANGE.
        double brakingDist = v * v / (2.0 * StationLanding.decelerationFor(train));
        if (toStop <= Math.max(BRAKE_MIN_RANGE, 1.2 * brakingDist)) {
            brakeToward(controller, targetLoc, remaining);
            return;
        }
        driveUnderCurveCap(controller);
        reportNextJunction(rail);
        if (remaining <= ARRIVE_RADIUS && path.hop() == null) arrive(controller, false);
    }

    /** During a maneuver, the train it berths behind is now coupled to this consist. */
    private boolean berthCoupled() {
        if (!maneuver || berthed.isEmpty() || path.hop() != null || train.level() == null) return false;
        // Checked against the sub-levels connected right now, not the cached consist.
        Set<UUID> consist = TrainConsist.connectedSubLevels(train.level(), train.car().subLevelId());
        for (UUID uuid : berthed) {
            SableTrain wagon = SableTrainRegistry.get(uuid);
            if (wagon != null && wagon.car() != null && consist.contains(wagon.car().subLevelId())) return true;
        }
        return false;
    }

    /** The current leg runs to a waypoint station. */
    private boolean waypointLeg() {
        return currentInstruction() instanceof WaypointInstruction
                && path != null && path.hop() == null && path.station() != null;
    }

    /** Moves on to the next entry without stopping. */
    private void passWaypoint(AnalogControllerBlockEntity controller) {
        LoconauticsConstants.LOGGER.info("[maneuver] {} passed waypoint {} at speed {}",
                trainTag(), stationName(), String.format("%.2f", train.speed()));
        int next = currentEntry + 1;
        if (next >= schedule.entries.size()) {
            if (!schedule.cyclic) {
                finish(controller);
                return;
            }
            traceCycle("waypoint wrap");
            next = 0;
        }
        currentEntry = next;
        quietReplan = true;
        state = State.PRE_TRANSIT;
        sync();
    }

    /** The route distance could not be measured: stop and replan, cool down after repeated failures. */
    private void lostMeasure(AnalogControllerBlockEntity controller, String why) {
        train.setTargetSpeed(0);
        command(controller, 0);
        quietReplan = true;
        state = State.PRE_TRANSIT;
        // Each lost measure replans at once. Every third one in a row also starts a cooldown and
        // logs, then the count starts again.
        if (++lostMeasures >= MAX_LOST_MEASURES) {
            lostMeasures = 0;
            startCooldown();
            LoconauticsConstants.LOGGER.info("[schedule] {} lost its route {} times in a row, {}",
                    LogFormat.shortId(train.id()), MAX_LOST_MEASURES, why);
        }
    }

    private void tickChime(RailCarriage rail, double remaining) {
        // A train that sets out within CHIME_ARM_RANGE of its stop never arms, so it arrives
        // without a chime.
        if (remaining > CHIME_ARM_RANGE) chimeArmed = true;
        if (!chimeArmed || remaining >= CHIME_RANGE || train.isGhost()) return;
        chimeArmed = false; // once per arrival
        // The chime points along the lead rail, flipped to the leg direction.
        chime = ArrivalChime.start(train, rail.forward().scale(path.direction()));
    }

    /** On a repeat postal trip, checks now and then whether the current stop can be skipped. */
    private boolean postalStopGone() {
        // The counter only advances on repeat trips with a station target, and the skip check runs
        // on every tenth such tick.
        if (!postalRepeat || path.station() == null
                || ++postalCheckCounter < POSTAL_CHECK_TICKS) return false;
        postalCheckCounter = 0;
        return currentInstruction() instanceof PostalEntry entry
                && PostalPlan.canSkip(new SablePostalWorld(this), entry, path.station());
    }

    /** Every {@link #REPLAN_TICKS}, replans when the rail ran out of route short of the target or the train stands at a red signal. */
    private boolean recheckRoute(double remaining) {
        // The check runs once every REPLAN_TICKS ticks in transit, not every tick.
        if (++replanCounter < REPLAN_TICKS) return false;
        replanCounter = 0;
        // The route counts as gone when the rails have used up their path but more than
        // BRAKE_MIN_RANGE is still left. A leg with an empty route never counts.
        boolean routeGone = path.followsRoute() && !path.route().isEmpty()
                && noHopsLeft() && remaining > BRAKE_MIN_RANGE;
        // A train parked at a red signal is also replanned every REPLAN_TICKS, so it picks up a
        // new route once one exists.
        if (!routeGone && !signalParked) return false;
        quietReplan = true;
        needsReplan = true;
        state = State.PRE_TRANSIT;
        return true;
    }

    private boolean noHopsLeft() {
        List<Couple<TrackNode>> ahead = leadRail().remainingPath();
        return ahead == null || ahead.isEmpty();
    }

    /** Announces the turn at the next junction on the route, once per junction. */
    private void reportNextJunction(RailCarriage rail) {
        List<Couple<TrackNode>> ahead = rail.remainingPath();
        TrackGraph graph = rail.graph();
        if (ahead == null || ahead.isEmpty() || graph == null) return;
        for (int i = 0; i < ahead.size(); i++) {
            Couple<TrackNode> hop = ahead.get(i);
            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(hop.getFirst());
            // A node with more than two connections is a junction. Nodes with two or fewer are
            // passed over.
            if (connections == null || connections.size() <= 2) continue; // not a junction
            Vec3 towardsUs = nodePos(hop.getSecond()).subtract(nodePos(hop.getFirst()));
            Vec3 towardsCab;
            // The incoming direction is the previous hop. For the first hop ahead it is the nose
            // tangent, or the rail's forward vector when the nose is unknown.
            if (i > 0) towardsCab = nodePos(hop.getFirst()).subtract(nodePos(ahead.get(i - 1).getFirst()));
            else {
                Vec3 tangent = ConsistNose.noseTangent(train);
                towardsCab = tangent == null ? rail.forward().scale(path.direction()) : tangent.scale(path.direction());
            }
            String banner = junctionText(towardsCab, towardsUs);
            // Only the first junction ahead is announced, and a banner equal to the last one stays
            // quiet.
            if (banner.equals(lastJunction)) return;
            lastJunction = banner;
            announce(banner);
            return;
        }
        // With no junction ahead the memory is cleared, so the same banner may be announced again
        // at a later junction.
        lastJunction = null;
    }

    private static Vec3 nodePos(TrackNode node) {
        return node.getLocation().getLocation();
    }

    /** Describes the turn between the incoming and outgoing direction, flattened to the horizontal plane. */
    private static String junctionText(Vec3 in, Vec3 out) {
        Vec3 flatIn = flatten(in);
        Vec3 flatOut = flatten(out);
        String to = Direction.getNearest(flatOut.x, 0, flatOut.z).getName();
        // A near-vertical direction flattens to a zero vector and is reported as straight.
        if (flatIn.lengthSqr() < 1.0e-6 || flatOut.lengthSqr() < 1.0e-6)
            return "next junction continue straight (" + to + ")";
        // Horizontal cross product of the unit vectors, the sine of the turn angle. Heading north
        // (0,0,-1) into east (1,0,0) gives -1, which reads "right". Below 0.2, about 11.5 degrees,
        // the junction is called straight.
        double turn = flatIn.z * flatOut.x - flatIn.x * flatOut.z;
        if (Math.abs(turn) < 0.2) return "next junction continue straight (" + to + ")";
        return "next junction turn " + to + " (" + (turn > 0 ? "left" : "right") + ")";
    }

    private static Vec3 flatten(Vec3 v) {
        Vec3 flat = new Vec3(v.x, 0, v.z);
        // Vectors that are too short are left unnormalised instead of dividing by a near-zero
        // length.
        return flat.lengthSqr() < 1.0e-6 ? flat : flat.normalize();
    }

    private void drive(AnalogControllerBlockEntity controller) {
        drive(controller, bodyDirection());
    }

    /** Allowed speed for the curves ahead on the route. */
    private double curveCap() {
        ConsistNose.Nose nose = ConsistNose.of(train);
        var point = pointOf(nose);
        RailCarriage rail = nose.rail();
        var graph = RailSeams.liveGraphOf(point, rail == null ? leadRail().graph() : rail.graph());
        return ScheduleCurveSpeed.allowedBpt(train, point, graph, path.route(),
                StationLanding.decelerationFor(train));
    }

    /** Drives like {@link #drive}, slowed to the curve speed where that is lower. */
    private void driveUnderCurveCap(AnalogControllerBlockEntity controller) {
        double cap = curveCap();
        // The cap is ignored when it is at or above the reachable top speed, including the
        // maneuver scale. Then the lever is driven at the normal power limit.
        if (cap >= TrainPropulsion.gearedTopBpt(train) * maneuverScale()) {
            drive(controller);
            return;
        }
        double capped = cappedSpeed(cap);
        train.setTargetSpeed(bodyDirection() * capped);
        // The servo brake engages only while the train is faster than the capped speed.
        train.setServoBrake(Math.abs(train.speed()) > capped);
        if (controller != null)
            command(controller, StationLanding.powerNotches(train, capped) * leverFor(bodyDirection()));
    }

    /** Drives in the given body direction at the power limit, scaled down during a maneuver. */
    private void drive(AnalogControllerBlockEntity controller, int direction) {
        if (controller == null) {
            // Without a controller only the target speed is set.
            train.setTargetSpeed(direction * ghostCruiseSpeed());
            return;
        }
        int limit = powerLimit < 0 ? controller.getMaxPower() : powerLimit;
        // The maneuver scale rounds the notches down but never below one. At 10 percent, 8 notches
        // become 1 and 5 notches also become 1.
        if (maneuver) limit = Math.max(1, (int) (limit * maneuverScale()));
        command(controller, limit * leverFor(direction));
    }

    /** Cruise speed of an unloaded train, scaled by the power limit. */
    private double ghostCruiseSpeed() {
        double atFullThrottle = train.ghostCruise();
        // A non-positive ghost cruise falls back onto the bearing axle cap.
        if (atFullThrottle <= 0) atFullThrottle = TrainPropulsion.bearingAxleCapBpt();
        if (maxNotches <= 0) return atFullThrottle * maneuverScale();
        int limit = powerLimit < 0 ? maxNotches : powerLimit;
        if (maneuver) limit = Math.max(1, (int) (limit * maneuverScale()));
        // Scaled by the share of notches allowed. With a cruise of 0.8, 8 notches and a limit of
        // 4, the result is 0.4. A 10 percent maneuver turns the limit of 4 into 1 notch and gives
        // 0.1.
        return atFullThrottle * limit / maxNotches;
    }

    /** Lever sign for the given direction, learned from how the axle answers the current power. */
    private int leverFor(int trainDirection) {
        double axle = TrainPropulsion.axleRpm(train);
        int power = currentPower();
        // The sign is relearned on every call where power is applied and the axle turns. The same
        // sign on power and axle keeps +1: power 3 with axle -20 gives -1.
        if (power != 0 && Math.abs(axle) > 1e-3) {
            leverSign = ((axle < 0) == (power < 0)) ? 1 : -1;
            leverKnown = true;
        }
        // Returns the direction times the axle's own sign times the learned lever sign. For
        // direction 1, axle sign -1 and lever sign -1 the result is +1.
        return trainDirection * (TrainPropulsion.axleSign(train) < 0 ? -1 : 1) * leverSign;
    }

    /**
     * While standing still with an unknown lever sign, applies one notch and reads the axle
     * direction, gives up after {@link #LEVER_PROBE_GIVE_UP} ticks. True while probing.
     */
    private boolean probeLeverSign(AnalogControllerBlockEntity controller) {
        // The probe runs only while the train stands still and is loaded, has a controller and an
        // unknown lever, and has ticks left. After giving up it never runs again on this car until
        // handOff resets the count.
        if (controller == null || train.isGhost() || leverKnown
                || leverProbeTicks >= LEVER_PROBE_GIVE_UP
                || Math.abs(train.speed()) > LEVER_PROBE_MAX_SPEED) return false;
        double axle = TrainPropulsion.axleRpm(train);
        // The axle is read only after LEVER_PROBE_SETTLE ticks, so it has had time to answer the
        // notch.
        if (leverProbeTicks >= LEVER_PROBE_SETTLE && currentPower() > 0 && Math.abs(axle) > 1e-3) {
            // The probe always applies +1, so the axle's own sign is the lever sign.
            leverSign = axle < 0 ? -1 : 1;
            leverKnown = true;
            command(controller, 0);
            return false;
        }
        if (++leverProbeTicks >= LEVER_PROBE_GIVE_UP) {
            command(controller, 0);
            return false;
        }
        // Hold the brakes while the probe notch is applied.
        TrainBrakes.holdSoft(train);
        train.setTargetSpeed(0);
        command(controller, 1);
        return true;
    }

    /** Sets the controller's target power, or stops the train when there is no controller. */
    private void command(AnalogControllerBlockEntity controller, int targetPower) {
        if (controller == null) {
            // Without a controller only a stop command has any effect. A nonzero power is ignored.
            if (targetPower == 0) train.setTargetSpeed(0);
            return;
        }
        controller.setScheduleTargetPower(targetPower);
        // A controller at rest is kicked to the first notch in the commanded direction.
        if (targetPower != 0 && controller.getCurrentPower() == 0)
            controller.setCurrentPower(Integer.signum(targetPower));
    }

    /**
     * Waits at the stop. The train stays braked while parked, drives back after drifting off, and
     * departs once any condition column is done.
     */
    private void tickPostTransit(AnalogControllerBlockEntity controller) {
        // STOPPED is set at a standstill with a current station whether or not the landing
        // snapped.
        if (Math.abs(train.speed()) <= 1e-3 && train.currentStation() != null) train.setStationState(SableTrain.StationState.STOPPED);
        // A parked train with nobody at the cab has any leftover lever power zeroed.
        if (parked && controller != null && !controller.hasUser() && controller.getCurrentPower() != 0) command(controller, 0);
        if (parked && (controller == null || !controller.hasUser())) {
            TrainBrakes.holdSoft(train);
            if (traceNow && Math.abs(train.speed()) > 0.03)
                LoconauticsConstants.LOGGER.info("[parkdrift] {} moving while parked speed={} target={} lever={} axleRpm={} braked={} hold={} powered={}",
                        LogFormat.shortId(train.id()), String.format("%.3f", train.speed()), String.format("%.3f", train.targetSpeed()),
                        controller == null ? "none" : controller.getCurrentPower(), String.format("%.1f", TrainPropulsion.axleRpm(train)),
                        train.isBraked(), train.brakeHold(), train.isPowered());
        }
        // Rolled off the stop: drive back, the conditions restart on arrival.
        if (driftedOffStop()) {
            ScheduleGhostTrace.event(train, "drifted off the stop, back to IN_TRANSIT, conditions restart on arrival " + conditionText());
            parked = false;
            train.setScheduleHold(false);
            state = State.IN_TRANSIT;
            return;
        }
        ScheduleEntry entry = schedule.entries.get(currentEntry);
        List<List<ScheduleWaitCondition>> conditions = entry.conditions;
        // Condition progress is saved every CONDITION_SAVE_TICKS ticks while waiting, so a reload
        // resumes close to where the wait was.
        if (++conditionSaveCounter >= CONDITION_SAVE_TICKS) {
            conditionSaveCounter = 0;
            sync();
        }
        // An entry without conditions departs on its first tick at the stop.
        if (conditions.isEmpty()) {
            depart(controller);
            return;
        }
        // Each column is a chain met in order. The first column to run out departs. Columns beyond
        // the smaller of the two lists are not ticked.
        for (int column = 0; column < conditions.size() && column < conditionProgress.size(); column++) {
            List<ScheduleWaitCondition> chain = conditions.get(column);
            int progress = conditionProgress.get(column);
            if (progress >= chain.size()) {
                ScheduleGhostTrace.event(train, "column " + column + " finished, departing " + conditionText());
                depart(controller);
                return;
            }
            ScheduleWaitCondition current = chain.get(progress);
            CompoundTag context = conditionContext.get(column);
            // A condition that needs the body waits while any car is unloaded.
            if (current.needsBody() && consistHasGhost(train)) {
                announcer.waitingForBody(column, conditions.size(), current);
                if (traceNow) ScheduleGhostTrace.log(train, "column " + column + " " + current.getId().getPath() + " needs the body, cars are unloaded, ctx=" + context);
                continue;
            }
            announcer.waiting(column, conditions.size(), current, stationName(), context);
            boolean met = current.tickCompletion(train.level(), train, context);
            if (traceNow) ScheduleGhostTrace.log(train, "column " + column + " " + current.getId().getPath()
                    + " progress=" + progress + "/" + chain.size() + " met=" + met + " ctx=" + context);
            if (met) {
                announcer.met(column, conditions.size(), current, context);
                conditionProgress.set(column, progress + 1);
                // Each condition starts with an empty context. The finished one's context is
                // discarded.
                conditionContext.set(column, new CompoundTag());
            }
        }
    }

    /** State line for the ghost trace. */
    private String stateText() {
        return "entry=" + currentEntry + " paused=" + paused + " completed=" + completed
                + " held=" + heldReason + " cooldown=" + cooldown + " grace=" + transientTicks + " parked=" + parked + " path=" + (path != null)
                + " stoppedAt=" + (train.stoppedAt() == null ? "none" : train.stoppedAt().name)
                + " stationState=" + train.stationState() + " scheduleHold=" + train.scheduleHold()
                + " speed=" + String.format(Locale.ROOT, "%.3f", train.speed()) + " " + conditionText();
    }

    private String conditionText() {
        StringBuilder out = new StringBuilder("conditions=[");
        for (int i = 0; i < conditionProgress.size(); i++)
            out.append(i == 0 ? "" : " ").append(i).append(":").append(conditionProgress.get(i)).append(conditionContext.get(i));
        return out.append("]").toString();
    }

    private static boolean consistHasGhost(SableTrain train) {
        if (train.isGhost()) return true;
        for (UUID uuid : train.consistCache()) {
            SableTrain mate = SableTrainRegistry.bySubLevel(uuid);
            if (mate != null && mate.isGhost()) return true;
        }
        return false;
    }

    /** Waiting at a stop on a condition that needs the station unloaded. */
    public boolean waitsForStationUnloaded() {
        if (paused || completed || state != State.POST_TRANSIT || schedule == null || currentEntry >= schedule.entries.size()) return false;
        List<List<ScheduleWaitCondition>> conditions = schedule.entries.get(currentEntry).conditions;
        for (int column = 0; column < conditions.size() && column < conditionProgress.size(); column++) {
            List<ScheduleWaitCondition> chain = conditions.get(column);
            int progress = conditionProgress.get(column);
            // Only the condition each column is waiting on right now counts.
            if (progress < chain.size() && chain.get(progress).needsStationUnloaded()) return true;
        }
        return false;
    }

    /** Parked, but more than {@link #ARRIVE_RADIUS} away from the parking spot. */
    private boolean driftedOffStop() {
        if (!parked || path == null) return false;
        double signed = measureRemaining(path.target());
        // An unknown distance (-1) never counts as drift. Otherwise the park offset is added
        // before the ARRIVE_RADIUS check.
        return signed != -1 && Math.abs(signed + StationLanding.parkOffset) > ARRIVE_RADIUS;
    }

    private void landed(AnalogControllerBlockEntity controller) {
        // A turntable leg continues with the turn, anything else arrives.
        if (path != null && path.hop() != null) {
            clearRoute();
            parked = false;
            turntableAligning = false;
            state = State.TURNTABLE;
            // A plate landing is saved right away, so the TURNTABLE phase is on record.
            sync();
        } else arrive(controller, true);
    }

    /** Holds the train on the plate while the turntable aligns to the exit. */
    private void tickTurntable(AnalogControllerBlockEntity controller) {
        TurntableRegistry.Exit hop = path == null ? null : path.hop();
        Turntable plate = hop == null ? null : TurntableRegistry.byPlate(hop.plate());
        traceTurn("enter", hop, plate);
        if (plate == null) { traceTurn("turntable gone, registered " + TurntableRegistry.all().size(), hop, null); skipTurn("the turntable is gone"); return; }
        // The plate stays reserved and the train held and braked on every tick of the turn.
        TurntableRegistry.reserve(hop.plate());
        train.setScheduleHold(true);
        train.setTargetSpeed(0);
        command(controller, 0);
        TrainBrakes.holdSoft(train);
        // Nothing on the plate happens until the train is nearly stopped.
        if (Math.abs(train.speed()) > 0.03) { traceTurn("waiting to stop", hop, plate); return; }
        TrackGraph graph = TurntableRegistry.graphHolding(hop.movingHead());
        if (graph == null) { traceTurn("no graph holds the moving head", hop, plate); return; }
        // A consist longer than the plate cannot turn.
        double span = TurntableRegistry.spanOf(hop.plate());
        double length = TrainLength.consistLength(train.level(), train.car().subLevelId());
        // Up to 0.5 of overhang is tolerated: a span of 10 takes a consist of 10.4 but not 10.6.
        // An overhang waits without counting as a skipped turn.
        if (!turntableAligning && span + 0.5 < length) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} plate overhang, span {} consist {}",
                    trainTag(), String.format("%.2f", span), String.format("%.2f", length));
            traceTurn("overhang span " + span + " consist " + length, hop, plate);
            TrainStatusChat.turntableOverhang(train);
            return;
        }
        // An exit that is already open skips the turn but still counts as a skip toward
        // MAX_IDLE_TURNS, and moves the maneuver plan on.
        if (!turntableAligning && TurntableRegistry.exitOpen(graph, hop.movingHead(), hop.worldHead())) { traceTurn("exit already open", hop, plate); advanceManeuver(); skipTurn("the exit is already open"); return; }
        // An entry waits for an occupied plate without skipping.
        if (hop.entry() && TurntableRegistry.occupied(hop.plate())) { traceTurn("entry waits, plate occupied", hop, plate); return; }
        // An exit turn needs the whole consist on the plate. Otherwise the plate's alignment is
        // dropped and the turn skipped.
        if (!turntableAligning && !hop.entry() && !TurntableRegistry.wholeTrainOn(hop.plate(), train)) { traceTurn("not wholly on the plate", hop, plate); plate.turntableClearAlignment(); skipTurn("the train is not wholly on the plate"); return; }
        // Checked every tick, including mid-turn, so losing power pauses the turn without dropping
        // it.
        if (!plate.turntablePowered()) { traceTurn("no power", hop, plate); TrainStatusChat.turntableNoPower(train); return; }
        if (!turntableAligning) {
            traceTurn("start", hop, plate);
            LoconauticsConstants.LOGGER.info("[maneuver] {} plate turn starts, entry head {} moving head {} world head {} degrees {} backs out {} entry hop {} turn needed {}",
                    trainTag(), hop.entryHead(), hop.movingHead(), hop.worldHead(), String.format("%.1f", hop.degrees()), ManeuverPlan.backsOut(hop), hop.entry(),
                    String.format("%.1f", TurntableRegistry.alignmentError(plate, hop.movingHead(), hop.worldHead())));
            traceFacing("plate before turn");
            // The alignment is requested once, and later ticks only watch for it to finish.
            plate.turntableAlignTo(hop.movingHead(), hop.worldHead());
            turntableAligning = true;
            return;
        }
        if (!plate.turntableAligned()) { traceTurn("turning", hop, plate); return; }
        // The exit has to be open after the weld as well. Otherwise the wait continues with the
        // train held on the plate.
        boolean welded = TurntableRegistry.weldAligned(plate, hop.movingHead(), hop.worldHead());
        if (!TurntableRegistry.exitOpen(graph, hop.movingHead(), hop.worldHead())) { traceTurn("aligned but exit not open, welded " + welded, hop, plate); return; }
        plate.turntableClearAlignment();
        TurntableRegistry.noteServed(hop.plate());
        LoconauticsConstants.LOGGER.info("[maneuver] {} plate turn done, error left {} degrees", trainTag(),
                String.format("%.2f", TurntableRegistry.alignmentError(plate, hop.movingHead(), hop.worldHead())));
        traceFacing("plate after turn");
        TrainStatusChat.turntableReady(train);
        idleTurns = 0;
        advanceManeuver();
        resumeAfterTurn();
    }

    /** Skips the turn and replans, after {@link #MAX_IDLE_TURNS} skips in a row cools down and reports no path. */
    private void skipTurn(String why) {
        LoconauticsConstants.LOGGER.info("[maneuver] {} plate turn skipped, {}", trainTag(), why);
        // Skips count in a row. The third one starts a cooldown, reports no path and starts the
        // count again.
        if (++idleTurns >= MAX_IDLE_TURNS) {
            idleTurns = 0;
            startCooldown();
            noPath("turntable", why, true);
        }
        resumeAfterTurn();
    }

    private void resumeAfterTurn() {
        // The plate is reserved again before replanning, so it is not released between the turn
        // and the next leg.
        if (path != null && path.hop() != null) TurntableRegistry.reserve(path.hop().plate());
        turntableAligning = false;
        terminalSense = 0;
        brakeSense = 0;
        lastRemaining = -1;
        quietReplan = true;
        needsReplan = true;
        state = State.PRE_TRANSIT;
    }

    /**
     * Ends a leg: lands on the station, runs the mail hand-over, then either replans a repeat
     * postal trip or starts the stop's conditions.
     */
    private void arrive(AnalogControllerBlockEntity controller, boolean stoppedOnTarget) {
        // A maneuver leg to a reversal point turns around instead of arriving.
        if (reversalStop()) { turnAround(controller); return; }
        // A stop that did not snap onto the target still gets zero power.
        if (!stoppedOnTarget) command(controller, 0);
        if (maneuver) {
            LoconauticsConstants.LOGGER.info("[maneuver] {} arrived at {}, maneuver over", trainTag(), stationName());
            endManeuver();
        }
        clearRoute();
        parked = stoppedOnTarget;
        // Arriving clears the stop just left, so a filter naming it may match again.
        departedFrom = null;
        state = State.POST_TRANSIT;
        if (path != null && path.station() != null) {
            train.setCurrentStation(path.station());
            train.setAtStation(path.station());
            if (stoppedOnTarget) train.setStationState(SableTrain.StationState.STOPPED);
            TrainMailTransfer.run(train, path.station());
        }
        if (postalRepeat) {
            // A repeat postal trip plans again instead of waiting here.
            postalRepeat = false;
            state = State.PRE_TRANSIT;
            startCooldown();
            sync();
            return;
        }
        // The postal trip state, and the warned containers with it, is cleared once per arrival.
        loconautics$setTripped(false);
        resetConditions();
        ScheduleGhostTrace.event(train, "arrived, conditions reset entry=" + currentEntry + " stopped=" + stoppedOnTarget);
        if (schedule.entries.get(currentEntry).conditions.isEmpty()) announcer.parked(stationName(), stoppedOnTarget);
        sync();
    }

    private void wrapOrFinish(AnalogControllerBlockEntity controller) {
        // The instruction moved to another entry that still exists, which is only saved and
        // planned next tick.
        if (currentEntry < schedule.entries.size()) {
            sync();
            return;
        }
        // A non cyclic schedule finishes on its last entry.
        if (!schedule.cyclic) {
            // Non-cyclic schedules end here. finish() still saves index 0.
            currentEntry = schedule.entries.size() - 1;
            finish(controller);
            return;
        }
        traceCycle("wrapOrFinish");
        currentEntry = 0;
        state = State.PRE_TRANSIT;
        sync();
    }

    /**
     * Leaves the stop for the next entry. Past the end it either wraps to 0 or finishes.
     */
    private void depart(AnalogControllerBlockEntity controller) {
        GlobalStation from = path != null && path.station() != null ? path.station() : train.atStation();
        // The station is taken from the path, or the stop the train reports when no path is held.
        departedFrom = from == null ? null : from.id;
        train.setScheduleHold(false);
        train.setCurrentStation(null);
        parked = false;
        brakeSense = 0;
        conditionProgress.clear();
        conditionContext.clear();
        int next = currentEntry + 1;
        if (next >= schedule.entries.size()) {
            if (!schedule.cyclic) {
                finish(controller);
                return;
            }
            traceCycle("depart wrap");
            next = 0;
        }
        currentEntry = next;
        state = State.PRE_TRANSIT;
        sync();
    }

    /** Logs the schedule cycle state at the given point. */
    private void traceCycle(String where) {
        GlobalStation at = train == null ? null : train.atStation();
        LoconauticsConstants.LOGGER.info("[maneuver-cycle] {} {} entry={} of {} maneuver={} reversalUsed={} plan={} plannedRel={} former={} berthed={} atStation={} speed={} state={}",
                trainTag(), where, currentEntry, schedule == null ? -1 : schedule.entries.size(),
                maneuver, reversalUsed, maneuverPlan, plannedRel(), former.size(), berthed.size(),
                at == null ? "none" : at.name, train == null ? "none" : String.format("%.2f", train.speed()), state);
    }

    /** Stores the current progress. */
    private void sync() {
        // Progress is written to the server's store under this car's id.
        if (train.level() != null) ScheduleProgressStore.get(train.level().getServer()).putProgress(train.id(), saveProgress());
    }

    /**
     * Ends the schedule for good. It stays paused and completed, with the train held at speed 0.
     */
    private void finish(AnalogControllerBlockEntity controller) {
        paused = true;
        completed = true;
        train.setSpeed(0);
        train.setTargetSpeed(0);
        train.setScheduleHold(true);
        clearRoute();
        ConsistNose.forget(train);
        if (controller != null) controller.clearScheduleControl();
        announcer.complete();
        // A completed schedule is stored at index 0 with Completed set, so assigning it again
        // starts from the first entry.
        currentEntry = 0;
        sync();
    }

    /** Brakes for a red signal ahead, false while it is still out of braking range. */
    private boolean brakeForRed(AnalogControllerBlockEntity controller, double blocked) {
        double v = Math.abs(train.speed());
        // Stopping distance v² / 0.006. At speed 0.3 that is 15, so braking starts when the red is
        // within 18. At 0.05 the BRAKE_MIN_RANGE floor of 4 applies.
        double brakingDist = v * v / 0.006;
        if (blocked > Math.max(BRAKE_MIN_RANGE, 1.2 * brakingDist)) return false;
        signalHeld = true;
        train.setScheduleHold(true);
        // Once snapped at the signal the train only holds still, until the red clears or the
        // periodic recheck replans.
        if (signalParked) {
            train.setTargetSpeed(0);
            command(controller, 0);
            return true;
        }
        // Close enough, or past the signal: snap to a standstill.
        if (SignalSnap.canSnap(train, blocked) || SignalSnap.wentPast(blocked)) {
            // A train already past the signal is snapped with no offset. Otherwise it moves by the
            // gap along the nose.
            SignalSnap.snap(train, SignalSnap.wentPast(blocked) ? 0 : noseDirection() * blocked);
            command(controller, 0);
            signalParked = true;
            return true;
        }
        double approach = StationLanding.approachSpeed(train, blocked);
        int dir = bodyDirection();
        double target = cappedSpeed(approach);
        train.setTargetSpeed(dir * target);
        train.setServoBrake(true);
        if (controller != null)
            command(controller, StationLanding.powerNotches(train, target) * leverFor(dir));
        return true;
    }

    private void clearSignalHold() {
        if (!signalHeld) return;
        signalHeld = false;
        signalParked = false;
        train.setScheduleHold(false);
    }

    /** A plate exit leg stops with the body centred on the plate. */
    private boolean centersOnPlate() {
        return path.hop() != null && !path.hop().entry();
    }

    /** Offset of the stopping point from the mark for the current leg. */
    private double landingOffset() {
        // A plate exit stops with the body middle on the plate, and a plate entry stops
        // ENTRY_CLEARANCE short of the mark. A reversal point, with no station, uses no offset. A
        // station uses the park offset, with its sign flipped for a trailing landing.
        if (path != null && path.hop() != null) return centersOnPlate() ? noseToBodyMiddle() : -ENTRY_CLEARANCE;
        if (path != null && path.station() == null) return 0;
        return tailLanding ? -StationLanding.parkOffset : StationLanding.parkOffset;
    }

    /** Distance from the nose wheel to the middle of the body. */
    private double noseToBodyMiddle() {
        UUID car = train.car().subLevelId();
        Vec3 wheel = ConsistNose.wheelPos(train);
        Vec3 tangent = ConsistNose.noseTangent(train);
        double measured = wheel == null || tangent == null ? Double.NaN
                : TrainLength.toBodyMiddle(train.level(), car, wheel, tangent);
        // A NaN measure falls back onto the bogey reference for a single car. For a consist, or
        // when that is missing, it uses half the consist length: 6 for 12.
        if (!Double.isNaN(measured)) return measured;
        // The bogey reference is only used for a single car.
        Vector3d[] truth = wheel == null || TrainConsist.connectedSubLevels(train.level(), car).size() > 1
                ? null : TrainRailAdvance.bogeyReference(null, train.car());
        if (truth == null) return TrainLength.consistLength(train.level(), car) * 0.5;
        return wheel.distanceTo(new Vec3(truth[0].x, truth[0].y, truth[0].z));
    }

    /** Distance ahead to the target along the target edge, with the sense frozen once per leg; the route distance when unresolvable. */
    private double aheadOfTarget(TrackGraphLocation target, double remaining) {
        double signed = signedTerminalOffset(target);
        if (Double.isNaN(signed)) return remaining;
        // The sense is fixed on the first resolvable reading of the leg. Plate legs use the nose
        // direction, and others use the sign of that first offset. An offset of 12 fixes +1, so a
        // later -0.5 means 0.5 past.
        if (terminalSense == 0) terminalSense = path.hop() != null ? noseDirection()
                : signed >= 0 ? 1 : -1;
        return terminalSense * signed;
    }

    /** Final approach: slows toward the mark and snaps the consist onto it once close or past it. */
    private void brakeToward(AnalogControllerBlockEntity controller, TrackGraphLocation target, double remaining) {
        double cap = landingOffset();
        double error = aheadOfTarget(target, remaining) + cap;
        int dir = terminalSense != 0 ? terminalSense : noseDirection();
        double gap = Math.abs(error);
        // brakeSense records which side of the mark braking began on, and stays fixed until the
        // next leg or turn.
        if (brakeSense == 0) brakeSense = error >= 0 ? 1 : -1;
        // The consist snaps onto the mark once close enough, or as soon as the error has crossed
        // the side braking began on.
        if (StationLanding.canSnap(train, gap) || StationLanding.wentPast(error, brakeSense)) {
            LoconauticsConstants.LOGGER.info("[nose2c] schedule {} lands error {} dir {} terminalSense {} flip {} nose car {}",
                    LogFormat.shortId(train.id()), String.format("%.3f", error), dir, terminalSense, ConsistNose.frameFlip(train),
                    LogFormat.shortId(ConsistNose.of(train).car().id()));
            traceLanding(target, error);
            StationLanding.snapConsist(train, stopEnd(), dir * error, path.hop() == null ? 0.5 : 0);
            traceLanding(target, error);
            train.setScheduleHold(true);
            command(controller, 0);
            landed(controller);
            return;
        }
        // Braking began past the mark: stop here instead of backing up.
        if (brakeSense < 0) {
            boolean plate = path.hop() != null;
            // A plate exit that began past the mark brakes to a halt before snapping, so the body
            // is not moved on the plate while still rolling.
            if (centersOnPlate() && Math.abs(train.speed()) > 0.03) {
                train.setTargetSpeed(0);
                train.setServoBrake(true);
                command(controller, 0);
                return;
            }
            StationLanding.snapConsist(train, stopEnd(), plate ? dir * error : 0, 0.5);
            train.setScheduleHold(true);
            command(controller, 0);
            landed(controller);
            return;
        }
        double approach = path.hop() != null ? StationLanding.gentleApproachSpeed(train, gap)
                : StationLanding.approachSpeed(train, gap);
        // The approach speed is also kept under the curve cap for the route ahead.
        double cappedApproach = Math.min(cappedSpeed(approach), curveCap());
        // A trailing landing drives in the body direction. Otherwise the frozen terminal sense is
        // taken into the body frame.
        double commanded = (tailLanding ? bodyDirection() : dir * ConsistNose.frameFlip(train)) * cappedApproach;
        traceBrake(target, remaining, error, cappedApproach);
        train.setTargetSpeed(commanded);
        train.setServoBrake(true);
        if (controller != null)
            command(controller, StationLanding.powerNotches(train, cappedApproach) * leverFor(commanded < 0 ? -1 : 1));
    }

    private void traceBrake(TrackGraphLocation loc, double remaining, double error, double mag) {
        if (!maneuver || train.level().getGameTime() % 10 != 0) return;
        LoconauticsConstants.LOGGER.info("[maneuver] {} brake end {} measured {} error {} offset {} speed {} approach {} gap to mark lead {} trail {}, to the end of the last edge lead {} trail {}",
                trainTag(), tailLanding ? "trailing" : "leading",
                String.format("%.2f", remaining), String.format("%.3f", error),
                String.format("%.3f", landingOffset()),
                String.format("%.3f", train.speed()), String.format("%.3f", mag),
                markGap(ConsistNose.of(train), loc), markGap(ConsistNose.tail(train), loc),
                endGap(ConsistNose.of(train)), endGap(ConsistNose.tail(train)));
    }

    /** Logs the distance from the landing wheel to the wheels of the berthed train. */
    private void traceBerthGap() {
        TrackGraph graph = leadRail().graph();
        TravellingPoint lead = pointOf(stopEnd());
        Vec3 here = graph != null && lead != null ? lead.getPosition(graph) : null;
        for (UUID id : berthed) {
            SableTrain wagon = SableTrainRegistry.get(id);
            if (wagon == null || here == null) continue;
            for (ConsistNose.Nose end : List.of(ConsistNose.of(wagon), ConsistNose.tail(wagon))) {
                Vec3 there = end.point() == null ? null : end.point().getPosition(graph);
                LoconauticsConstants.LOGGER.info("[maneuver] {} berth gap, lead wheel {} to wheel of train {} at {} is {}",
                        trainTag(), dirText(here), LogFormat.shortId(id), dirText(there),
                        there == null ? "unknown" : String.format("%.2f", here.distanceTo(there)));
            }
        }
    }

    private void tracePlatePark(double error) {
        TurntableRegistry.Exit hop = path == null ? null : path.hop();
        TrackHostFrames.Frame frame = hop == null ? null : TrackHostFrames.frameOf(hop.plate());
        Vec3 center = train.car().carriage().moveCenter();
        Vec3 axis = frame == null ? null : frame.axis();
        Vec3 wheel = ConsistNose.wheelPos(train);
        LoconauticsConstants.LOGGER.info("[platepark] {} rel {} dir {} tailLanding {} plate {} error {} offset {} noseToMiddle {} bodyMiddle {} axis {} wheel {} middleToAxis {} wheelToAxis {} speed {}",
                trainTag(), plannedRel(), path == null ? 0 : path.direction(), tailLanding,
                hop != null && !hop.entry(), String.format("%.3f", error),
                String.format("%.3f", landingOffset()),
                hop != null && !hop.entry() ? String.format("%.3f", noseToBodyMiddle()) : "n/a",
                dirText(center), dirText(axis), dirText(wheel),
                center != null && axis != null ? String.format("%.3f", center.distanceTo(axis)) : "n/a",
                wheel != null && axis != null ? String.format("%.3f", wheel.distanceTo(axis)) : "n/a",
                String.format("%.3f", train.speed()));
    }

    private void traceLanding(TrackGraphLocation loc, double error) {
        if (!maneuver) return;
        traceBerthGap();
        tracePlatePark(error);
        LoconauticsConstants.LOGGER.info("[maneuver] {} landing on the {} end, error {} speed {}, gap to mark lead {} trail {}, to the end of the last edge lead {} trail {}, nose car {} tail car {}",
                trainTag(), tailLanding ? "trailing" : "leading",
                String.format("%.3f", error), String.format("%.3f", train.speed()),
                markGap(ConsistNose.of(train), loc), markGap(ConsistNose.tail(train), loc),
                endGap(ConsistNose.of(train)), endGap(ConsistNose.tail(train)),
                LogFormat.shortId(ConsistNose.of(train).car().id()),
                LogFormat.shortId(ConsistNose.tail(train).car().id()));
    }

    /** Gap from the given end to the far end of the route's last edge, with whether that end is a dead end. */
    private String endGap(ConsistNose.Nose end) {
        List<Couple<TrackNode>> route = path == null ? null : path.route();
        TrackGraph graph = leadRail().graph();
        if (route == null || route.isEmpty() || graph == null) return "unknown";
        Couple<TrackNode> last = route.get(route.size() - 1);
        TrackEdge edge = graph.getConnection(last);
        if (edge == null) return "unknown";
        TrackGraphLocation tip = new TrackGraphLocation();
        tip.graph = graph;
        tip.edge = Couple.create(last.getFirst().getLocation(), last.getSecond().getLocation());
        tip.position = edge.getLength();
        // The far node counts as a dead end when it has one connection or none.
        boolean deadEnd = graph.getConnectionsFrom(last.getSecond()).size() <= 1;
        return markGap(end, tip) + (deadEnd ? " dead end" : " open");
    }

    private String markGap(ConsistNose.Nose end, TrackGraphLocation loc) {
        double gap = measureFrom(end, loc).distance();
        return gap == -1.0 ? "unknown" : String.format("%.2f", gap);
    }

    /** The train's loaded server sub-level, null when it is missing or removed. */
    @Nullable
    private static ServerSubLevel subLevelOf(SableTrain train) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        UUID id = train.car().subLevelId();
        if (container == null || id == null) return null;
        return container.getSubLevel(id) instanceof ServerSubLevel sub && !sub.isRemoved() ? sub : null;
    }

    public void status(String key, Component message) {
        // A status is sent only when its key changes. clearStatus resets this so the next status
        // is always sent.
        if (key.equals(lastStatus)) return;
        lastStatus = key;
        announce(message);
    }

    public void clearStatus() {
        lastStatus = null;
        if (train != null) TrainStatusChat.successfulNavigation(train);
    }

    /** Reports that no path was found, or that no stop matched the filter. */
    public void noPath(String filter, String why, boolean haveMatch) {
        // The no-path key includes the reason, so a different reason is announced again.
        status(haveMatch ? "no_path:" + why : "no_stops",
                haveMatch ? LoconauticsLang.translate("train.status.no_path").component()
                : CreateLang.translateDirect("schedule.no_stops"));
        if (train == null) return;
        if (haveMatch) TrainStatusChat.failedNavigation(train);
        else TrainStatusChat.failedNavigationNoTarget(train, filter);
    }

    public void announce(String text) { announce(Component.literal(text)); }

    public void announce(Component text) { announcer.line(text); }

    public ScheduleAnnouncer announcer() { return announcer; }

    @Nullable
    private String stationName() { return path == null || path.station() == null ? null : path.station().name; }
}
