package com.rallarel.loconautics.foundation.math;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A voxel shape made of straight boxes plus tilted boxes.
 * Straight boxes answer as usual; tilted boxes are ray-tested by mapping the ray into the rotated-box
 * space and clipping there. The owner supplies both mappings (block-local into rotated-box space, and
 * back). The enclosing AABB serves the coordinate queries and the outline serves edge drawing.
 */
public final class TiltedShape extends VoxelShape {
    /**
     * Step length in tilted-box space used to probe which way the hit face points.
     */
    private static final double NORMAL_STEP = 0.01;

    private final VoxelShape straight;
    private final List<AABB> tilted;
    private final UnaryOperator<Vec3> toBlock;
    private final UnaryOperator<Vec3> toTilted;
    private final AABB enclosing;
    @Nullable
    private final List<Vec3[]> outline; // null = the outline derives from `straight` and the `tilted` corners on demand

    /** Without a precomputed outline; edges are derived from the boxes. */
    public static VoxelShape of(VoxelShape straight, List<AABB> tiltedBoxes,
                                UnaryOperator<Vec3> toBlock, UnaryOperator<Vec3> toTilted) {
        return of(straight, tiltedBoxes, toBlock, toTilted, null);
    }

    public static VoxelShape of(VoxelShape straight, List<AABB> tiltedBoxes,
                                UnaryOperator<Vec3> toBlock, UnaryOperator<Vec3> toTilted,
                                @Nullable List<Vec3[]> outline) {

        // With no tilted boxes the plain straight shape comes back unwrapped, so callers can't
        // rely on getting a TiltedShape.
        if (tiltedBoxes.isEmpty()) {
            return straight;
        }
        // Copied so later edits to the caller's list can't change the shape.
        return new TiltedShape(straight, List.copyOf(tiltedBoxes), toBlock, toTilted, outline);
    }

    private TiltedShape(VoxelShape straight, List<AABB> tilted,
                        UnaryOperator<Vec3> toBlock, UnaryOperator<Vec3> toTilted,
                        @Nullable List<Vec3[]> outline) {
        // The base class gets one full cell; the overrides below answer clipping, coordinates and
        // edges instead.
        super(fullVoxel());
        this.straight = straight;
        this.tilted = tilted;
        this.toBlock = toBlock;
        this.toTilted = toTilted;
        // The list is copied but the segment arrays inside it are shared.
        this.outline = outline == null ? null : List.copyOf(outline);
        this.enclosing = enclose(straight, tilted, toBlock);
    }

    private static DiscreteVoxelShape fullVoxel() {
        // A single filled cell for the base class's discrete grid.
        BitSetDiscreteVoxelShape voxel = new BitSetDiscreteVoxelShape(1, 1, 1);
        voxel.fill(0, 0, 0);
        return voxel;
    }

    private static AABB enclose(VoxelShape straight, List<AABB> tilted, UnaryOperator<Vec3> toBlock) {
        // With straight empty, the bounds come from the tilted corners alone.
        AABB bounds = straight.isEmpty() ? null : straight.bounds();
        for (AABB box : tilted) {
            // Enclose all mapped corners rather than map two: an arbitrary transform has no
            // guaranteed-ordered corner pair, and the bounds must never undersell the box.
            for (Vec3 corner : corners(box)) {
                Vec3 point = toBlock.apply(corner);
                AABB grown = new AABB(point, point);
                bounds = bounds == null ? grown : bounds.minmax(grown);
            }
        }
        // Unit cube only when nothing at all contributed a point.
        return bounds == null ? new AABB(0, 0, 0, 1, 1, 1) : bounds;
    }

    private static Vec3[] corners(AABB box) {
        // Index bits: 1 means maxX, 2 means maxY, 4 means maxZ. The edge list in forAllEdges
        // depends on this order.
        return new Vec3[]{
                new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.minY, box.minZ),
                new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.minZ),
                new Vec3(box.minX, box.minY, box.maxZ), new Vec3(box.maxX, box.minY, box.maxZ),
                new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.maxY, box.maxZ)};
    }

    @Override
    public VoxelShape move(double x, double y, double z) {
        Vec3 shift = new Vec3(x, y, z);
        // The tilted boxes stay in their own space. toBlock adds the shift after mapping and
        // toTilted removes it before, so the two stay inverse.
        List<Vec3[]> movedOutline = outline == null ? null : outline.stream()
                .map(segment -> new Vec3[]{segment[0].add(shift), segment[1].add(shift)})
                .toList();
        // Going through the constructor recomputes the enclosing bounds from the moved parts.
        return new TiltedShape(straight.move(x, y, z), tilted,
                point -> toBlock.apply(point).add(shift),
                point -> toTilted.apply(point.subtract(shift)),
                movedOutline);
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) {
        return switch (axis) {
            // Two coordinates per axis describe just the enclosing box, matching the single-cell
            // base grid.
            case X -> DoubleArrayList.wrap(new double[]{enclosing.minX, enclosing.maxX});
            case Y -> DoubleArrayList.wrap(new double[]{enclosing.minY, enclosing.maxY});
            case Z -> DoubleArrayList.wrap(new double[]{enclosing.minZ, enclosing.maxZ});
        };
    }

    @Override
    public @Nullable BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult flat = straight.clip(from, to, pos);
        BlockHitResult slope = clipTilted(from, to, pos);
        // If either part missed, the other's result is returned, which may itself be null.
        if (flat == null || slope == null) {
            return flat == null ? slope : flat;
        }
        // Both parts hit: answer with the one nearer to the ray's start.
        return from.distanceToSqr(slope.getLocation()) < from.distanceToSqr(flat.getLocation())
                ? slope : flat;
    }

    private @Nullable BlockHitResult clipTilted(Vec3 from, Vec3 to, BlockPos pos) {
        // The mappings work in block-local coordinates, so the ray is shifted by the block corner
        // first and BlockPos.ZERO is used for the local clip.
        Vec3 origin = Vec3.atLowerCornerOf(pos);
        BlockHitResult hit = AABB.clip(tilted, toTilted.apply(from.subtract(origin)),
                toTilted.apply(to.subtract(origin)), BlockPos.ZERO);
        if (hit == null) {
            return null;
        }
        // The hit is in tilted space; it is mapped back to block-local here, and the block corner
        // is added below.
        Vec3 point = toBlock.apply(hit.getLocation());
        // Map a small step along the tilted face normal back to block space to find the hit face.
        Vec3 stepped = toBlock.apply(hit.getLocation()
                .add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(NORMAL_STEP)));
        Vec3 normal = stepped.subtract(point);
        return new BlockHitResult(point.add(origin),
                Direction.getNearest(normal.x, normal.y, normal.z), pos, false);
    }

    @Override
    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        // A supplied outline replaces all edges, the straight part's included.
        if (outline != null) {
            // Already in the shape's own space; it moves with `move` like everything here.
            for (Vec3[] segment : outline) {
                action.consume(segment[0].x, segment[0].y, segment[0].z,
                        segment[1].x, segment[1].y, segment[1].z);
            }
            return;
        }
        // Without an outline: straight edges first, then 12 mapped edges per tilted box.
        straight.forAllEdges(action);
        for (AABB box : tilted) {
            Vec3[] corners = corners(box);
            for (int i = 0; i < corners.length; i++) {
                corners[i] = toBlock.apply(corners[i]);
            }
            // Corner bit x|y<<1|z<<2: edges join corners one axis-bit apart.
            edge(action, corners, 0, 1);
            edge(action, corners, 0, 2);
            edge(action, corners, 1, 3);
            edge(action, corners, 2, 3);
            edge(action, corners, 4, 5);
            edge(action, corners, 4, 6);
            edge(action, corners, 5, 7);
            edge(action, corners, 6, 7);
            edge(action, corners, 0, 4);
            edge(action, corners, 1, 5);
            edge(action, corners, 2, 6);
            edge(action, corners, 3, 7);
        }
    }

    private static void edge(Shapes.DoubleLineConsumer action, Vec3[] corners, int from, int to) {
        Vec3 a = corners[from];
        Vec3 b = corners[to];
        action.consume(a.x, a.y, a.z, b.x, b.y, b.z);
    }
}
