package com.rallarel.loconautics.common.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Overlap test between two sub-levels.
 *
 * <p>Both sub-levels are first reduced to oriented boxes around their plot bounds. Only where
 * those boxes overlap do separating-axis tests run between the individual blocks.
 */
public final class SubLevelOverlap {

    /**
     * Slack added to every face axis, so boxes resting exactly shoulder to shoulder read as
     * touching.
     */
    private static final double EPS = 1.0e-6;

    /**
     * Below this length a cross-product axis is treated as parallel to both edges and skipped.
     * Normalizing anything smaller would produce NaN.
     */
    private static final double MIN_CROSS_LENGTH = 1.0e-4;

    private SubLevelOverlap() {
    }

    /**
     * The minimum translation needed to resolve an overlap: {@code axis} points from the first
     * sub-level towards the second, so moving the second by {@code axis * depth} separates them.
     */
    public record Hit(Vector3dc axis, double depth) {
    }

    public static boolean intersects(SubLevel a, SubLevel b) {
        return test(a, b) != null;
    }

    public static Hit test(SubLevel a, SubLevel b) {
        return test(a, b, null, null);
    }

    /**
     * Test {@code a} translated by {@code shiftA} against {@code b} translated by {@code shiftB}.
     * A null shift means no translation.
     */
    public static Hit test(SubLevel a, SubLevel b, Vector3dc shiftA, Vector3dc shiftB) {
        // A sub-level is never tested against itself.
        if (a == null || b == null || a == b) return null;

        Box wholeA = Box.of(a, shiftA);
        Box wholeB = Box.of(b, shiftB);
        if (wholeA == null || wholeB == null) return null;

        // Bounding spheres cheaply rule out distant pairs before any block-level pass.
        if (wholeA.center().distance(wholeB.center()) > wholeA.radius() + wholeB.radius()) return null;
        // A second, tighter filter using the oriented whole boxes before the per-block work.
        if (separatingAxis(wholeA, wholeB) == null) return null;

        return deepestBlockHit(a, b, wholeA, wholeB, shiftA, shiftB);
    }

    /**
     * Resolve the contact between the blocks each whole box touches rather than between the whole
     * boxes, which can cover much empty space, and return the deepest block overlap.
     */
    private static Hit deepestBlockHit(SubLevel a, SubLevel b, Box wholeA, Box wholeB,
                                       Vector3dc shiftA, Vector3dc shiftB) {
        // If no block of a reaches b's whole box, b's blocks are never walked.
        List<Box> blocksA = blocksTouching(a, shiftA, wholeB);
        if (blocksA.isEmpty()) return null;
        List<Box> blocksB = blocksTouching(b, shiftB, wholeA);

        Hit deepest = null;
        // Cost grows with the product of both block lists.
        for (Box blockA : blocksA) {
            for (Box blockB : blocksB) {
                Hit hit = separatingAxis(blockA, blockB);
                // The comparison is strict, so on equal depth the first pair found is kept.
                if (hit != null && (deepest == null || hit.depth() > deepest.depth())) {
                    deepest = hit;
                }
            }
        }
        // This can be null even though the whole boxes overlapped, when no pair of blocks does.
        return deepest;
    }

    /** Every non-air block whose own box reaches {@code other}, mapped to world space. */
    private static List<Box> blocksTouching(SubLevel sub, Vector3dc shift, Box other) {
        List<Box> touching = new ArrayList<>();
        SubLevelBlocks.forEachBlock(sub, (pos, state) -> {
            if (state.isAir()) return true;
            Box block = Box.ofBlock(sub, pos, shift);
            // Any hit counts; depth does not matter for this filter.
            if (separatingAxis(block, other) != null) touching.add(block);
            return true;
        });
        return touching;
    }

    /**
     * Separating-axis test for two oriented boxes. The axes that matter are the six face normals
     * (three per box) and the nine edge cross products; two boxes overlap exactly when none of them
     * separates the projections. The shallowest overlap over all axes is the cheapest way apart.
     */
    private static Hit separatingAxis(Box a, Box b) {
        double[][] r = new double[3][3];
        double[][] absR = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // r[i][j] is the cosine between a's axis i and b's axis j, i.e. b's axes expressed
                // in a's frame.
                r[i][j] = a.axes()[i].dot(b.axes()[j]);
                absR[i][j] = Math.abs(r[i][j]) + EPS;
            }
        }
        Vector3d t = new Vector3d(b.center()).sub(a.center());
        // The center offset expressed in a's frame.
        double[] ta = {t.dot(a.axes()[0]), t.dot(a.axes()[1]), t.dot(a.axes()[2])};

        double best = Double.MAX_VALUE;
        Vector3d bestAxis = null;

        for (int i = 0; i < 3; i++) {
            double reach = b.half()[0] * absR[i][0] + b.half()[1] * absR[i][1] + b.half()[2] * absR[i][2];
            double overlap = a.half()[i] + reach - Math.abs(ta[i]);
            // A non-positive overlap is a separating axis, so the boxes cannot intersect.
            if (overlap <= 0.0) return null;
            if (overlap < best) {
                best = overlap;
                // The sign makes the axis point from a toward b, as Hit requires.
                bestAxis = new Vector3d(a.axes()[i]).mul(ta[i] >= 0.0 ? 1.0 : -1.0);
            }
        }
        for (int j = 0; j < 3; j++) {
            double reach = a.half()[0] * absR[0][j] + a.half()[1] * absR[1][j] + a.half()[2] * absR[2][j];
            // The center offset projected onto b's axis j.
            double along = ta[0] * r[0][j] + ta[1] * r[1][j] + ta[2] * r[2][j];
            double overlap = reach + b.half()[j] - Math.abs(along);
            if (overlap <= 0.0) return null;
            if (overlap < best) {
                best = overlap;
                bestAxis = new Vector3d(b.axes()[j]).mul(along >= 0.0 ? 1.0 : -1.0);
            }
        }
        for (int i = 0; i < 3; i++) {
            int i1 = (i + 1) % 3;
            int i2 = (i + 2) % 3;
            for (int j = 0; j < 3; j++) {
                int j1 = (j + 1) % 3;
                int j2 = (j + 2) % 3;
                double reachA = a.half()[i1] * absR[i2][j] + a.half()[i2] * absR[i1][j];
                double reachB = b.half()[j1] * absR[i][j2] + b.half()[j2] * absR[i][j1];
                double gap = Math.abs(ta[i2] * r[i1][j] - ta[i1] * r[i2][j]);
                // This rejection runs before the length check, so even a near-parallel edge pair
                // can still separate the boxes.
                if (reachA + reachB - gap <= 0.0) return null;

                // |a_i × b_j| is the sine of their angle, sqrt(1 - cos²). The max guards against
                // rounding below zero.
                double length = Math.sqrt(Math.max(0.0, 1.0 - r[i][j] * r[i][j]));
                if (length < MIN_CROSS_LENGTH) continue;
                // Dividing by the length turns the projection on the unnormalized cross axis into
                // a distance along the unit axis.
                double overlap = (reachA + reachB - gap) / length;
                if (overlap < best) {
                    best = overlap;
                    Vector3d axis = new Vector3d(a.axes()[i]).cross(b.axes()[j]).normalize();
                    bestAxis = axis.mul(t.dot(axis) >= 0.0 ? 1.0 : -1.0);
                }
            }
        }

        return bestAxis == null ? null : new Hit(bestAxis, best);
    }

    /** A world-space oriented box: its center, its axes, its half extents, and a bounding radius. */
    private record Box(Vector3d center, Vector3d[] axes, double[] half, double radius) {

        /** One block, as the unit cube it occupies before rotation. */
        static Box ofBlock(SubLevel sub, BlockPos pos, Vector3dc shift) {
            Vector3d[] axes = {
                    SubLevelData.directionOf(sub, new Vector3d(1, 0, 0)),
                    SubLevelData.directionOf(sub, new Vector3d(0, 1, 0)),
                    SubLevelData.directionOf(sub, new Vector3d(0, 0, 1)),
            };
            Vector3d center = SubLevelData.worldOf(sub,
                    new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
            if (shift != null) center.add(shift);
            // The half diagonal of a unit cube: sqrt(3 × 0.25) ≈ 0.866.
            return new Box(center, axes, new double[]{0.5, 0.5, 0.5}, Math.sqrt(0.75));
        }

        /** The whole plot bounding box of a sub-level, or null when it is empty. */
        static Box of(SubLevel sub, Vector3dc shift) {
            BoundingBox3ic plot = sub.getPlot().getBoundingBox();
            // Inclusive max, so min 0 and max 3 give a width of 4 and hx = 2.
            double hx = (plot.maxX() + 1 - plot.minX()) * 0.5;
            double hy = (plot.maxY() + 1 - plot.minY()) * 0.5;
            double hz = (plot.maxZ() + 1 - plot.minZ()) * 0.5;
            // Inverted bounds, for example min 5 and max 4, give a size of 0 or less, and the box
            // is treated as empty.
            if (hx <= 0.0 || hy <= 0.0 || hz <= 0.0) return null;

            // The middle of the covered span. With min 0 and hx 2 the center is 2, halfway through
            // cells 0..3.
            Vector3d local = new Vector3d(plot.minX() + hx, plot.minY() + hy, plot.minZ() + hz);
            Vector3d[] axes = {
                    SubLevelData.directionOf(sub, new Vector3d(1, 0, 0)),
                    SubLevelData.directionOf(sub, new Vector3d(0, 1, 0)),
                    SubLevelData.directionOf(sub, new Vector3d(0, 0, 1)),
            };
            Vector3d center = SubLevelData.worldOf(sub, local);
            if (shift != null) center.add(shift);
            return new Box(center, axes, new double[]{hx, hy, hz},
                    Math.sqrt(hx * hx + hy * hy + hz * hz));
        }
    }
}
