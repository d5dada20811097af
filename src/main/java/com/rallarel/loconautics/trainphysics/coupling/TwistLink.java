package com.rallarel.loconautics.trainphysics.coupling;

import java.util.UUID;

import org.joml.Vector3d;

/** A twist-bearing link between two cars: the anchors on each car, the link kind, its strength and, for swivels, the swivel axis in A's frame. */
public record TwistLink(UUID subA, Vector3d anchorA, UUID subB, Vector3d anchorB, Kind kind,
                        double strength, Vector3d axisA) {

    public enum Kind { KNUCKLE, SPRING, SWIVEL }

    public UUID other(UUID self) {
        // Any id other than subA, including one not in this link, yields subA.
        return self.equals(subA) ? subB : subA;
    }
}
