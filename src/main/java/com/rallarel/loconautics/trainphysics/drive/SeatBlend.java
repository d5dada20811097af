package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Per-sub-level blend state that glides a body's displayed pose from a seat pose to
 * its own pose instead of jumping.
 *
 * <p>Position and orientation offsets are kept separately; {@link #q} decays both and
 * {@link #pos} ends the blend once both are small enough.
 */
public final class SeatBlend {
    private SeatBlend() {}

    /** Clears the blend on cart events that invalidate it and prunes it for dead sub-levels. */
    public static final CartStateStore STORE = new CartStateStore() {
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent reason) {
            // Only events accepted by clears end the blend; others leave it running.
            if (clears(reason)) SeatBlend.end(subId);
        }

        @Override
        public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            SeatBlend.retain(liveSubs);
        }

        @Override
        public String describe(UUID trainId, UUID subId) {
            return SeatBlend.active(subId) ? "seat blend running" : "";
        }

        @Override
        public boolean clears(CartEvent reason) {
            return reason.moved() || reason == CartEvent.GHOSTED || reason == CartEvent.DERAILED
                    || reason == CartEvent.REMOVED;
        }
    };

    /** Position offset from the seat pose to the body, keyed by sub. */
    static final Map<UUID, Vector3d> SEAT_BLEND_POS = new HashMap<>();
    /** Rotation offset from the seat orientation to the body, keyed by sub. */
    static final Map<UUID, Quaterniond> SEAT_BLEND_Q = new HashMap<>();
    /** A plain exponential ease. */
    static final double SEAT_BLEND_RATE = 0.12;
    /**
     * Position offset length at or below which the position counts as settled.
     */
    static final double SEAT_BLEND_DONE = 0.02;
    /** The remaining turn below which the orientation counts as settled. */
    static final double SEAT_BLEND_DONE_TURN = Math.toRadians(0.25);
    /** Offsets longer than this are not blended. */
    static final double SEAT_BLEND_MAX = 2.0;

    /**
     * Start gliding this body's display from the given seat pose.
     *
     * @param curPos the seat position
     * @param curRot the seat orientation
     */
    public static void begin(ServerSubLevel sub, Vector3d curPos, Quaterniond curRot) {
        UUID subId = sub.getUniqueId();
        // Body minus seat, so seat plus offset is the body pose at the start.
        Vector3d offset = new Vector3d(sub.logicalPose().position()).sub(curPos);

        // Jumps over SEAT_BLEND_MAX snap; end also drops any blend already running for this sub.
        if (offset.length() > SEAT_BLEND_MAX) {
            end(subId);
        } else {
            SEAT_BLEND_POS.put(subId, offset);
            // inverse(seat) × body, so seat × err reproduces the body orientation.
            SEAT_BLEND_Q.put(subId, new Quaterniond(curRot).invert().mul(new Quaterniond(sub.logicalPose().orientation())).normalize());
        }
    }

    public static void end(UUID subId) {
        SEAT_BLEND_POS.remove(subId);
        SEAT_BLEND_Q.remove(subId);
    }

    /**
     * Blend a rotation. With {@code decay}, both offsets shrink by one step.
     */
    public static Quaterniond q(UUID subId, Quaterniond contractRot, boolean decay) {
        Quaterniond err = SEAT_BLEND_Q.get(subId);
        if (err == null) return contractRot;
        if (decay) {
            // Both maps are filled and cleared together, so a rotation entry means a position
            // entry exists. Each call with decay shrinks the offset by 12%: an offset of 1.0 falls
            // under SEAT_BLEND_DONE after 31 steps.
            SEAT_BLEND_POS.get(subId).mul(1.0 - SEAT_BLEND_RATE);
            err.slerp(new Quaterniond(), SEAT_BLEND_RATE).normalize();
        }
        // As err eases to identity, the result tends to contractRot.
        return new Quaterniond(contractRot).mul(err).normalize();
    }

    /**
     * Blend a position. Ends the blend once both offsets have settled.
     */
    public static Vector3d pos(UUID subId, Vector3d contractPos) {
        Vector3d offset = SEAT_BLEND_POS.get(subId);
        if (offset == null) return contractPos;
        Quaterniond turn = SEAT_BLEND_Q.get(subId);

        // Only this method ends a blend; q decays it but never removes it.
        if (offset.length() <= SEAT_BLEND_DONE
                && (turn == null || turnLeft(turn) <= SEAT_BLEND_DONE_TURN)) {
            end(subId);
            return contractPos;
        }
        return new Vector3d(contractPos).add(offset);
    }

    /**
     * Radians left on this turn, read off the quaternion's scalar part. cos(θ/2) = |w| and sign-free
     * since q and -q are the same rotation.
     */
    private static double turnLeft(Quaterniond turn) {
        // The clamp keeps rounding above 1 from making acos return NaN.
        return 2.0 * Math.acos(Math.min(1.0, Math.abs(turn.w)));
    }

    /**
     * Whether a seat blend is still running for this body.
     */
    public static boolean active(UUID subId) {
        return SEAT_BLEND_Q.containsKey(subId);
    }

    /** Drop everything for sub-levels that no longer exist. */
    public static void retain(Set<UUID> live) {
        SEAT_BLEND_POS.keySet().retainAll(live);
        SEAT_BLEND_Q.keySet().retainAll(live);
    }
}
