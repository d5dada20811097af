package com.rallarel.loconautics.content.boiler.slant;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The mapping between an upright part's local space and its slanted place beside the mount,
 * turned 45 degrees toward the lean direction.
 */
public record SlantFrame(Direction lean) {

    /**
     * Rotations pivot about the block center.
     */
    private static final Vec3 CENTER = new Vec3(0.5, 0.5, 0.5);
    /** The cell above the mount, where the upright part's local space sits. */
    private static final Vec3 PART_CELL = new Vec3(0, 1, 0);
    /**
     * Minus 45 degrees, in radians.
     */
    private static final double TURN = -Math.PI / 4;

    public static SlantFrame of(SlantSide side) {
        return new SlantFrame(side.lean());
    }

    /** Offset of the slanted part's cell from the mount: one block up and one toward the lean. */
    public Vec3 offset() {
        // For example, EAST gives (1, 1, 0).
        return new Vec3(lean.getStepX(), 1, lean.getStepZ());
    }

    /** Mount space to the part's local space: offset, then turn back upright. */
    public Vec3 toPart(Vec3 point) {
        // This is the exact inverse of toMount: each step is undone in reverse order. Both must
        // change together.
        return rotate(point.add(offset()), -TURN).subtract(PART_CELL);
    }

    /** The part's local space onto the mount's. */
    public Vec3 toMount(Vec3 point) {
        return rotate(point.add(PART_CELL), TURN).subtract(offset());
    }

    private Vec3 rotate(Vec3 point, double angle) {
        Vec3 rel = point.subtract(CENTER);
        boolean leanX = lean.getAxis() == Direction.Axis.X;
        // The sideways coordinate is signed so that positive always points toward the lean. That
        // lets one rotation serve all four leans, and the sign is restored below.
        double side = leanX ? rel.x * lean.getStepX() : rel.z * lean.getStepZ();
        double along = leanX ? rel.z : rel.x;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // A plain 2D rotation in the (side, up) plane. The coordinate along the edge is untouched.
        double turnedSide = side * cos - rel.y * sin;
        double turnedHigh = side * sin + rel.y * cos;
        double x = leanX ? turnedSide * lean.getStepX() : along;
        double z = leanX ? along : turnedSide * lean.getStepZ();
        return CENTER.add(x, turnedHigh, z);
    }

    /** {@link #toMount} as an affine matrix. */
    public Matrix4f partToMount() {
        // Valid only because toMount is affine. The images of the origin and the unit axes fully
        // define it.
        Vec3 origin = toMount(Vec3.ZERO);
        Vec3 x = toMount(new Vec3(1, 0, 0)).subtract(origin);
        Vec3 y = toMount(new Vec3(0, 1, 0)).subtract(origin);
        Vec3 z = toMount(new Vec3(0, 0, 1)).subtract(origin);
        // JOML's constructor takes column-major order, so each argument row is one column: the
        // three axis images, then the translation.
        return new Matrix4f(
            (float) x.x, (float) x.y, (float) x.z, 0,
            (float) y.x, (float) y.y, (float) y.z, 0,
            (float) z.x, (float) z.y, (float) z.z, 0,
            (float) origin.x, (float) origin.y, (float) origin.z, 1);
    }
}
