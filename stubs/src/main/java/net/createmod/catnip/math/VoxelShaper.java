// Stand-in for Catnip: net.createmod.catnip.math.VoxelShaper.
package net.createmod.catnip.math;

public class VoxelShaper {
}
