/*
 * Keeps client-side copies of strands keyed by UUID, fed by accept with point lists stamped by
 * interpolation tick and smoothed once per game tick. Each received list is appended to per-point
 * snapshot buffers. tickInterpolation then prunes old snapshots, blends between the two snapshots
 * around the game tick, and keeps the prior position so renderPos can lerp within a tick. Every
 * instance registers itself in a static list, so tickAll and clearAll reach all of them.
 */
package com.rallarel.loconautics.common.strand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/// Client-side visual state for all live strands.
///
/// Received point snapshots are buffered per point and interpolated here by game tick.
public final class ClientStrands {

    /// Snapshots older than this many ticks behind the game tick are dropped.
    private static final int SNAPSHOT_HISTORY_TICKS = 6;

    /// snapshot of one rope point at a point in time.
    private record Snapshot(double interpolationTick, Vector3d position) { }

    /// One rope vertex. [#previousPosition] is last game tick's [#position]
    public static final class Point {
        public final Vector3d position = new Vector3d();
        public final Vector3d previousPosition = new Vector3d();
        /**
         * Pending snapshots in arrival order; tickInterpolation drops those older than the history
         * window.
         */
        private final List<Snapshot> snapshots = new ArrayList<>();

        Point(Vector3d initial) {
            this.position.set(initial);
            this.previousPosition.set(initial);
        }

        public Vector3d renderPos(float partialTicks, Vector3d dst) {
            // A partialTicks of 0 gives the previous tick's position and 1 gives the current one.
            return dst.set(this.previousPosition).lerp(this.position, partialTicks);
        }
    }

    /// Client-side state of one strand: its points and end anchors.
    public static final class Strand {
        private final List<Point> points = new ArrayList<>();
        private boolean stopped;
        @Nullable private StrandEnd start, end;

        /// Start anchor, or `null` if none has been received.
        @Nullable public StrandEnd start() {
            return this.start;
        }

        @Nullable public StrandEnd end() {
            return this.end;
        }

        public List<Point> points() {
            return this.points;
        }

        public int size() {
            return this.points.size();
        }

        private void accept(double tick, List<Vector3d> incoming) {
            // Match the incoming point count by adding or removing points at the head.
            while (this.points.size() < incoming.size()) {
                // Seeding from incoming index size minus existing minus one fills the missing head
                // from the back. For example, 3 existing and 5 incoming points seed the new points
                // from incoming[1] and then incoming[0], so existing points keep their
                // tail-aligned slots.
                this.points.add(0, new Point(incoming.get(incoming.size() - this.points.size() - 1)));
            }
            while (this.points.size() > incoming.size()) {
                this.points.remove(0);
            }
            for (int i = 0; i < incoming.size(); i++) {
                // Each buffered snapshot holds its own copy, so later changes to the caller's
                // vectors do not reach it.
                this.points.get(i).snapshots.add(new Snapshot(tick, new Vector3d(incoming.get(i))));
            }
        }

        /**
         * Must run once per game tick, because it shifts position into previousPosition first and
         * renderPos lerps between the two.
         */
        void tickInterpolation(double gameTick) {
            for (Point point : this.points) {
                List<Snapshot> buffer = point.snapshots;
                point.previousPosition.set(point.position);

                // With the 6-tick window, at game tick 20 every snapshot stamped before tick 14 is
                // discarded.
                while (!buffer.isEmpty() && buffer.get(0).interpolationTick() < gameTick - SNAPSHOT_HISTORY_TICKS) {
                    buffer.remove(0);
                }
                if (buffer.isEmpty()) continue;

                int beforeIndex = -1;
                Snapshot before = null, after = null;

                // Scans until the first snapshot later than the game tick, so before ends as the
                // last snapshot at or before it; an exact tick match also sets position directly.
                for (int i = 0; i < buffer.size(); i++) {
                    Snapshot snapshot = buffer.get(i);

                    if (snapshot.interpolationTick() == gameTick) {
                        point.position.set(snapshot.position());
                        beforeIndex = i;
                        before = snapshot;
                    } else if (snapshot.interpolationTick() < gameTick) {
                        beforeIndex = i;
                        before = snapshot;
                    } else {
                        after = snapshot;
                        break;
                    }
                }

                if (before == null || after == null) {
                    // No snapshot on one side: hold the nearest one, or extrapolate from the last two
                    if (before != null) {
                        point.position.set(before.position());
                        // Stopped strands hold the last snapshot instead of extrapolating.
                        if (beforeIndex - 1 >= 0 && !this.stopped) {
                            Snapshot beforeBefore = buffer.get(beforeIndex - 1);
                            // The lead past the last snapshot is capped at one tick. With
                            // snapshots at 10 and 12 and game tick 13, lead is 1, fraction is 0.5,
                            // and the lerp factor of 1.5 extends the 10-to-12 motion by half its
                            // length.
                            double lead = Mth.clamp(gameTick - before.interpolationTick(), 0, 1);
                            double fraction = lead / (before.interpolationTick() - beforeBefore.interpolationTick());
                            point.position.set(beforeBefore.position()).lerp(before.position(), 1 + fraction);
                        }
                    } else if (after != null) {
                        // Only later snapshots exist, so the point jumps to the earliest of them.
                        point.position.set(after.position());
                    }
                    continue;
                }

                // With before at tick 10, after at tick 12 and game tick 11, the factor is 0.5,
                // which gives the midpoint.
                double factor = (gameTick - before.interpolationTick()) / (after.interpolationTick() - before.interpolationTick());
                before.position().lerp(after.position(), factor, point.position);
            }
        }
    }

    /**
     * Holds every constructed instance, added by the constructor, for tickAll and clearAll to
     * walk.
     */
    private static final List<ClientStrands> ALL = new ArrayList<>();

    /// Advance every live feature's interpolation.
    public static void tickAll(double interpolationTick) {
        for (ClientStrands feature : ALL) feature.tickInterpolation(interpolationTick);
    }

    public static void clearAll() {
        for (ClientStrands feature : ALL) feature.clear();
    }

    /**
     * A ConcurrentHashMap, so all() and entries() return live views that reflect later puts and
     * removals.
     */
    private final Map<UUID, Strand> strands = new ConcurrentHashMap<>();

    public ClientStrands() {
        ALL.add(this);
    }

    /// Applies one received strand update; an empty point list removes the strand.
    public void accept(UUID id, int interpolationTick, boolean stopped, List<Vector3d> points, @Nullable StrandEnd start, @Nullable StrandEnd end) {
        if (points.isEmpty()) {
            this.strands.remove(id);
            return;
        }

        Strand strand = this.strands.computeIfAbsent(id, (key) -> new Strand());
        strand.stopped = stopped;
        // Anchors are overwritten only when non-null, so later updates may omit them.
        if (start != null) strand.start = start;
        if (end != null) strand.end = end;

        strand.accept(interpolationTick, points);
    }

    /// Advance interpolation for all strands.
    public void tickInterpolation(double interpolationTick) {
        for (Strand strand : this.strands.values()) {
            strand.tickInterpolation(interpolationTick);
        }
    }

    public Collection<Strand> all() {
        return this.strands.values();
    }

    public Collection<Map.Entry<UUID, Strand>> entries() {
        return this.strands.entrySet();
    }

    /**
     * Returns null for an unknown or removed id.
     */
    public Strand get(UUID id) {
        return this.strands.get(id);
    }

    public void clear() {
        this.strands.clear();
    }
}
