// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle, a joint kept between two bodies.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import java.util.EnumMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class PhysicsConstraintHandle {
    /** A motor drive on one axis, as set by {@link #setMotor}. */
    protected record Motor(double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
    }

    @Nullable
    private final PhysicsPipelineBody bodyA;
    private final PhysicsPipelineBody bodyB;
    private final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private final Vector3d linearImpulse = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();
    private boolean contactsEnabled = true;
    private boolean removed;

    protected PhysicsConstraintHandle(@Nullable PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
    }

    /** Valid until removed or until either body is removed. */
    public boolean isValid() {
        return !this.removed && (this.bodyA == null || !this.bodyA.isRemoved()) && (this.bodyB == null || !this.bodyB.isRemoved());
    }

    public void remove() {
        this.removed = true;
    }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
        this.motors.put(axis, new Motor(target, stiffness, damping, hasMaxForce, maxForce));
    }

    /** The motor set on an axis, or null. */
    @Nullable
    protected Motor motor(ConstraintJointAxis axis) {
        return this.motors.get(axis);
    }

    @Nullable
    protected PhysicsPipelineBody bodyA() {
        return this.bodyA;
    }

    protected PhysicsPipelineBody bodyB() {
        return this.bodyB;
    }

    /** One physics step of the joint; a joint without a drive of its own does nothing here (no solver). */
    public void step(double timeStep) {
    }

    public void setContactsEnabled(boolean enabled) {
        // The flag is stored but never read here, so it changes nothing in this stub, unlike
        // Sable, where turning contacts off stops the joined bodies from colliding.
        this.contactsEnabled = enabled;
    }

    /** The impulses the joint applied in the last step; no solver runs, so they stay zero. */
    public void getJointImpulses(Vector3d linear, Vector3d angular) {
        linear.set(this.linearImpulse);
        angular.set(this.angularImpulse);
    }
}
