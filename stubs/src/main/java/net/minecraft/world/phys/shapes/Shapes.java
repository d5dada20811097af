// Stand-in for Minecraft: net.minecraft.world.phys.shapes.Shapes.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Only concatenates the box lists, keeping overlaps and duplicates. Minecraft joins the shapes
     * with OR into one merged shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) {
            boxes.addAll(other.toAabbs());
        }
        return new VoxelShape(boxes);
    }

    /** Combines two shapes cell by cell over the grid of both shapes' box edges. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> cells = new ArrayList<>();
        DoubleList xs = merged(a, b, Direction.Axis.X), ys = merged(a, b, Direction.Axis.Y), zs = merged(a, b, Direction.Axis.Z);
        for (int i = 0; i + 1 < xs.size(); i++) {
            for (int j = 0; j + 1 < ys.size(); j++) {
                for (int k = 0; k + 1 < zs.size(); k++) {
                    double cx = (xs.getDouble(i) + xs.getDouble(i + 1)) / 2;
                    double cy = (ys.getDouble(j) + ys.getDouble(j + 1)) / 2;
                    double cz = (zs.getDouble(k) + zs.getDouble(k + 1)) / 2;
                    if (op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz))) {
                        cells.add(new AABB(xs.getDouble(i), ys.getDouble(j), zs.getDouble(k),
                                xs.getDouble(i + 1), ys.getDouble(j + 1), zs.getDouble(k + 1)));
                    }
                }
            }
        }
        return new VoxelShape(cells);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !join(a, b, op).isEmpty();
    }

    private static DoubleList merged(VoxelShape a, VoxelShape b, Direction.Axis axis) {
        java.util.TreeSet<Double> set = new java.util.TreeSet<>();
        set.addAll(a.getCoords(axis));
        set.addAll(b.getCoords(axis));
        it.unimi.dsi.fastutil.doubles.DoubleArrayList out = new it.unimi.dsi.fastutil.doubles.DoubleArrayList();
        set.forEach(out::add);
        return out;
    }

    private static boolean inside(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.toAabbs()) {
            if (box.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
