// Stand-in for Simulated: dev.simulated_team.simulated.util.SimMathUtils, snapping rotations to the block grid.
package dev.simulated_team.simulated.util;

import java.util.ArrayList;
import java.util.List;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public final class SimMathUtils {
    /** The 24 right-angle rotations, each as the quaternion with w >= 0 (REAL) or its negation (the opposite sign). */
    public enum GridQuats {
        REAL(1),
        NEGATED(-1);

        private final int sign;

        GridQuats(int sign) {
            this.sign = sign;
        }

        public GridQuats opposite() {
            return this == REAL ? NEGATED : REAL;
        }
    }

    private static final List<Quaterniondc> GRID = new ArrayList<>();

    static {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    Quaterniond q = new Quaterniond().rotateXYZ(x * Math.PI / 2, y * Math.PI / 2, z * Math.PI / 2);
                    if (q.w < 0 || (q.w == 0 && (q.x < 0 || (q.x == 0 && (q.y < 0 || (q.y == 0 && q.z < 0)))))) q.mul(-1);
                    boolean seen = false;
                    for (Quaterniondc g : GRID) {
                        if (Math.abs(Math.abs(g.dot(q)) - 1) < 1.0E-9) seen = true;
                    }
                    if (!seen) GRID.add(q);
                }
            }
        }
    }

    private SimMathUtils() {
    }

    /** The right-angle rotation closest to q, written into dest with the sign the grid variant asks for. */
    public static Quaterniond clampQuaternionToGrid(Quaterniondc q, GridQuats grid, Quaterniond dest) {
        Quaterniondc best = GRID.get(0);
        double bestDot = -1;
        for (Quaterniondc g : GRID) {
            double d = Math.abs(g.dot(q));
            if (d > bestDot) {
                bestDot = d;
                best = g;
            }
        }
        dest.set(best);
        if (grid.sign < 0) dest.mul(-1);
        return dest;
    }
}
