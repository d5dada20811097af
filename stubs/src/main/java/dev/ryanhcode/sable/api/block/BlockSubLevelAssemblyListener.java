// Stand-in for Sable: dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener.
package dev.ryanhcode.sable.api.block;

public interface BlockSubLevelAssemblyListener {
}
