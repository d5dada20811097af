// Stand-in for Catnip: net.createmod.catnip.math.AngleHelper, angle maths in degrees and radians.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public class AngleHelper {
    public static float horizontalAngle(Direction facing) {
        return switch (facing) {
            case SOUTH -> 0;
            case WEST -> -90;
            case NORTH -> 180;
            case EAST -> -270;
            default -> 0;
        };
    }

    public static float rad(double angle) {
        return (float) (angle / 180 * Math.PI);
    }

    public static float deg(double angle) {
        return (float) (angle * 180 / Math.PI);
    }

    public static float angleLerp(double pct, double current, double target) {
        return (float) (current + getShortestAngleDiff(current, target) * pct);
    }

    public static float getShortestAngleDiff(double current, double target) {
        current = current % 360;
        target = target % 360;
        return (float) (((((target - current) % 360) + 540) % 360) - 180);
    }
}
