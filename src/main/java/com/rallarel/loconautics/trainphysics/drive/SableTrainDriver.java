/*
 * Drives every registered Sable train from two kinds of hook: the server tick, and Sable's pre-
 * and post-physics steps. The tick first takes in newly assembled trains, splits and bogey
 * changes, then steps the track hosts. It then runs each train through stages that are isolated
 * from one another and, every hundred ticks, drops the state of trains that left play. Before each
 * physics step a railed car's body is given the train's speed and its rail points are advanced.
 * After the step the body is glued, snapped or pinned back onto the rail and the train's speed is
 * read back from it, so speed passes from train to body and back to train every step. The static
 * sets DEAD_END, RAILED and FAILED carry state between these hooks and are emptied by clearAll.
 */
package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.impact.TrainKnockback;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.sable.TrackHostFrameSync;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleReadiness;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.StallWatchdog;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.coupling.CouplerTwist;
import com.rallarel.loconautics.trainphysics.debug.GhostConsistTrace;
import com.rallarel.loconautics.trainphysics.debug.LengthTrace;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.glue.RailGlue;
import com.rallarel.loconautics.trainphysics.glue.RailSnap;
import com.rallarel.loconautics.trainphysics.glue.WheelSupports;
import com.rallarel.loconautics.trainphysics.portal.PortalEntry;
import com.rallarel.loconautics.trainphysics.portal.PortalHold;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.portal.TrainPortalCrossing;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.spawn.ArticulationLinks;
import com.rallarel.loconautics.trainphysics.spawn.AssembledBogeyTrains;
import com.rallarel.loconautics.trainphysics.spawn.BogeyEditTrace;
import com.rallarel.loconautics.trainphysics.spawn.RerailApproach;
import com.rallarel.loconautics.trainphysics.spawn.RerailBalance;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.rallarel.loconautics.trainphysics.spawn.WheelColliders;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.rallarel.loconautics.trainphysics.state.GhostCreateStep;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.StationChunkTickets;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Runs every Sable train, once per server tick and on each Sable physics step.
 *
 * <p>The server tick drains the queued assemblies and splits, then per train: residency (ghosts
 * are stepped there and skipped here), schedule and station, signals, steering, propulsion,
 * brakes and the speed step, derailment, portal crossing and the client sync. The physics step
 * moves each embodied car: before the step the body is given the train's speed along the rail,
 * the brakes and rolling resistance slow it and the rail points are advanced by the distance it
 * will travel; after it the body is snapped (or glued, on a moving track host) back
 * onto the rail and its speed along the rail, with what brakes, couplers and contacts made of it,
 * is the train's speed. A car whose pose is still settling, or that has no known span, is pinned
 * onto its rail seat before and after the step instead.
 */
public final class SableTrainDriver {

    /** Car sub-levels whose rail ran out with no rail ahead to hop onto. */
    public static final Set<UUID> DEAD_END = ConcurrentHashMap.newKeySet();

    /** Ticks between the sweeps that drop the state of trains that left play. */
    private static final int RETAIN_INTERVAL = 100;
    /** Ticks between the slower per-train checks (bogey adoption, advancements). */
    private static final int SLOW_INTERVAL = 20;
    /** Blocks per tick to metres per second. */
    private static final double TICKS_PER_SECOND = 20.0;

    /** Car bodies that were held on their rail in the last physics step. */
    private static final Set<UUID> RAILED = ConcurrentHashMap.newKeySet();

    /** Train id and stage of the failures already logged. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Set by register so the listeners are never added twice.
     */
    private static boolean registered;
    /**
     * Server ticks counted since the last clearAll. With SLOW_INTERVAL 20 the slow checks run on
     * ticks 20, 40 and so on, and with RETAIN_INTERVAL 100 the sweep runs on every fifth slow
     * tick.
     */
    private static long ticks;

    private SableTrainDriver() {
    }

    /** Hooks the server tick, the Sable physics steps and the portal twins; once only. */
    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(SableTrainDriver::onServerTick);
        // Both physics hooks receive a SubLevelPhysicsSystem, and forEachCarBody keeps only the
        // trains of that system's level.
        SableEventPlatform.INSTANCE.onPhysicsTick(SableTrainDriver::prePhysics);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(SableTrainDriver::postPhysics);
        PortalTwins.register();
    }

    /** Forgets every train's drive state and the stores that have no stop hook of their own. */
    public static void clearAll() {
        DEAD_END.clear();
        RAILED.clear();
        FAILED.clear();
        // Resetting ticks restarts the slow and retain cadences from zero.
        ticks = 0;
        RailGlue.clearAll();
        WheelSupports.clearAll();
        CarriageRoll.clearAll();
        CouplerTwist.clearAll();
        DockGroups.clear();
        DockApproach.clear();
        ConsistPower.clear();
        ConsistNose.clearAll();
        PortalTwins.clearAll();
        PortalEntry.clearAll();
        // Station chunk tickets are released here, not only forgotten from a map.
        StationChunkTickets.releaseAll();
    }

    // ── server tick ────────────────────────────────────────────────────────────

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ticks++;
        // For example, tick 40 is slow and tick 41 is not.
        boolean slow = ticks % SLOW_INTERVAL == 0;

        // New trains first, so they run this very tick.
        AssembledBogeyTrains.processPending();
        SubLevelSplitWatcher.processPendingSplits();
        // Marked bogeys are adopted every tick; the wider searches for bogeyless trains and new
        // bogeys run only on slow ticks.
        SubLevelSplitWatcher.adoptMarkedBogeys();
        if (slow) {
            SubLevelSplitWatcher.dropBogeylessTrains();
            SubLevelSplitWatcher.adoptNewBogeys();
        }
        ArticulationLinks.processPending(server);

        // Track hosts: seams, turntables and moving track frames.
        RailSeams.sweep();
        TurntableRegistry.serverTick(server);
        TrackHostFrameSync.serverTick(server);
        StallWatchdog.onServerTick();

        // Dock groups and consist power are refreshed before any train ticks, so every train in
        // this tick reads the same groups and power.
        DockGroups.refresh();
        ConsistPower.tick(slow);
        // The registry is copied first, because a stage may register or remove trains while the
        // loop runs.
        for (SableTrain train : new ArrayList<>(SableTrainRegistry.all())) tickTrain(train, slow);
        // Collisions, signal occupancy and the Create shadow run after every train has been
        // stepped this tick.
        CarriageCollisions.tick();
        TrainSignals.updateOccupancy();
        CreateTrainShadow.sync();

        // Portals and the bodies that outlive their trains.
        PortalTwins.sweep(server);
        PortalTwins.syncBlocks(server);
        PortalEntry.sweep();
        PortalHold.sweep(server, TrainPortalCrossing.entering());
        GhostWheelBodies.sweepOrphans();
        SubLevelContacts.sweep();
        RailGlue.sweepStaleConstraints();
        // Coupler twist is collected and the force trace ends its tick for each level in turn.
        for (ServerLevel level : server.getAllLevels()) {
            CouplerTwist.collect(level);
            ForceTrace.tickEnd(level);
        }
        GhostConsistTrace.tick();
        LengthTrace.tick();
        // The retain sweep runs last in the tick, after every train and store has been updated.
        if (ticks % RETAIN_INTERVAL == 0) retainLive();
    }

    /** One train's server tick; each stage is isolated, so one failing part does not stall the train. */
    private static void tickTrain(SableTrain train, boolean slow) {
        // Residency runs first and may ghost, embody or remove the train; the check below reads
        // its outcome.
        stage(train, "residency", () -> TrainResidency.tick(train));
        // Ghosts are stepped by the residency; a train removed meanwhile is done.
        if (train.isGhost() || SableTrainRegistry.get(train.id()) != train) return;
        ServerLevel level = train.level();
        SableTrain.Car car = train.car();
        // A train with no level, no car or no resolvable body stops after residency.
        ServerSubLevel sub = level == null || car == null ? null : SubLevelData.resolve(level, car.subLevelId());
        if (sub == null) return;
        // The consist is computed once here and stored on the train, where later stages and the
        // ghostgap command read it.
        train.setConsistCache(TrainConsist.connectedThisTick(level, car.subLevelId()));

        // The controller is resolved once and shared by the schedule and station stages.
        AnalogControllerBlockEntity controller = controllerIn(train);
        stage(train, "schedule", () -> SableScheduleRuntime.tick(train, controller));
        stage(train, "station", () -> TrainStations.tickStation(train, controller));
        stage(train, "signals", () -> TrainSignals.tickSignals(train));
        stage(train, "steering", () -> TrainSteering.tickSteering(train));

        // Axle redstone, propulsion and brakes come before dynamics, which acts on what they set.
        stage(train, "axle redstone", () -> TrainPropulsion.updateAxleRedstone(train));
        stage(train, "propulsion", () -> TrainPropulsion.applyPropulsion(train));
        stage(train, "brakes", () -> TrainBrakes.update(train));
        // A computer's held demands, after the train's own brakes and before the dynamics use them.
        stage(train, "computer", () -> com.rallarel.loconautics.compat.computercraft.CcControl.apply(train));
        // A rake with a ghost mate is held or parked, and a loaded consist slows short of a ghost on its track.
        stage(train, "ghost hold", () -> TrainResidency.holdForGhostedConsist(train));
        stage(train, "dynamics", () -> TrainPropulsion.applyDynamics(train));
        stage(train, "follow", () -> ConsistFollow.apply(train));
        // A derailed car's speed is its body's, read after the physics step, not run on toward a target.
        if (!train.isPhysics() && !train.isDerailed()) train.tickMotion();
        // Pose settling is stepped every tick; while it lasts, useForceGlue(train, car) is false
        // and the physics hooks pin the car instead of gluing it.
        train.tickPoseSettle();

        // Derailment is checked after the motion step, so it sees this tick's speed.
        stage(train, "derailment", () -> TrainDerailment.check(train));
        stage(train, "dead end", () -> noteDeadEnd(sub, train));
        stage(train, "wheel colliders", () -> WheelColliders.reconcile(train));
        stage(train, "run over", () -> TrainRunOver.tick(train));
        stage(train, "portal", () -> TrainPortalCrossing.tick(train));
        stage(train, "welded", () -> WeldedBodies.refresh(level, train.car()));
        stage(train, "bogey yaw", () -> BogeyVisualUpdates.updateYaw(train));
        stage(train, "bogey wheels", () -> BogeyVisualUpdates.updateWheels(train));
        stage(train, "ghost wheels", () -> GhostWheelBodies.sync(train));
        stage(train, "seat watch", () -> BogeyEditTrace.tickSeatWatch(train));
        stage(train, "chunk tickets", () -> StationChunkTickets.update(train));
        stage(train, "client sync", () -> TrainSyncCache.sync(train));
        // Advancements are checked only on slow ticks.
        if (slow) stage(train, "advancements", () -> TrainAdvancements.check(train));
    }

    /**
     * Runs one stage of a train's step; a failure is logged the first time it happens to that
     * train and stage, and the train's other stages go on.
     */
    private static void stage(SableTrain train, String name, Runnable step) {
        // Runtime exceptions and linkage errors, such as a class missing at run time, are caught
        // here; other Errors still propagate.
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            // The key is the train id, a space, then the stage name. retainLive parses the id back
            // from the text before the first space, so the id must come first. set.add returns
            // false for a repeat, which keeps each failure to one log entry.
            if (FAILED.add(train.id() + " " + name))
                LoconauticsConstants.LOGGER.error("[sabletrain] {} of train {} failed; further failures there are not logged",
                        name, LogFormat.shortId(train.id()), e);
        }
    }

    /** A railed car stopped at a track end with no rail of its own graph ahead is at a dead end. */
    private static void noteDeadEnd(ServerSubLevel sub, SableTrain train) {
        SableTrain.Car car = train.car();
        // A car that is trackless, derailed or has no railed point at the end of its rail is
        // cleared from DEAD_END.
        if (train.isTrackless() || train.isDerailed() || !TrainRailAdvance.anyRailedReachedEnd(car, train)) {
            DEAD_END.remove(car.subLevelId());
            return;
        }
        // Rail of the car's own graph ahead, or a true answer from weldEndedFollowers, clears the
        // mark; otherwise the car is marked as at a dead end.
        if (TrainRailAdvance.ownGraphRailAhead(car, sub, train)
                || TrainRailAdvance.weldEndedFollowers(sub, car, train)) {
            DEAD_END.remove(car.subLevelId());
        } else {
            DEAD_END.add(car.subLevelId());
        }
    }

    /** Drops the per-train state of every store for trains and bodies no longer registered. */
    private static void retainLive() {
        // Two id sets are built: train ids for stores keyed by train, and car sub-level ids for
        // stores keyed by body.
        Set<UUID> trains = new HashSet<>();
        Set<UUID> subs = new HashSet<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            trains.add(train.id());
            if (train.car() != null) subs.add(train.car().subLevelId());
        }
        DEAD_END.retainAll(subs);
        RAILED.retainAll(subs);
        // Recovers the train id from the stage key built in stage and drops entries whose train is
        // gone.
        FAILED.removeIf(key -> !trains.contains(UUID.fromString(key.substring(0, key.indexOf(' ')))));
        TrainRailAdvance.retainTurnLogs(subs);
        TrainSyncCache.retain(trains);
        WeldedBodies.retain(subs);
        StationChunkTickets.retain(trains);
        // The per-cart stores handed to the cart lifecycle, which only dispatches forgetting.
        for (CartStateStore store : new CartStateStore[] {
                RailGlue.STORE, WheelSupports.STORE, CarriageRoll.STORE, RailSnap.STORE, SeatBlend.STORE,
                CouplerTwist.STORE, RerailApproach.STORE, RerailBalance.STORE, ExternalForceDerail.STORE,
                TrainDerailment.STORE, GhostWheelBodies.STORE, SubLevelSplitWatcher.IGNORED_STORE,
                GhostCreateStep.STORE, TrainResidency.STORE, SableScheduleRuntime.REPLAN_ON_RESEAT,
                TrainPortalCrossing.STORE})
            store.retain(trains, subs);
        // Residency forgets using the train ids alone.
        TrainResidency.forget(trains);
    }

    // ── physics steps ──────────────────────────────────────────────────────────

    /**
     * Before the step: knockback, lift sampling, and for each railed car the body set moving at
     * the train's speed along the rail, slowed by its brakes and rolling resistance, with the rail
     * points advanced by the step's travel.
     */
    private static void prePhysics(SubLevelPhysicsSystem system, Double dt) {
        ServerLevel level = system.getLevel();
        PhysicsPipeline pipeline = system.getPipeline();
        // Only loaded, non-ghost cars of this level reach the body below.
        forEachCarBody(level, (train, sub) -> {
            SableTrain.Car car = train.car();
            // Knockback and lift sampling run for every loaded car, railed or not.
            stage(train, "knockback", () -> TrainKnockback.applyPendingKnockback(pipeline, sub, train));
            stage(train, "lift sample", () -> ExternalForceDerail.sample(sub, car, train, dt));
            // Trackless or derailed cars skip the rail drive and get only the rerail hold.
            if (train.isTrackless() || train.isDerailed()) {
                stage(train, "rerail hold", () -> RerailApproach.holdApproach(pipeline, sub, train));
                return;
            }
            stage(train, "dock approach", () -> DockApproach.drive(sub, train));
            // Partners are put at their latched pose first, so the rail advance measures a docked gap that holds.
            stage(train, "welded carry", () -> WeldedBodies.carry(pipeline, level, sub, dt));
            // A docked follower is carried by its leader, which drives the group's bogeys as one car.
            if (!train.isPhysics() && !DockGroups.isFollower(sub.getUniqueId())) {
                stage(train, "rail advance", () -> advance(sub, train, dt));
                // A car that cannot be glued is also pinned onto its seat before the step; a glued
                // car is held after the step instead.
                if (!useForceGlue(train, car)) stage(train, "pin", () -> pin(pipeline, sub, train, false));
            }
            stage(train, "ghost wheels", () -> GhostWheelBodies.retarget(pipeline, sub, train));
        });
        // Coupler twist is solved once per level, after every car has been set up for this step.
        CouplerTwist.solve(system, dt);
    }

    /** Hands every live car of this level whose body is loaded, ghosts left out, to {@code step}. */
    private static void forEachCarBody(ServerLevel level, BiConsumer<SableTrain, ServerSubLevel> step) {
        // The copy lets a step change the registry without disturbing the loop.
        for (SableTrain train : new ArrayList<>(SableTrainRegistry.all())) {
            // Trains of other levels are skipped, and so are ghosts, which have no body to drive.
            if (train.level() != level || train.isGhost() || train.car() == null) continue;
            ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
            // Bodies that do not resolve or are removed are skipped.
            if (sub == null || sub.isRemoved()) continue;
            step.accept(train, sub);
        }
    }

    /**
     * Sets the body moving at the train's speed along the rail, slows a glued car by its brakes,
     * and advances the rail points by the distance it will cover in this step. A glued car notes
     * the advance, so the snap after the step can take back what the body did not travel, and
     * turns its wheels by it; a pinned car's wheels turn once a tick instead.
     */
    private static void advance(ServerSubLevel sub, SableTrain train, double dt) {
        SableTrain.Car car = train.car();
        // glued is decided from the car's own span before any dock composite replaces car.
        boolean glued = useForceGlue(train, car);
        // A dock leader advances a composite car standing for the whole group, so the followers'
        // bogeys move with it.
        if (DockGroups.hasFollowers(sub.getUniqueId())) car = DockGroups.composite(sub, train, car);
        // Velocity is seeded before braking, so the brakes slow the speed just set and brake
        // writes the slowed speed back to the train.
        seedRailVelocity(sub, car, train);
        if (glued) brake(sub, train, dt);
        // The speed is set by the drive, so gravity along the rail must not add to it in the step.
        Vector3d[] ref = glued ? TrainRailAdvance.bogeyReference(sub, car) : null;
        if (ref != null) TrainBrakes.relieveSlopeGravity(sub, ref[0], ref[1], dt);
        // ds is the distance in blocks covered this step: speed in blocks per tick times 20 times
        // the step in seconds. Example: speed 0.5 with dt 0.05 gives 0.5 × 20 × 0.05 = 0.5 blocks.
        double ds = train.speed() * TICKS_PER_SECOND * dt;
        // A near-zero advance leaves the rail points, wheels and slide note untouched.
        if (Math.abs(ds) < 1.0e-9) return;
        TrainRailAdvance.advanceRail(car, ds, TrainRailAdvance.loneFacing(sub, car));
        // A pinned car stops here; its wheels are not turned by this step.
        if (!glued) return;
        TrainRailAdvance.animateBogeyWheels(car, sub, ds);
        RailSnap.noteSlide(sub.getUniqueId(), ds);
    }

    /** Slows the body along its rail by the train's brakes and its rolling resistance, and the train's speed with it. */
    private static void brake(ServerSubLevel sub, SableTrain train, double dt) {
        Vector3d[] ref = TrainRailAdvance.bogeyReference(sub, train.car());
        // Without a bogey reference nothing is slowed and the speed is not re-read.
        if (ref == null) return;
        // The host is the track's body, or null on world track, and is passed to the resistance as
        // given.
        ServerSubLevel host = train.car().carriage().activeSub();
        // The brake force applies only while the train is braked; rolling resistance applies on
        // every call.
        if (train.isBraked())
            TrainBrakes.applyResistance(sub, host, ref[0], ref[1], dt, train.brakeScale(), ForceSource.BRAKE);
        TrainBrakes.applyResistance(sub, host, ref[0], ref[1], dt, TrainBrakes.rollingScale(train, sub), ForceSource.ROLLING);
        // The speed is read back from the body so the train's speed includes the slowing.
        readRailSpeed(sub, train.car(), train);
    }

    /** Teleports a car that is not glued (settling, or without a span) onto its rail seat. */
    private static void pin(PhysicsPipeline pipeline, ServerSubLevel sub, SableTrain train, boolean post) {
        RailSnap.RailSeat seat = RailSnap.railSeat(sub, train.car());
        if (seat != null) RailSnap.pin(pipeline, sub, seat, post, train.car(), train);
        // A pinned car leaves RAILED, so when it is glued again postPhysics sees it as newly
        // railed and blends it onto its seat.
        RAILED.remove(sub.getUniqueId());
    }

    /**
     * After the step: each railed car is put back onto its rail: glued to a moving track host,
     * snapped on world track, or pinned while it settles. A derailed car takes its body's speed.
     * A docked follower stays where its leader carried it.
     */
    private static void postPhysics(SubLevelPhysicsSystem system, Double dt) {
        ServerLevel level = system.getLevel();
        PhysicsPipeline pipeline = system.getPipeline();
        forEachCarBody(level, (train, sub) -> {
            SableTrain.Car car = train.car();
            // Trackless, derailed, railless, physics-mode and docked-follower cars are not held to
            // the rail after the step.
            if (train.isTrackless() || train.isDerailed() || car.carriage() == null || train.isPhysics()
                    || DockGroups.isFollower(sub.getUniqueId())) {
                RAILED.remove(sub.getUniqueId());
                // A derailed car lets go of its glue constraint.
                if (train.isDerailed()) RailGlue.releaseConstraint(sub.getUniqueId());
                stage(train, "release damping", () -> ExternalForceDerail.dampRelease(sub, train));
                // A derailed car that still has a carriage takes its speed from its body, measured
                // along its last rail axis.
                if (train.isDerailed() && car.carriage() != null) stage(train, "speed", () -> readRailSpeed(sub, car, train));
                return;
            }
            if (!useForceGlue(train, car)) {
                stage(train, "pin", () -> pin(pipeline, sub, train, true));
            } else {
                // A car back on its rail glides onto its seat instead of jumping to it.
                if (RAILED.add(sub.getUniqueId())) stage(train, "seat blend", () -> beginBlend(sub, car));
                // A car whose carriage has an active host body is glued to that host; otherwise it
                // is on world track.
                if (car.carriage().activeSub() != null) {
                    stage(train, "glue", () -> {
                        // glue returns false when the constraint is refused, and the train is then
                        // derailed for GLUE_REFUSED.
                        if (!glue(pipeline, sub, car)) train.setDerailed(true, DerailReason.GLUE_REFUSED);
                    });
                } else {
                    // A car gone from its track host onto world track lets go of the host.
                    RailGlue.releaseConstraint(sub.getUniqueId());
                    stage(train, "snap", () -> RailSnap.snapToRail(pipeline, sub, car, train, dt));
                }
                // The speed is read after the glue or snap, so it is measured on the held body.
                stage(train, "speed", () -> readRailSpeed(sub, car, train));
            }
            // Runs for pinned and held cars alike, but not for those that returned early above.
            stage(train, "lift trace", () -> ExternalForceDerail.tracePinned(sub, train));
        });
    }

    private static void beginBlend(ServerSubLevel sub, SableTrain.Car car) {
        RailSnap.RailSeat seat = RailSnap.railSeat(sub, car);
        // With no seat there is nothing to blend toward, so the car is held without a blend.
        if (seat == null) return;
        SeatBlend.begin(sub, RailSnap.seatPosition(sub, seat, seat.orientation()), seat.orientation());
    }

    /** Holds the car on its rail with a constraint to the track's host body. */
    private static boolean glue(PhysicsPipeline pipeline, ServerSubLevel sub, SableTrain.Car car) {
        Vector3d[] ref = TrainRailAdvance.bogeyReference(sub, car);
        Vector3d anchor = RailSnap.glueAnchorLocal(sub, car);
        // A missing reference or anchor returns true, so the car is not derailed; nothing is glued
        // in this step.
        if (ref == null || anchor == null) return true;
        RailCarriage rail = car.carriage();
        Vec3 up = rail.upNormal();
        // The body orientation is taken from the rail along the bogey chord, ref[1].
        Quaterniond q = rail.orientationTo(ref[1]);
        return RailGlue.glueBody(pipeline, sub, anchor, ref[0], ref[1], new Vector3d(up.x, up.y, up.z), q,
                RailGlue.GlueMode.RIGID, rail.activeSub());
    }

    // ── controllers and drivers ────────────────────────────────────────────────

    /** The cab controller of a car: one in use or under schedule control, else the first one. */
    @Nullable
    public static AnalogControllerBlockEntity analogControllerIn(@Nullable ServerSubLevel sub) {
        if (sub == null || sub.isRemoved()) return null;
        List<AnalogControllerBlockEntity> all = SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class);
        // Returns the first controller in use or under schedule control, in findAll's order;
        // otherwise the first one found, or null when there is none.
        for (AnalogControllerBlockEntity c : all)
            if (c.hasUser() || c.isScheduleControlled()) return c;
        return all.isEmpty() ? null : all.get(0);
    }

    /** The controller driving this train: the one its driver sits at, else its car's cab. */
    @Nullable
    public static AnalogControllerBlockEntity controllerIn(SableTrain train) {
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        // A controller tied to this train by ScheduleReadiness takes precedence over the cab
        // search.
        AnalogControllerBlockEntity driven = ScheduleReadiness.drivenController(sub, train.id());
        return driven != null ? driven : analogControllerIn(sub);
    }

    /** A controller somewhere in the consist that a player is operating, own car first. */
    @Nullable
    public static AnalogControllerBlockEntity operatedControllerIn(SableTrain train) {
        for (ServerSubLevel sub : consistSubs(train)) {
            // hasUser alone is not enough: the user must also resolve to an online player.
            for (AnalogControllerBlockEntity c : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class))
                if (c.hasUser() && operatorOf(train, c) != null) return c;
        }
        return null;
    }

    /** The online player using a controller, or null. */
    @Nullable
    public static ServerPlayer operatorOf(SableTrain train, AnalogControllerBlockEntity controller) {
        if (train == null || controller == null || train.level() == null) return null;
        UUID user = controller.getCurrentUser();
        // The user is looked up among online players, so a user who has left yields null.
        return user == null ? null : train.level().getServer().getPlayerList().getPlayer(user);
    }

    /**
     * How directly the train is driven: 0 with a player at its controls, 1 with a player using a
     * controller elsewhere in it, 2 under a schedule, 3 with nobody driving.
     */
    public static int driverRank(SableTrain train) {
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        AnalogControllerBlockEntity driven = ScheduleReadiness.drivenController(sub, train.id());
        AnalogControllerBlockEntity cab = analogControllerIn(sub);
        // Only the own car's cab is searched for an operating player.
        ServerPlayer player = cab == null ? null : operatorOf(train, cab);
        // Rank 0 requires that operator to be seated at the controls; an operator who is not
        // seated gives rank 1.
        if (player != null && ScheduleReadiness.seatedAtControls(player)) return 0;
        if (player != null) return 1;
        // Rank 2 comes from a schedule-driven controller or from the train's own schedule flag,
        // when no player operates the cab.
        if (driven != null || train.isScheduleDriven()) return 2;
        return 3;
    }

    /** Where the player driving the train looks, or null without one. */
    @Nullable
    public static Vec3 driverLook(SableTrain train) {
        AnalogControllerBlockEntity cab = analogControllerIn(SableTrainSpawner.carBody(train));
        ServerPlayer player = cab == null ? null : operatorOf(train, cab);
        return player == null ? null : player.getLookAngle();
    }

    // ── locomotive and heading ─────────────────────────────────────────────────

    /** The consist's car that carries a bearing axle, own car first; null without one. */
    @Nullable
    public static ServerSubLevel axleSub(SableTrain train) {
        // The own car is first in consistSubs, so a locomotive own car is chosen before any mate.
        for (ServerSubLevel sub : consistSubs(train))
            if (SubLevelBlocks.find(sub, BearingAxleBlockEntity.class) != null) return sub;
        return null;
    }

    /**
     * The world direction positive power drives the locomotive: its body facing, turned by the
     * train's axle sign. Null without a locomotive.
     */
    @Nullable
    public static Vec3 axleNose(SableTrain train) {
        ServerSubLevel sub = axleSub(train);
        SableTrain loco = sub == null ? null : SableTrainRegistry.bySubLevel(sub.getUniqueId());
        if (loco == null || loco.car() == null) return null;
        Vec3 facing = SableTrainSpawner.currentFacing(sub, loco.car());
        // The facing is scaled by the locomotive's axle sign; for example, facing (1, 0, 0) with
        // sign -1 gives (-1, 0, 0).
        return facing == null ? null : facing.scale(TrainPropulsion.axleSign(loco));
    }

    /** {@link #axleNose} in the locomotive's own block frame, as the nearest direction. */
    @Nullable
    public static Direction axleFacing(SableTrain train) {
        ServerSubLevel sub = axleSub(train);
        Vec3 nose = axleNose(train);
        if (sub == null || nose == null) return null;
        // The world nose is turned into the body's frame.
        Vector3d local = sub.logicalPose().orientation().transformInverse(new Vector3d(nose.x, nose.y, nose.z));
        // The vertical part is dropped, so a pitched body still maps to a horizontal direction;
        // local (0.1, 0.3, -0.9) gives NORTH.
        return Direction.getNearest(local.x, 0, local.z);
    }

    /** The way the train is heading: its travel direction while moving, else the axle nose. */
    @Nullable
    public static Vec3 headingNose(SableTrain train) {
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        // Below 1e-4 blocks per tick the train counts as standing, and the axle nose decides the
        // heading.
        if (sub != null && Math.abs(train.speed()) > 1.0e-4) {
            Vec3 facing = SableTrainSpawner.currentFacing(sub, train.car());
            // The body facing is flipped when the speed is negative, so the result points the way
            // the train actually moves.
            if (facing != null) return facing.scale(Math.signum(train.speed()));
        }
        return axleNose(train);
    }

    /** +1 when the point's edge runs the way the train heads, else -1. */
    public static int noseSense(SableTrain train, @Nullable TravellingPoint nose) {
        Vec3 heading = headingNose(train);
        RailCarriage rail = train.car() == null ? null : train.car().carriage();
        // Without a heading, rail, point or edge the sense defaults to +1.
        if (heading == null || rail == null || nose == null || nose.edge == null) return 1;
        // The edge direction is sampled at the point's fraction along the edge, capped at 1; a
        // zero-length edge samples at 0. Example: position 3 on an edge of length 12 samples at
        // 0.25.
        Vec3 dir = RailSeams.worldDirOf(nose.node1.getLocation(), nose.edge.getDirectionAt(
                nose.edge.getLength() <= 0 ? 0 : Math.min(1, nose.position / nose.edge.getLength())));
        // A perpendicular edge, with a dot product of 0, counts as +1, and so does an unknown
        // direction.
        return dir == null || dir.dot(heading) >= 0 ? 1 : -1;
    }

    /**
     * The unit rail tangent positive schedule power drives along: the car's rail axis turned to
     * the car's own facing, which its positive speed runs along. Null when the car has no rail axis.
     */
    @Nullable
    public static Vec3 scheduleDriveTangent(SableTrain train) {
        Vector3d tangent = train.car() == null ? null : railTangent(train.car());
        if (tangent == null) return null;
        // The axis is normalized so that the result is a unit vector.
        Vec3 t = new Vec3(tangent.x, tangent.y, tangent.z).normalize();
        ServerSubLevel sub = SableTrainSpawner.carBody(train);
        Vec3 nose = sub == null ? null : SableTrainSpawner.currentFacing(sub, train.car());
        // A ghost has no body to face; its rail's forward, which its positive speed runs along, stands in.
        if (nose == null && train.isGhost()) nose = train.car().carriage().forward();
        // The axis is flipped when it points against the nose; with no nose, the chord's own sign
        // is kept.
        return nose != null && t.dot(nose) < 0 ? t.scale(-1) : t;
    }

    // ── rail and body frames ───────────────────────────────────────────────────

    /**
     * Whether a car can be glued to its rail: it has a rail and a known span (its lead and trail
     * points in the body), which fix the local anchor that rides the rail.
     */
    public static boolean useForceGlue(SableTrain.Car car) {
        // All four parts must be present; the local lead and trail points fix the anchor that
        // rides the rail.
        return car != null && car.carriage() != null && car.localLead() != null && car.localTrail() != null;
    }

    /** As above, for a train whose pose has settled; a settling car is pinned instead. */
    public static boolean useForceGlue(SableTrain train, SableTrain.Car car) {
        // A null train, or a train still settling its pose, is never glued.
        return train != null && !train.isPoseSettling() && useForceGlue(car);
    }

    /** The body's up axis in the world. */
    public static Vec3 bodyUpWorld(ServerSubLevel sub) {
        Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        return new Vec3(up.x, up.y, up.z);
    }

    /** The car's rail axis: the bogey chord, else the carriage's forward. Null off the rail. */
    @Nullable
    public static Vector3d railTangent(SableTrain.Car car) {
        Vector3d[] ref = TrainRailAdvance.bogeyReference(car);
        // Returns a copy, so callers may normalize or negate it without changing the reference.
        if (ref != null) return new Vector3d(ref[1]);
        RailCarriage rail = car.carriage();
        if (rail == null) return null;
        // Falls back to the carriage's forward direction when there is no bogey chord.
        Vec3 f = rail.forward();
        return new Vector3d(f.x, f.y, f.z);
    }

    /**
     * The body orientation seated on the rail, writing the rail point it sits on into
     * {@code centerOut}. Null off the rail.
     */
    @Nullable
    public static Quaterniond bodyPose(SableTrain.Car car, Vector3d centerOut) {
        if (car == null || car.carriage() == null) return null;
        Vector3d[] ref = TrainRailAdvance.bogeyReference(car);
        // Without a bogey reference, the carriage centre and railTangent stand in; both must exist
        // or the result is null.
        Vector3d center = ref != null ? ref[0] : car.carriage().center();
        Vector3d tangent = ref != null ? ref[1] : railTangent(car);
        if (center == null || tangent == null) return null;
        centerOut.set(center);
        return car.carriage().orientationTo(tangent);
    }

    /** The seated orientation, writing the body position that seats it into {@code originOut}. */
    @Nullable
    public static Quaterniond seatPose(ServerSubLevel sub, SableTrain train, Vector3d originOut) {
        if (sub == null || train.car() == null || train.car().carriage() == null) return null;
        RailSnap.RailSeat seat = RailSnap.railSeat(sub, train.car());
        if (seat == null) return null;
        originOut.set(RailSnap.seatPosition(sub, seat, seat.orientation()));
        // The seat's orientation is copied, so the caller may change the returned quaternion
        // without affecting the seat.
        return new Quaterniond(seat.orientation());
    }

    /** The velocity of the track under the car: the host body's motion at the rail point. */
    public static Vector3d railVelocityUnder(ServerSubLevel sub, SableTrain.Car car) {
        RailCarriage rail = car == null ? null : car.carriage();
        ServerSubLevel host = rail == null ? null : rail.activeSub();
        // No host, or a car that is its own host, means still track and a zero velocity.
        if (host == null || host == sub) return new Vector3d();
        Vector3d at = rail.center();
        Vector3d velocity = SubLevelData.linearVelocity(host);
        // Without a rail point, only the host's linear velocity counts.
        if (at == null) return velocity;
        Vector3d arm = new Vector3d(at).sub(SubLevelData.position(host));
        // The velocity at a point of a rigid body is its linear velocity plus its angular velocity
        // crossed with the arm from the host's position. Example: a host spinning at 0.1 rad/s
        // about y, with the rail point 10 blocks out along x, adds (0, 0, -1).
        return velocity.add(SubLevelData.angularVelocity(host).cross(arm));
    }

    /** Sets the body moving at the train's speed along the rail, on top of the track's motion. */
    public static void seedRailVelocity(ServerSubLevel sub, SableTrain.Car car, SableTrain train) {
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        Vector3d tangent = speedTangent(sub, car);
        if (handle == null || tangent == null) return;
        // The target is the speed turned into blocks per second along the tangent, plus the
        // track's velocity; for example, speed 0.25 on still track gives 5 blocks per second.
        Vector3d target = tangent.mul(train.speed() * TICKS_PER_SECOND).add(railVelocityUnder(sub, car));
        // Only the difference is added, so the body's linear velocity lands exactly on the target
        // while its angular velocity is left unchanged.
        Vector3d delta = target.sub(handle.getLinearVelocity(new Vector3d()));
        handle.addLinearAndAngularVelocity(delta, new Vector3d());
    }

    /** The train's speed: the body's along its rail, relative to the track's motion. */
    private static void readRailSpeed(ServerSubLevel sub, SableTrain.Car car, SableTrain train) {
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        Vector3d tangent = speedTangent(sub, car);
        if (handle == null || tangent == null) return;
        // The reverse of seeding: body velocity minus track velocity, projected on the tangent and
        // divided by 20, so sideways drift is ignored. Example: 6 blocks per second along the
        // tangent on still track gives 0.3.
        train.setSpeed(handle.getLinearVelocity(new Vector3d()).sub(railVelocityUnder(sub, car)).dot(tangent) / TICKS_PER_SECOND);
    }

    /** The unit rail axis positive speed runs along: turned to the car's facing. Null off the rail. */
    @Nullable
    private static Vector3d speedTangent(ServerSubLevel sub, SableTrain.Car car) {
        Vector3d tangent = railTangent(car);
        // A near-zero tangent has no usable direction and yields null.
        if (tangent == null || tangent.lengthSquared() < 1.0e-12) return null;
        Vec3 facing = SableTrainSpawner.currentFacing(sub, car);
        tangent.normalize();
        // The tangent is flipped to agree with the facing, so positive speed runs the way the car
        // faces; without a facing, the rail's own sign is kept.
        if (facing != null && tangent.x * facing.x + tangent.y * facing.y + tangent.z * facing.z < 0) tangent.negate();
        return tangent;
    }

    /** A bogey's block centre in the car's plot. */
    public static Vector3dc pivotLocalAnchor(ServerSubLevel sub, SableTrain.Car car, SableTrain.Bogey bogey) {
        BlockPos at = sub.getPlot().getCenterBlock().offset(bogey.localPos());
        // Adding 0.5 moves from the block's corner to its centre.
        return new Vector3d(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5);
    }

    /** Whether any of the car's bogey blocks still stands. */
    public static boolean anyBogeyAlive(ServerSubLevel sub, SableTrain.Car car) {
        if (sub == null || car == null) return false;
        BlockPos center = sub.getPlot().getCenterBlock();
        // Each bogey's block is read at the plot centre offset by its local position; one bogey
        // block still standing is enough.
        for (SableTrain.Bogey bogey : car.bogeys())
            if (sub.getLevel().getBlockState(center.offset(bogey.localPos())).getBlock() instanceof AbstractBogeyBlock)
                return true;
        return false;
    }

    /** Forgets what the driver knows of a train's body, after it was moved or rebuilt. */
    public static void forgetBodyState(SableTrain train) {
        if (train == null || train.car() == null) return;
        // Only the dead-end mark is dropped; the car is marked again on the next tick that it
        // stops at an end with nothing ahead.
        DEAD_END.remove(train.car().subLevelId());
    }

    /** Log formatting of a number. */
    public static String f(double value) {
        return LogFormat.f(value);
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    /** The loaded bodies of the train's consist, its own car first. */
    private static List<ServerSubLevel> consistSubs(SableTrain train) {
        List<ServerSubLevel> out = new ArrayList<>();
        ServerSubLevel own = SableTrainSpawner.carBody(train);
        // The own body is added even when the train has no level or car; in that case no other
        // body is added.
        if (own != null) out.add(own);
        if (train == null || train.level() == null || train.car() == null) return out;
        // The consist is computed again here rather than read from the train's cached consist; the
        // own body is skipped and bodies that do not resolve are left out.
        for (UUID id : TrainConsist.connectedThisTick(train.level(), train.car().subLevelId())) {
            if (own != null && id.equals(own.getUniqueId())) continue;
            ServerSubLevel sub = SubLevelData.resolve(train.level(), id);
            if (sub != null) out.add(sub);
        }
        return out;
    }
}
