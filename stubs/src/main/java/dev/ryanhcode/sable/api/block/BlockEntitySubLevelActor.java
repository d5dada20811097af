// Stand-in for Sable: dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor.
package dev.ryanhcode.sable.api.block;

public interface BlockEntitySubLevelActor {
}
