package com.rallarel.loconautics.common.impact;

import com.rallarel.loconautics.content.knuckle.KnuckleRailCoupler;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Velocity kicks for the Sable bodies of a {@link SableTrain}: queued knockback,
 * immediate pushes, recoil resolved onto the rail, and a push for every sub level
 * that is not a train.
 *
 * <p>All of them go through the body's {@link RigidBodyHandle}, which gives a
 * direct lever on the body's velocity state.
 */
public final class TrainKnockback {

    private TrainKnockback() {
    }

    /**
     * Consume any pending knockback, convert it from world frame to body-local
     * frame, and apply it as an impulse via the body's
     * {@link RigidBodyHandle}. No-op if the knockback is null or no handle
     * can be found for the subLevel.
     */
    public static void applyPendingKnockback(PhysicsPipeline pipeline, ServerSubLevel sub,
                                             SableTrain train) {
        // The knockback is taken before the handle lookup, so with no handle it is dropped rather
        // than left queued.
        Vector3d dv = train.takeKnockback();
        if (dv == null) return;
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) return;

        // Multiply world-space velocity by mass to get world-space
        // linear impulse, then rotate it into body-local axes.
        MassData md = sub.getMassTracker();
        // Without valid mass data the mass counts as 1.0, so the impulse equals the velocity
        // change.
        double mass = (md != null && !md.isInvalid()) ? md.getMass() : 1.0;
        Vector3d worldImpulse = new Vector3d(dv).mul(mass);
        Quaterniond orientation = new Quaterniond(sub.logicalPose().orientation());
        // The conjugate of a unit rotation is its inverse, taking world vectors into body axes.
        Quaterniond toBody = new Quaterniond(orientation).conjugate();
        Vector3d localImpulse = toBody.transform(worldImpulse, new Vector3d());

        // The body is woken before the impulse is applied, the same order every method here uses.
        pipeline.wakeUp(sub);

        // Apply as a linear impulse in body-local axes.
        ForceTotal ft = new ForceTotal();
        ft.applyLinearImpulse(localImpulse);
        handle.applyForcesAndReset(ft);

        ForceTrace.impulse(sub, ForceSource.KNOCKBACK, worldImpulse,
                new Vector3d(sub.logicalPose().position()), "queued knockback for a derailed car");
    }

    /**
     * Apply a velocity delta directly to a train's body RIGHT NOW.
     *
     * <p>Unlike {@link #applyPendingKnockback} (which consumes the knockback
     * queued on the train), this method applies the velocity change
     * IMMEDIATELY, to the car's body and to each of its wheel bodies.
     * Only linear velocity is changed.
     *
     * <p>No-op if the subLevel is missing or its handle can't be
     * resolved.
     *
     * @param train The Sable train whose body to modify.
     * @param worldDeltaVelocity World-frame velocity delta (b/s) to add to the body.
     */
    public static void applyKnockbackNow(SableTrain train, Vector3d worldDeltaVelocity) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        UUID id = train.car().subLevelId();
        if (id == null) return;
        if (!(container.getSubLevel(id) instanceof ServerSubLevel sub) || sub.isRemoved()) return;
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) return;

        container.physicsSystem().getPipeline().wakeUp(sub);
        // A velocity change, not an impulse: the body and each wheel body get the same dv whatever
        // their mass, so they move together.
        handle.addLinearAndAngularVelocity(worldDeltaVelocity, new Vector3d());

        // The wheel bodies are separate rigid bodies, so they get the same delta.
        for (UUID plateId : GhostWheelBodies.wheelBodiesOf(id)) {
            // Missing or removed wheel bodies are skipped one at a time, and the rest still get
            // the change.
            if (!(container.getSubLevel(plateId) instanceof ServerSubLevel plateSub) || plateSub.isRemoved()) {
                continue;
            }
            RigidBodyHandle plate = RigidBodyHandle.of(plateSub);
            if (plate == null) {
                continue;
            }
            container.physicsSystem().getPipeline().wakeUp(plateSub);
            plate.addLinearAndAngularVelocity(worldDeltaVelocity, new Vector3d());
        }

        ForceTrace.deltaV(sub, ForceSource.KNOCKBACK, worldDeltaVelocity,
                new Vector3d(sub.logicalPose().position()), "immediate knockback");
    }

    /**
     * Like {@link #applyKnockbackNow(SableTrain, Vector3d)} but, besides the
     * linear delta, adds an angular delta from the torque the impulse exerts
     * about the centre of mass when it lands at an off-centre point.
     *
     * <p>The angular response is the body-frame torque
     * {@code r x (m * dv)} run through the body's inverse inertia tensor, then
     * rotated back into world frame. Without usable mass data the call falls
     * back to a plain linear push.
     *
     * @param train            The Sable train whose body to modify.
     * @param worldDeltaVelocity The desired impulse as a world-frame velocity change (b/s).
     * @param worldPoint       The world point where the impulse acts.
     *                         If this equals the body's COM, no spin is added.
     */
    public static void applyKnockbackNowAtPoint(SableTrain train,
                                                 Vector3d worldDeltaVelocity,
                                                 Vector3d worldPoint) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        UUID id = train.car().subLevelId();
        if (id == null) return;
        if (!(container.getSubLevel(id) instanceof ServerSubLevel sub) || sub.isRemoved()) return;
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) return;

        final PhysicsPipeline pipe = container.physicsSystem().getPipeline();

        pipe.wakeUp(sub);

        // COM and inertia come from the body's mass tracker.
        MassData md = sub.getMassTracker();
        Vector3dc comLocal = (md != null && !md.isInvalid()) ? md.getCenterOfMass() : null;
        // The fallback adds no spin and records no force trace.
        if (md == null || md.isInvalid() || comLocal == null) {
            // No mass info: best we can do is a plain linear push.
            handle.addLinearAndAngularVelocity(worldDeltaVelocity, new Vector3d());
            pushWheelBodies(container, id, worldDeltaVelocity, new Vector3d(),
                    new Vector3d(sub.logicalPose().position()));
            return;
        }

        double mass = md.getMass();
        Quaterniond orientation = new Quaterniond(sub.logicalPose().orientation());
        Quaterniond toBody = new Quaterniond(orientation).conjugate();

        // Convert world-frame velocity delta -> body-frame impulse vector.
        Vector3d worldImpulse = new Vector3d(worldDeltaVelocity).mul(mass);
        // The impulse uses the tracker's mass, so a heavier body gets a proportionally larger
        // impulse and the same linear change.
        Vector3d localImpulse = toBody.transform(worldImpulse, new Vector3d());

        // COM in world frame: convert body-frame COM point via the
        // body's logical pose.
        Vector3d comLocalV = new Vector3d(comLocal);
        Vector3d comWorld = sub.logicalPose().transformPosition(comLocalV, new Vector3d());

        // Vector from COM to the impulse point, in body frame.
        Vector3d rWorld = new Vector3d(worldPoint).sub(comWorld);
        // r goes into body axes because the inverse inertia tensor is body-frame. For example, r =
        // (0,0,2) and impulse (1000,0,0) give a torque of (0,2000,0).
        Vector3d rLocal = toBody.transform(rWorld, new Vector3d());

        // Torque (body-frame): tau = r_local x impulse_local
        Vector3d torque = rLocal.cross(localImpulse, new Vector3d());

        // Angular velocity response (body-frame): omega_local = I^-1 tau
        Vector3d deltaOmegaLocal = md.getInverseInertiaTensor().transform(torque, new Vector3d());
        // Convert back to world frame: omega_world = R * omega_local
        Vector3d deltaOmegaWorld = orientation.transform(deltaOmegaLocal, new Vector3d());

        // Apply the linear delta and the angular delta, both in world frame.
        handle.addLinearAndAngularVelocity(worldDeltaVelocity, deltaOmegaWorld);
        pushWheelBodies(container, id, worldDeltaVelocity, deltaOmegaWorld, comWorld);

        ForceTrace.deltaV(sub, ForceSource.KNOCKBACK, worldDeltaVelocity, worldPoint,
                "off center knockback, spin "
                        + String.format(Locale.ROOT, "%.3f", deltaOmegaWorld.length())
                        + " rad/s");
    }

    // Gives each wheel body of the car the velocity change of the car's rigid motion at its position.
    private static void pushWheelBodies(ServerSubLevelContainer container, UUID carId,
                                        Vector3d linear, Vector3d omega, Vector3d comWorld) {
        for (UUID plateId : GhostWheelBodies.wheelBodiesOf(carId)) {
            if (!(container.getSubLevel(plateId) instanceof ServerSubLevel plateSub) || plateSub.isRemoved()) {
                continue;
            }
            RigidBodyHandle plate = RigidBodyHandle.of(plateSub);
            if (plate == null) {
                continue;
            }
            container.physicsSystem().getPipeline().wakeUp(plateSub);
            Vector3d r = new Vector3d(plateSub.logicalPose().position()).sub(comWorld);
            plate.addLinearAndAngularVelocity(new Vector3d(omega).cross(r).add(linear), new Vector3d(omega));
        }
    }

    /**
     * Apply a collision's recoil to a train that stays on its rails.
     *
     * <p>The recoil is resolved onto the rail tangent so the car stays on the
     * track. The along-rail part is also added to the consist speed and reported
     * to the knuckle coupler.
     *
     * @param train The train to push; skipped when null, derailed or without a car.
     * @param worldRecoilVelocity World frame recoil, b/s. It is resolved onto the
     *              rail tangent here before it touches the rigid body.
     */
    public static void applyRailRecoil(SableTrain train, Vector3d worldRecoilVelocity) {
        if (train == null || train.isDerailed() || train.car() == null) {
            return;
        }
        // Take the rail tangent under the first bogey that has one.
        Vector3d tangent = null;
        // Only the first bogey with a tangent is used. Flipping the tangent's sign changes
        // nothing, because projecting onto it keeps the recoil's own sign.
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            tangent = TrainRailAdvance.railTangentOf(bogey);
            if (tangent != null) {
                break;
            }
        }
        if (tangent == null) {
            // No rail under any bogey: nothing to resolve onto.
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) {
            return;
        }
        UUID id = train.car().subLevelId();
        if (id == null || !(container.getSubLevel(id) instanceof ServerSubLevel sub) || sub.isRemoved()) {
            return;
        }
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null) {
            return;
        }

        // Keep only the part of the recoil along the rail tangent.
        final double alongMps = worldRecoilVelocity.dot(tangent);
        // For example, recoil (3,0,4) on tangent (1,0,0) gives along 3 and delta (3,0,0). The 4
        // b/s across the rail is dropped.
        final Vector3d delta = new Vector3d(tangent).mul(alongMps);

        // The body and the consist speed both get the along-rail part, so 3 b/s adds 0.15 b/t to
        // the consist speed.
        container.physicsSystem().getPipeline().wakeUp(sub);
        handle.addLinearAndAngularVelocity(delta, new Vector3d());

        ForceTrace.deltaV(sub, ForceSource.RAIL_RECOIL, delta,
                new Vector3d(sub.logicalPose().position()),
                "recoil resolved onto the rail, " + String.format(Locale.ROOT, "%.3f", alongMps) + " b/s along tangent");

        // Carry the same change into the consist speed, in blocks per tick.
        train.setSpeed(train.speed() + alongMps / 20.0);
        // Let the knuckle coupler know about the outside change.
        KnuckleRailCoupler.noteExternal(id, alongMps);
    }

    /**
     * Apply a velocity delta to every Sable subLevel in the level that is not a
     * Sable train.
     *
     * @param level            The dimension to walk.
     * @param worldDeltaVelocity World-frame velocity delta (b/s) applied to every non-train subLevel.
     * @return count of subLevels actually nudged.
     */
    public static int applyKnockbackToAllSubLevels(ServerLevel level, Vector3d worldDeltaVelocity) {
        // Trains are recognised by the registry lookup. Every other body gets the same velocity
        // change whatever its mass.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return 0;

        int nudged = 0;
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            if (sub == null || sub.isRemoved()) continue;
            // Sable trains are left alone.
            if (SableTrainRegistry.bySubLevel(sub.getUniqueId()) != null) continue;
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) continue;
            final PhysicsPipeline pipe = container.physicsSystem().getPipeline();
            pipe.wakeUp(sub);
            handle.addLinearAndAngularVelocity(worldDeltaVelocity, new Vector3d());
            nudged++;
        }
        // The count leaves out null and removed sub levels, trains, and bodies with no handle.
        return nudged;
    }
}
