package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.BodyRef;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Debug logging for ropes: end offsets from their anchors, joint impulses while a
 * staff holds a body, and windowed changes of the centre-of-mass velocity of the
 * bodies a rope connects.
 */
public final class RopePullTrace {

    /**
     * Length of one sampling window, in game ticks.
     */
    private static final int WINDOW_TICKS = 20;
    /** Horizontal centre-of-mass velocity change over a window above which it is logged. */
    private static final double LOG_ABOVE = 0.02;
    /** End offset from the anchor above which the ends line is logged. */
    private static final double ENDS_ABOVE = 0.05;

    /**
     * Minimum number of game ticks between two ends lines for the same rope.
     */
    private static final long LOG_GAP_TICKS = 10;

    private record Snap(long tick, double worst) {}

    private static final class Window {
        /**
         * Long.MIN_VALUE marks a window that has not started yet.
         */
        long startTick = Long.MIN_VALUE;
        final Vector3d startCom = new Vector3d();
        double maxExtension;
    }

    private static final Map<UUID, Window> WINDOWS = new HashMap<>();
    /**
     * Updated through merge, so concurrent notes for one body combine atomically.
     */
    private static final Map<UUID, Snap> SNAPS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ENDS_LOGGED = new HashMap<>();
    /** Last tick a solve line was logged per rope. */
    private static final Map<UUID, Long> SOLVE_LOGGED = new HashMap<>();

    private RopePullTrace() {}

    /** Records a snap distance for a body, keeping the worst one seen within the same tick. */
    public static void noteSnap(ServerSubLevel body, double distance) {
        long tick = body.getLevel().getGameTime();
        // Notes of 0.3 and then 0.5 at tick 100 keep 0.5. A note at tick 101 replaces that with
        // its own distance.
        SNAPS.merge(body.getUniqueId(), new Snap(tick, distance),
                (old, now) -> old.tick() == now.tick()
                        ? new Snap(tick, Math.max(old.worst(), now.worst())) : now);
    }

    /** Logs both end offsets of a rope when either exceeds {@link #ENDS_ABOVE}, at most once per gap. */
    public static void ends(AttachedRopePhysicsObject rope, ServerLevel level) {
        List<Vector3d> points = rope.getPoints();
        if (points.size() < 2) return;
        double startOff = endOffset(rope, level, RopeHandle.AttachmentPoint.START, points.get(0));
        double endOff = endOffset(rope, level, RopeHandle.AttachmentPoint.END, points.get(points.size() - 1));
        long now = level.getGameTime();
        // Unknown offsets (NaN) count as zero.
        if (Math.max(Double.isNaN(startOff) ? 0 : startOff, Double.isNaN(endOff) ? 0 : endOff)
                < ENDS_ABOVE) return;
        // The default lies far in the past without overflowing the subtraction.
        if (now - ENDS_LOGGED.getOrDefault(rope.getUUID(), Long.MIN_VALUE / 2) < LOG_GAP_TICKS) return;
        // The gap is measured from the last line actually logged.
        ENDS_LOGGED.put(rope.getUUID(), now);
        StrandEnd startEnd = rope.endOf(RopeHandle.AttachmentPoint.START);
        StrandEnd endEnd = rope.endOf(RopeHandle.AttachmentPoint.END);
        LoconauticsConstants.LOGGER.info(String.format(Locale.ROOT,
                "[ropeforce] ends %s rope=%s startOff=%.3f endOff=%.3f len=%.3f "
                        + "start=[%s] end=[%s]",
                rope.getClass().getSimpleName(), LogFormat.shortId(rope.getUUID()),
                startOff, endOff, rope.getCurrentExtension(),
                bodyInfo(level, startEnd == null ? null : startEnd.subLevelId(), now),
                bodyInfo(level, endEnd == null ? null : endEnd.subLevelId(), now)));
    }

    /** World-space distance between an end's anchor and its actual point, or NaN if unknown. */
    private static double endOffset(AttachedRopePhysicsObject rope, ServerLevel level,
                                    RopeHandle.AttachmentPoint point, Vector3d actual) {
        AttachedRopePhysicsObject.Attachment att = rope.attachments.get(point);
        // A missing attachment or an absent body gives NaN, which ends treats as zero.
        if (att == null) return Double.NaN;
        BodyRef body = BodyRef.of(level, att.subLevelId());
        if (body.absent()) return Double.NaN;
        Vector3d anchor = rope.holderPoint(level, att, body.sub());
        // The holder point is local to the body, so it is moved to world space to compare with the
        // rope point. World-attached ends keep it as it is.
        if (body.sub() != null) anchor = body.sub().logicalPose().transformPosition(anchor, new Vector3d());
        return anchor.distance(actual);
    }

    private static String bodyInfo(ServerLevel level, @Nullable UUID id, long now) {
        ServerSubLevel sub = BodyRef.of(level, id).sub();
        if (sub == null) return "world";
        Snap snap = SNAPS.get(id);
        // A snap counts only if it was noted this tick or the previous one; older snaps show as 0.
        double snapped = snap == null || now - snap.tick() > 1 ? 0 : snap.worst();
        return String.format(Locale.ROOT, "%s snap=%.3f staff=%s speed=%.2f", LogFormat.shortId(id),
                snapped, ExternalForceDerail.staffHolds(sub), velocityOf(sub).length());
    }

    /** Logs the rope's joint impulse once per tick while a staff holds either body. */
    private static void solve(AttachedRopePhysicsObject rope, ServerSubLevel a, ServerSubLevel b, long now) {
        if (!ExternalForceDerail.staffHolds(a) && !ExternalForceDerail.staffHolds(b)) return;
        // At most one line per rope per game tick, however often this is called.
        if (SOLVE_LOGGED.getOrDefault(rope.getUUID(), Long.MIN_VALUE) == now) return;
        SOLVE_LOGGED.put(rope.getUUID(), now);
        Vector3d linear = new Vector3d();
        // Only the linear impulse is logged; the angular one is discarded.
        rope.jointImpulses(linear, new Vector3d());
        LoconauticsConstants.LOGGER.info(String.format(Locale.ROOT,
                "[ropeforce] solve %s rope=%s a=%s staff=%s vx=%.2f b=%s staff=%s vx=%.2f"
                        + " len=%.3f joint=%s jointImpulse=%.3f",
                rope.getClass().getSimpleName(), LogFormat.shortId(rope.getUUID()),
                LogFormat.shortId(a.getUniqueId()), ExternalForceDerail.staffHolds(a),
                velocityOf(a).x, LogFormat.shortId(b.getUniqueId()),
                ExternalForceDerail.staffHolds(b), velocityOf(b).x,
                rope.getCurrentExtension(), rope.constraintLive(), linear.length()));
    }

    static void sample(AttachedRopePhysicsObject rope, ServerLevel level) {
        StrandEnd startEnd = rope.endOf(RopeHandle.AttachmentPoint.START);
        StrandEnd endEnd = rope.endOf(RopeHandle.AttachmentPoint.END);
        // Both ends must sit on loaded sub-levels. Ropes with a world-anchored end are not traced.
        if (startEnd == null || endEnd == null) return;
        ServerSubLevel a = BodyRef.of(level, startEnd.subLevelId()).sub();
        ServerSubLevel b = BodyRef.of(level, endEnd.subLevelId()).sub();
        if (a == null || b == null) return;
        boolean same = a == b;

        // Only ropes on one body or between bodies of the same consist are traced.
        if (!same
                && !TrainConsist.connectedSubLevels(level, a.getUniqueId()).contains(b.getUniqueId())) {
            return;
        }
        long now = level.getGameTime();
        // Runs before the window check, so solve lines are not limited to window boundaries.
        solve(rope, a, b, now);
        Window w = WINDOWS.computeIfAbsent(rope.getUUID(), id -> new Window());
        Vector3d com = centerVelocity(a, b, same);
        // The maximum extension covers every sample in the window, the first one included.
        w.maxExtension = Math.max(w.maxExtension, rope.getCurrentExtension());
        // The first sample only opens the window and logs nothing.
        if (w.startTick == Long.MIN_VALUE) {
            w.startTick = now;
            w.startCom.set(com);
            return;
        }
        if (now - w.startTick < WINDOW_TICKS) return;
        // Only x and z count; vertical change is ignored. From (0.10, 0, 0) to (0.13, 0, 0.04)
        // gives 0.05, which is above 0.02 and is logged.
        double dvHorizontal = Math.hypot(com.x - w.startCom.x, com.z - w.startCom.z);
        if (dvHorizontal > LOG_ABOVE) {
            LoconauticsConstants.LOGGER.info(String.format(Locale.ROOT,
                    "[ropepull] %s rope=%s relation=%s bodies=%s/%s massA=%.1f massB=%.1f"
                            + " comDvHorizontal=%.4f comVel=(%.3f,%.3f,%.3f)"
                            + " len=%.3f maxLen=%.3f joint=%s pts=%d",
                    rope.getClass().getSimpleName(), LogFormat.shortId(rope.getUUID()),
                    same ? "SAME_BODY" : "COUPLED", LogFormat.shortId(a.getUniqueId()),
                    LogFormat.shortId(b.getUniqueId()), a.getMassTracker().getMass(),
                    b.getMassTracker().getMass(), dvHorizontal, com.x, com.y, com.z,
                    rope.getCurrentExtension(), w.maxExtension, rope.constraintLive(),
                    rope.getPoints().size()));
        }
        // The window restarts after each full window, whether or not it logged.
        w.startTick = now;
        w.startCom.set(com);
        w.maxExtension = 0;
    }

    /** Mass-weighted linear velocity of the two bodies, or the single body's velocity when they are the same. */
    private static Vector3d centerVelocity(ServerSubLevel a, ServerSubLevel b, boolean same) {
        Vector3d va = velocityOf(a);
        // For a single body its own velocity is returned, unweighted.
        if (same) return va;
        double ma = a.getMassTracker().getMass();
        double mb = b.getMassTracker().getMass();
        // The mass sum is floored to avoid dividing by zero. For example, masses 30 and 10 with x
        // velocities 2 and 6 give 3.
        double total = Math.max(1.0e-6, ma + mb);
        // va is a fresh vector from velocityOf, so scaling it in place touches no body state.
        return va.mul(ma / total).add(velocityOf(b).mul(mb / total));
    }

    private static Vector3d velocityOf(@Nullable ServerSubLevel body) {
        Vector3d velocity = new Vector3d();
        RigidBodyHandle handle = body == null ? null : RigidBodyHandle.of(body);
        // A null body or an invalid handle gives a zero velocity.
        if (handle != null && handle.isValid()) handle.getLinearVelocity(velocity);
        return velocity;
    }

}
