package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Traces bogey edits: one line per refused structure, a per-occurrence timeline of the rerail
 * phases a car passes through, and a short seating watch after a fresh build.
 */
public final class BogeyEditTrace {

    private BogeyEditTrace() {
    }

    private static final String TAG = "[bogeyedit]";

    /** Throttle for refuse(), wall-clock milliseconds of the last line per train. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** Open occurrence timelines, keyed by train id: the bucket each phase() call last recorded,
     *  and how many world ticks accrued to each bucket. Dropped when the car settles. */
    private static final Map<UUID, Timeline> TIMELINES = new HashMap<>();

    /** How long a timeline waits for a caller before it is considered closed and replaced. */
    private static final long STALE_TICKS = 40;

    /** While the bucket stays "easing", a line is printed at most this often. */
    private static final long EASE_PRINT_TICKS = 10;

    /** Watch window after a fresh build, for [firstseat]. */
    private static final long SEAT_WATCH_TICKS = 40;

    /** train id to the world tick the window was armed. Re-armed on every call to watchSeat. */
    private static final Map<UUID, Long> SEAT_WATCH = new HashMap<>();

    private static final class Timeline {
        final long start;
        long last;
        long lastEasePrint;
        String bucket = "";
        final Map<String, Long> ticks = new LinkedHashMap<>();

        Timeline(long start) {
            this.start = start;
            this.last = start;
        }
    }

    /**
     * Accrue the world ticks since the last call to the previous bucket and move the occurrence to
     * {@code bucket}. Opens the timeline lazily and closes it in seated(). Logs on a bucket change
     * and once per {@link #EASE_PRINT_TICKS} while the bucket stays "easing".
     */
    public static void phase(SableTrain train, String bucket, String detail) {
        if (train == null || train.level() == null) {
            return;
        }
        long now = train.level().getGameTime();
        Timeline line = TIMELINES.get(train.id());
        // A timeline untouched for more than STALE_TICKS world ticks is replaced, so an old
        // occurrence never accrues into a new one. For example, last call at tick 100 and this one
        // at 141 gives 41 > 40, so a fresh timeline starts at 141.
        if (line == null || now - line.last > STALE_TICKS) {
            line = new Timeline(now);
            TIMELINES.put(train.id(), line);
        }
        // An empty bucket means the timeline was just opened, so there is no earlier interval to
        // accrue.
        if (!line.bucket.isEmpty()) {
            line.ticks.merge(line.bucket, now - line.last, Long::sum);
        }
        // last moves on every call, so each interval is counted exactly once, into the bucket that
        // was current during it.
        line.last = now;
        boolean changed = !bucket.equals(line.bucket);
        // Easing can repeat for many ticks, so it prints periodically instead of going quiet.
        boolean easePrint = bucket.equals("easing") && now - line.lastEasePrint >= EASE_PRINT_TICKS;
        line.bucket = bucket;
        if (!changed && !easePrint) {
            return;
        }
        // Reset on any printed line, including a bucket change. Entering "easing" therefore waits
        // a full EASE_PRINT_TICKS before its first repeat line.
        line.lastEasePrint = now;
        LoconauticsConstants.LOGGER.info("{} car {} t+{}: {} {}", TAG, train.id(), now - line.start, bucket, detail);
    }

    /**
     * The car settled again: print the occurrence as one line with the ticks of every bucket and
     * close the timeline.
     */
    static void seated(SableTrain train) {
        // Removing before printing means a second seated() for the same occurrence finds nothing
        // and stays silent.
        Timeline line = train == null ? null : TIMELINES.remove(train.id());
        if (line == null) {
            return;
        }
        long now = train.level().getGameTime();
        // The bucket current at settling gets its final interval. For example, easing entered at
        // t+30 and seated at t+45 adds 15 to easing.
        if (!line.bucket.isEmpty()) {
            line.ticks.merge(line.bucket, now - line.last, Long::sum);
        }
        StringBuilder out = new StringBuilder();
        out.append(TAG).append(" car ").append(train.id())
                .append(" rerail took ").append(now - line.start).append(" ticks, of which settle ")
                .append(line.ticks.getOrDefault("settle", 0L)).append(", easing ")
                .append(line.ticks.getOrDefault("easing", 0L)).append(", cooldown ")
                .append(line.ticks.getOrDefault("cooldown", 0L));
        // settle, easing and cooldown are always printed, as 0 when never entered. Other buckets
        // follow in first-recorded order, which the LinkedHashMap keeps.
        for (Map.Entry<String, Long> entry : line.ticks.entrySet()) {
            if (entry.getKey().equals("settle") || entry.getKey().equals("easing")
                    || entry.getKey().equals("cooldown")) {
                continue;
            }
            out.append(", ").append(entry.getKey()).append(' ').append(entry.getValue());
        }
        LoconauticsConstants.LOGGER.info(out.toString());
    }

    /**
     * Arm the seating watch for a freshly built car: every {@link #tickSeatWatch} call re-reads the
     * body for {@link #SEAT_WATCH_TICKS} ticks.
     */
    static void watchSeat(SableTrain train, String path) {
        long now = train.level().getGameTime();
        // Expired windows of other trains are pruned here, because tickSeatWatch only clears the
        // train it is called for.
        SEAT_WATCH.values().removeIf(since -> now - since > SEAT_WATCH_TICKS);
        SEAT_WATCH.put(train.id(), now);
        LoconauticsConstants.TRACE.info("[firstseat] car {} seated by {}, watching {} ticks", train.id(), path,
                SEAT_WATCH_TICKS);
    }

    /**
     * Ticker for the seating watch. One line per call while the window is open: derailed flag,
     * speed, linear and angular velocity magnitude, and hull tilt (degrees off world +Y).
     * Self-clears when the window elapses; a no-op for any train never armed.
     */
    public static void tickSeatWatch(SableTrain train) {
        Long since = SEAT_WATCH.get(train.id());
        if (since == null || train.car() == null) {
            return;
        }
        long age = train.level().getGameTime() - since;
        // Ages 0 through 40 inclusive still print, so a train ticked every world tick gets up to
        // 41 lines per window.
        if (age > SEAT_WATCH_TICKS) {
            SEAT_WATCH.remove(train.id());
            return;
        }
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null) {
            return;
        }
        // The clamp keeps a rounding overshoot past ±1 from turning acos into NaN. An upright hull
        // reads 0 degrees and one on its side reads 90.
        double tilt = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                SubLevelData.up(sub).y))));
        LoconauticsConstants.TRACE.info("[firstseat] car {} t+{} derailed {} speed {} lin {} ang {} tilt {} staff {} pos {}",
                train.id(), age, train.isDerailed(),
                String.format(java.util.Locale.ROOT, "%.3f", train.speed()),
                String.format(java.util.Locale.ROOT, "%.3f", SubLevelData.linearVelocity(sub).length()),
                String.format(java.util.Locale.ROOT, "%.3f", SubLevelData.angularVelocity(sub).length()),
                String.format(java.util.Locale.ROOT, "%.2f", tilt),
                ExternalForceDerail.staffHolds(sub), sub.logicalPose().position());
    }

    /** Drop a train's open timeline without printing it. */
    static void forget(java.util.UUID trainId) {
        TIMELINES.remove(trainId);
    }

    /** Convenience for the watcher: resolve the body's train and trace it. */
    static void refuse(ServerSubLevel sub, String reason) {
        // A null body, or a body with no registered train, prints nothing.
        SableTrain train = sub == null ? null : SableTrainRegistry.bySubLevel(sub.getUniqueId());
        if (train != null) {
            refuse(train, reason);
        }
    }

    /**
     * Print {@code reason} for {@code train} with the live structure: the listed bogeys, their
     * local anchors, whether each carries a rail, whether it is off track, and when the body is
     * resolvable, how many bogeys stand in the plot and how many the watcher ignores.
     * At most once per train per second.
     */
    static void refuse(SableTrain train, String reason) {
        if (train == null || train.car() == null) {
            return;
        }
        // The throttle uses wall-clock milliseconds, not game ticks. A call within 1000 ms of the
        // last line for the same train is dropped, and entries in LAST are never removed.
        long now = System.currentTimeMillis();
        Long last = LAST.get(train.id());
        if (last != null && now - last < 1000) {
            return;
        }
        LAST.put(train.id(), now);

        ServerLevel level = train.level();
        SableTrain.Car car = train.car();
        ServerSubLevel sub = SubLevelData.resolve(level, car.subLevelId());

        StringBuilder out = new StringBuilder();
        out.append(TAG).append(" car ").append(train.id()).append(" refused: ").append(reason)
                .append(" | derailed=").append(train.isDerailed())
                .append(" listed=").append(car.bogeys().size())
                .append(" spacing=")
                .append(car.carriage() == null ? "none"
                        : String.format("%.2f", car.carriage().bogeySpacing()));
        // The plot counts need the resolved body. Without it, only the listed bogeys are printed.
        if (sub != null) {
            out.append(" inPlot=").append(SubLevelSplitWatcher.scanBogeyPlotPositions(sub.getPlot()).size())
                    .append(" ignored=").append(SubLevelSplitWatcher.ignoredCount(train.id()));
        }
        for (SableTrain.Bogey bogey : car.bogeys()) {
            RailCarriage rail = bogey.rail();
            out.append(" [").append(bogey.localPos().toShortString())
                    .append(" rail=").append(rail != null && rail.center() != null)
                    .append(" off=").append(train.isBogeyOffTrack(bogey.localPos()));
            // Both the body and the carriage are needed to read the current facing.
            if (sub != null && car.carriage() != null) {
                // Whether a rail is found in the world under this bogey along the car's current facing.
                out.append(" under=").append(SableTrainSpawner.railUnderBogey(
                        level, sub, bogey, SableTrainSpawner.currentFacing(sub, car)) != null);
            }
            out.append(" pad=").append(com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies
                    .rigState(train, bogey.localPos())).append("]");
        }
        LoconauticsConstants.LOGGER.info(out.toString());
    }
}
