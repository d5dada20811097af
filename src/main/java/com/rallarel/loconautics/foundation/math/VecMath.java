package com.rallarel.loconautics.foundation.math;

import org.joml.Vector3d;

public final class VecMath {
    private VecMath() {
    }

    /**
     * The world-up vector made perpendicular to {@code forward}. When {@code forward} is straight
     * down/up, it falls back to +X made perpendicular to {@code forward}.
     */
    public static Vector3d perpendicularUp(Vector3d forward) {
        return perpendicularUp(forward, new Vector3d(0, 1, 0));
    }

    /** {@code upWorld} made perpendicular to {@code forward}; degenerate (forward along it), falls back to +X. */
    public static Vector3d perpendicularUp(Vector3d forward, Vector3d upWorld) {
        // Removes forward's component from upWorld. The result is perpendicular only if forward is
        // unit length.
        Vector3d up = new Vector3d(upWorld).sub(new Vector3d(forward).mul(upWorld.dot(forward)));
        // A squared length under 1e-6 means a length under 0.001, so forward is within about 0.06°
        // of upWorld.
        if (up.lengthSquared() < 1e-6) {
            Vector3d alt = new Vector3d(1, 0, 0);
            up = alt.sub(new Vector3d(forward).mul(alt.dot(forward)));
        }
        return up.normalize();
    }
}
