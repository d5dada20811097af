// Stand-in for Minecraft: net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape.
package net.minecraft.world.phys.shapes;

public class BitSetDiscreteVoxelShape {
}
