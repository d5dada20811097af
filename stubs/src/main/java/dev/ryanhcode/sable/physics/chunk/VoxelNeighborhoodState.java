// Stand-in for Sable: dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState.
package dev.ryanhcode.sable.physics.chunk;

public class VoxelNeighborhoodState {
}
