// Stand-in for Catnip: net.createmod.catnip.math.VecHelper, vector maths on Vec3.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class VecHelper {
    public static Vec3 rotate(Vec3 vec, double deg, Direction.Axis axis) {
        if (deg == 0)
            return vec;
        double rad = Math.toRadians(deg);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double x = vec.x, y = vec.y, z = vec.z;
        return switch (axis) {
            case X -> new Vec3(x, y * cos - z * sin, z * cos + y * sin);
            case Y -> new Vec3(x * cos + z * sin, y, z * cos - x * sin);
            case Z -> new Vec3(x * cos - y * sin, y * cos + x * sin, z);
        };
    }

    public static Vec3 rotateCentered(Vec3 vec, double deg, Direction.Axis axis) {
        Vec3 r = rotate(new Vec3(vec.x - .5, vec.y - .5, vec.z - .5), deg, axis);
        return new Vec3(r.x + .5, r.y + .5, r.z + .5);
    }

    public static Vec3 voxelSpace(double x, double y, double z) {
        return new Vec3(x / 16, y / 16, z / 16);
    }

    public static Vec3 clamp(Vec3 vec, float maxLength) {
        double length = Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
        if (length <= maxLength)
            return vec;
        double f = maxLength / length;
        return new Vec3(vec.x * f, vec.y * f, vec.z * f);
    }

    /**
     * Crossing of segment p1-p2 with segment q1-q2, seen along the given axis. Returns the distance
     * along each segment to the crossing, or null when they do not cross within both segments.
     */
    public static double[] intersectRanged(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2, Direction.Axis plane) {
        double[] p = flat(p1, plane), q = flat(q1, plane);
        double[] r = sub(flat(p2, plane), p), s = sub(flat(q2, plane), q);
        double rLen = Math.hypot(r[0], r[1]), sLen = Math.hypot(s[0], s[1]);
        if (rLen == 0 || sLen == 0)
            return null;
        r = new double[] {r[0] / rLen, r[1] / rLen};
        s = new double[] {s[0] / sLen, s[1] / sLen};
        double cross = r[0] * s[1] - r[1] * s[0];
        if (Math.abs(cross) < 1e-9)
            return null;
        double[] qp = sub(q, p);
        double t = (qp[0] * s[1] - qp[1] * s[0]) / cross;
        double u = (qp[0] * r[1] - qp[1] * r[0]) / cross;
        if (t < 0 || u < 0 || t > rLen || u > sLen)
            return null;
        return new double[] {t, u};
    }

    private static double[] flat(Vec3 v, Direction.Axis plane) {
        return switch (plane) {
            case X -> new double[] {v.y, v.z};
            case Y -> new double[] {v.x, v.z};
            case Z -> new double[] {v.x, v.y};
        };
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1]};
    }
}
