package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.sable.TrackHostFrameSync;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.HostThrashTrace;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.portal.TrainPortalCrossing;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.station.GlobalStation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Watches sub-levels that carry trains: splits, removals, unloads and bogey
 * edits. A split is queued synchronously from the heat-map split listener
 * (while the original sub-level is still registered) and handled later by
 * {@link #processPendingSplits()}, which turns every new island with bogeys
 * into its own train and rebuilds the original from what stayed behind.
 */
public final class SubLevelSplitWatcher {

    private SubLevelSplitWatcher() {}

    /** Containers we've already hooked an observer to, so each one is
     *  observed at most once. */
    static final Set<ServerSubLevelContainer> OBSERVED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** A pending "sub-level X was split" entry. Captured in the split
     *  listener so the original UUID and the sub-levels that already existed
     *  before the split survive until the deferred work runs. */
    record PendingSplit(ServerLevel level, UUID originalSubId, Set<UUID> preexisting) {}

    /** Splits detected since the last drain. Cleared by
     *  {@link #processPendingSplits()}. */
    static final List<PendingSplit> PENDING_SPLITS = new ArrayList<>();

    /** Latches once the split listener is registered. */
    static boolean splitListenerRegistered;

    /** Set while an observer removal callback is dispatching; restored to the
     *  outer value on exit. */
    private static boolean inRemovalCallback;

    public static boolean inRemovalCallback() { return inRemovalCallback; }

    /** Registers a heat-map split listener that queues the split of any
     *  sub-level carrying a train. Idempotent. The rebuild itself is deferred
     *  to {@link #processPendingSplits}. */
    public static void registerSplitListener() {
        if (splitListenerRegistered) return;
        splitListenerRegistered = true;
        SubLevelHeatMapManager.addSplitListener((lvl, bounds, blocks) -> {
            // Only server-side splits with at least one block are handled. Any single block is
            // enough to find the sub-level the split came from.
            if (!(lvl instanceof ServerLevel sl) || blocks.isEmpty()) return;
            BlockPos any = blocks.iterator().next();
            SubLevel containing = Sable.HELPER.getContaining(lvl, any);
            if (!(containing instanceof ServerSubLevel orig) || orig.isRemoved()) return;
            UUID origId = orig.getUniqueId();
            // Splits of sub-levels that carry no train are ignored here, so nothing is queued for
            // them.
            if (SableTrainRegistry.bySubLevel(origId) == null) return;
            // Held for the whole check-then-add, so the dedup scan and the append happen as one
            // step against the drain in processPendingSplits.
            synchronized (PENDING_SPLITS) {
                for (PendingSplit p : PENDING_SPLITS) {
                    // A second split of the same sub-level before the next drain is not queued
                    // again. The first entry's pre-split snapshot is the one that counts.
                    if (p.level() == sl && origId.equals(p.originalSubId())) return; // already queued
                }
                // The snapshot is taken while the original is still the only registered body.
                // Anything in the container now is not a split product, so islands that appear
                // later can be told apart by UUID.
                Set<UUID> preexisting = new HashSet<>();
                ServerSubLevelContainer container = SubLevelContainer.getContainer(sl);
                if (container != null) {
                    for (SubLevel s : container.getAllSubLevels()) preexisting.add(s.getUniqueId());
                }
                PENDING_SPLITS.add(new PendingSplit(sl, origId, preexisting));
            }
        });
    }

    /** Drains the queued splits: every new island with bogeys becomes its own
     *  {@link SableTrain}, then the original train is rebuilt from what stayed
     *  on its sub-level. With nothing queued it runs the post-split trace. */
    public static void processPendingSplits() {
        List<PendingSplit> batch;
        synchronized (PENDING_SPLITS) {
            // An empty queue spends the tick on the trace window instead. A non-empty queue
            // restarts that window at 120 ticks.
            if (PENDING_SPLITS.isEmpty()) {
                traceTick();
                return;
            }
            splitTraceTicks = 120;
            // The batch is copied and the queue cleared under the lock. Splits reported while this
            // batch runs land in the emptied queue for the next drain rather than being lost or
            // handled twice.
            batch = new ArrayList<>(PENDING_SPLITS);
            PENDING_SPLITS.clear();
        }
        for (PendingSplit ps : batch) {
            ServerLevel level = ps.level();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) continue;
            UUID origId = ps.originalSubId();
            SableTrain originalTrain = SableTrainRegistry.bySubLevel(origId);
            // Probe direction for finding the rail under each scanned bogey;
            // defaults to +X when there is no rail-bound original.
            Vec3 railDir = originalTrain == null || originalTrain.isTrackless()
                    ? new Vec3(1, 0, 0)
                    : originalTrain.car().carriage().forward();
            // The original carriage's rail orients the rebuilt carriages.
            RailCarriage referenceRail = originalTrain == null
                    ? null
                    : originalTrain.car().carriage();
            // The original sub-level converts the donors' local positions back
            // to world coords.
            ServerSubLevel origSub = originalTrain == null ? null
                    : SubLevelData.resolve(level, origId);
            // The original train's bogeys; each scanned bogey may take over its
            // nearest donor's rail.
            List<SableTrain.Bogey> donors = originalTrain == null
                    ? new ArrayList<>() : new ArrayList<>(originalTrain.car().bogeys());
            // Sub-levels in this set existed before the split, so they cannot be islands cut from
            // the original.
            Set<UUID> preexisting = ps.preexisting();
            // Snapshot the container's sub-levels so changes made during this
            // loop can't disturb the iteration.
            for (SubLevel s : new ArrayList<>(container.getAllSubLevels())) {
                if (!(s instanceof ServerSubLevel island)) continue;
                if (island.isRemoved()) continue;
                // Sub-levels that already carry a train, wheel bodies and portal twins are
                // skipped. Each is either not a new fragment or is owned elsewhere.
                if (preexisting.contains(island.getUniqueId())) continue;
                if (SableTrainRegistry.bySubLevel(island.getUniqueId()) != null) continue;
                // Wheel bodies and portal twins are not detached carriages.
                if (GhostWheelBodies.isWheelBody(island.getUniqueId())) continue;
                if (PortalTwins.isTwin(island)) continue;
                clearOrphanPads(island);
                List<BlockPos> offTrackLocal = new ArrayList<>();
                SableTrain.Car newCar = buildCarFromSubLevelScan(level, island, railDir,
                        donors, referenceRail, originalTrain, origSub, offTrackLocal);
                // Trackless only when the rail scan produced no car although bogey blocks exist.
                // With no bogey blocks at all the island stays a plain sub-level.
                boolean trackless = newCar == null
                        && !scanBogeyPlotPositions(island.getPlot()).isEmpty();
                if (trackless) {
                    // The fragment kept bogeys but no rail under them; it
                    // becomes a trackless train.
                    newCar = TracklessCars.build(island);
                }
                if (newCar == null) {
                    // No bogey: the fragment stays a plain sub-level.
                    LoconauticsConstants.LOGGER.info(
                            "[sabletrain] split island {} has no bogey, left as a plain body",
                            island.getUniqueId());
                    continue;
                }
                UUID id = UUID.randomUUID();
                // The new train is physics-driven only if the original was. With no original it
                // never is.
                SableTrain newTrain = new SableTrain(id, level, newCar,
                        originalTrain != null && originalTrain.isPhysics());
                newTrain.setOwner(originalTrain == null ? null : originalTrain.owner());
                // The new train starts parked.
                newTrain.setTargetSpeed(0.0);
                if (trackless) {
                    newTrain.setDerailedQuiet(true);
                }
                // Carry the scan's per-bogey off-track verdict over.
                for (BlockPos pos : offTrackLocal) newTrain.markBogeyOffTrack(pos);
                // Derailed only when every bogey of the car was already off track. For example, 2
                // of 2 off track derails; 1 of 2 does not.
                if (!offTrackLocal.isEmpty() && offTrackLocal.size() >= newCar.bogeys().size()) {
                    newTrain.setDerailedQuiet(true);
                }
                SableTrainRegistry.register(newTrain);
                CartLifecycle.fire(newTrain, CartEvent.SPLIT);
                SableTrainPersistence.persist(newTrain);
                SableTrainSyncPacket.broadcast(newTrain);
                LoconauticsConstants.LOGGER.info(
                        "[sabletrain] split island {} became new train {} (split from {}), {} bogey(s), {} already off track",
                        island.getUniqueId(), id, origId, newCar.bogeys().size(), offTrackLocal.size());
            }
            // The original train is rebuilt last, from the donors the islands
            // didn't take.
            if (originalTrain != null) {
                // Runs after all islands of this split, so it sees only the donors the islands did
                // not take out of the shared list.
                rebuildOriginalAfterSplit(level, originalTrain, railDir, donors, origSub);
            }
        }
    }

    /** Trains seen without any bogey block on the last pass; dropped if they
     *  are still bogeyless on the next one. */
    private static final Set<UUID> BOGEYLESS_SUSPECTS = new HashSet<>();

    /** Drops trains whose sub-level shows no bogey block on two consecutive
     *  passes. Sub-levels without loaded chunks are skipped. */
    public static void dropBogeylessTrains() {
        Set<UUID> seen = new HashSet<>();
        for (SableTrain train : new ArrayList<>(SableTrainRegistry.all())) {
            // Ghost trains, carless trains and sub-levels with no loaded chunks are skipped. The
            // scan only reads loaded chunks, so an unloaded plot would always look bogeyless.
            if (train.isGhost() || train.car() == null) continue;
            ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
            if (sub == null || sub.isRemoved()) continue;
            if (sub.getPlot().getLoadedChunks().isEmpty()) continue;
            // A train that shows a bogey again is left out of seen, which clears its suspicion
            // below.
            if (!scanBogeyPlotPositions(sub.getPlot()).isEmpty()) continue;
            seen.add(train.id());
            // The second bogeyless pass in a row drops the train. It is taken out of seen so it
            // does not stay a suspect after being dropped.
            if (BOGEYLESS_SUSPECTS.contains(train.id())) {
                LoconauticsConstants.LOGGER.info(
                        "[sabletrain] train {} has no bogey block left, dropped", train.id());
                SubLevelMergeWatcher.dropTrain(train.level(), train);
                seen.remove(train.id());
            }
        }
        // retainAll keeps suspicion only for trains still bogeyless this pass, and addAll marks
        // the new ones. For example, bogeyless on pass 1 makes a suspect, bogeyless on pass 2
        // drops it, and a bogey on pass 2 clears it.
        BOGEYLESS_SUSPECTS.retainAll(seen);
        BOGEYLESS_SUSPECTS.addAll(seen);
    }

    /** Checks every train for bogey blocks added to its sub-level and adopts
     *  them into its carriage. */
    public static void adoptNewBogeys() {
        for (SableTrain train : new ArrayList<>(SableTrainRegistry.all())) adopt(train);
        // Ignore sets and retry stamps of trains no longer registered are pruned here.
        IGNORED_BOGEYS.keySet().removeIf(id -> SableTrainRegistry.get(id) == null);
        IGNORED_RETRY_AT.keySet().removeIf(id -> SableTrainRegistry.get(id) == null);
    }

    /** Adopts new bogeys only for the trains reported by
     *  {@link BogeyPlotChanges}. */
    public static void adoptMarkedBogeys() {
        for (UUID id : BogeyPlotChanges.takeMarked()) {
            SableTrain train = SableTrainRegistry.get(id);
            if (train != null) adopt(train);
        }
    }

    private static void adopt(SableTrain train) {
        if (train.isGhost() || train.car() == null) return;
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null || sub.isRemoved() || sub.getPlot().getLoadedChunks().isEmpty()) return;

        List<SableTrain.Bogey> known = train.car().bogeys();
        // The live pivot trace runs only for cars with 3 or more bogeys, once every 40 game ticks.
        if (known.size() >= 3 && train.level().getGameTime() % 40L == 0L) {
            logPivotLive(train, sub);
        }
        BlockPos plotCenter = sub.getPlot().getCenterBlock();
        List<BlockPos> found = scanBogeyPlotPositions(sub.getPlot());
        // Bogeys that found no seat stay ignored until the next retry, when
        // all verdicts expire.
        Set<BlockPos> ignored = IGNORED_BOGEYS.computeIfAbsent(train.id(), id -> new HashSet<>());
        // Ignored positions whose bogey block is gone are forgotten, so a bogey placed there later
        // is tested afresh.
        ignored.retainAll(found);
        long now = train.level().getGameTime();
        Long lastRetry = IGNORED_RETRY_AT.get(train.id());
        // Every IGNORED_RETRY_TICKS (40) ticks all verdicts expire and every unseated bogey gets
        // one more try. The first pass for a train always starts with an empty set.
        if (lastRetry == null || now - lastRetry >= IGNORED_RETRY_TICKS) {
            IGNORED_RETRY_AT.put(train.id(), now);
            ignored.clear();
        }
        List<BlockPos> fresh = new ArrayList<>();
        for (BlockPos plotPos : found) {
            // found and ignored hold plot positions, while the car's bogeys hold positions
            // relative to the plot centre. Only the known-bogey test uses the local form.
            BlockPos local = plotPos.subtract(plotCenter);
            if (ignored.contains(plotPos)) continue;
            if (known.stream().noneMatch(b -> b.localPos().equals(local))) fresh.add(plotPos);
        }
        // Nothing new on the plot means the car stays as it is.
        if (fresh.isEmpty()) return;

        // Trackless carriages have no rail to seat the bogey on; the car is
        // simply rebuilt.
        if (train.isTrackless()) {
            adoptTrackless(train, sub);
            return;
        }

        List<BlockPos> accepted = new ArrayList<>();
        for (BlockPos plotPos : fresh) {
            Vector3d world = SubLevelData.worldOfOffset(sub, plotPos.subtract(plotCenter));
            // Newcomers are seated against the carriage's known bogeys.
            BogeySeat seat = seatAdopted(train.level(), sub, known, world, train.car().carriage().forward());
            // Adoption goes ahead if at least one newcomer seats. Newcomers without a seat are
            // ignored until the next retry.
            if (seat != null) { accepted.add(plotPos); continue; }
            ignored.add(plotPos);
        }
        if (accepted.isEmpty()) {
            BogeyEditTrace.refuse(train, "adopt, no seat for " + fresh.size() + " new bogey(s), now ignored");
            return;
        }
        // Rebuild the car from a fresh scan, seating the newcomers through the
        // adoption.
        Vec3 railDir = train.car().carriage().forward();
        // The tight ADOPT_MATCH_RADIUS_SQ (0.05, about 0.22 blocks) lets only bogeys that stayed
        // put keep their donor rail. The adoption record seats the rest and skips ignored plot
        // positions.
        SableTrain.Car rebuilt = buildCarFromSubLevelScan(train.level(), sub, railDir,
                new ArrayList<>(known), train.car().carriage(), train, sub,
                new ArrayList<>(),
                ADOPT_MATCH_RADIUS_SQ, new Adoption(known, ignored), false);
        // The rebuild is accepted only if it gains bogeys or moves some. A rebuild that loses any
        // bogey count is refused and the old car kept.
        if (rebuilt == null || !takesBogeys(known, rebuilt.bogeys())) {
            BogeyEditTrace.refuse(train, "adopt, rebuilt car rejected, rebuilt "
                    + (rebuilt == null ? "null" : rebuilt.bogeys().size())
                    + " vs known " + known.size());
            // Only the seated newcomers are ignored; the known bogeys keep
            // their places.
            ignored.addAll(accepted);
            // The unchanged train is still re-broadcast after a refused adoption.
            SableTrainSyncPacket.broadcast(train);
            return;
        }

        logPivot("before", train, sub);
        train.reshape(rebuilt);
        logPivot("after", train, sub);
        SableTrainPersistence.persist(train);
        SableTrainSyncPacket.broadcast(train);
        LoconauticsConstants.LOGGER.info(
                "[sabletrain] train {} took a new bogey, now {} bogey(s), pivot on the outer two",
                train.id(), rebuilt.bogeys().size());
    }

    /** Rebuilds the carriage from the bogeys still alive after some were
     *  dropped. The old car is kept when the rebuild would seat any bogey
     *  outside the surviving set. */
    static void refitAfterBogeyDrop(SableTrain train, ServerSubLevel sub, List<SableTrain.Bogey> alive) {
        // Nothing is refit for an empty survivor list, a trackless train or a car without a
        // carriage.
        if (alive.isEmpty() || train.isTrackless() || train.car().carriage() == null) return;
        SableTrain.Car rebuilt = buildCarFromSubLevelScan(train.level(), sub,
                train.car().carriage().forward(), new ArrayList<>(alive),
                train.car().carriage(), train, sub, new ArrayList<>(),
                ADOPT_MATCH_RADIUS_SQ, null, false);
        // Every rebuilt bogey must be one of the survivors. A rebuild that picks up any other
        // bogey block keeps the old car.
        Set<BlockPos> keptPositions = alive.stream()
                .map(SableTrain.Bogey::localPos).collect(Collectors.toSet());
        if (rebuilt == null
                || !rebuilt.bogeys().stream().allMatch(b -> keptPositions.contains(b.localPos()))) {
            BogeyEditTrace.refuse(train, "refit after drop, rebuilt "
                    + (rebuilt == null ? "null" : rebuilt.bogeys().size())
                    + " vs kept " + alive.size() + ", old spacing kept");
            return;
        }
        train.replaceCar(rebuilt);
        SableTrainPersistence.persist(train);
        SableTrainSyncPacket.broadcast(train);
        Vector3d[] reference = TrainRailAdvance.bogeyReference(sub, rebuilt);
        Vector3d gap = reference == null ? null : new Vector3d(reference[0]).sub(
                SableTrainSpawner.bogeyAnchorWorld(sub, rebuilt));
        LoconauticsConstants.LOGGER.info(
                "[bogeyedit] car {} refit after drop, {} bogey(s), spacing {}, anchor to rail point {}, lead {}, trail {}",
                train.id(), rebuilt.bogeys().size(),
                rebuilt.carriage().bogeySpacing(),
                gap == null ? "none" : String.format("%.3f %.3f %.3f", gap.x, gap.y, gap.z),
                rebuilt.localLead(), rebuilt.localTrail());
    }

    // ---- trackless carriages ----

    /** Rebuilds a trackless car when its sub-level now holds more bogeys than
     *  the car has. */
    private static void adoptTrackless(SableTrain train, ServerSubLevel sub) {
        SableTrain.Car rebuilt = TracklessCars.build(sub);
        // A trackless car is replaced only when the new build has strictly more bogeys. Equal or
        // fewer leaves it unchanged.
        if (rebuilt == null || rebuilt.bogeys().size() <= train.car().bogeys().size()) return;
        train.reshape(rebuilt);
        SableTrainPersistence.persist(train);
        SableTrainSyncPacket.broadcast(train);
    }

    /** Whether a rebuild takes on new bogeys: more of them, or the same count
     *  at different positions. */
    private static boolean takesBogeys(List<SableTrain.Bogey> known, List<SableTrain.Bogey> rebuilt) {
        // A different count is taken only when it grows. With the same count, any change in the
        // set of local positions counts as taking bogeys.
        if (rebuilt.size() != known.size()) return rebuilt.size() > known.size();
        return !rebuilt.stream().map(SableTrain.Bogey::localPos).collect(java.util.stream.Collectors.toSet())
                .equals(known.stream().map(SableTrain.Bogey::localPos).collect(java.util.stream.Collectors.toSet()));
    }

    /** Per-train cache of the idle bogeys, refreshed at most every 20 ticks. */
    private static final Map<UUID, Set<BlockPos>> IDLE_CACHE = new HashMap<>();
    private static final Map<UUID, Long> IDLE_CACHED_AT = new HashMap<>();

    /** Ticks left in the post-split trace window. */
    public static int splitTraceTicks;

    /** Squared radius within which a scanned bogey takes over a donor's rail. */
    private static final double DONOR_MATCH_RADIUS_SQ = 3.0 * 3.0;
    /** Squared donor match radius for adoption and refits. */
    private static final double ADOPT_MATCH_RADIUS_SQ = 0.05;
    /** Largest lateral miss for a bogey to ride a known bogey's rail. */
    private static final double INLINE_TOLERANCE = 0.6;

    /** The train's idle bogeys, cached for 20 ticks. */
    public static Set<BlockPos> idleBogeysCached(SableTrain train) {
        long now = train.level().getGameTime();
        Long at = IDLE_CACHED_AT.get(train.id());
        // The first request for a train always computes. After that the set is reused until 20
        // game ticks have passed.
        if (at == null || now - at >= 20) {
            IDLE_CACHE.put(train.id(), idleBogeysOnRail(train));
            IDLE_CACHED_AT.put(train.id(), now);
        }
        return IDLE_CACHE.get(train.id());
    }

    /** A rail seated on the train's own chain under the given bogey, or null
     *  when the bogey sits farther than {@link #INLINE_TOLERANCE} beside it. */
    public static RailCarriage idleBogeyRail(SableTrain train, ServerSubLevel sub, BlockPos local) {
        BogeySeat seat = seatOnOwnRail(train.car().chain(),
                SubLevelData.worldOfOffset(sub, local), sub);
        // A rail is returned only for bogeys within INLINE_TOLERANCE (0.6 blocks) sideways of the
        // rail seeded from the nearest chain bogey.
        return seat == null || seat.lateral() > INLINE_TOLERANCE
                ? null : seat.rail();
    }

    /** Bogey blocks on the train's sub-level that aren't part of its car but
     *  stand on a rail below them. */
    public static Set<BlockPos> idleBogeysOnRail(SableTrain train) {
        Set<BlockPos> idle = new HashSet<>();
        ServerSubLevel sub = train.car() == null ? null
                : SubLevelData.resolve(train.level(), train.car().subLevelId());
        // An empty set is returned for carless, removed or trackless trains.
        if (sub == null || sub.isRemoved() || train.isTrackless()) return idle;
        BlockPos plotCenter = sub.getPlot().getCenterBlock();
        Set<BlockPos> working = new HashSet<>();
        train.car().bogeys().forEach(b -> working.add(b.localPos()));
        Vec3 railDir = train.car().carriage().forward();
        for (BlockPos plotPos : scanBogeyPlotPositions(sub.getPlot())) {
            BlockPos local = plotPos.subtract(plotCenter);
            // Bogeys already in the car are never idle.
            if (working.contains(local)) continue;
            Vector3d world = SubLevelData.worldOfOffset(sub, local);
            SableTrainSpawner.TrackHit hit = SableTrainSpawner.findRailBelow(
                    train.level(), BlockPos.containing(world.x, world.y, world.z), railDir);
            RailCarriage rail = hit == null ? null
                    : RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0);
            // A bogey more than MAX_BOGEY_RAIL_GAP above the rail found below it is not counted as
            // standing on it.
            if (rail == null || floatsAboveRail(rail, world)) continue;
            idle.add(local);
        }
        return idle;
    }

    private static void logPivot(String when, SableTrain train, ServerSubLevel sub) {
        SableTrainSpawner.bogeyAnchorWorld(sub, train.car());
        TrainRailAdvance.bogeyReference(sub, train.car());
        train.car().carriage().center();
    }

    private static void logPivotLive(SableTrain train, ServerSubLevel sub) {
        List<SableTrain.Bogey> chain = train.car().chain();
        // Fewer than two chain bogeys give no rear-to-front direction.
        if (chain.size() < 2) return;
        SableTrain.Bogey rear = chain.get(0), front = chain.get(chain.size() - 1);
        Vector3d rearBlock = SubLevelData.worldOfOffset(sub, rear.localPos());
        Vector3d frontBlock = SubLevelData.worldOfOffset(sub, front.localPos());
        Vector3d rearRail = rear.rail().center(), frontRail = front.rail().center();
        if (rearRail == null || frontRail == null) return;
        // Yaws are measured in the horizontal plane only, from rear to front.
        double bodyYaw = Math.atan2(frontBlock.z - rearBlock.z, frontBlock.x - rearBlock.x);
        double railYaw = Math.atan2(frontRail.z - rearRail.z, frontRail.x - rearRail.x);
        // atan2 of sine and cosine wraps the body-to-rail yaw difference into -180..180 degrees.
        // For example, 350 and 10 degrees differ by -20, not 340.
        Math.toDegrees(Math.atan2(Math.sin(bodyYaw - railYaw), Math.cos(bodyYaw - railYaw)));

        StringBuilder each = new StringBuilder();
        for (SableTrain.Bogey b : train.car().bogeys()) {
            Vector3d block = SubLevelData.worldOfOffset(sub, b.localPos());
            Vector3d rail = b.rail().center();
            each.append(b.localPos().toShortString())
                    .append(b.rail().isIndependent() ? "=own " : "=chain ")
                    .append(rail == null ? "norail"
                            : String.format("err %.2f", Math.hypot(block.x - rail.x, block.z - rail.z)))
                    .append("; ");
        }
    }

    /** Counts down the post-split trace window, tracing the level of the
     *  first registered train. */
    static void traceTick() {
        // The window counts down once per call while it is positive.
        if (splitTraceTicks <= 0) return;
        splitTraceTicks--;
        SableTrain any = SableTrainRegistry.all().stream().findFirst().orElse(null);
        if (any != null) traceAfterSplit(any.level());
    }

    /** Walks every train's live sub-level pose, carriage centre and bogey
     *  rail centres. */
    public static void traceAfterSplit(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (SableTrain train : SableTrainRegistry.all()) {
            UUID subId = train.car() == null ? null : train.car().subLevelId();
            if (subId == null || !(container.getSubLevel(subId) instanceof ServerSubLevel sub) || sub.isRemoved()) continue;
            sub.logicalPose().position();
            Vector3d carriageCenter = train.isTrackless() ? null : train.car().carriage().center();
            StringBuilder bogeyWorld = new StringBuilder();
            for (SableTrain.Bogey bogey : train.car().bogeys()) {
                Vector3d c = bogey.rail() == null ? null : bogey.rail().center();
                bogeyWorld.append(bogey.localPos().toShortString())
                        .append(c == null ? "=norail" : String.format("=(%.2f,%.2f,%.2f)", c.x, c.y, c.z))
                        .append(' ');
            }
        }
    }

    /** Rebuilds the original train from the bogeys left on its own
     *  sub-level. It keeps its motion only while its pose is still settling;
     *  with no bogey block left it is dropped, and with bogeys that found no
     *  rail it is derailed. */
    static void rebuildOriginalAfterSplit(ServerLevel level, SableTrain originalTrain, Vec3 railDir,
                                          List<SableTrain.Bogey> donors, ServerSubLevel origSub) {
        UUID subId = originalTrain.car().subLevelId();
        ServerSubLevel sub = SubLevelData.resolve(level, subId);
        if (sub == null) return;
        clearOrphanPads(sub);
        // A trackless original is rebuilt from its blocks alone. With no bogey left it is left
        // unchanged here.
        if (originalTrain.isTrackless()) {
            SableTrain.Car rebuilt = TracklessCars.build(sub);
            if (rebuilt != null) {
                originalTrain.replaceCar(rebuilt);
                CartLifecycle.fire(originalTrain, CartEvent.SPLIT);
                SableTrainPersistence.persist(originalTrain);
                SableTrainSyncPacket.broadcast(originalTrain);
            }
            return;
        }
        // The chord is taken before relocate so it can be compared with the rebuilt chain's chord.
        Vec3 wasChord = TrainRailAdvance.bogeyChordForward(originalTrain.car().chain());
        List<BlockPos> offTrackLocal = new ArrayList<>();
        SableTrain.Car rebuilt = buildCarFromSubLevelScan(level, sub, railDir, donors,
                originalTrain.car().carriage(), originalTrain, origSub, offTrackLocal);
        if (rebuilt != null && !rebuilt.bogeys().isEmpty()) {
            // Speed, target speed and station state are carried over only while the pose is still
            // settling. Otherwise relocate's result stands.
            boolean keepMotion = originalTrain.isPoseSettling();
            Vec3 nowChord = TrainRailAdvance.bogeyChordForward(rebuilt.chain());
            double speed = originalTrain.speed();
            // The bogey chord flipped: the same motion runs the other way.
            if (wasChord != null && nowChord != null && wasChord.dot(nowChord) < 0.0) {
                // A negative dot product means the rebuilt chain's front is the old rear. For
                // example, a speed of 4 becomes -4 so the car keeps moving the same way in the
                // world.
                speed = -speed;
            }
            double targetSpeed = originalTrain.targetSpeed();
            SableTrain.StationState stationState = originalTrain.stationState();
            GlobalStation station = originalTrain.currentStation();
            originalTrain.relocate(rebuilt.carriage(), rebuilt.bogeys());
            for (BlockPos pos : offTrackLocal) originalTrain.markBogeyOffTrack(pos);
            // Derailed only when every rebuilt bogey was already off track.
            if (!offTrackLocal.isEmpty() && offTrackLocal.size() >= rebuilt.bogeys().size()) {
                originalTrain.setDerailedQuiet(true);
            }
            if (keepMotion) {
                originalTrain.setSpeed(speed);
                originalTrain.setTargetSpeed(targetSpeed);
                originalTrain.setStationState(stationState);
                originalTrain.setCurrentStation(station);
            }
            CartLifecycle.fire(originalTrain, CartEvent.SPLIT);
            SableTrainPersistence.persist(originalTrain);
            SableTrainSyncPacket.broadcast(originalTrain);
            LoconauticsConstants.LOGGER.info(
                    "[sabletrain] rebuilt train {} after split: now {} bogey(s), keptMotion={}, {} already off track",
                    originalTrain.id(), rebuilt.bogeys().size(), keepMotion, offTrackLocal.size());
        } else if (scanBogeyPlotPositions(sub.getPlot()).isEmpty()) {
            // With no bogey block left on the plot the train is dropped. Bogey blocks that found
            // no rail derail it instead, once, with BOGEYS_LOST.
            SubLevelMergeWatcher.dropTrain(level, originalTrain);
        } else if (!originalTrain.isDerailed()) {
            // An already derailed train is not derailed again, so nothing is re-persisted or
            // re-broadcast.
            originalTrain.setDerailed(true, DerailReason.BOGEYS_LOST);
            SableTrainPersistence.persist(originalTrain);
            SableTrainSyncPacket.broadcast(originalTrain);
            LoconauticsConstants.LOGGER.info(
                    "[sabletrain] train {} lost all bogeys after split, derailed (free body)",
                    originalTrain.id());
        }
    }

    static int ignoredCount(UUID trainId) {
        Set<BlockPos> ignored = IGNORED_BOGEYS.get(trainId);
        return ignored == null ? 0 : ignored.size();
    }

    /** Lets one ignored bogey be considered again on the next adoption pass. */
    static void forgetIgnored(UUID trainId, BlockPos plotPos) {
        Set<BlockPos> ignored = IGNORED_BOGEYS.get(trainId);
        if (ignored != null) ignored.remove(plotPos);
    }

    /** Bogeys that found no seat, per train, re-tested every
     *  {@link #IGNORED_RETRY_TICKS}. */
    private static final Map<UUID, Set<BlockPos>> IGNORED_BOGEYS = new HashMap<>();
    private static final Map<UUID, Long> IGNORED_RETRY_AT = new HashMap<>();
    private static final long IGNORED_RETRY_TICKS = 40;

    /** Forgets a train's ignored bogeys and retry stamp when it moves, is
     *  re-railed, reseated in place or removed. */
    public static final CartStateStore IGNORED_STORE = new CartStateStore() {
        @Override public void forget(SableTrain train, UUID subId, CartEvent event) {
            // Only the events listed in clears wipe the train's ignore state. Any other event
            // keeps it.
            if (!clears(event)) return;
            IGNORED_BOGEYS.remove(train.id());
            IGNORED_RETRY_AT.remove(train.id());
        }
        @Override public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            IGNORED_BOGEYS.keySet().retainAll(liveTrains);
            IGNORED_RETRY_AT.keySet().retainAll(liveTrains);
        }
        @Override public String describe(UUID trainId, UUID subId) {
            int ignored = SubLevelSplitWatcher.ignoredCount(trainId);
            return ignored == 0 ? "" : "ignoredBogeys=" + ignored;
        }
        @Override public boolean clears(CartEvent event) {
            return event.moved() || event == CartEvent.REERAILED
                    || event == CartEvent.RESEATED_IN_PLACE || event == CartEvent.REMOVED;
        }
    };

    /** Height above its rail's centre, along the rail's up normal, beyond
     *  which a bogey counts as floating over that rail. */
    private static final double MAX_BOGEY_RAIL_GAP = 1.0;

    /** Lateral miss (blocks) beyond which a donor bogey seated on a merge
     *  rebuild keeps its own independent rail. */
    private static final double MERGE_OFF_CHAIN_LATERAL = 1.5;

    static SableTrain.Car buildCarFromSubLevelScan(ServerLevel level, ServerSubLevel sub,
                                                    Vec3 railDir, List<SableTrain.Bogey> donors,
                                                    RailCarriage reference,
                                                    SableTrain originalTrain,
                                                    ServerSubLevel origSub,
                                                    List<BlockPos> offTrackLocal) {
        return buildCarFromSubLevelScan(level, sub, railDir, donors, reference,
                originalTrain, origSub, offTrackLocal, DONOR_MATCH_RADIUS_SQ, null, false);
    }

    /** The merge rebuild: no original train, and no cap on the bogeys per
     *  carriage. */
    static SableTrain.Car buildMergedCar(ServerLevel level, ServerSubLevel sub, Vec3 railDir,
                                          List<SableTrain.Bogey> donors, RailCarriage reference) {
        return buildCarFromSubLevelScan(level, sub, railDir, donors, reference,
                null, null, new ArrayList<>(), DONOR_MATCH_RADIUS_SQ, null, true);
    }

    /** The bogeys new ones are seated from, and the plot positions to skip. */
    private record Adoption(List<SableTrain.Bogey> seatFrom, Set<BlockPos> ignore) {}

    /** A bogey's seat: the rail carrying it, its lateral miss, its offset
     *  along the rail, the bogey it was seated from, and whether the rail is
     *  independent of the chain. */
    private record BogeySeat(RailCarriage rail, double lateral, double along,
                             SableTrain.Bogey from, boolean independent) {}

    /** Seats an adopted bogey on its nearest known bogey's rail when it sits
     *  within {@link #INLINE_TOLERANCE} of it, otherwise on an independent
     *  rail found below it. */
    private static BogeySeat seatAdopted(ServerLevel level, ServerSubLevel sub,
                                         List<SableTrain.Bogey> seatFrom,
                                         Vector3d bogeyWorld, Vec3 railDir) {
        if (seatFrom.isEmpty()) return null;
        BogeySeat own = seatOnOwnRail(seatFrom, bogeyWorld, sub);
        // A bogey within INLINE_TOLERANCE of the nearest known bogey's rail rides the chain.
        // Farther out it needs its own rail below it.
        if (own != null && own.lateral() <= INLINE_TOLERANCE) return own;
        SableTrainSpawner.TrackHit hit = SableTrainSpawner.findRailBelow(
                level, BlockPos.containing(bogeyWorld.x, bogeyWorld.y, bogeyWorld.z), railDir);
        RailCarriage rail = hit == null ? null
                : RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0);
        // No rail below and no inline seat means no seat at all.
        if (rail == null) return null;
        double along = alignToBogey(rail, bogeyWorld);
        rail.setIndependent(true);
        // The lateral miss is Double.MAX_VALUE when no own-rail seat exists. The seat then names
        // the first known bogey as its source.
        return new BogeySeat(rail, own == null ? Double.MAX_VALUE : own.lateral(),
                along, own == null ? seatFrom.get(0) : own.from(), true);
    }

    /** Seats a bogey on a fresh rail seeded at the seed point of the nearest
     *  given bogey, aligned to the bogey. */
    private static BogeySeat seatOnOwnRail(List<SableTrain.Bogey> chain,
                                           Vector3d bogeyWorld, ServerSubLevel sub) {
        SableTrain.Bogey nearest = null;
        double best = Double.MAX_VALUE;
        for (SableTrain.Bogey c : chain) {
            double distSqr = SubLevelData.worldOfOffset(sub, c.localPos()).distanceSquared(bogeyWorld);
            if (distSqr < best) { best = distSqr; nearest = c; }
        }
        // A nearest bogey whose rail has no seed point yields no seat. A farther bogey is not
        // tried instead.
        if (nearest == null || nearest.rail().seedPoint() == null) return null;
        RailCarriage rail = RailCarriage.seededAt(nearest.rail().seedPoint(),
                nearest.rail().graph(), nearest.rail().upNormal(), 1.0, 0.0);
        if (rail == null) return null;
        // The portal link of the source rail is copied so the new rail keeps it.
        rail.setPortal(nearest.rail().portal());
        double along = alignToBogey(rail, bogeyWorld);
        return new BogeySeat(rail, lateralMiss(rail, bogeyWorld), along, nearest, false);
    }

    /** Whether the bogey sits more than {@link #MAX_BOGEY_RAIL_GAP} above the
     *  rail centre along the rail's up normal. */
    private static boolean floatsAboveRail(RailCarriage rail, Vector3d bogeyWorld) {
        Vector3d at = rail == null ? null : rail.center();
        if (at == null) return false;
        Vec3 up = rail.upNormal();
        // The gap is the offset projected on the rail's up normal. With up (0,1,0), a bogey 1.5
        // above the centre floats (1.5 > 1.0). A bogey below the centre never floats.
        double gap = (bogeyWorld.x - at.x) * up.x
                + (bogeyWorld.y - at.y) * up.y
                + (bogeyWorld.z - at.z) * up.z;
        return gap > MAX_BOGEY_RAIL_GAP;
    }

    private static double lateralMiss(RailCarriage rail, Vector3d bogeyWorld) {
        Vector3d at = rail.center();
        Vec3 dir = rail.forward();
        // Only the horizontal part of forward is used. A forward with no horizontal part, or a
        // rail without a centre, gives Double.MAX_VALUE.
        double flat = dir == null ? 0 : Math.hypot(dir.x, dir.z);
        if (at == null || flat < 1e-6) return Double.MAX_VALUE;
        // The 2D cross product divided by the horizontal length gives the sideways distance. For
        // forward (1,0,0) and offset (2,0,0.5) it is |2*0 - 0.5*1| / 1 = 0.5.
        return Math.abs((bogeyWorld.x - at.x) * dir.z
                - (bogeyWorld.z - at.z) * dir.x) / flat;
    }

    /** Advances the rail along its own forward by the bogey's horizontal
     *  offset from the rail centre, and returns that offset. */
    private static double alignToBogey(RailCarriage rail, Vector3d bogeyWorld) {
        Vector3d c = rail.center();
        Vec3 fwd = rail.forward();
        if (c == null) return 0;
        // ds is the horizontal offset projected on forward. For forward (1,0,0) and a bogey 0.4
        // ahead, ds is 0.4.
        double ds = (bogeyWorld.x - c.x) * fwd.x + (bogeyWorld.z - c.z) * fwd.z;
        // Offsets up to 1e-3 leave the rail where it is. Any larger offset is applied as one tick
        // at speed ds, and the speed is then zeroed so the rail stays put.
        if (Math.abs(ds) > 1.0e-3) {
            rail.setSpeed(ds);
            rail.tick();
            rail.setSpeed(0.0);
        }
        return ds;
    }

    private static SableTrain.Car buildCarFromSubLevelScan(ServerLevel level, ServerSubLevel sub,
                                                            Vec3 railDir, List<SableTrain.Bogey> donors,
                                                            RailCarriage reference,
                                                            SableTrain originalTrain,
                                                            ServerSubLevel origSub,
                                                            List<BlockPos> offTrackLocal,
                                                            double donorRadiusSq,
                                                            Adoption adoption,
                                                            boolean merge) {
        // The scan consumes donors as it seats bogeys, so a second scan must
        // start from the same donors this one did.
        List<SableTrain.Bogey> donorsBefore = new ArrayList<>(donors);
        Set<BlockPos> matched = new HashSet<>();
        Set<BlockPos> floating = new HashSet<>();
        SableTrain.Car car = scanCar(level, sub, railDir, donors, reference, originalTrain, origSub,
                offTrackLocal, donorRadiusSq, adoption, Set.of(), matched, floating, false, merge);
        // Nothing seated but some bogeys only floated above their rail:
        // rescan keeping the floating ones.
        if (car == null && !floating.isEmpty() && originalTrain != null && adoption == null) {
            // The rescan must start from the same donors and an empty off-track list. The first
            // scan already removed donors and wrote verdicts.
            offTrackLocal.clear();
            donors.clear();
            donors.addAll(donorsBefore);
            return scanCar(level, sub, railDir, donors, reference, originalTrain, origSub,
                    offTrackLocal, donorRadiusSq, adoption, Set.of(), new HashSet<>(), new HashSet<>(), true, merge);
        }
        // Too many bogeys for one carriage: keep the two ends first, then the
        // donor-matched ones, skip the rest and rescan.
        int max = merge ? Integer.MAX_VALUE
                : LoconauticsConfig.MAX_BOGEYS_PER_CARRIAGE.get();
        // A merge has no cap. Otherwise the cap comes from MAX_BOGEYS_PER_CARRIAGE.
        if (car != null && car.bogeys().size() > max) {
            // Positions come out in scan order, already sorted along the reference direction.
            List<BlockPos> along = car.bogeys().stream().map(SableTrain.Bogey::localPos).toList();
            // The LinkedHashSet keeps first-insertion order and drops repeats. So the two ends
            // lead, then donor-matched bogeys, then the rest, each listed once.
            Set<BlockPos> order = new LinkedHashSet<>();
            order.add(along.get(0));
            order.add(along.get(along.size() - 1));
            along.stream().filter(matched::contains).forEach(order::add);
            order.addAll(along);
            List<BlockPos> ranked = new ArrayList<>(order);
            // Everything ranked past the cap is skipped. For example, with 5 bogeys [A,B,C,D,E], D
            // matched and a cap of 3, the ranking is A,E,D,B,C and B and C are skipped. These are
            // local positions, as scanCar compares them.
            Set<BlockPos> skip = new HashSet<>(ranked.subList(max, ranked.size()));
            offTrackLocal.clear();
            donors.clear();
            donors.addAll(donorsBefore);
            return scanCar(level, sub, railDir, donors, reference, originalTrain, origSub,
                    offTrackLocal, donorRadiusSq, adoption, skip, new HashSet<>(), new HashSet<>(),
                    false, merge);
        }
        return car;
    }

    private static SableTrain.Car scanCar(ServerLevel level, ServerSubLevel sub,
                                           Vec3 railDir, List<SableTrain.Bogey> donors,
                                           RailCarriage reference,
                                           SableTrain originalTrain, ServerSubLevel origSub,
                                           List<BlockPos> offTrackLocal,
                                           double donorRadiusSq, Adoption adoption,
                                           Set<BlockPos> skip, Set<BlockPos> matched,
                                           Set<BlockPos> floating, boolean keepFloating,
                                           boolean merge) {
        ServerLevelPlot plot = sub.getPlot();
        BlockPos plotCenter = plot.getCenterBlock();
        List<BlockPos> bogeyPlotPositions = scanBogeyPlotPositions(plot);
        if (bogeyPlotPositions.isEmpty()) return null;
        // Sort the bogeys along the train's reference frame.
        Vec3 sortDir = referenceSortDirection(reference, railDir);
        // Only x and z of the plot positions are projected. Bogeys are ordered along sortDir, so
        // index 0 is the rear end along that direction.
        bogeyPlotPositions.sort(Comparator.comparingDouble(p ->
                p.getX() * sortDir.x + p.getZ() * sortDir.z));
        List<SableTrain.Bogey> bogeys = new ArrayList<>();
        List<Vector3d> bogeyWorlds = new ArrayList<>();
        RailCarriage seedRail = null;
        Vector3d seedWorld = null;
        boolean seededOffTrack = false;
        for (BlockPos plotPos : bogeyPlotPositions) {
            // && binds tighter than ||. Adoption-ignored plot positions and skipped local
            // positions are both left out.
            if (adoption != null && adoption.ignore().contains(plotPos)
                    || skip.contains(plotPos.subtract(plotCenter))) continue;
            Vector3d bogeyWorld = sub.logicalPose().transformPosition(
                    new Vector3d(plotPos.getX() + 0.5, plotPos.getY() + 0.5, plotPos.getZ() + 0.5),
                    new Vector3d());
            // The matched donor is removed from the list, so each donor rail goes to at most one
            // bogey.
            SableTrain.Bogey donor = takeDonorBogey(donors, bogeyWorld, origSub, donorRadiusSq);
            RailCarriage bogeyRail = donor == null ? null : donor.rail();
            // A donor's off-track state carries over. A derailed original marks every matched
            // bogey off track.
            boolean wasOffTrack = donor != null && originalTrain != null
                    && (originalTrain.isDerailed()
                        || originalTrain.isBogeyOffTrack(donor.localPos()));
            if (bogeyRail == null && adoption != null) {
                BogeySeat seat = seatAdopted(level, sub, adoption.seatFrom(),
                        bogeyWorld, railDir);
                if (seat == null) continue; // no seat, stays out of the rebuild
                bogeyRail = seat.rail();
            } else if (bogeyRail == null) {
                SableTrainSpawner.TrackHit hit = SableTrainSpawner.findRailBelow(
                        level, BlockPos.containing(bogeyWorld.x, bogeyWorld.y, bogeyWorld.z), railDir);
                if (hit == null) continue;
                bogeyRail = RailCarriage.at(hit.location(), hit.upNormal(), 1.0, 0.0);
                if (bogeyRail == null) continue;
                alignToBogey(bogeyRail, bogeyWorld);
            }
            // In a merge, a donor rail is re-aligned to the bogey. It is made independent when the
            // bogey sits more than MERGE_OFF_CHAIN_LATERAL (1.5 blocks) beside it.
            if (merge && donor != null) {
                alignToBogey(bogeyRail, bogeyWorld);
                double gap = lateralMiss(bogeyRail, bogeyWorld);
                if (gap > MERGE_OFF_CHAIN_LATERAL) {
                    bogeyRail.setIndependent(true);
                }
            }
            // A bogey floating above its rail is left out unless floating
            // bogeys are kept; a bogey already off track is never cast out.
            boolean floats = !wasOffTrack && floatsAboveRail(bogeyRail, bogeyWorld);
            if (floats && !keepFloating) {
                floating.add(plotPos.subtract(plotCenter));
                continue;
            }
            // On the keep-floating rescan, a floating bogey stays in the car but is marked off
            // track.
            wasOffTrack |= floats;
            if (donor != null) matched.add(plotPos.subtract(plotCenter));

            // The seed is the first on-chain bogey, replaced by a later one
            // that is on track when the seed isn't.
            boolean onChain = !bogeyRail.isIndependent();
            // The seed becomes the first on-chain bogey. It is replaced only once, by the first
            // on-track on-chain bogey after an off-track seed.
            if (onChain && (seedRail == null || (seededOffTrack && !wasOffTrack))) {
                seedRail = bogeyRail;
                seedWorld = bogeyWorld;
                seededOffTrack = wasOffTrack;
            }

            BlockPos newLocal = plotPos.subtract(plotCenter);
            bogeys.add(new SableTrain.Bogey(newLocal, bogeyRail));
            // Only on-chain bogeys feed the spacing and midpoint. Independent ones are in the car
            // but not in these measurements.
            if (onChain) bogeyWorlds.add(bogeyWorld);
            if (wasOffTrack) offTrackLocal.add(newLocal);
        }
        // No bogeys, or only independent ones, give no carriage.
        if (bogeys.isEmpty() || seedRail == null) return null;
        // Spacing spans the outer on-chain bogeys.
        double spacing = 1.0;
        // A non-null seedRail implies at least one on-chain bogey, so the list is not empty here.
        Vector3d firstBogey = bogeyWorlds.get(0);
        Vector3d lastBogey = bogeyWorlds.get(bogeyWorlds.size() - 1);
        if (bogeyWorlds.size() >= 2) {
            // The spacing is the straight distance between the outer on-chain bogeys, at least 1.
            // Outer bogeys 7.5 apart give 7.5, and a single on-chain bogey gives 1.0.
            spacing = Math.max(1.0, new Vector3d(lastBogey).sub(firstBogey).length());
        }
        RailCarriage carriage = RailCarriage.seededAt(seedRail.seedPoint(),
                seedRail.graph(), seedRail.upNormal(), spacing, 0.0);
        if (carriage == null) return null;
        carriage.setPortal(seedRail.portal());

        // Move the carriage from the seed bogey toward the middle of the
        // on-chain bogeys.
        if (bogeyWorlds.size() >= 2) {
            Vec3 seedFwd = carriage.forward();
            // The carriage is moved along its forward by the midpoint's offset from the seed
            // bogey. Seeding at the rear bogey of a 6-block pair moves it about 3 toward the
            // middle.
            Vector3d mid = new Vector3d(firstBogey).add(lastBogey).mul(0.5);
            double toward = (mid.x - seedWorld.x) * seedFwd.x
                    + (mid.z - seedWorld.z) * seedFwd.z;
            // Offsets up to 1e-3 leave the carriage where it was seeded.
            if (Math.abs(toward) > 1.0e-3) {
                carriage.unstick();
                carriage.setSpeed(toward);
                carriage.tick();
                carriage.setSpeed(0.0);
            }
        }

        // Keep the reference carriage's building direction.
        carriage.adoptReferenceFrame(reference);

        // Lead and trail are stored in sub-level local coordinates. Either is null when the
        // carriage has no lead or trail position.
        Vec3 leadW = carriage.leadingPos();
        Vec3 trailW = carriage.trailingPos();
        Vector3dc localLead = null, localTrail = null;
        if (leadW != null && trailW != null) {
            Vec3 ll = sub.logicalPose().transformPositionInverse(leadW);
            Vec3 lt = sub.logicalPose().transformPositionInverse(trailW);
            localLead = new Vector3d(ll.x, ll.y, ll.z);
            localTrail = new Vector3d(lt.x, lt.y, lt.z);
        }
        return new SableTrain.Car(sub.getUniqueId(), carriage, bogeys,
                localLead, localTrail);
    }

    /** The reference carriage's stored forward, falling back to
     *  {@code railDir} when there is none. */
    static Vec3 referenceSortDirection(RailCarriage reference, Vec3 railDir) {
        Vector3d frame = reference == null ? null : reference.referenceForward();
        // A missing or near-zero stored forward (squared length under 1e-9) falls back to railDir.
        if (frame == null || frame.lengthSquared() < 1e-9) return railDir;
        return new Vec3(frame.x, frame.y, frame.z);
    }

    /** Removes and returns the donor whose world position is closest to
     *  {@code bogeyWorld} within {@code radiusSq}. Donor positions come from
     *  {@code origSub} when given, else from the donor rail's centre. Returns
     *  {@code null} when no donor is within range. */
    static SableTrain.Bogey takeDonorBogey(List<SableTrain.Bogey> donors, Vector3d bogeyWorld,
                                            ServerSubLevel origSub, double radiusSq) {
        if (donors == null || donors.isEmpty()) return null;
        int bestIndex = -1;
        // The search starts at the radius and needs a strictly smaller distance. A donor exactly
        // at the radius is not taken. DONOR_MATCH_RADIUS_SQ of 9 means 3 blocks.
        double bestDistSqr = radiusSq;
        for (int i = 0; i < donors.size(); i++) {
            SableTrain.Bogey candidate = donors.get(i);
            // With origSub, donors are placed from their old local positions in the original
            // sub-level. Without it, from their rail centres, and donors with neither are passed
            // over.
            Vector3d position = origSub != null
                    ? SubLevelData.worldOfOffset(origSub, candidate.localPos())
                    : (candidate.rail() == null ? null : candidate.rail().center());
            if (position == null) continue;
            double distSqr = position.distanceSquared(bogeyWorld);
            if (distSqr < bestDistSqr) {
                bestDistSqr = distSqr;
                bestIndex = i;
            }
        }
        // On a hit, the chosen donor is taken out of the caller's list.
        return bestIndex < 0 ? null : donors.remove(bestIndex);
    }

    /** Removes orphan pad blocks from the sub-level's plot. */
    static void clearOrphanPads(ServerSubLevel sub) {
        ServerLevel subLevel = sub.getLevel();
        List<BlockPos> orphans = scanPlotBlocks(sub.getPlot(), WheelColliders::isPad);
        orphans.removeIf(orphan -> !WheelColliders.isOrphanPad(subLevel, orphan));
        // Flag 3 updates neighbours and sends the change to clients.
        for (BlockPos pos : orphans) subLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Plot block positions of every bogey block in the plot's loaded
     *  chunks. */
    public static List<BlockPos> scanBogeyPlotPositions(dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot) {
        return scanPlotBlocks(plot, state -> state.getBlock() instanceof AbstractBogeyBlock);
    }

    /** Plot block positions of every block matching {@code predicate} in the
     *  plot's loaded chunks, skipping all-air sections. */
    private static List<BlockPos> scanPlotBlocks(ServerLevelPlot plot, Predicate<BlockState> predicate) {
        List<BlockPos> out = new ArrayList<>();
        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] sections = chunk.getSections();
            for (int si = 0; si < chunk.getSectionsCount(); si++) {
                LevelChunkSection section = sections[si];
                // Missing and all-air sections hold no matching block and are skipped whole.
                if (section == null || section.hasOnlyAir()) continue;
                int sectionY = chunk.getSectionYFromSectionIndex(si);
                for (int bx = 0; bx < 16; bx++) {
                    for (int by = 0; by < 16; by++) {
                        for (int bz = 0; bz < 16; bz++) {
                            if (!predicate.test(section.getBlockState(bx, by, bz))) continue;
                            // The chunk and section coordinates are shifted by 4 (times 16) to
                            // give plot block positions. Chunk x 2 with bx 5 gives x 37.
                            out.add(new BlockPos(
                                    (chunk.getPos().x << 4) + bx,
                                    (sectionY << 4) + by,
                                    (chunk.getPos().z << 4) + bz));
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Attaches our observer to the level's sub-level container, once per
     *  container. Does nothing while the level has no container yet. */
    public static void ensureObserver(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The set compares containers by identity, so each container object gets at most one
        // observer.
        if (container == null || OBSERVED.contains(container)) return;
        container.addObserver(new SubLevelObserver() {
            @Override public void onSubLevelAdded(SubLevel subLevel) {
                HostThrashTrace.added(subLevel);
                TrackHostFrameSync.onLoaded(subLevel.getUniqueId());
                GhostWheelBodies.noteSubLevelAdded(subLevel);
                // A sub-level added mid portal crossing skips residency.
                if (TrainPortalCrossing.isCrossing(subLevel.getUniqueId())) return;
                TrainResidency.onSubLevelAdded(subLevel);
            }
            @Override public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
                // The flag is saved and restored rather than cleared. A nested removal inside the
                // callback does not end the outer one's flag early.
                boolean outer = inRemovalCallback;
                inRemovalCallback = true;
                try { subLevelRemoved(subLevel, reason); }
                finally { inRemovalCallback = outer; }
            }
        });
        // Marked only after the observer is added.
        OBSERVED.add(container);
    }

    private static void subLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        // Unloading only hands the sub-level to residency and frame sync. Its trains stay
        // registered and persisted.
        if (reason == SubLevelRemovalReason.UNLOADED) {
            HostThrashTrace.unloaded(subLevel);
            if (subLevel instanceof ServerSubLevel server) {
                TrackHostFrameSync.onUnloaded(server, subLevel.getLevel().dimension());
            }
            TrainResidency.onSubLevelUnloaded(subLevel);
            return;
        }
        // Only REMOVED removals drop trains. Every other reason besides UNLOADED is ignored.
        if (reason != SubLevelRemovalReason.REMOVED) return;
        UUID removedId = subLevel.getUniqueId();
        // A sub-level removed as part of a portal crossing keeps its trains.
        if (TrainPortalCrossing.isCrossing(removedId)) return;
        forgetRemoved(removedId);
    }

    /** Drops every train whose car lived on the removed sub-level: fires the
     *  removal, unregisters and unpersists it, and tells clients. */
    public static void forgetRemoved(UUID removedId) {
        // Frame sync forgets the removed sub-level even when no train lived on it.
        TrackHostFrameSync.onRemoved(removedId);
        for (SableTrain t : SableTrainRegistry.all()) {
            // Every train whose car lived on the removed sub-level is removed. Each one fires
            // REMOVED, is unregistered and unpersisted, and clients are told.
            if (t.car() != null && removedId.equals(t.car().subLevelId())) {
                CartLifecycle.fire(t, CartEvent.REMOVED);
                SableTrainRegistry.remove(t.id());
                SableTrainPersistence.unpersist(t.level().getServer(), t.id());
                SableTrainSyncPacket.broadcastRemoval(removedId);
            }
        }
    }
}
