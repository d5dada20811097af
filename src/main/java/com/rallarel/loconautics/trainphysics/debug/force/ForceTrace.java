package com.rallarel.loconautics.trainphysics.debug.force;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.DiagnosticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.DebugLines;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.glue.RailGlue;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The force audit. Every push booked against a train's sub-level is recorded as a
 * velocity change with its source, and each physics substep is measured against
 * what was booked:
 *
 * <pre>
 *   pre-substep     measure velocity v1, reset the substep's booked dv
 *   booking         every impulse or dv adds to the booked dv and to the ledger
 *   Sable           integrates
 *   post-substep    measure velocity v2
 *   residual        (v2 - v1) - booked - g*dt, booked as SOLVER when above noise
 * </pre>
 *
 * <p>At the end of a game tick the whole-tick velocity change is compared with
 * {@link #anomalyDeltaV} and {@link #anomalySpin}; an anomalous tick dumps its
 * worst pushes to chat and the log, a calm one only announces sources past
 * {@link #chatDeltaV}.
 */
public final class ForceTrace {

    /** Whether reports are also sent to players in chat. */
    public static boolean chat = false;
    /** Per-source dv over one tick (blocks per second) that is announced in chat. */
    public static double chatDeltaV = 1.0;
    /**
     * Total dv (blocks per second) within one game tick on one sub-level that
     * triggers a full dump of the tick's ledger.
     */
    public static double anomalyDeltaV = 4.0;
    /** Change in angular velocity (rad/s) within one tick that also triggers a dump. */
    public static double anomalySpin = 2.5;

    /** Residuals and pushes below this (blocks/s) are treated as noise. */
    private static final double NOISE = 0.01;

    /** Ticks a sub-level keeps its force history for {@code why} and {@code top}. */
    private static final int HISTORY_TICKS = 40 * 2;
    /** Entries a dump prints per anomalous tick. */
    private static final int DUMP_LINES = 12;
    /**
     * Arrow length in blocks per b/s of dv, so a 2 b/s push draws a 1 block arrow.
     */
    private static final double ARROW_SCALE = 0.5;
    private static final int ARROW_TTL = 40;

    private ForceTrace() {
    }

    /** One booked push, or what the solver did beyond ours. */
    public record Entry(long gameTime, int substep, ForceSource source, Vector3d deltaV, Vector3d point, String detail) {
        public double magnitude() {
            return deltaV.length();
        }
    }

    /** Per-sub-level ledger, kept across the substeps of one game tick. */
    private static final class Ledger {
        /** The current game tick's entries, every one stamped with its substep. */
        final List<Entry> tick = new ArrayList<>();
        /** Completed ticks, newest last. */
        final Deque<List<Entry>> history = new ArrayDeque<>();
        // Per-substep baseline velocity and the dv booked during the substep.
        final Vector3d substepStart = new Vector3d();
        /**
         * Only record adds here, so note entries never count as booked dv.
         */
        final Vector3d substepOurs = new Vector3d();
        // Set once a substep baseline has been taken.
        boolean sampled;
        // Per-game-tick baseline velocity and spin.
        final Vector3d tickStart = new Vector3d();
        final Vector3d tickStartSpin = new Vector3d();
        /** Substep counter within the current game tick. */
        int substep;
        /** Game tick the current substep count belongs to. */
        long stamp = Long.MIN_VALUE;
        /** Last read mass, used to turn impulses into dv and printed by {@code why}. */
        double mass = 1.0;
        /**
         * Per source: summed commanded dv, summed measured dv and the number of
         * substeps where that source was the only one that fired.
         */
        final Map<ForceSource, double[]> calibration = new EnumMap<>(ForceSource.class);
    }

    /**
     * Keyed by sub-level UUID. Only preSubstep creates a ledger, so pushes booked for a car before
     * its first substep are dropped. Only reset and forget remove ledgers.
     */
    private static final Map<UUID, Ledger> LEDGERS = new HashMap<>();

    // ===== wiring ===========================================================

    public static boolean enabled() {
        return DiagnosticsConfig.Channel.FORCE.enabled();
    }

    public static boolean lines() {
        return DiagnosticsConfig.Channel.FORCE_LINES.enabled();
    }

    public static void register() {
        // Both hooks fire once per physics substep, so they run several times per game tick. pre
        // takes the baseline before Sable integrates and post measures after.
        SableEventPlatform.INSTANCE.onPhysicsTick(ForceTrace::preSubstep);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(ForceTrace::postSubstep);
    }

    private static Ledger ledgerOf(ServerSubLevel sub) {
        // A null sub-level yields no ledger, which turns every booking call into a no-op.
        return sub == null ? null : LEDGERS.get(sub.getUniqueId());
    }

    // ===== booking ==========================================================

    /**
     * Books a linear impulse (kg*blocks/s). It should be the vector actually
     * applied to the body, because the residual is measured against what was
     * booked.
     */
    public static void impulse(ServerSubLevel sub, ForceSource source,
                               Vector3dc worldImpulse, Vector3dc worldPoint, String detail) {
        // The channel check comes first, so with tracing off a booking costs only a config read.
        Ledger ledger = enabled() ? ledgerOf(sub) : null;
        if (ledger == null || worldImpulse == null) {
            return;
        }
        // Turn the impulse into a velocity change with the current mass.
        Vector3d deltaV = new Vector3d(worldImpulse).mul(1.0 / Math.max(1.0e-6, ledger.mass));
        // The mass floor keeps the division finite. An impulse of 500 on a mass of 250 books 2
        // b/s. The new vector is stored in the Entry, so it is not reused.
        record(ledger, sub, source, deltaV, worldPoint, detail);
    }

    /** Books a velocity change directly. */
    public static void deltaV(ServerSubLevel sub, ForceSource source,
                              Vector3dc worldDeltaV, Vector3dc worldPoint, String detail) {
        Ledger ledger = enabled() ? ledgerOf(sub) : null;
        if (ledger == null || worldDeltaV == null) {
            return;
        }
        // Copied because the Entry keeps the vector and the caller's may change later.
        record(ledger, sub, source, new Vector3d(worldDeltaV), worldPoint, detail);
    }

    /**
     * Records a reason at zero dv, without adding to the substep's booked dv.
     */
    public static void note(ServerSubLevel sub, ForceSource source, Vector3dc worldPoint, String detail) {
        Ledger ledger = enabled() ? ledgerOf(sub) : null;
        if (ledger == null) {
            return;
        }
        // Zero dv shows the reason in why and top but stays out of the booked sum. It can never
        // pass NOISE in calibrate.
        ledger.tick.add(new Entry(stampOf(sub), ledger.substep, source, new Vector3d(),
                worldPoint == null ? null : new Vector3d(worldPoint), detail));
    }

    private static void record(Ledger ledger, ServerSubLevel sub, ForceSource source,
                               Vector3d deltaV, Vector3dc worldPoint, String detail) {
        ledger.substepOurs.add(deltaV);
        ledger.tick.add(new Entry(stampOf(sub), ledger.substep, source, deltaV,
                worldPoint == null ? null : new Vector3d(worldPoint), detail));
        // 0.0001 squared is 0.01 b/s of length, the same as NOISE, so noise draws no arrow.
        if (lines() && deltaV.lengthSquared() > 0.0001
                && worldPoint != null) {
            Vec3 from = new Vec3(worldPoint.x(), worldPoint.y(), worldPoint.z());
            Vec3 to = from.add(deltaV.x * ARROW_SCALE, deltaV.y * ARROW_SCALE, deltaV.z * ARROW_SCALE);
            // Arrows are keyed by car and source.
            DebugLines.arrow(sub.getLevel(),
                    "force:" + LogFormat.shortId(sub.getUniqueId()) + ":" + source.name(),
                    from, to, source.color(), 0.125f, ARROW_TTL);
        }
    }

    /**
     * A sub-level without a level stamps its entries 0.
     */
    private static long stampOf(ServerSubLevel sub) {
        return sub.getLevel() == null ? 0L : sub.getLevel().getGameTime();
    }

    // ===== substep measurement ==============================================

    private static void preSubstep(SubLevelPhysicsSystem system, double timeStep) {
        if (!enabled()) {
            return;
        }
        forEachBody(system.getLevel(), (train, sub) -> {
            Ledger ledger = LEDGERS.computeIfAbsent(sub.getUniqueId(), id -> new Ledger());
            RigidBodyHandle body = RigidBodyHandle.of(sub);
            if (body == null) {
                return;
            }
            long stamp = sub.getLevel().getGameTime();
            // stamp starts at Long.MIN_VALUE, so the very first substep always takes a tick
            // baseline.
            if (ledger.stamp != stamp) {
                // The first substep of a game tick takes the tick's baseline.
                ledger.stamp = stamp;
                ledger.substep = 0;
                body.getLinearVelocity(ledger.tickStart);
                body.getAngularVelocity(ledger.tickStartSpin);
            }
            // Substeps are numbered from 1 within a game tick.
            ledger.substep++;
            // Read every substep so impulses are divided by the mass in force now.
            MassData mass = sub.getMassTracker();
            // A missing, invalid or non-positive mass falls back to 1.0, which makes dv equal to
            // the impulse.
            ledger.mass = mass != null && !mass.isInvalid() && mass.getMass() > 0.0 ? mass.getMass() : 1.0;
            body.getLinearVelocity(ledger.substepStart);
            // Zeroing here scopes the booked sum to this one substep.
            ledger.substepOurs.zero();
            ledger.sampled = true;
        });
    }

    private static void postSubstep(SubLevelPhysicsSystem system, double timeStep) {
        if (!enabled()) {
            return;
        }
        ServerLevel level = system.getLevel();
        Vector3d gravity = DimensionPhysicsData.getGravity(level);
        forEachBody(level, (train, sub) -> {
            Ledger ledger = ledgerOf(sub);
            // sampled guards against measuring a body that never had a pre-substep baseline.
            RigidBodyHandle body = ledger == null || !ledger.sampled ? null : RigidBodyHandle.of(sub);
            if (body == null) {
                return;
            }
            Vector3d endVelocity = body.getLinearVelocity(new Vector3d());
            Vector3d measured = endVelocity.sub(ledger.substepStart);
            // Whatever changed beyond the booked dv and gravity over the substep.
            Vector3d residual = new Vector3d(measured).sub(ledger.substepOurs)
                    .sub(gravity.x * timeStep, gravity.y * timeStep, gravity.z * timeStep);
            // Calibration runs before the noise check, so clean substeps count even when the
            // residual is negligible.
            calibrate(ledger, measured);
            // Example with gravity (0,-10,0) and dt 0.01: measured (0,-0.1,1), booked (0,0,1),
            // g*dt (0,-0.1,0), residual 0, so nothing is booked.
            if (residual.length() <= NOISE) {
                return;
            }
            // The residual has no known point of application, so it is drawn at the body's
            // position.
            record(ledger, sub, ForceSource.SOLVER, residual, SubLevelData.position(sub),
                    solverDetail(train, sub, measured));
        });
    }

    /**
     * Books the commanded-versus-delivered pair for the clean substeps, where one
     * source owns the whole step.
     */
    private static void calibrate(Ledger ledger, Vector3d measured) {
        // Only this substep's own entries count, excluding SOLVER and anything at or below NOISE.
        EnumSet<ForceSource> fired = EnumSet.noneOf(ForceSource.class);
        for (Entry entry : ledger.tick) {
            if (entry.substep() == ledger.substep && entry.source() != ForceSource.SOLVER
                    && entry.magnitude() > NOISE) {
                fired.add(entry.source());
            }
        }
        double commanded = ledger.substepOurs.length();
        // A pair is kept only when exactly one source fired. measured is the raw velocity change,
        // gravity included.
        if (fired.size() == 1 && commanded > NOISE) {
            ForceSource only = fired.iterator().next();
            double[] sum = ledger.calibration.computeIfAbsent(only, source -> new double[3]);
            sum[0] += commanded;
            sum[1] += measured.length();
            sum[2] += 1.0;
        }
    }

    private static String solverDetail(SableTrain train, ServerSubLevel sub, Vector3d measured) {
        StringBuilder out = new StringBuilder();
        out.append("glue=").append(RailGlue.glueModeOf(sub));
        out.append(" measured=").append(f(measured.length()));
        if (train != null) {
            out.append(" derailed=").append(train.isDerailed())
                    .append(" offTrack=").append(train.offTrackBogeyCount())
                    .append(" railSpeed=").append(f(train.speed() * 20.0));
        }
        return out.toString();
    }

    // ===== watchdog ==========================================================

    /**
     * Closes the game tick: reports it, moves its entries into the history and
     * clears it.
     */
    public static void tickEnd(ServerLevel level) {
        if (!enabled()) {
            return;
        }
        forEachBody(level, (train, sub) -> {
            Ledger ledger = ledgerOf(sub);
            // A tick with no entries is neither reported nor added to history, so history counts
            // only ticks that booked something.
            if (ledger == null || ledger.tick.isEmpty()) {
                return;
            }
            RigidBodyHandle body = RigidBodyHandle.of(sub);
            // Whole-tick velocity and spin change.
            Vector3d total = body == null ? new Vector3d()
                    : body.getLinearVelocity(new Vector3d()).sub(ledger.tickStart);
            Vector3d spin = body == null ? new Vector3d()
                    : body.getAngularVelocity(new Vector3d()).sub(ledger.tickStartSpin);
            report(train, sub, ledger, total, spin);
            // Snapshot, because the tick list is cleared and reused below.
            ledger.history.addLast(List.copyOf(ledger.tick));
            // History keeps at most HISTORY_TICKS completed ticks and drops the oldest first.
            while (ledger.history.size() > HISTORY_TICKS) {
                ledger.history.removeFirst();
            }
            ledger.tick.clear();
        });
    }

    private static void report(SableTrain train, ServerSubLevel sub, Ledger ledger,
                               Vector3d total, Vector3d spin) {
        // Both tests use >=, so a threshold of 0 makes every tick with entries anomalous.
        boolean anomaly = total.length() >= anomalyDeltaV || spin.length() >= anomalySpin;
        Map<ForceSource, Vector3d> bySource = new EnumMap<>(ForceSource.class);
        for (Entry entry : ledger.tick) {
            // Vectors are summed, so opposite pushes from one source cancel in the totals.
            bySource.computeIfAbsent(entry.source(), k -> new Vector3d()).add(entry.deltaV());
        }
        if (anomaly) {
            dump(train, sub, ledger, total, spin, bySource);
            return;
        }
        // On a calm tick only sources past the chat threshold are announced.
        for (Map.Entry<ForceSource, Vector3d> hit : bySource.entrySet()) {
            // The sum is tested, not single entries. A source exactly at chatDeltaV is announced.
            if (hit.getValue().length() < chatDeltaV) {
                continue;
            }
            say(sub, String.format(Locale.ROOT, "%s %s dv=%s dir=%s over %s b/s total",
                    LogFormat.shortId(sub.getUniqueId()), hit.getKey().label(),
                    f(hit.getValue().length()), dir(hit.getValue()), f(total.length())));
        }
    }

    private static void dump(SableTrain train, ServerSubLevel sub, Ledger ledger, Vector3d total,
                             Vector3d spin, Map<ForceSource, Vector3d> bySource) {
        // tickStart + total is the current velocity, so the head reads start speed to end speed.
        String head = String.format(Locale.ROOT, "%s went from %s to %s b/s in one tick, spin %s rad/s, %d pushes",
                LogFormat.shortId(sub.getUniqueId()), f(ledger.tickStart.length()),
                f(new Vector3d(ledger.tickStart).add(total).length()), f(spin.length()), ledger.tick.size());
        say(sub, head);
        LoconauticsConstants.TRACE.warn("[force] ANOMALY {}", head);
        List<Entry> worst = new ArrayList<>(ledger.tick);
        // Sorted by descending magnitude, so zero-dv notes sink to the bottom.
        worst.sort((a, b) -> Double.compare(b.magnitude(), a.magnitude()));
        for (Entry entry : worst.subList(0, Math.min(DUMP_LINES, worst.size()))) {
            String line = describe(entry);
            say(sub, "  " + line);
            LoconauticsConstants.TRACE.warn("[force]   {}", line);
        }
        for (Map.Entry<ForceSource, Vector3d> hit : bySource.entrySet()) {
            LoconauticsConstants.TRACE.warn("[force]   total {} dv={} dir={}", hit.getKey().label(),
                    f(hit.getValue().length()), dir(hit.getValue()));
        }
        // Train state goes to the log only, never to chat.
        if (train != null) {
            LoconauticsConstants.TRACE.warn("[force]   train={} derailed={} powered={} braked={} target={} b/s offTrack={}",
                    LogFormat.shortId(train.id()), train.isDerailed(), train.isPowered(),
                    train.isBraked(), f(train.targetSpeed() * 20.0), train.offTrackBogeyCount());
        }
    }

    private static String describe(Entry entry) {
        // "s" prefixes the substep number within the tick.
        return String.format(Locale.ROOT, "s%d %s dv=%s dir=%s at=%s %s", entry.substep(),
                entry.source().label(), f(entry.magnitude()), dir(entry.deltaV()),
                entry.point() == null ? "-" : xz(entry.point()),
                entry.detail() == null ? "" : entry.detail());
    }

    // ===== queries ==========================================================

    /** Every force booked in the last completed tick, or the current one if none is. */
    public static List<String> why(SableTrain train) {
        List<String> out = new ArrayList<>();
        ServerSubLevel sub = subOf(train);
        Ledger ledger = ledgerOf(sub);
        if (ledger == null) {
            out.add("no ledger for that car, is /dbgloco force on");
            return out;
        }
        // peekLast is the newest completed tick. Before any tick closes, the live one is shown.
        List<Entry> last = ledger.history.isEmpty() ? ledger.tick : ledger.history.peekLast();
        out.add(LogFormat.shortId(sub.getUniqueId()) + " last full tick, " + last.size()
                + " pushes, mass " + f(ledger.mass));
        for (Entry entry : last) {
            out.add("  " + describe(entry));
        }
        return out;
    }

    /** The largest pushes over the whole history and the current tick. */
    public static List<String> top(SableTrain train) {
        List<String> out = new ArrayList<>();
        ServerSubLevel sub = subOf(train);
        Ledger ledger = ledgerOf(sub);
        if (ledger == null) {
            out.add("no ledger for that car, is /dbgloco force on");
            return out;
        }
        List<Entry> all = new ArrayList<>();
        for (List<Entry> tick : ledger.history) {
            all.addAll(tick);
        }
        all.addAll(ledger.tick);
        // Spans up to HISTORY_TICKS completed ticks plus the live tick, capped at DUMP_LINES
        // lines.
        all.sort((a, b) -> Double.compare(b.magnitude(), a.magnitude()));
        out.add(LogFormat.shortId(sub.getUniqueId()) + " worst pushes over the last "
                + ledger.history.size() + " ticks");
        for (Entry entry : all.subList(0, Math.min(DUMP_LINES, all.size()))) {
            out.add("  t" + entry.gameTime() + " " + describe(entry));
        }
        return out;
    }

    /** The measured calibration table, one line per source. */
    public static List<String> calibration(SableTrain train) {
        List<String> out = new ArrayList<>();
        Ledger ledger = ledgerOf(subOf(train));
        if (ledger == null || ledger.calibration.isEmpty()) {
            out.add("nothing measured yet, drive the car with /dbgloco force on");
            return out;
        }
        for (Map.Entry<ForceSource, double[]> hit : ledger.calibration.entrySet()) {
            double[] sum = hit.getValue();
            // The ratio is NaN when almost nothing was commanded. Example: commanded 10, measured
            // 9 gives 0.900.
            double ratio = sum[0] <= 1.0e-9 ? Double.NaN : sum[1] / sum[0];
            out.add(String.format(Locale.ROOT, "  %s commanded=%s measured=%s ratio=%s over %d clean substeps",
                    hit.getKey().label(), f(sum[0]), f(sum[1]), f(ratio), (int) sum[2]));
        }
        return out;
    }

    // ===== housekeeping =====================================================

    public static void reset() {
        // These values must match the field initializers, since the command promises the baked
        // thresholds back.
        LEDGERS.clear();
        chatDeltaV = 1.0;
        anomalyDeltaV = 4.0;
        anomalySpin = 2.5;
    }

    public static void forget(Set<UUID> liveSubLevels) {
        // Any ledger whose UUID is not in the set is dropped, together with its history and
        // calibration.
        LEDGERS.keySet().retainAll(liveSubLevels);
    }

    // ===== plumbing =========================================================

    private static ServerSubLevel subOf(SableTrain train) {
        // A null train or car resolves to no sub-level and hence no ledger.
        return train == null || train.car() == null ? null
                : SubLevelData.resolve(train.level(), train.car().subLevelId());
    }

    private static void say(ServerSubLevel sub, String message) {
        ServerLevel level = sub.getLevel();
        // Chat needs both the chat flag and debug output. Messages go to every player in the
        // level, not only the one who asked.
        if (!chat || level == null || !DiagnosticsConfig.debugOutput()) {
            return;
        }
        Component text = Component.literal("[force] " + message);
        for (ServerPlayer player : level.players()) {
            player.sendSystemMessage(text);
        }
    }

    @FunctionalInterface
    private interface BodyAction {
        void run(SableTrain train, ServerSubLevel sub);
    }

    /**
     * Ghost trains, trains in other levels and removed sub-levels are skipped.
     */
    private static void forEachBody(ServerLevel level, BodyAction action) {
        if (level == null) {
            return;
        }
        for (SableTrain train : SableTrainRegistry.all()) {
            if (train.level() != level || train.car() == null || train.isGhost()) {
                continue;
            }
            ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
            if (sub != null && !sub.isRemoved()) {
                action.run(train, sub);
            }
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server locale.
     */
    static String f(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }

    private static String dir(Vector3dc v) {
        double length = v.length();
        // A zero vector prints as (0,0,0) instead of dividing by zero.
        if (length < 1.0e-9) {
            return "(0,0,0)";
        }
        return String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", v.x() / length, v.y() / length, v.z() / length);
    }

    /**
     * Prints x, y and z to one decimal.
     */
    private static String xz(Vector3dc v) {
        return String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)", v.x(), v.y(), v.z());
    }
}
