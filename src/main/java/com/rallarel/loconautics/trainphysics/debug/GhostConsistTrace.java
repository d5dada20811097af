/*
 * Logs consist state to the server log while a flag toggled by the consisttrace command is on. The
 * public note methods are called from elsewhere at single events (speed steps, snatches, unloads,
 * embodiment, substeps, station snaps, levers) and either log at once or store a value for later
 * lines. tick walks the train registry, groups cars into consists in chain order, and per consist
 * logs residency transitions, adjacent pair checks and periodic per-car lines. All history lives
 * in static maps that the command clears on every toggle. The note methods and tick do nothing
 * while disabled, apart from blockerText returning a bare short id.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.StationChunkTickets;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Debug trace of consist state, toggled by the consisttrace command.
 */
public final class GhostConsistTrace {
    
    /**
     * Periodic lines are written only when game time is a multiple of this, once every 20 ticks.
     */
    private static final long LOG_PERIOD = 20;
    /**
     * A consist counts as recently changed for this many ticks after any of its cars changes
     * residency.
     */
    private static final long RECENT_TICKS = 200;
    /**
     * Minimum tick spacing between two snatch lines for the same train.
     */
    private static final long SNATCH_NOTE_TICKS = 100;
    /**
     * A change in pair gap larger than this between two consecutive ticks is flagged JUMP and
     * logged at once.
     */
    private static final double JUMP = 0.75;
    /**
     * A gap below this fraction of the two cars' mean length is flagged OVERLAP, e.g. cars of 10
     * and 12 give a mean of 11 and a threshold of 6.6.
     */
    private static final double OVERLAP_FRACTION = 0.6;
    /**
     * Allowed drift of the gap from the last gap measured while both cars were non-ghost before
     * STRETCHED or SQUEEZED is flagged.
     */
    private static final double STRETCH = 2.0;
    /**
     * Compared against raw per-tick speeds, so it is 0.2 per second in the logged units.
     */
    private static final double SPEED_SPLIT = 0.01;
    /**
     * Both the old and new side projections must exceed this in size before a sign change counts
     * as FLIPPED_ORDER, so jitter near zero is ignored.
     */
    private static final double SIDE_MIN = 0.5;

    /**
     * Substeps are logged only within this many ticks after embodiment.
     */
    private static final long SUBSTEP_TICKS = 200;
    /**
     * Arc walk settings: step 0.5 along the rail, give up after 40, and accept a point within 0.3
     * of the target as reached.
     */
    private static final double ARC_STEP = 0.5;
    private static final double ARC_REACH = 40.0;
    private static final double ARC_MATCH = 0.3;

    /**
     * Residency and rail point of a car from the previous report, used to detect transitions and
     * to log where the car was before.
     */
    private record Snap(SableTrain.Residency residency, Vector3d rail) {}

    /**
     * Last gap, side projection, last gap seen with both cars non-ghost (NaN until that happens)
     * and the flag text for one ordered pair.
     */
    private record PairSnap(double gap, double side, double loadedGap, String flags) {}

    /**
     * Last speed step of a train with the game time it was recorded, printed in car lines as an
     * age in ticks.
     */
    private record Step(long tick, double speedIn, double ds, String why) {}

    /**
     * Keyed by sub-level id; written at the end of each report, so it always holds the previous
     * tick's view.
     */
    private static final Map<UUID, Snap> SNAPS = new HashMap<>();
    private static final Map<String, PairSnap> PAIRS = new HashMap<>();
    private static final Map<UUID, Step> STEPS = new HashMap<>();
    /**
     * Game time of the latest residency transition per sub-level id, read to decide whether a
     * consist is recent.
     */
    private static final Map<UUID, Long> RECENT = new HashMap<>();
    private static final Map<UUID, Long> SNATCH_NOTES = new HashMap<>();
    /**
     * Game time each train last became embodied, keyed by train id; written by noteEmbodied and by
     * report, read by noteUnload and noteSubstep.
     */
    private static final Map<UUID, Long> EMBODIED_AT = new ConcurrentHashMap<>();
    private static boolean enabled;

    private GhostConsistTrace() {}

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Remembers why the last speed step moved a train as it did.
     */
    public static void noteStep(SableTrain train, double speedIn, double ds, boolean split, boolean end,
                                int group, SableTrain leader) {
        if (!enabled) {
            return;
        }
        // end is checked before split, then any difference over 1e-9 between the incoming speed
        // and the chosen step counts as spacing, e.g. in 0.05 and ds 0.03 gives "spacing changed
        // it".
        String why = end ? "railhead hold for the consist" : split ? "split, target zeroed"
                : Math.abs(ds - speedIn) > 1e-9 ? "spacing changed it" : "free";
        why += ", consist of " + group;
        if (leader != null) {
            why += ", follows " + LogFormat.shortId(leader.id());
        }
        // Overwrites the previous step for this train; only the latest is kept.
        STEPS.put(train.id(), new Step(train.level().getGameTime(), speedIn, ds, why));
    }

    /**
     * One line describing a train's residency state.
     */
    public static String blockerText(SableTrain train) {
        // While disabled only the short id is returned, with no level or sub-level lookups.
        if (!enabled) {
            return LogFormat.shortId(train.id());
        }
        ServerLevel level = train.level();
        SableTrain.Car car = train.car();
        Vector3d rail = car == null ? null : TrainResidency.railCursor(car);
        // The body counts as live only when the car exists, the level is known and the sub-level
        // id still resolves.
        boolean bodyLive = car != null && level != null && SubLevelData.resolve(level, car.subLevelId()) != null;
        return String.format(Locale.ROOT,
                "%s %s derailed=%s physics=%s bodyLive=%s rail=%s pointer=%s bodyChunk=%s extent=%s %s",
                LogFormat.shortId(train.id()), train.residency(), train.isDerailed(), train.isPhysics(),
                bodyLive, v3(rail), train.bodyPointer(), train.bodyChunk(), train.extent() != null,
                TrainResidency.traceFlags(train));
    }

    /**
     * Throttled so a repeated blocker does not flood the log.
     */
    public static void noteSnatch(SableTrain train, String what) {
        if (!enabled) {
            return;
        }
        // Throttle per train: with a last note at 1000, a call at 1050 is dropped and one at 1100
        // logs and moves the mark to 1100; dropped calls do not move it.
        long now = train.level().getGameTime();
        Long last = SNATCH_NOTES.get(train.id());
        if (last != null && now - last < SNATCH_NOTE_TICKS) {
            return;
        }
        SNATCH_NOTES.put(train.id(), now);
        LoconauticsConstants.LOGGER.info("[consisttrace] snatch {} {}", what, blockerText(train));
    }

    /**
     * Logs a car's body, rail point, chunk states and mates when its body unloads.
     */
    public static void noteUnload(SableTrain train, ServerSubLevel sub) {
        if (!enabled) {
            return;
        }
        ServerLevel level = train.level();
        // The pose position is copied into a fresh vector before the distance to the rail point is
        // taken.
        Vector3d body = new Vector3d(sub.logicalPose().position());
        Vector3d rail = TrainResidency.railCursor(train.car());
        long now = level.getGameTime();
        Long since = EMBODIED_AT.get(train.id());
        // Speeds are stored per tick and multiplied by 20 to log them per second; the age is
        // "unknown" when no embodiment was noted since the trace was turned on.
        LoconauticsConstants.LOGGER.info("[consisttrace] UNLOAD car={} body={} rail={} bodyToRail={} speed={}"
                        + " target={} embodiedForTicks={} chunks[{}] mates: {}",
                LogFormat.shortId(train.id()), v3(body), v3(rail),
                rail == null ? "n/a" : f2(body.distance(rail)), f3(train.speed() * 20), f3(train.targetSpeed() * 20),
                since == null ? "unknown" : String.valueOf(now - since), chunkStates(level, sub),
                matesText(level, train));
    }

    /**
     * Noted the moment a train becomes embodied.
     */
    public static void noteEmbodied(SableTrain train) {
        if (enabled) {
            EMBODIED_AT.put(train.id(), train.level().getGameTime());
        }
    }

    /**
     * Marks every physics substep for the first 200 ticks after embodiment.
     */
    public static void noteSubstep(SableTrain train, ServerSubLevel sub, String mode, double dt, double slide) {
        if (!enabled) {
            return;
        }
        Long since = EMBODIED_AT.get(train.id());
        long now = train.level().getGameTime();
        // Only a noted embodiment counts; with embodiment at 500, substeps log through tick 700
        // and stop from 701.
        if (since == null || now - since > SUBSTEP_TICKS) {
            return;
        }
        LoconauticsConstants.LOGGER.info("[consisttrace] substep car={} tick={} age={} {} dt={} speed={} slide={}"
                        + " stress={} settling={} target={} powered={}",
                LogFormat.shortId(sub.getUniqueId()), now, now - since, mode, f3(dt), f3(train.speed() * 20),
                f3(slide), f3(TrainRailAdvance.peekStress(sub.getUniqueId())), train.isPoseSettling(),
                f3(train.targetSpeed() * 20), train.isPowered());
    }

    /**
     * Logs a station snap.
     */
    public static void noteSnap(SableTrain train, double gap) {
        if (enabled) {
            LoconauticsConstants.LOGGER.info("[consisttrace] station snap train={} gap={} speed={} target={} settling={}",
                    LogFormat.shortId(train.id()), f3(gap), f3(train.speed() * 20),
                    f3(train.targetSpeed() * 20), train.isPoseSettling());
        }
    }

    /**
     * Logs a stopped ghost's lever power being zeroed.
     */
    public static void noteLever(SableTrain train, int power) {
        if (enabled) {
            LoconauticsConstants.LOGGER.info("[consisttrace] lever of stopped ghost zeroed train={} power was {} speed={} target={}",
                    LogFormat.shortId(train.id()), power, f3(train.speed() * 20), f3(train.targetSpeed() * 20));
        }
    }

    /**
     * Logs the loading dependency chain of an unloading sub-level with the unloaded chunks of each member.
     */
    public static void noteAnyUnload(SubLevel subLevel) {
        // Client-side or other non-server sub-levels are ignored.
        if (!enabled || !(subLevel instanceof ServerSubLevel sub)) {
            return;
        }
        ServerLevel level = sub.getLevel();
        StringBuilder chain = new StringBuilder();
        // A failure while reading the chain is appended to the text instead of escaping, so the
        // UNLOADCHAIN line is still written.
        try {
            for (ServerSubLevel member : SubLevelHelper.getLoadingDependencyChain(sub)) {
                SableTrain owner = SableTrainRegistry.bySubLevel(member.getUniqueId());
                chain.append(LogFormat.shortId(member.getUniqueId()))
                        .append(owner == null ? " other" : " car")
                        .append(" at ").append(v3(new Vector3d(member.logicalPose().position())))
                        .append(" unloaded[").append(unloadedChunks(level, member)).append("] | ");
            }
        } catch (RuntimeException e) {
            chain.append("chain read failed: ").append(e);
        }
        LoconauticsConstants.LOGGER.info("[consisttrace] UNLOADCHAIN first={} chain: {}",
                LogFormat.shortId(sub.getUniqueId()), chain);
    }

    /**
     * Chunks around a body that are not loaded enough for physics.
     */
    private static String unloadedChunks(ServerLevel level, ServerSubLevel sub) {
        BoundingBox3dc box = sub.boundingBox();
        StringBuilder out = new StringBuilder();
        // The bounding box is widened by one block on each side, floored, then shifted to chunk
        // coordinates; minX 31.5 gives floor(30.5)=30, chunk 1, and maxX 47.2 gives
        // floor(48.2)=48, chunk 3, so chunks 1 to 3 are checked. The shift also floors negative
        // values correctly.
        for (int cx = Mth.floor(box.minX() - 1) >> 4; cx <= Mth.floor(box.maxX() + 1) >> 4; cx++) {
            for (int cz = Mth.floor(box.minZ() - 1) >> 4; cz <= Mth.floor(box.maxZ() + 1) >> 4; cz++) {
                if (!PhysicsChunkTicketManager.isChunkLoadedEnough(level, cx, cz)) {
                    out.append(cx).append(',').append(cz).append(' ');
                }
            }
        }
        // Empty when every chunk in range is loaded enough.
        return out.toString().trim();
    }

    public static void tick() {
        if (!enabled) {
            return;
        }
        // Sub-level ids already covered this tick, so each consist is reported once even though
        // every one of its cars is in the registry.
        Set<UUID> seen = new HashSet<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            ServerLevel level = train.level();
            if (level == null || train.car() == null || train.car().subLevelId() == null
                    || seen.contains(train.car().subLevelId())) {
                continue;
            }
            List<SableTrain> cars = chainOf(level, train);
            for (SableTrain car : cars) {
                seen.add(car.car().subLevelId());
            }
            report(level, cars);
        }
        // Drops snapshot and step entries whose key no longer resolves in the registry, so removed
        // trains do not accumulate.
        SNAPS.keySet().removeIf(id -> SableTrainRegistry.bySubLevel(id) == null);
        STEPS.keySet().removeIf(id -> SableTrainRegistry.get(id) == null);
    }

    /**
     * Cars of the train's consist in chain order, or just the train itself.
     */
    private static List<SableTrain> chainOf(ServerLevel level, SableTrain train) {
        // Chain members are kept only when registered, carrying a car and in the same level as the
        // starting train.
        List<SableTrain> cars = new ArrayList<>();
        for (UUID id : TrainConsist.orderedChain(level, train.car().subLevelId())) {
            SableTrain car = SableTrainRegistry.bySubLevel(id);
            if (car != null && car.car() != null && car.level() == level) {
                cars.add(car);
            }
        }
        // Falls back to the train alone when none of the chain resolves.
        if (cars.isEmpty()) {
            cars.add(train);
        }
        return cars;
    }

    private static void report(ServerLevel level, List<SableTrain> cars) {
        long now = level.getGameTime();
        // Short id of the first car labels every line of this consist.
        String head = LogFormat.shortId(cars.get(0).car().subLevelId());
        boolean ghosts = false;
        for (SableTrain car : cars) {
            ghosts |= car.isGhost();
            Snap before = SNAPS.get(car.car().subLevelId());

            // With no earlier snapshot, a car already embodied is stamped now, so after the trace
            // is turned on its age counts from first sight rather than from true embodiment.
            if (car.residency() == SableTrain.Residency.EMBODIED
                    && (before == null || before.residency() != SableTrain.Residency.EMBODIED)) {
                EMBODIED_AT.put(car.id(), now);
            }
            // Transitions need an earlier snapshot, so the first tick after enabling logs none.
            if (before != null && before.residency() != car.residency()) {
                RECENT.put(car.car().subLevelId(), now);
                LoconauticsConstants.LOGGER.info("[consisttrace] TRANSITION consist={} car={} {} to {} rail={}"
                                + " was={} body={} mates: {}",
                        head, LogFormat.shortId(car.car().subLevelId()), before.residency(), car.residency(),
                        v3(TrainResidency.railCursor(car.car())), v3(before.rail()), bodyText(level, car),
                        matesText(level, car));
            }
        }

        boolean recent = false;
        for (SableTrain car : cars) {
            Long at = RECENT.get(car.car().subLevelId());
            // The whole consist is recent if any car changed within the last 200 ticks.
            recent |= at != null && now - at <= RECENT_TICKS;
        }

        boolean log = now % LOG_PERIOD == 0;
        // Pairs are checked every tick so jumps, flips and flag changes show at once; full car
        // lines come only on the period and only for consists with a ghost, a recent transition or
        // more than one car.
        watchPairs(level, cars, head, log);
        if (log && (ghosts || recent || cars.size() > 1)) {
            carLines(level, cars, head, now);
        }

        // Snapshots are taken after all logging so the next tick compares against this one.
        for (SableTrain car : cars) {
            Vector3d rail = TrainResidency.railCursor(car.car());
            SNAPS.put(car.car().subLevelId(), new Snap(car.residency(), rail));
        }
    }

    /**
     * Compares every adjacent pair of cars and flags odd gaps, speed splits and flipped order.
     */
    private static void watchPairs(ServerLevel level, List<SableTrain> cars, String head, boolean log) {
        // Only neighbours in chain order are compared, pairing index i-1 with i.
        for (int i = 1; i < cars.size(); i++) {
            SableTrain a = cars.get(i - 1);
            SableTrain b = cars.get(i);
            Vector3d railA = TrainResidency.railCursor(a.car());
            Vector3d railB = TrainResidency.railCursor(b.car());
            // The key is ordered, so the same two cars in reversed chain order get a separate
            // record.
            String key = a.car().subLevelId() + ">" + b.car().subLevelId();
            // Without both rail points nothing is measured and the pair record is left unchanged.
            if (railA == null || railB == null) {
                if (log) {
                    LoconauticsConstants.LOGGER.info("[consisttrace] pair {} to {} has no rail point, a={} b={}",
                            LogFormat.shortId(a.car().subLevelId()), LogFormat.shortId(b.car().subLevelId()),
                            railA != null, railB != null);
                }
                continue;
            }
            double gap = railA.distance(railB);
            double side = sideOf(a, railA, railB);
            double sizes = (TrainLength.carLength(level, a) + TrainLength.carLength(level, b)) / 2;
            PairSnap old = PAIRS.get(key);

            // The loaded gap carries forward while either car is a ghost; with a loaded gap of 12
            // and a ghost gap of 14.5 the drift is 2.5, over 2, so STRETCHED is flagged.
            double loadedGap = old == null ? Double.NaN : old.loadedGap();
            boolean bothLoaded = !a.isGhost() && !b.isGhost();
            if (bothLoaded) {
                loadedGap = gap;
            }

            StringBuilder flags = new StringBuilder();
            if (gap < sizes * OVERLAP_FRACTION) {
                flags.append(" OVERLAP");
            }
            if (!Double.isNaN(loadedGap) && gap - loadedGap > STRETCH) {
                flags.append(" STRETCHED");
            }
            if (!Double.isNaN(loadedGap) && loadedGap - gap > STRETCH) {
                flags.append(" SQUEEZED");
            }
            if (Math.abs(a.speed() - b.speed()) > SPEED_SPLIT) {
                flags.append(" SPEEDSPLIT");
            }
            // Compared with the previous tick's gap, so a steady drift of up to 0.75 per tick
            // never counts as a jump.
            boolean jumped = old != null && Math.abs(gap - old.gap()) > JUMP;
            if (jumped) {
                flags.append(" JUMP");
            }
            // Old side 3.2 and new side -2.9 flip; an old side of 0.3 never counts, whatever the
            // new value.
            boolean flipped = old != null && Math.abs(old.side()) > SIDE_MIN && Math.abs(side) > SIDE_MIN
                    && old.side() * side < 0;
            if (flipped) {
                flags.append(" FLIPPED_ORDER");
            }
            // A flag that just turned on is as interesting as one already on.
            String flagText = flags.toString();
            // A pair's first observation does not count as a change.
            boolean changed = old != null && !old.flags().equals(flagText);

            PAIRS.put(key, new PairSnap(gap, side, loadedGap, flagText));
            // Off the period a pair is logged only for a jump, a flip or a change in its flags.
            if (!log && !jumped && !flipped && !changed) {
                continue;
            }
            LoconauticsConstants.LOGGER.info("[consisttrace] pair consist={} {} {} to {} {} gap={} loadedGap={}"
                            + " wantAtLeast={} behindA={} speedA={} speedB={} dv={} {}{}",
                    head, LogFormat.shortId(a.car().subLevelId()), a.residency(),
                    LogFormat.shortId(b.car().subLevelId()), b.residency(), f2(gap), f2(loadedGap),
                    f2(sizes * OVERLAP_FRACTION), f2(side), f3(a.speed() * 20), f3(b.speed() * 20),
                    f3((a.speed() - b.speed()) * 20), facingGap(a, b), flags);
        }
    }

    /**
     * Chord and rail arc between the closest leading points of the two cars' end bogeys.
     */
    private static String facingGap(SableTrain a, SableTrain b) {
        // Tries every pairing of the two cars' end bogeys, up to four, and keeps the leading
        // points with the smallest straight distance.
        TravellingPoint bestA = null;
        TravellingPoint bestB = null;
        RailCarriage railA = null;
        double best = Double.MAX_VALUE;
        for (SableTrain.Bogey fa : endBogeys(a)) {
            for (SableTrain.Bogey fb : endBogeys(b)) {
                TravellingPoint pa = fa.rail().leading();
                TravellingPoint pb = fb.rail().leading();
                if (pa == null || pb == null || pa.edge == null || pb.edge == null
                        || fa.rail().graph() == null) {
                    continue;
                }
                // Both positions are taken in car a's graph.
                double chord = pa.getPosition(fa.rail().graph()).distanceTo(pb.getPosition(fa.rail().graph()));
                if (chord < best) {
                    best = chord;
                    bestA = pa;
                    bestB = pb;
                    railA = fa.rail();
                }
            }
        }
        if (bestA == null) {
            return "facingChord=n/a facingArc=n/a";
        }
        // The arc is walked along car a's rail from its chosen point toward car b's.
        return "facingChord=" + f2(best) + " facingArc=" + f2(arcBetween(railA, bestA, bestB));
    }

    /**
     * First and last bogey of a car, or the whole chain when it has fewer than two.
     */
    private static List<SableTrain.Bogey> endBogeys(SableTrain train) {
        List<SableTrain.Bogey> chain = train.car().chain();
        // A car with one bogey or none returns its chain as is; an empty chain leaves facingGap
        // with n/a.
        if (chain.size() < 2) {
            return chain;
        }
        return List.of(chain.get(0), chain.get(chain.size() - 1));
    }

    /**
     * Rail distance between two points whichever way the walk has to go.
     */
    private static double arcBetween(RailCarriage rail, TravellingPoint from, TravellingPoint to) {
        TrackGraph graph = rail.graph();
        Vec3 target = to.getPosition(graph);
        // Walks forward first, then backward, and returns the first distance at which the target
        // is reached.
        for (double direction : new double[]{1, -1}) {
            // Walks a copy so the bogey's own point is not moved.
            TravellingPoint scout = new TravellingPoint(from.node1, from.node2, from.edge, from.position,
                    from.upsideDown);
            double walked = 0;
            while (walked <= ARC_REACH) {
                // The distance is the total walked before this check, so points already within 0.3
                // give 0.
                if (scout.getPosition(graph).distanceTo(target) < ARC_MATCH) {
                    return walked;
                }
                // The absolute value of what travel returns is added, so a backward walk still
                // adds a positive length.
                double moved = Math.abs(scout.travel(graph, direction * ARC_STEP,
                        scout.steer(TravellingPoint.SteerDirection.NONE, rail.upNormal()),
                        scout.ignoreEdgePoints(), scout.ignoreTurns(), scout.ignorePortals()));
                walked += moved;
                // Stops a direction when a step covers under 0.25, as at the end of track, or when
                // the point leaves the graph.
                if (moved < ARC_STEP / 2 || scout.edge == null) {
                    break;
                }
            }
        }
        // NaN when neither direction reaches within 0.3 of the target inside 40, and it prints as
        // NaN.
        return Double.NaN;
    }

    /**
     * Which side of car a, along its bogey axis, the rail point of b sits.
     */
    private static double sideOf(SableTrain a, Vector3d railA, Vector3d railB) {
        // Projects b's rail point minus a's onto the unit axis from a's first to last bogey
        // centre; axis (1,0,0) and offset (-8,0,1) give -8, meaning b lies behind the first
        // bogey's side.
        List<SableTrain.Bogey> chain = a.car().chain();
        if (chain.size() < 2) {
            return 0;
        }
        Vector3d first = chain.get(0).rail().center();
        Vector3d last = chain.get(chain.size() - 1).rail().center();
        // No usable axis when a bogey centre is missing or the two centres coincide, so 0 is
        // returned and no flip can be flagged.
        if (first == null || last == null || first.distanceSquared(last) < 1e-6) {
            return 0;
        }
        return new Vector3d(last).sub(first).normalize().dot(new Vector3d(railB).sub(railA));
    }

    private static void carLines(ServerLevel level, List<SableTrain> cars, String head, long now) {
        for (int i = 0; i < cars.size(); i++) {
            SableTrain car = cars.get(i);
            UUID id = car.car().subLevelId();
            Vector3d rail = TrainResidency.railCursor(car.car());
            Step step = STEPS.get(id);
            // Chunk of the rail point, found by flooring each coordinate and shifting by 4.
            ChunkPos railChunk = rail == null ? null
                    : new ChunkPos((int) Math.floor(rail.x) >> 4, (int) Math.floor(rail.z) >> 4);
            LoconauticsConstants.LOGGER.info("[consisttrace] car consist={} {}/{} car={} {} speed={} target={}"
                            + " cruise={} derailed={} physics={} accel={} powered={} following={} servo={}"
                            + " brakeHold={} settling={} rail={} railChunk={} footprintLoaded={} plotGrid={}"
                            + " {} edge={} step={} resid={} tickets={}",
                    head, i + 1, cars.size(), LogFormat.shortId(id), car.residency(),
                    f3(car.speed() * 20), f3(car.targetSpeed() * 20), f3(car.ghostCruise() * 20),
                    car.isDerailed(), car.isPhysics(), f3(car.accel() * 400), car.isPowered(),
                    car.isFollowing(), car.servoBrake(), car.brakeHold(), car.isPoseSettling(),
                    v3(rail), railChunk, TrainResidency.footprintLoaded(level, rail),
                    rail != null && TrainResidency.inPlotGrid(level, rail), bodyText(level, car, rail),
                    edgeText(car),
                    step == null ? "none"
                            : String.format(Locale.ROOT, "ds=%.4f in=%.4f %s %d ticks ago",
                            step.ds(), step.speedIn(), step.why(), now - step.tick()),
                    TrainResidency.traceFlags(car), StationChunkTickets.describe(car));
        }
    }

    /**
     * Describes the body position and its distance to the rail point.
     */
    private static String bodyText(ServerLevel level, SableTrain car) {
        // Resolves the rail point itself for callers that do not already have one.
        return bodyText(level, car, TrainResidency.railCursor(car.car()));
    }

    private static String bodyText(ServerLevel level, SableTrain car, Vector3d rail) {
        // Gives body=none when the sub-level no longer resolves.
        ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
        if (sub == null) {
            return "body=none";
        }
        Vector3d at = new Vector3d(sub.logicalPose().position());
        return "body=" + v3(at) + " bodyToRail=" + (rail == null ? "n/a" : f2(at.distance(rail)));
    }

    /**
     * Loaded(:NOT loaded) state for every chunk around a body.
     */
    private static String chunkStates(ServerLevel level, ServerSubLevel sub) {
        // Same chunk range as unloadedChunks, but every chunk is listed with its state.
        BoundingBox3dc box = sub.boundingBox();
        StringBuilder out = new StringBuilder();
        for (int cx = Mth.floor(box.minX() - 1) >> 4; cx <= Mth.floor(box.maxX() + 1) >> 4; cx++) {
            for (int cz = Mth.floor(box.minZ() - 1) >> 4; cz <= Mth.floor(box.maxZ() + 1) >> 4; cz++) {
                out.append(cx).append(',').append(cz)
                        .append(PhysicsChunkTicketManager.isChunkLoadedEnough(level, cx, cz)
                                ? ":loaded " : ":NOT loaded ");
            }
        }
        return out.toString().trim();
    }

    /**
     * A one line summary of every other car in the consist and its state.
     */
    private static String matesText(ServerLevel level, SableTrain train) {
        StringBuilder out = new StringBuilder();
        // Lists the consist in chain order, skipping this train and unresolvable or carless ids.
        for (UUID id : TrainConsist.orderedChain(level, train.car().subLevelId())) {
            SableTrain mate = SableTrainRegistry.bySubLevel(id);
            if (mate == null || mate == train || mate.car() == null) {
                continue;
            }
            Vector3d rail = TrainResidency.railCursor(mate.car());
            out.append(LogFormat.shortId(id)).append(' ').append(mate.residency())
                    .append(" rail=").append(v3(rail))
                    .append(" speed=").append(f3(mate.speed() * 20))
                    .append(" | ");
        }
        // "none" when the train has no other resolvable cars.
        return out.length() == 0 ? "none" : out.toString();
    }

    private static String edgeText(SableTrain car) {
        List<SableTrain.Bogey> chain = car.car().chain();
        if (chain.isEmpty()) {
            return "no bogeys";
        }
        // The graph is read from the last bogey; the tail is the first bogey's trailing point and
        // the nose the last bogey's leading point.
        TrackGraph graph = chain.get(chain.size() - 1).rail().graph();
        return "graph " + (graph == null ? "none" : LogFormat.shortId(graph.id))
                + " tail " + pointText(chain.get(0).rail().trailing())
                + " nose " + pointText(chain.get(chain.size() - 1).rail().leading());
    }

    private static String pointText(TravellingPoint point) {
        // A point that is missing or has no edge is reported as off rail.
        if (point == null || point.edge == null) {
            return "off rail";
        }
        return String.format(Locale.ROOT, "%d>%d@%.2f/%.2f", point.node1.getNetId(), point.node2.getNetId(),
                point.position, point.edge.getLength());
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the server locale is.
     */
    private static String v3(Vector3d v) {
        return v == null ? "none" : String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)", v.x, v.y, v.z);
    }

    private static String f2(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String f3(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Each use flips the flag and clears every map, so turning the trace on starts with no
        // history; returning 1 reports success to Brigadier.
        root.then(Commands.literal("consisttrace").executes(ctx -> {
            enabled = !enabled;
            SNAPS.clear();
            PAIRS.clear();
            STEPS.clear();
            RECENT.clear();
            SNATCH_NOTES.clear();
            EMBODIED_AT.clear();
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "consist trace " + (enabled ? "on" : "off") + ", grep [consisttrace] in latest.log"), false);
            return 1;
        }));
    }
}
