package com.rallarel.loconautics.content.buffer;

import com.rallarel.loconautics.common.impact.TrainImpacts;
import com.rallarel.loconautics.common.impact.TrainKnockback;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The spring half of the buffer block: turns the overlap of a buffer tip into a damped spring
 * impulse along the buffer axis, either between two buffers or against solid world blocks.
 *
 * <p>Stateless: every press recomputes depth, velocities and masses from the current poses.
 */
final class BufferSpring {

    /**
     * How far back from the tip the wall probe samples.
     */
    private static final double WALL_PROBE = 1.0;

    /**
     * Wall probe sampling step.
     */
    private static final double WALL_STEP = 0.05;

    private BufferSpring() {
    }

    /**
     * A body under the press: its sub-level, its handle, the train it belongs to (if any), whether
     * it is held, and its inverse mass along the buffer axis.
     */
    private record Body(ServerSubLevel sub, RigidBodyHandle handle, SableTrain train, boolean held, double inverse) {
    }

    /**
     * Press two buffer tips against each other along A's outward axis. Returns the overlap depth.
     */
    static double pressPair(
            ServerSubLevel subA, RigidBodyHandle handleA, BufferBlockEntity beA,
            ServerSubLevel subB, RigidBodyHandle handleB, BufferBlockEntity beB, double step
    ) {
        Vector3d tipA = BufferBlockEntity.worldTip(subA, beA);
        Vector3d tipB = BufferBlockEntity.worldTip(subB, beB);
        Vector3d axis = BufferBlockEntity.worldOutward(subA, beA);

        // positive once tipB has passed tipA along the axis
        double depth = -tipB.sub(tipA, new Vector3d()).dot(axis);
        // Overlap at or below zero means the tips are apart and 0 is reported. An invalid mass
        // tracker on either side skips the push but still reports a positive overlap.
        if (depth <= 0.0 || subA.getMassTracker().isInvalid() || subB.getMassTracker().isInvalid()) {
            return Math.max(0.0, depth);
        }

        Body bodyA = bodyOf(subA, handleA, tipA, axis);
        Body bodyB = bodyOf(subB, handleB, tipB, axis);
        double inverse = bodyA.inverse() + bodyB.inverse();
        // Both sides held (each inverse 0), or both effectively immovable: report the overlap and
        // push nothing.
        if (inverse <= 1.0e-9) return depth;

        // closing speed along the pair axis
        double closing = pointVelocity(subA, handleA, tipA).sub(pointVelocity(subB, handleB, tipB)).dot(axis);
        // Positive closing means A's tip moves along the axis faster than B's, which deepens the
        // overlap.
        double impulse = solve(depth, closing, inverse, step);
        if (impulse > 0.0) {
            Vector3d push = axis.mul(impulse, new Vector3d());
            // Equal and opposite impulses: A is pushed back against its outward axis and B along
            // it. negate writes into a new vector, so push keeps its sign for B.
            deliver(bodyA, tipA, push.negate(new Vector3d()));
            deliver(bodyB, tipB, push);
        }
        return depth;
    }

    /**
     * Press a buffer tip against solid blocks along its outward axis. Returns how deep the tip sits
     * inside the wall.
     */
    static double pressWorld(ServerSubLevel sub, RigidBodyHandle handle, BufferBlockEntity be, double step) {
        Vector3d tip = BufferBlockEntity.worldTip(sub, be);
        Vector3d axis = BufferBlockEntity.worldOutward(sub, be);
        double depth = wallDepth(sub.getLevel(), tip, axis);
        // A wall has no inverse mass, so only this body takes part.
        if (depth <= 0.0 || sub.getMassTracker().isInvalid()) return depth;

        Body body = bodyOf(sub, handle, tip, axis);
        if (body.inverse() <= 1.0e-9) return depth;

        // The wall is still, so the closing speed is just the tip's own speed along the outward
        // axis.
        double impulse = solve(depth, pointVelocity(sub, handle, tip).dot(axis), body.inverse(), step);
        if (impulse > 0.0) {
            // Against the outward axis, pushing the tip back out of the wall.
            deliver(body, tip, axis.mul(-impulse, new Vector3d()));
        }
        return depth;
    }

    /**
     * Implicit damped spring: solves for the closing speed after this step and returns the impulse
     * needed to reach it.
     */
    private static double solve(double depth, double closing, double inverse, double step) {
        // Past the soft stroke the spring stiffens sharply.
        double frequency = depth > BufferTuning.SOFT_STROKE ? BufferTuning.HARD_FREQUENCY : BufferTuning.SOFT_FREQUENCY;
        // Backward-Euler form, stable for stiff springs. Example with step 0.05, depth 0.2 (soft,
        // frequency 14), closing 1.0: stiffness 9.8, damping 1.68, nextClosing = (1 − 1.96) / 3.17
        // ≈ −0.303, capped to −0.30.
        double stiffness = step * frequency * frequency;
        double damping = BufferTuning.DAMPING_RATIO * 2.0 * step * frequency;
        double nextClosing = (closing - stiffness * depth) / (1.0 + damping + step * stiffness);
        // Cap the separating speed so the contact cannot launch the bodies apart.
        nextClosing = Math.max(nextClosing, -BufferTuning.MAX_REBOUND);
        // In the example this is 1.3 / inverse. It is negative when the bodies already separate
        // faster than the spring wants; callers apply only positive impulses, so the spring never
        // pulls.
        return (closing - nextClosing) / inverse;
    }

    /**
     * Ghost trains and trains without a car count as plain bodies. A held body gets inverse 0, so
     * the other side takes the whole response.
     */
    private static Body bodyOf(ServerSubLevel sub, RigidBodyHandle handle, Vector3dc tip, Vector3dc axis) {
        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        if (train != null && (train.isGhost() || train.car() == null)) train = null;
        if (heldRake(sub, train)) {
            return new Body(sub, handle, train, true, 0.0);
        }
        double inverse;
        if (train != null) {
            // A train moves as a whole rake, so it resists with the rake's mass.
            inverse = 1.0 / TrainImpacts.rakeMass(train, sub);
        } else {
            // Effective inverse mass at the tip along the axis; both tip and axis are moved into
            // the sub-level's local frame first.
            inverse = sub.getMassTracker().getInverseNormalMass(sub.logicalPose().transformPositionInverse(new Vector3d(tip)), BufferBlockEntity.localOf(sub, axis));
        }
        return new Body(sub, handle, train, false, inverse);
    }

    /** True if the sub-level is currently locked by a physics staff. */
    static boolean held(ServerSubLevel sub) {
        return PhysicsStaffServerHandler.get(sub.getLevel()).isLocked(sub);
    }

    /** True if the sub-level, or for a train any sub-level connected to it, is held. */
    private static boolean heldRake(ServerSubLevel sub, SableTrain train) {
        if (held(sub)) return true;
        if (train == null) return false;
        ServerLevel level = sub.getLevel();
        // Holding any connected car pins the whole rake.
        for (UUID id : TrainConsist.connectedSubLevels(level, sub.getUniqueId())) {
            ServerSubLevel member = SubLevelData.resolve(level, id);
            if (member != null && held(member)) return true;
        }
        return false;
    }

    /**
     * Impulses are in world space. Plain bodies convert them to local space; trains turn them into
     * a velocity change.
     */
    private static void deliver(Body body, Vector3dc worldPoint, Vector3dc worldImpulse) {
        if (body.held()) return; // held bodies take no impulse
        if (body.train() == null) {
            // Not a train: apply the impulse at the contact point directly.
            Vector3d plotPoint = body.sub().logicalPose().transformPositionInverse(new Vector3d(worldPoint));
            body.handle().applyImpulseAtPoint(plotPoint, BufferBlockEntity.localOf(body.sub(), worldImpulse));
            return;
        }

        // Trains: hand the velocity change to every car of the consist. Cars on the rails recoil
        // along them; derailed or physics-driven cars take a direct knockback.
        Vector3d deltaV = new Vector3d(worldImpulse).mul(body.inverse());
        // deltaV = impulse × rake inverse mass. Every member gets the same change, so the rake
        // moves as one.
        ServerLevel level = body.sub().getLevel();
        for (UUID id : TrainConsist.connectedSubLevels(level, body.sub().getUniqueId())) {
            SableTrain member = SableTrainRegistry.bySubLevel(id);
            // Skips the same members that bodyOf refuses to treat as trains.
            if (member == null || member.isGhost() || member.car() == null) continue;
            if (member.isDerailed() || member.isPhysics()) TrainKnockback.applyKnockbackNow(member, deltaV);
            else TrainKnockback.applyRailRecoil(member, deltaV);
        }
    }

    /**
     * Steps back from the tip against the outward axis while the samples stay inside solid
     * collision shapes; returns the last solid offset, 0 when the tip is not in a wall.
     */
    private static double wallDepth(ServerLevel level, Vector3dc tip, Vector3dc axis) {
        double depth = 0.0;
        // The result is a multiple of WALL_STEP, at most WALL_PROBE, and may fall short of the
        // true depth by up to one step.
        for (double back = 0.0; back <= WALL_PROBE; back += WALL_STEP) {
            double bx = tip.x() - axis.x() * back;
            double by = tip.y() - axis.y() * back;
            double bz = tip.z() - axis.z() * back;
            // Offsets from the block corner, the frame the collision boxes use.
            BlockPos pos = BlockPos.containing(bx, by, bz);
            // An unloaded block ends the probe like air, so nothing is pushed from unloaded
            // chunks.
            if (!level.isLoaded(pos) || !solidAt(level, pos, bx - pos.getX(), by - pos.getY(), bz - pos.getZ())) {
                return depth;
            }
            // The first solid sample gives 0, so a tip must reach at least one step into the wall
            // to be pushed. Solid at 0, 0.05 and 0.10 but air at 0.15 gives 0.10.
            depth = back;
        }
        return depth;
    }

    /**
     * Block-local collision test: solid only where the collision shape covers the sample point.
     */
    private static boolean solidAt(ServerLevel level, BlockPos pos, double lx, double ly, double lz) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        // Each box is tested rather than the overall bounds, so gaps in L-shaped or hollow shapes
        // are not solid.
        for (AABB box : shape.toAabbs()) {
            if (box.contains(lx, ly, lz)) return true;
        }
        return false;
    }

    /** World velocity of a point: linear + ω × (point − centre of mass). */
    private static Vector3d pointVelocity(ServerSubLevel sub, RigidBodyHandle handle, Vector3dc worldPoint) {
        // The centre of mass is held in local coordinates and must be in world space to match the
        // world point.
        Vector3d com = sub.logicalPose().transformPosition(new Vector3d(sub.getMassTracker().getCenterOfMass()));
        Vector3d r = new Vector3d(worldPoint).sub(com);
        return handle.getAngularVelocity(new Vector3d()).cross(r).add(handle.getLinearVelocity(new Vector3d()));
    }
}
