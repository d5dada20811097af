/*
 * A small box physics body, 0.25 blocks across with mass 8, that players can grab. It keeps one
 * GrabConstraint per player: the constraint is created on the first update and adjusted on later
 * ones.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.grab.GrabConstraint;
import com.rallarel.loconautics.common.grab.GrabTarget;

import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ScrewLinkHook extends BoxPhysicsObject implements GrabTarget {

    private static final double HALF_EXTENT = 0.125;
    private static final double MASS = 8.0;

    private final Map<UUID, GrabConstraint> grabbers = new HashMap<>();

    public ScrewLinkHook(Vector3dc at) {
        // Copies at, so the caller's vector is not kept by the pose.
        super(new Pose3d(new Vector3d(at), new Quaterniond(), new Vector3d(), new Vector3d(1.0)),
                new Vector3d(HALF_EXTENT), MASS);
    }

    @Override
    public void updateGrab(UUID player, float range, boolean rotating, Quaterniondc orientation) {
        GrabConstraint c = grabbers.get(player);
        if (c == null) {
            c = new GrabConstraint(player, range);
            grabbers.put(player, c);
        } else {
            c.setScrollDistance(range);
        }
        c.setRotation(rotating, orientation);
    }

    @Override
    public Map<UUID, GrabConstraint> grabbers() {
        // Returns the live map, so changes made by callers act on this hook's own constraints.
        return grabbers;
    }

    @Override
    public Vector3d getGrabCenter() {
        // A copy, so callers can change it without moving the body.
        return new Vector3d(getPose().position());
    }

    @Override
    public Vector3d getGrabAnchor() {
        return new Vector3d();
    }
}
