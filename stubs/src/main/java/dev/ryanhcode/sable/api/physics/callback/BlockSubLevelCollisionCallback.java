// Stand-in for Sable: dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback.
package dev.ryanhcode.sable.api.physics.callback;

public interface BlockSubLevelCollisionCallback {
    public static class CollisionResult {
    }
}
