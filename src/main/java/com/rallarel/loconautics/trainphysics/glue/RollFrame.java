package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SeatBlend;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One carriage's side-roll frame for one tick: the rail reference, the seat
 * orientation, the hang point {@code gLocal} and the half gauge, plus the
 * seated and leaned poses built from them.
 */
public final class RollFrame {
    /** Rail reference point in world space. */
    public final Vector3d reference;

    /** Track facing: lateral = tangent x up. */
    public final Vector3d tangent;
    /**
     * Seat orientation toward the track facing; it carries up0 to the world up axis.
     */
    public final Quaterniond seat;

    /** Seated up axis in world space. */
    public final Vector3d up;

    /** World lateral axis, tangent x up. */
    public final Vector3d lateral;

    /** Carriage reference forward axis (local). */
    public final Vector3d forward0;

    /** Carriage reference up axis (local). */
    public final Vector3d up0;

    /** Local lateral axis, forward0 x up0. */
    public final Vector3d lateral0;

    /** Glue anchor in local space. */
    public final Vector3d anchorLocal;

    /** Hang point in local space, below the anchor along up0. */
    public final Vector3d gLocal;

    /** Half the rail gauge in blocks. */
    public final double half;

    private RollFrame(Vector3d reference, Vector3d tangent, Quaterniond seat, Vector3d forward0, Vector3d up0,
            Vector3d anchorLocal, double half) {
        this.reference = reference;
        this.tangent = tangent;
        this.seat = seat;
        this.forward0 = forward0;
        this.up0 = up0;
        this.up = seat.transform(new Vector3d(up0));
        // (tangent x up) normalized
        this.lateral = new Vector3d(tangent).cross(this.up).normalize();
        this.lateral0 = new Vector3d(forward0).cross(up0).normalize();
        this.anchorLocal = anchorLocal;
        this.gLocal = new Vector3d(anchorLocal).fma(-0.7163999999999999, up0);
        this.half = half;
    }

    /**
     * Build the frame, or {@code null} when the carriage, glue anchor,
     * reference or reference-frame vectors are missing.
     */
    public static RollFrame of(ServerSubLevel sub, SableTrain.Car car, Vector3d[] ref) {
        RailCarriage carriage = car.carriage();
        Vector3d anchor = RailSnap.glueAnchorLocal(sub, car);
        // Checked before ref is indexed. Callers must pass ref[0] as the position and ref[1] as
        // the tangent.
        if (carriage == null || anchor == null || ref == null) {
            return null;
        }
        Quaterniond seat = carriage.orientationTo(ref[1]);
        Vector3d forward0 = carriage.referenceForward();
        Vector3d up0 = carriage.referenceUp();
        if (forward0 == null || up0 == null) {
            return null;
        }
        return new RollFrame(new Vector3d(ref[0]), new Vector3d(ref[1]), seat, new Vector3d(forward0),
                new Vector3d(up0), anchor, RailGauge.halfGauge(carriage.trackMaterial()));
    }

    /** A wheel-side hinge point in local space: {@code side} half gauges off the hang point. */
    public Vector3d pointLocal(int side) {
        // Side -1 or +1 gives a wheel line, and 0 gives the hang point itself.
        return new Vector3d(gLocal).fma(side * half, lateral0);
    }

    /** The seated pose snapped to the rail, blended through {@link SeatBlend} and tweaked by the train's pose tweak. */
    public PoseTweak.Applied seatedLevel(ServerSubLevel sub, SableTrain train, boolean convergeLean) {
        Quaterniond seat = SeatBlend.q(sub.getUniqueId(), this.seat, convergeLean);
        PoseTweak.Applied level = PoseTweak.apply(sub, RailSnap.anchorTo(sub, anchorLocal, reference, seat),
                seat, forward0, train.poseTweak());
        // Only the position goes through SeatBlend a second time; the orientation is taken as
        // tweaked.
        return new PoseTweak.Applied(SeatBlend.pos(sub.getUniqueId(), level.position()), level.orientation());
    }


    /**
     * Rotates {@code level} by {@code lean} radians about {@code forward0}
     * while keeping the hang point {@code gLocal} fixed. A no-op at
     * (near) zero lean.
     */
    public PoseTweak.Applied leaned(ServerSubLevel sub, PoseTweak.Applied level, double lean) {
        if (Math.abs(lean) < 1.0e-7) {
            return level;
        }
        // The pivot is taken in the unrotated pose so that it stays put.
        Vector3d pivot = seatedPoint(sub, level, gLocal);
        Quaterniond lifted = new Quaterniond(level.orientation()).rotateAxis(lean, forward0.x, forward0.y, forward0.z);
        // Solves R(gLocal - rp) + position = pivot for position, using the mapping in seatedPoint.
        Vector3d position = pivot.sub(lifted.transform(new Vector3d(gLocal)
                .sub(sub.logicalPose().rotationPoint())));
        return new PoseTweak.Applied(position, lifted);
    }

    /** A local point carried through a seated pose. */
    public static Vector3d seatedPoint(ServerSubLevel sub, PoseTweak.Applied seated, Vector3d local) {
        Vector3d rp = sub.logicalPose().rotationPoint();
        return seated.orientation().transform(new Vector3d(local).sub(rp)).add(seated.position());
    }
}
