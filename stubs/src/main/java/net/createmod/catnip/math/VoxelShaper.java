// Stand-in for Catnip: net.createmod.catnip.math.VoxelShaper, one shape turned to face each direction.
package net.createmod.catnip.math;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VoxelShaper {
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public static VoxelShaper forDirectional(VoxelShape shape, Direction facing) {
        VoxelShaper shaper = new VoxelShaper();
        for (Direction to : Direction.values())
            shaper.shapes.put(to, rotated(shape, facing, to));
        return shaper;
    }

    public VoxelShape get(Direction direction) {
        return shapes.get(direction);
    }

    // Turns UP to the given direction: first about X, then about Y.
    private static Vec3 toFacing(Vec3 v, Direction d, boolean inverse) {
        double x = d == Direction.UP ? 0 : d == Direction.DOWN ? 180 : 90;
        double y = d.getAxis() == Direction.Axis.Y ? 0 : AngleHelper.horizontalAngle(d);
        if (inverse)
            return VecHelper.rotateCentered(VecHelper.rotateCentered(v, -y, Direction.Axis.Y), -x, Direction.Axis.X);
        return VecHelper.rotateCentered(VecHelper.rotateCentered(v, x, Direction.Axis.X), y, Direction.Axis.Y);
    }

    private static VoxelShape rotated(VoxelShape shape, Direction from, Direction to) {
        if (from == to)
            return shape;
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            Vec3 a = toFacing(toFacing(new Vec3(box.minX, box.minY, box.minZ), from, true), to, false);
            Vec3 b = toFacing(toFacing(new Vec3(box.maxX, box.maxY, box.maxZ), from, true), to, false);
            result = Shapes.or(result, Shapes.create(new AABB(round(Math.min(a.x, b.x)), round(Math.min(a.y, b.y)),
                round(Math.min(a.z, b.z)), round(Math.max(a.x, b.x)), round(Math.max(a.y, b.y)), round(Math.max(a.z, b.z)))));
        }
        return result;
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }
}
