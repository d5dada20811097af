/*
 * Builds a car's horizontal oriented box, made of a centre, a unit heading (ax, az), a half
 * length, a half width and a height, and measures how far two such boxes overlap. `of` builds it
 * from the rails when the car is neither derailed nor in physics mode, and otherwise from its
 * physics body's plot bounds. The rail path uses fixed guesses when the train has no recorded
 * extent. `overlapDepth` first rejects pairs by vertical gap and by bounding circles, then runs a
 * separating-axis test on the four box axes, with half widths clipped to WIDTH_CLIP.
 */
package com.rallarel.loconautics.trainphysics.spacing;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * A car's horizontal footprint at this instant, taken from the rails while the car is railed
 * and from its physics body otherwise.
 */
public record Footprint(
        SableTrain train, ServerLevel level,
        double x, double y, double z,
        double ax, double az,
        double halfLength, double halfWidth, double height
) {
    private static final double UNKNOWN_OVERHANG = 3.0;

    private static final double UNKNOWN_HALF_WIDTH = 1.5;

    private static final double UNKNOWN_HEIGHT = 4.0;

    static final double WIDTH_CLIP = 1.4;

    static final double VERTICAL_REACH = 2.0;

    public static Footprint of(SableTrain train) {
        var level = train.level();
        var car = train.car();
        // No footprint can be placed without a level, a car and a sub-level id, so null is
        // returned.
        if (level == null || car == null || car.subLevelId() == null) {
            return null;
        }
        boolean railed = !train.isDerailed() && !train.isPhysics();
        if (!railed) {
            var sub = SubLevelData.resolve(level, car.subLevelId());
            return sub == null ? null : ofBody(train, level, sub);
        }
        return ofRails(train, level, car);
    }

    private static Footprint ofRails(SableTrain train, ServerLevel level, SableTrain.Car car) {
        if (car.carriage() == null) {
            return null;
        }
        // A footprint from rails is built only when every bogey has a rail.
        for (var bogey : car.bogeys()) {
            if (bogey.rail() == null) {
                return null;
            }
        }
        // When a reference is returned, its first vector is the centre and its second gives the
        // heading. Otherwise the carriage's own centre and forward vector are used.
        var ref = TrainRailAdvance.bogeyReference(null, car);
        Vector3d mid;
        double dx, dz;
        if (ref != null) {
            mid = ref[0];
            dx = ref[1].x;
            dz = ref[1].z;
        } else {
            mid = car.carriage().center();
            var forward = car.carriage().forward();
            dx = forward.x;
            dz = forward.z;
        }
        if (mid == null) {
            return null;
        }
        double flat = Math.sqrt(dx * dx + dz * dz);
        // A heading with no horizontal part falls back to +X, so the division below never goes
        // near zero.
        if (flat < 1e-6) {
            dx = 1.0;
            dz = 0.0;
            flat = 1.0;
        }
        // Bogey spacing is at least 1. With spacing 10 and no extent, the half length is 5 + 3 =
        // 8. With an extent whose half length is 4, it is max(5, 4) = 5.
        double spacing = Math.max(1.0, car.carriage().bogeySpacing());
        var extent = train.extent();
        double halfLength = extent == null
                ? spacing * 0.5 + UNKNOWN_OVERHANG
                : Math.max(spacing * 0.5, extent.halfLength());
        double halfWidth = extent == null ? UNKNOWN_HALF_WIDTH : extent.halfWidth();
        double height = extent == null ? UNKNOWN_HEIGHT : extent.height();
        return new Footprint(
                train, level,
                mid.x, mid.y, mid.z,
                dx / flat, dz / flat,
                halfLength, halfWidth, height
        );
    }

    private static Footprint ofBody(SableTrain train, ServerLevel level, ServerSubLevel sub) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        // Bounds are inclusive block indices, so min 0 and max 7 span 8 blocks.
        double spanX = box.maxX() + 1.0 - box.minX();
        double spanZ = box.maxZ() + 1.0 - box.minZ();
        // The longer horizontal span is taken as the car's length axis, and a tie picks X.
        boolean alongX = spanX >= spanZ;
        var center = SubLevelData.worldOf(sub, new Vector3d(
                (box.minX() + box.maxX() + 1.0) * 0.5,
                (box.minY() + box.maxY() + 1.0) * 0.5,
                (box.minZ() + box.maxZ() + 1.0) * 0.5
        ));
        var axis = SubLevelData.directionOf(
                sub, new Vector3d(alongX ? 1.0 : 0.0, 0.0, alongX ? 0.0 : 1.0)
        );
        double flat = Math.sqrt(axis.x * axis.x + axis.z * axis.z);
        // A length axis tipped close to vertical has no usable horizontal heading, so no footprint
        // is made.
        if (flat < 1e-6) {
            return null;
        }
        // The half length is half the longer span and the half width is half the shorter one. The
        // height is clamped to at least 1.
        return new Footprint(
                train, level,
                center.x, center.y, center.z,
                axis.x / flat, axis.z / flat,
                Math.max(spanX, spanZ) * 0.5,
                Math.min(spanX, spanZ) * 0.5,
                Math.max(1.0, box.maxY() + 1.0 - box.minY())
        );
    }

    public double horizontalDistance(double px, double pz) {
        return Math.hypot(px - x, pz - z);
    }

    public double reach() {
        // Radius of the circle around the box, using the clipped width. Half length 4 with half
        // width 1.5 clips to 1.4 and gives about 4.24.
        return Math.hypot(halfLength, Math.min(halfWidth, WIDTH_CLIP));
    }

    /**
     * Projects the point onto the heading and its normal. `widen` stretches only the length, the
     * sides get a fixed 0.5 extra, and the point must lie within VERTICAL_REACH in height.
     */
    public boolean covers(double px, double py, double pz, double widen) {
        double dx = px - x;
        double dz = pz - z;
        double along = dx * ax + dz * az;
        double across = -dx * az + dz * ax;
        return Math.abs(along) <= halfLength + widen
                && Math.abs(across) <= Math.min(halfWidth, WIDTH_CLIP) + 0.5
                && Math.abs(py - y) <= VERTICAL_REACH;
    }

    public static double overlapDepth(Footprint a, Footprint b) {
        // With heights 4 and 6 the cutoff is 2 + 1 = 3, so centres 3 or more apart in y never
        // overlap.
        if (Math.abs(a.y - b.y) >= VERTICAL_REACH + Math.min(a.height, b.height) * 0.25) {
            return 0.0;
        }
        double gap = a.horizontalDistance(b.x, b.z);
        if (gap > a.reach() + b.reach()) {
            return 0.0;
        }
        double wa = Math.min(a.halfWidth, WIDTH_CLIP);
        double wb = Math.min(b.halfWidth, WIDTH_CLIP);
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        // The smallest depth over the four axes is returned. A value at or below zero means some
        // axis separates the boxes even though their circles met.
        double depth = Double.MAX_VALUE;
        depth = Math.min(depth, axisDepth(a.ax, a.az, dx, dz, a, wa, b, wb));
        depth = Math.min(depth, axisDepth(-a.az, a.ax, dx, dz, a, wa, b, wb));
        depth = Math.min(depth, axisDepth(b.ax, b.az, dx, dz, a, wa, b, wb));
        depth = Math.min(depth, axisDepth(-b.az, b.ax, dx, dz, a, wa, b, wb));
        return depth;
    }

    private static double axisDepth(
            double nx, double nz, double dx, double dz,
            Footprint a, double wa,
            Footprint b, double wb
    ) {
        // Projected radii of both boxes on the unit axis, minus the projected distance between
        // their centres.
        return radiusOn(a, wa, nx, nz) + radiusOn(b, wb, nx, nz)
                - Math.abs(dx * nx + dz * nz);
    }

    private static double radiusOn(Footprint f, double halfWidth, double nx, double nz) {
        // Half extent of a rectangle projected on a unit normal. For heading (1, 0) and normal (1,
        // 0) this is exactly the half length.
        return f.halfLength * Math.abs(f.ax * nx + f.az * nz)
                + halfWidth * Math.abs(-f.az * nx + f.ax * nz);
    }
}
