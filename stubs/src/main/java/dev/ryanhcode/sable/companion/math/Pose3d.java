// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3d, a mutable rigid pose.
package dev.ryanhcode.sable.companion.math;

import com.mojang.serialization.Codec;
import java.util.List;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    /** Thirteen doubles: position, orientation (x, y, z, w), rotation point, scale. */
    public static final Codec<Pose3d> CODEC = Codec.DOUBLE.listOf().xmap(Pose3d::fromList, Pose3d::toList);

    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;
    private final Vector3d scale;

    public Pose3d() {
        this(new Vector3d(), new Quaterniond(), new Vector3d(), new Vector3d(1.0));
    }

    public Pose3d(Pose3dc other) {
        this(other.position(), other.orientation(), other.rotationPoint(), other.scale());
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.scale = new Vector3d(scale);
    }

    @Override
    public Vector3d position() {
        return this.position;
    }

    @Override
    public Quaterniond orientation() {
        return this.orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return this.rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return this.scale;
    }

    public Pose3d set(Pose3dc other) {
        this.position.set(other.position());
        this.orientation.set(other.orientation());
        this.rotationPoint.set(other.rotationPoint());
        this.scale.set(other.scale());
        return this;
    }

    private static Pose3d fromList(List<Double> v) {
        if (v.size() != 13) throw new IllegalArgumentException("a pose needs 13 numbers, got " + v.size());
        return new Pose3d(new Vector3d(v.get(0), v.get(1), v.get(2)), new Quaterniond(v.get(3), v.get(4), v.get(5), v.get(6)),
                new Vector3d(v.get(7), v.get(8), v.get(9)), new Vector3d(v.get(10), v.get(11), v.get(12)));
    }

    private List<Double> toList() {
        return List.of(this.position.x, this.position.y, this.position.z,
                this.orientation.x, this.orientation.y, this.orientation.z, this.orientation.w,
                this.rotationPoint.x, this.rotationPoint.y, this.rotationPoint.z, this.scale.x, this.scale.y, this.scale.z);
    }

    @Override
    public String toString() {
        return "Pose3d[position=" + this.position + ", orientation=" + this.orientation + ", rotationPoint=" + this.rotationPoint + ", scale=" + this.scale + "]";
    }
}
