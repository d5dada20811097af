// Stand-in for Sable: dev.ryanhcode.sable.api.physics.mass.MassData, mass, centre of mass and inertia of a body in its local frame.
package dev.ryanhcode.sable.api.physics.mass;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    private final double mass;
    @Nullable
    private final Vector3dc centerOfMass;
    private final Matrix3dc inertiaTensor;
    private final Matrix3dc inverseInertiaTensor;

    public MassData(double mass, @Nullable Vector3dc centerOfMass, Matrix3dc inertiaTensor) {
        this.mass = mass;
        this.centerOfMass = centerOfMass == null ? null : new Vector3d(centerOfMass);
        this.inertiaTensor = new Matrix3d(inertiaTensor);
        Matrix3d inverse = new Matrix3d(inertiaTensor);
        this.inverseInertiaTensor = Math.abs(inverse.determinant()) > 1.0E-12 ? inverse.invert() : new Matrix3d().zero();
    }

    public double getMass() {
        return this.mass;
    }

    @Nullable
    public Vector3dc getCenterOfMass() {
        return this.centerOfMass;
    }

    public Matrix3dc getInertiaTensor() {
        return this.inertiaTensor;
    }

    public Matrix3dc getInverseInertiaTensor() {
        return this.inverseInertiaTensor;
    }

    /** A body with no mass (no blocks) cannot be simulated. */
    public boolean isInvalid() {
        return this.mass <= 0.0 || this.centerOfMass == null;
    }

    /** 1/m + (r x n) . I^-1 (r x n): how easily the body moves along the normal when pushed at the point. */
    public double getInverseNormalMass(Vector3dc point, Vector3dc normal) {
        if (this.isInvalid()) return 0.0;
        Vector3d rn = new Vector3d(point).sub(this.centerOfMass).cross(normal);
        Vector3d turned = this.inverseInertiaTensor.transform(rn, new Vector3d());
        return 1.0 / this.mass + rn.dot(turned);
    }
}
