package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.foundation.math.TiltedShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Visual and collision shapes for boiler barrels and fireboxes: an octagonal
 *  cross-section along a length axis, with the chamfers either tilted
 *  (visual) or stepped (collision). */
public final class BoilerShapes {
    private BoilerShapes() {}

    /** Octagon cross-section as pixel bounds:
     *  {@code [outLo, outHi, flatLo, flatHi]}. {@link #BIG} is the larger
     *  barrel. */
    private static final double[] SMALL = {-8, 24, 1.373, 14.629};
    /**
     * Both octagons are centred on pixel 8. SMALL is 32 px (2 blocks) across and BIG is 48 px (3
     * blocks), so both overhang the block.
     */
    private static final double[] BIG = {-16, 32, -0.532, 16.532};

    /** steps used to approximate each chamfer in the collision shape */
    private static final int CORNER_STEPS = 3;
    /**
     * cos 45° = sin 45°, the factor for the 45° turn between frames.
     */
    private static final double SQRT_HALF = Math.sqrt(0.5);

    /** [0=small, 1=big] x axis ordinal 0=X 1=Y 2=Z */
    private static final VoxelShape[][] VISUAL_SHAPES = buildAll(BoilerShapes::buildVisualBarrel);
    private static final VoxelShape[][] COLLISION_SHAPES = buildAll(BoilerShapes::buildSteppedBarrel);

    /** Firebox shapes, indexed by length axis. */
    private static final VoxelShape[] FIREBOX_VISUAL = buildFirebox(true);
    /**
     * Also needs SMALL and SQRT_HALF to be initialised first.
     */
    private static final VoxelShape[] FIREBOX_COLLISION = buildFirebox(false);

    private static VoxelShape[] buildFirebox(boolean visual) {
        // Indexed by axis ordinal. Only the horizontal axes get the foot.
        VoxelShape[] out = new VoxelShape[3];
        for (Direction.Axis axis : Direction.Axis.values()) {
            // An upright firebox uses the plain small barrel.
            out[axis.ordinal()] = axis == Direction.Axis.Y
                ? (visual ? buildVisualBarrel(axis, SMALL) : buildSteppedBarrel(axis, SMALL))
                : fireboxShape(axis, visual);
        }
        return out;
    }

    private static VoxelShape fireboxShape(Direction.Axis lengthAxis, boolean visual) {
        double outLo = SMALL[0];
        // Square foot filling the space below the octagon's lower flat.
        double flatLo = SMALL[2];
        // The arguments swap per axis so the foot always spans world y from outLo to flatLo (-8 to
        // 1.373 px) and the full width across.
        VoxelShape lower = lengthAxis == Direction.Axis.X
            ? boxForAxis(lengthAxis, outLo, flatLo, outLo, SMALL[1])
            : boxForAxis(lengthAxis, outLo, SMALL[1], outLo, flatLo);
        // Collision uses no turned boxes: the stepped barrel plus the foot.
        if (!visual) return Shapes.or(buildSteppedBarrel(lengthAxis, SMALL), lower).optimize();
        // Half-extents from the centre in blocks: half = 32/32 = 1 and flat = 13.256/32 ≈ 0.414.
        double half = (SMALL[1] - SMALL[0]) / 32;
        double flat = (SMALL[3] - SMALL[2]) / 32;
        // Turning the octagon by 45° makes the chamfers axis-aligned. Corner (half, flat) maps to
        // (along, -across), so along ≈ 1.0 and across ≈ 0.414 here.
        double along = (half + flat) * SQRT_HALF;
        double across = (half - flat) * SQRT_HALF;
        List<AABB> turned = List.of(
            turnedBox(lengthAxis, -along, along, -across, across),
            turnedBox(lengthAxis, -across, across, -along, along));
        // Axis-aligned part: the octagon's cross plus the foot.
        VoxelShape straight = Shapes.or(
            boxForAxis(lengthAxis, outLo, SMALL[1], flatLo, SMALL[3]),
            boxForAxis(lengthAxis, flatLo, SMALL[3], outLo, SMALL[1]), lower).optimize();
        // turnedToBlock comes first, then its inverse.
        return TiltedShape.of(straight, turned,
            p -> turnedToBlock(lengthAxis, p), p -> blockToTurned(lengthAxis, p),
            fireboxOutline(lengthAxis, half, flat));
    }

    private static List<Vec3[]> fireboxOutline(Direction.Axis lengthAxis,
            double half, double flat) {
        double[][] rim = fireboxRim(half, flat);
        List<Vec3[]> edges = new ArrayList<>();
        // Each corner gives its lengthwise edge plus the edges to the next corner at both ends.
        // The modulo closes the ring, giving 18 edges here and 24 for the octagon.
        for (int i = 0; i < rim.length; i++) {
            double[] a = rim[i];
            double[] b = rim[(i + 1) % rim.length];
            Vec3 a0 = sidewaysPoint(lengthAxis, a, 0), a1 = sidewaysPoint(lengthAxis, a, 1);
            edges.add(new Vec3[]{a0, a1});
            edges.add(new Vec3[]{a0, sidewaysPoint(lengthAxis, b, 0)});
            edges.add(new Vec3[]{a1, sidewaysPoint(lengthAxis, b, 1)});
        }
        return edges;
    }

    /** Octagon rim with the lower chamfers squared off, from (half, -half) to (-half, -half). */
    private static double[][] fireboxRim(double half, double flat) {
        // The bottom sits at -half, which is -0.5 block or -8 px in block space, the same as the
        // foot's bottom (outLo).
        return new double[][]{{half, -half}, {half, flat}, {flat, half},
            {-flat, half}, {-half, flat}, {-half, -half}};
    }

    /** The octagon's corners around the axis, in block units. */
    private static double[][] octagonRim(double half, double flat) {
        // Corners go in order around the axis because consecutive entries are joined into edges.
        return new double[][]{{half, flat}, {flat, half}, {-flat, half}, {-half, flat},
            {-half, -flat}, {-flat, -half}, {flat, -half}, {half, -flat}};
    }

    /** Block-local positions of the rim corners at depth {@code along}
     *  along the length axis. */
    public static List<Vec3> seamRing(Direction.Axis lengthAxis, boolean firebox, double along) {
        // Always uses SMALL dimensions, whatever the barrel size. Gives 8 points, or 6 for a
        // firebox.
        double half = (SMALL[1] - SMALL[0]) / 32;
        double flat = (SMALL[3] - SMALL[2]) / 32;
        List<Vec3> ring = new ArrayList<>();
        for (double[] c : firebox ? fireboxRim(half, flat) : octagonRim(half, flat))
            ring.add(firebox ? sidewaysPoint(lengthAxis, c, along) : rimPoint(lengthAxis, c, along));
        return ring;
    }

    /** A firebox rim point for a horizontal length axis: rim u runs
     *  horizontally across the length axis, rim v up. */
    private static Vec3 sidewaysPoint(Direction.Axis lengthAxis, double[] uv, double along) {
        // The +0.5 moves centred coordinates to block-local ones.
        double u = uv[0] + 0.5, v = uv[1] + 0.5;
        // Rim v is always world y. Any axis other than X is laid out as Z.
        return lengthAxis == Direction.Axis.X ? new Vec3(along, v, u) : new Vec3(u, v, along);
    }

    private static VoxelShape[][] buildAll(BiFunction<Direction.Axis, double[], VoxelShape> build) {
        // Indexed as [size][axis ordinal].
        VoxelShape[][] out = new VoxelShape[2][3];
        for (int b = 0; b < 2; b++) {
            double[] oct = b == 1 ? BIG : SMALL;
            for (Direction.Axis axis : Direction.Axis.values())
                out[b][axis.ordinal()] = build.apply(axis, oct);
        }
        return out;
    }

    /** Octagonal barrel: an axis-aligned cross plus two boxes turned by 45°
     *  for the chamfers. */
    private static VoxelShape buildVisualBarrel(Direction.Axis lengthAxis, double[] oct) {
        double outLo = oct[0], outHi = oct[1], flatLo = oct[2], flatHi = oct[3];
        VoxelShape straight = Shapes.or(
            boxForAxis(lengthAxis, outLo, outHi, flatLo, flatHi),
            boxForAxis(lengthAxis, flatLo, flatHi, outLo, outHi)).optimize();
        // Chamfer slabs as boxes in the 45°-turned frame, in block units.
        double half = (outHi - outLo) / 32;
        double flat = (flatHi - flatLo) / 32;
        // For BIG: half 1.5 and flat ≈ 0.533, so along ≈ 1.438 and across ≈ 0.684.
        double along = (half + flat) * SQRT_HALF;
        double across = (half - flat) * SQRT_HALF;
        List<AABB> turned = List.of(
            turnedBox(lengthAxis, -along, along, -across, across),
            turnedBox(lengthAxis, -across, across, -along, along));
        return TiltedShape.of(straight, turned,
            p -> turnedToBlock(lengthAxis, p), p -> blockToTurned(lengthAxis, p),
            octagonOutline(lengthAxis, half, flat));
    }

    /** Outline edges: each corner's lengthwise edge plus the rims at both ends. */
    private static List<Vec3[]> octagonOutline(Direction.Axis lengthAxis, double half, double flat) {
        double[][] rim = octagonRim(half, flat);
        List<Vec3[]> edges = new ArrayList<>();
        for (int i = 0; i < rim.length; i++) {
            double[] a = rim[i];
            double[] b = rim[(i + 1) % rim.length];
            Vec3 a0 = rimPoint(lengthAxis, a, 0), a1 = rimPoint(lengthAxis, a, 1);
            edges.add(new Vec3[]{a0, a1});
            edges.add(new Vec3[]{a0, rimPoint(lengthAxis, b, 0)});
            edges.add(new Vec3[]{a1, rimPoint(lengthAxis, b, 1)});
        }
        return edges;
    }

    /**
     * Unlike sidewaysPoint, for X the rim u goes to y.
     */
    private static Vec3 rimPoint(Direction.Axis lengthAxis, double[] uv, double along) {
        double u = uv[0] + 0.5, v = uv[1] + 0.5;
        return switch (lengthAxis) {
            case X -> new Vec3(along, u, v);
            case Y -> new Vec3(u, along, v);
            case Z -> new Vec3(u, v, along);
        };
    }

    /** A full-length box in the 45°-turned cross-section frame. */
    private static AABB turnedBox(Direction.Axis lengthAxis, double u0, double u1,
                                  double v0, double v1) {
        // Centred block units, not pixels, spanning 0..1 along the length axis.
        return switch (lengthAxis) {
            case X -> new AABB(0, u0, v0, 1, u1, v1);
            case Y -> new AABB(u0, 0, v0, u1, 1, v1);
            case Z -> new AABB(u0, v0, 0, u1, v1, 1);
        };
    }

    private static Vec3 turnedToBlock(Direction.Axis lengthAxis, Vec3 p) {
        double u = crossU(lengthAxis, p), v = crossV(lengthAxis, p);
        return withCross(lengthAxis, p,
            0.5 + (u - v) * SQRT_HALF, 0.5 + (u + v) * SQRT_HALF);
    }

    private static Vec3 blockToTurned(Direction.Axis lengthAxis, Vec3 p) {
        // Inverse of turnedToBlock. The block centre maps to (0, 0), and the length coordinate is
        // kept.
        double u = crossU(lengthAxis, p) - 0.5, v = crossV(lengthAxis, p) - 0.5;
        return withCross(lengthAxis, p, (u + v) * SQRT_HALF, (v - u) * SQRT_HALF);
    }

    /**
     * The cross axes in x-y-z order: X→(y,z), Y→(x,z), Z→(x,y). They must match withCross and
     * boxForAxis.
     */
    private static double crossU(Direction.Axis lengthAxis, Vec3 p) {
        return lengthAxis == Direction.Axis.X ? p.y : p.x;
    }

    private static double crossV(Direction.Axis lengthAxis, Vec3 p) {
        return lengthAxis == Direction.Axis.Z ? p.y : p.z;
    }

    private static Vec3 withCross(Direction.Axis lengthAxis, Vec3 p, double u, double v) {
        return switch (lengthAxis) {
            case X -> new Vec3(p.x, u, v);
            case Y -> new Vec3(u, p.y, v);
            case Z -> new Vec3(u, v, p.z);
        };
    }

    private static VoxelShape buildSteppedBarrel(Direction.Axis lengthAxis, double[] oct) {
        double outLo = oct[0], outHi = oct[1], flatLo = oct[2], flatHi = oct[3];
        // SMALL: (1.373+8)/3 ≈ 3.124 px per step. BIG: (16-0.532)/3 ≈ 5.156 px.
        double step = (flatLo - outLo) / CORNER_STEPS;
        VoxelShape shape = Shapes.or(
            boxForAxis(lengthAxis, outLo, outHi, flatLo, flatHi),
            boxForAxis(lengthAxis, flatLo, flatHi, outLo, outHi));
        for (int k = 0; k < CORNER_STEPS; k++) {
            // The inset grows as fast as the height, so the stairs follow the 45° chamfer.
            double inset = (k + 1) * step;
            double u0 = outLo + inset, u1 = outHi - inset;
            // Each slab spans the inset width, so one box covers both corners on its side. The
            // slabs are mirrored above the upper flat and below the lower one.
            shape = Shapes.or(shape, boxForAxis(lengthAxis, u0, u1,
                flatHi + k * step, flatHi + (k + 1) * step));
            shape = Shapes.or(shape, boxForAxis(lengthAxis, u0, u1,
                flatLo - (k + 1) * step, flatLo - k * step));
        }
        return shape.optimize();
    }

    /** A pixel-space box spanning the whole length axis, with two cross-axis extents. */
    private static VoxelShape boxForAxis(Direction.Axis lengthAxis,
                                         double u0, double u1, double v0, double v1) {
        // Pixel units, 0..16 along the length axis.
        return switch (lengthAxis) {
            case X -> Block.box(0, u0, v0, 16, u1, v1);
            case Y -> Block.box(u0, 0, v0, u1, 16, v1);
            case Z -> Block.box(u0, v0, 0, u1, v1, 16);
        };
    }

    // ------------------------------------------------------------------
    // Raised shapes: moved half a block up, cached per base shape.
    // ------------------------------------------------------------------

    private static final Map<VoxelShape, VoxelShape> RAISED_SHAPES = new ConcurrentHashMap<>();

    /** The shape moved half a block up when {@code raised}, else unchanged. */
    public static VoxelShape raisedIf(VoxelShape shape, boolean raised) {
        if (!raised) return shape;
        // Each distinct base shape gets one entry. The lookups here return fixed instances, so
        // repeated calls reuse their entry.
        return RAISED_SHAPES.computeIfAbsent(shape, base -> base.move(0, 0.5, 0));
    }

    // ------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------

    public static VoxelShape visual(Direction.Axis axis, boolean big) {
        // big selects row 1.
        return VISUAL_SHAPES[big ? 1 : 0][axis.ordinal()];
    }

    public static VoxelShape fireboxVisual(Direction.Axis axis) {
        return FIREBOX_VISUAL[axis.ordinal()];
    }

    public static VoxelShape fireboxCollision(Direction.Axis axis) {
        return FIREBOX_COLLISION[axis.ordinal()];
    }

    public static VoxelShape collision(Direction.Axis axis, boolean big) {
        return COLLISION_SHAPES[big ? 1 : 0][axis.ordinal()];
    }

}
