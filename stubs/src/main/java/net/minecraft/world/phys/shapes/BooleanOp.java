// Stand-in for Minecraft: net.minecraft.world.phys.shapes.BooleanOp.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
