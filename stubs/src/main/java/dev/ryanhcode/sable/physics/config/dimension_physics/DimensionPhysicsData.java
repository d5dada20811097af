// Stand-in for Sable: dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData, gravity and drag of a dimension.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;

public final class DimensionPhysicsData {
    private static final double GRAVITY = -9.81;
    private static final double UNIVERSAL_DRAG = 0.0;

    private DimensionPhysicsData() {
    }

    /** A fresh vector, in blocks per second squared. */
    public static Vector3d getGravity(Level level) {
        return new Vector3d(0.0, GRAVITY, 0.0);
    }

    public static double getUniversalDrag(Level level) {
        return UNIVERSAL_DRAG;
    }
}
