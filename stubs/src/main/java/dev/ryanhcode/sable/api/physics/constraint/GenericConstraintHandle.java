// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle, a six-axis joint with frames and limits.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import java.util.EnumMap;
import java.util.Map;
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

    public void setLimit(ConstraintJointAxis axis, double min, double max) {
        this.limits.put(axis, new double[] {min, max});
    }
}
