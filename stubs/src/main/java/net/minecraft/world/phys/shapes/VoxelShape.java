// Stand-in for Minecraft: net.minecraft.world.phys.shapes.VoxelShape.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** A shape kept as a list of boxes in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    /** A shape filling the set cells of the grid, scaled to the unit cube. */
    protected VoxelShape(DiscreteVoxelShape shape) {
        List<AABB> cells = new ArrayList<>();
        int sx = shape.getXSize(), sy = shape.getYSize(), sz = shape.getZSize();
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    if (shape.isFull(x, y, z)) {
                        cells.add(new AABB((double) x / sx, (double) y / sy, (double) z / sz,
                                (double) (x + 1) / sx, (double) (y + 1) / sy, (double) (z + 1) / sz));
                    }
                }
            }
        }
        this.boxes = List.copyOf(cells);
    }

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The sorted distinct box edges along the axis. */
    public DoubleList getCoords(Direction.Axis axis) {
        TreeSet<Double> coords = new TreeSet<>();
        for (AABB box : boxes) {
            coords.add(min(box, axis));
            coords.add(max(box, axis));
        }
        DoubleArrayList out = new DoubleArrayList();
        coords.forEach(out::add);
        return out;
    }

    private double low(Direction.Axis axis) {
        DoubleList coords = getCoords(axis);
        return coords.isEmpty() ? Double.POSITIVE_INFINITY : coords.getDouble(0);
    }

    private double high(Direction.Axis axis) {
        DoubleList coords = getCoords(axis);
        return coords.isEmpty() ? Double.NEGATIVE_INFINITY : coords.getDouble(coords.size() - 1);
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return new AABB(low(Direction.Axis.X), low(Direction.Axis.Y), low(Direction.Axis.Z),
                high(Direction.Axis.X), high(Direction.Axis.Y), high(Direction.Axis.Z));
    }

    /** The boxes that touch the block face on the given side. */
    public VoxelShape getFaceShape(Direction direction) {
        // Whole boxes that touch the face are returned. Minecraft returns a slice of the shape at
        // that face.
        List<AABB> touching = new ArrayList<>();
        for (AABB box : boxes) {
            boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            double edge = positive ? max(box, direction.getAxis()) : min(box, direction.getAxis());
            if (Math.abs(edge - (positive ? 1.0 : 0.0)) < 1.0E-7) {
                touching.add(box);
            }
        }
        return new VoxelShape(touching);
    }

    /** Whether the boxes touching the face cover all of it. */
    public boolean isFaceFull(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        Direction.Axis u = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis v = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        List<AABB> face = getFaceShape(direction).toAabbs();
        TreeSet<Double> us = new TreeSet<>(List.of(0.0, 1.0));
        TreeSet<Double> vs = new TreeSet<>(List.of(0.0, 1.0));
        for (AABB box : face) {
            us.add(Math.max(0, Math.min(1, min(box, u))));
            us.add(Math.max(0, Math.min(1, max(box, u))));
            vs.add(Math.max(0, Math.min(1, min(box, v))));
            vs.add(Math.max(0, Math.min(1, max(box, v))));
        }
        Double[] ua = us.toArray(new Double[0]);
        Double[] va = vs.toArray(new Double[0]);
        for (int i = 0; i + 1 < ua.length; i++) {
            for (int j = 0; j + 1 < va.length; j++) {
                double cu = (ua[i] + ua[i + 1]) / 2, cv = (va[j] + va[j + 1]) / 2;
                boolean covered = false;
                for (AABB box : face) {
                    if (cu > min(box, u) && cu < max(box, u) && cv > min(box, v) && cv < max(box, v)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    return false;
                }
            }
        }
        return true;
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) {
            moved.add(box.move(x, y, z));
        }
        return new VoxelShape(moved);
    }

    /** Drops duplicate boxes and boxes held inside another one. */
    public VoxelShape optimize() {
        // A box is dropped only when a box kept before it holds it, and nothing is merged.
        // Minecraft's optimize rebuilds the shape as merged boxes.
        List<AABB> kept = new ArrayList<>();
        for (AABB box : boxes) {
            boolean covered = false;
            for (AABB other : kept) {
                if (other.minX <= box.minX && other.minY <= box.minY && other.minZ <= box.minZ
                        && other.maxX >= box.maxX && other.maxY >= box.maxY && other.maxZ >= box.maxZ) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                kept.add(box);
            }
        }
        return new VoxelShape(kept);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB box : boxes) {
            action.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        // Each box sends all 12 of its edges, so shared and inner edges come too. Minecraft sends
        // the outline of the combined shape.
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) {
                for (double z : zs) {
                    action.consume(b.minX, y, z, b.maxX, y, z);
                }
            }
            for (double x : xs) {
                for (double z : zs) {
                    action.consume(x, b.minY, z, x, b.maxY, z);
                }
            }
            for (double x : xs) {
                for (double y : ys) {
                    action.consume(x, y, b.minZ, x, y, b.maxZ);
                }
            }
        }
    }

    public @Nullable BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // A segment of near zero length still goes on here, where Minecraft returns null. The
        // inside test and the hit point use from itself, while Minecraft nudges 0.001 of the way
        // toward to.
        if (isEmpty()) {
            return null;
        }
        Vec3 local = from.subtract(Vec3.atLowerCornerOf(pos));
        for (AABB box : boxes) {
            if (box.contains(local)) {
                return new BlockHitResult(from, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    static double min(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.minX;
            case Y -> box.minY;
            case Z -> box.minZ;
        };
    }

    static double max(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.maxX;
            case Y -> box.maxY;
            case Z -> box.maxZ;
        };
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
