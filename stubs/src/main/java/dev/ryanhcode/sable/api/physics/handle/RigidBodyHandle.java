// Stand-in for Sable: dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle, a sub-level's body in its pipeline.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel subLevel;
    private final PhysicsPipeline pipeline;

    private RigidBodyHandle(ServerSubLevel subLevel, PhysicsPipeline pipeline) {
        this.subLevel = subLevel;
        this.pipeline = pipeline;
    }

    /** The handle of a sub-level, or null when its level has no physics system. */
    @Nullable
    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(subLevel.getLevel());
        return system == null ? null : new RigidBodyHandle(subLevel, system.getPipeline());
    }

    public boolean isValid() {
        return !this.subLevel.isRemoved();
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return this.pipeline.getLinearVelocity(this.subLevel, dest);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return this.pipeline.getAngularVelocity(this.subLevel, dest);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        this.pipeline.addLinearAndAngularVelocity(this.subLevel, linear, angular);
    }

    /** An impulse at a local point (both in the body's local frame) changes the velocity at once. */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        ForceTotal total = new ForceTotal();
        total.applyImpulseAtPoint(this.subLevel.getMassTracker(), point, impulse);
        this.applyForcesAndReset(total);
    }

    /** Turns the local impulse totals into world velocity changes (dv = R J / m, dw = R I^-1 T), then clears them. */
    public void applyForcesAndReset(ForceTotal forces) {
        MassData mass = this.subLevel.getMassTracker();
        if (!mass.isInvalid()) {
            var orientation = this.subLevel.logicalPose().orientation();
            Vector3d linear = orientation.transform(new Vector3d(forces.getLocalForce()).div(mass.getMass()));
            Vector3d angular = orientation.transform(mass.getInverseInertiaTensor().transform(forces.getLocalTorque(), new Vector3d()));
            this.pipeline.addLinearAndAngularVelocity(this.subLevel, linear, angular);
        }
        forces.reset();
    }
}
