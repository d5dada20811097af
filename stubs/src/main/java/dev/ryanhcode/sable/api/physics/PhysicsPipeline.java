// Stand-in for Sable: dev.ryanhcode.sable.api.physics.PhysicsPipeline, the bodies' velocities and joints (no solver).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
    /** World-frame linear and angular velocity of one body. */
    private static final class Motion {
        final Vector3d linear = new Vector3d();
        final Vector3d angular = new Vector3d();
    }

    private final Map<PhysicsPipelineBody, Motion> motions = new IdentityHashMap<>();
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();
    /** Bodies put in place by a teleport or held by a joint since the system last asked. */
    private final Set<PhysicsPipelineBody> placed = Collections.newSetFromMap(new IdentityHashMap<>());

    private Motion motion(PhysicsPipelineBody body) {
        return this.motions.computeIfAbsent(body, b -> new Motion());
    }

    public Vector3d getLinearVelocity(PhysicsPipelineBody body, Vector3d dest) {
        return dest.set(this.motion(body).linear);
    }

    public Vector3d getAngularVelocity(PhysicsPipelineBody body, Vector3d dest) {
        return dest.set(this.motion(body).angular);
    }

    public void addLinearAndAngularVelocity(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular) {
        Motion m = this.motion(body);
        m.linear.add(linear);
        m.angular.add(angular);
    }

    public void resetVelocity(PhysicsPipelineBody body) {
        Motion m = this.motion(body);
        m.linear.zero();
        m.angular.zero();
    }

    /** Puts the body at a new world position and orientation. */
    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
        this.placed.add(subLevel);
    }

    /** Whether the body was put in place by a teleport or a joint since the last call, which forgets it. */
    public boolean takePlaced(PhysicsPipelineBody body) {
        return this.placed.remove(body);
    }

    /** Bodies never sleep here, so there is nothing to wake; the body is only registered. */
    public void wakeUp(PhysicsPipelineBody body) {
        this.motion(body);
    }

    /** Adds a joint between body A (null for the world) and body B; the handle keeps it until removed. */
    public <H extends PhysicsConstraintHandle> H addConstraint(@Nullable PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB,
            PhysicsConstraintConfiguration<H> configuration) {
        if (bodyB == null || bodyB.isRemoved() || (bodyA != null && bodyA.isRemoved())) return null;
        H handle = configuration.createHandle(bodyA, bodyB);
        this.constraints.add(handle);
        return handle;
    }

    /**
     * One step of every joint: a joint with a motor drives its body toward the motor's goal; then each generic joint
     * carries its second body with its first on its locked axes, and a body held so is in place.
     */
    public void stepConstraints(double timeStep) {
        for (PhysicsConstraintHandle constraint : List.copyOf(this.constraints)) {
            if (constraint.isValid() && !(constraint instanceof GenericConstraintHandle)) constraint.step(timeStep);
        }
        for (PhysicsConstraintHandle constraint : List.copyOf(this.constraints)) {
            if (constraint.isValid() && constraint instanceof GenericConstraintHandle generic && generic.carry() instanceof PhysicsPipelineBody held) this.placed.add(held);
        }
    }

    /** Moves a pose-holding body by its velocity over the time step. */
    public void integrate(PhysicsPipelineBody body, Pose3d pose, double timeStep) {
        Motion m = this.motions.get(body);
        if (m == null) return;
        // Only the stored velocities move the pose here, with no gravity, collision or damping,
        // unlike Sable's simulation; the velocities change only through
        // addLinearAndAngularVelocity and resetVelocity.
        pose.position().fma(timeStep, m.linear);
        double speed = m.angular.length();
        if (speed > 0) {
            Vector3d axis = new Vector3d(m.angular).div(speed);
            new Quaterniond().rotationAxis(speed * timeStep, axis.x, axis.y, axis.z).mul(pose.orientation(), pose.orientation());
            pose.orientation().normalize();
        }
    }

    /** A block in a chunk section changed; a pipeline with colliders updates them. */
    public void handleBlockChange(SectionPos sectionPos, @Nullable LevelChunkSection section, int x, int y, int z, BlockState oldState, BlockState newState) {
    }

    /** Forgets removed bodies and invalid joints. */
    public void cleanUp() {
        this.motions.keySet().removeIf(PhysicsPipelineBody::isRemoved);
        this.constraints.removeIf(c -> !c.isValid());
        this.placed.removeIf(PhysicsPipelineBody::isRemoved);
    }
}
