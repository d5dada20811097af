// Stand-in for Create: com.simibubi.create.content.kinetics.base.RotatingInstance.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An instance of a model spinning about an axis at a speed (RPM) from an offset angle. */
public class RotatingInstance extends AbstractInstance implements FlatLit {
    public float x;
    public float y;
    public float z;
    public float rotationalSpeed;
    public float rotationOffset;
    public Vector3f rotationAxis = new Vector3f(0, 1, 0);
    public final Quaternionf rotation = new Quaternionf();
    public int light;
    public int color = 0xFFFFFFFF;

    /** Takes the speed and axis of the block entity's block. */
    public RotatingInstance setup(KineticBlockEntity be) {
        Direction.Axis axis = be.getBlockState().getBlock() instanceof IRotate rotate
            ? rotate.getRotationAxis(be.getBlockState()) : Direction.Axis.Y;
        rotationalSpeed = be.getSpeed();
        rotationOffset = KineticBlockEntityRenderer.getRotationOffsetForPosition(be, be.getBlockPos(), axis);
        Direction direction = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        rotationAxis = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        return this;
    }

    /** Takes the block entity's speed, spinning about the given axis. */
    public RotatingInstance setup(KineticBlockEntity be, Direction.Axis axis) {
        rotationalSpeed = be.getSpeed();
        rotationOffset = KineticBlockEntityRenderer.getRotationOffsetForPosition(be, be.getBlockPos(), axis);
        Direction direction = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        rotationAxis = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        return this;
    }

    /** Turns a model built along Y to lie along the axis. */
    public RotatingInstance rotateToFace(Direction.Axis axis) {
        return rotateToFace(Direction.UP, Direction.get(Direction.AxisDirection.POSITIVE, axis));
    }

    public RotatingInstance setRotationAxis(Direction.Axis axis) {
        Direction direction = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        rotationAxis = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        return this;
    }

    public RotatingInstance setRotationalSpeed(float rotationalSpeed) {
        this.rotationalSpeed = rotationalSpeed;
        return this;
    }

    public RotatingInstance setRotationOffset(float rotationOffset) {
        this.rotationOffset = rotationOffset;
        return this;
    }

    public RotatingInstance setPosition(Vec3i pos) {
        x = pos.getX();
        y = pos.getY();
        z = pos.getZ();
        return this;
    }

    /** Turns the model so its from-direction points to the to-direction. */
    public RotatingInstance rotateToFace(Direction from, Direction to) {
        Vector3f a = new Vector3f(from.getStepX(), from.getStepY(), from.getStepZ());
        Vector3f b = new Vector3f(to.getStepX(), to.getStepY(), to.getStepZ());
        rotation.rotationTo(a, b);
        return this;
    }

    @Override
    public RotatingInstance light(int packedLight) {
        light = packedLight;
        return this;
    }
}
