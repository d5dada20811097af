package com.rallarel.loconautics.common.grab;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Shared grab lifecycle for anything a player can pick up: the
 * {@link GrabConstraint} per player, release, and the per-tick drive.
 */
public interface GrabTarget {
    /** Linear motor stiffness. */
    float LINEAR_STIFFNESS = 240.0F;
    /** Linear motor damping. */
    float LINEAR_DAMPING = 30.0F;
    /** Angular motor damping while the body is neither rotated nor held. */
    float ANGULAR_DAMPING = 4.5F;
    /** Force cap for the linear motors and the idle angular motors. */
    float MAX_FORCE = 120.0F;
    /** Bounds on the player-controlled grab arm. */
    float MIN_GRAB_DISTANCE = 1.0F;
    /**
     * Because goalFor floors at 2, the effective range is 2 to 5 blocks.
     */
    float MAX_GRAB_DISTANCE = 5.0F;

    /** Starts or refreshes a player's grab. */
    void updateGrab(UUID playerId, float distance, boolean rotating, Quaterniondc orientation);

    /** Active players and their grab constraints. */
    Map<UUID, GrabConstraint> grabbers();

    /** World-space center of this grab target, used for the grab distance check. */
    Vector3d getGrabCenter();

    /** Point the constraint pins to the grab goal; defaults to the grab center. */
    default Vector3d getGrabAnchor() {
        return this.getGrabCenter();
    }

    /** Force cap for the angular motors while the body is being rotated. */
    default float rotateMaxForce() {
        // Matches MAX_FORCE; override for bodies that need more turning torque.
        return 120.0F;
    }

    /** Whether this target is currently grabbed. */
    default boolean isGrabbed() {
        return !this.grabbers().isEmpty();
    }

    /** Whether this target accepts a new grab. */
    default boolean canGrab() {
        return true;
    }

    /** Removes {@code player}'s grab and its physics joint. */
    default void stopGrab(final UUID player) {
        // A player with no grab is a no-op.
        final GrabConstraint c = this.grabbers().remove(player);
        if (c != null) {
            c.removeJoint();
        }
    }

    /** Drops every grabber. */
    default void clearGrabs() {
        // Joints are removed before the map is cleared; otherwise their handles would be lost
        // while still acting on the body.
        this.grabbers().values().forEach(GrabConstraint::removeJoint);
        this.grabbers().clear();
    }

    /**
     * Drops every grabber whose player is no longer in {@code level} and ticks
     * the remaining grabbers' constraints on {@code body}.
     */
    default void driveGrabs(final PhysicsPipelineBody body, final ServerLevel level) {
        // Center, anchor and force cap are read once and shared by all grabbers this tick.
        if (!this.grabbers().isEmpty()) {
            final Vector3d grabCenter = this.getGrabCenter();
            final Vector3d grabAnchor = this.getGrabAnchor();
            final float rotateMax = this.rotateMaxForce();
            // Uses the iterator so entries can be removed mid-loop without
            // ConcurrentModificationException.
            final Iterator<Map.Entry<UUID, GrabConstraint>> it = this.grabbers().entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<UUID, GrabConstraint> e = it.next();
                // A missing player ends the grab for good, whereas failed checks in physicsTick
                // only skip one tick.
                if (level.getPlayerByUUID(e.getKey()) == null) {
                    e.getValue().removeJoint();
                    it.remove();
                    continue;
                }
                // Each grabber adds its own joint, so several players pull the same body at once.
                e.getValue().physicsTick(body, level, grabCenter, grabAnchor, rotateMax);
            }
        }
    }
}
