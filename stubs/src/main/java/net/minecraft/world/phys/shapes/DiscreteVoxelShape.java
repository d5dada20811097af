// Stand-in for Minecraft: net.minecraft.world.phys.shapes.DiscreteVoxelShape.
package net.minecraft.world.phys.shapes;

public class DiscreteVoxelShape {
}
