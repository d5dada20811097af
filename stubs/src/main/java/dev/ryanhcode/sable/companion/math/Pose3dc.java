// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3dc, a read-only rigid pose (position, orientation, rotation point, scale).
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Local (plot) point to world: position + orientation * ((local - rotationPoint) * scale). */
    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        dest.set(local).sub(this.rotationPoint()).mul(this.scale());
        this.orientation().transform(dest);
        return dest.add(this.position());
    }

    default Vector3d transformPosition(Vector3d point) {
        return this.transformPosition(point, point);
    }

    default Vec3 transformPosition(Vec3 local) {
        Vector3d v = this.transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** World point to local (plot): (orientation^-1 * (world - position)) / scale + rotationPoint. */
    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(this.position());
        this.orientation().transformInverse(dest);
        return dest.div(this.scale()).add(this.rotationPoint());
    }

    default Vector3d transformPositionInverse(Vector3d point) {
        return this.transformPositionInverse(point, point);
    }

    default Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = this.transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** Local direction to world: the orientation alone. */
    default Vector3d transformNormal(Vector3dc local, Vector3d dest) {
        return this.orientation().transform(dest.set(local));
    }

    default Vector3d transformNormal(Vector3d normal) {
        return this.transformNormal(normal, normal);
    }

    default Vec3 transformNormal(Vec3 local) {
        Vector3d v = this.transformNormal(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    default Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return this.orientation().transformInverse(dest.set(world));
    }

    default Vector3d transformNormalInverse(Vector3d normal) {
        return this.transformNormalInverse(normal, normal);
    }

    default Vec3 transformNormalInverse(Vec3 world) {
        Vector3d v = this.transformNormalInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }
}
