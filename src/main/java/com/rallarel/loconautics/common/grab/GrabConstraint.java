package com.rallarel.loconautics.common.grab;

import com.rallarel.loconautics.trainphysics.TrainConsist;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * One player's grab of a physics body. Each {@link #physicsTick} rebuilds a
 * fresh Sable {@code FreeConstraintConfiguration} pinning the body's grab
 * anchor to a point in front of the player's eyes at {@link #scrollDistance};
 * linear motors pull the body toward that point and angular motors turn it
 * toward the target orientation, rotated about Y by how far the player has
 * turned since that orientation was set.
 */
public final class GrabConstraint {
    /** Angular motor stiffness while the player is rotating the body. */
    private static final float ROTATE_ANGULAR_STIFFNESS = 10000.0F;
    /** Angular motor damping while the player is rotating the body. */
    private static final float ROTATE_ANGULAR_DAMPING = 850.0F;
    /** Angular motor stiffness while the body holds its last orientation. */
    private static final float HOLD_ANGULAR_STIFFNESS = 1500.0F;
    /** Angular motor damping while the body holds its last orientation. */
    private static final float HOLD_ANGULAR_DAMPING = 330.0F;
    /** Share of the rotate force kept while holding. */
    private static final float HOLD_FORCE_SHARE = 0.35F;

    private final UUID playerId;
    /**
     * The constructor value is not clamped; only setScrollDistance clamps.
     */
    private float scrollDistance;

    /** Whether the player is currently turning the body. */
    private boolean rotating;
    /** Set once the body has been turned; from then on it keeps the target orientation. */
    private boolean holding;

    /** Yaw the target orientation was captured at; latched on the tick after a new orientation arrives. */
    private boolean orientationYawPending;
    /**
     * Player yaw in degrees at capture time. Step 6 subtracts it from the current yaw.
     */
    private float orientationYaw;

    /** Orientation the angular motors turn the body toward. */
    private final Quaterniond targetOrientation = new Quaterniond();

    /** Active joint handle; null between ticks (removed at top of {@link #physicsTick}) and before the first physicsTick. */
    @Nullable
    private PhysicsConstraintHandle handle;

    public GrabConstraint(final UUID playerId, final float scrollDistance) {
        this.playerId = playerId;
        this.scrollDistance = scrollDistance;
    }

    /** Adjusts the hold distance from a client scroll event, clamped to the grab arm's range. */
    public void setScrollDistance(final float range) {
        // Example: 7.0 becomes 5.0 and 0.5 becomes 1.0.
        this.scrollDistance = Mth.clamp(range, GrabTarget.MIN_GRAB_DISTANCE, GrabTarget.MAX_GRAB_DISTANCE);
    }

    /**
     * Updates the rotation intent. {@code orientation} is the new target
     * orientation (null leaves it untouched).
     */
    public void setRotation(final boolean rotating, @Nullable final Quaterniondc orientation) {
        this.rotating = rotating;
        // Holding is sticky: it is never cleared here, so once turned the body keeps its
        // orientation.
        this.holding |= rotating;
        if (orientation != null) {
            this.targetOrientation.set(orientation);
            // Latch the player's yaw on the next tick so later yaw changes read as turns.
            this.orientationYawPending = true;
        }
    }

    /**
     * World-space grab target: {@code eye + look * scrollDistance}, distance
     * floored at 2 blocks.
     */
    public Vector3d goalFor(final Player player) {
        // goalFor's floor means scroll values between 1 and 2 all place the goal 2 blocks ahead.
        return JOMLConversion
                .toJOML(player.getEyePosition().add(player.getLookAngle().scale(Math.max(2.0, this.scrollDistance))));
    }

    /**
     * Issues this tick's constraint and motor commands. The previous joint is
     * removed first and only rebuilt when all checks pass.
     */
    public void physicsTick(final PhysicsPipelineBody body, final ServerLevel level,
                            final Vector3d grabCenter, final Vector3d grabAnchor, final float rotateMaxForce) {
        // 1. Drop the previous tick's constraint.
        this.removeJoint();

        // 2. Find the player; abort if they are not in this level.
        final Player player = level.getPlayerByUUID(this.playerId);
        // The joint was already removed in step 1, so every early return leaves the body free for
        // this tick.
        if (player == null) {
            return;
        }

        // 3. Sanity checks: only grab while the player is supported (ground,
        //    water, flying or climbing) and not standing on the consist being grabbed.
        if (!player.onGround()
                && !player.isInWater()
                && !player.getAbilities().flying
                && !player.onClimbable()) {
            return;
        }
        if (body instanceof ServerSubLevel subLevel
                && TrainConsist.standingOnConsistOf(level, player, subLevel.getUniqueId())) {
            // Keeps the player from dragging the consist they stand on.
            return;
        }

        // 4. Distance check.
        final Vector3d goal = this.goalFor(player);
        // Example: a reach of 4.5 gives 6.5, compared as 42.25 against the squared distance.
        final double validRange = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE).getValue() + 2.0;
        final double distSq = Sable.HELPER.distanceSquaredWithSubLevels(level, goal, grabCenter);
        if (distSq > validRange * validRange) {
            return;
        }

        // 5. Resolve the physics pipeline for this level's container.
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        final SubLevelPhysicsSystem system = container.physicsSystem();

        // 6. Body-orientation target: while rotating or holding, the target
        //    orientation turned about Y by the player's yaw change since it was
        //    set; otherwise identity.
        if (this.orientationYawPending) {
            // The yaw is latched here rather than in setRotation because only the tick has the
            // player.
            this.orientationYaw = player.getYRot();
            this.orientationYawPending = false;
        }
        // Left-multiplying applies the yaw change as a world Y rotation after targetOrientation.
        // Turning 90° since capture turns the target by -90° about Y.
        final Quaterniond frame = !this.rotating && !this.holding ? new Quaterniond()
                : new Quaterniond().rotationY(-Math.toRadians(player.getYRot() - this.orientationYaw))
                        .mul(this.targetOrientation);

        // 7. Issue the constraint + per-axis motor commands.
        this.handle = system.getPipeline().addConstraint(null, body,
                new FreeConstraintConfiguration(goal, grabAnchor, frame));
        // Without a handle no motors are set; the next tick tries again.
        if (this.handle == null) {
            return;
        }
        // Linear motors track the goal.
        for (final ConstraintJointAxis axis : ConstraintJointAxis.LINEAR) {
            this.handle.setMotor(axis, 0.0, GrabTarget.LINEAR_STIFFNESS, GrabTarget.LINEAR_DAMPING, true,
                    GrabTarget.MAX_FORCE);
        }
        // Angular motors: full force while rotating, a share of it while
        // holding, and only light damping otherwise.
        for (final ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR) {
            // Rotating takes precedence over holding.
            if (this.rotating) {
                this.handle.setMotor(axis, 0.0, ROTATE_ANGULAR_STIFFNESS, ROTATE_ANGULAR_DAMPING, true,
                        rotateMaxForce);
            } else if (this.holding) {
                this.handle.setMotor(axis, 0.0, HOLD_ANGULAR_STIFFNESS, HOLD_ANGULAR_DAMPING, true,
                        rotateMaxForce * HOLD_FORCE_SHARE);
            } else {
                this.handle.setMotor(axis, 0.0, 0.0, GrabTarget.ANGULAR_DAMPING, true, GrabTarget.MAX_FORCE);
            }
        }
    }

    /**
     * Removes the active Sable constraint joint. Called at the top of each
     * {@link #physicsTick} and on release so a leaked handle can't keep
     * pulling the body. Safe to call when no handle is active.
     */
    public void removeJoint() {
        // Clearing the field makes repeated calls no-ops.
        if (this.handle != null) {
            this.handle.remove();
            this.handle = null;
        }
    }
}
