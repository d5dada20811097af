/*
 * Keeps each train either embodied, with its carriage body live as a Sable sub-level, or a ghost,
 * whose body is filed in a holding chunk while the train keeps moving along its rail.
 * onSubLevelAdded, queueReconcile and findLost set a reconcile flag, and tick acts on it by
 * embodying the train and then its mates. Otherwise a ghost runs the ghost step (schedule,
 * stations, signals, the Create step) and snatches its body back once the chunks under its rail
 * cursor are active. Embodying reseats the body on its rail pose, seeds its rail velocity,
 * persists the train and broadcasts it. Run-time counters live in a CarState per train id in a
 * concurrent map, apart from the persisted state on SableTrain. A live rake whose consist holds a
 * ghost mate with no body is held at zero target speed or pushed to the holding chunk map.
 */
package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SableHolding;
import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.ScheduleConductor;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.debug.GhostConsistTrace;
import com.rallarel.loconautics.trainphysics.debug.HostThrashTrace;
import com.rallarel.loconautics.trainphysics.drive.ConsistPower;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.observer.TrainObservers;
import com.rallarel.loconautics.trainphysics.portal.TrainPortalCrossing;
import com.rallarel.loconautics.trainphysics.rail.RailFrame;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.spacing.CarExtent;
import com.rallarel.loconautics.trainphysics.spacing.TrainSpacing;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.station.TrainStations;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Owns the asleep lifecycle: when a train is embodied as a live physics shell under a Sable
 * sub-level, and when sleeping carriages wake and are re-embodied from on-disk sub-level data.
 */
public final class TrainResidency {

    /**
     * Sentinel meaning no tick has been set. It equals Long.MIN_VALUE, so a freshly built
     * CarState's splitNoteAt already reads as unset.
     */
    private static final long NO_TICK = Long.MIN_VALUE;

    /**
     * Cooldown set after a failed snatch and after a refused embody. snatchBody decrements it once
     * per call, so the next attempt comes on the 40th call after a miss.
     */
    private static final int SNATCH_RETRY_TICKS = 40;
    /**
     * markLost fires on exactly this miss count. With the 40-call cooldown, that is roughly 1200
     * ghost ticks of active chunks.
     */
    private static final int LOST_CHECK_MISSES = 30;
    /**
     * findLost scans a square of (2*2+1) = 5 by 5 chunks around each remembered spot, so at most
     * 75 chunks for three spots, fewer after duplicates are dropped.
     */
    private static final int LOST_SEARCH_RADIUS = 2;

    /**
     * Length of each deferral window in guardTarget while the rail host is missing or a player
     * rides a body whose target chunks are not loaded.
     */
    private static final int DEFER_RECHECK_TICKS = 20;

    /**
     * After a failed teleport, guardTarget answers DEFERRED for this many ticks before the reseat
     * is tried again.
     */
    private static final int RESEAT_RETRY_TICKS = 40;
    /**
     * On this failure count retryReseat gives up and embody keeps the body wherever it currently
     * is.
     */
    private static final int MAX_RESEAT_FAILS = 5;

    /**
     * Within this file it is used as a fifth, 20 ticks. A body unloaded that soon after being
     * embodied blocks pulls for 100 ticks.
     */
    public static final long EMBODY_GRACE_TICKS = 100;

    private static final long FLAP_TICKS = 20;
    private static final long FLAP_HOLDOFF_TICKS = 100;

    /**
     * Ticks after embodiedAt before tick moves a non-LIVE phase to LIVE.
     */
    public static final int POSE_SETTLE_TICKS = 20;

    /** Within this distance of its rail seat a body is reseated in place instead of teleported. */
    private static final double RESEAT_IN_PLACE = 1.0;

    /**
     * Low four bits compared in cacheEmbodiedState, so the extent is refreshed once every 16
     * ticks, staggered by train id hash.
     */
    private static final int EXTENT_REFRESH_MASK = 15;

    /** Per-train run-time residency state; the persisted body state lives on {@link SableTrain}. */
    private static final class CarState {
        /**
         * Starts as LIVE and is changed only through setPhase, which logs each transition.
         */
        Phase phase = Phase.LIVE;
        /**
         * Set when a body loads for a ghost, on restore, on a deferred embody and by findLost;
         * tick then tries to embody. It is cleared before each embody attempt and when the body
         * goes to disk.
         */
        boolean reconcile;
        /**
         * Copied from the Create step outcome for every car it stepped. It is cleared on derail,
         * embody and markLost, and ghostHoldAnchor reads it.
         */
        boolean railheadHeld;
        /**
         * Counts down in snatchBody; while above 1, each call only decrements and returns.
         */
        int snatchCooldown;
        /**
         * Limits the detailed miss log to the first miss after each reset, which happens in embody
         * and findLost.
         */
        boolean snatchMissLogged;
        /**
         * Consecutive failed snatches. It is compared against LOST_CHECK_MISSES and keeps counting
         * past it.
         */
        int snatchMisses;
        /**
         * Game time until which guardTarget answers DEFERRED, or NO_TICK when nothing is deferred.
         */
        long deferUntil = NO_TICK;
        /**
         * Keeps the deferral info log to one line per deferral run. It is reset once the target
         * proceeds or the body parks.
         */
        boolean deferLogged;
        /**
         * One-shot flag set after seeding rail velocity. The next live tick logs the body's
         * velocity and clears it.
         */
        boolean velocityCheck;
        /**
         * Failed teleports counted by retryReseat. It is reset to 0 on giving up and in embody.
         */
        int reseatFails;
        /**
         * Game time of the last Create step applied to this car. -1 never equals a real tick, so
         * the first step always runs.
         */
        long ghostStepped = -1;
        /**
         * Half of Long.MIN_VALUE, so now - embodiedAt cannot overflow and reads as far in the
         * past. embodiedWithin and the SETTLING timer therefore treat a fresh state as settled.
         */
        long embodiedAt = Long.MIN_VALUE / 2;
        /**
         * Long.MIN_VALUE keeps pullBlocked false until onSubLevelUnloaded sets a real deadline.
         */
        long pullBlockedUntil = Long.MIN_VALUE;
        /**
         * Last time splitNote logged, used to rate-limit it.
         */
        long splitNoteAt = Long.MIN_VALUE;
    }

    /**
     * Run-time label only. The real ghost or embodied flag is the Residency on SableTrain. LOST is
     * what bodyLost checks, while the other phases only show in logs and trace output.
     */
    public enum Phase { GHOST, LOADING, SETTLING, LIVE, PARKING, LOST }

    /**
     * Logs at most once per 200 ticks per train. The first call passes because splitNoteAt starts
     * at NO_TICK.
     */
    private static void splitNote(final SableTrain train, final String reason) {
        CarState state = state(train);
        long now = train.level().getGameTime();
        if (state.splitNoteAt != NO_TICK && now - state.splitNoteAt < 200) return;
        state.splitNoteAt = now;
        LoconauticsConstants.TRACE.warn("[ghostsplit] train={} not snatched: {} consist={} phase={}",
                LogFormat.shortId(train.id()), reason, train.consistCache().size(), state.phase);
    }

    /**
     * Keyed by train id, not sub-level id. Concurrent so the Store and the tick can touch it
     * without extra locking.
     */
    private static final Map<UUID, CarState> CARS = new ConcurrentHashMap<>();

    /**
     * Creates the entry on first use, so even read-only queries such as bodyLost or describe leave
     * a CarState behind.
     */
    private static CarState state(final SableTrain train) {
        return CARS.computeIfAbsent(train.id(), id -> new CarState());
    }

    /**
     * A no-op, with no log line, when the phase is unchanged, so callers may call it every tick.
     */
    private static void setPhase(final SableTrain train, final Phase next, final String why) {
        CarState state = state(train);
        if (state.phase == next) return;
        LoconauticsConstants.TRACE.warn("[residency] train={} phase {} to {} why={}",
                LogFormat.shortId(train.id()), state.phase, next, why);
        state.phase = next;
    }

    /**
     * Exposes this class's run-time memory to the cart lifecycle through the CartStateStore hooks.
     */
    public static final CartStateStore STORE = new Store();

    /**
     * The outcome of guardTarget. PROCEED lets the reseat go on, PARKED means the body was pushed
     * back to holding, and DEFERRED means try again later.
     */
    private enum Target { PROCEED, PARKED, DEFERRED }

    /**
     * Drops all run-time residency state together with the spacing and Create step state.
     */
    public static void clear() {
        CARS.clear();
        TrainSpacing.clear();
        GhostCreateStep.clear();
    }

    private TrainResidency() {
    }

    /**
     * Reacts only for ghost trains. A body that loads while its train is embodied needs no
     * reconcile.
     */
    public static void onSubLevelAdded(final SubLevel subLevel) {
        SableTrain train = SableTrainRegistry.bySubLevel(subLevel.getUniqueId());
        if (train == null || !train.isGhost()) return;
        state(train).reconcile = true;
        setPhase(train, Phase.LOADING, "body loaded by sable");
    }

    /**
     * Null-tolerant. The reconcile runs on the train's next tick, not here.
     */
    public static void queueReconcile(final SableTrain train) {
        if (train == null) return;
        state(train).reconcile = true;
        setPhase(train, Phase.LOADING, "restored from save");
    }

    /** Records where an unloaded body was filed and turns its train into a ghost. */
    public static void onSubLevelUnloaded(final SubLevel subLevel) {
        GhostConsistTrace.noteAnyUnload(subLevel);
        SableTrain train = SableTrainRegistry.bySubLevel(subLevel.getUniqueId());
        if (train == null) return;
        // The train was already a ghost, so only its parked body left memory; the pointer and last
        // position are left unchanged.
        if (train.isGhost()) {
            if (state(train).phase == Phase.LOADING) {
                LoconauticsConstants.TRACE.warn("[ghostsplit] train={} went back to disk while loading",
                        LogFormat.shortId(train.id()), new Throwable("unload source"));
            }
            // The ghost's parked body went to disk; remember the chunk it was filed in.
            if (subLevel instanceof ServerSubLevel parked) {
                train.setBodyChunk(chunkOf(parked.logicalPose().position()));
            }
            // Dropped so a pending reconcile cannot try to embody a body that is now on disk.
            state(train).reconcile = false;
            setPhase(train, Phase.GHOST, "parked body went to disk");
            return;
        }

        // A live train lost its body. Record where Sable filed it so snatchBody and findLost know
        // where to look. A null pointer keeps the one stored before.
        if (subLevel instanceof ServerSubLevel sub) {
            GlobalSavedSubLevelPointer pointer = sub.getLastSerializationPointer();
            if (pointer != null) train.setBodyPointer(pointer);
            train.setBodyChunk(chunkOf(sub.logicalPose().position()));
            train.setLastKnownPos(sub.logicalPose().position());
            logUnload(train, sub);
            GhostConsistTrace.noteUnload(train, sub);
        }
        train.setResidency(SableTrain.Residency.GHOST);
        setPhase(train, Phase.GHOST, "body unloaded");
        long unloadedAt = train.level().getGameTime();
        CarState state = state(train);
        // Example: embodied at tick 1000 and unloaded at 1015. Since 15 < 100/5 = 20, pulls stay
        // blocked until tick 1115.
        if (unloadedAt - state.embodiedAt < EMBODY_GRACE_TICKS / 5L) {
            state.pullBlockedUntil = unloadedAt + 100;
        }
        state.reconcile = false;
        CartLifecycle.fire(train, CartEvent.GHOSTED);
        GhostCreateStep.noteFromLive(train);

        // Persisted only while the server is running, so unloads during shutdown do not write.
        if (train.level().getServer() != null && train.level().getServer().isRunning()) {
            SableTrainPersistence.persist(train);
        }
    }

    /**
     * Copies from a live body everything the train needs once it turns ghost: pointer, chunk,
     * position, connected consist, extent, schedule flag and cruise speed. tick calls it every
     * tick for live trains, and the park paths call it before moving a body away.
     */
    public static void cacheEmbodiedState(final SableTrain train,
                                          final ServerSubLevel sub) {
        GlobalSavedSubLevelPointer pointer = sub.getLastSerializationPointer();
        if (pointer != null) train.setBodyPointer(pointer);
        train.setBodyChunk(chunkOf(sub.logicalPose().position()));
        train.setLastKnownPos(sub.logicalPose().position());
        train.setConsistCache(TrainConsist.connectedThisTick(train.level(), train.car().subLevelId()));

        // Example: with id hash & 15 = 7, the extent is re-measured at ticks 7, 23, 39 and so on,
        // or at once when none is known.
        if (train.extent() == null || (train.level().getGameTime() & EXTENT_REFRESH_MASK) == (train.id().hashCode() & EXTENT_REFRESH_MASK)) {
            refreshExtent(train);
        }

        AnalogControllerBlockEntity controller = SableTrainDriver.controllerIn(train);
        train.setScheduleDriven(controller != null && controller.isScheduleControlled());
        // A peak of 1.0E-4 or below leaves the previous ghost cruise in place instead of recording
        // zero.
        double top = ConsistPower.peakTopBpt(train);
        if (top > 1.0E-4) train.setGhostCruise(top);
    }

    /**
     * A failed measurement keeps the old extent.
     */
    private static void refreshExtent(final SableTrain train) {
        CarExtent measured = TrainLength.measure(train.level(), train);
        if (measured != null) train.setExtent(measured);
    }

    /**
     * A pending reconcile comes first. It embodies only when the spacing gate opens and every mate
     * body is live. embody returns true even when the body has vanished, so isGhost is checked
     * before embodying mates.
     */
    public static void tick(final SableTrain train) {
        if (state(train).reconcile) {
            if (TrainSpacing.mayEmbody(train) && matesLoaded(train)) {
                state(train).reconcile = false;
                if (embody(train) && !train.isGhost()) {
                    embodyMates(train);
                    return;
                }
            }
            // Reached when the gate is closed, a mate is missing, the embody was deferred or no
            // body was found. The train is forced to ghost and handled as one this same tick;
            // reconcile stays set unless the attempt cleared it.
            train.setResidency(SableTrain.Residency.GHOST);
        }
        if (train.isGhost()) {
            tickGhost(train);
            return;
        }

        // A live train whose body vanished without an unload callback becomes a ghost here,
        // without recording a pointer or chunk.
        ServerSubLevel sub = resolve(train);
        if (sub == null) {
            train.setResidency(SableTrain.Residency.GHOST);
            setPhase(train, Phase.GHOST, "body gone while live");
            return;
        }

        CarState state = state(train);
        // Read and cleared before caching, so the velocity set by embody is logged exactly once on
        // the first live tick.
        boolean velocityCheck = state.velocityCheck;
        state.velocityCheck = false;
        if (velocityCheck) logEmbodiedVelocity(train, sub);

        cacheEmbodiedState(train, sub);
        // Any phase other than LIVE becomes LIVE once POSE_SETTLE_TICKS have passed since
        // embodiedAt.
        if (state.phase != Phase.LIVE && train.level().getGameTime() - state.embodiedAt >= POSE_SETTLE_TICKS) setPhase(train, Phase.LIVE, "settled");
    }

    /**
     * An on-rail ghost advances by schedule and the Create step, then snatches its body when the
     * chunk under its new rail cursor is entity-ticking. A derailed or physics ghost does not
     * move; it only snatches once the 3x3 chunks around its filed body chunk are loaded.
     */
    private static void tickGhost(final SableTrain train) {
        SableTrain.Car car = train.car();
        if (car == null || car.subLevelId() == null) return;
        Vector3d cursor = railCursor(car);
        if (!train.isDerailed() && !train.isPhysics()) {
            // Taken before stepping, so the Create step sees whether a mate was embodied at the
            // start of this tick.
            boolean split = hasEmbodiedMate(train);
            // A staff-locked consist is frozen at zero speed, with no schedule, station, signal or
            // step processing.
            if (staffLockedGhost(train)) {
                train.setTargetSpeed(0);
                train.setSpeed(0);
            } else {
                SableScheduleRuntime.tick(train, null);
                TrainStations.tickStation(train, null);
                TrainSignals.tickSignals(train);
                stepGhostConsist(train, split);
                TrainObservers.tick(train);
            }
            // Recomputed because the step may have moved the carriage along the rail.
            cursor = railCursor(car);
            // A missing rail host counts as unloaded even when the chunk itself is active.
            boolean loaded = activeChunk(train.level(), cursor) && !car.carriage().railHostMissing();
            StationChunkTickets.update(train);
            if (loaded) snatchBody(train, cursor);
            else TrainSpacing.release(train);
            return;
        }
        CarState state = state(train);
        // Read and cleared so the station ticket is released once, on the first tick the ghost is
        // derailed or physics-driven.
        boolean held = state.railheadHeld;
        state.railheadHeld = false;
        if (held) StationChunkTickets.release(train.id(), "ghost derailed");
        ChunkPos fell = train.bodyChunk();
        if (fell != null && footprintLoaded(train.level(), fell)) {
            snatchBody(train, cursor);
        }
    }

    /**
     * Checks the cached consist plus this car's own body id, because the cache may not hold it.
     */
    private static boolean staffLockedGhost(final SableTrain train) {
        Set<UUID> ids = new HashSet<>(train.consistCache());
        ids.add(train.car().subLevelId());
        return ExternalForceDerail.staffLockedById(train.level(), ids);
    }

    /** One Create step per consist per tick. */
    private static void stepGhostConsist(final SableTrain train,
                                         final boolean split) {
        long now = train.level().getGameTime();
        if (state(train).ghostStepped == now) return;
        GhostCreateStep.Outcome outcome = GhostCreateStep.step(train, split);
        for (SableTrain member : outcome.cars()) {
            state(member).railheadHeld = outcome.held();
            state(member).ghostStepped = now;
        }
    }

    /** Whether the body belongs to a ghost train waiting to be re-embodied. */
    public static boolean ghostOwned(final UUID subId) {
        SableTrain train = SableTrainRegistry.bySubLevel(subId);
        return train != null && train.isGhost();
    }

    /**
     * Plot-grid positions never count, and the block must be entity-ticking.
     */
    private static boolean activeChunk(final ServerLevel level,
                                       final Vector3d pos) {
        return level != null && pos != null && !inPlotGrid(level, pos)
                && level.isPositionEntityTicking(BlockPos.containing(pos.x, pos.y, pos.z));
    }

    /**
     * Whether this train's body was given up as lost after repeated failed searches. Such trains
     * are kept and listed by /loconautics lost.
     */
    public static boolean bodyLost(final SableTrain train) {
        return state(train).phase == Phase.LOST;
    }

    /**
     * Gates run in order: cooldown, mates ready, spacing gate, body already live, pull block,
     * landing chunks. Then comes either the filed-chunk snatch or the candidate scan. Gates that
     * return early cost no miss, while a failed search sets the cooldown and counts a miss.
     */
    private static void snatchBody(final SableTrain train, final Vector3d cursor) {
        CarState state = state(train);
        // A cooldown of 1 is cleared and the attempt runs on this same call.
        if (state.snatchCooldown > 0) {
            if (state.snatchCooldown > 1) {
                state.snatchCooldown--;
                return;
            }
            state.snatchCooldown = 0;
        }
        // Mates not ready, a closed gate or mates still unloaded return without a cooldown, so
        // they are retried on the next ghost tick.
        String notReady = matesNotReady(train);
        if (notReady != null) {
            GhostConsistTrace.noteSnatch(train, "a mate is not ready, " + notReady);
            splitNote(train, "a mate is not ready, " + notReady);
            return;
        }
        if (!TrainSpacing.mayEmbody(train)) {
            GhostConsistTrace.noteSnatch(train, "embody gate closed");
            splitNote(train, "embody gate closed");
            return;
        }
        // The body is already live; embody it together with its mates.
        if (resolve(train) != null) {
            if (!matesLoaded(train)) {
                GhostConsistTrace.noteSnatch(train, "a mate body is not loaded yet");
                splitNote(train, "a mate body is not loaded yet");
                return;
            }
            state.reconcile = false;
            embody(train);
            embodyMates(train);
            return;
        }
        // Sable unloaded the body right after it was embodied; hold off pulling it back.
        if (pullBlocked(train)) {
            GhostConsistTrace.noteSnatch(train, "sable took the body back right after it came back");
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        UUID subId = train.car().subLevelId();
        HostThrashTrace.snatch(train, !train.isTrackless() && train.car().carriage().railHostMissing(),
                cursor == null ? "none" : chunkOf(cursor).toString());
        // Only snatch once the chunks under the stored box, moved to the rail cursor, are loaded.
        SubLevelHoldingChunkMap map = container.getHoldingChunkMap();
        HoldingSubLevel holding = map.getHoldingSubLevel(subId);
        // Skipped when Sable has no holding record for the body, since there are no stored bounds
        // to move.
        if (holding != null && cursor != null && !targetLoaded(train.level(), holding.data().bounds(),
                holding.data().pose().position(), cursor)) {
            GhostConsistTrace.noteSnatch(train, "the chunks where the body would land are not loaded yet");
            splitNote(train, "the chunks where the body would land are not loaded yet");
            return;
        }
        // Prefers the holding map's pointer; otherwise uses the one last stored on the train.
        GlobalSavedSubLevelPointer pointer = holding != null ? holding.pointer() : train.bodyPointer();

        List<ChunkPos> candidates = List.of();
        if (holding != null) {
            ChunkPos filed = SableHolding.filedUnder(map, subId);
            if (filed == null) {
                LoconauticsConstants.TRACE.warn("[ghostsplit] body {} of train {} is known to sable but no holding chunk has it",
                        LogFormat.shortId(subId), LogFormat.shortId(train.id()));
            } else if (matesLanding(train, map) && snatchFiled(train, map, filed)) {
                // The stored pointer is kept only when it refers to the chunk the body was
                // actually filed under.
                if (pointer != null && filed.equals(pointer.chunkPos())) {
                    train.setBodyPointer(pointer);
                }
                train.setBodyChunk(filed);
                // The leader is live but a mate is not yet. Return without a cooldown; the
                // already-live branch above embodies the consist on a later tick.
                if (!matesLoaded(train)) return;
                state.reconcile = false;
                embody(train);
                embodyMates(train);
                return;
            }
        } else {
            // With no holding record, the candidates are the body chunk, its 3x3 ring and the
            // pointer chunk, in that order.
            candidates = candidateChunks(train, null);
            if (candidates.isEmpty()) {
                GhostConsistTrace.noteSnatch(train,
                        "no candidate chunks, a body with no pointer and no chunk can never be found");
                return;
            }
            // Without a pointer both indices fall back to 0.
            short storageIndex = pointer == null ? 0 : pointer.storageIndex();
            short subLevelIndex = pointer == null ? (short) 0 : pointer.subLevelIndex();
            for (ChunkPos candidate : candidates) {
                // The first candidate that makes the body resolvable wins; later candidates are
                // not tried.
                map.snatchAndLoad(new GlobalSavedSubLevelPointer(candidate, storageIndex, subLevelIndex), subId);
                if (resolve(train) == null) continue;
                train.setBodyChunk(candidate);
                if (!matesLoaded(train)) return;
                state.reconcile = false;
                embody(train);
                embodyMates(train);
                return;
            }
        }

        // Every path that found no live body ends here, so a refused mate landing also counts as a
        // miss.
        state.snatchCooldown = SNATCH_RETRY_TICKS;
        int misses = ++state.snatchMisses;
        // Lost only on exactly the 30th miss; misses go on counting and snatch attempts continue.
        if (misses == LOST_CHECK_MISSES) markLost(train);
        if (!state.snatchMissLogged) {
            state.snatchMissLogged = true;
            LoconauticsConstants.TRACE.warn("[residency] body {} of train {} was not found in any of {} candidate holding chunks, pointer {}, bodyChunk {}, holdingKnown={}, misses={}",
                    LogFormat.shortId(subId), LogFormat.shortId(train.id()), candidates.size(), pointer,
                    train.bodyChunk(), holding != null, misses);
            LoconauticsConstants.TRACE.warn("[ghostedge] miss train={} candidates={} storedBounds={} grownBounds={}",
                    LogFormat.shortId(train.id()), candidates,
                    holding == null ? "none" : boundsText(holding.data().bounds(), 0.0),
                    holding == null ? "none" : boundsText(holding.data().bounds(), 1.0));
        }
        // The full report goes to the main log at miss 30, then at every multiple of 300 (300,
        // 600, and so on).
        if (misses == LOST_CHECK_MISSES || misses > LOST_CHECK_MISSES && misses % 300 == 0) {
            LoconauticsConstants.LOGGER.warn("[residency] body {} of train {} is still missing after {} misses, {}",
                    LogFormat.shortId(subId), LogFormat.shortId(train.id()), misses,
                    lostReport(train, container, subId, pointer));
        }
    }

    /** Whether the landing chunks of every held mate body are loaded. */
    private static boolean matesLanding(final SableTrain train,
                                        final SubLevelHoldingChunkMap map) {
        // Skips the leader, lost mates and carless mates. A mate with no holding record or no rail
        // cursor passes.
        for (SableTrain mate : GhostConsist.ghosts(train, true)) {
            if (mate == train || bodyLost(mate) || mate.car() == null) continue;
            HoldingSubLevel held = map.getHoldingSubLevel(mate.car().subLevelId());
            Vector3d cursor = railCursor(mate.car());
            if (held != null && cursor != null && !targetLoaded(train.level(),
                    held.data().bounds(), held.data().pose().position(), cursor)) {
                splitNote(train, "the landing chunks of mate " + LogFormat.shortId(mate.id()) + " are not loaded yet");
                return false;
            }
        }
        return true;
    }

    /** Snatches every filed mate body, then the leader's. True when the leader's body is live. */
    private static boolean snatchFiled(final SableTrain train, final SubLevelHoldingChunkMap map,
                                        final ChunkPos filed) {
        // Loads each filed mate body that is not yet live, using storage and sub-level indices 0.
        // Mates with no filed chunk are skipped, and the result reports only on the leader.
        for (SableTrain mate : GhostConsist.ghosts(train, true)) {
            if (mate == train || bodyLost(mate) || mate.car() == null || resolve(mate) != null) continue;
            UUID mateId = mate.car().subLevelId();
            ChunkPos mateFiled = SableHolding.filedUnder(map, mateId);
            if (mateFiled != null) {
                map.snatchAndLoad(new GlobalSavedSubLevelPointer(mateFiled, (short) 0, (short) 0), mateId);
            }
        }
        if (resolve(train) == null) {
            map.snatchAndLoad(new GlobalSavedSubLevelPointer(filed, (short) 0, (short) 0), train.car().subLevelId());
        }
        return resolve(train) != null;
    }

    /**
     * Releases the station ticket and the spacing slot so a lost train holds nothing while it
     * stays listed.
     */
    private static void markLost(final SableTrain train) {
        setPhase(train, Phase.LOST, "body not found after " + LOST_CHECK_MISSES
                + " searches, kept and listed in /loconautics lost");
        state(train).railheadHeld = false;
        StationChunkTickets.release(train.id(), "body lost");
        TrainSpacing.release(train);
    }

    /**
     * Manual search for the /loconautics lost find command. Tries a small square of chunks around
     * every remembered spot (pointer, body chunk, where the rail points now) and queues the first
     * hit for re-embodying.
     */
    public static String findLost(final SableTrain train) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null || train.car() == null || train.car().subLevelId() == null) {
            return LogFormat.shortId(train.id()) + " has no level or body id to search for";
        }
        // An already-live body only needs a reconcile, so its next tick puts it back on the rail.
        if (resolve(train) != null) {
            state(train).reconcile = true;
            setPhase(train, Phase.LOADING, "lost body already live");
            return LogFormat.shortId(train.id()) + " body is already loaded, it will be put back on its rail";
        }
        UUID subId = train.car().subLevelId();
        GlobalSavedSubLevelPointer pointer = train.bodyPointer();
        // Indices come from the stored pointer, or 0 when there is none, and are reused for every
        // chunk tried.
        short storageIndex = pointer == null ? 0 : pointer.storageIndex();
        short subLevelIndex = pointer == null ? (short) 0 : pointer.subLevelIndex();

        // Up to three centers: pointer chunk, body chunk and the rail cursor chunk. The cursor is
        // skipped when it lies in the plot grid.
        List<ChunkPos> centers = new ArrayList<>(3);
        if (pointer != null) centers.add(pointer.chunkPos());
        if (train.bodyChunk() != null) centers.add(train.bodyChunk());
        Vector3d cursor = railCursor(train.car());
        if (cursor != null && !inPlotGrid(train.level(), cursor)) centers.add(chunkOf(cursor));

        // Example: centers (10,4) and (11,4) give 25 chunks, plus 5 new ones from the second
        // square, 30 in all, in insertion order.
        List<ChunkPos> search = new ArrayList<>();
        for (ChunkPos center : centers) {
            addSpan(search, center.x - LOST_SEARCH_RADIUS, center.x + LOST_SEARCH_RADIUS,
                    center.z - LOST_SEARCH_RADIUS, center.z + LOST_SEARCH_RADIUS);
        }
        SubLevelHoldingChunkMap map = container.getHoldingChunkMap();
        for (ChunkPos chunk : search) {
            map.snatchAndLoad(new GlobalSavedSubLevelPointer(chunk, storageIndex, subLevelIndex), subId);
            if (resolve(train) == null) continue;
            // Success resets the miss counters and cooldown and queues a reconcile. The phase
            // leaves LOST for LOADING, so bodyLost turns false.
            CarState state = state(train);
            train.setBodyChunk(chunk);
            state.snatchMisses = 0;
            state.snatchCooldown = 0;
            state.snatchMissLogged = false;
            state.reconcile = true;
            setPhase(train, Phase.LOADING, "found by /loconautics lost find in chunk " + chunk);
            return LogFormat.shortId(train.id()) + " body found in chunk "
                    + chunk.x + " " + chunk.z + ", it will be put back on its rail";
        }
        return LogFormat.shortId(train.id()) + " body was not in any of " + search.size()
                + " chunks around its last known spots";
    }

    /** Null when every mate has a rail point in an active chunk, else a note on the first blocker. */
    private static String matesNotReady(final SableTrain train) {
        // Lost mates are skipped, so a lost mate does not hold back its consist.
        for (SableTrain mate : GhostConsist.ghosts(train, true)) {
            if (mate == train || bodyLost(mate)) continue;
            Vector3d at = railCursor(mate.car());
            if (at == null || !activeChunk(mate.level(), at)) {
                return LogFormat.shortId(mate.id())
                        + (at == null ? " has no rail point" : " has unloaded chunks at " + v3(at));
            }
        }
        return null;
    }

    /**
     * True when every non-lost mate has a live, not-removed body. The leader itself is not checked
     * here.
     */
    private static boolean matesLoaded(final SableTrain train) {
        for (SableTrain mate : GhostConsist.ghosts(train, true)) {
            if (mate == train || bodyLost(mate)) continue;
            if (resolve(mate) == null) return false;
        }
        return true;
    }

    /** Embodies the live mates of a freshly embodied train and re-engages every car brought back. */
    private static void embodyMates(final SableTrain train) {
        // Does nothing unless the leader's own embody succeeded.
        if (train.isGhost()) return;
        List<SableTrain> back = new ArrayList<>();
        back.add(train);
        for (SableTrain mate : GhostConsist.ghosts(train, false)) {
            if (mate == train || resolve(mate) == null) continue;
            state(mate).reconcile = false;
            // A mate's embody may defer or park it, so only mates still embodied afterwards are
            // re-engaged.
            embody(mate);
            if (!mate.isGhost()) back.add(mate);
        }
        // Re-engage only after every mate has been embodied.
        for (SableTrain car : back) {
            ServerSubLevel sub = resolve(car);
            if (sub != null) GhostKnuckles.reengage(car, sub);
        }
    }

    /**
     * Builds a one-line diagnosis. It checks whether the body is live in any level of the server,
     * then reads disk storage at the given pointer and at the train's pointer, skipping a
     * duplicate, and says what each slot holds.
     */
    private static String lostReport(final SableTrain train,
                                     final ServerSubLevelContainer container,
                                     final UUID subId,
                                     final GlobalSavedSubLevelPointer pointer) {
        StringBuilder out = new StringBuilder();
        MinecraftServer server = train.level().getServer();
        boolean live = false;
        if (server != null) {
            for (ServerLevel other : server.getAllLevels()) {
                ServerSubLevelContainer c = SubLevelContainer.getContainer(other);
                if (c != null && c.getSubLevel(subId) != null) {
                    out.append("live in ").append(other.dimension().location()).append(", ");
                    live = true;
                }
            }
        }
        if (!live) out.append("not live in any level, ");
        List<GlobalSavedSubLevelPointer> pointers = new ArrayList<>(2);
        if (pointer != null) pointers.add(pointer);
        if (train.bodyPointer() != null && !train.bodyPointer().equals(pointer)) pointers.add(train.bodyPointer());
        if (pointers.isEmpty()) out.append("no saved pointer to check");
        for (GlobalSavedSubLevelPointer saved : pointers) {
            SubLevelData data =
                    container.getHoldingChunkMap().getStorage().attemptLoadSubLevel(saved.chunkPos(), saved.local());
            out.append("disk ").append(saved).append(data == null ? " has nothing"
                    : data.uuid().equals(subId) ? " holds this body" : " holds body " + LogFormat.shortId(data.uuid())).append(", ");
        }
        return out.toString();
    }

    /**
     * Order matters because snatchBody stops at the first hit. First the primary chunk, from the
     * holding pose or the body chunk. Then the stored bounds grown by a block, or a 3x3 around the
     * primary, and finally the body chunk and pointer chunk if not already listed.
     */
    private static List<ChunkPos> candidateChunks(final SableTrain train,
                                                  final HoldingSubLevel holding) {
        List<ChunkPos> out = new ArrayList<>();
        ChunkPos primary = holding != null ? chunkOf(new Vector3d(holding.data().pose().position())) : train.bodyChunk();
        if (primary != null) out.add(primary);
        if (holding != null) {
            BoundingBox3d bounds = holding.data().bounds();
            // Example: bounds x from 30.5 to 40.2 give floor(29.5) >> 4 = 1 through floor(41.2) >>
            // 4 = 2, so chunk columns 1 and 2.
            addSpan(out, Mth.floor(bounds.minX() - 1) >> 4, Mth.floor(bounds.maxX() + 1) >> 4,
                    Mth.floor(bounds.minZ() - 1) >> 4, Mth.floor(bounds.maxZ() + 1) >> 4);
        } else if (primary != null) {
            addSpan(out, primary.x - 1, primary.x + 1, primary.z - 1, primary.z + 1);
        }
        if (train.bodyChunk() != null && !out.contains(train.bodyChunk())) out.add(train.bodyChunk());
        if (train.bodyPointer() != null && !out.contains(train.bodyPointer().chunkPos())) out.add(train.bodyPointer().chunkPos());
        return out;
    }

    /**
     * Inclusive on both ends. contains keeps the first position of each chunk, so the list order
     * is preserved.
     */
    private static void addSpan(final List<ChunkPos> out, final int minX, final int maxX,
                                final int minZ, final int maxZ) {
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                if (!out.contains(pos)) out.add(pos);
            }
        }
    }

    /**
     * Floors before the arithmetic shift so negatives round down. x = -0.5 floors to -1, and -1 >>
     * 4 is chunk -1, not 0.
     */
    private static ChunkPos chunkOf(final Vector3dc pos) {
        return new ChunkPos((int) Math.floor(pos.x()) >> 4, (int) Math.floor(pos.z()) >> 4);
    }

    /**
     * False means the train stays ghost with a reconcile queued (deferred or reseat retry). True
     * means done: embodied, parked, or no body to embody, in which case residency is left
     * untouched. Derailed and physics trains skip the rail seat and are embodied where they lie.
     */
    private static boolean embody(final SableTrain train) {
        ServerSubLevel sub = resolve(train);
        if (sub == null) return true;
        GhostCreateStep.settle(train);
        HostThrashTrace.embody(train, !train.isTrackless() && train.car().carriage().railHostMissing(),
                footprintLoaded(train.level(), railCursor(train.car())));

        Vector3d origin = new Vector3d();
        // seatPose fills origin with the rail seat position; a null orientation means no seat was
        // found, which also skips reseating.
        Quaterniond orient = SableTrainDriver.seatPose(sub, train, origin);
        boolean reseat = !train.isDerailed() && !train.isPhysics() && orient != null;
        if (reseat) {
            Target target = guardTarget(train, sub, origin, orient);
            if (target == Target.DEFERRED) {
                state(train).reconcile = true;
                setPhase(train, Phase.LOADING, "embody deferred");
                return false;
            }
            if (target == Target.PARKED) return true;
        }

        // Runs before any pose change, and also when no reseat happens.
        CartLifecycle.beforeTeleport(train);

        boolean seated = false;
        // Near its seat the body is posed in place, otherwise teleported; a failed teleport is
        // retried later.
        if (reseat) {
            Vector3d before = new Vector3d(sub.logicalPose().position());
            // Within one block the pose is written in place; beyond that the body is teleported.
            if (before.distance(origin) <= RESEAT_IN_PLACE) {
                SableTeleportation.writePose(train.level(), sub, origin, orient);
                seated = true;
            } else {
                SableTeleportation.Result placed = SableTeleportation.teleport(sub, train.level(), origin, orient);
                if (placed.ok()) {
                    // The teleport can hand back a different sub-level object, so the rest of the
                    // method uses that one.
                    sub = placed.moved();
                    seated = true;
                } else if (retryReseat(train, placed.failure())) {
                    return false;
                } else {
                    // Reseating was given up. Embody the body where it is, if it still exists.
                    ServerSubLevel back = resolve(train);
                    if (back == null) return true;
                    sub = back;
                }
            }
        }

        // Only a body placed on its seat gets rail velocity and the one-shot velocity log.
        if (seated) {
            // Give the freshly seated body its rail speed.
            SableTrainDriver.seedRailVelocity(sub, train.car(), train);
            state(train).velocityCheck = true;
        }
        // A stopped consist wakes with its unattended levers in neutral.
        zeroLeverOfStoppedGhost(train, sub);

        GhostConsistTrace.noteEmbodied(train);
        // Flags the train embodied and resets every snatch, deferral and reseat counter, so a
        // later ghost run starts from zero.
        train.setResidency(SableTrain.Residency.EMBODIED);
        setPhase(train, Phase.SETTLING, "embodied");
        CarState state = state(train);
        state.embodiedAt = train.level().getGameTime();
        state.snatchCooldown = 0;
        state.snatchMisses = 0;
        state.snatchMissLogged = false;
        state.deferUntil = NO_TICK;
        state.deferLogged = false;
        state.reseatFails = 0;
        state.railheadHeld = false;
        StationChunkTickets.clearCap(train.id());
        CartLifecycle.fire(train, CartEvent.EMBODIED);

        // Cached before persisting so the saved record holds this body's pointer, chunk and
        // consist; the broadcast goes out last.
        cacheEmbodiedState(train, sub);
        SableTrainPersistence.persist(train);

        SableTrainSyncPacket.broadcast(train);
        ScheduleConductor.broadcastBlazeHats(sub);
        return true;
    }

    /** Zeroes the unattended analog controllers of a body that is stopped or not asked to move. */
    private static void zeroLeverOfStoppedGhost(final SableTrain train,
                                                final ServerSubLevel sub) {
        // Returns early only when the train is both asked to move and faster than 0.03. Example:
        // target 0.5 with speed 0.01 still zeroes the levers.
        if (Math.abs(train.targetSpeed()) > 1.0E-6 && Math.abs(train.speed()) > 0.03) return;
        for (AnalogControllerBlockEntity controller : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class)) {
            // Controllers held by a user are left alone.
            if (controller.getCurrentPower() != 0 && !controller.hasUser()) {
                GhostConsistTrace.noteLever(train, controller.getCurrentPower());
                controller.setCurrentPower(0);
            }
        }
    }

    /** True while a deferred reattempt is queued, false once the car has given up. */
    private static boolean retryReseat(final SableTrain train,
                                       final String failure) {
        UUID id = train.id();
        CarState state = state(train);
        // Example: the 5th failure resets the count and returns false, so embody continues without
        // the seat.
        int fails = ++state.reseatFails;
        LoconauticsConstants.LOGGER.warn("[ghost] {} could not be reseated off disk: {} [ghostedge] attempt {} of {}",
                LogFormat.shortId(id), failure, fails, MAX_RESEAT_FAILS);
        if (fails >= MAX_RESEAT_FAILS) {
            state.reseatFails = 0;
            return false;
        }
        train.beginPoseSettle(0);
        // guardTarget answers DEFERRED until this tick, then the reseat is tried again.
        state.deferUntil = train.level().getGameTime() + RESEAT_RETRY_TICKS;
        state.reconcile = true;
        setPhase(train, Phase.LOADING, "reseat retry");
        return true;
    }

    /**
     * Decides whether a body far from its seat may be moved there now, must wait, or is pushed
     * back to holding. A body within RESEAT_IN_PLACE always proceeds, and without a container it
     * proceeds too.
     */
    private static Target guardTarget(final SableTrain train,
                                      final ServerSubLevel sub, final Vector3d origin,
                                      final Quaterniond orient) {
        if (sub.logicalPose().position().distance(origin) <= RESEAT_IN_PLACE) return Target.PROCEED;

        ServerLevel level = train.level();
        UUID id = train.id();
        long now = level.getGameTime();
        CarState state = state(train);

        if (state.deferUntil != NO_TICK && now < state.deferUntil) return Target.DEFERRED;

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return Target.PROCEED;

        // Blind means a tracked car's rail host body is not loaded, so the seat cannot be trusted.
        boolean blind = train.car() != null && !train.isTrackless() && train.car().carriage().railHostMissing();

        // Loaded target chunks end any deferral and let the reseat go ahead.
        if (!blind && targetLoaded(level, sub.boundingBox(), sub.logicalPose().position(), origin)) {
            state.deferUntil = NO_TICK;
            state.deferLogged = false;
            return Target.PROCEED;
        }

        // A player aboard is only checked when not blind; either case defers for
        // DEFER_RECHECK_TICKS and logs once.
        boolean aboard = !blind && playerAboard(level, sub);

        if (blind || aboard) {
            state.deferUntil = now + DEFER_RECHECK_TICKS;
            if (!state.deferLogged) {
                state.deferLogged = true;
                LoconauticsConstants.LOGGER.info(
                        "[ghostedge] embody deferred train={} body={} reason={} target={} bodyAt={}",
                        LogFormat.shortId(id), LogFormat.shortId(sub),
                        blind ? "the body its rail sits on is not loaded"
                                : "a player is aboard and the cursor chunks are not loaded",
                        v3(origin), v3(sub.logicalPose().position()));
            }
            return Target.DEFERRED;
        }

        // From here the target chunks are unloaded and nobody rides. The body parks unless a mate
        // is embodied or the body is part of a loading chain longer than itself.
        state.deferUntil = NO_TICK;
        state.deferLogged = false;
        if (hasEmbodiedMate(train)) {
            LoconauticsConstants.LOGGER.info("[ghostedge] park skipped train={} body={} reason=a mate is embodied",
                    LogFormat.shortId(id), LogFormat.shortId(sub));
            return Target.PROCEED;
        }
        int chain = SubLevelHelper.getLoadingDependencyChain(sub).size();
        if (chain > 1) {
            LoconauticsConstants.LOGGER.info("[ghostedge] park skipped train={} body={} reason=loading chain of {}",
                    LogFormat.shortId(id), LogFormat.shortId(sub), chain);
            return Target.PROCEED;
        }
        LoconauticsConstants.TRACE.warn("[ghostedge] embody refused train={} body={} target={} reason=target chunks not loaded, parked where it is",
                LogFormat.shortId(id), LogFormat.shortId(sub), v3(origin));
        // Parked bodies wait out a full snatch cooldown before the ghost tries to pull them again.
        state.snatchCooldown = SNATCH_RETRY_TICKS;
        setPhase(train, Phase.PARKING, "embody refused, target not loaded");
        container.getHoldingChunkMap().moveToUnloaded(sub, chunkOf(sub.logicalPose().position()));
        return Target.PARKED;
    }

    /**
     * Whether every chunk under the body's box, moved from its position {@code at} to the rail
     * origin and grown by a block, is loaded enough for physics.
     */
    private static boolean targetLoaded(final ServerLevel level, final BoundingBox3dc box,
                                        final Vector3dc at, final Vector3dc origin) {
        // Only x and z shift the box; y is ignored because chunks span the full height.
        double dx = origin.x() - at.x();
        double dz = origin.z() - at.z();
        // Example: box x from 100 to 110 at x 105 with origin 205 gives dx 100, so floor(199) >> 4
        // = 12 through floor(211) >> 4 = 13.
        int minX = Mth.floor(box.minX() + dx - 1) >> 4;
        int maxX = Mth.floor(box.maxX() + dx + 1) >> 4;
        int minZ = Mth.floor(box.minZ() + dz - 1) >> 4;
        int maxZ = Mth.floor(box.maxZ() + dz + 1) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, cx, cz)) return false;
            }
        }
        return true;
    }

    /** Whether any player's center lies within the body's box grown by a block. */
    private static boolean playerAboard(final ServerLevel level, final ServerSubLevel sub) {
        BoundingBox3dc box = sub.boundingBox();
        return !level.getPlayers(player -> {
            Vec3 c = player.getBoundingBox().getCenter();
            return c.x >= box.minX() - 1 && c.x <= box.maxX() + 1
                    && c.y >= box.minY() - 1 && c.y <= box.maxY() + 1
                    && c.z >= box.minZ() - 1 && c.z <= box.maxZ() + 1;
        }).isEmpty();
    }

    /**
     * Logs the body's raw linear speed (NaN without a rigid-body handle), its speed along the rail
     * frame, and the train speed times 20 ticks per second.
     */
    private static void logEmbodiedVelocity(final SableTrain train,
                                            final ServerSubLevel sub) {
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        RailFrame frame = RailFrame.of(sub, train);
        double raw = handle == null ? Double.NaN : handle.getLinearVelocity(new Vector3d()).length();
        LoconauticsConstants.LOGGER.info(
                "[ghostedge] velocity train={} mode={} bodySpeed={} alongRail={} railSpeed={} blocks per second",
                LogFormat.shortId(train.id()), frame.mode(), f3(raw), f3(frame.speed()),
                f3(train.speed() * 20.0));
    }

    /**
     * Logs only while the server runs and a container exists, so shutdown unloads stay quiet.
     */
    private static void logUnload(final SableTrain train, final ServerSubLevel sub) {
        MinecraftServer server = train.level().getServer();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (server == null || !server.isRunning() || container == null) return;
        HoldingSubLevel holding = container.getHoldingChunkMap().getHoldingSubLevel(sub.getUniqueId());
        LoconauticsConstants.LOGGER.info(
                "[ghostedge] unload train={} body={} bodyChunk={} pointer={} filed={} storedBounds={} candidates={}",
                LogFormat.shortId(train.id()), LogFormat.shortId(sub), train.bodyChunk(), train.bodyPointer(),
                holding != null, holding == null ? "none" : boundsText(holding.data().bounds(), 0.0),
                candidateChunks(train, holding));
    }

    /**
     * grow widens the box on x and z, matching the one-block margin used when searching.
     */
    private static String boundsText(final BoundingBox3dc box, final double grow) {
        return String.format(Locale.ROOT, "x %.1f to %.1f, z %.1f to %.1f",
                box.minX() - grow, box.maxX() + grow, box.minZ() - grow, box.maxZ() + grow);
    }

    private static String v3(final Vector3dc v) {
        return String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)", v.x(), v.y(), v.z());
    }

    private static String f3(final double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * A consist cache of one or none means no mates. Otherwise any registered member other than
     * this train that is not a ghost counts.
     */
    private static boolean hasEmbodiedMate(final SableTrain train) {
        Set<UUID> consist = train.consistCache();
        if (consist.size() <= 1) return false;
        for (UUID id : consist) {
            SableTrain other = SableTrainRegistry.bySubLevel(id);
            if (other != null && other != train && !other.isGhost()) return true;
        }
        return false;
    }

    /**
     * Always false for ghosts; otherwise true while fewer than the given ticks have passed since
     * embodiedAt.
     */
    public static boolean embodiedWithin(final SableTrain train, final long ticks) {
        return !train.isGhost() && train.level().getGameTime() - state(train).embodiedAt < ticks;
    }

    /**
     * True only while the deadline set in onSubLevelUnloaded is in the future.
     */
    public static boolean pullBlocked(final SableTrain train) {
        return train.level().getGameTime() < state(train).pullBlockedUntil;
    }

    /** The chunks the whole loading chain needs, each body's footprint grown by a block. */
    public static Set<ChunkPos> chainChunks(final SableTrain train) {
        Set<ChunkPos> out = new HashSet<>();
        ServerSubLevel sub = resolve(train);
        if (sub == null) return out;
        for (ServerSubLevel body : SubLevelHelper.getLoadingDependencyChain(sub)) {
            BoundingBox3dc box = body.boundingBox();
            int minX = Mth.floor(box.minX() - 1) >> 4;
            int maxX = Mth.floor(box.maxX() + 1) >> 4;
            int minZ = Mth.floor(box.minZ() - 1) >> 4;
            int maxZ = Mth.floor(box.maxZ() + 1) >> 4;
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }

    /**
     * Holds or parks a live rake whose consist has a ghost mate. True when the train is being
     * held or parked.
     */
    public static boolean holdForGhostedConsist(final SableTrain train) {
        // limitLoaded runs for every live train, whether or not any mate is a ghost.
        if (train.isGhost()) return false;
        TrainSpacing.limitLoaded(train);

        Set<UUID> consist = train.consistCache();
        if (consist.size() <= 1) return false;
        SableTrain gone = null;
        boolean waiting = false;
        for (UUID id : consist) {
            SableTrain other = SableTrainRegistry.bySubLevel(id);
            // Only non-lost ghost mates matter. One in another level or with a live body counts as
            // waiting; one in this level with no body ends the scan.
            if (other == null || other == train || !other.isGhost() || bodyLost(other)) continue;
            if (other.level() != train.level() || resolve(other) != null) {
                waiting = true;
                continue;
            }
            gone = other;
            break;
        }
        // With only waiting mates the train is held at zero target speed; with none it returns
        // false.
        if (gone == null) {
            if (waiting) train.setTargetSpeed(0);
            return waiting;
        }
        // Never park from under a rider or mid portal crossing; hold the train instead.
        if (riderAboard(train) || crossingPortal(train)) {
            train.setTargetSpeed(0);
        } else {
            parkRake(train, gone);
        }
        return true;
    }

    /** Whether any car of the consist straddles or is crossing a portal. */
    private static boolean crossingPortal(final SableTrain train) {
        for (UUID id : train.consistCache()) {
            if (TrainPortalCrossing.straddle(id) != null || TrainPortalCrossing.isCrossing(id)) return true;
        }
        return false;
    }

    /**
     * Checks every live car of the consist, not just this one, for a player inside its grown box.
     */
    private static boolean riderAboard(final SableTrain train) {
        for (UUID id : train.consistCache()) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            ServerSubLevel sub = car == null || car.isGhost() ? null : resolve(car);
            if (sub != null && playerAboard(train.level(), sub)) return true;
        }
        return false;
    }

    /**
     * Collects the live cars in this level first, then for each: reseats it on its rail if
     * on-rail, caches its state and pushes it to the holding chunk of its current position. The
     * ghost flip itself happens in onSubLevelUnloaded.
     */
    private static void parkRake(final SableTrain train, final SableTrain gone) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        List<SableTrain> live = new ArrayList<>();
        for (UUID id : train.consistCache()) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            if (car == null || car.isGhost() || car.level() != train.level()) continue;
            if (resolve(car) != null) live.add(car);
        }
        LoconauticsConstants.LOGGER.warn("[residency] park rake train={} cars={} reason={} has no body",
                LogFormat.shortId(train.id()), live.size(), LogFormat.shortId(gone.id()));
        for (SableTrain car : live) {
            ServerSubLevel sub = resolve(car);
            if (sub == null) continue;
            if (!car.isDerailed() && !car.isPhysics()) {
                SableTrainSpawner.reseatOnRail(car, sub);
            }
            cacheEmbodiedState(car, sub);
            CartLifecycle.beforeTeleport(car);
            setPhase(car, Phase.PARKING, "rake parks with its ghost mate " + LogFormat.shortId(gone.id()));
            container.getHoldingChunkMap().moveToUnloaded(
                    sub, chunkOf(sub.logicalPose().position()));
        }
    }

    /** Pushes a live body to its holding chunk so the train becomes a ghost. */
    public static String forceGhost(final SableTrain train) {
        if (train.isGhost()) return LogFormat.shortId(train.id()) + " is already a ghost";
        ServerSubLevel sub = resolve(train);
        if (sub == null) return LogFormat.shortId(train.id()) + " has no body to unload";
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return "no sub level container in "
                + train.level().dimension().location();
        // Caches first so the train keeps an up-to-date pointer, chunk and consist after the body
        // leaves.
        cacheEmbodiedState(train, sub);
        setPhase(train, Phase.PARKING, "forced by command");
        container.getHoldingChunkMap().moveToUnloaded(sub, chunkOf(sub.logicalPose().position()));
        return LogFormat.shortId(train.id()) + " body pushed to the holding chunk, it should be a ghost now";
    }

    /** Where a held ghost railhead sits, or null when the train holds none. */
    public static BlockPos ghostHoldAnchor(final SableTrain train) {
        // Null for live, carless or lost trains and for ghosts not holding a railhead, as well as
        // when the cursor is missing or in the plot grid.
        if (!train.isGhost() || train.car() == null || bodyLost(train) || !state(train).railheadHeld) return null;
        Vector3d cursor = railCursor(train.car());
        return cursor == null || inPlotGrid(train.level(), cursor)
                ? null : BlockPos.containing(cursor.x, cursor.y, cursor.z);
    }

    /** Whether the position lies inside Sable's sub-level plot grid. */
    public static boolean inPlotGrid(final ServerLevel level, final Vector3d pos) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container != null && container.inBounds(pos);
    }

    /** Where this car's body sits on its rail, or null when no pose could be found. */
    public static Vector3d railCursor(final SableTrain.Car car) {
        // bodyPose fills center; a null result means no pose and so no cursor.
        Vector3d center = new Vector3d();
        return SableTrainDriver.bodyPose(car, center) == null ? null : center;
    }

    /** Whether the 3x3 chunks around the position are loaded enough for physics. */
    public static boolean footprintLoaded(final ServerLevel level, final Vector3d pos) {
        return level != null && pos != null && footprintLoaded(level, chunkOf(pos));
    }

    /** Chunks inside the plot grid never count as loaded footprints. */
    private static boolean footprintLoaded(final ServerLevel level, final ChunkPos center) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.inBounds(center)) return false;
        // Example: center (5,-3) checks columns 4 to 6 and rows -4 to -2, nine chunks, failing on
        // the first one not loaded enough.
        for (int cx = center.x - 1; cx <= center.x + 1; cx++) {
            for (int cz = center.z - 1; cz <= center.z + 1; cz++) {
                if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, cx, cz)) return false;
            }
        }
        return true;
    }

    /**
     * Drops run-time state, and spacing state, for any train id not in the given set.
     */
    public static void forget(final Set<UUID> live) {
        CARS.keySet().retainAll(live);
        TrainSpacing.forget(live);
    }

    public static String describe(final SableTrain train) {
        return LogFormat.shortId(train.id()) + " " + train.residency()
                + " pointer=" + train.bodyPointer()
                + " bodyChunk=" + train.bodyChunk()
                + " consist=" + train.consistCache().size()
                + " scheduleDriven=" + train.isScheduleDriven()
                + " cruise=" + String.format("%.3f", train.ghostCruise())
                + " phase=" + state(train).phase;
    }

    /** Raw run-time flags for tracing. */
    public static String traceFlags(final SableTrain train) {
        // deferTicksLeft clamps to 0 once the deadline has passed, and reads 0 when nothing is
        // deferred.
        CarState s = state(train);
        return String.format(Locale.ROOT,
                "phase=%s railheadHeld=%s reconcile=%s snatchMisses=%d lost=%s deferTicksLeft=%d reseatFails=%d",
                s.phase, s.railheadHeld, s.reconcile, s.snatchMisses, bodyLost(train),
                s.deferUntil == NO_TICK ? 0 : Math.max(0, s.deferUntil - train.level().getGameTime()),
                s.reseatFails);
    }

    /**
     * Null when there is no container, car or body id, when the id maps to something other than a
     * ServerSubLevel, or when the body is removed. Every live or ghost check in this file goes
     * through it.
     */
    private static ServerSubLevel resolve(final SableTrain train) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return null;
        UUID subId = train.car() == null ? null : train.car().subLevelId();
        return subId != null && container.getSubLevel(subId) instanceof ServerSubLevel sub && !sub.isRemoved() ? sub : null;
    }

    private static final class Store implements CartStateStore {

        @Override
        public boolean clears(final CartEvent event) {
            // Only removal clears the residency memory.
            return event == CartEvent.REMOVED;
        }

        /**
         * Only REMOVED drops the train's state; other events keep it.
         */
        @Override
        public void forget(final SableTrain train, final UUID subId, final CartEvent event) {
            if (event == CartEvent.REMOVED) CARS.remove(train.id());
        }

        @Override
        public void retain(final Set<UUID> liveTrains, final Set<UUID> liveSubs) {
            // Prunes by train id only.
            CARS.keySet().retainAll(liveTrains);
        }

        @Override
        public String describe(final UUID trainId, final UUID subId) {
            // Reads without creating an entry, unlike state, and answers an empty string for
            // unknown trains.
            CarState s = CARS.get(trainId);
            return s == null ? "" : "phase=" + s.phase + " reconcile=" + s.reconcile
                    + " railheadHeld=" + s.railheadHeld + " snatchMisses=" + s.snatchMisses;
        }
    }
}
