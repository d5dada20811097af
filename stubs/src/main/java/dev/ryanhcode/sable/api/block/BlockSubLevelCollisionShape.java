// Stand-in for Sable: dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape.
package dev.ryanhcode.sable.api.block;

public interface BlockSubLevelCollisionShape {
}
