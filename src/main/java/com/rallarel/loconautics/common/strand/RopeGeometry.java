package com.rallarel.loconautics.common.strand;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Shared rope-point math: straight polylines between two points, point copies
 * and the even redistribution of points along a polyline.
 */
public final class RopeGeometry {

    private RopeGeometry() {}

    /** A taut polyline: the chord from a to b, no sag or slack. */
    public static List<Vector3d> tautPolyline(Vector3dc a, Vector3dc b, double restLength) {
        return polyline(a, b, restLength);
    }

    /** Number of unit-length segments used for a rope of the given rest length. */
    public static int linkCount(double restLength) {
        // The result is one more than the rounded-up length, and never below 2. The 0.001
        // tolerance keeps lengths just over an integer from gaining a link: 3.0 gives 4, 3.0005
        // gives 4, 3.1 gives 5, 0 gives 2.
        return Math.max(1, (int) Math.ceil(restLength - 0.001)) + 1;
    }

    public static List<Vector3d> copyPoints(List<? extends Vector3dc> points) {
        List<Vector3d> copy = new ArrayList<>(points.size());
        for (Vector3dc p : points) copy.add(new Vector3d(p));
        return copy;
    }

    /** Respaces the points evenly along the polyline they form, keeping their count and both ends. */
    public static List<Vec3> redistributeEvenly(List<Vec3> points) {
        int n = points.size() - 1;
        // Zero or one point is returned unchanged, as the same list.
        if (n <= 0) return points;
        double[] segLen = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            segLen[i] = points.get(i).distanceTo(points.get(i + 1));
            total += segLen[i];
        }
        // A polyline whose points all coincide is returned unchanged; this also keeps target from
        // being zero.
        if (total < 1.0e-6) return points;
        double target = total / n;
        List<Vec3> out = new ArrayList<>(points.size());
        out.add(points.get(0));
        double segStart = 0;
        int seg = 0;
        for (int k = 1; k <= n; k++) {
            double want = k * target;
            // seg only moves forward and stops at the last segment, so rounding near k = n still
            // lands on the final segment. For example, points at 0, 1 and 4 along a line have a
            // total of 4 and a target of 2, and come out at 0, 2 and 4.
            while (seg < n - 1 && segStart + segLen[seg] < want) {
                segStart += segLen[seg];
                seg++;
            }
            // Zero-length segments take their start point instead of dividing by zero. The clamp
            // absorbs rounding overshoot.
            double into = segLen[seg] < 1.0e-9 ? 0 : Mth.clamp((want - segStart) / segLen[seg], 0.0, 1.0);
            out.add(points.get(seg).lerp(points.get(seg + 1), into));
        }
        return out;
    }

    /**
     * A straight polyline starting at a and stepping one unit per segment toward b
     * (straight down when a and b coincide).
     */
    private static List<Vector3d> polyline(Vector3dc a, Vector3dc b, double restLength) {
        // The n steps are each exactly one unit long, so the last point lies n units from a. It
        // reaches b only when the span equals n.
        int n = linkCount(restLength);
        Vector3d dir = new Vector3d(b).sub(a);
        double span = dir.length();
        if (span > 1.0e-6) {
            dir.div(span);
        } else {
            dir.set(0, -1, 0);
        }
        List<Vector3d> points = new ArrayList<>(n + 1);
        Vector3d cursor = new Vector3d(a);
        points.add(new Vector3d(cursor));
        for (int i = 0; i < n; i++) {
            cursor.add(dir);
            points.add(new Vector3d(cursor));
        }
        return points;
    }

}
