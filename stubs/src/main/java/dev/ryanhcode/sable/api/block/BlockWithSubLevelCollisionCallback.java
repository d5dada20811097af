// Stand-in for Sable: dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback.
package dev.ryanhcode.sable.api.block;

public interface BlockWithSubLevelCollisionCallback {
}
