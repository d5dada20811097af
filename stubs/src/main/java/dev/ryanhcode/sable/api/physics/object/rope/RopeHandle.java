// Stand-in for Sable: dev.ryanhcode.sable.api.physics.object.rope.RopeHandle, the physics side of an active rope.
package dev.ryanhcode.sable.api.physics.object.rope;

public interface RopeHandle {
    /** The two ends of a rope: START is the first point, END the last. */
    enum AttachmentPoint {
        START,
        END
    }
}
