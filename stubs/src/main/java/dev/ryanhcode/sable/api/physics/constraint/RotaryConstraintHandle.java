// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class RotaryConstraintHandle extends PhysicsConstraintHandle {
    /** The hinge turns about its own X axis. */
    public static final ConstraintJointAxis DEFAULT_AXIS = ConstraintJointAxis.ANGULAR_X;
    private static final Vector3d JOINT_X = new Vector3d(1, 0, 0);

    private final RotaryConstraintConfiguration configuration;

    public RotaryConstraintHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB, RotaryConstraintConfiguration configuration) {
        super(bodyA, bodyB);
        this.configuration = configuration;
    }

    /**
     * The motor turns body B about the hinge axis, through its own anchor, to the goal angle: the angle of B's joint
     * frame (X along its axis) in A's joint frame (the world's for no body A). No solver: the goal is reached in the
     * step.
     */
    @Override
    public void step(double timeStep) {
        Motor motor = this.motor(DEFAULT_AXIS);
        if (motor == null || !this.isValid() || !(this.bodyB() instanceof SubLevel b)) return;
        Quaterniond orientationA = this.bodyA() instanceof SubLevel a ? new Quaterniond(a.logicalPose().orientation()) : new Quaterniond();
        Pose3d pose = b.logicalPose();
        Quaterniond frameA = new Quaterniond().rotationTo(JOINT_X, new Vector3d(this.configuration.axis1()).normalize());
        Quaterniond frameB = new Quaterniond().rotationTo(JOINT_X, new Vector3d(this.configuration.axis2()).normalize());
        Quaterniond joint = orientationA.mul(frameA).conjugate().mul(new Quaterniond(pose.orientation()).mul(frameB));
        double angle = 2 * Math.atan2(joint.x, joint.w);
        // The motor's stiffness, damping, force limit and the time step are never read: B turns
        // the whole remaining angle in one step, unlike Sable, whose solver drives the hinge with
        // those settings.
        double turn = Math.IEEEremainder(motor.target() - angle, 2 * Math.PI);
        if (Math.abs(turn) < 1e-9) return;
        // B's anchor stays where it is while B turns about its local axis.
        Vector3d anchor = pose.transformPosition(this.configuration.position2(), new Vector3d());
        pose.orientation().rotateAxis(turn, new Vector3d(this.configuration.axis2()).normalize()).normalize();
        Vector3d anchorAfter = pose.transformPosition(this.configuration.position2(), new Vector3d());
        pose.position().add(anchor.sub(anchorAfter));
    }
}
