// Stand-in for Sable: dev.ryanhcode.sable.api.physics.object.rope.RopeHandle.
package dev.ryanhcode.sable.api.physics.object.rope;

public class RopeHandle {
    public static class AttachmentPoint {
    }
}
