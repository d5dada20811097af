// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle, a six-axis joint with frames and limits.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.EnumMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class GenericConstraintHandle extends PhysicsConstraintHandle {
    private final Vector3d position1 = new Vector3d();
    private final Quaterniond frame1 = new Quaterniond();
    private final Vector3d position2 = new Vector3d();
    private final Quaterniond frame2 = new Quaterniond();
    private final Map<ConstraintJointAxis, double[]> limits = new EnumMap<>(ConstraintJointAxis.class);

    public GenericConstraintHandle(PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB, GenericConstraintConfiguration configuration) {
        super(bodyA, bodyB);
        this.setFrame1(configuration.position1(), configuration.frame1());
        this.setFrame2(configuration.position2(), configuration.frame2());
        for (ConstraintJointAxis axis : configuration.lockedAxes()) this.setLimit(axis, 0.0, 0.0);
    }

    public void setFrame1(Vector3dc position, Quaterniondc frame) {
        this.position1.set(position);
        this.frame1.set(frame);
    }

    public void setFrame2(Vector3dc position, Quaterniondc frame) {
        this.position2.set(position);
        this.frame2.set(frame);
    }

    /**
     * Only a 0-to-0 limit has any effect in this stub, where carry locks that axis; any other
     * range is stored but never enforced, unlike Sable, whose solver keeps the bodies within it.
     */
    public void setLimit(ConstraintJointAxis axis, double min, double max) {
        this.limits.put(axis, new double[] {min, max});
    }

    /**
     * Carries body B with body A (the world for no body A) on the locked axes (limits 0 to 0): B is put where its joint
     * frame meets A's on those axes, and keeps its own offset on the free ones (a turn about one free axis stays as its
     * twist about it; about two, as all but its twist about the locked one). No solver: the joint holds in the step.
     * Returns the body put in place, or null when no axis is locked.
     */
    @Nullable
    public PhysicsPipelineBody carry() {
        if (!(this.bodyB() instanceof SubLevel b) || this.limits.values().stream().noneMatch(l -> l[0] == 0 && l[1] == 0)) return null;
        Quaterniond jointA = this.bodyA() instanceof SubLevel a ? new Quaterniond(a.logicalPose().orientation()).mul(this.frame1) : new Quaterniond(this.frame1);
        Vector3d anchorA = this.bodyA() instanceof SubLevel a ? a.logicalPose().transformPosition(this.position1, new Vector3d()) : new Vector3d(this.position1);
        Pose3d pose = b.logicalPose();
        Quaterniond relative = new Quaterniond(jointA).conjugate().mul(new Quaterniond(pose.orientation()).mul(this.frame2));
        Vector3d free = new Vector3d(), locked = new Vector3d();
        for (int i = 0; i < 3; i++) (this.locked(ConstraintJointAxis.ANGULAR.get(i)) ? locked : free).setComponent(i, 1);
        double freeCount = free.x + free.y + free.z;
        if (freeCount == 0) relative.identity();
        else if (freeCount == 1) relative.set(twist(relative, free));
        else if (freeCount == 2) relative.mul(twist(relative, locked).conjugate());
        pose.orientation().set(jointA).mul(relative).mul(new Quaterniond(this.frame2).conjugate()).normalize();
        Vector3d anchorB = pose.transformPosition(this.position2, new Vector3d());
        Vector3d offset = jointA.transformInverse(new Vector3d(anchorB).sub(anchorA));
        for (int i = 0; i < 3; i++) if (this.locked(ConstraintJointAxis.LINEAR.get(i))) offset.setComponent(i, 0);
        pose.position().add(jointA.transform(offset).add(anchorA).sub(anchorB));
        return this.bodyB();
    }

    private boolean locked(ConstraintJointAxis axis) {
        double[] limit = this.limits.get(axis);
        return limit != null && limit[0] == 0 && limit[1] == 0;
    }

    /** The part of the rotation about the unit axis. */
    private static Quaterniond twist(Quaterniond rotation, Vector3d axis) {
        double along = rotation.x * axis.x + rotation.y * axis.y + rotation.z * axis.z;
        Quaterniond twist = new Quaterniond(axis.x * along, axis.y * along, axis.z * along, rotation.w);
        return twist.lengthSquared() < 1e-18 ? twist.identity() : twist.normalize();
    }
}
